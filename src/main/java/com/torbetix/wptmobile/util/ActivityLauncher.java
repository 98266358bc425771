package com.torbetix.wptmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.screens.Login;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ActivityLauncher {

	/**
	 * Launches the given activity; for the login screen it adds the
	 * logged out message and clears the activities above it.
	 * 
	 * @param ctx
	 * @param className
	 */
	public static void startActivity2(Context ctx, Class className) {

		Intent intent = new Intent(ctx, className);
		
		// Only the login screen gets the logged-out extras and CLEAR_TOP, which removes the
		// activities above an existing Login in the task.
		if (className == Login.class) {
			intent.putExtra("ErrorMsg",
					"You have been logged out successfully.");
			intent.putExtra("SERVER_RESPONSE", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		ctx.startActivity(intent);
	}

	/**
	 * Holds the logic for launching the activity with an extra key
	 * 
	 * @param ctx
	 * @param className
	 * @param key
	 * @param value
	 */
	public static void startActivityWithExtra(Context ctx, Class className,
			String key, String value) {

		Intent intent = new Intent(ctx, className);
		intent.putExtra(key, value);
		ctx.startActivity(intent);
	}

	public static void startActivityWithBooleanExtra(Context ctx,
			Class className, String key, boolean value) {
		Intent intent = new Intent(ctx, className);
		intent.putExtra(key, value);
		ctx.startActivity(intent);		
	}
	/**
	 * Holds the logic for launching the activity with the given extras,
	 * skipping null keys and values
	 * 
	 * @param ctx
	 * @param className
	 * @param params
	 * @param isFinish finishes the calling activity when true
	 */
	public static void startActivityWithExtras(Context ctx, Class className,
			HashMap<String, String> params, boolean isFinish) {

		Intent intent = new Intent(ctx, className);

		// params must not be null. Entries with a null key or value are skipped.
		Set<?> mapSet = (Set<?>) params.entrySet();
		Iterator<?> i = mapSet.iterator();

		while (i.hasNext()) {
			Map.Entry<String, String> me = (Map.Entry<String, String>) i.next();

			if (!CommonUtils.isNull(me.getKey()) && !CommonUtils.isNull(me.getValue()))
				intent.putExtra(me.getKey(), me.getValue());
		}
		ctx.startActivity(intent);

		// ctx must be an Activity when isFinish is true, or the cast fails. The caller is finished
		// only after the new activity has been started.
		if (isFinish) {
			((Activity) ctx).finish();
		}

	}

	
	/**
	 * Launches the activity in a new task with a title and description.
	 * 
	 * @param ctx
	 * @param className
	 * @param screenTitle
	 * @param desc
	 */
	public static void startActivityWithTitle(Context ctx, Class className,
			String screenTitle, String desc) {
		Intent intent = new Intent(ctx, className);
		// NEW_TASK allows starting from a context that is not an activity. The intent is started
		// through ContextManager's context; ctx is used only to build it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("TITLE", screenTitle);
		intent.putExtra("DESCRIPTION", desc);
		ContextManager.getContext().startActivity(intent);
	}

}

/*
 * Listens for Bluetooth adapter state broadcasts and reflects the ON and OFF states only;
 * intermediate states are ignored. When a Handler was set, it sends message 1 for off and 2 for
 * on. With no Handler, it changes the background of the bluetoothImg view in the activity held by
 * ContextManager.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.util.CommonUtils;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private Logger logger = null;

	private Handler handler = null;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context from ContextManager must be an Activity or this cast throws.
		Activity activity = (Activity) ContextManager.getContext();
		logger = Logger.getLogger("BluetoothBroadCastReceiver=>");
		logger.info("ENTERING=> onReceive()");

		if (CommonUtils.equalsIgnoreCaseTrimmed(BluetoothAdapter.ACTION_STATE_CHANGED, intent.getAction())) {
			logger.debug("State:: " + intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF));
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_OFF) {
				logger.debug("Bluetooth state is going to off.");
				if (!CommonUtils.isNull(activity)) {
					// In the off branch an activity must be present even for the Handler message;
					// the on branch below sends its message without that check.
					if (!CommonUtils.isNull(handler)) {
						handler.sendEmptyMessage(1);
					} else {
						View view = activity.findViewById(R.id.bluetoothImg);
						if (!CommonUtils.isNull(view)) {
							view.setBackgroundResource(R.drawable.bluetooth_off);
						} else {
							logger.debug("view is null::");
						}
					}
				}
			} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
				if (!CommonUtils.isNull(handler)) {
					handler.sendEmptyMessage(2);
				} else {
					if (!CommonUtils.isNull(activity)) {
						View view = activity.findViewById(R.id.bluetoothImg);
						if (!CommonUtils.isNull(view)) {
							view.setBackgroundResource(R.drawable.bluetooth_on);
						} else {
							logger.debug("view is null in else::");
						}
					}
				}
			}
		}
		logger.info("EXITING=> onReceive()");
	}
}

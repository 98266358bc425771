package com.torbetix.wptmobile.ui.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * This is an abstract class that extends the {@link AsyncTask}. Its main role is to execute a task
 * either synchronously or asynchronously based on the {@link ExecutionMode} passed to the constructor.
 * 
 */
public abstract class ExecutableTask<Input, Progress, Result> extends
		AsyncTask<Input, Progress, Result> {

	/*
	 * Member variables
	 */
	private final ExecutionMode mode;

	/**
	 * Nested enum defining both possible execution modes (Synchronous and
	 * Asynchronous).
	 * 
	 */
	public enum ExecutionMode {
		ASYNCHRONOUS, SYNCHRONOUS
	}

	/**
	 * Constructor takes a {@link ExecutionMode} to indicate how the task should be executed.
	 * 
	 * @param mode
	 *            the execution mode of the task.
	 */
	public ExecutableTask(final ExecutionMode mode) {
		this.mode = mode;
	}

	/**
	 * Executes the task based on previously set {@link ExecutionMode}.
	 * 
	 * @param inputs
	 *            the inputs passed to the task.
	 */
	@SuppressLint("NewApi")
	public void startTask(final Input... inputs) {
		// Synchronous mode runs all three steps on the calling thread and returns only after
		// onPostExecute.
		if (this.mode == ExecutionMode.SYNCHRONOUS) {
			this.onPreExecute();
			this.onPostExecute(this.doInBackground(inputs));
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				super.execute(inputs);
			} else {
				// From Honeycomb on, plain execute() runs tasks one at a time. The thread pool
				// lets several tasks run in parallel.
				super.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, inputs);
			}
		}
	}
}

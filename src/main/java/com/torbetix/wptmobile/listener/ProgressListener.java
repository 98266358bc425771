package com.torbetix.wptmobile.listener;

/**
 * Callback interface to publish and track the progress of a task running in
 * the background.
 */

public interface ProgressListener {

	/**
	 * Called when the background task is started.
	 */
	public void onStarted();

	/**
	 * Called to publish the progress of the background task.
	 *
	 * @param progress
	 */
	public void showProgress(int progress);

	/**
	 * Called when the background task is finished.
	 */
	public void onFinished();

	/**
	 * Called when there is an error in the background task.
	 *
	 * @param error
	 */
	public void showError(int error);

	/**
	 * Called when the background task is cancelled.
	 */
	public void onCancelled();

	/**
	 * Called to set a state.
	 *
	 * @param state
	 */
	public void setState(int state);

}

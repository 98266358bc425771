/*
 * Sends a KeyboardStatusCommand and waits for its reply. start registers a filter and arms a
 * timeout before sending, and onResponse, onTimeout or a channel state of 0 in onStateChanged ends
 * the step after removing the filter.
 */
package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.KeyboardStatusCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.transaction.TransactionData;

/**
 * State that sends a status command and waits for the response.
 */
public class SecondaryStatusState extends BaseProcess {

	protected ResponseFilter waitCommand;
	protected Frame response = null;

	public SecondaryStatusState(Connection channel, TransactionData request) {
		super(channel, request);
		createCommand();
	}

	/**
	 * Create all necessary commands.
	 */
	private void createCommand() {
		waitCommand = new ResponseFilter(this);
	}

	@Override
	public void start() {
		ResponseDispatcher.getInstance().addListener(waitCommand);
		startTimeout(60000L);
		response = new KeyboardStatusCommand(true);
		// With a null channel the frame is not sent and onStateChanged ignores events, leaving the
		// armed timeout as the expected way out.
		if (channel != null) {
			channel.sendFrame(response);
		}

	}

	@Override
	public void onStateChanged(int state) {
		if (channel != null && channel.getState() == 0) {
			if (request != null) {
				request.fail(143);
			}
			ResponseDispatcher.getInstance().removeListener(waitCommand);
			cancelTimeout();
			cancelProcess();
		}
	}

	@Override
	public void onResponse(Response test, TagPath path) {
		ResponseDispatcher.getInstance().removeListener(waitCommand);
		cancelTimeout();
		// Only validity is checked and the reply's data is never read; finish runs whether or not
		// the request was failed with 144.
		if (!test.getValid()) {
			request.fail(144);
		}
		finish();
	}

	@Override
	public void onTimeout() {
		ResponseDispatcher.getInstance().removeListener(waitCommand);
		request.fail(142);
		super.onTimeout();
	}
}

/*
 * Runs one request and reply with the connected device: start registers a filter for responses
 * under tag path 225, 237, arms a timeout and sends a GetConfigurationCommand. Then onResponse,
 * onTimeout or onStateChanged ends the step, and each of them removes the filter.
 */
package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.GetConfigurationCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.transaction.TransactionData;
import java.util.ArrayList;

/**
 * State that sends a request and waits for the matching response.
 */
public class CandidateListState extends BaseProcess {

	protected ArrayList<ResponseListener> candidates;
	protected ResponseFilter waitCommand;
	protected TagPath candidateTag;
	protected Frame response = null;

	public CandidateListState(Connection connection, TransactionData request) {
		super(connection, request);
		createCommand();
	}

	/**
	 * Create all necessary commands.
	 */
	private void createCommand() {
		candidates = new ArrayList<ResponseListener>();
		// waitCommand is bound to this path and to this state as its listener.
		candidateTag = new TagPath(225, 237);
		waitCommand = new ResponseFilter(this, candidateTag);
	}

	@Override
	public void start() {
		// The filter is registered and the timer armed before the frame goes out, so a fast reply
		// or no reply at all is still handled.
		ResponseDispatcher.getInstance().addListener(waitCommand);
		startTimeout(60000L);
		response = new GetConfigurationCommand();
		channel.sendFrame(response);
	}

	@Override
	public void onStateChanged(int state) {
		// Only a channel state of 0 triggers teardown; the state argument itself is never
		// consulted.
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
		// An invalid response fails the request with 144, but finish still runs, so the step ends
		// either way.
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

package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.ResetDeviceCommand;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;

import java.util.ArrayList;

/**
 * This stage resets the reader in the requested mode.
 */
public class ModeStage extends BaseProcess
{

	/** Tag used to request data from a device. */
	protected TagPath requestTlv;

	/** The command sent to the pin pad. */
	private Frame command = null;

	/** The command interface. */
	protected ResponseFilter commandInterface;

	/**
	 * Listeners added through initialize are stored here.
	 */
	protected ArrayList<ResponseListener> listeners3 = new ArrayList<ResponseListener>();

	private byte mode;

	private int timeoutMs;

	/**
	 * Instantiates a new mode stage.
	 *
	 * @param connection
	 *            the connection
	 * @param config
	 *            the configuration
	 * @param mode
	 *            the reset mode
	 */
	public ModeStage(final Connection connection, final Transaction config,
			final byte mode) {
		// Call into the initialisation method.
		super(connection, config);

		// Initialise this class with the appropriate data.
		this.mode = mode;

		// A payload length of 0 gives 60000 ms. Any other value is used directly as the timeout in
		// milliseconds.
		if (config.getPayloadLength() == 0)
			timeoutMs = 60000; // give 60 seconds
		else
			timeoutMs = config.getPayloadLength();

		init();

	}

	/**
	 * This method is used to initialise data on this class.
	 */
	private void init() {
		// Initialise new objects for coordinating commands and their responses.
		requestTlv = new TagPath(0xE1);
		// This filter matches responses under tag E1.
		commandInterface = new ResponseFilter(this, requestTlv, true, true);
	}

	@Override
	public void start() {
		// Add the command result interface to the response dispatcher.
		ResponseDispatcher.getInstance().addListener(commandInterface);

		// Start the timeout.
		startTimeout(timeoutMs);

		// Create the command.
		command = new ResetDeviceCommand();

		// Mode 1 requests a hard reset and mode 2 a soft one. Any other mode sends the command as
		// constructed.
		if (mode == (byte) 0x01)
			((ResetDeviceCommand) command).hardReset();
		else if (mode == (byte) 0x02)
			((ResetDeviceCommand) command).softReset();

		// Send the command if a channel is available.
		if (channel != null)
			channel.sendFrame(command);

	}

	public void initialize(final ResponseListener listener) {
		listeners3.add(listener);
	}

	/**
	 * The filter is removed and the timeout cancelled first. Status is 0 for a valid response, 1
	 * for an invalid one and 2 for null.
	 */
	@Override
	public void onResponse(final Response response, final TagPath tagPath) {
		// Remove the interfaces from the response dispatcher.
		ResponseDispatcher.getInstance().removeListener(commandInterface);

		// Cancel the timeout.
		cancelTimeout();

		// Record the outcome of the response.
		if (response != null) {
			// Determine whether the response was valid or not.
			if (response.getValid()) {

				packet.setStatus(0);
			} else {
				packet.setStatus(1);

			}
		} else {
			// Finish and timeout the packet as it is pointless to continue.
			packet.setStatus(2);
		}
		finish();
	}

	/**
	 * Only channel state 0 triggers cleanup. The packet gets 143; with no packet, the request
	 * fails with 143.
	 */
	@Override
	public void onStateChanged(final int state) {
		// If the connection is lost/disconnected then the request is pointless.
		if (channel != null
				&& channel.getState() == 0)
		{

			// Update the packet state.
			if (packet != null)
				packet.setState(143);
			else if (request != null)
				request.fail(143);

			// Remove the interface.
			ResponseDispatcher.getInstance().removeListener(commandInterface);

			// Cancel the timeout/handler.
			cancelTimeout();
			cancelProcess();

		}
	}

	/**
	 * The filter is removed before the base handling. The packet gets state 142 when present.
	 */
	@Override
	public void onTimeout() {
		// Remove the interfaces from the response dispatcher.
		ResponseDispatcher.getInstance().removeListener(commandInterface);

		// Update the packet state.
		if (packet != null)
			packet.setState(142);

		// Proceed with the timeout handling from the base class.
		super.onTimeout();
	}
}

/*
 * Queries the PIN pad with a GetDeviceInfoCommand and turns the reply into device settings. start
 * registers two response filters, arms a timeout and sends the command. onResponse accepts the
 * first reply on responseTag; parseHardware then scans capability entries for contactless, sound
 * and a hardware revision, and applyDeviceSettings and applyPci write the results. dualMode, fixed
 * in the constructor, decides whether the results go to request or to packet. A dropped channel or
 * a timeout instead marks packet with 143 or 142 and ends the process.
 */
package com.torbetix.mpos.core;

import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.GetDeviceInfoCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.Transaction;
import com.torbetix.transaction.TransactionData;
import java.util.ArrayList;

/**
 * State that reads the capabilities of the PIN Pad.
 */
public class CapabilityCheckState extends BaseProcess {

	private Frame response = null;
	protected TagPath responseTag;

	/**
	 * parseHardware only ever sets these to true and never clears them, so a capability seen in
	 * any entry stays on.
	 */
	private boolean contactless = false;
	private boolean sound = false;
	/**
	 * Guards onResponse so that only the first reply on responseTag is processed and later ones
	 * are ignored.
	 */
	private boolean done = false;

	protected ResponseFilter waitCommand;
	protected ArrayList<ResponseListener> responseItems;
	protected ResponseFilter idleCommand = null;

	private boolean dualMode = false;

	/**
	 * This constructor leaves dualMode false, so every result is written to packet.
	 */
	public CapabilityCheckState(Connection channel, Transaction request) {
		super(channel, request);
		createCommands();
	}

	public CapabilityCheckState(Connection channel, TransactionData request, boolean isSubProcess) {
		super(channel, request);
		dualMode = isSubProcess;
		createCommands();
	}

	private void createCommands() {
		done = false;
		responseItems = new ArrayList<>();
		responseTag = new TagPath(225);
		// Both filters report to this state; only waitCommand is tied to responseTag.
		waitCommand = new ResponseFilter(this, responseTag, true, true);
		idleCommand = new ResponseFilter(this);

	}

	private void applyPci(int rev) {
		if (dualMode) {
			// Revisions 1 and 2 map to PCI_3 and 3 maps to PCI_5; any other value leaves the
			// standard unchanged.
			switch (rev) {
			case 1:
			case 2:
				request.setResultCallback(Transaction.PciStandard.PCI_3);
				break;
			case 3:
				request.setResultCallback(Transaction.PciStandard.PCI_5);
				break;
			}
		} else {
			switch (rev) {
			case 1:
			case 2:
				packet.setMode(Transaction.PciStandard.PCI_3);
				break;
			case 3:
				packet.setMode(Transaction.PciStandard.PCI_5);
				break;
			}
		}
	}

	private void applyDeviceSettings() {
		if (dualMode) {
			request.setContactless(contactless);
			request.setSound(sound);
			request.setNotifyStatus(0);
		} else {
			packet.setReady(contactless);
			packet.setFinished(sound);
			packet.setStatus(0);
		}
	}

	@Override
	public void start() {
		ResponseDispatcher dispatcher = ResponseDispatcher.getInstance();
		dispatcher.addListener(waitCommand);
		dispatcher.addListener(idleCommand);
		startTimeout(60000L);
		response = new GetDeviceInfoCommand();
		channel.sendFrame(response);

	}

	@Override
	public void onStateChanged(int state) {
		if (channel != null && channel.getState() == 0) {
			if (packet != null) {
				packet.setState(143);
			}
			ResponseDispatcher.getInstance().removeListener(waitCommand);
			cancelTimeout();
			cancelProcess();
		}
	}

	public void addItem(ResponseListener listener) {
		responseItems.add(listener);
	}

	protected void addListener(Response test) {

		TlvNode tlv = test.getParsedData();
		TagPath hardwareTag = new TagPath(225, 237);
		parseHardware(tlv, hardwareTag);
		applyDeviceSettings();
	}

	@Override
	public void onResponse(Response test, TagPath path) {
		// The comparison is by reference, so only calls passing the very TagPath object held in
		// responseTag are handled.
		if (path == responseTag) {
			if (!done) {
				done = true;
				ResponseDispatcher.getInstance().removeListener(waitCommand);
				ResponseDispatcher.getInstance().removeListener(idleCommand);
				cancelTimeout();

				// A valid reply is parsed into settings. An invalid one sets notify status 144 in
				// dualMode, or clears ready and sets status 1 on packet otherwise.
				if (test != null)
					if (test.getValid()) {
						addListener(test);
					} else {
						if (dualMode) {
							request.setNotifyStatus(144);
						} else {
							packet.setReady(false);
							packet.setStatus(1);
						}
					}
				else {
					// A null response sets status 2 on packet even in dualMode.
					packet.setStatus(2);
				}
				finish();
			}
		}
	}

	protected void parseHardware(TlvNode node, TagPath path) {
		if (node != null && path != null) {
			// Each capability under 225, 237 is checked separately, so one entry can set several
			// flags. For example, text holding both Contactless and Sound sets both.
			for (TlvNode capability : node.findAll(path)) {
				TlvNode capText = capability.find(57101);
				String text = capText.getText();

				if (text != null && text.trim().length() > 0) {
					if (text.contains("Contactless")) {
						contactless = true;
					}
				}

				if (text != null && text.trim().length() > 0) {
					if (text.contains("Sound")) {
						sound = true;
					}
				}

				if (text != null && text.trim().length() > 0) {
					if (text.contains("Hardware")) {
						TlvNode data = capability.find(57215);
						String hardwarerev = data.getText();
						if (hardwarerev != null && hardwarerev.trim().length() > 0) {
							// the digit after 'V' is the hardware revision
							text = Character.toString(hardwarerev.charAt(hardwarerev.indexOf('V') + 1));
							// If the text has no 'V', indexOf returns -1 and the first character
							// is read. For example, a revision text "HW V3" yields '3', which
							// parses to 3 and maps to PCI_5. A non-digit at that position makes
							// parseInt throw NumberFormatException.
							applyPci(Integer.parseInt(text));
						}
					}
				}
			}
		}
	}

	@Override
	public void onTimeout() {
		ResponseDispatcher.getInstance().removeListener(waitCommand);
		if (packet != null)
			packet.setState(142);
		super.onTimeout();
	}
}

/*
 * Stand-in Bluetooth devices: what a stand-in device (card reader, printers) shows the Robolectric
 * glue that bonds it and puts it behind the app's RFCOMM sockets: its name and address, the
 * channel a service record UUID leads to, and its end of a connection on a channel.
 */
package com.torbetix.standin.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public interface BluetoothStandIn {
	String getName();

	String getAddress();

	/**
	 * The RFCOMM channel of the service with this record UUID, or -1 when the device has no such
	 * service (connecting then fails, as service discovery does).
	 */
	int channelFor(UUID service);

	/** Opens the device's end of an RFCOMM connection; a channel it does not serve fails. */
	Link connect(int channel) throws IOException;

	/** One RFCOMM connection as the host sees it. */
	interface Link {
		/** What the host reads. */
		InputStream getInputStream();

		/** What the host writes. */
		OutputStream getOutputStream();

		boolean isOpen();

		void close();
	}
}

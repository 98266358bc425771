/*
 * Stand-in card reader, Robolectric glue: the shadow of BluetoothDevice that puts the reader
 * stand-in behind the app's socket. It keeps Robolectric's own device shadow and adds the hidden
 * createRfcommSocket(int) the app reaches by reflection; install makes the stand-in a bonded,
 * named device on Robolectric's adapter. Registered in src/test/resources/robolectric.properties.
 */
package com.torbetix.standin.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
	private static final Map<String, CardReaderStandIn> READERS = new ConcurrentHashMap<String, CardReaderStandIn>();

	@RealObject
	private BluetoothDevice device;

	/**
	 * Makes the reader a bonded device under its name and address on the default adapter (turned
	 * on), replacing any reader installed before, and returns the device.
	 */
	public static BluetoothDevice install(CardReaderStandIn reader) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(reader.getAddress());
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(reader.getName());
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null)
			bonded.addAll(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		READERS.clear();
		READERS.put(reader.getAddress(), reader);
		return device;
	}

	/** An RFCOMM socket; for an installed reader's address it leads to that reader. */
	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		CardReaderStandIn reader = READERS.get(device.getAddress());
		if (reader != null)
			((ShadowReaderSocket) Shadow.extract(socket)).attach(reader, channel);
		return socket;
	}
}

/*
 * Stand-in Bluetooth devices, Robolectric glue: the shadow of BluetoothDevice that puts a stand-in
 * device (the card reader, a printer) behind the app's socket. It keeps Robolectric's own device
 * shadow and adds the hidden createRfcommSocket(int) the app reaches by reflection, and leads
 * createRfcommSocketToServiceRecord to the channel of the stand-in's service; install makes a
 * stand-in a bonded, named device on Robolectric's adapter. Registered in
 * src/test/resources/robolectric.properties.
 */
package com.torbetix.standin.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.torbetix.standin.bluetooth.BluetoothStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extending ShadowBluetoothDevice keeps Robolectric's name and bond-state handling, which install
 * relies on through setName and setBondState.
 */
@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
	/**
	 * Maps a device address to the BluetoothStandIn installed for it. Sockets read it when they
	 * are created, from whatever thread the app uses, so a concurrent map is used.
	 */
	private static final Map<String, BluetoothStandIn> DEVICES = new ConcurrentHashMap<String, BluetoothStandIn>();

	/**
	 * The device this shadow belongs to. Its address is the key into DEVICES.
	 */
	@RealObject
	private BluetoothDevice device;

	/**
	 * Makes the stand-in a bonded device under its name and address on the default adapter (turned
	 * on), listed after the devices bonded before, and returns the device. It replaces a stand-in
	 * installed before at the same address; stand-ins no longer bonded (an earlier test's) are
	 * dropped.
	 */
	public static BluetoothDevice install(BluetoothStandIn standIn) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		// The adapter is switched on before the device is added, so the app sees an enabled
		// adapter with a bonded device.
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(standIn.getAddress());
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(standIn.getName());
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		// A LinkedHashSet keeps the order of the devices bonded before. Adding an address already
		// bonded leaves its place unchanged.
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null)
			bonded.addAll(adapter.getBondedDevices());
		Set<String> addresses = new HashSet<String>();
		for (BluetoothDevice d : bonded)
			addresses.add(d.getAddress());
		// Only entries whose address was bonded before this call survive. The entry for this
		// address is written again just below, so a reinstall at the same address replaces it.
		DEVICES.keySet().retainAll(addresses);
		bonded.add(device);
		// The bonded set is replaced as a whole, so the new device shows up in getBondedDevices.
		shadowAdapter.setBondedDevices(bonded);
		DEVICES.put(standIn.getAddress(), standIn);
		return device;
	}

	/** An RFCOMM socket; for an installed stand-in's address it leads to that stand-in. */
	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) {
		return socketTo(DEVICES.get(device.getAddress()), channel);
	}

	/** The socket to a stand-in's service leads to the channel the stand-in serves it on. */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothStandIn standIn = DEVICES.get(device.getAddress());
		if (standIn == null)
			return super.createRfcommSocketToServiceRecord(uuid);
		// channelFor picks the channel from the UUID, so the socket connects the same way as one
		// made with createRfcommSocket on that channel.
		return socketTo(standIn, standIn.channelFor(uuid));
	}

	private static BluetoothSocket socketTo(BluetoothStandIn standIn, int channel) {
		// The socket is created with its shadow already in place. Because ShadowReaderSocket is
		// the registered BluetoothSocket shadow, the extract below yields it.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		if (standIn != null)
			((ShadowReaderSocket) Shadow.extract(socket)).attach(standIn, channel);
		return socket;
	}
}

/*
 * Builds two lists of nearby Bluetooth devices whose upper-cased names contain the TORBETIX
 * resource string but not the ZINC string: bonded devices read from the adapter, and unbonded ones
 * reported by discovery broadcasts. Each list keeps names and addresses in parallel vectors whose
 * indexes match the list rows, so a row click turns its position straight into an address. A click
 * runs a background task: a bonded device goes on at once, while an unbonded one gets an RFCOMM
 * socket, a short wait and a check of the bonded set for the selected name. Success launches
 * SetupWizardSecond with the selected name and finishes this screen, and most failure paths show
 * an alert and rebuild the paired list. The searching flag gates the receiver, and
 * selectedAddress, selectedName and socket are shared between the UI callbacks and the task.
 */
package com.torbetix.wptmobile.screens;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import com.torbetix.wptmobile.util.ActivityLauncher;
import com.torbetix.wptmobile.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Lists the paired Torbetix devices and the Torbetix devices found by
 * discovery, and pairs with the device the user selects.
 */
public class DeviceListActivity extends BaseActivity {

	/** Variable to contain paired option */
	private String selectedAddress = "";
	/**
	 * Holds BluetoothDevice.toString() of the selected device, which is its hardware address, so
	 * the pairing task can pass it back to getRemoteDevice.
	 */
	private String remoteDevice = "";
	/**
	 * Set only when the chosen device reports a non-blank name, so otherwise it keeps its previous
	 * value or the empty string; it is both the extra sent to SetupWizardSecond and the name
	 * matched against bonded devices.
	 */
	private String selectedName = "";

	/** Activity Request Code */
	private final int discoveryEnableRequest = 2;

	/** Type Declarations */
	private final String deviceAddressKey = "device_address";
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * The paired vectors and the new-device vectors are appended to in step, so index i in a names
	 * vector always pairs with index i in its addresses vector and with row i of the matching
	 * ListView.
	 */
	private Vector<String> pairedNames = null;
	private Vector<String> pairedAddresses = null;
	private Vector<String> newNames = null;
	private Vector<String> newAddresses = null;
	boolean scanFlag = false;

	/** Variable Declarations */
	private Logger log = null;
	/**
	 * Assigned by createSocket inside the pairing task and closed only on the successful match
	 * path.
	 */
	private BluetoothSocket socket = null;

	/** UI Variable Declarations */
	private ListView pairedList = null;
	private ListView newList = null;
	/**
	 * Reassigned on every row the adapters bind, so these fields end up pointing at whichever row
	 * was drawn last.
	 */
	private TextView topText;
	private TextView bottomText;
	private TextView emptyText = null;
	private boolean searching = false;

	private TextView pairedTitle = null;
	private TextView newTitle = null;

	/**
	 * Request codes that onActivityResult uses to tell apart the Bluetooth enable prompt for
	 * scanning (2) from the one for connecting (3).
	 */
	private final int connectEnableRequest = 3;

	/**
	 * Shared AppState instance; handleListClick stores the selected address in it only when the
	 * device has a non-blank name.
	 */
	private AppState deviceSelection = null;

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.device_list);

	}

	@Override
	void setupListeners() {

		log = LogConfigurator.getLogger("DeviceListActivity=>");
		log.info("ENTERING=> init()");

		ContextManager.setContext(this);

		ContextManager.activities.add(this);

		// The vectors created below must exist before setupToolbar, since loadBondedDevices and
		// the button handler read them without further checks.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		pairedNames = new Vector<String>();
		pairedAddresses = new Vector<String>();

		newNames = new Vector<String>();
		newAddresses = new Vector<String>();

		deviceSelection = AppState.getInstance();

		log.info("EXITING=> init()");
	}

	public void back(View view) {
		finish();
	}

	@Override
	void setupData() {
		initToolbarViews();

		torbetixIconLayout.setVisibility(View.VISIBLE);

		textLabel.setText(getResources().getString(
				R.string.title_setup_wizard));
		textLabel.setTypeface(getBoldTypeface());		
	}

	@Override
	void setupToolbar() {

		log.info("ENTERING=> createUI()");

		// The empty-message view is R.id.devices, the same view that startDiscovery hides by id,
		// so both paths toggle one widget.
		this.pairedList = (ListView) findViewById(R.id.paired_devices);
		this.newList = (ListView) findViewById(R.id.new_devices);

		this.emptyText = (TextView) findViewById(R.id.devices);
		this.pairedTitle = (TextView) findViewById(R.id.title_paired_devices);
		this.newTitle = (TextView) findViewById(R.id.title_new_devices);

		pairedTitle.setText(ContextManager.getContext().getString(
				R.string.wpt_title_paired_devices));
		newTitle.setText(ContextManager.getContext().getString(
				R.string.wpt_title_other_devices));

		showAlertDialog(
				getString(R.string.title_pair_phone_with_keypad),
				getString(R.string.wpt_msg_pair_phone_with_keypad));

		// Set result CANCELED
		setResult(Activity.RESULT_CANCELED);

		// Fills pairedNames and pairedAddresses by appending, and onResume clears them first so
		// that a reload does not list a device twice.
		loadBondedDevices();

		log.info("EXITING=> createUI()");

	}

	@Override
	void setupLayout() {

		applyRegularFontToViews((View[]) null);
	}

	@Override
	void setupBehavior() {

		log.info("ENTERING=> viewEventHandling()");

		Button searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.info("Searching..");
				// Setting searching before discovery starts lets the receiver accept ACTION_FOUND
				// events; discovery started any other way is ignored by the receiver until this
				// flag is set.
				searching = true;
				startDiscovery();				
				// After a search starts with no paired Torbetix devices, the empty message
				// replaces the paired list.
				if (!CommonUtils.isNull(pairedAddresses)) {
					if (pairedAddresses.size() < 1) {
						emptyText.setVisibility(View.VISIBLE);
						pairedList.setVisibility(View.GONE);
					}
				}
			}
		});

		this.pairedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				// The second argument selects which address vector the row position indexes: 1 for
				// the paired list, 2 for the list of discovered devices.
				handleListClick(position, 1);
			}
		});

		this.newList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position,
					long id) {
				handleListClick(position, 2);
			}
		});

		log.info("EXITING=> viewEventHandling()");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		log.debug("onActivityResult :: " + resultCode);

		switch (requestCode) {
			// After the user turns Bluetooth on from the scan prompt, discovery restarts;
			// searching is still true from the button click, so the results are accepted.
			case discoveryEnableRequest:
				if (resultCode == Activity.RESULT_OK) {
					log.debug("Bluetooth enable Successfully.");
					startDiscovery();
				}
				break;
			// After the user turns Bluetooth on from the connect prompt, the name is read again
			// for the stored address and the flow goes on to SetupWizardSecond with that name, as
			// a successful pairing would.
			case connectEnableRequest:
				if (resultCode == Activity.RESULT_OK) {

					/**
					 * The user enabled Bluetooth, so continue with the
					 * selected device.
					 */

					if (!CommonUtils.isBlank(bluetoothAdapter.getRemoteDevice(
							selectedAddress).getName())) {
						selectedName = bluetoothAdapter
								.getRemoteDevice(selectedAddress).getName()
								.toString();
					}

					ActivityLauncher.startActivityWithExtra(this,
							SetupWizardSecond.class, deviceAddressKey,
							selectedName);

					finish();
				}
			default:
				break;
		}

	}

	/**
	 * Method to handle a click on the paired or the new device list.
	 * 
	 * @param option
	 *            <code>int</code>
	 * @param decision
	 *            <code>int</code> {1= When use click on Paired Device and 2=
	 *            When use click on New Device}
	 */
	private void handleListClick(int option, final int decision) {
		log.info("ENTERING=> handleListClick()");
		/*
		 * Get the device MAC address of the selected row
		 */

		if (decision == 1) {
			// Row position maps straight to a vector index, e.g. a click on the third paired row
			// reads pairedAddresses.get(2); any other decision value leaves the previous
			// selectedAddress in place.
			selectedAddress = pairedAddresses.get(option);
		} else if (decision == 2) {
			selectedAddress = newAddresses.get(option);
		}

		log.debug("address :: " + selectedAddress);

		remoteDevice = bluetoothAdapter.getRemoteDevice(selectedAddress)
				.toString();

		log.debug("Connecting to device :: " + remoteDevice);

		
		// Only a named device updates selectedName and AppState; the name matters because the
		// success check below compares bonded devices by name, not by address.
		if (!CommonUtils.isBlank(bluetoothAdapter
				.getRemoteDevice(selectedAddress).getName())) {

			selectedName = bluetoothAdapter.getRemoteDevice(selectedAddress)
					.getName().toString();
			
			deviceSelection.setDeviceAddress(selectedAddress);
		}
		

		ExecutableTask<Void, Void, Void> pairTask = new ExecutableTask<Void, Void, Void>(
				ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

			@Override
			protected Void doInBackground(Void... params) {

				boolean pairing_flag = false;
				prepareLooper();
				// An already bonded device skips the socket step and goes straight to
				// SetupWizardSecond from the else branch below.
				if (!(bluetoothAdapter.getRemoteDevice(selectedAddress)
						.getBondState() == BluetoothDevice.BOND_BONDED)) {

					log.debug("new thread DeviceListActivity -> OnItemClickListener -> in not paired :: "
							+ remoteDevice);

					log.debug("new thread DeviceListActivity -> OnItemClickListener -> after cancel discovery :: "
							+ remoteDevice);

					// Get the BluetoothDevice object
					BluetoothDevice device = null;
					try {
						device = bluetoothAdapter
								.getRemoteDevice(remoteDevice);

						// createSocket returns a socket even when its connect call failed and was
						// logged, so a non-null result here does not prove a connection; the
						// bonded-set check after the wait decides success.
						socket = createSocket(device);

						if (!CommonUtils.isNull(socket)) {

							// Gives the bond two seconds to appear in getBondedDevices before it
							// is read; an InterruptedException falls through to the catch and
							// shows the pairing error.
							Thread.sleep(2000);

							Set<BluetoothDevice> pairedDevices = bluetoothAdapter
									.getBondedDevices();

							log.debug("pairedDevices.size() :: "
									+ pairedDevices.size());

							if (pairedDevices.size() > 0) {

								for (BluetoothDevice d : pairedDevices) {

									// Matching is by trimmed, case-insensitive name, so another
									// bonded device with the same name also counts as success, and
									// each match launches SetupWizardSecond and closes the socket.
									if (CommonUtils.equalsIgnoreCaseTrimmed(
											d.getName(), selectedName)) {

										pairing_flag = true;

										log.debug("Device paired with NAME in pairing_flag :: "
												+ selectedName);

										dismissProgressDialog();

										/**
										 * Used to Navigate the it to the
										 * connecting screen after success full
										 * pair with the device.
										 */

										ActivityLauncher
												.startActivityWithExtra(
														DeviceListActivity.this,
														SetupWizardSecond.class,
														deviceAddressKey,
														selectedName);

										socket.close();

										finish();

									}

								}

								// The flag stays false when bonded devices exist but none carries
								// the selected name, and that case shows the pairing error.
								if (!pairing_flag) {

									showPairingError();

									log.debug("Inside else of device.getName()");
								}

							}

							else {

								log.debug("Inside else of pairedDevices.size()");

								if (!CommonUtils.isBlank(remoteDevice)) {

									// With an empty bonded set, a disabled adapter asks the user
									// to enable Bluetooth under connectEnableRequest, and
									// onActivityResult then continues with the selected device.
									if (CommonUtils.isNull(bluetoothAdapter)) {
										// Device does not support Bluetooth
										Toast.makeText(
												DeviceListActivity.this,
												getString(R.string.message_constant_mobileevt_bluetooth_not_available),
												Toast.LENGTH_SHORT).show();
									} else if (!bluetoothAdapter.isEnabled()) {

										Intent enableConnectIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(
												enableConnectIntent,
												connectEnableRequest);

									} else {
										showPairingError();
									}

								} else {
									showPairingError();
								}

							}
						} else {
							log.debug("Inside else of pairedDevices.size()");
							showPairingError();
						}
					} catch (Exception e) {

						log.error("Eception in handleListClick() :: " + e);

						showPairingError();
					}
				} else {

					dismissProgressDialog();

					ActivityLauncher.startActivityWithExtra(
							DeviceListActivity.this, SetupWizardSecond.class,
							deviceAddressKey, selectedName);

					finish();
				}

				return null;
			};

			@Override
			protected void onPreExecute() {
				showProgressDialog("");
			}

		};

		pairTask.startTask();

		// Discovery is cancelled right after the task starts, so the pairing work and the scan
		// stop overlapping from this point on.
		bluetoothAdapter.cancelDiscovery();

		log.info("EXITING=> handleListClick()");

	}

	/**
	 * Method to get the Bluetooth socket for the require device
	 * 
	 * @param btDevice
	 *            <code>BluetoothDevice</code>
	 * @return <code>BluetoothSocket</code>
	 */
	private synchronized BluetoothSocket createSocket(BluetoothDevice btDevice) {
		BluetoothSocket tmp = null;
		try {
			Class<?> clazz = btDevice.getClass();
			Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };

			// Looks up BluetoothDevice.createRfcommSocket(int) by reflection and calls it with
			// channel 1; any lookup, invoke or connect exception is logged and swallowed.
			java.lang.reflect.Method m = clazz.getMethod("createRfcommSocket",
					paramTypes);
			Object[] params = new Object[] { Integer.valueOf(1) };

			tmp = (BluetoothSocket) m.invoke(btDevice, params);

			if (!CommonUtils.isNull(tmp)) {
				log.info("socket is not null in getBlutoothSocket() & going to connect");
				tmp.connect();
			}

		} catch (Exception e) {
			log.debug("Exception in getBlutoothSocket() :: ", e);
		}
		// Returns null when the reflective call failed, or the unconnected socket when only
		// connect() threw.
		return tmp;
	}

	/**
	 * Method to register Broadcast Receiver
	 */
	private void registerBroadcast() {

		log.info("ENTERING=> registerBroadcast()");

		/*
		 * Register for broadcasts when a device is discovered
		 */
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered for both actions, and onReceive tells them apart by the
		// intent action.
		this.registerReceiver(receiver, filter);

		/*
		 * Register for broadcasts when discovery has finished
		 */
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(receiver, filter);

		log.info("EXITING=> registerBroadcast()");
	}

	/**
	 * Method to unregister broadcast receivers.
	 */
	private void unregisterReceivers() {
		log.info("ENTERING=> unRegisterBroadcast()");
		// Dismissing the progress dialog here also clears a scan dialog that was still open when
		// the screen is destroyed.
		if (!CommonUtils.isNull(receiver)) {
			this.unregisterReceiver(receiver);
			dismissProgressDialog();
		}
		log.info("EXTING=> unRegisterBroadcast()");

	}

	/**
	 * Method to add the paired bluetooth devices to paired list
	 */
	private void loadBondedDevices() {

		/** Check for Torbetix devices */
		String device_name = null;

		log.info("ENTERING=> handleDefaultBTList()");

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter
				.getBondedDevices();

		// With no bonded devices the empty message shows here, and it shows again below when
		// bonded devices exist but none passes the name filter, e.g. two bonded headsets give an
		// empty pairedAddresses.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				// Add the name and address of Torbetix devices to the
				// paired list

				device_name = null;

				if (!CommonUtils.isBlank(device.getName())) {

					// Upper-casing only serves the contains checks, while the stored name keeps
					// its original case for display and for the later name match.
					device_name = device.getName().toString().toUpperCase();

				}

				if (!CommonUtils.isBlank(device_name)) {

					// The name was upper-cased, so the TORBETIX and ZINC strings only match when
					// they are upper case; a name containing both is excluded.
					if (device_name
							.trim()
							.contains(
									getString(R.string.TORBETIX))
							&& !device_name
									.trim()
									.contains(
											getString(R.string.ZINC))) {
						pairedNames.add(device.getName());
						pairedAddresses.add(device.getAddress());
					}
				}
			}

		}

		else {
			this.emptyText.setVisibility(View.VISIBLE);
			this.pairedList.setVisibility(View.GONE);
		}

		// Only a non-empty filtered list gets an adapter; otherwise the previous adapter stays in
		// place behind the hidden list.
		if (pairedAddresses.size() > 0) {
			
			showPairedList();
			
		} else {
			this.emptyText.setVisibility(View.VISIBLE);
			this.pairedList.setVisibility(View.GONE);
		}
		
		

		log.info("EXITING=> handleDefaultBTList()");
	}

	/**
	 * Method to start discovery by BluetoothAdapter
	 */
	private void startDiscovery() {

		log.info("ENTERING=> doDiscovery()");

		if (bluetoothAdapter.isEnabled()) {

			/*
			 * Hide the empty list message while scanning
			 */
			findViewById(R.id.devices).setVisibility(View.GONE);

			// Clears earlier results and rebinds the now empty adapter, so a new search starts
			// from an empty list rather than appending to the last one.
			if (newNames.size() > 0) {
				this.newNames.clear();
				this.newAddresses.clear();
				showNewDeviceList();
				log.debug("after clear doDiscovery()=> count"
						+ newNames.isEmpty());
			}

			showProgressDialog(getString(R.string.scanning_please_wait));

			// A running scan is cancelled before startDiscovery is called again, so each button
			// press begins a fresh scan.
			if (bluetoothAdapter.isDiscovering()) {
				// Turn off scanning
				bluetoothAdapter.cancelDiscovery();
			}

			bluetoothAdapter.startDiscovery();
		} else {
			// With Bluetooth off no scan runs; onActivityResult restarts discovery if the user
			// accepts.
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, discoveryEnableRequest);
		}

		log.info("EXITING=> doDiscovery()");
	}

	/**
	 * The BroadcastReceiver that listens for discovered devices and stops
	 * searching when discovery is finished
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		
			
			String action = (String) intent.getAction();
			// Reset to 1 on every broadcast and set to 0 when the found address is already listed,
			// which suppresses duplicate rows for one device.
			int flag = 1;

			if (CommonUtils
					.equalsIgnoreCaseTrimmed(BluetoothDevice.ACTION_FOUND,
							action) && searching) {

				log.debug("In BroadcastReceiver action :: ");

				String data = null;

				// When discovery finds a device

				// Get the BluetoothDevice object from the Intent

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Bonded devices are skipped because they already appear in the paired list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

					if (!CommonUtils.isNull(device)
							&& !CommonUtils.isBlank(device.getName())) {

						data = device.getName().toString().toUpperCase();

					}

					// The first accepted device takes this branch; after that, each broadcast
					// scans newAddresses for a case-insensitive address match before adding
					// anything.
					if (!CommonUtils.isNull(newAddresses)
							&& newAddresses.size() < 1) {

						if (!CommonUtils.isBlank(data)) {

							if (data.trim().contains(
									getString(R.string.TORBETIX))
									&& !data.trim().contains(
											getString(R.string.ZINC))) {

								// add name and address to the new device list
								newNames.add(device.getName());
								newAddresses.add(device.getAddress());
								showNewDeviceList();
							}
						}
					}

					else {
						// For example, if newAddresses holds one address and discovery reports it
						// again, the comparison sets flag to 0 and the device is not added a
						// second time.
						for (int i = 0; i < newAddresses.size(); i++) {

							if (!CommonUtils.isNull(device)
									&& CommonUtils
											.equalsIgnoreCaseTrimmed(device
													.getAddress(),
													newAddresses.get(i))) {

								flag = 0;
							}
						}
						if (flag != 0) {

							if (!CommonUtils.isBlank(data)) {

								if (data.trim().contains(
										getString(R.string.TORBETIX))
										&& !data.trim()
												.contains(
														getString(R.string.ZINC))) {

									// add name and address to the new device list
									newNames.add(device.getName());
									newAddresses.add(device.getAddress());
									showNewDeviceList();

								}
							}
						} else {

							log.debug("flag is false in onReceive()");
						}
					}
				}

			}

			// When discovery is finished
			else if (CommonUtils.equalsIgnoreCaseTrimmed(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED, action) && searching) {

				// Clearing searching here makes the receiver ignore ACTION_FOUND events from any
				// later scan until the search button is pressed again.
				dismissProgressDialog();
				searching = false;
				
			}
		}
	};

	/**
	 * Method to show the list of paired devices.
	 */
	private void showPairedList() {

		log.info("ENTERING=> showPairedList()");

		// The keys "top" and "bottom" bind each row map to the toptext and bottomtext views of
		// row_device_list.
		String value[] = { "top", "bottom" };
		int viewId[] = { R.id.toptext, R.id.bottomtext };

		List<Map<String, String>> rowItems = new ArrayList<Map<String, String>>();

		for (int i = 0; i < pairedNames.size(); i++) {


			Map<String, String> map = new HashMap<String, String>();

			String data = pairedNames.elementAt(i)
					.toString();

			if (CommonUtils.isBlank(data)) {
				// A blank name is shown as four spaces so the row keeps its height.
				data = "    ";
			}
			map.put(value[0], "" + data);
			map.put(value[1], ""
					+ pairedAddresses.elementAt(i)
							.toString());

			rowItems.add(map);

		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, rowItems,
				R.layout.row_device_list, value, viewId) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// get reference to the row
				View view = super.getView(position, convertView, parent);

				
				topText = (TextView) view.findViewById(R.id.toptext);
				bottomText = (TextView) view.findViewById(R.id.bottomtext);
				
				topText.setTypeface(getRegularTypeface());
				bottomText.setTypeface(getBoldTypeface());			
				// This replaces the address that SimpleAdapter has just bound to the bottom view,
				// so paired rows show a fixed prompt instead of the address.
				bottomText.setText(R.string.select_to_proceed);
				
				topText.setTextSize(18);
				bottomText.setTextSize(16);


				return view;
			}
		};

		this.pairedList.setAdapter(simpleAdapter);
		this.pairedList.setVisibility(View.VISIBLE);
		this.emptyText.setVisibility(View.GONE);

		log.info("EXITING=> showPairedList()");

	}

	private void showNewDeviceList() {

		log.info("ENTERING=> showNewDeviceList()");

		String value[] = { "top", "bottom" };
		int viewId[] = { R.id.toptext, R.id.bottomtext };

		List<Map<String, String>> rowItems = new ArrayList<Map<String, String>>();

		for (int i = 0; i < newNames.size(); i++) {

			Map<String, String> map = new HashMap<String, String>();

			// Rows are built in vector order, which keeps row i of newList aligned with
			// newAddresses.get(i) for click handling.
			String data = newNames.elementAt(i).toString();

			log.debug("in showNewDeviceList()::" + data);

			if (CommonUtils.isBlank(data)) {
				data = "    ";
			}
			map.put(value[0], "" + data);
			map.put(value[1], "" + newAddresses.elementAt(i).toString());

			rowItems.add(map);

		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, rowItems,
				R.layout.row_device_list, value, viewId) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// get reference to the row
				View view = super.getView(position, convertView, parent);

				
				
				topText = (TextView) view.findViewById(R.id.toptext);
				bottomText = (TextView) view.findViewById(R.id.bottomtext);

				topText.setTypeface(getRegularTypeface());
				bottomText.setTypeface(getBoldTypeface());			
				// As in the paired list, the bound address is replaced by a fixed prompt, here the
				// one asking the user to select the device to pair.
				bottomText.setText(R.string.select_to_pair);
				
				topText.setTextSize(18);
				bottomText.setTextSize(16);

				return view;
			}
		};

		// Unlike showPairedList, this leaves the visibility of the list and the empty message
		// unchanged.
		this.newList.setAdapter(simpleAdapter);

		log.info("EXITING=> showNewDeviceList()");

	}

	/**
	 * Method to Show notification while failing to pair with the device.
	 */
	private void showPairingError() {

		// This task does no background work; the alert is shown and the paired list rebuilt from
		// onPostExecute.
		ExecutableTask<Void, Void, Void> errorTask = new ExecutableTask<Void, Void, Void>(
				ExecutableTask.ExecutionMode.ASYNCHRONOUS) {

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				showAlertDialog(
						getString(R.string.title_unable_to_pair),
						getString(R.string.msg_unable_to_pair));
				showPairedList();
			}

		};

		// showPairingError is called from the pairing task's doInBackground, so the alert and the
		// paired-list rebuild go through this task's onPostExecute instead of being done there
		// directly.
		errorTask.startTask();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The receiver is registered after super.onCreate; registerBroadcast logs through log,
		// which setupListeners assigns.
		super.onCreate(savedInstanceState);

		// Register for broadcasts

		registerBroadcast();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		log.info("ENTERING=> onDestroy()");

		// Make sure we're not doing discovery anymore

		if (!CommonUtils.isNull(bluetoothAdapter)) {
			// Discovery is cancelled before the receivers are removed, so no scan keeps running
			// once this screen is gone.
			bluetoothAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners

		unregisterReceivers();

		log.info("EXITING=> onDestroy()");
		finish();

	}

	@Override
	protected void onPause() {

		super.onPause();
		log.debug("in onPause() of DeviceList::");

	}

	@Override
	protected void onResume() {

		super.onResume();
		log.debug("in onResume() of DeviceList::");

		if (!CommonUtils.isNull(bluetoothAdapter)) {
			bluetoothAdapter.cancelDiscovery();
		}

		// loadBondedDevices only appends, so the vectors are emptied first to keep each resume
		// from duplicating the paired rows.
		pairedNames.clear();
		pairedAddresses.clear();

		// With Bluetooth off the bonded set is not read, and the screen shows only the empty
		// message.
		if (bluetoothAdapter.isEnabled()) {			
			
			loadBondedDevices();
			
		} else {
			
			dismissProgressDialog();
		
			pairedList.setVisibility(View.GONE);			
			emptyText.setVisibility(View.VISIBLE);					
		}
	}
	
}

/*
 * Keeps one shared helper that links the in-memory AppState, the values stored through PrefsStore
 * and the ConfigurationProcessHandler for a terminal reached over Bluetooth. prepareUpgrade (test)
 * and prepareProductionUpgrade (production) build upgrade descriptors, each a file id, image bytes
 * and a label, into the ConfigRegistry. fillUpgradeInfo later reads one descriptor back into a
 * Transaction, chosen by three selector strings, so one of those two methods must have stored the
 * matching branch first. Each send method hands a Transaction to one handler operation on a
 * background task. The rest keep stored MerchantSettings in step with AppState, reset stored data,
 * pick a paired device by name, and track the day's first transaction and a receipt counter.
 */
package com.torbetix.wptmobile.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.torbetix.transaction.Transaction;
import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.configuration.ConfigurationProcessHandler;
import com.torbetix.wptmobile.config.ConfigRegistry;
import com.torbetix.wptmobile.config.FallbackRoute;
import com.torbetix.wptmobile.config.KeyBundle;
import com.torbetix.wptmobile.config.KeyProfile;
import com.torbetix.wptmobile.config.KeyRecord;
import com.torbetix.wptmobile.config.KeySet;
import com.torbetix.wptmobile.config.MerchantSettings;
import com.torbetix.wptmobile.config.PaymentRoute;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.requests.RequestController;
import com.torbetix.wptmobile.ui.utils.ExecutableTask;
import org.apache.log4j.Logger;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Contains commonly reusable methods that are needed em several areas of the application
 */
public class TerminalManager {
	/**
	 * Created on the first getInstance call and kept in a static field, so every later caller
	 * shares the same fields below.
	 */
	private static TerminalManager instance;

	/**
	 * Set by initServices. setSleepTimeout, getSleepTimeout, ensureSleepTimeout and
	 * isDayFirstTransaction recreate it if it is null; the other methods use it as it is.
	 */
	private PrefsStore preferences = null;
	/**
	 * Cached settings object. refreshTerminalState always reloads it from preferences, while
	 * resetTerminal and populateTerminalData load it only when it is still null.
	 */
	private MerchantSettings terminalData = null;
	private AppState terminal = null;
	private Logger logger = null;
	/**
	 * Assigned only by prepareUpgrade and prepareProductionUpgrade. The add builders read image
	 * bytes through it, so those two methods set it before calling them.
	 */
	private PedConfigUtility upgradeManager = null;
	/**
	 * Reassigned at the start of each send method. The anonymous task reads this field when it
	 * runs, not a copy taken when the task was created.
	 */
	private ConfigurationProcessHandler transactionService = null;
	/**
	 * Held only in memory. refreshTerminalState sets it to true; it is not written to preferences.
	 */
	private boolean updateRequired = false;
	/**
	 * Used only for the checkSession call in refreshTerminalState.
	 */
	private RequestController deviceHelper = null;
	/**
	 * Last value passed to updateDeviceMatch, null included. linkDeviceToTerminal reads it.
	 */
	private BluetoothDevice connectedDevice = null;

	/**
	 * Constructor.
	 */
	private TerminalManager() {
		// initialise the object so that it is ready for use
		initServices();
	}

	/**
	 * Picks the paired TorbeTix device whose name sorts first alphabetically, so the choice does
	 * not depend on the order of the bonded set. Callers must pass a non-empty map, because the
	 * lookup reads element 0 of the sorted names. Only the map's keys (the names) are used here.
	 */
	private BluetoothDevice findPairedDevice(Map<String, String> deviceDetails, Set<BluetoothDevice> bondedDevicesReading) {
		// storing Paired TorbeTix Device Details in Vector
		Vector<String> pairedTorbeTixDeviceList = new Vector<String>();
		for (String name : deviceDetails.keySet()) {
			pairedTorbeTixDeviceList.add(name);
		}

		// After sorting, element 0 holds the smallest name. String's natural order is
		// case-sensitive, so any name starting with an upper-case letter sorts before one starting
		// with a lower-case letter.
		Collections.sort(pairedTorbeTixDeviceList);

		for (int i = 0; i < pairedTorbeTixDeviceList.size(); i++) {
			this.logger.debug("pairedTorbeTixDeviceList.get(i)::"
					+ pairedTorbeTixDeviceList.get(i));
		}

		BluetoothDevice device = null;
		if (!CommonUtils.isNull(bondedDevicesReading)) {
			if (bondedDevicesReading.size() > 0) {
				for (BluetoothDevice bothBlueToothDevice : bondedDevicesReading) {
					// The first bonded device whose name matches element 0 under
					// equalsIgnoreCaseTrimmed is returned. If none matches, device stays null and
					// null is returned.
					if (CommonUtils.equalsIgnoreCaseTrimmed(bothBlueToothDevice.getName(), pairedTorbeTixDeviceList.get(0))) {
						device = bothBlueToothDevice;
						break;
					}
				}
			}
		}
		return device;
	}

	/**
	 * Provides back a shared instance of the singleton
	 * 
	 * @return singleton
	 */
	public static TerminalManager getInstance() {
		// if there is no singleton, create one
		if (CommonUtils.isNull(instance)) {
			// The constructor calls initServices, so preferences, state, request controller and
			// logger are ready from the first call on.
			instance = new TerminalManager();
		}

		// return the singleton
		return instance;
	}

	/**
	 * Walks a three-level selector tree; every comparison uses equalsIgnoreCaseTrimmed. Type
	 * "TEST" reads the registry's terminal config and "OS" reads the payment config. Config
	 * "UPGRADE_MPI" picks the primary profile and "UPGRADE_OS" the secondary. Mpi "MAIN" picks the
	 * key record and "CONFIG" the key bundle. Any other value at any level returns null. Example:
	 * ("test", "UPGRADE_OS", "Main") returns the key id of the terminal config's secondary
	 * profile's key record.
	 */
	private String getUpgradeVersion(String type, String config, String mpi) {
		String result = null;
		if (CommonUtils.equalsIgnoreCaseTrimmed(type, "TEST")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyRecord().getKeyId();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyBundle().getKeyId();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyRecord().getKeyId();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyBundle().getKeyId();
				}
			}
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, "OS")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyRecord().getKeyId();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyBundle().getKeyId();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyRecord().getKeyId();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyBundle().getKeyId();
				}
			}
		}

		return result;
	}

	/**
	 * Builds the production primary profile. The record holds the main image and the bundle holds
	 * the config image; each carries a file id, bytes loaded through upgradeManager from a named
	 * resource, and a label. A fresh route holding only this profile is passed to the
	 * payment-config setter.
	 */
	private void addProductionMpiUpgrade(ConfigRegistry registry, PaymentRoute paymentRoute) {
		KeyProfile profile = new KeyProfile();
		KeyRecord keyRecord = new KeyRecord();
		KeyBundle keyBundle = new KeyBundle();

		keyRecord.setKeyId("M000-MPI-V1-53.tar.gz");
		keyRecord.setKeyData(this.upgradeManager.getImageByteArray("upgradeMPI-PROD.txt"));
		keyRecord.setKeyLabel("393F357D8011FA3CB7A61E924BE7E380");

		keyBundle.setKeyId("M000-MPI-Vx-x-CONF46-V4.tar.gz");
		keyBundle.setKeyData(this.upgradeManager.getImageByteArray("upgradeCONFIG-PROD.txt"));
		keyBundle.setKeyLabel("");

		profile.setKeyRecord(keyRecord);
		profile.setKeyBundle(keyBundle);

		paymentRoute.setPrimaryProfile(profile);
		registry.setPaymentConfig(paymentRoute);
	}

	/**
	 * Builds the test secondary profile as a KeySet on the given FallbackRoute, then passes that
	 * route to the terminal-config setter. getUpgradeVersion, getUpgradeData and
	 * getUpgradeChecksum later read it under type "TEST" and config "UPGRADE_OS".
	 */
	private void addTestOsUpgrade(ConfigRegistry registry, FallbackRoute paymentRoute) {
		KeySet profile = new KeySet();
		KeyRecord keyRecord = new KeyRecord();
		KeyBundle keyBundle = new KeyBundle();

		keyRecord.setKeyId("M000-TESTOS-V7-15.tar.gz");
		keyRecord.setKeyData(this.upgradeManager.getImageByteArray("upgradeOS-TEST.txt"));
		keyRecord.setKeyLabel("D5768029CCCC87A5808343EE93850C18");

		keyBundle.setKeyId("M000-TESTOSUPDATE-V1-7.tar.gz");
		keyBundle.setKeyData(this.upgradeManager.getImageByteArray("upgradeOS-CONFIGTEST.txt"));
		keyBundle.setKeyLabel("D690705873FDFEA32F279E30C2422EA5");

		profile.setKeyRecord(keyRecord);
		profile.setKeyBundle(keyBundle);

		paymentRoute.setSecondaryProfile(profile);
		registry.setTerminalConfig(paymentRoute);
	}

	/**
	 * Production counterpart of addTestOsUpgrade. It sets the secondary profile on a PaymentRoute
	 * and passes the route to the payment-config setter, where the "OS" and "UPGRADE_OS" branches
	 * read it.
	 */
	private void addProductionOsUpgrade(ConfigRegistry registry, PaymentRoute paymentRoute) {
		KeySet profile = new KeySet();
		KeyRecord keyRecord = new KeyRecord();
		KeyBundle keyBundle = new KeyBundle();

		keyRecord.setKeyId("M000-OS-V7-15.tar.gz");
		keyRecord.setKeyData(this.upgradeManager.getImageByteArray("upgradeOS-PROD.txt"));
		keyRecord.setKeyLabel("98AB1445D899D6670C601F3289705EEE");

		keyBundle.setKeyId("M000-OSUPDATE-V1-7.tar.gz");
		keyBundle.setKeyData(this.upgradeManager.getImageByteArray("upgradeOS-CONFIGPROD.txt"));
		keyBundle.setKeyLabel("4AB2935CB2D4AEAF4F8DA7F45FACCD3D");

		profile.setKeyRecord(keyRecord);
		profile.setKeyBundle(keyBundle);

		paymentRoute.setSecondaryProfile(profile);
		registry.setPaymentConfig(paymentRoute);

	}

	/**
	 * Test counterpart of addProductionMpiUpgrade. It sets the primary profile on a FallbackRoute
	 * and passes the route to the terminal-config setter, where the "TEST" and "UPGRADE_MPI"
	 * branches read it.
	 */
	private void addTestMpiUpgrade(ConfigRegistry registry, FallbackRoute paymentRoute) {
		KeyProfile profile = new KeyProfile();
		KeyRecord keyRecord = new KeyRecord();
		KeyBundle keyBundle = new KeyBundle();

		keyRecord.setKeyId("M000-TESTMPI-V1-53.tar.gz");
		keyRecord.setKeyData(this.upgradeManager.getImageByteArray("upgradeMPI-TEST.txt"));
		keyRecord.setKeyLabel("A27579F4AECF5384778367FEB94BA35D");

		keyBundle.setKeyId("M000-TESTMPI-Vx-x-CONF46-V4.tar.gz");
		keyBundle.setKeyData(this.upgradeManager.getImageByteArray("upgradeCONFIG-TEST.txt"));
		keyBundle.setKeyLabel("7E37DB911E101067BB517438D473F8A2");

		profile.setKeyRecord(keyRecord);
		profile.setKeyBundle(keyBundle);

		paymentRoute.setPrimaryProfile(profile);
		registry.setTerminalConfig(paymentRoute);
	}

	/**
	 * Uses the same selector tree as getUpgradeVersion but returns the image bytes (getKeyData).
	 * Unmatched selectors return null.
	 */
	private byte[] getUpgradeData(String type, String config, String mpi) {
		byte[] upgradeData = null;
		if (CommonUtils.equalsIgnoreCaseTrimmed(type, "TEST")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					upgradeData = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyRecord().getKeyData();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					upgradeData = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyBundle().getKeyData();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					upgradeData = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyRecord().getKeyData();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					upgradeData = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyBundle().getKeyData();
				}
			}
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, "OS")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					upgradeData = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyRecord().getKeyData();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					upgradeData = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyBundle().getKeyData();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					upgradeData = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyRecord().getKeyData();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					upgradeData = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyBundle().getKeyData();
				}
			}
		}

		return upgradeData;
	}

	/**
	 * Uses the same selector tree again and returns the label string stored with each descriptor;
	 * fillUpgradeInfo places it in the transaction text. Unmatched selectors return null.
	 */
	private String getUpgradeChecksum(String type, String config, String mpi) {
		String result = null;
		if (CommonUtils.equalsIgnoreCaseTrimmed(type, "TEST")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyRecord().getKeyLabel();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getPrimaryProfile().getKeyBundle().getKeyLabel();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyRecord().getKeyLabel();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getTerminalConfig().getSecondaryProfile().getKeyBundle().getKeyLabel();
				}
			}
		} else if (CommonUtils.equalsIgnoreCaseTrimmed(type, "OS")) {
			if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_MPI")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyRecord().getKeyLabel();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getPrimaryProfile().getKeyBundle().getKeyLabel();
				}
			} else if (CommonUtils.equalsIgnoreCaseTrimmed(config, "UPGRADE_OS")) {
				if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "MAIN")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyRecord().getKeyLabel();
				} else if (CommonUtils.equalsIgnoreCaseTrimmed(mpi, "CONFIG")) {
					result = ConfigRegistry.getInstance().getPaymentConfig().getSecondaryProfile().getKeyBundle().getKeyLabel();
				}
			}
		}

		return result;
	}

	// perform initial setup here
	private void initServices() {
		// Runs once, from the constructor. upgradeManager, transactionService and terminalData
		// stay null here and are filled by later calls.
		this.terminal = AppState.getInstance();
		this.preferences = new PrefsStore();
		this.deviceHelper = new RequestController();
		this.logger = LogConfigurator.getLogger("ConfigurationUtility()=>");
	}

	/**
	 * The transaction's cardholder-name field supplies the first selector ("TEST" or "OS"), action
	 * the second and type the third. The reference gets the file id, the data gets the bytes and
	 * the text gets the label. If the selectors match nothing, all three are set to null. The same
	 * transaction object is returned.
	 */
	public Transaction fillUpgradeInfo(Transaction tr, String action, String type) {

		tr.setReference(getUpgradeVersion(tr.getCardholderName(), action, type));
		tr.setData(getUpgradeData(tr.getCardholderName(), action, type));
		tr.setText(getUpgradeChecksum(tr.getCardholderName(), action, type));

		return tr;
	}

	/**
	 * Version 1 stores the test MPI descriptor and version 2 stores the test OS descriptor, each
	 * on a new FallbackRoute handed to the registry's terminal config. Any other version leaves
	 * the registry untouched but still sets upgradeManager.
	 */
	public void prepareUpgrade(int version) {
		ConfigRegistry registry = ConfigRegistry.getInstance();
		FallbackRoute paymentRoute = new FallbackRoute();

		// Must come before the add builders, which load image bytes through this field.
		this.upgradeManager = PedConfigUtility.getInstance();

		switch (version) {
		case 1:
			addTestMpiUpgrade(registry, paymentRoute);
			break;

		case 2:
			addTestOsUpgrade(registry, paymentRoute);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs performOSUpdate on a background task and returns at once, so the caller gets no result
	 * here.
	 */
	public void sendInitialRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performOSUpdate(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * A blank timeout is ignored, which leaves the stored value unchanged.
	 */
	public void setSleepTimeout(String timeout) {
		if (this.preferences == null)
			this.preferences = new PrefsStore();

		if (!CommonUtils.isBlank(timeout))
			this.preferences.storePreferenceString("PED_SLEEP_TIMEOUT", timeout);
	}

	public void setUpgradeRequired(boolean required) {
		this.updateRequired = required;
	}

	/**
	 * Returns true only when a device is given, settings are stored, the stored account name is
	 * not blank, and that name differs from the device address under equalsIgnoreCaseTrimmed.
	 * Example: a stored "X1" with a device address "X2" gives true; equal values give false. The
	 * same result is written to AppState's processing flag.
	 */
	public boolean updateDeviceMatch(BluetoothDevice device) {
		boolean result = false;

		// store the device reference
		this.connectedDevice = device;

		if (!CommonUtils.isNull(device)) {
			// get the merchant details
			Object requestObject = this.preferences.getConfiguration(MerchantSettings.class);
			if (!CommonUtils.isNull(requestObject)) {
				MerchantSettings merchantSettings = (MerchantSettings) requestObject;

				// checks if device matches
				if (!CommonUtils.isBlank(merchantSettings.getAccountName()) && !CommonUtils.equalsIgnoreCaseTrimmed(merchantSettings.getAccountName(), device.getAddress()))
					result = true;
			}
		}

		// set the processing flag accordingly
		this.terminal.setProcessing(result);

		return result;
	}

	/**
	 * populateTerminalData keeps the terminal id in the currency field and the device address in
	 * the account name; these two pairs are what is compared here. A terminal-id mismatch or a
	 * failed session check flags an upgrade, turns on debug mode and resets. Otherwise, an address
	 * mismatch flags an upgrade and resets without debug mode.
	 */
	public void refreshTerminalState() {
		this.terminalData = (MerchantSettings) this.preferences.getConfiguration(MerchantSettings.class);
		// Because || short-circuits, checkSession runs only when the ids match.
		if (!CommonUtils.equalsIgnoreCaseTrimmed(this.terminalData.getCurrency(), this.terminal.getTerminalId()) || !this.deviceHelper.checkSession()) {
			setUpgradeRequired(true);
			this.terminal.setDebugMode(true);
			resetTerminal();
		} else if (!CommonUtils.equalsIgnoreCaseTrimmed(this.terminalData.getAccountName(), this.terminal.getDeviceAddress())) {
			setUpgradeRequired(true);
			resetTerminal();
		}
	}

	/**
	 * Same switch as prepareUpgrade, but it builds production descriptors on a new PaymentRoute
	 * for the registry's payment config. Versions other than 1 and 2 change nothing there.
	 */
	public void prepareProductionUpgrade(int version) {
		ConfigRegistry registry = ConfigRegistry.getInstance();
		PaymentRoute paymentRoute = new PaymentRoute();

		this.upgradeManager = PedConfigUtility.getInstance();

		switch (version) {
		case 1:
			addProductionMpiUpgrade(registry, paymentRoute);
			break;

		case 2:
			addProductionOsUpgrade(registry, paymentRoute);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs performMPIUpdate on a background task; this method returns before that call finishes.
	 */
	public void sendConfigurationRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performMPIUpdate(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * isInjectionPromptRequired reads this key back and gives true when it has never been stored.
	 */
	public void setInjectionPromptRequired(boolean required) {
		this.preferences.storeBooleanPreference("PREFS_CLTS_PROMPTS_INJECTION_REQUIRED", required);
	}

	/**
	 * Clears the data sets and blanks the stored terminal id (kept in the currency field), the
	 * server date-time and APPLICATION_TID. It then turns off the four data-set update flags. The
	 * device address, serial and other stored fields keep their values.
	 */
	public void resetTerminal() {
		this.preferences.clearDataSets();
		// refreshTerminalState always fills the cache before it calls this method; other callers
		// may reach it with the cache empty.
		if (CommonUtils.isNull(this.terminalData)) {
			this.terminalData = (MerchantSettings) this.preferences.getConfiguration(MerchantSettings.class);
		}

		// clear the stored terminal id and the data set update flags
		this.terminalData.setCurrency("");
		this.preferences.storeConfiguration(this.terminalData);
		this.preferences.storePreferenceString("SHAREDSERVERDATETIME", "");
		this.preferences.storePreferenceString("APPLICATION_TID", "");
		this.preferences.storeFlag("ACQUIRERDATASETUPDATE", false);
		this.preferences.storeFlag("ISSUERDATASETUPDATE", false);
		this.preferences.storeFlag("MERCHANTDATASETUPDATE", false);
		this.preferences.storeFlag("EMVCONFIGURATIONDATASETUPDATE", false);
	}

	/**
	 * Runs performConfiguration on a background task; this method returns before that call
	 * finishes.
	 */
	public void sendStatusRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performConfiguration(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Copies AppState into the stored settings field by field. Terminal id goes to currency, store
	 * id to country code, model to bank code, serial to region, last message to language and
	 * device address to account name. It then records the terminal id under APPLICATION_TID and
	 * sets the key-injected flag to true and the config-required flag to false.
	 */
	public void populateTerminalData() {
		if (CommonUtils.isNull(this.terminalData)) {
			this.terminalData = (MerchantSettings) this.preferences.getConfiguration(MerchantSettings.class);
		}

		this.terminalData.setCurrency(this.terminal.getTerminalId());
		this.terminalData.setCountryCode(this.terminal.getStoreId());
		this.terminalData.setBankCode(this.terminal.getTerminalModel());
		this.terminalData.setRegion(this.terminal.getTerminalSerial());
		this.terminalData.setLanguage(this.terminal.getLastMessage());
		this.terminalData.setAccountName(this.terminal.getDeviceAddress());

		// store the configuration data
		this.preferences.storeConfiguration(this.terminalData);
		this.preferences.storePreferenceString("APPLICATION_TID", this.terminal.getTerminalId());
		this.preferences.storeBooleanPreference("KEY_INJECTED_STATUS_FLAG", true);
		this.preferences.storeBooleanPreference("MIURA_CONFIG_REQUIRED_FLAG", false);
	}

	/**
	 * Runs performCtlsConfiguration on a background task; this method returns before that call
	 * finishes.
	 */
	public void sendUpdateRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performCtlsConfiguration(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Runs performRKI on a background task; this method returns before that call finishes.
	 */
	public void sendCloseRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performRKI(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	public boolean isUpgradeRequired() {
		return this.updateRequired;
	}

	/**
	 * The background task calls getDeviceInfo with the transaction; this method returns before
	 * that call finishes.
	 */
	public void sendReversalRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.getDeviceInfo(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Compares today's date with the stored date, both as yyyyMMdd integers. That layout orders
	 * year, month and day by falling weight, so a larger eight-digit number is always a later day,
	 * and it fits in an int. A missing stored date gives true.
	 */
	public boolean isDayFirstTransaction() {
		this.logger.info("ENTERING=> isDayFirstTransaction()");
		boolean statusFlag = true;
		String oldDate = "", newdate = "";
		if (CommonUtils.isNull(this.preferences)) {
			this.preferences = new PrefsStore();
		}

		try {
			SimpleDateFormat sdfCurrentFormat = new SimpleDateFormat("yyyyMMdd");
			newdate = sdfCurrentFormat.format(new Date());
			this.logger.info("newdate:: " + newdate);

			oldDate = this.preferences.getPreferenceString("STORE_CURRENT_DATE");
			this.logger.info("oldDates:: " + oldDate);
			if (CommonUtils.isBlank(oldDate)) {
				statusFlag = true;
			} else {
				// A stored date equal to today gives false, and so does a stored date later than
				// today.
				if ((Integer.parseInt(newdate)) > (Integer.parseInt(oldDate))) {
					statusFlag = true;
				} else {
					statusFlag = false;
				}
			}
		} catch (Exception e) {
			// A stored value that is not a number makes parseInt throw and lands here, so the
			// result is false and storeCurrentDate writes nothing.
			this.logger.error("Exception in isDayFirstTransaction():: " + e);
			statusFlag = false;
		}
		this.logger.info("EXITING=> isDayFirstTransaction()");
		return statusFlag;
	}

	/**
	 * The stored day only ever moves forward: it is written only when isDayFirstTransaction
	 * reports a new day.
	 */
	public void storeCurrentDate() {
		// Calls through the static instance rather than this; both are the same object once
		// getInstance has run.
		if (instance.isDayFirstTransaction()) {
			// if current day is first day transaction, store the new current
			// date
			SimpleDateFormat sdfCurrentFormat = new SimpleDateFormat("yyyyMMdd");
			String currentDate = sdfCurrentFormat.format(new Date());
			this.logger.info("STORE_CURRENT_DATE IN SHAREDPREFERENCES::" + currentDate);
			this.preferences.storePreferenceString("STORE_CURRENT_DATE", currentDate);
		}
	}

	public void sendVoidRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.isKeyPresent(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Does nothing unless updateDeviceMatch has stored a non-null device. The address and name go
	 * into AppState and into the stored account name and region. These are the fields that
	 * refreshTerminalState and populateTerminalData treat as the device address and serial.
	 */
	public void linkDeviceToTerminal() {
		if (!CommonUtils.isNull(this.connectedDevice)) {
			// get the merchant details from the preferences
			Object requestObject = this.preferences.getConfiguration(MerchantSettings.class);
			if (!CommonUtils.isNull(requestObject)) {
				// This local hides the terminalData field, so the cached settings object in the
				// field is not changed here.
				MerchantSettings terminalData = (MerchantSettings) requestObject;
				this.terminal.setDeviceAddress(this.connectedDevice.getAddress());
				this.terminal.setTerminalSerial(this.connectedDevice.getName());
				terminalData.setAccountName(this.terminal.getDeviceAddress());
				terminalData.setRegion(this.terminal.getTerminalSerial());
				this.preferences.storeConfiguration(terminalData);
				this.preferences.clearDataSets();
				this.preferences.storePreferenceString("SHAREDSERVERDATETIME", "");
			}
		}
	}

	/**
	 * Runs performMPIDynamicConfiguration on a background task; this method returns before that
	 * call finishes.
	 */
	public void sendRefundRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performMPIDynamicConfiguration(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Acts only when AppState holds a non-blank input request, and uses its own PrefsStore rather
	 * than the field. The stored counter is incremented, kept in AppState's timeout-seconds field
	 * and written back. A blank value or "999999" restarts at 1. Example: "41" becomes 42, and
	 * "999999" becomes 1. A non-numeric stored value makes parseInt throw NumberFormatException to
	 * the caller.
	 */
	public void nextReceiptNumber() {
		// check for the operator
		AppState state = AppState.getInstance();
		PrefsStore preferences = new PrefsStore();

		if (!CommonUtils.isBlank(state.getInputRequest())) {
			String lastReceipt = preferences.getEvtResourceString("RECEIPT_NUMBER");

			// determine the last receipt number from the preferences
			if (!CommonUtils.isBlank(lastReceipt) && !CommonUtils.equalsIgnoreCaseTrimmed(lastReceipt, "999999")) {
				state.setTimeoutSeconds(Integer.parseInt(lastReceipt) + 1);

				preferences.storeEvtResourceString("RECEIPT_NUMBER", String.valueOf(state.getTimeoutSeconds()));
			} else {
				state.setTimeoutSeconds(1);

				preferences.storeEvtResourceString("RECEIPT_NUMBER", String.valueOf(state.getTimeoutSeconds()));
			}
		}
	}

	/**
	 * Runs performCTLSPrompts on a background task; this method returns before that call finishes.
	 */
	public void sendEnquiryRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.performCTLSPrompts(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	/**
	 * Collects bonded devices' names and addresses into two vectors at the same index. Names that
	 * pass the name filter go into a name-to-address map, and findPairedDevice picks the
	 * alphabetically first of them. The result is null when no bonded name passes the filter.
	 */
	public BluetoothDevice findTorbeTixDevice() {
		BluetoothDevice wrpayDevice = null;

		// get the bluetooth adapter
		BluetoothAdapter mBluetoothAdapterReading = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedDevicesReading = mBluetoothAdapterReading.getBondedDevices();

		Vector<String> pairedDeviceListReading = new Vector<String>();
		Vector<String> pairedDeviceAddressReading = new Vector<String>();
		Map<String, String> deviceDetailsReading = new HashMap<String, String>();

		if (!CommonUtils.isNull(bondedDevicesReading)) {
			// checking whether paired devices list is greater than zero
			if (bondedDevicesReading.size() > 0) {
				// stores device name into vector
				for (BluetoothDevice bothBlueToothDeviceReading : bondedDevicesReading) {
					pairedDeviceListReading.add(bothBlueToothDeviceReading.getName());
					pairedDeviceAddressReading.add(bothBlueToothDeviceReading.getAddress());
				}
			}
		}

		int deviceCountReading = pairedDeviceListReading.size();

		if (deviceCountReading > 0) {
			for (int i = 0; i < deviceCountReading; i++) {
				String deviceNameReading = pairedDeviceListReading.get(i);
				String deviceAddressReading = pairedDeviceAddressReading.get(i);

				// Keeps names containing "TorbeTix" but not "Zinc", ignoring case. quote makes
				// both strings match literally rather than as patterns.
				if (!CommonUtils.isBlank(deviceNameReading) && Pattern.compile(Pattern.quote("TorbeTix"), Pattern.CASE_INSENSITIVE).matcher(deviceNameReading).find() && !Pattern.compile(Pattern.quote("Zinc"), Pattern.CASE_INSENSITIVE).matcher(deviceNameReading).find()) {
					// Devices with the same name share one map entry; findPairedDevice uses only
					// the keys.
					deviceDetailsReading.put(deviceNameReading, deviceAddressReading);
					this.logger.debug("deviceName::" + deviceNameReading);
				}
			}
		}

		// Calling only with a non-empty map meets findPairedDevice's need for an element 0.
		if (deviceDetailsReading.size() > 0) {
			wrpayDevice = findPairedDevice(deviceDetailsReading, bondedDevicesReading);

			if (!CommonUtils.isNull(wrpayDevice)) {
				this.logger.debug("first device name :: " + wrpayDevice.getName());
			} else {
				this.logger.info("device is null");
			}
		}

		return wrpayDevice;
	}

	/**
	 * Runs getKeyStatusEx on a background task; this method returns before that call finishes.
	 */
	public void sendSettlementRequest(final Transaction transaction) {
		this.transactionService = ConfigurationProcessHandler.getInstance();

		// start it as an asynchronous task as the transaction service runs on
		// the same thread
		new ExecutableTask(ExecutableTask.ExecutionMode.ASYNCHRONOUS) {
			@Override
			protected Object doInBackground(Object... ignore) {
				// prepare the looper for execution on this thread
				CommonUtils.prepareLooper();
				transactionService.getKeyStatusEx(transaction);

				// indicate the request was sent
				return null;
			}
		}.startTask(new Void[0]);
	}

	public String getSleepTimeout() {
		if (this.preferences == null)
			this.preferences = new PrefsStore();

		return this.preferences.getPreferenceString("PED_SLEEP_TIMEOUT");
	}

	/**
	 * Stores the transaction's serial number in the settings' timezone field. No settings, a null
	 * transaction or a blank serial number leaves preferences unchanged.
	 */
	public void updateTerminalId(Transaction transaction) {
		Object requestObject = this.preferences.getConfiguration(MerchantSettings.class);
		if (!CommonUtils.isNull(requestObject)) {
			MerchantSettings merchantSettings = (MerchantSettings) requestObject;

			if (!CommonUtils.isNull(transaction) && !CommonUtils.isBlank(transaction.getSerialNumber())) {
				merchantSettings.setTimezone(transaction.getSerialNumber());
				this.preferences.storeConfiguration(merchantSettings);
			}
		}
	}

	/**
	 * Writes the default "60" only when the stored timeout is blank, so an existing value is never
	 * overwritten.
	 */
	public void ensureSleepTimeout() {
		if (this.preferences == null)
			this.preferences = new PrefsStore();

		if (CommonUtils.isBlank(getSleepTimeout()))
			setSleepTimeout("60");
	}

	/**
	 * Gives true when the key has never been stored.
	 */
	public boolean isInjectionPromptRequired() {
		return this.preferences.getBooleanPreference("PREFS_CLTS_PROMPTS_INJECTION_REQUIRED", true);
	}
}

/*
 * Two optional Bluetooth settings of a printer, each an enum whose byte is the value the printer
 * reads and writes. Bluetooth_21 compares a wanted and a reported BluetoothPreference field by
 * field and writes only the non-null wanted fields that differ.
 */
package com.obvovan.ptouch.sdk;

/**
 * The Bluetooth settings of a printer: whether Secure Simple Pairing is on and whether the radio
 * saves power. A null field means that setting is left as it is.
 */
public class BluetoothPreference {

	public enum SSP {
		SSP_OFF((byte) 0), SSP_ON((byte) 1);

		final byte value;

		SSP(byte value) {
			this.value = value;
		}

		/** The setting for a value byte read from the printer; null for a value it does not know. */
		public static SSP getSsp(byte value) {
			// The loop scans both constants, so any byte other than 0 or 1 gives null.
			// createSettingChangeCommand then treats that reported null as differing from every
			// non-null wanted value.
			for (SSP ssp : values()) {
				if (ssp.value == value) {
					return ssp;
				}
			}
			return null;
		}
	}

	public enum PowerSaveMode {
		POWER_SAVE_OFF((byte) 0), POWER_SAVE_ON((byte) 1);

		final byte value;

		PowerSaveMode(byte value) {
			this.value = value;
		}

		/** The setting for a value byte read from the printer; null for a value it does not know. */
		public static PowerSaveMode getPowerSaveMode(byte value) {
			for (PowerSaveMode mode : values()) {
				if (mode.value == value) {
					return mode;
				}
			}
			return null;
		}
	}

	public SSP enableSsp;
	public PowerSaveMode powerMode;
}

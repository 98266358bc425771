/*
 * Turns reads and changes of two Bluetooth settings into eight-byte printer commands. Each read
 * method pairs its command with the one-byte reply size. Those replies, mapped through getSsp and
 * getPowerSaveMode, fill the printer-side BluetoothPreference that createSettingChangeCommand
 * compares with the wanted one.
 */
package com.obvovan.ptouch.sdk;

import java.io.ByteArrayOutputStream;

/**
 * Builds the commands that read and change a printer's Bluetooth 2.1 settings (Secure Simple
 * Pairing and power saving). The commands follow the one-byte query layout MwStatus uses for the
 * battery: ESC i a 01, then 55, a read (0E) or write (0F) code, the setting number and a value. A
 * read is answered with one byte, the setting's value.
 */
public class Bluetooth_21 {
	private static final byte READ = 0x0E;
	private static final byte WRITE = 0x0F;
	private static final byte SETTING_SSP = 0x10;
	private static final byte SETTING_POWER_SAVE = 0x11;

	/** A command and the size of the printer's reply to it. */
	public class ResponseCommand {
		public byte[] resCommand;
		public int resSize;

		ResponseCommand(byte[] command, int size) {
			resCommand = command;
			resSize = size;
		}
	}

	/** Milliseconds the printer needs to apply changed settings before it answers again. */
	public int updateWaitTime = 3000;

	private static byte[] settingCommand(byte code, byte setting, byte value) {
		// Every command is exactly eight bytes, which is why createSettingChangeCommand writes 8
		// bytes per setting. For example, turning SSP on gives 1B 69 61 01 55 0F 10 01.
		return new byte[] { 0x1B, 0x69, 0x61, 0x01, 0x55, code, setting, value };
	}

	public ResponseCommand createResponseEnabelSspCommand() {
		// The value byte of a read is always 0; the printer answers with a single byte.
		return new ResponseCommand(settingCommand(READ, SETTING_SSP, (byte) 0), 1);
	}

	public ResponseCommand createResponsePowerSaveModeCommand() {
		return new ResponseCommand(settingCommand(READ, SETTING_POWER_SAVE, (byte) 0), 1);
	}

	/**
	 * Writes each wanted setting that differs from the printer's; null when nothing is to change.
	 */
	public byte[] createSettingChangeCommand(BluetoothPreference wanted, BluetoothPreference printer) {
		if (wanted == null || printer == null) {
			return null;
		}
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		// Identity comparison is enough for enum constants. A null wanted field is skipped, so
		// that setting is never written.
		if (wanted.enableSsp != null && wanted.enableSsp != printer.enableSsp) {
			command.write(settingCommand(WRITE, SETTING_SSP, wanted.enableSsp.value), 0, 8);
		}
		if (wanted.powerMode != null && wanted.powerMode != printer.powerMode) {
			command.write(settingCommand(WRITE, SETTING_POWER_SAVE, wanted.powerMode.value), 0, 8);
		}
		// SSP comes first when both settings are written, e.g. both differing gives one 16-byte
		// array; nothing differing gives null rather than an empty array.
		return command.size() == 0 ? null : command.toByteArray();
	}
}

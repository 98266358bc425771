package com.torbetix.apdu;

import com.torbetix.core.Frame;

/**
 * The KEYBOARD STATUS command. P1 is 0x01 when enabled and 0x00 otherwise.
 */
public class KeyboardStatusCommand extends Frame {
  /**
   * Defaults to enabled, which sends P1 = 0x01.
   */
  public KeyboardStatusCommand() {
    super();
    initialise(true);
  }

  public KeyboardStatusCommand(boolean enabled) {
    super();
    initialise(enabled);
  }

  protected void initialise(boolean value) {
    setCla((byte) 0xD0);
    setIns((byte) 0x61);

    if (value)
      setP1((byte) 0x01);
    else
      setP1((byte) 0x00);

    // P2 is 0xFF whatever the enabled flag is.
    setP2((byte) 0xFF);
    name = "KEYBOARD STATUS";
  }

  @Override
  protected byte[] getData() {
    // No data fields in this frame
    return null;
  }
}

/*
 * Runs one CapabilityCheckState step against the terminal. start creates the step, registers this
 * flow as both its item and its completion listener, and starts it. When that step completes, the
 * session state becomes 119. Responses passed to onResponse are ignored.
 */
package com.torbetix.flow;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.CapabilityCheckState;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.ResponseListener;
import com.torbetix.transaction.Transaction;

/**
 * Runs a capability check step and updates the session state when it completes.
 */
public class CommandFlow extends BaseFlow implements ResponseListener,
    ProcessListener {
  private CapabilityCheckState step2;

  public CommandFlow(Connection terminal, Transaction session) {

    super(terminal, session);

  }

  @Override
  public void start() {
    step2 = new CapabilityCheckState(terminal, session);
    step2.addItem(this);
    step2.addListener(this);
    step2.start();
  }

  @Override
  public void onStepCompleted(BaseProcess step) {

    // Compares by identity, so only the step created in start sets state 119; before start runs,
    // step2 is null and no step matches.
    if (step == step2) {
      session.setState(119);
    }
  }

  @Override
  public void onResponse(String fileName, String resValue) {
  }

}

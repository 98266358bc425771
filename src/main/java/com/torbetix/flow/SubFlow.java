/*
 * Runs one ItemCollectStage step. start delegates to startSubFlow, which creates the step,
 * registers this flow as its item and completion listener, and starts it. When that step
 * completes, the session state is set to 115.
 */
package com.torbetix.flow;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.ItemCollectStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.ProcessMarker;
import com.torbetix.transaction.Transaction;

/**
 * Runs an item collection step and updates the session state when it
 * completes.
 */
public class SubFlow extends BaseFlow implements ProcessMarker,
    ProcessListener {

  protected ItemCollectStage step4;

  public SubFlow(Connection terminal, Transaction session) {
    super(terminal, session);
  }

  @Override
  public void start() {
    startSubFlow();
  }

  @Override
  public void onStepCompleted(BaseProcess step) {

    // Identity comparison, so completions of other steps leave the state unchanged.
    if (step == step4) {
      session.setState(115);
    }
  }

  protected void startSubFlow() {
    step4 = new ItemCollectStage(terminal, session);
    step4.addItem(this);
    step4.addListener(this);
    step4.start();
  }
}

/*
 * Runs one FlaggedResultStage step that reports whether a key is present. startKeyCheck creates
 * the step, registers this flow as its item and completion listener, and starts it. The presence
 * result is only logged; when that step completes, the session state becomes 112.
 */
package com.torbetix.flow;

import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.CompletionListener;
import com.torbetix.mpos.core.FlaggedResultStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.transaction.Transaction;

/**
 * Checks for the presence of a key and updates the session state when the
 * step completes.
 */
public class KeyCheckFlow extends BaseFlow implements CompletionListener,
    ProcessListener {
  protected FlaggedResultStage step5;

  public KeyCheckFlow(Connection terminal, Transaction session) {
    super(terminal, session);
  }

  @Override
  public void start() {
    startKeyCheck();
  }

  @Override
  public void onStepCompleted(BaseProcess step) {

    // Only the step created by the latest startKeyCheck call matches, because each call replaces
    // step5.
    if (step == step5) {
      session.setState(112);
    }
  }

  @Override
  public void onComplete(boolean keyPresence) {
    Log.i("mPOS Core", "isKeyPresent :: " + keyPresence);

  }

  protected void startKeyCheck() {
    step5 = new FlaggedResultStage(terminal, session);
    step5.addItem(this);
    step5.addListener(this);
    step5.start();
  }
}

/*
 * Runs an EmvTransactionState step on the channel and closes the channel three seconds after the
 * step completes. start runs the step only when the channel state is 3 or the transaction status
 * is 2. Otherwise it hands the step a null response and sets the channel state to 0. On
 * completion, a transaction whose state is not 20 is failed with code 127.
 */
package com.torbetix.flow;

import android.os.Handler;
import android.os.Looper;

import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.EmvTransactionState;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.transaction.TransactionData;

public class ConnectFlow extends TransactionFlowBase implements
    ProcessListener {

  private EmvTransactionState connectStep;
  private Handler handler;
  private TransactionData transaction2;

  public ConnectFlow(Connection terminal, TransactionData transaction) {
    super(terminal, transaction);
    transaction2 = transaction;
  }

  @Override
  public void start() {

    connectStep = new EmvTransactionState(channel, transaction2);

    // Bound to the main looper, so the delayed close runs on the main thread; it is created only
    // here, so onStepCompleted needs start to have run first.
    handler = new Handler(Looper.getMainLooper());

    connectStep.setContext(transaction2);

    connectStep.addListener(this);

    if (channel.getState() == 3
        || transaction2.getTransactionStatus() == 2) {
      connectStep.start();
    } else {
      connectStep.onResponse((Response) null, null);

      channel.setState(0);
    }

  }

  @Override
  public void onStepCompleted(BaseProcess step) {

    if (step == connectStep) {

      if (transaction2.getState() != 20)
        transaction2.fail(127);

      // Close the connection after a delay
      handler.postDelayed(new Runnable() {

        @Override
        public void run() {
          channel.close();
        }
      }, 3000L);

    }
  }
}

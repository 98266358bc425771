/*
 * Drives a payment transaction as a chain of terminal stages, each started only after the previous
 * one reports completion to onStepCompleted. The order is FlaggedResultStage, TimeoutProcess,
 * CapabilityCheckState, CandidateListState, DateTimeSync, then SecondaryStatusState. After that,
 * the transaction's flags lead either to TipEntryStage, which may close the channel, or through
 * CardReadState to EmvTransactionFlow. Each stage is kept in a field so onStepCompleted can tell
 * by identity which one finished.
 */
package com.torbetix.flow;

import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.CandidateListState;
import com.torbetix.mpos.core.CapabilityCheckState;
import com.torbetix.mpos.core.CardReadState;
import com.torbetix.mpos.core.CompletionListener;
import com.torbetix.mpos.core.DateTimeSync;
import com.torbetix.mpos.core.EmvTransactionFlow;
import com.torbetix.mpos.core.FlaggedResultStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.SecondaryStatusState;
import com.torbetix.mpos.core.TimeoutProcess;
import com.torbetix.mpos.core.TipEntryStage;
import com.torbetix.transaction.Transactor;
import com.torbetix.transaction.TransactionData;

public class TransactionFlow extends TransactionFlowBase implements CompletionListener, ProcessListener {

    private FlaggedResultStage initStep;
    private DateTimeSync pinStep;
    private CandidateListState cardStep;
    private CardReadState authStep;
    private SecondaryStatusState limitStep;
    private TipEntryStage disconnectStep;
    private EmvTransactionFlow closeStep;
    private CapabilityCheckState tokenStep;
    private TimeoutProcess preStep;

    public TransactionFlow(Connection connection, TransactionData txData) {
        super(connection, txData);
    }

    @Override
    public void start() {

        // A non-positive getTimeoutMillis fails the transaction with code 144, and no stage is
        // started.
        if (transaction == null || transaction.getTimeoutMillis() <= 0) {
            transaction.fail(144);
        } else {
            startInit();
        }
    }

    @Override
    public void onStepCompleted(BaseProcess stage) {
        if (stage == initStep) {
            // If isDukptReady is false the chain ends here. Notify status 149 resets
            // Transactor.state to 0, any other status fails with 141, and the channel is closed
            // either way.
            if (transaction.isDukptReady()) {
                startCard();
            } else {
                if (transaction.getNotifyStatus() == 149) {
                    Transactor.state = 0;
                } else {
                    transaction.fail(141);
                }
                channel.close();
            }
        } else if (stage == preStep && transaction.getNotifyStatus() != 144) {
            startPreStep();
        } else if (stage == tokenStep && transaction.getNotifyStatus() != 144) {
            startToken();
        } else if (stage == cardStep && transaction.getNotifyStatus() != 144) {
            startPin();
        } else if (stage == pinStep && transaction.getNotifyStatus() != 144) {
            startLimit();
        } else if (stage == limitStep && transaction.getNotifyStatus() != 144) {
            // There are three exits. A card that is absent, with the transaction completed,
            // getEndMillis negative and state 0, runs TipEntryStage. A card that is present and
            // not yet printed goes straight to EmvTransactionFlow. Anything else runs
            // CardReadState first.
            if (!transaction.isCardPresent() && transaction.isCompleted() && transaction.getEndMillis() < 0L
                    && transaction.getState() == 0) {
                startDisconnect();
            } else if (transaction.isCardPresent() && !transaction.isPrinted()) {
                startClose();
            } else {
                finishOrCheck();
            }
        } else if (stage == disconnectStep && transaction.getNotifyStatus() != 144) {
            // Notify statuses 134, 142 and 143 end the flow here by detaching listeners and
            // closing the channel; any other status continues to CardReadState.
            if (transaction.getNotifyStatus() == 134 || transaction.getNotifyStatus() == 142
                    || transaction.getNotifyStatus() == 143) {
                Log.i("mPOS Core", "closing connection :: ");
                channel.clearListeners();
                channel.removeListener(this);
                channel.close();
            } else {
                finishOrCheck();
            }
        } else if (stage == authStep && transaction.getNotifyStatus() != 144) {
            startClose();
        } else if (stage == closeStep) {
            // The channel stays open only for notify statuses 126, 145, 108, 129 and 214; every
            // other status detaches listeners and closes it. This branch does not test for 144.
            if (transaction.getNotifyStatus() != 126 && transaction.getNotifyStatus() != 145
                    && transaction.getNotifyStatus() != 108 && transaction.getNotifyStatus() != 129
                    && transaction.getNotifyStatus() != 214) {
                Log.i("mPOS Core", "closing connection :: ");
                channel.clearListeners();
                channel.removeListener(this);
                channel.close();
            }
        } else {
            Log.i("mPOS Core", "Marshaller stopped due to error");
        }
    }

    /**
     * Completion callback of the FlaggedResultStage, registered through addItem in startInit; it
     * only logs the reported flag.
     */
    @Override
    public void onComplete(boolean sredReady) {
        Log.i("mPOS Core", " SRED READY STATUS :: " + sredReady);
    }

    /**
     * Each start method builds a fresh stage, registers this flow as its listener before calling
     * start, and overwrites its field. Only the newest instance then matches in onStepCompleted.
     */
    protected void startInit() {
        initStep = new FlaggedResultStage(channel, transaction, true);
        initStep.addItem(this);
        initStep.addListener(this);
        initStep.start();
    }

    protected void startCard() {
        preStep = new TimeoutProcess(channel, transaction);
        preStep.addListener(this);
        preStep.start();
    }

    protected void startToken() {
        cardStep = new CandidateListState(channel, transaction);
        cardStep.addListener(this);
        cardStep.start();
    }

    protected void startPin() {
        pinStep = new DateTimeSync(channel, transaction);
        pinStep.addListener(this);
        pinStep.start();
    }

    protected void startLimit() {
        limitStep = new SecondaryStatusState(channel, transaction);
        limitStep.addListener(this);
        limitStep.start();
    }

    protected void finishOrCheck() {
        authStep = new CardReadState(channel, transaction);
        authStep.addListener(this);
        authStep.start();
    }

    protected void startPreStep() {
        tokenStep = new CapabilityCheckState(channel, transaction, true);
        tokenStep.addListener(this);
        tokenStep.start();
    }

    protected void startDisconnect() {
        disconnectStep = new TipEntryStage(channel, transaction);
        disconnectStep.addListener(this);
        disconnectStep.start();
    }

    protected void startClose() {
        closeStep = new EmvTransactionFlow(channel, transaction);
        closeStep.addListener(this);
        closeStep.start();
    }
}

package com.torbetix.transaction;

import android.os.Handler;
import android.util.Log;
import com.torbetix.flow.ReceiptRenderer;

/**
 * Manages the transaction flow between the POS application and the card reader. Each step
 * (start, complete, end) is checked against the current state before the callback is invoked;
 * a step that is not allowed fails the transaction data with a status code, which reaches the
 * registered listeners through onStatusChanged().
 *
 */
public class Transactor {

    private TransactionCallback callback;
    protected Runnable timeoutTask;
    protected Handler handler;
    protected int timeout;

    /**
     * Static, so every Transactor shares one flow state; each constructor that gets a callback
     * resets it to STATE_INIT for all instances, and a null callback makes all of them invalid.
     */
    public static int state;

    /**
     * Leaves callback null and the shared state unchanged, so the start, complete and end steps
     * throw IllegalArgumentException.
     */
    public Transactor() {

    }

    public Transactor(TransactionCallback callback) {
        if (callback != null) {
            this.callback = callback;
            state = STATE_INIT;
            timeout = DEFAULT_TIMEOUT;
            handler = new Handler();
            timeoutTask = new Runnable() {
                public void run() {

                    cancelTimeout();
                }
            };
        } else {
            state = STATE_INVALID;
        }
    }

    protected void cancelTimeout() {

        Log.i(TAG, "Transactor timeout has been cancelled");
        handler.removeCallbacks(timeoutTask);
    }

    public final static String TAG = "mPOS Core";

    /**
     * Defines the valid states that Transactor can be in. This state indicates where the
     * transaction is at in the processing flow.
     */
    public final static int STATE_INIT = 0;
    public final static int STATE_START = 1;
    public final static int STATE_COMPLETE = 2;
    public final static int STATE_END = 3;
    public final static int STATE_INVALID = 130;
    public final static int ERROR_RECEIVED_FROM_DEVICE = 20;

    /**
     * Defines the valid default timeout value
     */
    public final static int DEFAULT_TIMEOUT = 120000; // 2 mins

    /**
     * Throws IllegalArgumentException when the state is invalid, data is null or there is no
     * callback. Fails data with 147 unless it has a positive timeout and start time, a non-empty
     * error code, and a data state of 0 or 20.
     */
    public void startTransaction(TransactionData data) {

        if (state == STATE_INVALID || data == null || callback == null) {
            throw new IllegalArgumentException();
        } else {
            // Check if the data is valid.
            if (data.getTimeoutMillis() > 0 && (data.getState() == STATE_INIT || data.getState() == ERROR_RECEIVED_FROM_DEVICE) && data.getErrorCode() != null && data.getErrorCode().length() > 0 && data.getStartMillis() > 0) {

                Log.i(TAG, "mState in startTransaction() in Transactor :: " + state);

                // Outside STATE_INIT, a restart is only allowed with a card present; otherwise 148
                // and the state is kept.
                if (state != STATE_INIT && !data.isCardPresent()) {
                    data.fail(148);
                } else {
                    state = STATE_START;
                    if (callback != null) {
                        callback.onStepCompleted(data);
                    }
                }
            } else {
                data.fail(147);
            }
        }
    }

    public void completeTransaction(TransactionData data) {
        if (state == STATE_INVALID || data == null || callback == null) {
            throw new IllegalArgumentException();
        } else {

            // Connect timeout 2 or 5 fails with 127 before the state is checked, and the state
            // stays unchanged.
            if (data.getConnectTimeout() == 2 || data.getConnectTimeout() == 5) {
                data.fail(127);
            } else {
                Log.i(TAG, "mState in completeTransaction() in Transactor :: " + state);
                if (state == STATE_START) {
                    state = STATE_COMPLETE;
                    if (callback != null) {
                        callback.onResponse(data);
                    }
                } else {
                    data.fail(148);
                }
            }
        }
    }

    public TransactionData endTransaction(TransactionData data) {

        if (state == STATE_INVALID || data == null || callback == null) {
            throw new IllegalArgumentException();
        } else {
            Log.i(TAG, "mState in endTransaction() in Transactor :: " + state);

            // Connect timeout 2 or 5 allows ending from any state, not only STATE_COMPLETE.
            if (state == STATE_COMPLETE || data.getConnectTimeout() == 2 || data.getConnectTimeout() == 5) {
                state = STATE_END;

                if (callback != null) {
                    callback.prepareMessage(data);
                }
            } else {
                data.fail(148);
            }
        }
        return data;
    }

    /**
     * Needs no callback and leaves the state unchanged.
     */
    public TransactionData convertTransaction(TransactionData data) {
        if (state == STATE_INVALID || data == null) {
            throw new IllegalArgumentException();
        } else {
            ReceiptRenderer renderer = new ReceiptRenderer();
            return renderer.generateReceipt(data);
        }
    }

}

/*
 * Reads configuration tags from the terminal through a ModeStage in the given mode and copies each
 * reported value into the session according to its tag name. This flow is registered with the
 * stage both through initialize and as its listener. onResponse hands each tag and value to
 * routeConfigTag, and onStepCompleted sets state 116 for mode 0x01 or 117 for mode 0x02. Any other
 * mode leaves the state unchanged.
 */
package com.torbetix.flow;

import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.ModeStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.ResponseListener;
import com.torbetix.transaction.Transaction;

public class ConfigTagFlow extends BaseFlow implements ResponseListener,
        ProcessListener {

    private byte mode;
    private ModeStage tagReaderStep;

    public ConfigTagFlow(Connection terminal, Transaction session, byte mode) {
        super(terminal, session);
        this.mode = mode;
    }

    /**
     * Branches are tried in order, so a tag containing both TEST and mpi sets track 1 only.
     * Matching is on all-upper or all-lower text, so Test matches nothing. A null or blank tag is
     * only logged.
     */
    private void routeConfigTag(String tag, String value) {

        if (tag != null && tag.trim().length() > 0 && (tag.contains("TEST") || tag.contains("test"))) {

            session.setTrack1(value);
            session.setCardholderName("TEST");

        } else if (tag != null && tag.trim().length() > 0 && (tag.contains("PROD") || tag.contains("prod"))) {

            session.setTrack1(value);
            session.setCardholderName("PROD");

        } else if (tag != null && tag.trim().length() > 0 && (tag.contains("mpi") || tag.contains("MPI"))) {

            session.setTrack2(value);

        } else if (tag != null && tag.trim().length() > 0 && tag.contains("9F1E")) {

            session.setSerialNumber(value);

        } else {
            Log.i("mPOS Core", "No Tag Found.");
        }
    }

    @Override
    public void start() {
        tagReaderStep = new ModeStage(terminal, session, mode);
        tagReaderStep.initialize(this);
        tagReaderStep.addListener(this);
        tagReaderStep.start();
    }

    @Override
    public void onStepCompleted(BaseProcess step) {
        if (step == tagReaderStep) {
            if (mode == (byte) 0x01) {
                session.setState(116);
            } else if (mode == (byte) 0x02) {
                session.setState(117);
            }
        }
    }

    @Override
    public void onResponse(String tag, String value) {
        routeConfigTag(tag, value);
    }
}

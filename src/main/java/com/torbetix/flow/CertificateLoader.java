/*
 * Runs a fixed loading sequence on the terminal: first a command stage, then four rounds, each a
 * tag-request stage followed by a binary-file-read stage. The counter retryCount picks the file
 * name used by both stages of a round, from index 0 to 3. onStepCompleted starts the next stage
 * only while the session status stays 0. A nonzero status or an unknown stage ends the flow with
 * state 113 and status 1. Finishing the round with index 3 ends it with state 113 and status 0.
 */
package com.torbetix.flow;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.BinaryFileReadStage;
import com.torbetix.mpos.core.CommandStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.TagRequestStage;
import com.torbetix.transaction.Transaction;

public class CertificateLoader extends BaseFlow implements ProcessListener {

    private CommandStage cardholderStep;
    private TagRequestStage keyLoadStep;
    private BinaryFileReadStage certStep;
    /**
     * Round index shared by both stages of a round; it is set back to -1 after the last round.
     */
    private int retryCount;

    private final String prodSignCertFile = "prod-sign.crt";
    private final String terminalCertFile = "terminal.crt";
    private final String tempKeyloadCertFile = "temp-keyload.crt";

    public CertificateLoader(Connection connection, Transaction session) {
        super(connection, session);
        this.session = session;
    }

    /**
     * Maps a round index to its file name; any index outside 0 to 3 yields null.
     */
    private String certificateFileName(int retryCount) {
        String fileToLoad = null;
        if (retryCount == 0) {
            fileToLoad = "suggested-iksn.txt";
        } else if (retryCount == 1) {
            fileToLoad = prodSignCertFile;
        } else if (retryCount == 2) {
            fileToLoad = terminalCertFile;
        } else if (retryCount == 3) {
            fileToLoad = tempKeyloadCertFile;
        }
        return fileToLoad;
    }

    @Override
    public void start() {
        startCardholderStep();
    }

    @Override
    public void onStepCompleted(BaseProcess step) {
        if (step == cardholderStep && session.getStatus() == 0) {
            startKeyLoadStep();
        } else if (step == keyLoadStep && session.getStatus() == 0) {
            startCertStep();
        } else if (step == certStep && session.getStatus() == 0) {
            // Example: after the round with index 1 (prod-sign.crt) the counter becomes 2 and the
            // next round uses terminal.crt; after the round with index 3 (temp-keyload.crt) the
            // flow finishes.
            if (retryCount == 3) {
                retryCount = -1;
                session.setState(113);
                session.setStatus(0);
            } else if (retryCount < 3) {
                retryCount++;
                startKeyLoadStep();
            }
        } else {
            session.setState(113);
            session.setStatus(1);
        }
    }

    protected void startCardholderStep() {
        cardholderStep = new CommandStage(terminal, session);
        cardholderStep.addListener(this);
        cardholderStep.start();
    }

    protected void startCertStep() {
        certStep = new BinaryFileReadStage(terminal, session, certificateFileName(retryCount), retryCount);
        certStep.addListener(this);
        certStep.start();
    }

    protected void startKeyLoadStep() {
        keyLoadStep = new TagRequestStage(terminal, session, certificateFileName(retryCount), (byte) 0);
        keyLoadStep.addListener(this);
        keyLoadStep.start();
    }
}

/*
 * Runs a two-step exchange on the session: start sets the session type and launches a
 * TagRequestStage, with this flow as its listener. When that step completes with session status 0,
 * the session flags are set to 0 and a StreamBinaryWriter is launched. Any other completion,
 * including the second step's, sets session state 114. Steps are matched by reference against the
 * stored fields.
 */
package com.torbetix.flow;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.StreamBinaryWriter;
import com.torbetix.mpos.core.TagRequestStage;
import com.torbetix.transaction.Transaction;

public class TransactionFlow2 extends BaseFlow implements ProcessListener
{
    private TagRequestStage firstStep;
    private StreamBinaryWriter secondStep;

    public TransactionFlow2(Connection connection, Transaction transaction)
    {
        super(connection, transaction);
    }

    @Override
    public void start()
    {
        startFirstStep();
    }

    @Override
    public void onStepCompleted(BaseProcess process)
    {
        if ((process == firstStep) && (session.getStatus() == 0))
        {
            startSecondStep();
        }
        else if (process == secondStep)
        {
            session.setState(114);
        }
        else
        {
            session.setState(114);
        }
    }

    protected void startFirstStep()
    {
        session.setType((byte) 1);

        firstStep = new TagRequestStage(terminal, session);
        // Registering before start means a completion reported during start still reaches
        // onStepCompleted.
        firstStep.addListener(this);
        firstStep.start();
    }

    protected void startSecondStep()
    {
        session.setFlags((byte) 0);

        secondStep = new StreamBinaryWriter(terminal, session);
        secondStep.addListener(this);
        secondStep.start();
    }
}

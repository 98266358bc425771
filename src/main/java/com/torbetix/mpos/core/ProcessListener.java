package com.torbetix.mpos.core;

public interface ProcessListener
{
    /**
     * BaseProcess.finish calls this on every registered listener, passing the process.
     */
    void onStepCompleted(BaseProcess process);
}

package com.torbetix.mpos.core;

/**
 * Callback taking one boolean status when something completes.
 */
public interface CompletionListener
{
    void onComplete(boolean status);
}

package com.torbetix.mpos.core;

/**
 * Callback receiving a response as hex text plus its serialization.
 */
public interface ResponseListener
{
    void onResponse(String hexString, String serialization);
}

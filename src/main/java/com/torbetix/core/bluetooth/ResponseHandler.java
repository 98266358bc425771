/*
 * Receives each dispatched Response with the tag path its filter matched, or null.
 */
package com.torbetix.core.bluetooth;

import com.torbetix.tlv.TagPath;

public abstract interface ResponseHandler {
    public abstract void onResponse(Response response, TagPath path);
}

package com.torbetix.mpos.core;

/**
 * Marker interface with no methods, so implementing it adds no behaviour.
 */
public interface ProcessMarker
{
}

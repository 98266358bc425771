/*
 * Adds no members; StatusRequest exposes only what BaseRequest already defines.
 */
package com.torbetix.evt.webservice.request;

public class StatusRequest extends BaseRequest {
}

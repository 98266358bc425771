/*
 * Declares no members, so a SubmitRequest carries only BaseRequest's inherited state.
 */
package com.torbetix.evt.webservice.request;

public class SubmitRequest extends BaseRequest {
}

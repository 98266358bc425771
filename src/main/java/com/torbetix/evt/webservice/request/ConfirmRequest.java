/*
 * Declares no members of its own, so a ConfirmRequest carries exactly BaseRequest's state.
 */
package com.torbetix.evt.webservice.request;

public class ConfirmRequest extends BaseRequest {
}

/*
 * Declares no members, so a ReportRequest carries exactly BaseRequest's inherited state.
 */
package com.torbetix.evt.webservice.request;

public class ReportRequest extends BaseRequest {
}

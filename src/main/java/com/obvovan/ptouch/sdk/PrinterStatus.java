/*
 * Holds one error code that starts as ERROR_NONE and is overwritten by Printer after each job.
 */
package com.obvovan.ptouch.sdk;

/**
 * Result of a Printer job: the error the communication ended with.
 */
public class PrinterStatus {
	public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}

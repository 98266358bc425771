/*
 * Checks how MwStatus turns a 32-byte status reply and a chosen model into a process status and an
 * error code. Each case starts from one known-good reply and changes a few bytes; within a test
 * the changes build on each other.
 */
package com.obvovan.ptouch.sdk;

import static org.junit.Assert.assertEquals;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;
import com.obvovan.ptouch.sdk.Status.ProcessStatus;

import org.junit.Test;

/** The 32 status bytes an MW printer answers, parsed into a process status and an error. */
public class MwStatusTest {

	/** An MW-140BT reply to the status request with a cassette in place. */
	static byte[] ready() {
		// All bytes not set here stay zero.
		byte[] reply = new byte[32];
		reply[0] = (byte) 0x80;
		reply[1] = 0x20;
		reply[2] = 0x42;
		reply[3] = 0x32;
		reply[4] = 0x33;
		reply[10] = 0x4C;
		reply[11] = 0x01;
		return reply;
	}

	private static MwStatus parse(Model model, byte[] reply) {
		MwStatus status = new MwStatus();
		// The model is set before the reply is given to the parser.
		status.setModel(model);
		status.setStatusData(reply);
		return status;
	}

	private static void assertParsed(ProcessStatus process, ErrorCode error, Model model, byte[] reply) {
		MwStatus status = parse(model, reply);
		// Both results come from the same parse, so each case checks the process status and the
		// error together.
		assertEquals(process, status.checkStatus());
		assertEquals(error, status.getError());
	}

	@Test
	public void readyReplyMatchingTheModelAllowsPrinting() {
		assertParsed(ProcessStatus.PROCESS_REPLY_OK, ErrorCode.ERROR_NONE, Model.MW_140BT, ready());
	}

	@Test
	public void printerIdentityIsCheckedBeforeTheCassette() {
		byte[] other = ready();
		// With byte 11 cleared and parsed as MW_145BT, the reply is reported as another model
		// rather than a cassette fault.
		other[11] = 0x00;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_NOT_SAME_MODEL, Model.MW_145BT, other);
		byte[] foreign = ready();
		// Changing byte 2 instead gives the printer-not-found error.
		foreign[2] = 0x43;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND, Model.MW_140BT, foreign);
	}

	@Test
	public void mediaBytesReportTheCassetteState() {
		byte[] reply = ready();
		reply[11] = 0x0F;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_WRONG_CASSETTE_DIRECT, Model.MW_140BT, reply);
		// The reply is reused here, so each case keeps the bytes the case before it left.
		reply[11] = 0x0A;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_NO_CASSETTE, Model.MW_140BT, reply);
		reply[11] = 0x01;
		// Byte 11 is put back to its ready value, so only the cleared byte 10 causes this error.
		reply[10] = 0x00;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY, Model.MW_140BT, reply);
	}

	@Test
	public void errorReplyNamesTheFault() {
		byte[] reply = ready();
		reply[18] = 0x02;
		reply[8] = 0x04;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_PAPER_JAM, Model.MW_140BT, reply);
		// Byte 18 is still 0x02 from the case above; only bytes 8 and 9 change.
		reply[8] = 0x05;
		reply[9] = (byte) 0x80;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_SYSTEM_ERROR, Model.MW_140BT, reply);
	}

	@Test
	public void phaseRepliesAfterTheJob() {
		byte[] reply = ready();
		// Byte 18 alone decides the phase here, so checkStatus is asserted without an error.
		reply[18] = 0x01;
		assertEquals(ProcessStatus.PROCESS_PRINT_COMPLETE, parse(Model.MW_140BT, reply).checkStatus());
		reply[18] = 0x06;
		assertEquals(ProcessStatus.PROCESS_REPLY_EDIT, parse(Model.MW_140BT, reply).checkStatus());
		// Byte 18 is still 0x06 when byte 19 is set.
		reply[19] = 0x07;
		assertParsed(ProcessStatus.PROCESS_ERROR_OCCURED, ErrorCode.ERROR_COMMUNICATION_ERROR, Model.MW_140BT, reply);
	}
}

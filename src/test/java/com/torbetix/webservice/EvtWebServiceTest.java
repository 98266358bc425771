/*
 * Runs EVT calls end to end against FakeHttps: the callers build a request document, the SOAP
 * layer wraps it as an escaped string, and the reply's escaped document is parsed back into
 * response objects. setUp points the ServiceConfig singleton at a ".test" host so every request
 * lands in FakeHttps. Each test queues FakeHttps.reply before the call, then inspects
 * FakeHttps.last and the parsed result. Error cases check the status values a failed reply leaves:
 * -1, 5033 or 5034.
 */
package com.torbetix.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.evt.webservice.TransactionWebService;
import com.torbetix.evt.webservice.WebServiceContext;
import com.torbetix.evt.webservice.config.ConfigurationCaller;
import com.torbetix.evt.webservice.config.TransactionCaller;
import com.torbetix.evt.webservice.request.DetailRecord;
import com.torbetix.evt.webservice.request.ExtendedDetails;
import com.torbetix.evt.webservice.request.ReportRequest;
import com.torbetix.evt.webservice.request.StringHolder;
import com.torbetix.evt.webservice.response.BatchResponse;
import com.torbetix.evt.webservice.response.ChargeResult;
import com.torbetix.evt.webservice.response.TransactionFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** EVT calls through the callers, the SOAP envelope and the HTTPS transport, against FakeHttps. */
public class EvtWebServiceTest {

	/**
	 * JUnit builds a new instance per test, so the property is cleared before every test and is
	 * put back afterwards only if it had been set.
	 */
	private final String hostSetting = System.clearProperty("wptmobile.host");

	@After
	public void restoreHostSetting() {
		if (hostSetting != null) {
			System.setProperty("wptmobile.host", hostSetting);
		}
	}

	@Before
	public void setUp() {
		// The host evt1.test ends in ".test", which is what makes FakeHttps answer instead of the
		// network.
		ServiceConfig config = ServiceConfig.getInstance();
		config.setEvtSecure(false);
		config.setEvtXmlEnabled(true);
		config.setEvtHost("evt1.test");
		config.setEvtPort(8443);
		config.setEvtWsdlPath("/evt?WSDL");
		config.setEvtBaseUrl("https://evt1.test");
		config.setEvtServicePath("/evt");
		config.setEvtNamespaceUri("http://mobileevt.api.yes");
		// install can run before every test; the factory is registered only the first time.
		FakeHttps.install();
	}

	/**
	 * Fills the singleton context's ExtendedDetails (setters as named) with the merchant and
	 * terminal ids, queues the reply, and returns the context after the call.
	 */
	private WebServiceContext datasetStatus(String reply) {
		WebServiceContext context = WebServiceContext.getInstance();
		ExtendedDetails details = new ExtendedDetails();
		details.setMerchantId("123456789012345");
		details.setTerminalId("12345678");
		details.setName("2.1");
		details.setDescription("M010");
		details.setCode("BT");
		details.setStatus("ANDROID");
		context.setPaymentRequest(details);
		FakeHttps.reply = reply;
		return ConfigurationCaller.getInstance().getEFTDatasetStatusEx(context);
	}

	@Test
	public void datasetStatusIsPostedAsSoapAndItsFlagsAreRead() {
		TransactionFlags flags = datasetStatus(FakeHttps.soap("getEFTDatasetStatusExResponse",
				"<EFTDatasetStatusExResponse><Status>0</Status><ServerDateTime>151220260530</ServerDateTime>"
						+ "<AcquirerDataSetUpdate>true</AcquirerDataSetUpdate>"
						+ "<EMVConfigurationUpdate>false</EMVConfigurationUpdate></EFTDatasetStatusExResponse>"))
				.getResponseHeader();

		// The request URL joins the host, port and WSDL path. The SOAPAction header is the base
		// URL joined with the service path.
		assertEquals("https://evt1.test:8443/evt?WSDL", FakeHttps.last.getURL().toString());
		assertEquals("https://evt1.test/evt", FakeHttps.last.getRequestProperty("SOAPAction"));
		String sent = FakeHttps.last.sent();
		assertTrue(sent, sent.startsWith("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>"
				+ "<getEFTDatasetStatusEx xmlns=\"http://mobileevt.api.yes\"><request i:type=\"d:string\">"));
		// The request document travels inside the request element as escaped text, so its angle
		// brackets appear as entities.
		assertTrue(sent, sent.contains("&lt;EFTDatasetStatusExRequest&gt;&lt;merchantId&gt;123456789012345&lt;/merchantId&gt;"));
		assertTrue(sent, sent.endsWith("</request></getEFTDatasetStatusEx></v:Body></v:Envelope>\r\n"));

		assertEquals(0, flags.getStatus());
		// ServerDateTime is read into getMessage. The single true update flag shows as
		// isSignatureRequired.
		assertEquals("151220260530", flags.getMessage());
		assertTrue(flags.isSignatureRequired());
		assertFalse(flags.isRefunded());
		assertFalse(flags.isPinRequired());
	}

	@Test
	public void datasetStatusErrorsLeaveNoFlags() {
		TransactionFlags flags = datasetStatus(FakeHttps.soap("r",
				"<EFTDatasetStatusExResponse><Status>3</Status><AcquirerDataSetUpdate>true</AcquirerDataSetUpdate>"
						+ "</EFTDatasetStatusExResponse>")).getResponseHeader();
		// A nonzero status keeps every flag false, even though AcquirerDataSetUpdate is true.
		assertEquals(3, flags.getStatus());
		assertFalse(flags.isSignatureRequired());

		// A reply without the dataset element keeps the unset status.
		assertEquals(-1, datasetStatus(FakeHttps.soap("r", "<Other/>")).getResponseHeader().getStatus());

		// A SOAP fault is not a reply body: mode 5033, then the fallback's status -1.
		WebServiceContext context = datasetStatus("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<s:Body><s:Fault><faultcode>s:Server</faultcode><faultstring>7</faultstring></s:Fault></s:Body></s:Envelope>");
		assertEquals(5033, context.getMode());
		assertEquals(-1, context.getResponseHeader().getStatus());
	}

	@Test
	public void emvConfigurationRepliesAreRead() {
		WebServiceContext context = WebServiceContext.getInstance();
		ReportRequest merchant = new ReportRequest();
		merchant.setMerchantId("123456789012345");
		merchant.setTerminalId("12345678");
		context.setMerchantInfo(merchant);
		FakeHttps.reply = FakeHttps.soap("r", "<MobileEMVConfigurationResponse><Status>0</Status>"
				+ "<EMVApplication><AID>A0000000031010</AID><Key>1</Key></EMVApplication>"
				+ "<EMVParameter><Name>DF0D.1</Name><Value>DC4000A800</Value></EMVParameter>"
				+ "</MobileEMVConfigurationResponse>");
		ChargeResult emv = ConfigurationCaller.getInstance().getEMVConfiguration(context).getErrorInfo();
		assertEquals(0, emv.getStatus());
		// The AID lands in the first payment item's merchant code. Each parameter's Name and Value
		// land in line1 and city of the first shipping-address item.
		assertEquals("A0000000031010", emv.getPayload().getPayments().getItems()[0].getMerchantCode());
		assertEquals("DF0D.1", emv.getPayload().getShippingAddresses().getItems()[0].getLine1());
		assertEquals("DC4000A800", emv.getPayload().getShippingAddresses().getItems()[0].getCity());

		StringHolder terminal = new StringHolder();
		terminal.setValue("12345678");
		context.setCustomerDetails(terminal);
		FakeHttps.reply = FakeHttps.soap("r", "<EFTConfigurationResponse><Status>0</Status><RemoteKeyFiles>"
				+ "<fileName>a.cfg</fileName><fileValue>41FF</fileValue></RemoteKeyFiles></EFTConfigurationResponse>");
		BatchResponse files = ConfigurationCaller.getInstance().getEMVConfigurationEx(context).getStatusInfo();
		assertEquals(0, files.getStatus());
		assertEquals("a.cfg", files.getItems()[0].getName());
		assertEquals("A\u00ff", files.getItems()[0].getValue());

		// A value that is not hex fails the whole reply.
		FakeHttps.reply = FakeHttps.reply.replace("41FF", "4G");
		files = ConfigurationCaller.getInstance().getEMVConfigurationEx(context).getStatusInfo();
		// One bad pair discards every file: the status becomes -1 and the item list is null.
		assertEquals(-1, files.getStatus());
		assertNull(files.getItems());
	}

	@Test
	public void receiptIsPostedAndItsStatusRead() {
		TransactionWebService transaction = TransactionWebService.getInstance();
		DetailRecord receipt = new DetailRecord();
		// The code reaches the PGTR element and the text reaches destinationValue, as the sent
		// document shows.
		receipt.setCode("PG0001");
		receipt.setText("buyer@shop.test");
		transaction.setReceiptRequest(receipt);
		FakeHttps.reply = FakeHttps.soap("sendReceiptResponse",
				"<MobileEVTEmailReceiptResponse><Status>0</Status><ResponseMessage>Sent</ResponseMessage></MobileEVTEmailReceiptResponse>");

		transaction = TransactionCaller.getInstance().sendReceipt(transaction);

		String sent = FakeHttps.last.sent();
		// kxml2 writes '@' as a character reference.
		assertTrue(sent, sent.contains("<sendReceipt xmlns=\"http://mobileevt.api.yes\"><request i:type=\"d:string\">"
				+ "&lt;MobileEVTEmailReceiptRequest&gt;&lt;PGTR&gt;PG0001&lt;/PGTR&gt;"
				+ "&lt;destinationValue&gt;buyer&#64;shop.test&lt;/destinationValue&gt;"));
		assertEquals(0, transaction.getReceiptResponse().getStatus());

		FakeHttps.reply = FakeHttps.soap("sendReceiptResponse",
				"<MobileEVTEmailReceiptResponse><Status>12</Status></MobileEVTEmailReceiptResponse>");
		// The nonzero status 12 is passed through unchanged rather than mapped.
		assertEquals(12, TransactionCaller.getInstance().sendReceipt(transaction).getReceiptResponse().getStatus());

		// An empty return element is no reply: the error handler sets status -1.
		FakeHttps.reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<r><return/></r></s:Body></s:Envelope>";
		assertEquals(-1, TransactionCaller.getInstance().sendReceipt(transaction).getReceiptResponse().getStatus());
	}

	/** A charge reply that fails to parse leaves no approval or reference for the next reply. */
	@Test
	public void failedChargeReplyLeavesNothingForTheNext() {
		com.torbetix.evt.parsing.MobileChargeEPOSAccountParser parser =
				com.torbetix.evt.parsing.MobileChargeEPOSAccountParser.getInstance();
		TransactionWebService transaction = TransactionWebService.getInstance();
		// The status " 0" has a leading space, and this reply ends with web service status 5034.
		parser.parseMobileChargeEPOSAccount("<MobileChargeEPOSAccountResponse><Status> 0</Status>"
				+ "<AuthorisationDecision>0</AuthorisationDecision><Pgtr>PG1</Pgtr></MobileChargeEPOSAccountResponse>", transaction);
		assertEquals(5034, transaction.getWebServiceStatusCode());

		parser.parseMobileChargeEPOSAccount("<MobileChargeEPOSAccountResponse><Status>5</Status>"
				+ "</MobileChargeEPOSAccountResponse>", transaction);
		// The second reply carries only a status. The merchant id and reference come back null, so
		// PG1 from the reply before does not carry over.
		assertEquals(5, transaction.getMobileChargeEPOSAccountResponse().getStatus());
		assertNull(transaction.getMobileChargeEPOSAccountResponse().getMerchantId());
		assertNull(transaction.getMobileChargeEPOSAccountResponse().getReference());
	}
}

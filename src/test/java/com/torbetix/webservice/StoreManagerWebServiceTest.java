package com.torbetix.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbetix.auth.message.LoginRequest;
import com.torbetix.auth.message.ValueListQuery;
import com.torbetix.dto.LookupResult;
import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.storemanager.webservice.MobileStoreManagerWebServiceCaller;
import com.torbetix.storemanager.webservice.RequestContext;

import org.junit.Before;
import org.junit.Test;

/** Store-manager login through the caller, the SOAP envelope and the HTTPS transport, against FakeHttps. */
public class StoreManagerWebServiceTest {

	private static final String LOGIN = "<loginResponse><SC>S1</SC><isAVSRequire>false</isAVSRequire>"
			+ "<isPOSEnabled>true</isPOSEnabled><isPostCodeRequire>false</isPostCodeRequire>"
			+ "<lastLoginDate>14/12/2026</lastLoginDate><lastLoginTime>10:00</lastLoginTime>"
			+ "<merchantImageURL i:nil=\"true\"/><mustChangePassword>false</mustChangePassword>"
			+ "<responseMessage>OK</responseMessage><userType>A</userType><userTypeNumber>1</userTypeNumber>"
			+ "<valid>true</valid>";

	@Before
	public void setUp() {
		ServiceConfig config = ServiceConfig.getInstance();
		config.setEvtSecure(false);
		config.setEvtHost("evt1.test");
		config.setStoreManagerHost("sm1.test");
		config.setStoreManagerPort(8443);
		config.setStoreManagerWsdlPath("/sm?WSDL");
		config.setStoreManagerBaseUrl("https://sm1.test");
		config.setStoreManagerServicePath("/sm");
		config.setStoreManagerTargetNamespace("http://easyvhello.api.yes/");
		config.setStoreManagerNamespace("storemanager.request.objects.easyvhello.api.yes");
		FakeHttps.install();
	}

	private RequestContext loginExt(String returned) {
		RequestContext context = RequestContext.getInstance();
		LoginRequest login = new LoginRequest();
		login.setUserName("clerk");
		login.setPassword("p<w");
		ValueListQuery query = new ValueListQuery();
		query.setValid(true);
		context.setLoginRequest(login);
		context.setLoginExRequest(query);
		FakeHttps.reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>"
				+ "<ns2:loginExtResponse xmlns:ns2=\"http://easyvhello.api.yes/\"><return>" + returned
				+ "</return></ns2:loginExtResponse></soap:Body></soap:Envelope>";
		return MobileStoreManagerWebServiceCaller.getInstance().loginExt(context);
	}

	@Test
	public void loginIsPostedWithTypedParametersAndItsReplyRead() {
		LookupResult result = loginExt(LOGIN + "<statusCode>0</statusCode></loginResponse>"
				+ "<valid>true</valid><valueListCount>2</valueListCount><valueList>M</valueList><valueList>T</valueList>")
				.getUserSession();

		assertEquals("https://sm1.test:8443/sm?WSDL", FakeHttps.last.getURL().toString());
		assertEquals("https://sm1.test/sm", FakeHttps.last.getRequestProperty("SOAPAction"));
		String sent = FakeHttps.last.sent();
		assertTrue(sent, sent.contains("<v:Body v:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<loginExt xmlns=\"http://easyvhello.api.yes/\">"
				+ "<loginRequest i:type=\"n0:LoginRequest\" xmlns:n0=\"storemanager.request.objects.easyvhello.api.yes\">"
				+ "<userName i:type=\"d:string\">clerk</userName><password i:type=\"d:string\">p&lt;w</password>"
				+ "<role i:null=\"true\" />"));
		assertTrue(sent, sent.contains("<loginExRequest i:type=\"n1:LoginExRequest\""));

		assertEquals(0, result.getLoginInfo().getLevel());
		assertEquals("S1", result.getLoginInfo().getName());
		assertEquals(2, result.getValueListCount());
		assertEquals("T", result.getValueList()[1]);
	}

	@Test
	public void loginErrorsAreReported() {
		// A non-zero status keeps only the status and message.
		LookupResult result = loginExt("<loginResponse><statusCode>4</statusCode><responseMessage>Locked"
				+ "</responseMessage></loginResponse>").getUserSession();
		assertEquals(4, result.getLoginInfo().getLevel());
		assertNull(result.getLoginInfo().getName());

		// A login response with a missing element fails the parse with 5034.
		RequestContext context = loginExt(LOGIN + "</loginResponse>");
		assertNull(context.getUserSession());
		assertEquals(5034, context.getStatusCode());
	}
}

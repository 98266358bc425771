package com.torbetix.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test double for the HTTPS endpoints: every https URL opened in this JVM keeps what is posted to it
 * and answers 200 with the queued SOAP reply. Nothing leaves the JVM.
 */
final class FakeHttps extends HttpsURLConnection {

	static String reply;
	static FakeHttps last;
	private static boolean installed;

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	static synchronized void install() {
		if (!installed) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
					: new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL url) {
							return last = new FakeHttps(url);
						}
					});
			installed = true;
		}
	}

	/** A SOAP reply whose body element holds the document as escaped text. */
	static String soap(String operation, String document) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:" + operation + " xmlns:ns=\"http://mobileevt.api.yes\"><ns:return>"
				+ document.replace("&", "&amp;").replace("<", "&lt;") + "</ns:return></ns:" + operation
				+ "></soapenv:Body></soapenv:Envelope>";
	}

	private FakeHttps(URL url) {
		super(url);
	}

	String sent() {
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public OutputStream getOutputStream() {
		return body;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public int getResponseCode() {
		return 200;
	}

	@Override
	public String getContentType() {
		return "text/xml;charset=utf-8";
	}

	@Override
	public void connect() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public String getCipherSuite() {
		return null;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return null;
	}

	@Override
	public Certificate[] getServerCertificates() {
		return null;
	}
}

/*
 * Intercepts every https URL whose host ends in ".test" and answers it from memory; other https
 * URLs and other protocols go to the platform's handlers. install registers the process-wide
 * handler factory once. Each opened connection becomes last, keeps whatever is written to it, and
 * returns the current static reply with status 200 and an XML content type. soap builds such a
 * reply around an escaped document.
 */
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
 * Test double for the HTTPS endpoints: every https URL on a ".test" host keeps what is posted to it
 * and answers 200 with the queued SOAP reply; other hosts go to the platform's own handler.
 */
final class FakeHttps extends HttpsURLConnection {

	/**
	 * Read when a connection's input stream is taken, so it must be set before the call that reads
	 * the reply; it is shared by every connection.
	 */
	static String reply;
	static FakeHttps last;
	/**
	 * URL.setURLStreamHandlerFactory throws if called a second time in the JVM, so this flag keeps
	 * later installs from calling it.
	 */
	private static boolean installed;

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	static synchronized void install() {
		if (!installed) {
			// Created before the factory is set, so this URL holds the platform's https handler.
			// Resolving another https URL against it reuses that handler and avoids the factory.
			URL platform = newUrl("https://localhost/");
			// Returning null for any protocol but https leaves those protocols on their default
			// handlers.
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
					: new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL url) throws java.io.IOException {
							return url.getHost().endsWith(".test") ? (last = new FakeHttps(url))
									: new URL(platform, url.toExternalForm()).openConnection();
						}
					});
			installed = true;
		}
	}

	private static URL newUrl(String spec) {
		try {
			return new URL(spec);
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A SOAP reply whose body element holds the document as escaped text. */
	static String soap(String operation, String document) {
		// '&' is escaped before '<' so the new "&lt;" is not escaped again; '>' is left as is.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:" + operation + " xmlns:ns=\"http://mobileevt.api.yes\"><ns:return>"
				+ document.replace("&", "&amp;").replace("<", "&lt;") + "</ns:return></ns:" + operation
				+ "></soapenv:Body></soapenv:Envelope>";
	}

	private FakeHttps(URL url) {
		super(url);
	}

	/**
	 * Decodes everything written so far as UTF-8. It is read after the call returns.
	 */
	String sent() {
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public OutputStream getOutputStream() {
		return body;
	}

	@Override
	public InputStream getInputStream() {
		// A fresh stream on every call, so the reply can be read in full each time it is
		// requested.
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

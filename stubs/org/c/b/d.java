/*
 * Stand-in: the SOAP library's HTTPS transport under the obfuscated name. POSTs the envelope to
 * https://host:port/file through HttpsURLConnection, with the SOAPAction header, and reads the
 * reply (or an XML error reply) back into the envelope.
 */
package org.c.b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.c.a.l;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class d {

	/** debug: keep the request and response text in h and i. */
	public boolean g;
	/** requestDump */
	public String h;
	/** responseDump */
	public String i;

	private final String host;
	private final int port;
	private final String file;
	private final int timeout;

	/** A port of -1 is the default one. The one timeout (ms) is used to connect and to read. */
	public d(String host, int port, String file, int timeout) {
		this.host = host;
		this.port = port;
		this.file = file;
		this.timeout = timeout;
	}

	/** call */
	public void a(String soapAction, l envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(buffer, "UTF-8");
		envelope.write(serializer);
		serializer.flush();
		buffer.write('\r');
		buffer.write('\n');
		byte[] request = buffer.toByteArray();
		h = g ? new String(request, "UTF-8") : null;
		i = null;

		HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, file)
				.openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(request.length);
			connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in;
			if (status == 200) {
				in = connection.getInputStream();
			} else {
				String type = connection.getContentType();
				in = (type != null && type.contains("xml")) ? connection.getErrorStream() : null;
				if (in == null) {
					throw new IOException("HTTP request failed, HTTP status: " + status);
				}
			}
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int count; (count = in.read(chunk)) != -1;) {
				reply.write(chunk, 0, count);
			}
			in.close();
			i = g ? new String(reply.toByteArray(), "UTF-8") : null;

			KXmlParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(reply.toByteArray()), null);
			envelope.parse(parser);
		} finally {
			connection.disconnect();
		}
	}
}

/*
 * Replacement for ksoap2's HttpTransportSE (ksoap2 is not served): posts a SOAP envelope over
 * HTTP(S) to the URL given at creation, with the SOAPAction and the caller's headers, and reads
 * the answer back into the same envelope. An HTTP error without a SOAP answer is an IOException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	private static final int TIMEOUT_MS = 20000;

	private String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Returns nothing, unlike the three-argument call of ksoap2-android, which returns the
	 * response headers.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(request, "UTF-8");
		envelope.write(serializer);
		serializer.flush();
		byte[] requestBytes = request.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The content type is text/xml whatever the envelope version, whereas ksoap2-android
			// sends application/soap+xml for SOAP 1.2 envelopes and then leaves out the SOAPAction
			// header.
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null) {
				for (Object header : headers) {
					HeaderProperty property = (HeaderProperty) header;
					if (property.getValue() != null) {
						connection.setRequestProperty(property.getKey(), property.getValue());
					}
				}
			}
			connection.setFixedLengthStreamingMode(requestBytes.length);
			connection.getOutputStream().write(requestBytes);
			connection.getOutputStream().close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] response = in == null ? new byte[0] : readAll(in);
			if (status >= 400 && !new String(response, "UTF-8").contains("Envelope")) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new java.io.ByteArrayInputStream(response), null);
			envelope.parse(parser);
			if (status >= 400) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}

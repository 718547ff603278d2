/*
 * Stand-in for ksoap2's HttpTransportSE (the library is not served): posts the envelope to the URL
 * over HTTP and reads the reply into it.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Posts the request; a reply other than 200 throws, as does a Fault (SoapFault). */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		byte[] body = envelope.write().getBytes("UTF-8");
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int status = connection.getResponseCode();
		InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
		try {
			if (in != null) {
				envelope.parse(in);
			}
		} finally {
			connection.disconnect();
		}
		if (status != 200) {
			throw new IOException("HTTP " + status + " from " + url);
		}
	}
}

// Stand-in for ksoap2's HttpTransportSE (not served by any registry here): POSTs a SOAP 1.2 envelope and reads the reply.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import android.util.Log;

public class HttpTransportSE {
	private static final String TAG = "HttpTransportSE";
	private static final int TIMEOUT = 20000;

	private final String m_szUrl;
	/** Logs the request and reply texts. */
	public boolean debug;

	public HttpTransportSE(String url) {
		m_szUrl = url;
	}

	/** Sends envelope.bodyOut to the URL and fills envelope.bodyIn; a Fault or an HTTP error status is thrown. */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
		byte[] request = soap.write().getBytes("UTF-8");
		if (debug)
			Log.d(TAG, m_szUrl + " <- " + new String(request, "UTF-8"));

		HttpURLConnection conn = (HttpURLConnection) new URL(m_szUrl).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			int nStatus = conn.getResponseCode();
			InputStream in = nStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] reply = readAll(in);
			if (debug)
				Log.d(TAG, m_szUrl + " -> " + nStatus + " " + new String(reply, "UTF-8"));
			try {
				soap.parse(new ByteArrayInputStream(reply));
			} catch (SoapFault e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("unreadable reply, HTTP " + nStatus, e);
			}
			if (nStatus >= 400)
				throw new IOException("HTTP " + nStatus);
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
		}
		return buf.toByteArray();
	}
}

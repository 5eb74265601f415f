/*
 * Fetches a URL with a blocking HTTP GET through Apache HttpClient and returns the body as UTF-8
 * text; any status outside 2xx becomes an IOException.
 */
package cn.valvolia.app;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class NetworkTool {
	// HTTP GET, 返回响应正文 (UTF-8)
	public static String getContent(String url) throws Exception {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(new HttpGet(url));
		int nStatus = response.getStatusLine().getStatusCode();
		// Integer division keeps only the status class: 204/100 is 2 and passes, while 301/100 is
		// 3 and throws.
		if (nStatus / 100 != 2)
			throw new IOException("HTTP " + nStatus + " " + url);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}

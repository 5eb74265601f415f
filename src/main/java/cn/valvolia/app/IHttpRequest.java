/*
 * Callbacks receiving an HTTP JSON array result or an error message.
 */
package cn.valvolia.app;

import org.json.JSONArray;

public interface IHttpRequest {
	public void OnHttpRequestSuccess(JSONArray response);
	public void OnHttpRequestError(String arg0);
}

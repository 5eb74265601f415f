/*
 * Volley error listener that forwards the error message to every IHttpRequest in the shared list
 * taken from RequestInstance.getInstance() when the listener is created.
 */
package cn.valvolia.app;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

public class IResponseError implements Response.ErrorListener {

	public List<IHttpRequest> m_listener = RequestInstance.getInstance();

	@Override
	public void onErrorResponse(VolleyError arg0) {

		for (IHttpRequest listener : m_listener) {
			listener.OnHttpRequestError(arg0.getMessage());
		}
	}

}

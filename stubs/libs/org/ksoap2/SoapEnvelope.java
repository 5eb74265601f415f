// Stand-in for ksoap2's SoapEnvelope (not served by any registry here): the request and reply bodies of a SOAP call.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	/** The method object sent (a SoapObject). */
	public Object bodyOut;
	/** The reply's body element, as a SoapObject, after a call. */
	public Object bodyIn;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}

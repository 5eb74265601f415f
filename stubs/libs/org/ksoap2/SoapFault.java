// Stand-in for ksoap2's SoapFault (not served by any registry here): a SOAP Fault reply, thrown by a call.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String reason) {
		super(reason);
	}
}

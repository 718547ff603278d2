/*
 * Stand-in for ksoap2's SoapFault (the library is not served): a Fault the server answered.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultstring) {
		super(faultstring);
	}
}

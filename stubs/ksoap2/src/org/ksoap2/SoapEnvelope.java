/*
 * Stand-in for ksoap2's SoapEnvelope (the library is not served): a SOAP 1.1 envelope that writes
 * its request and reads the reply; SoapSerializationEnvelope does both.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document. */
	public abstract String write();

	/** Reads the reply document; a Fault in its body is thrown. */
	public abstract void parse(InputStream in) throws IOException;
}

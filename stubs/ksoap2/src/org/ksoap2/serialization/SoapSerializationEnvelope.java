/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (the library is not served): writes the output
 * SoapObject as a SOAP 1.1 body (KvmSerializable values as elements of their properties, with
 * xsi types), and reads the reply's body into SoapObjects with their attributes.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private Object bodyOut;
	private SoapObject bodyIn;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The reply's single result: null when there is none, a Vector when there are several. */
	public Object getResponse() {
		if (bodyIn == null || bodyIn.getPropertyCount() == 0) {
			return null;
		}
		if (bodyIn.getPropertyCount() == 1) {
			return bodyIn.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < bodyIn.getPropertyCount(); i++) {
			all.add(bodyIn.getProperty(i));
		}
		return all;
	}

	@Override
	public String write() {
		SoapObject body = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>");
		sb.append("<n0:").append(body.name).append(" id=\"o0\" c:root=\"1\" xmlns:n0=\"")
				.append(escape(body.namespace)).append("\">");
		for (PropertyInfo p : body.properties) {
			writeValue(sb, p.name, p.value);
		}
		return sb.append("</n0:").append(body.name).append("></v:Body></v:Envelope>\r\n").toString();
	}

	private void writeValue(StringBuilder sb, String name, Object value) {
		if (value instanceof KvmSerializable) {
			KvmSerializable kvm = (KvmSerializable) value;
			sb.append('<').append(name).append(" i:type=\"d:anyType\">");
			for (int i = 0; i < kvm.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				kvm.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
				writeValue(sb, info.name, kvm.getProperty(i));
			}
		} else if (value == null) {
			sb.append('<').append(name).append(" i:null=\"true\">");
		} else {
			sb.append('<').append(name).append(" i:type=\"d:").append(value instanceof Integer ? "int" : "string")
					.append("\">").append(escape(value.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void parse(InputStream in) throws IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, "UTF-8");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
			while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
				skip(parser);
			}
			parser.require(XmlPullParser.START_TAG, ENV, "Body");
			if (parser.nextTag() != XmlPullParser.START_TAG) {
				return;
			}
			Object result = read(parser);
			if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
				Object text = find((SoapObject) result, "faultstring");
				throw new SoapFault(text == null ? "SOAP Fault" : text.toString());
			}
			bodyIn = result instanceof SoapObject ? (SoapObject) result : null;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	private static Object find(SoapObject object, String name) {
		for (PropertyInfo p : object.properties) {
			if (name.equals(p.name)) {
				return p.value;
			}
		}
		return null;
	}

	/** Reads the element at the parser: a SoapObject, or its text when it has text and no children. */
	private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			object.attributes.add(parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				PropertyInfo child = new PropertyInfo();
				child.name = parser.getName();
				child.value = read(parser);
				object.addProperty(child);
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return object.properties.isEmpty() && text.length() > 0 ? text.toString() : object;
	}

	private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		for (int depth = 1; depth > 0;) {
			int event = parser.next();
			depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
		}
	}
}

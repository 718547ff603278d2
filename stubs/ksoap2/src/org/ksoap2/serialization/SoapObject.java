/*
 * Stand-in for ksoap2's SoapObject (the library is not served): an element with a namespace, a
 * name, its attributes in document order and its child properties (SoapObjects or texts).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	final List<String> attributes = new ArrayList<String>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo info) {
		properties.add(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** The value of the element's index-th attribute. */
	public Object getAttribute(int index) {
		return attributes.get(index);
	}
}

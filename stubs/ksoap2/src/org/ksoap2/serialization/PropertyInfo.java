/*
 * Stand-in for ksoap2's PropertyInfo (the library is not served): name, type and value of one
 * property of a SoapObject or KvmSerializable.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<String> STRING_CLASS = String.class;
	public static final Class<Integer> INTEGER_CLASS = Integer.class;

	public String name;
	public Object type;
	Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}

// Stand-in for ksoap2's SoapObject (not served by any registry here): a named element with ordered named properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** Property values are Strings (text elements, null for nil ones) or nested SoapObjects. */
public class SoapObject {
	private final String m_szNamespace;
	private final String m_szName;
	private final List<String> m_listNames = new ArrayList<String>();
	private final List<Object> m_listValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		m_szNamespace = namespace;
		m_szName = name;
	}

	public String getNamespace() {
		return m_szNamespace;
	}

	public String getName() {
		return m_szName;
	}

	public SoapObject addProperty(String name, Object value) {
		m_listNames.add(name);
		m_listValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return m_listValues.size();
	}

	public String getPropertyName(int index) {
		return m_listNames.get(index);
	}

	public Object getProperty(int index) {
		return m_listValues.get(index);
	}

	public Object getProperty(String name) {
		int index = m_listNames.indexOf(name);
		if (index < 0)
			throw new RuntimeException("illegal property: " + name);
		return m_listValues.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(m_szName).append('{');
		for (int i = 0; i < m_listNames.size(); i++)
			sb.append(m_listNames.get(i)).append('=').append(m_listValues.get(i)).append("; ");
		return sb.append('}').toString();
	}
}

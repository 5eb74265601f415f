/*
 * Public-field record of a policy type: a numeric ID, a name and two string IDs.
 */
package cn.valvolia.data;

public class ImsPolicyType {
	public long m_ulTypeID;
	public String m_szTypeName;
	public String m_szCentralID;
	public String m_szLocalID;

}

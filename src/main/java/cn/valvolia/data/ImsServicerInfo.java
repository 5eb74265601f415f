/*
 * Public-field record of a service provider's profile, keyed by user and servicer IDs; the
 * registration time and the two IDs are the only numeric fields, and every other detail is a
 * string.
 */
package cn.valvolia.data;

public class ImsServicerInfo {
	public long m_ulUserID;
	public long m_ulServID;
	public String m_szServName;
	public String m_szContactName;
	public String m_szTelephone;
	public String m_szMobile;
	public String m_szEmail;
	public String m_szProvince;
	public String m_szCity;
	public String m_szRegion;
	public String m_szZipCode;
	public String m_szServType;
	public String m_szRegCapital;
	public long m_ulRegTime;
	public String m_szRegAddress;
	public String m_szServScope;
	public String m_szServBrief;
	public String m_szServProduct;
	public String m_szServCertify;
}

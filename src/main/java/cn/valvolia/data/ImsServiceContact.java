/*
 * Public-field record of a service contact; every field, sign time included, is held as a string.
 */
package cn.valvolia.data;

public class ImsServiceContact {
	public String m_strCompanyName;
	public String m_strContactName;
	public String m_strMobile;
	public String m_strResponer;
	public String m_strSignTime;
	public String m_strSCTID;
	public String m_strEBID;
}

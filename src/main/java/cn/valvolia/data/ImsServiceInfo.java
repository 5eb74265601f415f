/*
 * Public-field record of one service offering; every field, price included, is a string that stays
 * null until set.
 */
package cn.valvolia.data;

public class ImsServiceInfo {
	public String m_szSCID;
	public String m_szServiceName;
	public String m_szContactName;
	public String m_szOrgCode;
	public String m_szContent;
	public String m_szPrice;
	public String m_szMoblie;
	public String m_szEmail;
	public String m_szAddress;
	public String m_szPic;
}

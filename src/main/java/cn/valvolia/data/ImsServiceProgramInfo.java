/*
 * Public-field record of a service program; m_szSCID has the same name as the ID field in
 * ImsServiceInfo.
 */
package cn.valvolia.data;

public class ImsServiceProgramInfo {
	public String m_szSSID;
	public String m_szServiceProName;
	public String m_szType;
	public String m_szTag;
	public String m_szSCID;
	public String m_szPrice;
	public String m_szPic;
}

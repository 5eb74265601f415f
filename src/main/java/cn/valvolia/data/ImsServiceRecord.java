/*
 * Public-field record of one service visit and its feedback; times are kept as strings, not as
 * numeric timestamps.
 */
package cn.valvolia.data;

public class ImsServiceRecord {
	public String m_strSRID;
	public String m_strServiceUser;
	public String m_strCompanyUser;
	public String m_strServiceAddress;
	public String m_strServiceTime;
	public String m_strServiceContent;
	public String m_strFeedBack;
	public String m_strFeedBackTime;
}

/*
 * Plain holder of five public String fields, filled and read directly by callers, all null until
 * assigned.
 */
package cn.valvolia.data;

public class ImsCTPUserInfo
{
	public String m_strLoginName;
	public String m_strID;
	public String m_strType;
	public String m_strUserID;
	public String m_strCompanyName;
}

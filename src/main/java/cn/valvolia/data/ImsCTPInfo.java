/*
 * Plain holder of seven public String fields with no constructor or behaviour; callers set and
 * read them directly, and each starts as null.
 */
package cn.valvolia.data;

public class ImsCTPInfo
{
	public String m_szEBID;	
	public String m_szCreateTime;
	public String m_szSCName;
	public String m_szBagType;
	public String m_szTheUnitNum;
	public String m_szAuditTime;
	public String m_szServiceName;
}

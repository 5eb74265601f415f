/*
 * Plain record mixing two long fields with ten Strings; with no constructor, the longs start at 0
 * and the Strings at null.
 */
package cn.valvolia.data;

public class ImsCompanyInfo
{
	public long m_ulState;
	public String m_szBackUser;
	public long m_ulDate;
	public String m_szBackTime;
	
	public String m_szCompanyName;
	public String m_szContact;
	public String m_szMoblie;
	public String m_szSCID;
	public String m_szServiceDate;
	public String m_szASEID; 							
	public String m_szBackDescription;
	public String m_szFWJGNAME;
}

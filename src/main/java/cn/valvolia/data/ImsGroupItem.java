/*
 * Small ID and name pair; the no-argument constructor gives ID 0 and an empty name instead of
 * null.
 */
package cn.valvolia.data;

public class ImsGroupItem
{
	public long m_ulGroupID;
	public String m_szGroupName;	
	public ImsGroupItem(long ulGroupID, String szGroupName)
	{
		m_ulGroupID = ulGroupID;
		m_szGroupName = szGroupName;
	}
	public ImsGroupItem()
	{
		m_ulGroupID = 0;
		m_szGroupName = "";
	}
}

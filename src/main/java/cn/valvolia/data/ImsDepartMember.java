/*
 * Pairs an ID and level with a user record that the constructor creates, so that record is never
 * null on a new entry.
 */
package cn.valvolia.data;

public class ImsDepartMember
{
	public long   m_ulDepartID;
	public long   m_ulLevel;
	public ImsUserInfo m_ImsUserInfo;	
	public ImsDepartMember() 
	{
		m_ImsUserInfo = new ImsUserInfo();
		m_ulLevel = 0;
	}
}

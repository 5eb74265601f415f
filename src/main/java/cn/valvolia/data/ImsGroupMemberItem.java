/*
 * Record of five Strings, two longs and a nested user record; the constructor creates the user
 * record so callers can write its fields at once, while the rest start at 0 or null.
 */
package cn.valvolia.data;

public class ImsGroupMemberItem
{
	public long m_ulGroupID;
	public String m_szMemberName;
	public String m_szMemberEmail;
	public String m_szMemberMobile;
	public String m_szMemberRemark;
	public String m_szMemberType;
	public ImsUserInfo m_imsUserInfo;
	public long m_ulMemberChatTime;
	
	public ImsGroupMemberItem()
	{
		m_imsUserInfo = new ImsUserInfo();
	}
}

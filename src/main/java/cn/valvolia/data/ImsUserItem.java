/*
 * Wraps a user's info, created up front, with chat, invitation and group details.
 */
package cn.valvolia.data;

public class ImsUserItem {
	public ImsUserInfo m_ImsUserInfo=new ImsUserInfo();
	public long m_ulChatTime;
	public char m_ucAcceptFlag;
	public long m_ulInvitatorID;
	public long m_ulGroupID;

}

/*
 * Comment record whose constructor sets the counts and time to 0 and the text to empty, and
 * creates the nested user record, so nothing starts null.
 */
package cn.valvolia.data;

public class ImsNewsComment
{
	public long     m_ulCommentID;
	
	public long     m_ulAgree;
	public long     m_ulDisAgree;
	public long     m_ulAddTime;
	public String   m_szComment;
	public ImsUserInfo  m_userInfo;
	public ImsNewsComment()
	{
		m_ulCommentID = 0;
		
		m_ulAgree = 0;
		m_ulDisAgree = 0;				
		m_szComment = "";
		m_ulAddTime = 0;
		m_userInfo = new ImsUserInfo();
	}
}

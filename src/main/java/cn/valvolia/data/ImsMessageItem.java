/*
 * Wrapper holding one record of each message kind; m_szType says which of the three
 * ImsMessageItemComparator reads the time from.
 */
package cn.valvolia.data;

@SuppressWarnings("ucd")
public class ImsMessageItem
{
	public ImsMessage m_imsMessage;
	public ImsSysNotify m_imsSysNotify;
	public ImsGroupMessage m_imsGroupMessageItem;
	public int m_nMessageCount; //聊天未读条数
	public String m_szType; // "user", "sys", "group"
	
	public ImsMessageItem()
	{
		m_imsMessage = new ImsMessage();
		m_imsSysNotify = new ImsSysNotify();
		m_imsGroupMessageItem = new ImsGroupMessage();
		m_nMessageCount = 0;
		// Empty rather than null, because the comparator calls equals on this field.
		m_szType = "";
	}
}

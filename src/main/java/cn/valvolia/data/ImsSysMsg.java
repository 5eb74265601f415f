/*
 * Public-field record of one system message with its sender and type, plus a read flag that
 * defaults to false.
 */
package cn.valvolia.data;

public class ImsSysMsg {
	public long m_ulMsgID;
	public long m_ulMsgTime;
	public String m_szMsgURL;
	public String m_szMsgTitle;
	public String m_szMsgIntro;
	public boolean m_bMsgIsRead;
	public String m_szSendUser;
	public long m_ulSendUserID;
	public String m_szMsgType;
}

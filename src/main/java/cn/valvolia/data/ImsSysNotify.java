/*
 * Public-field record of a notification between users; the string fields default to empty and the
 * group ID to zero.
 */
package cn.valvolia.data;

public class ImsSysNotify {
	public long m_ulUID;
	public long m_ulFromUID;
	public String m_szFromNickName="";
	public long m_ulToUID;
	public String m_szMsg="";
	public short m_usType;
	public long m_ulTime;
	public long m_ulGroupID=0;
	public String m_szNotifyText="";
}

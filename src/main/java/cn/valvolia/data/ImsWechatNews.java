/*
 * Public-field record of one WeChat news item, with parent, news and message IDs, a date and a
 * view count.
 */
package cn.valvolia.data;

public class ImsWechatNews {
	public long m_ulParentID;
	public long m_ulNewsID;
	public long m_ulWeChatMsgID;
	public String m_strTitle;
	public String m_strContent;
	public long m_ulDate;
	public long m_ulViewCount;
	public String m_strWeChatURL;
	public String m_strPic;

}

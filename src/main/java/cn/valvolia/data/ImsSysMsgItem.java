/*
 * Pairs a system message, created up front, with a count that starts at zero.
 */
package cn.valvolia.data;

public class ImsSysMsgItem {
	public ImsSysMsg m_imsSysMsg = new ImsSysMsg();
	public int m_nMsgCount = 0;
}

/*
 * Pairs a system message with a selection flag that starts false.
 */
package cn.valvolia.data;

public class ImsSysMsgMark {
	public ImsSysMsg m_imsSysMsg = new ImsSysMsg();
	public boolean m_bSelected = false;
}

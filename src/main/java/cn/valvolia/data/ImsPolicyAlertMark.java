/*
 * Pairs a policy alert with a selection flag that starts false.
 */
package cn.valvolia.data;

public class ImsPolicyAlertMark {
	public ImsPolicyAlert m_ImsPolicyAlert = new ImsPolicyAlert();
	public boolean m_bSelected = false;
}

/*
 * Pairs an alert, created on construction, with a selection flag that starts false.
 */
package cn.valvolia.data;

@SuppressWarnings("ucd")
public class ImsNewsAlertMark
{
	public ImsNewsAlert m_imsNewsAlert;
	public boolean m_bSelected;
	public ImsNewsAlertMark()
	{
		m_imsNewsAlert = new ImsNewsAlert();
		m_bSelected = false;
	}
}

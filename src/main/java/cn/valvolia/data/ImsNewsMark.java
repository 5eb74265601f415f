/*
 * Pairs a news record, created on construction, with a selection flag that starts false.
 */
package cn.valvolia.data;

@SuppressWarnings("ucd")
public class ImsNewsMark
{
	public ImsNews m_imsNews;
	public boolean m_bSelected;
	public ImsNewsMark()
	{
		m_imsNews = new ImsNews();
		m_bSelected = false;
	}
}

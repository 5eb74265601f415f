/*
 * Public-field record of one plan; only the ID is numeric, and dates, loads and status are
 * strings.
 */
package cn.valvolia.data;

public class ImsSimplePlan {
	public long m_ulPlanID;
	public String m_szPlanName;
	public String m_szTitle;
	public String m_szStartDate;
	public String m_szEndDate;
	public String m_szPlanLoad;
	public String m_szRealLoad;
	public String m_szStatus;
	public String m_szContent;
	public String m_szRemark;
	public String m_szPWDID;
}

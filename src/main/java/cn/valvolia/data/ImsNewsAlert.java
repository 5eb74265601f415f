/*
 * Record of four longs and six Strings; the constructor sets every String to empty, so callers can
 * compare or join them without null checks, while the longs stay 0.
 */
package cn.valvolia.data;

public class ImsNewsAlert
{
	public long     m_ulAlertID;
	
	public long     m_ulAddTime;
	public long     m_ulUserID;
	public long     m_ulMatchNum;
	public String   m_strPlace;
	public String   m_strDepartment;
	public String   m_strProvince;
	public String   m_strCity;
	public String   m_strDistrict;	
	public String   m_strType;
	
	public ImsNewsAlert()
	{
		m_strPlace = "";
		m_strDepartment = "";
		m_strProvince = "";
		m_strCity = "";
		m_strDistrict = "";
		m_strType = "";
	}
}

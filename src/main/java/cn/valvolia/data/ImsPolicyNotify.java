/*
 * Public-field record of one policy notice; ImsPolicyNotifyComparator sorts these by start time,
 * then end time.
 */
package cn.valvolia.data;

public class ImsPolicyNotify {
	public long m_ulNoticeID;
	/**
	 * Created up front, so it is non-null on construction.
	 */
	public ImsPolicy m_imsPolicy = new ImsPolicy();
	public String m_szUrl;
	public String m_szNotice;
	public String m_szType;
	public String m_szDepartment;
	public String m_szPlace;
	public long m_ulStartTime;
	public long m_ulEndTime;
	public String m_szRemark;
	public String m_szProvince;
	public String m_szCity;
	public String m_szDistrict;

}

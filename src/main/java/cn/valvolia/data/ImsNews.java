/*
 * Plain record of six longs and twelve Strings plus a nested comment record, which the constructor
 * creates so it is never null on a new instance; the other fields start at 0 or null.
 */
package cn.valvolia.data;

public class ImsNews {
	public long	m_ulNewsID;
	public long	m_ulWebNewsID;
	public long	m_ulDate;
	public long	m_ulReadDate;
	public long	m_ulViewCount;
	public long	m_ulCommentCount;
	public String	m_szTitle;
	public String	m_szContent;
	public String	m_szIndustry;
	public String	m_szProvince;
	public String	m_szCity;
	public String	m_szDepartment;
	public String	m_szDistrict;
	public String	m_szType;
	public String	m_szField;
	public String	m_szPic;
	public String	m_szPlace;
	public String	m_szScale;
	public ImsNewsComment	m_imsNewsComment;
	
	public ImsNews()
	{
		m_imsNewsComment = new ImsNewsComment();
	}
}

/*
 * Public-field record of one technology entry; every string starts empty and every counter and ID
 * starts at zero, so a new instance has no null fields.
 */
package cn.valvolia.data;

public class ImsTechnologyInfo {
	public String m_szTechnologyID="";
	public String m_szTitle="";
	public String m_szIndustry="";
	public String m_szField="";
	public String m_szKeyword="";
	public String m_szType="";
	public String m_szSubtype="";
	public String m_szBrief="";
    public long m_ulCreateTime=0;
    public long m_ulRecommend=0;
    public long m_ulViewCount=0;
		public long m_ulUserID=0;
	public String m_szPic="";
	public String m_szOther="";


}

/*
 * Plain record of four long fields, one char flag and sixteen Strings, all public and set directly
 * by callers.
 */
package cn.valvolia.data;

public class ImsCorpInfo
{
	public long   m_ulCorpID;
	public long   m_ulUserID;
	public long   m_ulRegTime;
	/**
	 * A char, so until assigned it holds the zero character rather than a printable letter.
	 */
	public char   m_ucHighTech;
	public long   m_ulEmployee;	
	public String m_strCorpName;
	public String m_strContactName;
	public String m_strMobile;
	public String m_strTelephone;
	public String m_strProvince;
	public String m_strCity;
	public String m_strRegion;	
	public String m_strRegAddress;
	/**
	 * Kept as text, not as a number.
	 */
	public String m_strRegCapital;
	public String m_strZipCode;
	public String m_strIntro;
	public String m_strTechField;
	public String m_strProduct;
	public String m_strEmail;
	public String m_strScope;
	public String m_strIndustry;
}

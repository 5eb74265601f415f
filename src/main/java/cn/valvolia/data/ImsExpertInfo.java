/*
 * Plain record with two long IDs and fourteen String fields; nothing is initialised, so the IDs
 * start at 0 and every String at null.
 */
package cn.valvolia.data;

public class ImsExpertInfo
{
	public long   m_ulExpertID;
	public long   m_ulUserID;  
	public String m_strProfessionalTitle;
	public String m_strExpertName;
	public String m_strMobile;
	public String m_strTelephone;
	public String m_strPostalCode;
	public String m_strAddress;
	public String m_strEmail;
	public String m_strField1;
	public String m_strField2;
	public String m_strFirstCompany;
	public String m_strFirstJob;
	public String m_strSecondCompany;
	public String m_strSecondJob;
	public String m_strIntro;
}

/*
 * Plain record with two long fields and six Strings; with no constructor, the longs start at 0 and
 * the Strings at null.
 */
package cn.valvolia.data;

public class ImsChuangInfo
{
	public long   m_ulChuangID;
	public String m_szChuangNumber; 
	public String m_szChuangName;
	public String m_szOrganizationName;
	public String m_szCashDate;
	public String m_szConfirmDate;
	public long   m_ulState;
	public String m_szCompanyName;
}

/*
 * Plain mutable record of public fields with no behaviour or constructor. Every value is a String
 * except two long counts, so times, dates and distances are kept as text.
 */
package cn.valvolia.data;

public class ImsCar
{
	public String m_szPlanID;
	public String m_szPlanCreateTime;
	public String m_szPlanCancelTime;
	public String m_szPlanEndTime;
	public String m_szPlanStartDate;
	public String m_szPlanDays;
	public String m_szPlanStartPlace;
	public String m_szPlanEndPlace;
	public String m_szPlanRemark;
	public String m_szPlanStatus;
	/**
	 * One of only two numeric fields; it defaults to 0 when unset.
	 */
	public long  m_ulPlanPersons;	
	public String m_szPlanDriver;
	public String m_szPlanEnder;
	public String m_szCarNumber;
	public String m_szCarID;
	public String m_szCarType;
	public long  m_ulCarPersons;	
	public String m_szDriverID;
	public String m_szCarDriverName;
	/**
	 * Held as a String despite its prefix, unlike the two long fields.
	 */
	public String m_ulDriverPhoneNum;	
	public String m_szEndKilometer;	
	public String m_szCarDriverReqTimes;
	public String m_szStartKilometer;
	public String m_szCarStartPlace;
}

/*
 * Public-field record of one alert linking a user ID to a policy ID.
 */
package cn.valvolia.data;

public class ImsPolicyAlert{
	public long m_ulID;
	public long m_ulUserID;
	public long m_ulPolicyID;
	public String m_szTitle;
	public long m_ulMatchNum;
	public long m_ulAddTime;
}

/*
 * Holds a policy's numeric ID and title; ImsPolicyNotify embeds one per notice.
 */
package cn.valvolia.data;

public class ImsPolicy {
	public long m_ulPolicyID;
	public String m_szTitle;
}

/*
 * Orders list items newest first by the time of whichever nested record m_szType selects.
 */
package cn.valvolia.data;

import java.util.Comparator;

public class ImsMessageItemComparator implements Comparator<ImsMessageItem>
{
	public int compare(ImsMessageItem obj1, ImsMessageItem obj2) 
	{		
		long ullhs = 0;
		long ulrhs = 0;
		// An item whose type matches none of the three keeps time 0 and sorts after any item with
		// a positive time; a null type throws on equals.
		if (obj1.m_szType.equals("user"))
		{
			ullhs = obj1.m_imsMessage.m_ulTime;
		}
		else if (obj1.m_szType.equals("group"))
		{
			ullhs = obj1.m_imsGroupMessageItem.m_ulTime;
		}
		else if (obj1.m_szType.equals("sys"))
		{
			ullhs = obj1.m_imsSysNotify.m_ulTime;
		}
		if (obj2.m_szType.equals("user"))
		{
			ulrhs = obj2.m_imsMessage.m_ulTime;
		}
		else if (obj2.m_szType.equals("group"))
		{
			ulrhs = obj2.m_imsGroupMessageItem.m_ulTime;
		}
		else if (obj2.m_szType.equals("sys"))
		{
			ulrhs = obj2.m_imsSysNotify.m_ulTime;
		}	
		// 按时间倒序
		return (int) (ulrhs - ullhs);
	}
}

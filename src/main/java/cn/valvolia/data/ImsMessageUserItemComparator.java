/*
 * Sorts messages newest first; every branch returns obj2's time minus obj1's, so a message with
 * time 0 follows any message with a positive time.
 */
package cn.valvolia.data;

import java.util.Comparator;

public class ImsMessageUserItemComparator implements Comparator<ImsMessage>
{
	public int compare(ImsMessage obj1, ImsMessage obj2) 
	{
		// Example: obj1 at 0 and obj2 at 50 give 50, so obj1 goes after obj2.
		if (obj2.m_ulTime > 0 && obj1.m_ulTime > 0)
		{
			return (int) (obj2.m_ulTime - obj1.m_ulTime);
		}
		else if (obj2.m_ulTime > 0 && obj1.m_ulTime == 0)
		{
			return (int) (obj2.m_ulTime - obj1.m_ulTime);
		}
		else if (obj2.m_ulTime == 0 && obj1.m_ulTime > 0)
		{
			return (int) (obj2.m_ulTime - obj1.m_ulTime);
		}
		else
		{
			return (int) (obj2.m_ulTime - obj1.m_ulTime);
		}
	}
}

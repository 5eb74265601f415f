/*
 * Sorts meeting tickets newest first: compare returns -1 when the left ticket has the larger
 * m_ulAddTime, so later additions come before earlier ones.
 */
package cn.valvolia.meeting;

import cn.valvolia.data.ImsMeetingTicket;

import java.util.Comparator;

/**********************************************************************************
	Description   : 会议按照添加时间排序
***********************************************************************************/
public class ImsMeetingTicketComparator implements Comparator<ImsMeetingTicket> 
{
	public int compare(ImsMeetingTicket lhs, ImsMeetingTicket rhs) 
	{
		return (lhs.m_ulAddTime == rhs.m_ulAddTime ? 0 : (lhs.m_ulAddTime < rhs.m_ulAddTime ? 1 : -1));
	}
}

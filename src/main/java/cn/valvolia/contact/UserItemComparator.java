/*
 * Sorts user list items by ascending status level, treating a level of zero specially, and breaks
 * ties with case-sensitive user name order.
 */
package cn.valvolia.contact;

import cn.valvolia.data.ImsUserItem;

import java.util.Comparator;

public class UserItemComparator implements Comparator<ImsUserItem> {

	// status 0 sorts as 4; equal status falls back to user name
	@Override
	public int compare(ImsUserItem lhs, ImsUserItem rhs) {
		// e.g. statuses 1, 0 and 5 compare as 1, 4 and 5, so status 0 sorts between 3 and 5.
		short UserLevelLhs = lhs.m_ImsUserInfo.m_usStatus == 0 ? 4 : (short)lhs.m_ImsUserInfo.m_usStatus;
		short UserLevelRhs = rhs.m_ImsUserInfo.m_usStatus == 0 ? 4 : (short)rhs.m_ImsUserInfo.m_usStatus;
		
		return (UserLevelLhs == UserLevelRhs) ? lhs.m_ImsUserInfo.m_szUserName.compareTo(rhs.m_ImsUserInfo.m_szUserName) : (UserLevelLhs - UserLevelRhs);		
	}

}

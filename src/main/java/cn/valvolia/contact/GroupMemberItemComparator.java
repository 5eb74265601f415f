/*
 * Orders group members by online status, treating status 0 as 4 so those members sort last, and
 * then by user name.
 */
package cn.valvolia.contact;

import cn.valvolia.data.ImsGroupMemberItem;

import java.util.Comparator;

public class GroupMemberItemComparator implements Comparator<ImsGroupMemberItem> {

	@Override
	public int compare(ImsGroupMemberItem lhs, ImsGroupMemberItem rhs) {
		short lstatus;
		if (lhs.m_imsUserInfo.m_usStatus == 0) {
			lstatus = 4;
		} else {
			lstatus = lhs.m_imsUserInfo.m_usStatus;
		}
		short rstatus;
		if (rhs.m_imsUserInfo.m_usStatus == 0) {
			rstatus = 4;
		} else {
			rstatus = rhs.m_imsUserInfo.m_usStatus;
		}
		// Example: statuses 1 and 0 become 1 and 4, so 1 - 4 = -3 and the left member sorts first.
		return lstatus == rstatus ? lhs.m_imsUserInfo.m_szUserName
				.compareTo(rhs.m_imsUserInfo.m_szUserName) : lstatus - rstatus;
	}
}

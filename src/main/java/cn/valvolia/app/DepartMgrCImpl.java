/*
 * Builds a department tree from server replies: the Fetch methods send XNS_DEPART requests, and
 * OnC2SReceivedPacket routes DEPART_ITEM and DEPART_MEMBER_ITEM replies into the tree rooted in
 * m_listDepartItem. InitAppData must run before any reply arrives, since the list is null until
 * then. A department or member is attached only if its parent is already in the tree, so parents
 * must arrive before children.
 */
package cn.valvolia.app;

import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsDepartMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DepartMgrCImpl {
	private List<ImsDepartItem> m_listDepartItem;
	private MyApplication m_application;
	public DepartMgrCImpl(MyApplication application)
	{
		m_application = application;
	}
	public void InitAppData()
	{
		m_listDepartItem = new ArrayList<ImsDepartItem>();
	}
	
	public List<ImsDepartItem> GetImsDepartItem()
	{
		return m_listDepartItem;
	}
	
	public void FetchDepartItem(long ulDepartID)
	{
		// Both the from and to UID are the local user's ID.
		CmdPacket outPacket = new CmdPacket("XNS_DEPART", "FETCH_DEPART_ITEM", m_application.m_IMCImpl.GetLocalUserID(), m_application.m_IMCImpl.GetLocalUserID());
		outPacket.PutAttribUL("departid", ulDepartID);
		
		m_application.SendCmdPacket(outPacket);
	}
	
	public void FetchDepartMemberItem(long ulDepartID)
	{
		CmdPacket outPacket = new CmdPacket("XNS_DEPART", "FETCH_DEPART_MEMBER_ITEM", m_application.m_IMCImpl.GetLocalUserID(), m_application.m_IMCImpl.GetLocalUserID());
		outPacket.PutAttribUL("departid", ulDepartID);
		
		m_application.SendCmdPacket(outPacket);
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_DEPART"))
		{
			if(szCmd.equals("DEPART_ITEM"))
			{
				OnDepartItem(InCmdPacket);
			}
			else if(szCmd.equals("DEPART_MEMBER_ITEM"))
			{
				OnDepartMemberItem(InCmdPacket);
			}
		}
	}
	
	private void OnDepartItem(CmdPacket InCmdPacket)
	{
		ImsDepartItem imsDepartItem = new ImsDepartItem();
		
		PopCmdPakcetToImsDepartItem(InCmdPacket, imsDepartItem);
		// Parent ID 0 marks a root department; a missing parentid attribute also reads as 0.
		if(imsDepartItem.m_ulParentID == 0)
		{
			m_listDepartItem.add(imsDepartItem);
		}
		else
		{
			ImsDepartItem parentDepart = GetDepartItem(m_listDepartItem, imsDepartItem.m_ulParentID);
			// An item whose parent is not yet in the tree is dropped, not queued. Example: a
			// parent at level 1 gives the child level 2.
			if(parentDepart != null)
			{
				imsDepartItem.m_ulLevel = parentDepart.m_ulLevel + 1;
				parentDepart.m_listChildDepart.add(imsDepartItem);
			}
		}
	}
	
	private void OnDepartMemberItem(CmdPacket InCmdPacket)
	{
		ImsDepartMember imsDepartMember = new ImsDepartMember();
		
		PopCmdPakcetToImsDepartMember(InCmdPacket, imsDepartMember);
		// Members attach to the department named by their departid, one level below it; unknown
		// departments drop the member.
		ImsDepartItem parentDepart = GetDepartItem(m_listDepartItem, imsDepartMember.m_ulDepartID);
		if(parentDepart != null)
		{
			imsDepartMember.m_ulLevel = parentDepart.m_ulLevel+1;
			parentDepart.m_listChildMember.add(imsDepartMember);
		}
	}
	
	/**
	 * Depth-first search through the given list and every nested child list; returns the first
	 * match or null.
	 */
	private ImsDepartItem GetDepartItem(List<ImsDepartItem> listDepartItem, long ulDepartID)
	{
		ImsDepartItem departItem = null;
		for(Iterator <ImsDepartItem> iterator = listDepartItem.iterator(); iterator.hasNext(); )
		{
			departItem = iterator.next();
			if(departItem.m_ulDepartID == ulDepartID)
			{
				return departItem;
			}
			
			if(departItem.m_listChildDepart.size() > 0)
			{
				ImsDepartItem departFound = GetDepartItem(departItem.m_listChildDepart, ulDepartID);
				if(departFound != null)
				{
					return departFound;
				}
			}
		}
		return null;
	}
	
	public void PopCmdPakcetToImsDepartItem(CmdPacket InCmdPacket, ImsDepartItem imsDepartItem)
	{
		imsDepartItem.m_ulDepartID = InCmdPacket.GetAttribUL("departid");
		imsDepartItem.m_szDepartName = InCmdPacket.GetAttrib("departname");
		imsDepartItem.m_ulParentID = InCmdPacket.GetAttribUL("parentid");
	}
	
	public void PopCmdPakcetToImsDepartMember(CmdPacket InCmdPacket, ImsDepartMember imsDepartMember)
	{
		imsDepartMember.m_ulDepartID = InCmdPacket.GetAttribUL("departid");
		// The member's user fields are filled by m_IMCImpl from the same packet.
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, imsDepartMember.m_ImsUserInfo);
	}
}

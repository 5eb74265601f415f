/*
 * Tree node in which each item keeps lists of child items and member entries, plus a depth level
 * and an expand flag.
 */
package cn.valvolia.data;

import java.util.ArrayList;
import java.util.List;

public class ImsDepartItem
{
	public long   m_ulDepartID;
	public long   m_ulParentID;
	public long   m_ulLevel;
	public String m_szDepartName;	
	public List<ImsDepartItem>  m_listChildDepart;
	public List<ImsDepartMember>   m_listChildMember; 
	public boolean m_bExpand;
	/**
	 * The lists start empty rather than null, so callers can add children and iterate at once; a
	 * new node is collapsed at level 0.
	 */
	public ImsDepartItem() 
	{
		m_listChildDepart   = new ArrayList<ImsDepartItem>();
		m_listChildMember = new ArrayList<ImsDepartMember>();
		m_bExpand = false;
		m_ulLevel = 0;
	}
}

/*
 * Plain record of eight long fields and two Strings, with no constructor or behaviour; all values
 * start at 0 or null.
 */
package cn.valvolia.data;

public class ImsFileItem
{
	public long m_ulFileID;
	public long m_ulUserID;
	public long m_ulParentID;
	public long m_ulFileType;
	public long m_ulFileLength;
	public long m_ulMotifyTime;
	public String m_szFileName;
	public String m_szUserName;
	public long m_ulGroupID;
	public long m_ulMemberID;
}

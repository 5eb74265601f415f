/*
 * Plain record of thirteen public String fields with no behaviour or constructor, so every field
 * starts as null until a caller assigns it.
 */
package cn.valvolia.data;

public class ImsChuangNotice
{                        
	public String m_strJGPID; 
	/**
	 * Flags such as this one are held as text, not as booleans.
	 */
	public String m_strIsPop;
	public String m_strTableName;
	public String m_strTableKey;
	public String m_strTableKeyValue;
	public String m_strMark;
	public String m_strMarkKey;
	public String m_strIsCheck;
	public String m_strCreateTime;
	public String m_strQYPID;
	public String m_strPopInfo;
	public String m_strPopURL;
	public String m_strPopTitle;

}

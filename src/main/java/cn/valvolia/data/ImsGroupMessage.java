/*
 * Mutable record whose clone() builds a new instance and copies the fields one by one instead of
 * calling Object.clone(). The copy shares the String references, which is fine because Strings
 * cannot change. It leaves the ByteBuffer payload null and does not copy m_szUID, so a clone
 * carries only the text, times and counters.
 */
package cn.valvolia.data;

import java.nio.ByteBuffer;

public class ImsGroupMessage implements Cloneable 
{	 
	@Override
	public Object clone() 
	{
		ImsGroupMessage imsGroupMessageClone = new ImsGroupMessage();
		imsGroupMessageClone.m_ulGroupID = m_ulGroupID;
		imsGroupMessageClone.m_ulFromUserID = m_ulFromUserID;	
		imsGroupMessageClone.m_szFromUserName = m_szFromUserName;
		imsGroupMessageClone.m_szLinkName = m_szLinkName; 
		imsGroupMessageClone.m_ulTime = m_ulTime;	
		imsGroupMessageClone.m_szMessage = m_szMessage;	
		imsGroupMessageClone.m_ulFontSize = m_ulFontSize;
		imsGroupMessageClone.m_ulFontColor = m_ulFontColor;
		imsGroupMessageClone.m_ulFontFlag = m_ulFontFlag;
		imsGroupMessageClone.m_szFontFace = m_szFontFace;
		imsGroupMessageClone.m_ulAudioCount = m_ulAudioCount;	
		imsGroupMessageClone.m_ulBmpCount = m_ulBmpCount;
		imsGroupMessageClone.m_ulRowID = m_ulRowID;
		// Set to null explicitly so the clone never points at the original's buffer or its
		// position; a caller that needs the bytes must attach its own.
		imsGroupMessageClone.m_data = null;
		return imsGroupMessageClone;
	}
	
	public long m_ulGroupID;
	public long m_ulFromUserID;	
	public String m_szFromUserName;
	public String m_szLinkName; 
	public long m_ulTime;	
	public String m_szMessage;	
	public long m_ulFontSize;
	public long m_ulFontColor;
	public long m_ulFontFlag;
	public String m_szFontFace;
	public long m_ulAudioCount;
	public ByteBuffer m_data;
	public long m_ulBmpCount;
	public long m_ulRowID;
	/**
	 * Not copied by clone(), so it is null on any copy.
	 */
	public String m_szUID;
}

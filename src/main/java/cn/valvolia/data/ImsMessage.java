/*
 * Mutable message record with a hand-written clone() that copies the scalar fields and String
 * references into a new instance. The ByteBuffer payload is left null on the copy and m_szUID is
 * not copied, so a clone holds the text, time and counters but no attached bytes.
 */
package cn.valvolia.data;

import java.nio.ByteBuffer;

public class ImsMessage implements Cloneable
{
	@Override
	public Object clone() 
	{
		ImsMessage imsMessageClone = new ImsMessage();
		imsMessageClone.m_ulToUserID = m_ulToUserID;
		imsMessageClone.m_ulFromUserID = m_ulFromUserID;	
		imsMessageClone.m_ulTime = m_ulTime;	
		imsMessageClone.m_szMessage = m_szMessage;	
		imsMessageClone.m_ulFontSize = m_ulFontSize;
		imsMessageClone.m_ulFontColor = m_ulFontColor;
		imsMessageClone.m_ulFontFlag = m_ulFontFlag;
		imsMessageClone.m_szFontFace = m_szFontFace;
		imsMessageClone.m_ulAudioCount = m_ulAudioCount;	
		imsMessageClone.m_ulBmpCount = m_ulBmpCount;
		imsMessageClone.m_ulRowID = m_ulRowID;
		// Cleared so the clone shares no buffer, or buffer position, with the original.
		imsMessageClone.m_data = null;
		return imsMessageClone;
	}
	public long m_ulToUserID;
	public long m_ulFromUserID;	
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
	public String m_szUID;
}

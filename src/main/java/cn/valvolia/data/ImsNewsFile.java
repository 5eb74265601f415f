/*
 * Plain record of five longs and three Strings with no constructor; the longs start at 0 and the
 * Strings at null.
 */
package cn.valvolia.data;

public class ImsNewsFile
{
	public long     m_ulFileID;
	public long     m_ulNewsID;
	
	public long     m_ulForward;
	public long     m_ulDownload;
	public long     m_ulFileLength;
	public String   m_strFileName;
	public String   m_strFileUrl;
	public String   m_strFilePath;
}

/*
 * Downloads a group chat bitmap in chunks into a temporary ".tp.data" file, then renames it to its
 * final name. Resume opens the file for appending and requests the chunk at the current offset.
 * RecvData appends each reply, advances the offset, and either requests the next chunk or
 * finishes. While paused, no new request is sent and buffered bytes are flushed. m_ulFileLength
 * must be set before data arrives, because it decides when the download ends.
 */
package cn.valvolia.contact;

import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.GroupMgrCImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupBmpDownloadSession {
	public long m_ulFileLength = 0;
	public int m_nDoneLength = 0;
	public String m_szFileName;
	
	private String m_szXNS;
	private boolean m_bIsPause = true;
	private static final String PATTERN = "^(\\d+)-(\\d+)-(\\d+)-(\\d+)-(\\d+).bmp$";
	private static final int MAX_DATA_SIZE = 1024 * 4;
	private File m_fileDownload;
	private BufferedOutputStream m_bufferedOS;
	private GroupMgrCImpl m_groupMgr;
	private long m_ulGroupID;
	private long m_ulFromUserID;
	private long m_ulToUserID;
	private long m_ulTime;
	private long m_ulBmpIndex;
	
	public GroupBmpDownloadSession(GroupMgrCImpl groupMgr, String szFileName) {
		m_groupMgr = groupMgr;
		m_szXNS = "XNS_GROUP";
		m_szFileName = szFileName;
		// File name: groupid-fromuser-touser-time-index.bmp
		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(szFileName);
		// On a non-matching name every ID keeps its default of 0, and requests carry those zeros.
		if (m.matches()) {
			m_ulGroupID = Long.parseLong(m.group(1));
			m_ulFromUserID = Long.parseLong(m.group(2));
			m_ulToUserID = Long.parseLong(m.group(3));
			m_ulTime = Long.parseLong(m.group(4));
			m_ulBmpIndex = Long.parseLong(m.group(5));
		}
	}
	
	public boolean IsPause() {
		return m_bIsPause;
	}
	
	public void Start() {
		// Forcing the paused state makes Resume do its setup and send a request even when Start is
		// called on a running session.
		m_bIsPause = true;
		Resume();
	}
	
	public void Pause() {
		m_bIsPause = true;
	}
	
	public void Resume() {
		if (m_bIsPause) {
			m_bIsPause = false;
			if (m_fileDownload == null) {
				m_fileDownload = new File(CMTool.PIC_DIR, m_szFileName + ".tp.data");
			}
			try {
				if (m_bufferedOS == null) {
					// Append mode keeps bytes written before a pause, so the file length stays
					// equal to m_nDoneLength.
					m_bufferedOS = new BufferedOutputStream(new FileOutputStream(m_fileDownload, true));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				m_bIsPause = true;
				return;
			}
			ContinueToGetData();
		}
	}
	
	public void ContinueToGetData() {
		if (!m_bIsPause) {
			// Request the next chunk: offset and length
			ByteBuffer bb = ByteBuffer.allocate(8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(m_nDoneLength);
			bb.putInt(MAX_DATA_SIZE);
			SendData(bb);
		}
		else {
			try {
				m_bufferedOS.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void RecvData(ByteBuffer bb) {
		bb.flip();
		bb.limit(bb.capacity());
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// array() returns the whole backing array, so the buffer's capacity, not its position,
		// sets how many bytes are written and counted.
		byte[] data = bb.array();
		
		WriteDataToFile(data);
		m_nDoneLength += data.length;
		// With m_ulFileLength 10000, chunks of 4096, 4096 and 1808 reach 10000, which triggers
		// Finish.
		if (m_nDoneLength < m_ulFileLength) {
			ContinueToGetData();
		}
		else {
			Finish();
		}
	}
	
	private void SendData(ByteBuffer bb) {
		CmdPacket outPacket = new CmdPacket(m_szXNS, "MESSAGE_BMP", m_ulFromUserID, m_ulToUserID);
		outPacket.PutAttribUL("groupid", m_ulGroupID);
		outPacket.PutAttribUL("time", m_ulTime);
		outPacket.PutAttribUL("number", m_ulBmpIndex);
		outPacket.PutAttribDT(bb);
		m_groupMgr.SendCmdPacket(outPacket);
	}
	
	private void WriteDataToFile(byte[] data) {
		try {
			m_bufferedOS.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void Finish() {
		try {
			m_bufferedOS.flush();
			m_bufferedOS.close();
			File fileDone = new File(CMTool.PIC_DIR, m_szFileName);
			m_fileDownload.renameTo(fileDone);
			m_groupMgr.GetBmpDownloadSessionList().remove(this);
			// Informs the application through an internal packet with zero user IDs.
			CmdPacket innerPacket = new CmdPacket("USER_CHAT_ACTIVITY", "BMP_DOWNLOAD_FINISH", 0, 0);
			m_groupMgr.GetApplication().OnC2SReceivedPacket(innerPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

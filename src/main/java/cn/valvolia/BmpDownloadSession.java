/*
 * Downloads one picture file in chunks of 4096 bytes by sending request packets through IMCImpl
 * and appending each reply to a temporary ".tp.data" file under CMTool.PIC_DIR. Start or Resume
 * opens that file in append mode and sends the first request. Each RecvData writes the reply,
 * advances m_nDoneLength, and then either asks for the next chunk or finishes. Pause only stops
 * further requests. Finish renames the temporary file to the real name, removes the session from
 * the manager's list and dispatches a BMP_DOWNLOAD_FINISH packet to the application.
 */
package cn.valvolia;

import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IMCImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 断点下载
 */
public class BmpDownloadSession {
	// 枚举
	private static final int MAX_DATA_SIZE = 4096;
	/**
	 * Parses names of the form from-to-time-index.bmp. The four numbers fill the user IDs, time
	 * and index sent with every request, and stay 0 when the name does not match.
	 */
	private static final String PATTERN = "^(\\d+)-(\\d+)-(\\d+)-(\\d+).bmp$";
	// 变量
	private IMCImpl m_imMgr;
	private String m_szXNS;
	public String m_szFileName;
	/**
	 * Must be set by the caller before data arrives; if it is left at 0, the first reply already
	 * passes the finish check.
	 */
	public long m_ulFileLength = 0;
	public int m_nDoneLength = 0;
	private boolean m_bIsPause = true;

	private File m_fileDownload;
	private BufferedOutputStream m_bufferedOS;

	private long m_ulFromUserID;
	private long m_ulToUserID;
	private long m_ulTime;
	private long m_ulBmpIndex;

	// 构造函数
	public BmpDownloadSession(IMCImpl imMgr, String szFileName) {
		m_imMgr = imMgr;
		m_szXNS = "XNS_IM";
		m_szFileName = szFileName;

		Pattern p = Pattern.compile(PATTERN);
		Matcher m = p.matcher(szFileName);
		if (m.matches()) {
			m_ulFromUserID = Long.parseLong(m.group(1));
			m_ulToUserID = Long.parseLong(m.group(2));
			m_ulTime = Long.parseLong(m.group(3));
			m_ulBmpIndex = Long.parseLong(m.group(4));
		}
	}

	// 是否暂停
	public boolean IsPause() {
		return m_bIsPause;
	}

	// 开始继续
	public void Start() {
		// Forcing the paused flag makes Resume run its body even on a session that is already
		// running.
		m_bIsPause = true;
		Resume();
	}

	// 暂停
	public void Pause() {
		m_bIsPause = true;
	}

	// 继续
	public void Resume() {
		if (m_bIsPause) {
			m_bIsPause = false;
			if (m_fileDownload == null) {
				m_fileDownload = new File(CMTool.PIC_DIR, m_szFileName
						+ ".tp.data");
			}
			try {
				if (m_bufferedOS == null) {
					m_bufferedOS = new BufferedOutputStream(
							new FileOutputStream(m_fileDownload, true));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			ContinueToGetData();
		}
	}

	// 继续发包
	public void ContinueToGetData() {
		if (!m_bIsPause) {
			// Request body is a little-endian offset followed by the chunk size; for example,
			// after two full 4096-byte replies it asks for 4096 bytes at offset 8192.
			ByteBuffer InBuffer = ByteBuffer.allocate(8);
			InBuffer.order(ByteOrder.LITTLE_ENDIAN);

			InBuffer.putInt(m_nDoneLength);
			InBuffer.putInt(MAX_DATA_SIZE);
			SendData(InBuffer);
		} else {
			try {
				m_bufferedOS.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 接收数据
	public void RecvData(ByteBuffer buffer) {
		buffer.flip();
		// Resetting the limit to capacity means the whole backing array is written and counted,
		// not only the bytes before the old position.
		buffer.limit(buffer.capacity());
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte[] data = buffer.array();
		WriteDataToFile(data);
		m_nDoneLength += data.length;

		if (m_nDoneLength < m_ulFileLength) {
			ContinueToGetData();
		} else {
			Finish();
		}
	}

	// 发送数据
	private void SendData(ByteBuffer buffer) {
		CmdPacket outPacket = new CmdPacket(m_szXNS, "MESSAGE_BMP",
				m_ulFromUserID, m_ulToUserID);
		outPacket.PutAttribUL("time", m_ulTime);
		outPacket.PutAttribUL("number", m_ulBmpIndex);
		outPacket.PutAttribDT(buffer);
		m_imMgr.SendCmdPacket(outPacket);
	}

	// 写入数据
	private void WriteDataToFile(byte[] data) {
		try {
			m_bufferedOS.write(data);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 结束写文件
	private void Finish() {
		try {
			m_bufferedOS.flush();
			m_bufferedOS.close();
			File fileDone = new File(CMTool.PIC_DIR, m_szFileName);
			m_fileDownload.renameTo(fileDone);
			m_imMgr.GetBmpDownloadSessionList().remove(this);
			//回显消息
			CmdPacket innerPacket = new CmdPacket("USER_CHAT_ACTIVITY",
					"BMP_DOWNLOAD_FINISH", 0, 0);
			//分发至ChatActivity
			m_imMgr.GetApplication().OnC2SReceivedPacket(innerPacket);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

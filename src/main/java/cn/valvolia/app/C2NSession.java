/*
 * Runs a TCP client session for the C2N channel: it sends a handshake, waits for the matching
 * reply, and then exchanges command packets as GB2312 strings. Received bytes build up in m_buffer
 * across reads. Complete packets are decoded and handed through m_handler to the thread that
 * created the session, which calls IC2NNotify. Socket errors become an OnC2NConnectError callback
 * on that same thread. Once the handshake is accepted, the session announces itself with a
 * MOBILECONNECT packet.
 */
package cn.valvolia.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class C2NSession extends TCPClient
{
	private IC2NNotify m_rNotify;
	
	private Charset m_charset;
	private ByteBuffer m_buffer;
	
	public C2NSession(IC2NNotify rNotify, String hostIp, int hostPort)
	{
		super(hostIp, hostPort);
		m_rNotify = rNotify;
		m_charset = Charset.forName("gb2312");
		m_buffer = ByteBuffer.allocate(4096);
		// A limit of 0 marks the buffer as empty in read mode, so the first compact() in
		// onReceivedData keeps nothing.
		m_buffer.limit(0);
	}
	
	/** 发送消息包 */
	public void SendCmdPacket(CmdPacket OutCmdPacket)
	{
		//发送消息包
		byte[] bytePacket = OutCmdPacket.GetString().getBytes(m_charset);
		// In the frame, the outer length 5+n covers the inner length int, the n text bytes and a
		// zero terminator; for example, 10 text bytes give a 19-byte buffer with ints 15 and 11.
		ByteBuffer buffer = ByteBuffer.allocate(9 + bytePacket.length);
		buffer.putInt(5 + bytePacket.length);
		buffer.putInt(1 + bytePacket.length);
		buffer.put(bytePacket);
		buffer.put((byte)0);
		sendRawData(buffer);
	}
	
	/**连接状态回调消息*/
	protected void OnC2NConnect(){
		CmdPacket OutCmdPacket = new CmdPacket("XNS_C2N", "MOBILECONNECT", 0, 0);
		SendCmdPacket(OutCmdPacket);
	}
	
	//收到消息包
	protected void OnCmdPacket(String szCmdPacket){
		// Packets are posted as what=1 messages so IC2NNotify runs on the Handler's thread, not on
		// the reading thread.
		Message msg = m_handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("packet", szCmdPacket);
		msg.setData(bundle);
		msg.what = 1;
		m_handler.sendMessage(msg);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				Bundle bundle = msg.getData();
				CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString(bundle.getString("packet"));
				m_rNotify.OnC2NReceivedPacket(InCmdPacket);
			}
			else if(msg.what == 2){
				//连接异常
				m_rNotify.OnC2NConnectError();
			}
		};
	};
	
	//消息包协议
	private int m_nIO_CONNECT_TYPE_C2N = 100;
	private boolean m_bValidate = false;
	
	protected boolean onHandleConnect(SocketChannel sc){
		if (sc.isConnected())
		{
			//创建链接
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.putInt(m_nIO_CONNECT_TYPE_C2N);
			buffer.putInt(0);
			sendRawData(buffer);
			return true;
		}
		return false;
	}
	
	protected boolean onReceivedData(SocketChannel sc){
		try {
			// compact() moves unread bytes left from a partial frame to the front, so the new read
			// appends after them.
			m_buffer.compact();
			int nPos = 0;
			int nRead = sc.read(m_buffer);
			if(nRead < 0){
				return false;
			}
			if(nRead == 0){
				m_buffer.flip();
			}else{
				m_buffer.flip();
				m_buffer.position(nPos);
				if(m_bValidate){
					// 连接状态验证成功，可以开始收包
					while(m_buffer.remaining() > 4){
						int nPacketLen = m_buffer.getInt();
						if(nPacketLen == 1){
							// 空包
							m_buffer.get();
							if(m_buffer.hasRemaining() == false){
								m_buffer.clear();
								m_buffer.limit(0);
								return true;
							}
						}else if(nPacketLen > m_buffer.remaining()){
							// 不够长
							m_buffer.position(m_buffer.position() - 4);
							return true;
						}else{
							// 正常包
							int nDataLen = m_buffer.getInt();
							int nLimit = m_buffer.limit();
							m_buffer.limit(m_buffer.position() + nDataLen);
							ByteBuffer dataBuffer = ByteBuffer.allocate(nDataLen);
							dataBuffer.put(m_buffer);
							dataBuffer.flip();
							
							OnCmdPacket(m_charset.decode(dataBuffer).toString());
							m_buffer.limit(nLimit);
							
							if(m_buffer.hasRemaining() == false){
								m_buffer.clear();
								m_buffer.limit(0);
								return true;
							}
						}
					}
				}else{
					// 等待连接状态验证
					if(m_buffer.limit() >= 8){
						int nType = m_buffer.getInt();
						int nLen = m_buffer.getInt();
						if(nType == m_nIO_CONNECT_TYPE_C2N && nLen == 0){
							m_bValidate = true;
							m_buffer.clear();
							m_buffer.limit(0);
							
							OnC2NConnect();
						}else{
							return false;
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	protected boolean onHandleError(Exception e){
		Message msg = m_handler.obtainMessage();
		msg.what = 2;
		m_handler.sendMessage(msg);
		return false;
	}
}

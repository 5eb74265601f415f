/*
 * Frames CmdPackets over a TCPClient connection and parses the incoming byte stream back into
 * packets for an IC2SNotify. On connect it sends an 8-byte validation request; the first reply
 * must echo that type before later data is read as length-prefixed packets. onReceivedData posts
 * each packet's text and attribute bytes as a message, and the Handler rebuilds the CmdPacket and
 * calls the notifier on the thread whose Looper it was bound to. Text is encoded and decoded as
 * GB2312.
 */
package cn.valvolia.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class EMMTC2SRouter extends TCPClient{

	private IC2SNotify m_rNotify;
	private ByteBuffer m_buffer;
	private Charset m_charset;
	/**
	 * False until the validation reply is read; picks handshake or packet parsing in
	 * onReceivedData.
	 */
	private boolean m_bValidate = false;
	private int m_nIO_C4C2S_CONNECTION = 0;
	public EMMTC2SRouter(IC2SNotify rNotify,String hostIp,int hostPort)
	{
		super(hostIp,hostPort);
		m_rNotify = rNotify;
		m_charset = Charset.forName("gb2312");
		// Kept in read mode between calls; limit 0 means empty, so the first compact keeps
		// nothing.
		m_buffer = ByteBuffer.allocate(80960);
		m_buffer.limit(0);
	}
	public void SendCmdPacket(CmdPacket OutCmdPacket)
	{
		byte[] bytePacket = OutCmdPacket.GetString().getBytes(m_charset);
		
		int ulPacketLen;
		ByteBuffer byteAttribData = OutCmdPacket.GetAttribDT();
		
		// Frame: 4-byte total length, a 0 byte, 4-byte text length (text+1), the text, a 0
		// terminator, then attribute bytes. The 6 covers the 0 byte, text length and terminator;
		// the leading length is not counted in itself. Example: 10 text bytes and no data give
		// length 16 in a 20-byte buffer.
		ulPacketLen = bytePacket.length + 6;
		ulPacketLen += (byteAttribData==null?0:byteAttribData.remaining());
		
		ByteBuffer buffer = ByteBuffer.allocate(ulPacketLen + 4);
		buffer.putInt(ulPacketLen);
		buffer.put((byte)0);
		
		buffer.putInt(bytePacket.length + 1);
		buffer.put(bytePacket);
		buffer.put((byte)0);
	
		if(byteAttribData != null)
		{
			buffer.put(byteAttribData);
		}
		
		sendRawData(buffer);
	}
	
	public void AsynSendCmdPacket(CmdPacket OutCmdPacket)
	{
		byte[] bytePacket = OutCmdPacket.GetString().getBytes(m_charset);
		
		int ulPacketLen;
		ByteBuffer byteAttribData = OutCmdPacket.GetAttribDT();
		
		ulPacketLen = bytePacket.length + 6;
		ulPacketLen += (byteAttribData==null?0:byteAttribData.remaining());
		
		ByteBuffer buffer = ByteBuffer.allocate(ulPacketLen + 4);
		buffer.putInt(ulPacketLen);
		buffer.put((byte)0);
		
		buffer.putInt(bytePacket.length + 1);
		buffer.put(bytePacket);
		buffer.put((byte)0);
	
		if(byteAttribData != null)
		{
			buffer.put(byteAttribData);
		}
		
		// Same framing as SendCmdPacket, but the buffer goes to a newly started AsynSendThread.
		new AsynSendThread(buffer,this).start();
	}
	
	protected void OnC2SConnect(String szVersion)
	{
		m_rNotify.OnC2SConnect(szVersion);
	}
	
	protected void OnCmdPacket(String szCmdPacket)
	{
		Message msg = m_handler.obtainMessage();  
        Bundle bundle = new Bundle();  
        bundle.putString("packet", szCmdPacket);  
        bundle.putByteArray("data", null);
        msg.setData(bundle);
        msg.what = 1;
        m_handler.sendMessage(msg);
	}
	
	protected void OnCmdPacket(String szCmdPacket,ByteBuffer bfAttribData)
	{		
		Message msg = m_handler.obtainMessage();  
        Bundle bundle = new Bundle();    
        bundle.putString("packet", szCmdPacket);  
        // The array holds exactly the attribute bytes, since that buffer was allocated to their
        // size.
        bundle.putByteArray("data", bfAttribData.array());
        msg.setData(bundle);
        msg.what = 1;
        m_handler.sendMessage(msg);
	}
	
	@Override
	protected boolean onHandleConnect(SocketChannel sc)
	{
		boolean bResult = false;
		if( sc.isConnected())
		{
			// validate connection.
			ByteBuffer buffer = ByteBuffer.allocate(8);
			// Validation request: the connection type, then a zero length.
			buffer.putInt(m_nIO_C4C2S_CONNECTION);
			buffer.putInt(0);
			
			sendRawData(buffer);
			
			bResult = true;
		}
		return bResult;
	}
	
	@Override
	protected boolean onReceivedData(SocketChannel sc)
	{
		boolean bResult = false;
		
		try{
			// Moves bytes left unparsed by the last call to the front so new data appends after
			// them; this is how a partial frame survives.
			m_buffer.compact();
			int nPos = 0;
			
			int nRead = sc.read(m_buffer);
			// A negative count means end of stream.
			if(nRead < 0)
				return false;
			
			if(nRead == 0){
				m_buffer.flip();
				bResult = true;
			}
			else
			{
				m_buffer.flip();
				m_buffer.position(nPos);
				
				if(m_bValidate)
				{
					while(m_buffer.remaining() > 4)
					{
						// This length excludes its own 4 bytes and covers a 4-byte text length,
						// the text and any attribute bytes. Example: length 30 with text length 12
						// leaves 14 attribute bytes.
						int nPacketLen = m_buffer.getInt();
						
						// A length of 1 covers a single byte, which is skipped with no packet
						// delivered.
						if(nPacketLen == 1){
							m_buffer.get();
							
							if(!m_buffer.hasRemaining()){
								m_buffer.clear();
								m_buffer.limit(0);
								break;
							}
						}
						else if(nPacketLen <= m_buffer.remaining()){
							if(nPacketLen < 4)
								return false;
							
							int nDataLen = m_buffer.getInt();
							
							if(nDataLen < 0 || nDataLen > nPacketLen - 4)
								return false;
							
							int nLimit = m_buffer.limit();
							// Narrowing the limit makes the bulk put copy only this frame's text;
							// the limit is restored once the frame is done.
							m_buffer.limit(m_buffer.position() + nDataLen);
							
							ByteBuffer bfPacket = ByteBuffer.allocate(nDataLen);
							bfPacket.put(m_buffer);
							bfPacket.flip();
							
							String szCmdPacket = m_charset.decode( bfPacket).toString();
							
							if(nPacketLen - nDataLen > 4)
							{
								m_buffer.limit(m_buffer.position() + nPacketLen - nDataLen - 4);
								ByteBuffer bfAttribData = ByteBuffer.allocate(m_buffer.remaining());
								bfAttribData.put(m_buffer);
								bfAttribData.flip();
								
								
								OnCmdPacket(szCmdPacket,bfAttribData);
							}
							else{
								OnCmdPacket(szCmdPacket);
							}
							
							m_buffer.limit(nLimit);
							
							if(!m_buffer.hasRemaining()){
								m_buffer.clear();
								m_buffer.limit(0);
								break;
							}
						}
						else{
							// Incomplete frame: rewind over the length so a later read can finish
							// it.
							m_buffer.position(m_buffer.position() - 4);
							break;
						}
					}
				}
				else
				{
					// Handshake reply: type, a nonzero length, then a version string with its own
					// 4-byte length; bytes after it wait for the next read.
					if(m_buffer.limit()>= 8)
					{
						int nType = m_buffer.getInt();
						int nLen = m_buffer.getInt();
						
						if(nType != m_nIO_C4C2S_CONNECTION ||  nLen == 0)
							return false;
						
						m_bValidate = true;
						
						nLen = m_buffer.getInt();
						
						if(nLen < 0 || nLen > m_buffer.remaining())
							return false;
						
						int nLimit = m_buffer.limit();
						m_buffer.limit(m_buffer.position() + nLen);
						
						ByteBuffer bfVersion = ByteBuffer.allocate(nLen);
						bfVersion.put(m_buffer);
						bfVersion.flip();
						
						String szVersion = m_charset.decode( bfVersion).toString();
						
						OnC2SConnect(szVersion);
						
						m_buffer.limit(nLimit);
							
						if(!m_buffer.hasRemaining()){
							m_buffer.clear();
							m_buffer.limit(0);
						}
					}
				}
				bResult = true;
			}
		}
		catch(Exception e)
		{
			
		}
		// Any exception during the read or parsing is swallowed and leaves this false.
		return bResult;
	}
	
	@Override
	protected boolean onHandleError(Exception e)
	{
		Message msg = m_handler.obtainMessage();  
        // Errors are posted as message 2 so the notifier hears of them on the Handler's thread.
        msg.what = 2;
        m_handler.sendMessage(msg);
		return false;
	}
	
	/**
	 * The no-argument Handler binds to the thread that creates this object; message 1 carries a
	 * packet, message 2 an error.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg) 
	    {
		  super.handleMessage(msg);
		  
		  if(msg.what == 1)
		  {
			  //获取消息队列中的信息
		      Bundle bundle = msg.getData();
		      CmdPacket InCmdPacket = new CmdPacket();
		      // The text is parsed into a fresh packet here, on the Handler's thread rather than
		      // the network thread.
		      InCmdPacket.SetString(bundle.getString("packet"));
		      byte[] temp = bundle.getByteArray("data");
		      
		      if(temp != null)
		    	  InCmdPacket.PutAttribDT(ByteBuffer.wrap(temp));
		      
			  m_rNotify.OnC2SReceivedPacket(InCmdPacket);
		  }
		  else  if(msg.what == 2)
		  {
			  m_rNotify.OnC2SConnectError();
		  }
	    }
	};
	
}

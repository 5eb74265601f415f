/*
 * A non-blocking TCP client where connect() starts a background thread running run(). That thread
 * opens a SocketChannel, registers it with a Selector and loops until interrupted. Subclasses
 * supply onHandleConnect for the completed connection, onReceivedData for each readable event and
 * onHandleError for exceptions, and a false return from the first two ends the loop. The send
 * methods write from the caller's thread and need run() to have opened the channel first.
 */
package cn.valvolia.app;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

public abstract class TCPClient implements Runnable {
    protected SocketChannel m_socketChannel;
    protected Selector m_selector;
    protected Thread m_thread;
    protected String m_hostIp;
    protected int m_hostPort;

    /**
     * 构造函数，必须带上服务器IP与端口号。开发者使用此客户端时必须实现抽象类里的方法
     * @param hostIp 服务器IP
     * @param hostPort 服务器端口号
     */
    public TCPClient(String hostIp,int hostPort) {
        m_hostIp=hostIp;
        m_hostPort=hostPort;
    }
    /**
     * 处理异常
     */
    protected abstract boolean onHandleError(Exception e);
    /**
     * 解析socket传来的粘包数据
     */
    protected abstract boolean onReceivedData(SocketChannel channel);
    /**
     * 连接建立后的处理
     */
    protected abstract boolean onHandleConnect(SocketChannel connectedChannel);
    /**
     * 连接函数，供客户端使用
     */
    public void connect() {
        // A repeated call stops the earlier loop and channel before starting a fresh thread.
        if(m_thread!=null) close();
        try {
            m_thread= new Thread(this);
            m_thread.start();
        } catch (Exception e) {
            onHandleError(e);
        }
    }
    /**
     * 关闭函数，供客户端使用
     */
    public void close(){
        if(m_thread!=null){
            try {
                // Interrupting wakes the blocked select and trips the loop's isInterrupted check.
                // join then waits for run() to return before the channel is closed.
                m_thread.interrupt();
                m_thread.join();
            } catch (InterruptedException e) { }
            try {
                m_socketChannel.close();
            } catch (IOException e) { }
            m_selector=null;
            m_socketChannel = null;
            m_selector=null;
            m_thread=null;
            m_hostIp=null;
            m_hostPort=0;
        }
    }
    /**
     * 发送数据，供客户端使用
     */
    public void sendRawData(ByteBuffer data){
        try {
            data=data.order(null);
            ((Buffer) data).flip();
            //分包数据内容
            byte[] array=data.array();
            // The buffer must be in write mode with an accessible backing array. flip turns the
            // written byte count into the limit, and array() fails for direct or read-only
            // buffers.
            int end=data.limit();
            for (int i = 0; i < end; i=i+4096) {
                // Sends slices of at most 4096 bytes and loops until each one is fully written.
                // For example, limit 10000 gives slices 0–4096, 4096–8192 and 8192–10000 (1808
                // bytes).
                ByteBuffer middle=ByteBuffer.wrap(array,i,(i+4096)<end?4096:(end-i));
                while (middle.hasRemaining()) {
                    m_socketChannel.write(middle);
                }
            }
        } catch (Exception e) {
            onHandleError(e);
        }
    }
    /**
     * 异步发送数据，供客户端使用
     */
    public void AsynsendRawData(ByteBuffer data){
        try {
            // A single non-blocking write may send only part of the buffer, and the unsent bytes
            // stay between data's position and limit.
            m_socketChannel.write(data);
        } catch (Exception e) {
            onHandleError(e);
        }
    }
    /**
     * 运行函数，用于轮询监听服务器与客户端变化，请勿用于除线程模式以外的工作方式
     */
    @Override
    public void run() {
        try {
            m_socketChannel=SocketChannel.open();
            m_socketChannel.configureBlocking(false);
            m_selector=Selector.open();
            m_socketChannel.register(m_selector, SelectionKey.OP_CONNECT);
            //连接服务器
            m_socketChannel.connect(new InetSocketAddress(m_hostIp, m_hostPort));
            while(!m_thread.isInterrupted()){
                // select waits at most 3 s, so the interruption check runs at least that often
                // even without traffic.
                m_selector.select(1000*3);//等待3000ms
                Set<SelectionKey> selectionKeys = m_selector.selectedKeys();
                for (SelectionKey selectionKey : selectionKeys) {
                    if (selectionKey.isConnectable()) {
                        // 客户端channel connect 到服务器
                        SocketChannel channel = (SocketChannel) selectionKey.channel();
                        // 非阻塞 connect 要确定已经建立连接调用 finishConnect()
                        if(m_socketChannel.finishConnect()==false||!this.onHandleConnect(channel)) {
                            return;
                        }else{
                            selectionKey.interestOps(SelectionKey.OP_READ);
                        }
                    } else if (selectionKey.isReadable()) {
                        // 客户端channel 有数据
                        SocketChannel  channel = (SocketChannel) selectionKey.channel();
                        //解析粘包数据
                        if(!this.onReceivedData(channel)){
                            return;
                        }
                    }
                    // Handled keys must leave the selected set, or the selector reports them again
                    // on the next select.
                    m_selector.selectedKeys().remove(selectionKey);
                }
            }
        } catch (Exception e) {
            //错误处理
            onHandleError(e);
        }
    }
}

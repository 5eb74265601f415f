/*
 * Sends one buffer on its own thread by splitting its whole backing array into slices of at most
 * 4096 bytes, each passed in order to EMMTC2SRouter.AsynsendRawData; for example, 10000 bytes go
 * out as 4096, 4096 and 1808.
 */
package cn.valvolia.app;

import java.nio.ByteBuffer;

/**
 * 单独线程发送消息
 */
public class AsynSendThread extends Thread {
	private ByteBuffer buffer;
	private EMMTC2SRouter m_router;

	public AsynSendThread(ByteBuffer buffer, EMMTC2SRouter router) {
		super();
		this.buffer = buffer;
		this.m_router = router;
	}

	@Override
	public void run() {
		try {
			buffer = buffer.order(null);
			buffer.flip();
			byte[] data = buffer.array();
			int maxPackLen = 4096;
			for (int i = 0; i < data.length; i += maxPackLen) {
				ByteBuffer dataPack = ByteBuffer.wrap(data, i,
						(i + maxPackLen < data.length ? maxPackLen : data.length - i ));
				m_router.AsynsendRawData(dataPack);
			}
			Thread.sleep(5000);
		}catch (Exception e){}
	}
};

/*
 * Callbacks EMMTC2SRouter uses for connect, connect errors and packets.
 */
package cn.valvolia.app;

public interface IC2SNotify {
	void OnC2SConnect(String szVersion);
	void OnC2SConnectError();
	void OnC2SReceivedPacket(CmdPacket InCmdPacket);
}

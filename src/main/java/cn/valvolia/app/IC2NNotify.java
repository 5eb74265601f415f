/*
 * Callbacks for a C2N link's connection error and received packets.
 */
package cn.valvolia.app;

public interface IC2NNotify {
	void OnC2NConnectError();
	void OnC2NReceivedPacket(CmdPacket InCmdPacket);
}

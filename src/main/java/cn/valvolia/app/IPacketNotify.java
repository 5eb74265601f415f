/*
 * A single callback for a received CmdPacket, with no connection events.
 */
package cn.valvolia.app;

public interface IPacketNotify {
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket);
}

/*
 * Writes a CmdPacket to text with GetString, reads it into a fresh packet with SetString, and
 * checks that every header field and typed attribute comes back equal.
 */
package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A packet's text survives the wire: what GetString writes, SetString reads back. */
public class CmdPacketTest {

	@Test
	public void textReadBackGivesTheSameAttributes() {
		// The arguments come back as xns, cmd, from-UID and to-UID.
		CmdPacket out = new CmdPacket("XNS_IM", "SEND_MSG", 12, 34);
		// The value holds "<", ">", "=" and "/:<bo>" to exercise escaping.
		out.PutAttrib("msg", "a<b>=c /:<bo> d");
		out.PutAttrib("empty", "");
		out.PutAttribUL("time", 1700000000L);
		out.PutAttribUS("status", (short) 3);
		out.PutAttribBL("flag", true);
		out.PutAttribBL("off", false);
		String wire = out.GetString();
		// Each attribute is written as <name=value>, and ">" inside a value becomes "/:}". So
		// "a<b>=c /:<bo> d" becomes "a<b/:}=c /:<bo/:} d", while "<" and "=" are left as they are.
		assertTrue(wire.contains("<msg=a<b/:}=c /:<bo/:} d>"));

		CmdPacket in = new CmdPacket();
		// The text read back ends in a NUL character, which SetString must accept.
		in.SetString(wire + "\0");
		assertEquals("XNS_IM", in.GetXns());
		assertEquals("SEND_MSG", in.GetCmd());
		assertEquals(12, in.GetFromUID());
		assertEquals(34, in.GetToUID());
		assertEquals("a<b>=c /:<bo> d", in.GetAttrib("msg"));
		assertEquals("", in.GetAttrib("empty"));
		// An absent attribute reads as "", not null.
		assertEquals("", in.GetAttrib("missing"));
		assertEquals(1700000000L, in.GetAttribUL("time"));
		// An empty value read as a number gives 0.
		assertEquals(0, in.GetAttribUL("empty"));
		assertEquals(3, in.GetAttribUS("status"));
		assertTrue(in.GetAttribBL("flag"));
		assertFalse(in.GetAttribBL("off"));
	}
}

// Stand-in for the app's IM server: one packet of the IM wire text (<name=value>...) with its optional binary attachment.
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class Pkt {
	static final Charset GB = Charset.forName("GB2312");
	final Map<String, String> attrs = new LinkedHashMap<>();
	byte[] data;

	Pkt(String xns, String cmd, long from, long to) {
		put("xns", xns).put("cmd", cmd).put("fromuid", from).put("touid", to);
	}

	private Pkt() { }

	Pkt put(String k, Object v) { attrs.put(k, String.valueOf(v)); return this; }

	/** Copies the named fields of a row (all of them when none is named); a field the row lacks is left out. */
	Pkt putAll(Map<String, String> row, String... keys) {
		if (keys.length == 0) attrs.putAll(row);
		for (String k : keys) if (row.containsKey(k)) attrs.put(k, row.get(k));
		return this;
	}

	Pkt data(byte[] d) { data = d; return this; }

	String s(String k) { String v = attrs.get(k); return v == null ? "" : v; }

	long l(String k) {
		try { return Long.parseLong(s(k).trim()); } catch (NumberFormatException e) { return 0; }
	}

	String xns() { return s("xns"); }
	String cmd() { return s("cmd"); }
	long from() { return l("fromuid"); }
	long to() { return l("touid"); }

	/** Parses the client's text: attributes follow each other, '>' inside values arrives as "/:}". */
	static Pkt parse(String text) {
		Pkt p = new Pkt();
		int pos = 0;
		while (pos < text.length() && text.charAt(pos) == '<') {
			int eq = text.indexOf('=', pos), gt = eq < 0 ? -1 : text.indexOf('>', eq);
			if (gt < 0) break;
			p.attrs.put(text.substring(pos + 1, eq), text.substring(eq + 1, gt).replace("/:}", ">"));
			pos = gt + 1;
		}
		return p;
	}

	String text() {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : attrs.entrySet())
			b.append('<').append(e.getKey()).append('=').append(e.getValue().replace(">", "/:}")).append('>');
		return b.toString();
	}

	/** Server to client framing: [4+textLen+dataLen][textLen][text][data], no flag byte. */
	byte[] frame() {
		byte[] t = text().getBytes(GB);
		int n = data == null ? 0 : data.length;
		ByteBuffer b = ByteBuffer.allocate(8 + t.length + n);
		b.putInt(4 + t.length + n).putInt(t.length).put(t);
		if (n > 0) b.put(data);
		return b.array();
	}

	@Override public String toString() { return text() + (data == null ? "" : " +" + data.length + "B"); }
}

// Stand-in for the app's servers: a minimal JSON reader for the seed file (objects, arrays, strings, numbers, literals).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) { this.s = s; }

	/** Objects become LinkedHashMaps, arrays Lists, scalars their text (numbers, true/false/null as written). */
	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.i != text.length()) throw j.err("trailing text");
		return v;
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (peek('}')) return m;
			do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (next(','));
			expect('}');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (peek(']')) return l;
			do { l.add(value()); ws(); } while (next(','));
			expect(']');
			return l;
		}
		if (c == '"') return string();
		// Any character run up to a comma, bracket or whitespace becomes a scalar, so tokens JSON
		// rejects, like yes or 1.2.3, pass as text.
		int b = i;
		while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
		if (b == i) throw err("value expected");
		return s.substring(b, i);
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"'; ) {
			if (c != '\\') { b.append(c); continue; }
			c = s.charAt(i++);
			switch (c) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Unknown escapes like \x give the bare character; JSON rejects them.
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
	private boolean peek(char c) { ws(); if (s.charAt(i) != c) return false; i++; return true; }
	private boolean next(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
	private void expect(char c) { ws(); if (i >= s.length() || s.charAt(i) != c) throw err("'" + c + "' expected"); i++; }
	private IllegalArgumentException err(String m) { return new IllegalArgumentException("seed JSON: " + m + " at " + i); }
}

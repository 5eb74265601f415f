// Stand-in for the app's servers: the shared in-memory data of all stand-in parts, loaded from stubs/server/seed.json.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Every record is a Row of text fields named as on the wire, kept in named tables: seeded ones (users,
 * friendgroups, friends, groups, members, departs, departmembers, news, newsfiles, wechat, companies)
 * and ones filled at run time (messages, leavewords, bulletins, sysmsgs, sysmsgpending, hidden,
 * feedback, qrlogins). Binary data (pictures, voice, header photos) lives in blobs. Callers that
 * combine several calls hold the lock: synchronized (state) { ... }.
 */
public final class State {
	public static final class Row extends LinkedHashMap<String, String> {
		public long l(String k) {
			try { return Long.parseLong(getOrDefault(k, "0").trim()); } catch (NumberFormatException e) { return 0; }
		}
		public Row set(String k, Object v) { put(k, String.valueOf(v)); return this; }
	}

	private final Map<String, List<Row>> tables = new HashMap<>();
	private final Map<String, byte[]> blobs = new HashMap<>();
	private final Map<String, Long> sessions = new HashMap<>();
	private final Map<Long, Consumer<Pkt>> online = new HashMap<>();
	private final Map<String, Long> m_ids = new HashMap<>();
	private long lastTime;

	@SuppressWarnings("unchecked")
	public static State load(Path seed) throws IOException {
		State st = new State();
		Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
		for (Map.Entry<String, Object> t : root.entrySet())
			for (Object o : (List<Object>) t.getValue()) {
				Row r = new Row();
				for (Map.Entry<String, Object> f : ((Map<String, Object>) o).entrySet()) r.set(f.getKey(), f.getValue());
				st.table(t.getKey()).add(r);
			}
		for (Row u : st.table("users")) u.set("status", 0);
		return st;
	}

	public synchronized List<Row> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

	/** Rows of a table whose fields equal the given key/value pairs. */
	public synchronized List<Row> all(String table, Object... kv) {
		List<Row> out = new ArrayList<>();
		next: for (Row r : table(table)) {
			for (int i = 0; i < kv.length; i += 2) if (!String.valueOf(kv[i + 1]).equals(r.get(kv[i]))) continue next;
			out.add(r);
		}
		return out;
	}

	public synchronized Row first(String table, Object... kv) {
		List<Row> l = all(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	public synchronized Row add(String table, Row r) { table(table).add(r); return r; }

	public synchronized void remove(String table, Object... kv) { table(table).removeAll(all(table, kv)); }

	/** A fresh id for the field: above every id the table has or had (from 1000 on, clear of seeded and built-in ids). */
	public synchronized long newId(String table, String key) {
		long max = m_ids.getOrDefault(table + "." + key, 999L);
		for (Row r : table(table)) max = Math.max(max, r.l(key));
		m_ids.put(table + "." + key, max + 1);
		return max + 1;
	}

	/** Server time in seconds, strictly increasing, so a time also names one message's pictures. */
	public synchronized long now() { return lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1); }

	public synchronized Row user(long id) { return first("users", "userid", id); }
	public synchronized Row userByName(String name) { return first("users", "username", name); }

	public synchronized boolean checkPassword(String name, String password) {
		Row u = userByName(name);
		return u != null && u.getOrDefault("password", "").equals(password);
	}

	/** Adds a user with the given profile fields; null when the name is taken. */
	public synchronized Row registerUser(Map<String, String> fields) {
		if (userByName(fields.get("username")) != null) return null;
		Row u = new Row();
		u.putAll(fields);
		return add("users", u.set("userid", newId("users", "userid")).set("status", 0));
	}

	public synchronized String newSession(long uid) {
		String ssid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(ssid, uid);
		return ssid;
	}

	public synchronized Row userBySession(String ssid) { Long id = sessions.get(ssid); return id == null ? null : user(id); }

	public synchronized void putBlob(String key, byte[] data) { blobs.put(key, data); }
	public synchronized byte[] blob(String key) { return blobs.get(key); }

	public synchronized void setOnline(long uid, Consumer<Pkt> out) { if (out == null) online.remove(uid); else online.put(uid, out); }
	public synchronized Consumer<Pkt> connection(long uid) { return online.get(uid); }

	/** Hands a packet to the user's live connection; false when the user is offline. */
	public synchronized boolean send(long uid, Pkt p) {
		Consumer<Pkt> c = online.get(uid);
		if (c != null) c.accept(p);
		return c != null;
	}

	/** Users who have uid in their friend list. */
	public synchronized Set<Long> watchers(long uid) {
		Set<Long> s = new LinkedHashSet<>();
		for (Row f : all("friends", "friendid", uid)) s.add(f.l("userid"));
		return s;
	}

	/** Members of the groups uid belongs to, uid left out. */
	public synchronized Set<Long> coMembers(long uid) {
		Set<Long> s = new LinkedHashSet<>();
		for (Row m : all("members", "userid", uid)) for (Row o : all("members", "groupid", m.get("groupid"))) s.add(o.l("userid"));
		s.remove(uid);
		return s;
	}
}

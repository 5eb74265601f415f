// Stand-in for the app's IM server: the XNS_IM, XNS_GROUP and XNS_DEPART commands, each worked on the shared State.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.State.Row;

/** Called with the State locked; replies go to the asking connection, everything else through State.send. */
final class ImCommands {
	private static final String IM = "XNS_IM", GRP = "XNS_GROUP", DEP = "XNS_DEPART";
	/** The user fields the client reads (no password: that goes to its owner only). */
	private static final String[] U = {"userid", "username", "nickname", "email", "gender", "telephone", "mobile", "company",
		"status", "ipinfo", "onlinedays", "onlinetoday", "version", "client"};
	private static final String[] MSG = {"msg", "fontsize", "fontcolor", "fontflag", "fontface", "audiocount", "bmpcount"};
	private static final String[] PROFILE = {"nickname", "email", "gender", "telephone", "mobile", "company"};
	private static final String[] SN = {"type", "uid", "fromuid", "fromusername", "touid", "time", "msg", "groupid"};
	private static final String[] SM = {"msgid", "title", "intro", "url", "type", "time", "senduser", "senduserid"};
	private static final String[] NEW_GROUP = {"groupheader", "groupname", "grouptype", "groupprovince", "groupcity", "grouptheme", "groupbulletin"};
	private static final String[] MEMBER_INFO = {"membername", "memberemail", "membermobile", "memberremark"};

	private final State st;
	private final Random m_random = new Random();

	ImCommands(State state) { st = state; }

	void handle(ImServer.Conn c, Pkt p) {
		long L = c.m_uid;
		String k = p.xns() + " " + p.cmd();
		if (L == 0) { if (k.equals("XNS_IM LOGIN")) login(c, p); return; }
		switch (k) {
			// ---- XNS_IM
			case "XNS_IM FETCH_GROUP_LIST":
				for (Row g : st.all("friendgroups", "userid", L)) c.send(new Pkt(IM, "GROUP_ITEM", L, L).putAll(g, "groupid", "groupname"));
				break;
			case "XNS_IM FETCH_FRIEND_LIST":
				for (Row f : st.all("friends", "userid", L)) c.send(userItem(f));
				break;
			case "XNS_IM UPDATE_USER_LOCATION":
				copy(st.user(L), p, "province", "city", "latitude", "longitude");
				break;
			case "XNS_IM FETCH_BULLETIN": popBulletin(c, L, IM, "FETCH_BULLETIN"); break;
			case "XNS_GROUP FETCH_BULLETIN": popBulletin(c, L, GRP, "BULLETIN_ITEM"); break;
			case "XNS_IM FETCH_LEAVEWORD": popLeaveWord(c, L, IM, "FETCH_LEAVEWORD"); break;
			case "XNS_GROUP GET_LEAVE_WORD": popLeaveWord(c, L, GRP, "GET_LEAVE_WORD"); break;
			case "XNS_IM FETCH_NEW_SYSMSG": {
				Row m = st.first("sysmsgs", "msgid", p.l("msgid"));
				if (m != null && Arrays.asList(m.get("recvuser").split("\\|")).contains(String.valueOf(L)))
					c.send(new Pkt(IM, "FETCH_NEW_SYSMSG", L, L).putAll(m, SM));
				break;
			}
			case "XNS_IM MESSAGE": message(L, p); break;
			case "XNS_IM MESSAGE_BMP":
				if (L == p.from() || L == p.to())
					bmp(c, p, "pic:" + p.from() + "-" + p.to() + "-" + p.l("time") + "-" + p.l("number"), new Pkt(IM, "MESSAGE_BMP", p.from(), p.to()));
				break;
			case "XNS_IM ADD_FRIEND":
				if (st.user(p.to()) != null && p.to() != L && st.first("friends", "userid", L, "friendid", p.to(), "groupid", 0) == null) {
					st.add("friendrequests", new Row().set("userid", L).set("friendid", p.to()));
					bulletin(p.to(), IM, 1, L, 0, p.s("message"));
				}
				break;
			case "XNS_IM ACCEPT_FRIEND":
			case "XNS_IM REJECT_FRIEND": {
				long r = p.to();
				if (st.first("friendrequests", "userid", r, "friendid", L) == null) break;
				st.remove("friendrequests", "userid", r, "friendid", L);
				boolean accept = p.cmd().startsWith("ACCEPT");
				if (accept) {
					c.send(userItem(befriend(L, r)));
					st.send(r, userItem(befriend(r, L)));
				}
				bulletin(r, IM, accept ? 2 : 3, L, 0, "");
				break;
			}
			case "XNS_IM ADD_TEMP_FRIEND": {
				long f = p.l("friendid");
				if (st.user(f) == null) break;
				c.send(userItem(knownOrTemp(L, f)));
				c.send(new Pkt(IM, "ADD_TEMP_FRIEND", L, L).put("friendid", f));
				break;
			}
			case "XNS_IM DELETE_FRIEND":
				st.remove("friends", "userid", L, "friendid", p.to());
				st.remove("friends", "userid", p.to(), "friendid", L);
				c.send(new Pkt(IM, "DELETE_FRIEND", L, L).put("userid", p.to()));
				st.send(p.to(), new Pkt(IM, "DELETE_FRIEND", L, p.to()).put("userid", L));
				break;
			case "XNS_IM DELETE_RECENT_FRIEND": {
				Row f = st.first("friends", "userid", L, "friendid", p.to());
				if (f != null) f.set("chattime", 0);
				c.send(new Pkt(IM, "DELETE_RECENT_FRIEND", L, L).put("friendid", p.to()));
				break;
			}
			case "XNS_IM ADD_GROUP":
			case "XNS_IM UPDATE_GROUP": {
				Row g = p.cmd().equals("ADD_GROUP")
					? st.add("friendgroups", new Row().set("userid", L).set("groupid", st.newId("friendgroups", "groupid")))
					: st.first("friendgroups", "userid", L, "groupid", p.l("groupid"));
				if (g == null) break;
				g.set("groupname", p.s("groupname"));
				c.send(new Pkt(IM, "GROUP_ITEM", L, L).putAll(g, "groupid", "groupname"));
				break;
			}
			case "XNS_IM DELETE_GROUP": {
				long g = p.l("groupid");
				if (st.first("friendgroups", "userid", L, "groupid", g) == null) break;
				st.remove("friendgroups", "userid", L, "groupid", g);
				for (Row f : st.all("friends", "userid", L, "groupid", g)) f.set("groupid", 0);
				c.send(new Pkt(IM, "DELETE_GROUP", L, L).put("groupid", g));
				break;
			}
			case "XNS_IM UPDATE_FRIEND_GROUP": {
				Row f = st.first("friends", "userid", L, "friendid", p.l("userid"));
				long g = p.l("groupid");
				if (f == null || (g > 1 && st.first("friendgroups", "userid", L, "groupid", g) == null)) break;
				f.set("groupid", g);
				c.send(new Pkt(IM, "UPDATE_FRIEND_GROUP", L, L).put("userid", p.l("userid")).put("groupid", g));
				break;
			}
			case "XNS_IM SEARCH_FRIEND": {
				String key = p.s("username");
				List<Row> found = new ArrayList<>();
				for (Row u : st.table("users"))
					if (u.l("userid") != L && !key.isEmpty() && (u.get("username").contains(key) || u.getOrDefault("nickname", "").contains(key))) found.add(u);
				page(c, L, p, found, u -> user(new Pkt(IM, "SEARCH_FRIEND", L, L), u));
				break;
			}
			case "XNS_IM FETCH_USER_BASEINFO": {
				Row u = st.user(p.l("userid"));
				if (u != null) c.send(user(new Pkt(IM, "FETCH_USER_BASEINFO", u.l("userid"), L), u));
				break;
			}
			case "XNS_IM FETCH_USER_CORPORATIONINFO": {
				Row corp = st.first("companies", "userid", p.l("userid"));
				// hightech is a UC: the character whose code is the value, as the client's PutAttribUC sends it
				if (corp != null) c.send(new Pkt(IM, "FETCH_USER_CORPORATIONINFO", L, L).putAll(corp).put("hightech", (char) corp.l("hightech")));
				break;
			}
			case "XNS_IM FETCH_ADDRESS_BOOK_FRIEND": {
				Set<String> phones = new HashSet<>();
				for (Matcher m = Pattern.compile("'([^']*)'").matcher(p.s("telephone")); m.find(); ) phones.add(m.group(1));
				for (Row u : st.table("users"))
					if (u.l("userid") != L && (phones.contains(u.get("mobile")) || phones.contains(u.get("telephone"))))
						c.send(user(new Pkt(IM, "FETCH_ADDRESS_BOOK_FRIEND", L, L), u));
				break;
			}
			case "XNS_IM FETCH_HISTORYWORD": history(c, L, p, IM, p.l("friendid"), 0); break;
			case "XNS_GROUP FETCH_HISTORYWORD":
				if (member(p.l("groupid"), L) != null) history(c, L, p, GRP, 0, p.l("groupid"));
				break;
			case "XNS_IM DELETE_HISTORYWORD":
			case "XNS_GROUP DELETE_HISTORYWORD":
				st.add("hidden", new Row().set("owner", L).set("uid", p.s("uid")));
				break;
			case "XNS_IM DELETE_ALL_HISTORYWORD":
				for (Row m : conversation(L, p.l("friendid"), p.l("groupid"), "")) st.add("hidden", new Row().set("owner", L).set("uid", m.get("uid")));
				break;
			case "XNS_IM SET_USERINFO": {
				Row u = st.user(L);
				copy(u, p, PROFILE);
				if (!p.s("password").isEmpty()) u.set("password", p.s("password"));
				Pkt out = user(new Pkt(IM, "SET_USERINFO", L, L), u);
				c.send(out);
				for (long w : st.watchers(L)) st.send(w, out);
				break;
			}
			case "XNS_IM UPDATE_USER_STATUS":
				st.user(L).set("status", p.l("status")).set("client", p.s("client"));
				presence(L);
				break;
			case "XNS_IM SET_HEADER_PHOTO": {
				if (p.data == null) break;
				st.putBlob("header:" + L, p.data);
				st.user(L).set("headerphoto", p.l("headerphoto"));
				Pkt out = new Pkt(IM, "GET_HEADER_PHOTO", L, L).put("headerphoto", p.l("headerphoto")).data(p.data);
				c.send(out);
				Set<Long> seers = st.watchers(L);
				seers.addAll(st.coMembers(L));
				for (long w : seers) st.send(w, out);
				break;
			}
			case "XNS_IM SET_PICTURE":
				st.user(L).set("userheader", p.l("userheader"));
				c.send(new Pkt(IM, "SET_PICTURE", L, L).put("userheader", p.l("userheader")));
				break;
			case "XNS_IM SEND_SYS_MSG": sysMsg(L, p); break;
			case "XNS_IM ADD_USER_FEEDBACK":
				copy(st.add("feedback", new Row().set("userid", L).set("time", secs())), p, "product", "feedback", "email", "platform");
				break;
			case "XNS_IM SCAN_QR_CODE_LOGIN":
				if (st.checkPassword(p.s("username"), p.s("password")))
					st.add("qrlogins", new Row().set("toserverid", p.s("toserverid")).set("tosessionid", p.l("tosessionid"))
						.set("userid", st.userByName(p.s("username")).get("userid")).set("time", secs()));
				break;
			case "XNS_IM FETCH_NEWS": viewed(c, L, "news", "newsid", p.l("newsid"), "FETCH_NEWS"); break;
			case "XNS_IM FETCH_WEB_NEWS": viewed(c, L, "news", "web_newsid", p.l("web_newsid"), "FETCH_WEB_NEWS"); break;
			case "XNS_IM FETCH_WECHAT_NEWS": viewed(c, L, "wechat", "newsid", p.l("newsid"), "FETCH_WECHAT_NEWS"); break;
			case "XNS_IM FETCH_NEWS_FILE":
				for (Row f : st.all("newsfiles", "newsid", p.l("newsid"))) c.send(new Pkt(IM, "FETCH_NEWS_FILE", L, L).putAll(f));
				break;
			case "XNS_IM FETCH_WECHAT_NEWS_LIST":
				for (Row w : st.table("wechat")) c.send(new Pkt(IM, "FETCH_WECHAT_NEWS_LIST", L, L).putAll(w));
				break;
			case "XNS_IM SHAKE_NEWS": {
				List<Row> near = new ArrayList<>();
				for (Row n : st.table("news"))
					if (n.getOrDefault("province", "").equals(p.s("province")) || n.getOrDefault("city", "").equals(p.s("city"))) near.add(n);
				if (near.isEmpty()) near = st.table("news");
				if (!near.isEmpty()) c.send(new Pkt(IM, "SHAKE_NEWS", L, L).putAll(near.get(m_random.nextInt(near.size()))));
				break;
			}
			// ---- XNS_GROUP
			case "XNS_GROUP FETCH_GROUP_LIST":
				for (Row m : st.all("members", "userid", L)) sendGroup(L, m.l("groupid"));
				break;
			case "XNS_GROUP GROUP_MSG": groupMessage(L, p); break;
			case "XNS_GROUP MESSAGE_BMP":
				if (member(p.l("groupid"), L) != null)
					bmp(c, p, "gpic:" + p.l("groupid") + "-" + p.from() + "-" + p.l("time") + "-" + p.l("number"),
						new Pkt(GRP, "MESSAGE_BMP", p.from(), p.to()).put("groupid", p.l("groupid")));
				break;
			case "XNS_GROUP ADD_GROUP": {
				Row g = copy(st.add("groups", new Row().set("groupid", st.newId("groups", "groupid"))), p, NEW_GROUP)
					.set("groupcreator", L).set("groupusername", nick(L)).set("grouptime", secs()).set("groupmode", 0)
					.set("groupfilespace", 0).set("groupfileused", 0);
				addMember(g.l("groupid"), L, "creator");
				sendGroup(L, g.l("groupid"));
				break;
			}
			case "XNS_GROUP SEARCH_GROUP": {
				List<Row> found = new ArrayList<>();
				for (Row g : st.table("groups")) if (g.get("groupname").contains(p.s("groupname"))) found.add(g);
				page(c, L, p, found, g -> new Pkt(GRP, "SEARCH_GROUP", L, L).putAll(g));
				break;
			}
			case "XNS_GROUP FETCH_GROUP_RANK": {
				List<Row> rank = new ArrayList<>(st.table("groups"));
				rank.sort(Comparator.comparingInt((Row g) -> -st.all("members", "groupid", g.get("groupid")).size()));
				page(c, L, p, rank, g -> new Pkt(GRP, "FETCH_GROUP_RANK", L, L).putAll(g));
				break;
			}
			case "XNS_GROUP FETCH_GROUP_BASEINFO": {
				Row g = st.first("groups", "groupid", p.l("groupid"));
				if (g != null) c.send(new Pkt(GRP, "FETCH_GROUP_BASEINFO", L, L).putAll(g));
				break;
			}
			case "XNS_GROUP APPLY_JOIN_GROUP": {
				Row g = st.first("groups", "groupid", p.l("groupid"));
				if (g == null || member(g.l("groupid"), L) != null) break;
				st.add("joinrequests", new Row().set("groupid", g.get("groupid")).set("userid", L));
				bulletin(g.l("groupcreator"), GRP, 4, L, g.l("groupid"), p.s("msg"));
				break;
			}
			case "XNS_GROUP ACCEPT_JOIN_GROUP":
			case "XNS_GROUP REJECT_JOIN_GROUP": {
				long g = p.l("groupid"), a = p.to();
				if (!manages(g, L) || st.first("joinrequests", "groupid", g, "userid", a) == null) break;
				st.remove("joinrequests", "groupid", g, "userid", a);
				boolean accept = p.cmd().startsWith("ACCEPT");
				if (accept && member(g, a) == null) join(g, a);
				bulletin(a, GRP, accept ? 2 : 3, L, g, st.first("groups", "groupid", g).get("groupname"));
				break;
			}
			case "XNS_GROUP INVITE_GROUP_MEMBER": {
				long g = p.l("groupid"), f = p.to();
				if (member(g, L) == null || st.user(f) == null || member(g, f) != null) break;
				st.add("invitations", new Row().set("groupid", g).set("userid", f).set("inviter", L));
				bulletin(f, GRP, 5, L, g, st.first("groups", "groupid", g).get("groupname"));
				break;
			}
			case "XNS_GROUP ACCEPT_INVITE_GROUP":
			case "XNS_GROUP REJECT_INVITE_GROUP": {
				long g = p.l("groupid");
				if (st.first("invitations", "groupid", g, "userid", L) == null) break;
				st.remove("invitations", "groupid", g, "userid", L);
				if (p.cmd().startsWith("ACCEPT") && member(g, L) == null && st.first("groups", "groupid", g) != null) join(g, L);
				break;
			}
			case "XNS_GROUP SET_MEMBER_TYPE": {
				long g = p.l("groupid");
				Row m = member(g, p.l("memberid"));
				String type = p.s("membertype");
				if (!"creator".equals(role(g, L)) || m == null || m.get("membertype").equals("creator") || !(type.equals("manager") || type.equals("normal"))) break;
				m.set("membertype", type);
				toMembers(g, new Pkt(GRP, "SET_MEMBER_TYPE", L, L).put("groupid", g).put("memberid", p.l("memberid")).put("membertype", type));
				break;
			}
			case "XNS_GROUP SET_MEMBER_INFO": {
				Row m = member(p.l("groupid"), L);
				if (m == null) break;
				copy(m, p, MEMBER_INFO);
				toMembers(m.l("groupid"), memberItem(m));
				break;
			}
			case "XNS_GROUP DELETE_GROUP_MEMBER": {
				long g = p.l("groupid"), who = p.l("memberid");
				String role = role(g, who);
				if (role == null || role.equals("creator") || !manages(g, L) || (role.equals("manager") && !"creator".equals(role(g, L)))) break;
				Pkt out = new Pkt(GRP, "DELETE_GROUP_MEMBER", L, L).put("groupid", g).put("memberid", who);
				toMembers(g, out);
				st.remove("members", "groupid", g, "userid", who);
				break;
			}
			case "XNS_GROUP EXIT_GROUP": {
				long g = p.l("groupid");
				String role = role(g, L);
				if (role == null || role.equals("creator")) break;
				toMembers(g, new Pkt(GRP, "EXIT_GROUP", L, L).put("groupid", g));
				st.remove("members", "groupid", g, "userid", L);
				break;
			}
			case "XNS_GROUP DELETE_GROUP": {
				long g = p.l("groupid");
				if (!"creator".equals(role(g, L))) break;
				toMembers(g, new Pkt(GRP, "DELETE_GROUP", L, L).put("groupid", g));
				for (String t : new String[] {"members", "groups", "joinrequests", "invitations"}) st.remove(t, "groupid", g);
				break;
			}
			case "XNS_GROUP DELETE_RECENT_GROUP": {
				Row m = member(p.l("groupid"), L);
				if (m != null) m.set("memberchattime", 0);
				c.send(new Pkt(GRP, "DELETE_RECENT_GROUP", L, L).put("groupid", p.l("groupid")));
				break;
			}
			// ---- XNS_DEPART
			case "XNS_DEPART FETCH_DEPART_ROOT":
				for (Row d : st.all("departs", "parentid", 0)) c.send(new Pkt(DEP, "DEPART_ITEM", L, L).putAll(d));
				break;
			case "XNS_DEPART FETCH_DEPART_ITEM": subtree(c, L, p.l("departid")); break;
			case "XNS_DEPART FETCH_DEPART_MEMBER_ITEM":
				for (Row m : st.all("departmembers", "departid", p.l("departid"))) {
					Row u = st.user(m.l("userid"));
					if (u != null) c.send(user(new Pkt(DEP, "DEPART_MEMBER_ITEM", L, L), u).put("departid", m.get("departid")));
				}
				break;
			default:
				System.err.println("standin IM: no such command " + k);
		}
	}

	// ---- login and presence

	private void login(ImServer.Conn c, Pkt p) {
		Row u = st.userByName(p.s("username"));
		if (u == null || !st.checkPassword(p.s("username"), p.s("userpass"))) {
			c.send(new Pkt(IM, "LOGIN", 0, 0).put("ret", u == null ? 3 : 1));
			return;
		}
		long uid = u.l("userid");
		c.m_uid = uid;
		u.set("status", 1).set("client", p.s("client")).set("version", p.s("version"));
		st.setOnline(uid, c.m_sink);
		c.send(user(new Pkt(IM, "LOCAL_USER_INFO", uid, uid), u).put("password", u.get("password")));
		c.send(new Pkt(IM, "LOGIN", uid, uid).put("ret", 0));
		c.send(new Pkt(IM, "LOGIN_SESSION", uid, uid).put("session", st.newSession(uid)));
		presence(uid);
		List<Row> pending = st.all("sysmsgpending", "userid", uid);
		st.remove("sysmsgpending", "userid", uid);
		if (!pending.isEmpty()) c.send(sysMsgNotice(uid, pending));
	}

	void offline(ImServer.Conn c) {
		if (c.m_uid == 0 || st.connection(c.m_uid) != c.m_sink) return;
		st.setOnline(c.m_uid, null);
		st.user(c.m_uid).set("status", 0);
		presence(c.m_uid);
	}

	/** A user's status to the user, to those who have the user as friend, and to the user's fellow group members. */
	private void presence(long uid) {
		Row u = st.user(uid);
		Pkt im = new Pkt(IM, "UPDATE_USER_STATUS", uid, uid).put("status", u.get("status")).put("client", u.getOrDefault("client", ""));
		st.send(uid, im);
		for (long w : st.watchers(uid)) st.send(w, im);
		Pkt grp = new Pkt(GRP, "UPDATE_MEMBER_STATUS", uid, uid).put("status", u.get("status"));
		for (long m : st.coMembers(uid)) st.send(m, grp);
	}

	// ---- friends, notices

	private Pkt user(Pkt p, Row u) { return p.putAll(u, U); }

	private Pkt userItem(Row friend) {
		long owner = friend.l("userid");
		return user(new Pkt(IM, "USER_ITEM", owner, owner), st.user(friend.l("friendid")))
			.put("groupid", friend.l("groupid")).put("chattime", friend.l("chattime"));
	}

	/** The owner's friend row for f, made a temporary one (group 1) when f is not in the list yet. */
	private Row knownOrTemp(long owner, long f) {
		Row r = st.first("friends", "userid", owner, "friendid", f);
		return r != null ? r : st.add("friends", new Row().set("userid", owner).set("friendid", f).set("groupid", 1).set("chattime", 0));
	}

	private Row befriend(long owner, long f) {
		Row r = knownOrTemp(owner, f);
		if (r.l("groupid") == 1) r.set("groupid", 0);
		return r;
	}

	private String nick(long uid) { Row u = st.user(uid); return u == null ? "" : u.getOrDefault("nickname", u.get("username")); }

	/** A friend (XNS_IM) or group (XNS_GROUP) notice waiting for its owner, who is told at once when online. */
	private void bulletin(long owner, String xns, int type, long from, long groupid, String msg) {
		st.add("bulletins", new Row().set("owner", owner).set("xns", xns).set("type", type).set("uid", st.newId("bulletins", "uid"))
			.set("fromuid", from).set("fromusername", nick(from)).set("touid", owner).set("time", secs()).set("msg", msg).set("groupid", groupid));
		st.send(owner, new Pkt(xns, "HAS_BULLETIN", from, owner));
	}

	/** One item per request; nothing at all once the list is empty, which ends the client's chain. */
	private void popBulletin(ImServer.Conn c, long L, String xns, String cmd) {
		Row b = st.first("bulletins", "owner", L, "xns", xns);
		if (b == null) return;
		st.table("bulletins").remove(b);
		c.send(new Pkt(xns, cmd, L, L).putAll(b, SN));
	}

	private void popLeaveWord(ImServer.Conn c, long L, String xns, String cmd) {
		Row w = st.first("leavewords", "owner", L, "xns", xns);
		if (w == null) return;
		st.table("leavewords").remove(w);
		c.send(msgPkt(xns, cmd, st.first("messages", "uid", w.get("uid"))));
	}

	private void sysMsg(long L, Pkt p) {
		Row m = copy(st.add("sysmsgs", new Row().set("msgid", st.newId("sysmsgs", "msgid"))), p, "title", "intro", "url", "type", "time", "senduser")
			.set("senduserid", L).set("recvuser", p.s("recvuser"));
		for (String id : p.s("recvuser").split("\\|")) {
			Row u = id.matches("\\d+") ? st.user(Long.parseLong(id)) : null;
			if (u == null) continue;
			Row pending = new Row().set("userid", id).set("msgid", m.get("msgid"));
			if (!st.send(u.l("userid"), sysMsgNotice(u.l("userid"), List.of(pending)))) st.add("sysmsgpending", pending);
		}
	}

	private Pkt sysMsgNotice(long uid, List<Row> pending) {
		Pkt p = new Pkt(IM, "FETCH_SYSMSG", uid, uid).put("count", pending.size());
		for (int i = 0; i < pending.size(); i++) p.put("msgid" + i, pending.get(i).get("msgid"));
		return p;
	}

	// ---- messages

	private Pkt msgPkt(String xns, String cmd, Row m) {
		Pkt p = new Pkt(xns, cmd, m.l("fromuid"), m.l("touid")).putAll(m);
		return m.l("audiocount") > 0 ? p.data(st.blob("audio:" + m.get("uid"))) : p;
	}

	private Row newMessage(long from, long to, long group, Pkt p) {
		Row m = new Row().set("uid", st.newId("messages", "uid")).set("fromuid", from).set("touid", to).set("groupid", group).set("time", st.now());
		copy(m, p, MSG);
		if (p.data != null) {
			if (m.l("audiocount") > 0) st.putBlob("audio:" + m.get("uid"), p.data);
			else if (m.get("msg").contains("/:<bo"))
				st.putBlob((group == 0 ? "pic:" : "gpic:" + group + "-") + from + "-" + (group == 0 ? to + "-" : "") + m.get("time") + "-0", p.data);
		}
		return st.add("messages", m);
	}

	private void message(long L, Pkt p) {
		long to = p.to();
		if (st.user(to) == null || to == L) return;
		Row m = newMessage(L, to, 0, p);
		knownOrTemp(L, to).set("chattime", m.get("time"));
		Row seen = st.first("friends", "userid", to, "friendid", L);
		Row mine = knownOrTemp(to, L).set("chattime", m.get("time"));
		if (seen == null) st.send(to, userItem(mine));
		if (!st.send(to, msgPkt(IM, "MESSAGE", m))) st.add("leavewords", new Row().set("owner", to).set("uid", m.get("uid")).set("xns", IM));
	}

	private void groupMessage(long L, Pkt p) {
		long g = p.l("groupid");
		if (member(g, L) == null) return;
		Row m = newMessage(L, 0, g, p).set("username", nick(L)).set("linkname", st.user(L).get("username"));
		for (Row mem : st.all("members", "groupid", g)) {
			mem.set("memberchattime", m.get("time"));
			long uid = mem.l("userid");
			if (uid != L && !st.send(uid, msgPkt(GRP, "GROUP_MSG", m)))
				st.add("leavewords", new Row().set("owner", uid).set("uid", m.get("uid")).set("xns", GRP));
		}
	}

	/** Serves a kept picture in chunks: the request's attachment is a little-endian offset and size. */
	private void bmp(ImServer.Conn c, Pkt p, String key, Pkt out) {
		byte[] pic = st.blob(key);
		if (pic == null || p.data == null || p.data.length < 8) return;
		ByteBuffer b = ByteBuffer.wrap(p.data).order(ByteOrder.LITTLE_ENDIAN);
		int off = b.getInt(), n = Math.min(b.getInt(), 4096);
		if (off < 0 || off >= pic.length || n <= 0) return;
		c.send(out.put("time", p.l("time")).put("number", p.l("number")).put("length", pic.length)
			.data(Arrays.copyOfRange(pic, off, Math.min(pic.length, off + n))));
	}

	/** Messages of a 1:1 conversation (friend) or a group not deleted by the owner, newest first. */
	private List<Row> conversation(long L, long friend, long group, String key) {
		Set<String> hidden = new HashSet<>();
		for (Row h : st.all("hidden", "owner", L)) hidden.add(h.get("uid"));
		List<Row> out = new ArrayList<>();
		for (Row m : st.table("messages")) {
			boolean in = group != 0 ? m.l("groupid") == group
				: m.l("groupid") == 0 && (m.l("fromuid") == L && m.l("touid") == friend || m.l("fromuid") == friend && m.l("touid") == L);
			if (in && !hidden.contains(m.get("uid")) && m.get("msg").contains(key)) out.add(0, m);
		}
		return out;
	}

	private void history(ImServer.Conn c, long L, Pkt p, String xns, long friend, long group) {
		List<Row> all = conversation(L, friend, group, p.s("key"));
		int from = (int) Math.min(p.l("startrow"), all.size()), to = (int) Math.min(from + p.l("rowcount"), all.size());
		for (Row m : all.subList(from, to)) c.send(msgPkt(xns, "FETCH_HISTORYWORD", m));
		c.send(new Pkt(xns, "FETCH_HISTORYWORD_END", L, L).put("count", all.size()));
	}

	// ---- groups, departments, lists

	private Row member(long g, long uid) { return st.first("members", "groupid", g, "userid", uid); }
	private String role(long g, long uid) { Row m = member(g, uid); return m == null ? null : m.get("membertype"); }
	private boolean manages(long g, long uid) { String r = role(g, uid); return "creator".equals(r) || "manager".equals(r); }

	private Row addMember(long g, long uid) { return addMember(g, uid, "normal"); }

	private Row addMember(long g, long uid, String type) {
		return st.add("members", new Row().set("groupid", g).set("userid", uid).set("membertype", type).set("membername", nick(uid))
			.set("memberemail", "").set("membermobile", "").set("memberremark", "").set("memberchattime", 0));
	}

	private Pkt memberItem(Row m) {
		return user(new Pkt(GRP, "GROUP_MEMBER_ITEM", m.l("userid"), m.l("userid")), st.user(m.l("userid"))).putAll(m);
	}

	private void toMembers(long g, Pkt p) { for (Row m : st.all("members", "groupid", g)) st.send(m.l("userid"), p); }

	/** The group and all its members, to one user. */
	private void sendGroup(long uid, long g) {
		st.send(uid, new Pkt(GRP, "GROUP_ITEM", uid, uid).putAll(st.first("groups", "groupid", g)));
		for (Row m : st.all("members", "groupid", g)) st.send(uid, memberItem(m));
	}

	private void join(long g, long uid) {
		Pkt item = memberItem(addMember(g, uid));
		for (Row m : st.all("members", "groupid", g)) if (m.l("userid") != uid) st.send(m.l("userid"), item);
		sendGroup(uid, g);
	}

	private void subtree(ImServer.Conn c, long L, long parent) {
		for (Row d : st.all("departs", "parentid", parent)) {
			c.send(new Pkt(DEP, "DEPART_ITEM", L, L).putAll(d));
			subtree(c, L, d.l("departid"));
		}
	}

	private void viewed(ImServer.Conn c, long L, String table, String key, long id, String cmd) {
		Row r = st.first(table, key, id);
		if (r == null) return;
		r.set("viewcount", r.l("viewcount") + 1);
		c.send(new Pkt(IM, cmd, L, L).putAll(r));
	}

	/** One packet per row of the asked page; "ret=empty" once the rows run out. */
	private void page(ImServer.Conn c, long L, Pkt p, List<Row> rows, Function<Row, Pkt> f) {
		int from = (int) Math.min(p.l("startrow"), rows.size()), count = (int) p.l("rowcount");
		List<Row> pg = rows.subList(from, Math.min(from + count, rows.size()));
		for (Row r : pg) c.send(f.apply(r));
		if (pg.size() < count) c.send(new Pkt(p.xns(), p.cmd(), L, L).put("ret", "empty"));
	}

	/** The packet's fields that it carries, into the row. */
	private static Row copy(Row r, Pkt p, String... keys) {
		for (String k : keys) if (p.attrs.containsKey(k)) r.set(k, p.s(k));
		return r;
	}

	private static long secs() { return System.currentTimeMillis() / 1000; }
}

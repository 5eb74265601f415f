// Stand-in for the app's REST server (CTPRESTful/app/v1/ on api.service.example:8060): JSON arrays of IM packet texts.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.State.Row;

/**
 * Tables: news (shared with the IM server) + newscomments, favorites, meetings, tickets, servicers,
 * experts, policynotices; groups come from the IM tables. Paged lists end with a ret=empty packet
 * once they run out. A request's ssid is the session LOGIN_SESSION gave (State.userBySession).
 * POST favorite answers a JSON object on purpose: the client reads its text from the parse error.
 * GET login also hands over the user's meeting tickets: the app keeps them (IMCImpl) for its meeting screens.
 * Tickets are approved as soon as they are submitted (sign-up or edit).
 */
final class Rest implements Http.Handler {
	static final String BASE = "/CTPRESTful/app/v1/";
	private static final String IM = "XNS_IM";
	private static final String[] U = {"userid", "username", "nickname", "email", "gender", "telephone", "mobile", "company",
		"status", "ipinfo", "onlinedays", "onlinetoday", "version", "client"};
	private static final String[] TICKET_IN = {"name", "mobile", "email", "other"};
	private final State st;
	private final Path m_images;

	Rest(State st, Path images) { this.st = st; m_images = images; }

	@Override public Http.Res handle(Http.Req r) throws Exception {
		if (!r.path.startsWith(BASE)) return Http.NOT_FOUND;
		String path = r.path.substring(BASE.length()), key = r.method + " " + path.replaceAll("/\\d+$", "/{id}");
		long id = path.matches(".*/\\d+$") ? Long.parseLong(path.substring(path.lastIndexOf('/') + 1)) : 0;
		if (key.equals("GET image")) {
			Path f = m_images.resolve(r.q("url").replaceFirst("^/+", "")).normalize();
			return f.startsWith(m_images) && Files.isRegularFile(f) ? new Http.Res(200, Sites.type(f), Files.readAllBytes(f)) : Http.NOT_FOUND;
		}
		Row me = st.userBySession(r.q("ssid"));
		List<String> out = new ArrayList<>();
		synchronized (st) {
			switch (key) {
				case "GET news/topnews":
					page(out, r, "FETCH_NEWS_LIST", news(r, "type", "industry", "field", "scale", "topnews"), this::news); break;
				case "GET news/typenews": {
					List<Row> l = news(r);
					// "type" is the dialog's subscription scope (e.g. 订阅省级及中央资讯): the region fields the client sends with it already say the level
					l.removeIf(n -> !n.getOrDefault("type", "").equals(r.q("newstype")));
					page(out, r, "FETCH_TYPE_NEWS_LIST", l, this::news);
					break;
				}
				case "GET news/search": {
					List<Row> l = news(r);
					l.removeIf(n -> !(n.get("title") + " " + n.get("content")).contains(r.q("key")));
					page(out, r, "FETCH_NEWS_LIST", l, this::news);
					break;
				}
				case "GET news/shake": {
					List<Row> l = news(r, "province", "city");
					out.add((l.isEmpty() ? pkt("SHAKE_NEWS").put("ret", "empty") : news(pkt("SHAKE_NEWS"), l.get(ThreadLocalRandom.current().nextInt(l.size())))).text());
					break;
				}
				case "GET news/{id}": {
					Row n = st.first("news", "newsid", id);
					if (n == null) return Http.NOT_FOUND;
					n.set("viewcount", n.l("viewcount") + 1);
					out.add(news(pkt("FETCH_NEWS"), n).text());
					List<Row> rel = news(r);
					rel.removeIf(o -> o == n || !o.getOrDefault("type", "").equals(n.get("type")));
					for (Row o : rel.subList(0, Math.min(2, rel.size()))) out.add(news(pkt("FETCH_RELATED_NEWS"), o).text());
					break;
				}
				case "POST newscomment": {
					Row n = st.first("news", "web_newsid", r.q("web_newsid"));
					if (me == null || n == null || r.q("comment").trim().isEmpty()) { out.add(pkt("ADD_NEWS_COMMENT").put("ret", "fail").text()); break; }
					st.add("newscomments", new Row().set("commentid", st.newId("newscomments", "commentid")).set("web_newsid", n.get("web_newsid"))
						.set("comment", r.q("comment")).set("agree", 0).set("disagree", 0).set("addtime", Soap.secs()).set("userid", me.get("userid")));
					out.add(pkt("ADD_NEWS_COMMENT").put("ret", "ok").put("web_newsid", n.get("web_newsid")).text());
					break;
				}
				case "POST favorite": {
					String ret = me == null ? "nosession" : st.first("news", "newsid", r.q("newsid")) == null ? "nonews"
						: st.first("favorites", "userid", me.get("userid"), "newsid", r.q("newsid")) != null ? "exist" : "ok";
					if (ret.equals("ok")) st.add("favorites", new Row().set("favoriteid", st.newId("favorites", "favoriteid")).set("userid", me.get("userid"))
						.set("newsid", r.q("newsid")).set("addtime", Soap.secs()));
					return Http.Res.text(200, "application/json", Http.json(Soap.map("ret", ret)));
				}
				case "GET favorite/count":
					out.add(pkt("FETCH_FAVORITE_COUNT").put("count", me == null ? 0 : st.all("favorites", "userid", me.get("userid")).size()).text()); break;
				case "GET meeting": {
					List<Row> l = new ArrayList<>(st.table("meetings"));
					l.sort(Comparator.comparingLong((Row m) -> -m.l("starttime")));
					page(out, r, "FETCH_MEETING_LIST", l, this::meeting);
					break;
				}
				case "GET meeting/{id}": {
					Row m = st.first("meetings", "meetingid", id);
					if (m == null) return Http.NOT_FOUND;
					out.add(meeting(pkt("FETCH_MEETING"), m).text());
					Row c = st.user(m.l("creatorid"));
					if (c != null) out.add(new Pkt(IM, "FETCH_USER_BASEINFO", c.l("userid"), 0).putAll(c, U).text());
					break;
				}
				case "GET meeting/group": {
					Matcher g = Pattern.compile(":\\s*\"?(\\d+)").matcher(r.q("grouplist"));
					while (g.find()) {
						Row row = st.first("groups", "groupid", g.group(1));
						if (row != null) out.add(new Pkt("XNS_GROUP", "FETCH_GROUP_BASEINFO", 0, 0).putAll(row).text());
					}
					break;
				}
				case "GET meeting/ticket/list":
					if (me != null) for (Row t : st.all("tickets", "ticket_userid", me.get("userid"))) out.add(ticket(pkt("FETCH_MEETING_TICKET"), t).text());
					break;
				case "GET meeting/ticket/count":
					out.add(pkt("FETCH_MEETING_TICKET_COUNT").put("count", me == null ? 0 : st.all("tickets", "ticket_userid", me.get("userid")).size()).text()); break;
				case "POST meeting/ticket": {
					Row m = st.first("meetings", "meetingid", r.q("meetingid"));
					if (m == null || r.q("name").isEmpty() || Soap.secs() > m.l("ticket_overtime") || st.first("tickets", "ticket_meetingid", m.get("meetingid"), "ticket_mobile", r.q("mobile")) != null)
						return Http.Res.text(200, "application/json", Http.json(Soap.map("ret", m == null ? "No Meeting" : r.q("name").isEmpty() ? "No Name"
							: Soap.secs() > m.l("ticket_overtime") ? "Closed" : "Already Join")));
					long tid = st.newId("tickets", "ticket_ticketid");
					Row t = st.add("tickets", new Row().set("ticket_ticketid", tid).set("ticket_userid", me == null ? 0 : me.l("userid")).set("ticket_meetingid", m.get("meetingid"))
						.set("ticket_code", "T" + tid + "M" + m.get("meetingid") + "-" + Integer.toHexString((tid + r.q("mobile")).hashCode())).set("ticket_status", 1)
						.set("ticket_signin", 0).set("ticket_addtime", Soap.secs()).set("ticket_signintime", 0).set("ticket_verifytime", Soap.secs()).set("ticket_majorticketid", r.l("majorticketid")));
					for (String k : TICKET_IN) t.set("ticket_" + k, r.q(k));
					out.add(ticket(pkt("FETCH_MEETING_TICKET"), t).text());
					break;
				}
				case "PUT meeting/ticket": {
					// No ticket id comes: the user's rejected ticket for the meeting (the client edits only those), else the main one.
					Row t = me == null ? null : st.first("tickets", "ticket_userid", me.get("userid"), "ticket_meetingid", r.q("meetingid"), "ticket_status", 2);
					if (t == null && me != null) t = st.first("tickets", "ticket_userid", me.get("userid"), "ticket_meetingid", r.q("meetingid"), "ticket_majorticketid", 0);
					if (t == null) { out.add(pkt("FETCH_MEETING_TICKET").put("ret", "notfound").text()); break; }
					for (String k : TICKET_IN) t.set("ticket_" + k, r.q(k));
					t.set("ticket_status", 1).set("ticket_verifytime", Soap.secs());
					out.add(ticket(pkt("FETCH_MEETING_TICKET").put("ret", "ok"), t).text());
					break;
				}
				case "GET servicer": {
					boolean search = !r.q("servname").isEmpty() || !r.q("servtype").isEmpty();
					page(out, r, search ? "SEARCH_SERVICER" : "FETCH_SERVICER_LIST", filter("servicers", s -> s.get("servname").contains(r.q("servname"))
						&& is(r, s, "servtype") && is(r, s, "province") && is(r, s, "city")), (p, s) -> p.putAll(s));
					break;
				}
				case "GET servicer/{id}": one(out, "servicers", id, "FETCH_USER_SERVICERINFO"); break;
				case "GET expert":
					page(out, r, "SEARCH_EXPERT", filter("experts", e -> e.get("expertname").contains(r.q("expertname")) && is(r, e, "professionaltitle")
						&& (r.q("field").isEmpty() || r.q("field").equals(e.get("field1")) || r.q("field").equals(e.get("field2")))), (p, e) -> p.putAll(e));
					break;
				case "GET expert/{id}": one(out, "experts", id, "FETCH_USER_EXPERTINFO"); break;
				case "GET policy":
					for (Row n : filter("policynotices", n -> n.l("starttime") <= r.l("endtime") && n.l("endtime") >= r.l("starttime")))
						out.add(pkt("FETCH_POLICY_NOTICE").putAll(n).text());
					break;
				case "GET login":
					if (me == null) break;
					out.add(new Pkt(IM, "LOCAL_USER_INFO", me.l("userid"), me.l("userid")).putAll(me, U).put("password", me.get("password")).text());
					for (Row t : st.all("tickets", "ticket_userid", me.get("userid"))) out.add(ticket(pkt("FETCH_MEETING_TICKET"), t).text());
					break;
				default: return Http.NOT_FOUND;
			}
		}
		return Http.Res.text(200, "application/json", Http.json(out));
	}

	private static Pkt pkt(String cmd) { return new Pkt(IM, cmd, 0, 0); }

	private static boolean is(Http.Req r, Row row, String k) { return r.q(k).isEmpty() || r.q(k).equals(row.get(k)); }

	private List<Row> filter(String table, Predicate<Row> keep) {
		List<Row> l = new ArrayList<>(st.table(table));
		l.removeIf(keep.negate());
		return l;
	}

	/** News newest first, filtered on the region fields and on the named extra fields the request gives. */
	private List<Row> news(Http.Req r, String... extra) {
		List<Row> l = filter("news", n -> {
			for (String k : new String[] {"place", "department", "province", "city", "district"}) if (!is(r, n, k)) return false;
			for (String k : extra) if (!is(r, n, k)) return false;
			return true;
		});
		l.sort(Comparator.comparingLong((Row n) -> -n.l("date")));
		return l;
	}

	/** N with its comment count and newest comment (NC: the comment and its author's user fields). */
	private Pkt news(Pkt p, Row n) {
		List<Row> cs = st.all("newscomments", "web_newsid", n.get("web_newsid"));
		p.putAll(n).put("commentcount", cs.size());
		if (!cs.isEmpty()) {
			Row c = cs.get(cs.size() - 1), u = st.user(c.l("userid"));
			if (u != null) p.putAll(u, U);
			p.putAll(c, "commentid", "comment", "agree", "disagree", "addtime");
		}
		return p;
	}

	private Pkt meeting(Pkt p, Row m) {
		int people = st.all("tickets", "ticket_meetingid", m.get("meetingid")).size();
		return p.putAll(m).put("people", people).put("isShowJoinBtn", Soap.secs() <= m.l("ticket_overtime") && people < m.l("quota") ? 1 : 0);
	}

	private Pkt ticket(Pkt p, Row t) {
		Row m = st.first("meetings", "meetingid", t.get("ticket_meetingid"));
		return (m == null ? p : meeting(p, m)).putAll(t);
	}

	private void one(List<String> out, String table, long userid, String cmd) {
		Row r = st.first(table, "userid", userid);
		if (r != null) out.add(pkt(cmd).putAll(r).text());
	}

	private static void page(List<String> out, Http.Req r, String cmd, List<Row> rows, java.util.function.BiFunction<Pkt, Row, Pkt> f) {
		int from = (int) Math.max(0, r.l("startrow")), n = (int) Math.max(0, r.l("rowcount"));
		for (Row row : rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + n))) out.add(f.apply(pkt(cmd), row).text());
		if (from + n >= rows.size()) out.add(pkt(cmd).put("ret", "empty").text());
	}
}

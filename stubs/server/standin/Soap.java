// Stand-in for the app's SOAP 1.2 web services: WS_CTP.asmx (enterprise services, CTP accounts) and the SMS gateway's SendMsgWebService.asmx.
package standin;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.State.Row;

/**
 * The method is the body's first element, its parameters the child elements (SOAP 1.2 sends no
 * SOAPAction). Results are texts as the client reads them: bare JSON arrays, JSON objects, or words.
 * Accounts: users (shared with the IM server) + ctpaccounts (LoginName = user name, QYORFWJG, id =
 * company id or service centre id, Name). SIndex is the first row, EIndex the row count (as sent).
 */
final class Soap implements Http.Handler {
	private static final String ENV = "http://www.w3.org/2003/05/soap-envelope", NS = "http://tempuri.org/";
	/** Every SMS either service was asked to send: Mobile, Content, Time. */
	static final List<Row> SENT_SMS = new CopyOnWriteArrayList<>();
	private final State st;

	Soap(State st) { this.st = st; }

	@Override public Http.Res handle(Http.Req r) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body)).getDocumentElement(), "Body");
		Element call = body == null ? null : child(body, null);
		if (call == null) return fault("no method in the request body");
		Map<String, String> p = new LinkedHashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
		String m = call.getLocalName(), res;
		synchronized (st) { res = r.path.endsWith("SendMsgWebService.asmx") ? gateway(m, p) : ctp(m, p); }
		if (res == null) return fault("unknown method " + m);
		return Http.Res.text(200, "application/soap+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + ENV
			+ "\"><soap12:Body><" + m + "Response xmlns=\"" + NS + "\"><" + m + "Result>" + xml(res) + "</" + m + "Result></" + m
			+ "Response></soap12:Body></soap12:Envelope>");
	}

	private String gateway(String m, Map<String, String> p) {
		if (!m.equals("Send")) return null;
		@SuppressWarnings("unchecked") Map<String, Object> msg = (Map<String, Object>) Json.parse(p.getOrDefault("jsonString", "{}"));
		String mobile = String.valueOf(msg.get("ReceivePhoneNumber"));
		if (!mobile.matches("\\d{6,20}")) return Http.json(map("Result", "fail", "Message", "bad number"));
		return Http.json(map("Result", "success", "MsgId", sms(mobile, String.valueOf(msg.get("Content"))).get("SmsId")));
	}

	private String ctp(String m, Map<String, String> p) {
		String phone = p.getOrDefault("Phone", p.getOrDefault("loginname", "")), now = time(secs());
		Row a = account(phone);
		switch (m) {
			case "ValidataUser": {
				Row u = st.userByName(p.get("loginname"));
				if (u == null) return "用户名不存在";
				if (!st.checkPassword(p.get("loginname"), p.get("password"))) return "用户名密码不匹配";
				return Http.json(map("LoginName", a.get("LoginName"), "USERID", u.get("userid"), "QYORFWJG", a.get("QYORFWJG"), "id", a.get("id"), "Name", a.get("Name")));
			}
			case "GetUserType": {
				Row u = st.first("users", "mobile", p.get("MobilePhone"));
				return u == null ? "" : account(u.get("username")).get("QYORFWJG");
			}
			case "Send_Sms":
				if (!p.getOrDefault("Mobile", "").matches("\\d{6,20}")) return "false";
				sms(p.get("Mobile"), p.get("Content"));
				return "true";
			case "RegisterUser": {
				String name = p.get("LoginName");
				if (st.userByName(name) != null) return "用户名已存在";
				if (!useCode(name) || p.getOrDefault("Password", "").length() < 6) return "FALSE";
				Map<String, String> u = new LinkedHashMap<>();
				for (String k : new String[] {"email", "telephone", "company", "ipinfo", "version", "client", "province", "city"}) u.put(k, "");
				for (String k : new String[] {"gender", "onlinedays", "onlinetoday", "userheader"}) u.put(k, "0");
				u.put("username", name); u.put("password", p.get("Password")); u.put("nickname", name); u.put("mobile", name);
				return st.registerUser(u) == null ? "FALSE" : "TRUE";
			}
			case "ResetPassword": {
				Row u = st.userByName(p.get("LoginName"));
				String[] r = u == null ? new String[] {"FALSE", "用户名不存在"}
					: !st.checkPassword(p.get("LoginName"), p.get("OldPassword")) ? new String[] {"FALSE", "旧密码不正确"}
					: p.getOrDefault("NewPassword", "").length() < 6 ? new String[] {"FALSE", "新密码不得少于6位"}
					: !useCode(p.get("LoginName")) ? new String[] {"FALSE", "请先获取验证码"} : null;
				if (r == null) { u.set("password", p.get("NewPassword")); r = new String[] {"TRUE", "密码重置成功"}; }
				return Http.json(map("Result", r[0], "Message", r[1]));
			}
			case "GetAllSC_RealNameInfo":
				return list(page(st.table("centres"), p), c -> pick(c, "SCID", "SCName", "SCDescription", "LinkMobile"));
			case "GetSC_ServiceInfoBySCID":
				return list(page(st.all("programmes", "SCID", p.get("SCID")), p), s -> pick(s, "SSID", "SCID", "ServiceName", "TheType", "TheTag"));
			case "GetQY_ApplyServiceEByUserId":
				// company and centre ids overlap: only the account of the kind asked for has applications
				if (!owns(a, "QY".equals(p.get("ISQY")) ? "QIYE" : "FUWUJIGOU", a.get("id"))) return "[]";
				return list(page(newest(st.all("applications", "QY".equals(p.get("ISQY")) ? "QYID" : "SCID", a.get("id")), "ASEID"), p), e -> {
					Map<String, Object> o = unset(pick(e, "CreateTime", "LinkMan", "ASEID", "SCID", "BackDescription", "BackTime", "BackUser"), "BackDescription", "BackTime", "BackUser");
					o.put("QYNAME", company(e.get("QYID"), "corpname"));
					o.put("FWJGNAME", centre(e.get("SCID")));
					return o;
				});
			case "AddQY_ApplyServiceE": {
				Row s = st.first("programmes", "SSID", p.get("ServiceId"));
				if (s == null || !"QIYE".equals(a.get("QYORFWJG"))) return "false";
				Row e = st.add("applications", new Row().set("ASEID", st.newId("applications", "ASEID")).set("QYID", a.get("id")).set("SSID", s.get("SSID"))
					.set("SCID", s.get("SCID")).set("LinkMan", nick(phone)).set("CreateTime", now).set("BackDescription", "").set("BackTime", "").set("BackUser", ""));
				pop("JG", s.get("SCID"), "新的服务申请", a.get("Name") + " 申请了 " + s.get("ServiceName"), "QY_ApplyServiceE", "ASEID", e.get("ASEID"));
				return "true";
			}
			case "UpdateQY_ApplyServiceE": {
				Row e = st.first("applications", "ASEID", p.get("ASEID"));
				if (e == null || !owns(a, "FUWUJIGOU", e.get("SCID"))) return "false";
				e.set("BackDescription", p.get("Content")).set("BackTime", now).set("BackUser", nick(phone));
				pop("QY", e.get("QYID"), "服务申请已回复", a.get("Name") + "：" + p.get("Content"), "QY_ApplyServiceE", "ASEID", e.get("ASEID"));
				return "true";
			}
			case "GetSC_RealNameForCTP_SignContractByUserId":
				return "{\"TABLE\":" + list(contracts(a), c -> {
					Map<String, Object> o = pick(c, "SCTName", "SCID", "ConfirmTime", "SignTime");
					o.put("QYName", company(c.get("QYID"), "corpname"));
					o.put("SCName", centre(c.get("SCID")));
					return o;
				}) + "}";
			case "GetSignContractById":
				return list(page(st.all("contracts", "QY".equals(p.get("isCampny")) ? "QYID" : "SCID", p.get("id")), p), c -> {
					Map<String, Object> o = pick(c, "SCTName", "SignTime", "SCTID", "EBID");
					o.put("QYID", company(c.get("QYID"), "corpname")); // the client shows this field as the company name
					o.put("LinkMobile", "QY".equals(p.get("isCampny")) ? c.get("LinkMobile") : company(c.get("QYID"), "mobile"));
					return o;
				});
			case "GetCTPByQYID":
				return "{\"TABLE\":" + list(page(st.all("ctpbags", "QYID", p.get("QYID")), p), b -> {
					Map<String, Object> o = pick(b, "TheUnitNum", "BagType", "AuditTime", "CreateTime", "EBID");
					Row s = st.first("programmes", "SSID", b.get("SSID"));
					o.put("ServiceName", s == null ? "" : s.get("ServiceName"));
					o.put("SCName", s == null ? "" : centre(s.get("SCID")));
					return o;
				}) + "}";
			case "GetPopMsg": {
				String key = "QY".equals(p.get("ISQY")) ? "QYPID" : "SCPID";
				return list(page(newest(st.all("popmsgs", "Target", p.get("ISQY"), "ID", p.get("ID")), "PID"), p), n -> {
					Map<String, Object> o = pick(n, "PopInfo", "PopTitle", "Mark", "IsCheck", "TableKeyValue", "CreateTime", "IsPop", "TableKey", "PopURL", "TableName", "MarkKey");
					o.put(key, n.get("PID"));
					return o;
				});
			}
			case "GetServiceRecordById":
				return list(page(newest(st.all("servicerecords", "SCTID", p.get("SCTID")), "SRID"), p),
					s -> unset(pick(s, "QYMan", "SCMan", "SLocation", "SContent", "ServiceTime", "FeedBackTime", "SRID"), "FeedBackTime"));
			case "GetServiceRecord": {
				Row s = st.first("servicerecords", "SRID", p.get("Srid"));
				return s == null ? "" : Http.json(pick(s, "ServiceTime", "SLocation", "SContent", "FeedBackMan", "FeedBackTime", "FeedBack"));
			}
			case "IsShowServiceRecord":
				return String.valueOf(st.first("contracts", "SCTID", p.get("Sctid")) != null && st.first("finishrecords", "SCTID", p.get("Sctid")) == null);
			case "InsertServiceRecord": {
				Row c = st.first("contracts", "SCTID", p.get("Sctid"));
				if (c == null || !owns(a, "FUWUJIGOU", c.get("SCID")) || st.first("finishrecords", "SCTID", c.get("SCTID")) != null) return "false";
				Row s = st.add("servicerecords", new Row().set("SRID", st.newId("servicerecords", "SRID")).set("SCTID", c.get("SCTID")).set("EBID", p.get("EBID"))
					.set("QYMan", company(c.get("QYID"), "contactname")).set("SCMan", nick(phone)).set("SLocation", p.get("ServiceAddress"))
					.set("SContent", p.get("Content")).set("ServiceTime", p.get("ServiceTime")).set("FeedBackMan", "").set("FeedBackTime", "").set("FeedBack", ""));
				pop("QY", c.get("QYID"), "新的服务记录", a.get("Name") + "：" + p.get("Content"), "ServiceRecord", "SRID", s.get("SRID"));
				return "true";
			}
			case "UpdateServiceRecord": {
				Row s = st.first("servicerecords", "SRID", p.get("srid"));
				Row c = s == null ? null : st.first("contracts", "SCTID", s.get("SCTID"));
				if (c == null || !owns(a, "QIYE", c.get("QYID"))) return "false";
				s.set("FeedBack", p.get("Content")).set("FeedBackTime", now).set("FeedBackMan", nick(phone));
				return "true";
			}
			case "InsertFinishRecord": {
				Row c = st.first("contracts", "SCTID", p.get("Sctid")), u = st.first("users", "userid", p.get("userid"));
				// the service centre finishes (the client's only caller is its contract records' menu)
				if (c == null || u == null || !owns(account(u.get("username")), "FUWUJIGOU", c.get("SCID")) || st.first("finishrecords", "SCTID", c.get("SCTID")) != null) return "false";
				st.add("finishrecords", new Row().set("SCTID", c.get("SCTID")).set("SHYJ", p.get("shyj")).set("USERID", u.get("userid")).set("Time", now));
				pop("QY", c.get("QYID"), "服务已完成", centre(c.get("SCID")) + "：" + p.get("shyj"), "SignContract", "SCTID", c.get("SCTID"));
				return "true";
			}
			case "GetTimeLine": return timeLine(p.get("EBID"));
			case "AddOutPlanLog":
				if (st.userByName(phone) == null) return "false";
				st.add("outplanlogs", new Row().set("loginname", phone).set("Summary", p.get("Summary")).set("TodayLoad", p.get("TodayLoad")).set("Time", now));
				return "true";
			default: return null;
		}
	}

	/** Steps of a CTP bag: applied, audited, service applied, answered, contract, records (6), finished, cashed; "" where not reached. */
	private String timeLine(String ebid) {
		Row b = st.first("ctpbags", "EBID", ebid), c = st.first("contracts", "EBID", ebid);
		if (b == null) return "";
		List<Row> applied = newest(st.all("applications", "QYID", b.get("QYID"), "SSID", b.get("SSID")), "ASEID"); // the bag's programme, newest first
		Row e = c == null || applied.isEmpty() ? null : applied.get(0);
		Row fin = c == null ? null : st.first("finishrecords", "SCTID", c.get("SCTID"));
		List<Row> recs = c == null ? new ArrayList<>() : st.all("servicerecords", "SCTID", c.get("SCTID"));
		recs.sort(Comparator.comparing(r -> r.get("ServiceTime")));
		List<Object> content = new ArrayList<>();
		for (Row r : recs) content.add(map("Time", r.get("ServiceTime"), "Address", r.get("SLocation"), "Feedback", r.get("FeedBack"), "AgencyService", r.get("SContent")));
		return Http.json(map("STEPS1", step(b.get("CreateTime"), "申领创通票"),
			"STEPS2", step(b.get("AuditTime"), "创通票审核通过"),
			"STEPS3", e == null ? "" : step(e.get("CreateTime"), "向" + centre(e.get("SCID")) + "提交服务申请"),
			"STEPS4", e == null ? "" : step(e.get("BackTime"), "服务机构回复：" + e.get("BackDescription")),
			"STEPS5", c == null ? "" : step(c.get("SignTime"), "签订服务合同《" + c.get("SCTName") + "》"),
			"STEPS6", Http.json(map("STIME", recs.isEmpty() ? "" : recs.get(0).get("ServiceTime"), "ETIME", fin == null ? "" : fin.get("Time"), "CONTENT", Http.json(content))),
			"STEPS7", fin == null ? "" : step(fin.get("Time"), "服务机构完成服务：" + fin.get("SHYJ")),
			"STEPS8", c == null ? "" : step(c.getOrDefault("CashTime", ""), "创通票兑现")));
	}

	private static String step(String time, String what) { return time == null || time.isEmpty() ? "" : time + " " + what; }

	/** The CTP account of a login name; a user without one is a plain platform user ("PT"). */
	private Row account(String loginName) {
		Row a = st.first("ctpaccounts", "LoginName", loginName);
		Row u = st.userByName(loginName);
		return a != null ? a : new Row().set("LoginName", loginName).set("QYORFWJG", "PT").set("id", u == null ? "" : u.get("userid"))
			.set("Name", u == null ? "" : u.get("nickname"));
	}

	private static boolean owns(Row a, String type, String id) { return type.equals(a.get("QYORFWJG")) && a.get("id").equals(id); }

	private List<Row> contracts(Row a) {
		return "QIYE".equals(a.get("QYORFWJG")) ? st.all("contracts", "QYID", a.get("id"))
			: "FUWUJIGOU".equals(a.get("QYORFWJG")) ? st.all("contracts", "SCID", a.get("id")) : new ArrayList<>();
	}

	private String company(String id, String field) { Row c = st.first("companies", "corpid", id); return c == null ? "" : c.get(field); }
	private String centre(String id) { Row c = st.first("centres", "SCID", id); return c == null ? "" : c.get("SCName"); }
	private String nick(String loginName) { Row u = st.userByName(loginName); return u == null ? loginName : u.get("nickname"); }

	private void pop(String target, String id, String title, String info, String table, String key, String value) {
		st.add("popmsgs", new Row().set("PID", st.newId("popmsgs", "PID")).set("Target", target).set("ID", id).set("PopTitle", title).set("PopInfo", info)
			.set("Mark", "0").set("MarkKey", "").set("IsCheck", "0").set("IsPop", "1").set("TableName", table).set("TableKey", key)
			.set("TableKeyValue", value).set("PopURL", "").set("CreateTime", time(secs())));
	}

	/**
	 * Nothing is texted here: the number and content are only stored as a row in the sms table,
	 * where useCode later looks for a code, and in SENT_SMS, whereas a real SMS gateway delivers
	 * the message to the phone.
	 */
	private Row sms(String mobile, String content) {
		Row r = st.add("sms", new Row().set("SmsId", st.newId("sms", "SmsId")).set("Mobile", mobile).set("Content", content).set("Time", secs()));
		SENT_SMS.add(r);
		return r;
	}

	/** True when a code was texted to the number in the last 30 minutes; the texts to it are used up. */
	private boolean useCode(String mobile) {
		boolean sent = false;
		for (Row r : st.all("sms", "Mobile", mobile)) sent |= r.l("Time") > secs() - 1800 && r.get("Content").matches(".*\\d{4,}.*");
		st.remove("sms", "Mobile", mobile);
		return sent;
	}

	private static List<Row> page(List<Row> rows, Map<String, String> p) {
		int from = (int) num(p.get("SIndex")), n = (int) num(p.get("EIndex"));
		return rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + Math.max(n, 0)));
	}

	private static List<Row> newest(List<Row> rows, String idKey) {
		rows.sort(Comparator.comparingLong((Row r) -> r.l(idKey)));
		Collections.reverse(rows);
		return rows;
	}

	private static String list(List<Row> rows, Function<Row, Map<String, Object>> f) {
		List<Object> out = new ArrayList<>();
		for (Row r : rows) out.add(f.apply(r));
		return Http.json(out);
	}

	static Map<String, Object> pick(Row r, String... keys) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (String k : keys) o.put(k, r.getOrDefault(k, ""));
		return o;
	}

	/** Empty fields as the service's database gives a value never set (DBNull), which the client reads as the text "null". */
	private static Map<String, Object> unset(Map<String, Object> o, String... keys) {
		for (String k : keys) if ("".equals(o.get(k))) o.put(k, null);
		return o;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) o.put(String.valueOf(kv[i]), kv[i + 1] == null ? "" : kv[i + 1]);
		return o;
	}

	private static long num(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

	static long secs() { return System.currentTimeMillis() / 1000; }

	static String time(long secs) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(secs * 1000)); }

	private static Http.Res fault(String reason) {
		return Http.Res.text(500, "application/soap+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + ENV
			+ "\"><soap12:Body><soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code><soap12:Reason><soap12:Text xml:lang=\"en\">"
			+ xml(reason) + "</soap12:Text></soap12:Reason></soap12:Fault></soap12:Body></soap12:Envelope>");
	}

	private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	private static Element child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
		return null;
	}
}

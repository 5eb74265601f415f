/*
 * Runs ChuangMgr's web calls over SOAP 1.2 against a local HTTP server and checks what the client
 * decodes from each kind of reply. setUp starts the server on a free port and stores its address
 * as the service URL, so ChuangMgr's calls reach answer. answer reads the method element from the
 * request body and replies with a JSON array of rows, a plain string, or a Fault with status 500.
 * The two tests cover row decoding, including escaped characters, a plain string result, and two
 * calls that get a Fault.
 */
package cn.valvolia.chuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;


import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.valvolia.data.ImsServiceProgramInfo;
import cn.valvolia.personal.SetMgr;

/** ChuangMgr's web methods, through the SOAP 1.2 client, against a peer that answers from the request it reads. */
@RunWith(RobolectricTestRunner.class)
public class ChuangMgrSoapTest {
	private static final String NS = "http://tempuri.org/";
	private HttpServer m_server;

	@Before
	public void setUp() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/WS_CTP.asmx", this::answer);
		m_server.start();
		// SetMgr must be initialised with the application before PutString can store the service
		// URL.
		SetMgr.Init(RuntimeEnvironment.getApplication());
		SetMgr.PutString(SetMgr.SERVICE_URL, "http://localhost:" + m_server.getAddress().getPort() + "/WS_CTP.asmx");
	}

	@After
	public void tearDown() {
		m_server.stop(0);
	}

	/** GetSC_ServiceInfoBySCID: one row per index SIndex..EIndex; ValidataUser: a plain string; anything else: a Fault. */
	private void answer(HttpExchange ex) throws java.io.IOException {
		String szResult = null, szMethod = "";
		try {
			// A non-SOAP 1.2 content type, or a missing header, ends in the catch below and so
			// produces a Fault.
			if (!ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/soap+xml"))
				throw new IllegalStateException("not SOAP 1.2");
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// Namespace awareness is needed for getElementsByTagNameNS, and the "*" namespace
			// matches Body under any envelope prefix.
			Element body = (Element) f.newDocumentBuilder().parse(ex.getRequestBody())
					.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			Element method = (Element) body.getElementsByTagNameNS(NS, "*").item(0);
			szMethod = method.getLocalName();
			if (szMethod.equals("GetSC_ServiceInfoBySCID")) {
				String szSCID = param(method, "SCID");
				JSONArray rows = new JSONArray();
				// Both bounds are inclusive, so SIndex 2 and EIndex 4 give rows 2, 3 and 4, and
				// TheType alternates by parity (4 gives T0).
				for (int i = Integer.parseInt(param(method, "SIndex")); i <= Integer.parseInt(param(method, "EIndex")); i++)
					rows.put(new JSONObject().put("SSID", szSCID + "-" + i).put("SCID", szSCID)
							.put("ServiceName", "项目" + i).put("TheType", "T" + (i % 2)).put("TheTag", "<b>" + i));
				szResult = rows.toString();
			} else if (szMethod.equals("ValidataUser")) {
				szResult = param(method, "password").equals("pw") ? "用户名不存在" : "用户名密码不匹配";
			}
		} catch (Exception e) {
			// A missing parameter or a parse error yields null, as an unknown method does, and
			// null is answered with the Fault.
			szResult = null;
		}
		String szBody = szResult == null
				? "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">no such method</soap:Text></soap:Reason></soap:Fault>"
				: "<" + szMethod + "Response xmlns=\"" + NS + "\"><" + szMethod + "Result>" + szResult.replace("&", "&amp;").replace("<", "&lt;")
						+ "</" + szMethod + "Result></" + szMethod + "Response>";
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ szBody + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(szResult == null ? 500 : 200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static String param(Element method, String szName) {
		return method.getElementsByTagNameNS(NS, szName).item(0).getTextContent();
	}

	@Test
	public void jsonArrayResultBecomesTheRows() {
		// This SCID and the "<b>" tag only come back intact if the client unescapes the XML text.
		List<ImsServiceProgramInfo> list = ChuangMgr.GetSCServiceInfoBySCID("A&B<7>", 2, 4);
		assertEquals(3, list.size());
		assertEquals("A&B<7>-2", list.get(0).m_szSSID);
		assertEquals("A&B<7>", list.get(2).m_szSCID);
		assertEquals("项目3", list.get(1).m_szServiceProName);
		assertEquals("T0", list.get(2).m_szType);
		assertEquals("<b>4", list.get(2).m_szTag);
	}

	@Test
	public void plainStringResultAndFault() {
		assertEquals("用户名密码不匹配", ChuangMgr.ValidataUser("13800000000", "wrong"));
		// Both calls get the Fault, and the assertions show GetTimeLine returns "" while GetPopMsg
		// returns null.
		assertEquals("", ChuangMgr.GetTimeLine("9"));
		assertNull(ChuangMgr.GetPopMsg("1", "QY", 0, 9));
	}
}

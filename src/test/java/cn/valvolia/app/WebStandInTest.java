/*
 * Calls the servers started by StandIn.start() through the app's own clients. ChuangMgr's web
 * service calls cover sign-up by SMS code and password checks. IResponseSuccess requests, run on a
 * Volley queue, cover adding a favourite twice.
 */
package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.valvolia.chuang.ChuangMgr;
import cn.valvolia.personal.SetMgr;
import standin.StandIn;

/** The stand-in's WS_CTP and REST servers through the app's own clients: ChuangMgr, and IResponseSuccess with Volley. */
@RunWith(RobolectricTestRunner.class)
public class WebStandInTest {

	/**
	 * The servers are started once for the class, before either test.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void registeredAccountSignsIn() throws Exception {
		// SetMgr must be initialised before any setting is written or read.
		SetMgr.Init(RuntimeEnvironment.getApplication());
		// Points ChuangMgr's calls at the SOAP endpoint started above.
		SetMgr.PutString(SetMgr.SERVICE_URL, StandIn.SOAP_URL);
		// A fresh number each run, so registration never meets an existing account. For example,
		// nanoTime ending in 1234 gives "13500001234"; a small remainder such as 42 gives a
		// shorter "135000042".
		String szMobile = "1350000" + System.nanoTime() % 10000;

		// Registration is refused with "FALSE" until a code has been sent to the number.
		assertEquals("FALSE", ChuangMgr.RegisterUser(szMobile, "pw1234")); // no code was texted yet
		assertTrue(ChuangMgr.SendSms(szMobile, "验证码为：4321"));
		// SENT_SMS records every text sent, so the last entry's Content is this one.
		assertEquals("验证码为：4321", StandIn.SENT_SMS.get(StandIn.SENT_SMS.size() - 1).get("Content"));
		assertEquals("TRUE", ChuangMgr.RegisterUser(szMobile, "pw1234"));

		// On success ValidataUser returns JSON text carrying the login name and user ID.
		JSONObject info = new JSONObject(ChuangMgr.ValidataUser(szMobile, "pw1234"));
		assertEquals(szMobile, info.getString("LoginName"));
		assertEquals(StandIn.start().state.userByName(szMobile).get("userid"), info.getString("USERID"));
		// A wrong password returns the plain mismatch message instead of JSON.
		assertEquals("用户名密码不匹配", ChuangMgr.ValidataUser(szMobile, "pw12345"));
	}

	@Test
	public void favouriteIsAddedOnceThenReportedAsExisting() throws Exception {
		SetMgr.Init(RuntimeEnvironment.getApplication());
		// A session for user 3, as the sign-in would give it.
		String szSession = StandIn.start().state.newSession(3); // what LOGIN_SESSION hands wangwu
		List<String> errors = new Vector<String>();
		IResponseSuccess rest = new IResponseSuccess();
		IHttpRequest listener = new IHttpRequest() {
			public void OnHttpRequestSuccess(JSONArray response) { }
			public void OnHttpRequestError(String szError) { errors.add(szError); }
		};
		rest.AddPacketNotifyListener(listener);
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());

		// The same favourite is added twice: the first reply reports ok, the second reports that
		// it already exists.
		for (int i = 1; i <= 2; i++) {
			queue.add(rest.AddFavorite(szSession, 4));
			// Up to 10 seconds per request, idling the main looper where Volley delivers results,
			// until the i-th reply has reached the listener.
			for (long end = System.currentTimeMillis() + 10000; errors.size() < i && System.currentTimeMillis() < end; Thread.sleep(20))
				shadowOf(Looper.getMainLooper()).idle();
		}
		// The reply is a JSON object, so it reaches the listeners through Volley's parse error (as the news fragments read it).
		assertTrue(errors.get(0), errors.get(0).contains("ok"));
		assertTrue(errors.get(1), errors.get(1).contains("exist"));
		// The listener is detached so it does not stay on the shared rest object.
		rest.RemovePacketNotifyListener(listener);
	}
}

/*
 * Signs lisi in, opens the scanner from the services tab and shows it a code without a serverid,
 * which draws a toast, and then one naming a server and session. The web sign-in screen that opens
 * is confirmed, and the qrlogins row kept by StandIn is checked to tie session 4711 to server web2
 * and user 2.
 */
package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.valvolia.main.LoginWebActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;
import standin.State;

/** Job S8: the web site's sign-in code, scanned from the services tab, signs the user in there through IM SCAN_QR_CODE_LOGIN. */
@RunWith(RobolectricTestRunner.class)
public class WebSignInJobTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void scanningTheSitesCodeSignsInThere() throws Exception {
		// The scanner needs the camera permission before it opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Host host = Host.started();
		host.signIn("lisi", "ls123456");
		assertTrue(host.tap("layout_chuang"));

		assertTrue(host.tap("image_scan"));
		QRGroupActivityTest.Show((QRGroupActivity) host.current(), "sessionid=12x");
		host.idle(500);
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		host.idle(2000); // the scanner pauses after a code it does not know

		QRGroupActivityTest.Show((QRGroupActivity) host.current(), "serverid=web2&sessionid=4711");
		// Of the two codes, only this one carries a serverid, and it opens the web sign-in screen.
		assertTrue(host.idle(500) instanceof LoginWebActivity);
		assertTrue(host.tap("button_login"));
		assertEquals("网站登录成功", ShadowToast.getTextOfLatestToast());
		host.idle(1000);
		// The state is reached through StandIn.start() again.
		State.Row login = StandIn.start().state.first("qrlogins", "tosessionid", 4711);
		assertEquals("web2", login.get("toserverid"));
		assertEquals("2", login.get("userid"));
	}
}

/*
 * Walks the settings screen reached from the personal centre tab as a signed-in user. It toggles
 * the message sound, opens the about and traffic screens, clears stored pictures and messages, and
 * signs out. Back finishes the screen on top so that Host brings back SetSystemActivity, and
 * Confirm presses the latest alert's positive button. After sign-out the test checks the
 * application and SetMgr login flags, the result code the settings screen returns, the tab's
 * signed-out prompt, and that the logout button is hidden.
 */
package cn.valvolia.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;

/** Job S5: the settings screen of the personal centre and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void switchesAboutTrafficCleanupAndSignOut() throws Exception {
		Host host = Host.started();
		host.signIn("zhangsan", "zs123456");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertTrue(host.tap("layout_personal_center"));
		assertTrue(host.tap("layout_set"));
		assertTrue(host.current() instanceof SetSystemActivity);
		// One tap turns the sound off, while vibrate stays on, as checked after returning from the
		// about screen.
		host.tap("checkbox_msg_sound");
		assertTrue(host.tap("set_about_layout"));
		assertTrue(host.current() instanceof AboutActivity);

		Back(host);
		assertFalse(((CheckBox) host.current().findViewById(R.id.checkbox_msg_sound)).isChecked());
		assertTrue(((CheckBox) host.current().findViewById(R.id.checkbox_msg_vibrate)).isChecked());
		assertTrue(host.tap("layout_traffic_stats"));
		assertTrue(host.current() instanceof SetTrafficStatsActivity);
		assertTrue(((TextView) host.current().findViewById(R.id.text_all)).getText().length() > 0);

		Back(host);
		// A 2048-byte file in the picture folder gives the clear screen a known size, shown as
		// CMTool.getFileSize(2048).
		File pic = new File(CMTool.PIC_DIR, "clear-me.png");
		pic.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(pic)) {
			out.write(new byte[2048]);
		}
		assertTrue(host.tap("layout_clears_message"));
		assertEquals(CMTool.getFileSize(2048), ((TextView) host.current().findViewById(R.id.text_data_size)).getText().toString());
		host.tap("layout_clear_all_record");
		Confirm(host);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		// Clearing deletes the file and empties the message items held by the application.
		assertFalse(pic.exists());
		assertTrue(app.m_IMCImpl.GetImsMessageItem().isEmpty());

		Back(host);
		Activity settings = host.current();
		host.tap("set_logout_btn");
		Confirm(host);
		assertFalse(app.IsLogin());
		assertFalse(SetMgr.GetBoolean("user_login", true));
		// The settings screen finishes with result 100, which Host.back hands to the tab that
		// started it, and the personal tab then shows the signed-out prompt.
		assertEquals(100, shadowOf(settings).getResultCode());
		assertTrue(host.tab() instanceof PersonalCenterActivity);
		assertEquals("点击登录", ((TextView) host.view("text_username")).getText().toString());
		assertTrue(host.tap("layout_set"));
		// Once signed out, the settings screen hides its logout button.
		assertEquals(View.GONE, host.current().findViewById(R.id.set_logout_btn).getVisibility());
	}

	/** Back on the settings screen that the personal tab opened, as the Back key brings it. */
	private static void Back(Host host) {
		// Finishing the activity does what the Back key would, and idle then destroys it and
		// resumes the screen below.
		host.current().finish();
		host.idle(500);
		assertTrue(host.current() instanceof SetSystemActivity);
	}

	private static void Confirm(Host host) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1000);
	}
}

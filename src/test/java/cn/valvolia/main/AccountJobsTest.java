package cn.valvolia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsUserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;
import standin.State;

/** Jobs S2-S4: sign in, automatic sign-in at start, register and reset a password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void signInFromTheContactTabFillsTheContactList() {
		Host host = Host.started();
		MainActivity main = (MainActivity) host.current();
		assertTrue(host.tap("layout_contact"));
		assertTrue(host.tap("btn_login"));
		assertTrue(host.current() instanceof Login);
		host.logIn("zhangsan", "zs123456");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertTrue(app.IsLogin());
		assertEquals("张三", app.GetLocalUserInfo().m_szNickName);
		assertSame(main, host.current());
		// The friends list: the recent chats, then the friend groups with lisi and, among colleagues, wangwu.
		ExpandableListAdapter friends = ((ExpandableListView) main.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.list_friend)).getExpandableListAdapter();
		String szFriends = "";
		for (int g = 1; g < friends.getGroupCount(); g++)
			for (int c = 0; c < friends.getChildrenCount(g); c++)
				szFriends += ((ImsGroupItem) friends.getGroup(g)).m_szGroupName + ":" + ((ImsUserInfo) friends.getChild(g, c)).m_szNickName + " ";
		assertEquals("我的好友:李四 同事:王五 ", szFriends);
	}

	@Test
	public void signInSaysWhatIsWrong() {
		Host host = Host.started();
		host.signIn("", "zs123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		host.logIn("zhangsan", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		host.logIn("nobody", "zs123456");
		assertEquals("用户名不存在", ShadowToast.getTextOfLatestToast());
		host.logIn("zhangsan", "wrong1");
		assertEquals("用户名密码不匹配", ShadowToast.getTextOfLatestToast());
		assertFalse(((MyApplication) RuntimeEnvironment.getApplication()).IsLogin());
		assertTrue(host.current() instanceof Login);
	}

	@Test
	public void nextStartSignsInWithTheSavedAccountAndGoesOnWhenTheServerIsDown() throws Exception {
		Host host = Host.started();
		host.signIn("lisi", "ls123456");
		host.idle(3000); // the lists asked for at sign-in come in
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.Logout(); // the app's process ends

		Host next = Host.launch();
		assertTrue(next.idle(6000) instanceof MainActivity);
		assertTrue(app.IsLogin());
		assertEquals("李四", app.GetLocalUserInfo().m_szNickName);

		app.Logout();
		StandIn.stop();
		try {
			Host down = Host.launch();
			// No answer to the sign-in within its 2 s (real time, a Timer): on to the main screen, signed out.
			assertTrue(down.idle(15000) instanceof MainActivity);
			assertEquals("网络错误，暂时无法访问", ShadowToast.getTextOfLatestToast());
			assertFalse(app.IsLogin());
		} finally {
			StandIn.start();
		}
	}

	@Test
	public void registerWithAnSmsCodeThenResetThePassword() throws InterruptedException {
		Host host = Host.started();
		host.tap("layout_contact");
		host.tap("btn_login");
		assertTrue(host.tap("button_reg"));
		host.type("edit_username", "13800138005");
		host.type("edit_pwd", "abc12345");
		host.type("edit_pwd_cofirm", "abc12345");
		assertTrue(host.tap("button_register"));
		assertEquals("请填写正确的验证码", ShadowToast.getTextOfLatestToast());
		Confirm(host, "注册成功\n点击确认返回登录界面");
		assertEquals("13800138005", DBMgr.GetLastLoginUsername());

		host.show(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		assertTrue(host.tap("button_password"));
		host.type("edit_username", "13800138005");
		host.type("edit_old_pwd", "abc12345");
		host.type("edit_pwd", "xyz67890");
		host.type("edit_pwd_cofirm", "xyz67890");
		Confirm(host, "密码重置成功\n点击确认返回登录界面");
		host.signIn("13800138005", "xyz67890");
		assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).IsLogin());
		// the forms' worker threads have ended: the send-code ones once their toast has gone, the register and reset ones with their dialog
		for (int i = 0; i < 50 && Host.loopersOf(RegisterActivity.class) > 0; i++) Thread.sleep(100);
		assertEquals(0, Host.loopersOf(RegisterActivity.class));
	}

	/** Has a code texted to the number typed, types it, taps the button, and confirms the dialog that says the given text. */
	private static void Confirm(Host host, String szSaid) {
		assertTrue(host.tap("text_sendcode"));
		host.idle(2000);
		String szMobile = ((TextView) host.current().findViewById(R.id.edit_username)).getText().toString(), szCode = "";
		for (State.Row sms : StandIn.SENT_SMS)
			if (sms.get("Mobile").equals(szMobile)) szCode = sms.get("Content").replaceAll("\\D", "");
		host.type("edit_code", szCode);
		host.tap("button_register");
		host.idle(2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(szSaid, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity form = host.current();
		host.idle(1000); // the dialog's clicks run on the worker thread that showed it
		assertTrue(form.isFinishing());
		assertTrue(host.current() instanceof Login);
	}
}

package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.valvolia.contact.UserChatActivity;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.news.NewsViewActivity;
import cn.valvolia.personal.SysMsgListActivity;

import java.security.Permission;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;
import standin.State;

/** Job S7: notifications open their screen through MainActivity; a push with a newsid opens that news item; storage taken out ends the app. */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void notificationsOpenTheChatAndTheNotices() throws Exception {
		// While zhangsan is away, lisi writes to him and a notice is sent to him.
		State st = StandIn.start().state;
		// uid 1 is zhangsan and 2 is lisi, as the chat check below expects.
		long ulUid = st.newId("messages", "uid");
		st.add("messages", new State.Row().set("uid", ulUid).set("fromuid", 2).set("touid", 1).set("groupid", 0).set("time", st.now())
				.set("msg", "明天见").set("fontsize", 9).set("fontcolor", 0).set("fontflag", 0).set("fontface", "").set("audiocount", 0).set("bmpcount", 0));
		// Marks the message as left for user 1.
		st.add("leavewords", new State.Row().set("owner", 1).set("uid", ulUid).set("xns", "XNS_IM"));
		long ulMsgID = st.newId("sysmsgs", "msgid");
		st.add("sysmsgs", new State.Row().set("msgid", ulMsgID).set("title", "停电通知").set("intro", "周六停电").set("url", "").set("type", 0)
				.set("time", st.now()).set("senduser", "李四").set("senduserid", 2).set("recvuser", "1"));
		// Marks the notice as still to be delivered to user 1.
		st.add("sysmsgpending", new State.Row().set("userid", 1).set("msgid", ulMsgID));

		Host host = Host.started();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		// The app's process is reported as in the background, where this test expects
		// notifications.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		host.signIn("zhangsan", "zs123456");
		host.idle(4000); // the offline messages and notices are asked for 3 s after sign-in

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Shows what tapping lisi's notification would open.
		host.show(Tap(nm, "李四"));
		assertTrue(host.idle(500) instanceof UserChatActivity);
		assertEquals(2, ((ImsUserInfo) host.current().getIntent().getParcelableExtra(ImsUserInfo.PAR_KEY)).m_ulUserID);

		host.show(Tap(nm, "电子公告"));
		assertTrue(host.idle(500) instanceof SysMsgListActivity);
	}

	/** The intent that tapping the notification with the given title sends. */
	private static Intent Tap(NotificationManager nm, String szTitle) {
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (szTitle.equals(shadowOf(n).getContentTitle().toString())) return shadowOf(n.contentIntent).getSavedIntent();
		throw new AssertionError("no notification " + szTitle);
	}

	@Test
	public void pushedNewsOpensAtOnceWhenSignedInAndAfterTheStartOtherwise() {
		Host host = Host.started();
		Push("{\"newsid\":\"3\"}");
		// Before sign-in the news opens only after the start, so the wait is long.
		assertTrue(host.idle(6000) instanceof NewsViewActivity);
		assertEquals(3, host.current().getIntent().getLongExtra("newsid", 0));

		host.signIn("zhangsan", "zs123456");
		Push("{\"newsid\":\"4\"}");
		// A push without a newsid opens nothing, leaving news item 4 on top.
		Push("{\"title\":\"没有新闻\"}");
		assertTrue(host.idle(500) instanceof NewsViewActivity);
		assertEquals(4, host.current().getIntent().getLongExtra("newsid", 0));
	}

	/** A push message as the push service hands it to the app. */
	private static void Push(String szPayload) {
		Intent intent = new Intent("cn.valvolia.action.PUSH").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("action", 10001).putExtra("payload", szPayload.getBytes());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	@SuppressWarnings("removal")
	public void storageTakenOutIsReportedAndTheAppEnds() {
		Host host = Host.started();
		// checkPermission allows everything, including clearing the manager in finally. Only the
		// exit is turned into an exception the test can catch.
		System.setSecurityManager(new SecurityManager() { // the process's end, told rather than done
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int nStatus) {
				throw new SecurityException("exit " + nStatus);
			}
		});
		try {
			// The system's broadcast, but for its file: data: Robolectric registers the manifest's filters by action only.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
			host.idle(100);
			// Reached only if the app did not try to exit.
			throw new AssertionError("the app goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The toast has to appear before the exit.
		assertEquals("存储卡被拔出，创通票暂不可用", ShadowToast.getTextOfLatestToast());
	}
}

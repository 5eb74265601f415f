/*
 * Tests that run the app under Robolectric through Host, against StandIn servers whose shared
 * State is seeded once per class with extra meetings and zhaoliu's tickets. Each test signs in (or
 * not) with start, opens the meeting page with meetings, and walks rows with open and drag, which
 * index children by their on-screen position. Tests then read and change StandIn's State rows
 * directly, and code reads the newest entry in StandIn.SENT_SMS, so it must follow the send-code
 * tap that produced it. One test swaps the JVM-wide ProxySelector and must put it back before
 * anything else connects.
 */
package cn.valvolia.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.main.MainActivity;
import cn.valvolia.view.ReFlashListView;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;
import standin.State;

/** Jobs E1–E3: the meeting list and a meeting, signing up with attendees, my tickets. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {

	/** Ten meetings (a second page of the list), and zhaoliu's tickets: one for meeting 1, one for the past meeting 2. */
	@BeforeClass
	public static void servers() throws Exception {
		// The seeding holds the state's monitor throughout, so other code synchronizing on the
		// same State sees the eight meetings and two tickets added as one block.
		State st = StandIn.start().state;
		synchronized (st) {
			// Each new meeting copies meeting 1's row and gets a fresh id and a start a day
			// earlier per step: i=1 gives 2051222400 - 86400 = 2051136000, and i=8 gives
			// 2050531200.
			for (int i = 1; i <= 8; i++) {
				State.Row m = new State.Row();
				m.putAll(st.first("meetings", "meetingid", 1));
				st.add("meetings", m.set("meetingid", st.newId("meetings", "meetingid")).set("name", "路演第" + i + "场").set("starttime", 2051222400L - 86400L * i));
			}
			for (int m = 1; m <= 2; m++) {
				State.Row t = new State.Row();
				// Ticket 1's row supplies every field not set below.
				t.putAll(st.first("tickets", "ticket_ticketid", 1));
				long id = st.newId("tickets", "ticket_ticketid");
				// Both tickets belong to user 4 with code "T" plus the new id. Only the meeting 1
				// ticket carries extra fields, listed 备注 then 职务 so the edit test can check they
				// come back under their own keys.
				st.add("tickets", t.set("ticket_ticketid", id).set("ticket_userid", 4).set("ticket_meetingid", m).set("ticket_name", "赵六")
					.set("ticket_mobile", "13600000004").set("ticket_code", "T" + id).set("ticket_signin", 0).set("ticket_other", m == 1 ? "{\"备注\":\"\",\"职务\":\"经理\"}" : "{}"));
			}
		}
	}

	@Test
	public void meetingListNextPageAndDetailWithItsPictures() throws Exception {
		Host host = start(null, null);
		ListView list = meetings(host);
		assertEquals(8, rows(list));
		// Drags from near the bottom to near the top, at most four times, until the last position
		// is visible. That scrolling loads the second page, taking the count from 8 to 10.
		for (int i = 0; i < 4 && list.getLastVisiblePosition() < list.getCount() - 1; i++) drag(host, list, list.getHeight() - 10, 10);
		assertEquals(10, rows(list));
		// getChildAt counts from the first visible child, so the position is turned into a child
		// index before taking the row just above the last visible one.
		String last = Host.texts(list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition() - 1));
		assertTrue(last, last.contains("知识产权保护讲座") && last.contains("报名结束"));

		Activity detail = open(host, list, list.getLastVisiblePosition() - 1);
		assertEquals(View.GONE, detail.findViewById(R.id.button_enter).getVisibility());
		// Scrolls back to the top so position 1 is laid out again; open can only tap a row that
		// has a child view.
		list.setSelection(0);
		host.idle(300);
		detail = open(host, list, 1);
		String texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("创业投资对接会") && texts.contains("李四") && texts.contains("青松咨询服务中心"));
		assertEquals(detail.getWindow().getDecorView().getWidth(), detail.findViewById(R.id.text_title).getWidth());

		// A picture in the brief, tapped: the page's script calls the bridge, which a WebView exposes only when annotated.
		Object bridge = shadowOf((WebView) detail.findViewById(R.id.web_brief)).getJavascriptInterface("imagelistener");
		assertTrue(bridge.getClass().getMethod("openImage", String.class, int.class).isAnnotationPresent(JavascriptInterface.class));
		// Calls the bridge as the page's script would, with a picture address and index 0, which
		// should bring up the image browser.
		bridge.getClass().getMethod("openImage", String.class, int.class).invoke(bridge, "http://web.meeting.example/banner/1.png", 0);
		assertTrue(host.idle(500) instanceof ShowWebImageActivity);
	}

	@Test
	public void signUpTwoAttendeesWithTheSmsCodeThenTheTicketAndTheGroups() throws Exception {
		Host host = start("wangwu", "ww123456");
		ListView list = meetings(host);
		Activity detail = open(host, list, 1);
		assertTrue(host.tap("button_enter"));
		Activity signUp = host.current();
		assertTrue(signUp instanceof MeetingSignUpActivity);
		assertTrue(host.tap("text_right"));
		String[] other = {"王小二", "13811112222", "xiaoer@mail.example", "经理"};
		// The added attendee's fields have ids from 2000 up, filled here as name, mobile, email
		// and role.
		for (int i = 0; i < other.length; i++) ((TextView) signUp.findViewById(2000 + i)).setText(other[i]);
		String code = code(host, "13700000003");
		// Keeps the first five digits and changes the last one, so the code is wrong by one digit:
		// "482910" becomes "482911" and "482915" becomes "482910".
		host.type("edit_code", code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		host.tap("button_enter");
		assertEquals("请填写正确的验证码", ShadowToast.getTextOfLatestToast());
		host.type("edit_code", code);
		host.tap("button_enter");
		// Field 1003 is the role of attendee 1, the signed-in user, which was left empty.
		assertEquals("第1个参会者的职务信息不能为空，请填写", ShadowToast.getTextOfLatestToast());
		((TextView) signUp.findViewById(1003)).setText("总监");
		host.tap("button_enter");
		Activity ok = host.idle(2000);
		assertTrue(ok instanceof MeetingSignOKActivity);
		assertEquals("the send-code toast's looper has ended", 0, Host.loopersOf(MeetingSignUpActivity.class));
		String texts = Host.texts(ok.getWindow().getDecorView());
		assertTrue(texts, texts.contains("审核通过") && texts.contains("王小二") && texts.contains("职务：经理"));
		State.Row main = StandIn.start().state.first("tickets", "ticket_userid", 3, "ticket_name", "王五");
		assertEquals("{\"职务\":\"总监\",\"备注\":\"\"}", main.get("ticket_other"));
		// The added attendee's ticket points back to the main ticket through ticket_majorticketid.
		assertEquals(main.get("ticket_ticketid"), StandIn.start().state.first("tickets", "ticket_name", "王小二").get("ticket_majorticketid"));

		assertTrue(host.tap("button_ticket"));
		Activity ticket = host.current();
		assertTrue(((TextView) ticket.findViewById(R.id.text_code)).getText().toString().startsWith("NO.:T"));
		assertTrue(((ImageView) ticket.findViewById(R.id.image_scan)).getDrawable() instanceof BitmapDrawable);

		detail = open(host, list, 1);
		texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("您已报名") && texts.contains("继   续   报   名"));
		detail.findViewById(R.id.layout_group).performClick();
		Activity groups = host.idle(1500);
		ListView result = (ListView) groups.findViewById(R.id.list_result);
		assertEquals(2, rows(result));
		// Child 2 is taken as the second of the two group rows, the list having a header counted
		// in its children.
		View row = result.getChildAt(2);
		assertTrue(Host.texts(row).contains("政策解读群"));
		assertNotNull(((ImageView) row.findViewById(R.id.image_icon)).getDrawable());
		row.findViewById(R.id.button_add_group).performClick();
		assertEquals("已发送请求", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void signUpSkipsAnAttendeeTakenOffAndCountsOnlyThoseLeft() throws Exception {
		Host host = start("lisi", "ls123456");
		open(host, meetings(host), 1);
		host.tap("button_enter");
		Activity signUp = host.current();
		host.tap("text_right");
		// Two attendees are added. The first one (view id 1) is then taken off, so the remaining
		// one uses fields from 3000 and is counted as the second attendee.
		host.tap("text_right");
		signUp.findViewById(1).findViewById(R.id.text_cancel).performClick();
		String[] other = {"钱七", "1234", "qianqi@mail.example", "顾问", "主任"};
		// Values 0 to 3 fill the remaining attendee's name, mobile, email and role. Value 4 fills
		// the main attendee's role at 1003. The mobile "1234" is meant to fail the check.
		for (int i = 0; i < other.length; i++) ((TextView) signUp.findViewById(i < 4 ? 3000 + i : 1003)).setText(other[i]);
		// The SMS gateway out of reach: the send fails, said so, and the code can be asked for again.
		ProxySelector direct = ProxySelector.getDefault();
		int nClosedPort;
		// The port is bound and freed at once, so a proxy pointed at it should refuse connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			nClosedPort = socket.getLocalPort();
		}
		ProxySelector gatewayDown = ProxySelector.of(new InetSocketAddress("127.0.0.1", nClosedPort));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only requests to the SMS gateway host go through the unreachable proxy; every
				// other address uses the default selector.
				return (uri.getHost().equals("sendmsg.example") ? gatewayDown : direct).select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			assertTrue(host.tap("text_sendcode"));
			host.idle(1500);
		} finally {
			// Restored even if the tap fails, since the selector is global and the later code
			// request must reach the gateway.
			ProxySelector.setDefault(direct);
		}
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		// After the failed send the code link is clickable again, so a second request can be made.
		assertTrue(host.view("text_sendcode").isClickable());
		host.type("edit_code", code(host, "13900000002"));
		host.tap("button_enter");
		assertEquals("第2个参会者的手机号有误，请填写正确的手机号！", ShadowToast.getTextOfLatestToast());
		((TextView) signUp.findViewById(3001)).setText("13833334444");
		host.tap("button_enter");
		assertTrue(host.idle(2000) instanceof MeetingSignOKActivity);
		State st = StandIn.start().state;
		// The main ticket is the one with ticket_majorticketid 0. The count of two shows the
		// attendee taken off got no ticket.
		State.Row main = st.first("tickets", "ticket_userid", 2, "ticket_majorticketid", 0);
		assertEquals(2, st.all("tickets", "ticket_userid", 2).size());
		assertEquals("钱七", st.first("tickets", "ticket_majorticketid", main.get("ticket_ticketid")).get("ticket_name"));
	}

	@Test
	public void myTicketsTheExpiredOneTheQrCodeAndEditingARejectedOne() throws Exception {
		Host host = start("zhaoliu", "zl123456");
		host.tap("layout_personal_center");
		child(host).findViewById(R.id.personal_meeting).performClick();
		Activity tickets = host.idle(1000);
		ListView list = (ListView) tickets.findViewById(R.id.list_meeting_ticket);
		assertEquals(2, rows(list));
		assertTrue(Host.texts(list.getChildAt(1)).contains("马上取票"));
		// Row 2 is the ticket for meeting 2, which is past.
		assertTrue(Host.texts(list.getChildAt(2)).contains("过期票券"));
		Activity ok = open(host, list, 2);
		assertTrue(Host.texts(ok.getWindow().getDecorView()).contains("票券已过期"));
		assertTrue(host.tap("button_ticket"));
		String texts = Host.texts(host.current().getWindow().getDecorView());
		assertTrue(texts, texts.contains("票劵已过期") && texts.contains("NO.:T"));

		// The organizer turns the other ticket down; the list pulled down shows it.
		StandIn.start().state.first("tickets", "ticket_userid", 4, "ticket_meetingid", 1).set("ticket_status", 2);
		// A drag downward from y=5 to y=605 pulls the list's header to reload.
		drag(host, list, 5, 605);
		assertTrue(Host.texts(list.getChildAt(1)).contains("审核拒绝"));
		ok = open(host, list, 1);
		assertTrue(host.tap("layout_unverify_infor"));
		Activity edit = host.current();
		assertTrue(edit instanceof MeetingEditActivity);
		host.type("edit_name", "");
		host.tap("button_enter");
		assertEquals("姓名不能为空，请填写", ShadowToast.getTextOfLatestToast());
		host.type("edit_name", "赵小六");
		host.tap("button_enter");
		host.idle(1000);
		assertTrue(edit.isFinishing());
		// the edit's result has come back to the screen below it (Host's back stack)
		texts = Host.texts(ok.getWindow().getDecorView());
		assertTrue(texts, texts.contains("赵小六") && texts.contains("审核通过"));
		assertEquals("赵小六", StandIn.start().state.first("tickets", "ticket_userid", 4, "ticket_meetingid", 1).get("ticket_name"));
		// the saved extra fields, listed in another order than the meeting's, went back each under its own key
		assertEquals("{\"职务\":\"经理\",\"备注\":\"\"}", StandIn.start().state.first("tickets", "ticket_userid", 4, "ticket_meetingid", 1).get("ticket_other"));
		// The list still holds the same two tickets after the edit.
		assertEquals(2, rows(list));
	}

	/** The app from its start past the guide, signed in when a name is given. */
	private static Host start(String user, String password) {
		Host host = Host.started();
		// Without a user the app stays signed out.
		if (user != null) host.signIn(user, password);
		return host;
	}

	/** Asks the sign-up screen for an SMS code: the code texted to the number. */
	private static String code(Host host, String mobile) {
		assertTrue(host.tap("text_sendcode"));
		host.idle(1500);
		// Takes the most recent SMS, so this must run right after the send-code tap, and checks it
		// went to the expected number.
		State.Row sms = StandIn.SENT_SMS.get(StandIn.SENT_SMS.size() - 1);
		assertEquals(mobile, sms.get("Mobile"));
		// Strips every non-digit from the text, leaving the code.
		return sms.get("Content").replaceAll("\\D", "");
	}

	/** The activity shown in the main screen's tab. */
	private static Activity child(Host host) {
		// The main screen hosts its tabs as child activities; this returns the one now showing.
		return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	/** The news tab's meeting page ("会议"), tapped. */
	private static ListView meetings(Host host) {
		Activity news = child(host);
		news.findViewById(R.id.text_menu4).performClick();
		host.idle(1500);
		ViewGroup pager = (ViewGroup) news.findViewById(R.id.vPager);
		// Searches the pager's pages for the pull list whose wrapped adapter is declared inside
		// MeetingMainFragment. The list adds header views, so its adapter is a
		// HeaderViewListAdapter around that one.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = Host.find(pager.getChildAt(i), ReFlashListView.class);
			if (((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getClass().getEnclosingClass() == MeetingMainFragment.class) return list;
		}
		// Fails the test when no page carries the meeting adapter.
		throw new AssertionError("no meeting page");
	}

	private static int rows(ListView list) {
		// Counts only data rows, leaving out the pull header and any footers.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the list row at the position (the pull header is position 0); the screen it opens. */
	private static Activity open(Host host, ListView list, int position) {
		// The index must be on screen; getChildAt returns only laid-out rows, counted from the
		// first visible one.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return host.idle(1500);
	}

	/** A finger drawn along the list from one height to another and lifted. */
	private static void drag(Host host, ListView list, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Ten moves 50 ms apart cover the distance in equal integer steps: from 5 to 605 each step
		// adds 60, reaching 605 at i=10.
		for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, fromY + i * (toY - fromY) / 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, toY, 0));
		// Waits for whatever the gesture started, such as a page load or a refresh, to finish.
		host.idle(1500);
	}
}

/*
 * Walks jobs P1–P5 of the personal centre through the UI under Robolectric. StandIn's shared state
 * serves both as server data to seed and as the record of what the app sent. Each test starts a
 * fresh Host past the guide on the personal tab, signed in or not. The helpers reach the tab's
 * child activity, because MainActivity hosts its tabs in a LocalActivityManager and hidden tabs
 * can hold views with the same ids. Notices and friend requests are inserted into StandIn tables
 * directly before the app reads them. The header-photo helpers write bitmaps and answer gallery
 * and camera intents as those apps would.
 */
package cn.valvolia.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.SetTextActivity;
import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsDepartMember;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.dealhead.CropImageActivity;
import cn.valvolia.main.Login;
import cn.valvolia.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State.Row;
import standin.StandIn;

/** Jobs P1–P5 of the personal centre, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
	/**
	 * One instance for the whole class, through which tests and helpers seed and read the state
	 * tables.
	 */
	private static StandIn s_standIn;

	@BeforeClass
	public static void servers() throws Exception {
		s_standIn = StandIn.start();
	}

	/** Started, past the guide, on the personal centre tab (signed in as the given user unless null). */
	private static Host personal(String name, String password) {
		Host host = Host.started();
		if (name != null) host.signIn(name, password);
		host.tap("layout_personal_center");
		// The 1.5 s lets the tab load its profile and counts from the server before anything is
		// asserted.
		host.idle(1500);
		return host;
	}

	private static Activity tab(Host host) {
		return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a view of the personal centre tab (other tabs' hidden screens have views of the same ids). */
	private static void tapTab(Host host, int id) {
		// The click goes straight to the view, and the half second of idle lets any activity it
		// starts come up through Host.idle.
		tab(host).findViewById(id).performClick();
		host.idle(500);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void p1PersonalCentreShowsProfileCountsAndCardOrAsksToSignIn() {
		Host host = personal(null, null);
		// Signed out, the name field shows the sign-in prompt, and tapping the header opens Login
		// with the extra mark set to "login".
		assertEquals("点击登录", text(tab(host), R.id.text_username));
		tapTab(host, R.id.view_header);
		assertTrue(host.current() instanceof Login);
		assertEquals("login", host.current().getIntent().getStringExtra("mark"));

		// Both notices are for user id 1, who signs in below. The expected count is read from the
		// pending table rather than fixed at 2, so any rows already pending for that user are
		// counted as well.
		notice(1, "年检通知", "");
		notice(1, "培训通知", "");
		String notices = String.valueOf(s_standIn.state.all("sysmsgpending", "userid", 1).size());
		host = personal("zhangsan", "zs123456");
		Activity centre = tab(host);
		assertEquals("张三", text(centre, R.id.text_username));
		assertEquals("在线", text(centre, R.id.set_status_text));
		// The meeting count must equal the number of ticket rows for user 1.
		assertEquals(String.valueOf(s_standIn.state.all("tickets", "ticket_userid", 1).size()), text(centre, R.id.text_meeting_count));
		assertEquals(notices, text(centre, R.id.text_notice_count));
		// The scan icon opens a card dialog that shows the login name and holds a drawn image.
		tapTab(host, R.id.image_scan);
		Dialog card = ShadowDialog.getLatestDialog();
		assertEquals("zhangsan", ((TextView) card.findViewById(R.id.text_user_name)).getText().toString());
		assertNotNull(((android.widget.ImageView) card.findViewById(R.id.image_scan)).getDrawable());
	}

	@Test
	public void p2EditMyDetailsStatusAndHeader() throws Exception {
		Host host = personal("wangwu", "ww123456");
		// A row of the server state: later assertions on it see the changes the app's requests
		// make.
		Row me = s_standIn.state.userByName("wangwu");
		tapTab(host, R.id.layout_user_status);
		assertTrue(host.tap("status_busy_layout"));
		host.idle(1000);
		// Choosing busy stores status 2 on the server row, and the tab's status text follows.
		assertEquals("2", me.get("status"));
		assertEquals("忙碌", text(tab(host), R.id.set_status_text));

		tapTab(host, R.id.view_header);
		assertTrue(host.current() instanceof SetUserInfoActivity);
		// An empty nickname is refused with a toast and the text screen stays open, so the next
		// call passes null to type into that same screen.
		editText(host, "userset_nickname_layout", "");
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof SetTextActivity);
		editText(host, null, "王五六");
		editText(host, "userset_cellphone_layout", "13700000099");
		editText(host, "userset_email_layout", "w56@mail.example");
		assertTrue(host.tap("userset_gender_layout"));
		assertTrue(host.tap("userset_female_layout"));
		host.idle(1000);
		Activity info = host.current();
		assertTrue(info instanceof SetUserInfoActivity);
		assertEquals("王五六", me.get("nickname"));
		assertEquals("13700000099", me.get("mobile"));
		assertEquals("w56@mail.example", me.get("email"));
		// The female choice is stored as gender 1 and shown on the info screen.
		assertEquals("1", me.get("gender"));
		assertEquals("王五六", text(info, R.id.set_nickname_text));
		assertEquals("女", text(info, R.id.set_gender_text));

		assertTrue(host.tap("layout_region"));
		assertTrue(host.tap("btn_ok"));
		// Confirming before any region is picked is refused with a toast.
		assertEquals("请选选择您的所在地", ShadowToast.getTextOfLatestToast());
		// Each level opens a popup list and position 1 is picked in it. The district text must
		// then have changed from its default before the confirm returns to SetUserInfoActivity.
		for (String level : new String[] {"layout_province", "layout_city", "layout_district"}) {
			assertTrue(host.tap(level));
			ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_options);
			options.performItemClick(null, 1, 0);
		}
		assertFalse(text(host.current(), R.id.text_district).equals("全部"));
		assertTrue(host.tap("btn_ok"));
		assertTrue(host.current() instanceof SetUserInfoActivity);

		// The default-avatar grid refuses a confirm while nothing is chosen.
		choose(host, R.id.gl_choose_default);
		assertTrue(host.tap("text_right"));
		assertEquals("请选择默认头像", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) host.current().findViewById(R.id.gridview_image);
		// The adapter builds item 7's view so the click passes a view, as a real tap would;
		// confirming then stores userheader 7.
		grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 0);
		assertTrue(host.tap("text_right"));
		host.idle(1000);
		assertEquals("7", me.get("userheader"));

		// The gallery choice starts an ACTION_PICK intent with no component, which Host.idle
		// records in others. The test writes a picture and returns its URI as the picked result.
		choose(host, R.id.gl_choose_img);
		assertEquals(Intent.ACTION_PICK, host.outside().getAction());
		File picked = new File(PersonalCenterActivity.FILE_LOCAL, "gallery.png");
		picture(picked, 0xFF3366CC);
		shadowOf(host.current()).receiveResult(host.outside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The header-photo id of the first upload is kept so the camera upload can be checked for
		// a new one.
		long first = cropAndUpload(host, me);

		choose(host, R.id.gl_choose_phone);
		// The camera intent names its output file through EXTRA_OUTPUT. The test writes the shot
		// there and returns RESULT_OK with no data.
		Uri shot = host.outside().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(shot.getPath()), 0xFFCC6633);
		shadowOf(host.current()).receiveResult(host.outside(), Activity.RESULT_OK, null);
		assertTrue(cropAndUpload(host, me) != first);
	}

	/** A notice from lisi waiting for the user on the stand-in, as SEND_SYS_MSG leaves it for one offline. */
	private static void notice(long userid, String title, String url) {
		// Locking the state makes taking the id and adding both rows one step with respect to any
		// other code that locks it.
		synchronized (s_standIn.state) {
			long id = s_standIn.state.newId("sysmsgs", "msgid");
			// The message row names the recipient as a string and the sender as user 2, and the
			// pending row marks it as waiting for that user.
			s_standIn.state.add("sysmsgs", new Row().set("msgid", id).set("title", title).set("intro", title + "内容").set("url", url)
				.set("type", "msg").set("time", 1400000000).set("senduser", "李四").set("senduserid", 2).set("recvuser", String.valueOf(userid)));
			s_standIn.state.add("sysmsgpending", new Row().set("userid", userid).set("msgid", id));
		}
	}

	@Test
	public void p3NoticesAreListedReadAndMarkedReadAndRequestsAnswered() {
		// User 4 gets two notices, one linking to the portal with id 501, which matches a news
		// row. User 4 also gets two friend requests, each with a bulletin, from users 2 and 3.
		notice(4, "政策解读", "http://www.portal.example/xwzx/zxDetail.aspx?id=501");
		notice(4, "会议安排", "");
		for (long from : new long[] {2, 3}) {
			s_standIn.state.add("friendrequests", new Row().set("userid", from).set("friendid", 4));
			s_standIn.state.add("bulletins", new Row().set("owner", 4).set("xns", "XNS_IM").set("type", 1).set("uid", s_standIn.state.newId("bulletins", "uid"))
				.set("fromuid", from).set("fromusername", s_standIn.state.user(from).get("nickname")).set("touid", 4).set("time", 1400000000).set("msg", "").set("groupid", 0));
		}
		Host host = personal("zhaoliu", "zl123456");
		// Both notices count as unread on the tab.
		assertEquals("2", text(tab(host), R.id.text_notice_count));
		tapTab(host, R.id.personal_notice);
		SysMsgListActivity list = (SysMsgListActivity) host.current();
		ListView rows = (ListView) list.findViewById(R.id.msg_list);
		assertEquals(3, rows.getCount());
		assertTrue(host.tap("button_more"));
		PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		options.getContentView().findViewById(R.id.button_delete).performClick();
		// Delete with nothing selected is refused, and cancel closes the popup.
		assertEquals("至少选择一条电子公告进行删除", ShadowToast.getTextOfLatestToast());
		options.getContentView().findViewById(R.id.button_cancle).performClick();
		// Every row from index 1 whose more-link offers details is clicked, and the linked notice
		// opens NewsSysmsgViewActivity showing the title of news 501.
		for (int i = 1; i < rows.getCount(); i++) {
			TextView more = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_more);
			if (more.getText().toString().contains("查看详情")) more.performClick();
		}
		host.idle(1500);
		assertTrue(host.current() instanceof NewsSysmsgViewActivity);
		assertTrue(Host.texts(host.current().getWindow().getDecorView()).contains(s_standIn.state.first("news", "web_newsid", 501).get("title")));
		// Two backs return to the tab, where both notices now count as read.
		host.tap("button_back");
		host.tap("button_back");
		assertEquals("0", text(tab(host), R.id.text_notice_count));

		// In the contacts tab, the child of group 0 whose type is "sys" is clicked through its
		// flat position, because performItemClick on an ExpandableListView takes flat list
		// positions.
		assertTrue(host.tap("layout_contact"));
		ExpandableListView friends = (ExpandableListView) tab(host).findViewById(R.id.list_friend);
		friends.expandGroup(0);
		for (int i = 0; i < friends.getExpandableListAdapter().getChildrenCount(0); i++)
			if ("sys".equals(((ImsMessageItem) friends.getExpandableListAdapter().getChild(0, i)).m_szType)) {
				int flat = friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i));
				friends.performItemClick(null, flat, 0);
			}
		host.idle(500);
		ListView requests = (ListView) host.current().findViewById(R.id.list_sys_notify);
		assertEquals(3, requests.getCount()); // a header, then the newest first
		// Row 2, the older request from user 2, is refused, and row 1, from user 3, is accepted.
		// Only the accepted pair becomes friends, and no request to user 4 remains.
		requests.getAdapter().getView(2, null, requests).findViewById(R.id.btn_negative).performClick();
		requests.getAdapter().getView(1, null, requests).findViewById(R.id.btn_positive).performClick();
		host.idle(1000);
		assertNotNull(s_standIn.state.first("friends", "userid", 4, "friendid", 3));
		assertNull(s_standIn.state.first("friends", "userid", 4, "friendid", 2));
		assertTrue(s_standIn.state.all("friendrequests", "friendid", 4).isEmpty());
	}

	@Test
	public void p4NoticeToChosenDepartmentMembersReachesThemAndIsListed() {
		Host host = personal("zhangsan", "zs123456");
		for (long to : new long[] {2, 3}) s_standIn.state.setOnline(to, null); // their phones are off
		// With users 2 and 3 set offline, the notice has to be left pending for each of them.
		tapTab(host, R.id.layout_send_notice);
		assertTrue(host.current() instanceof SendMsgListActivity);
		assertTrue(host.tap("button_create"));
		assertTrue(host.tap("button_next"));
		assertEquals("请选择要发送的收件人", ShadowToast.getTextOfLatestToast());
		// The department list is searched afresh for each name, so rows that an earlier click
		// brings into the adapter are found too.
		assertTrue(host.tap("list_depart"));
		ListView departs = (ListView) host.current().findViewById(R.id.list_depart);
		SelectMemberActivity.MyDepartAdapter adapter = (SelectMemberActivity.MyDepartAdapter) departs.getAdapter();
		for (String name : new String[] {"星河科技", "研发部", "王五", "市场部", "李四"}) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object row = adapter.GetDepartItem(i);
				if (name.equals(row instanceof ImsDepartItem ? ((ImsDepartItem) row).m_szDepartName : ((ImsDepartMember) row).m_ImsUserInfo.m_szNickName)) {
					departs.performItemClick(null, i, 0);
					break;
				}
			}
		}
		// Next now asks for confirmation, and its positive button leads to SendNoticeActivity
		// listing the two chosen members.
		assertTrue(host.tap("button_next"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(500);
		assertTrue(host.current() instanceof SendNoticeActivity);
		assertEquals("王五, 李四", text(host.current(), R.id.text_member));
		assertTrue(host.tap("button_send"));
		// Sending with an empty title and body is refused.
		assertEquals("通知标题和内容不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_notice_title", "周五例会");
		host.type("text_notice_context", "下午三点会议室");
		assertTrue(host.tap("button_send"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1000);
		assertTrue(host.current() instanceof SendMsgListActivity);
		assertEquals(2, ((ListView) host.current().findViewById(R.id.msg_list)).getCount());
		Row sent = s_standIn.state.first("sysmsgs", "title", "周五例会");
		// Recipients are stored as ids joined by "|", here 3 then 2, and each offline recipient
		// gets a pending row for the message.
		assertEquals("3|2", sent.get("recvuser"));
		for (long to : new long[] {2, 3}) assertNotNull(s_standIn.state.first("sysmsgpending", "userid", to, "msgid", sent.get("msgid")));
		// Signing in as user 2 on the same Host shows one unread notice, the new one, listed by
		// its title.
		host.signIn("lisi", "ls123456");
		host.tap("layout_personal_center");
		assertEquals("1", text(tab(host), R.id.text_notice_count));
		tapTab(host, R.id.personal_notice);
		assertTrue(Host.texts(host.current().findViewById(R.id.msg_list)).contains("周五例会"));
	}

	@Test
	public void p5FeedbackReachesTheServerAndTheVotePageCarriesTheSession() {
		Host host = personal("lisi", "ls123456");
		tapTab(host, R.id.layout_vote);
		WebView web = (WebView) host.current().findViewById(R.id.webView);
		// The vote page URL must end with the application's current session id as ssid.
		String session = ((MyApplication) host.current().getApplication()).m_szSessionId;
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("questionList.aspx?ssid=" + session));
		host.tap("button_back");

		tapTab(host, R.id.layout_set);
		assertTrue(host.tap("layout_feedback"));
		// Submitting empty text is refused.
		assertTrue(host.tap("btn_submit"));
		assertEquals("请填写您的反馈意见", ShadowToast.getTextOfLatestToast());
		for (String text : new String[] {"希望增加夜间模式", "通知能按部门筛选"}) {
			// After a submission the screen returns to settings, so the second pass reopens
			// feedback before typing.
			if (!(host.current() instanceof FeedbackActivity)) assertTrue(host.tap("layout_feedback"));
			host.type("edit_feedback", text);
			host.type("edit_email", "lisi@mail.example");
			assertTrue(host.tap("btn_submit"));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.idle(500);
		}
		assertTrue(host.current() instanceof SetSystemActivity);
		// Both submissions from user 2 reach the table in order, the second one last.
		List<Row> sent = s_standIn.state.all("feedback", "userid", 2);
		assertEquals(2, sent.size());
		assertEquals("通知能按部门筛选", sent.get(1).get("feedback"));
		assertEquals("lisi@mail.example", sent.get(1).get("email"));
	}

	/** Opens a row's SetTextActivity (or stays on the open one), types and confirms. */
	private static void editText(Host host, String row, String text) {
		if (row != null) assertTrue(host.tap(row));
		host.type("set_editText", text);
		host.tap("set_btn_ok");
		host.idle(500);
	}

	private static void choose(Host host, int button) {
		// Opens the header choice dialog from the user-info row and clicks the given button in it.
		assertTrue(host.tap("userset_headview_layout"));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		host.idle(500);
	}

	private static void picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 400×300 picture of one colour is written as PNG, with its parent directory made first.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The crop screen the picture came to: saved, and the header photo it uploads reaches the server. */
	private static long cropAndUpload(Host host, Row me) throws InterruptedException {
		host.idle(500);
		assertTrue(host.current() instanceof CropImageActivity);
		long before = me.l("headerphoto");
		// The photo's id is the upload's second (CMTool.getCurrentTime): a user uploads a second one in a later second.
		while (CMTool.getCurrentTime() <= before) Thread.sleep(100);
		assertTrue(host.tap("gl_modify_avatar_save"));
		host.idle(1500);
		assertTrue(host.current() instanceof SetUserInfoActivity);
		// The upload must replace the photo id and leave a blob keyed "header:" plus the user id.
		assertFalse(me.l("headerphoto") == before);
		assertNotNull(s_standIn.state.blob("header:" + me.get("userid")));
		return me.l("headerphoto");
	}
}

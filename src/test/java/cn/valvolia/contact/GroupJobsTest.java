/*
 * Tests the app's group features end to end under Robolectric: creating a group (g1), finding and
 * joining groups, answering applications and invitations and inviting friends (g2), and group
 * info, members, the own card, the chat log, pictures, leaving and dissolving (g3). Each test
 * first adds rows to the shared State `st`, then drives the UI through Host and checks the results
 * by reading rows back from `st`. Other users act through their own MyApplication clients from
 * phone(), which @After signs out along with zhangsan. The helpers find rows by their text, build
 * each row's view with getView before clicking it, and idle the Host so replies can arrive.
 */
package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsSysNotify;
import cn.valvolia.main.SysNotifyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;
import standin.State.Row;
import standin.StandIn;

/** Jobs G1-G3: groups, from the app's start with zhangsan signed in, other users acting through their own client or on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	/**
	 * Set once for the whole class by servers(); helpers both add rows to it and look rows up in
	 * it for the asserts.
	 */
	private static State st;
	private static final List<MyApplication> s_phones = new ArrayList<>();

	@BeforeClass
	public static void servers() throws Exception {
		st = StandIn.start().state;
	}

	/** Signs every phone of the test out, so the next test's zhangsan is the only one the stand-in talks to. */
	@After
	public void signOut() {
		((MyApplication) RuntimeEnvironment.getApplication()).Logout();
		// Clearing the list after signing out keeps a later test from signing out the same clients
		// again.
		for (MyApplication phone : s_phones) phone.Logout();
		s_phones.clear();
	}

	/** The app from its start, through the guide, signed in as zhangsan, on the contact tab. */
	private static Host contacts() {
		Host host = Host.started();
		host.signIn("zhangsan", "zs123456");
		assertTrue(host.tap("layout_contact"));
		return host;
	}

	/** Picks an option of the popup list the row opens. */
	private static void pick(Host host, String row, String text) {
		assertTrue(host.tap(row));
		// Takes the latest popup the application has seen, so this must run straight after the tap
		// that opened it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = Host.find(popup.getContentView(), ListView.class);
		// Items are compared with String.equals, so only an item equal to the text matches; with
		// no match the test fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				click(host, list, i);
				return;
			}
		throw new AssertionError("no " + text);
	}

	private static void click(Host host, AdapterView<?> list, int pos) {
		// Builds the row's view fresh and passes it with the item id, so the listener gets a real
		// row even before layout, then idles 300 ms for what the click starts.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		host.idle(300);
	}

	/**
	 * The "\n"-joined texts of the current activity's whole window, which the tests match against
	 * expected strings.
	 */
	private static String texts(Host host) { return Host.texts(host.current().getWindow().getDecorView()); }

	/**
	 * The tests read a null result as "this user is not in this group".
	 */
	private static Row member(long g, long uid) { return st.first("members", "groupid", g, "userid", uid); }

	/** Another user's phone (Host.otherPhone), signed out again after the test. */
	private static MyApplication phone(String name, String password) throws InterruptedException {
		MyApplication app = Host.otherPhone(name, password);
		s_phones.add(app);
		return app;
	}

	/** The notice of the given type and group that a user's client holds. */
	private static ImsSysNotify notice(MyApplication app, int type, long groupid) {
		// The first notice matching both the type and the group wins; null means none, so reading
		// a field of the result fails the test.
		for (ImsSysNotify n : app.m_IMCImpl.GetSysNotifyList()) if (n.m_usType == type && n.m_ulGroupID == groupid) return n;
		return null;
	}

	/** A group made by another user on the stand-in, its creator its one member. */
	private static void group(long id, String name, long creator) {
		// The header comes from the id, e.g. 901 % 13 = 4, and the creator's nickname is copied
		// from that user's row.
		st.add("groups", new Row().set("groupid", id).set("groupname", name).set("groupcreator", creator).set("groupusername", st.user(creator).get("nickname"))
			.set("grouptime", 1400000000).set("grouptype", 2).set("groupbulletin", "").set("grouptheme", name).set("groupmode", 0)
			.set("groupfilespace", 0).set("groupfileused", 0).set("groupheader", id % 13).set("groupprovince", "").set("groupcity", ""));
		st.add("members", new Row().set("groupid", id).set("userid", creator).set("membertype", "creator").set("membername", "")
			.set("memberemail", "").set("membermobile", "").set("memberremark", "").set("memberchattime", 0));
	}

	/** What the stand-in keeps when a member invites zhangsan, who is offline. */
	private static void invited(long groupid, long inviter, String nick, String groupname) {
		// User 1 is zhangsan: the same id later appears as the creator of the group he makes and
		// as the member who accepted.
		st.add("invitations", new Row().set("groupid", groupid).set("userid", 1).set("inviter", inviter));
		// The notice is stored for owner 1 with a fresh uid from newId; its msg is the group name
		// that SysNotifyActivity's row text shows.
		st.add("bulletins", new Row().set("owner", 1).set("xns", "XNS_GROUP").set("type", 5).set("uid", st.newId("bulletins", "uid"))
			.set("fromuid", inviter).set("fromusername", nick).set("touid", 1).set("time", 1500000000).set("msg", groupname).set("groupid", groupid));
	}

	/** Taps a button of the row of SysNotifyActivity whose text is given. */
	private static void answer(Host host, String text, String button) {
		ListView list = (ListView) host.current().findViewById(cn.valvolia.R.id.list_sys_notify);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).contains(text)) {
				// "接受" maps to the positive button; any other text maps to the negative one.
				row.findViewById(button.equals("接受") ? cn.valvolia.R.id.btn_positive : cn.valvolia.R.id.btn_negative).performClick();
				host.idle(500);
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + texts(host));
	}

	private static View tab(Host host, int id) {
		// The current activity is an ActivityGroup, so the view is looked up in its current child
		// activity.
		return ((ActivityGroup) host.current()).getLocalActivityManager().getCurrentActivity().findViewById(id);
	}

	private static void positive(Host host) {
		// Presses the positive button of the most recently shown AlertDialog, so a dialog must
		// have opened just before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(500);
	}

	@Test
	public void g2FindAndJoinGroupsAnswerRequestsAndInvite() throws Exception {
		// User 4 is zhaoliu: the info screen shows 赵六 as creator of 901.
		group(901, "政策研究会", 4);
		group(902, "创新研究院", 4);
		group(903, "创业二群", 1);
		invited(2, 2, "李四", "政策解读群");
		invited(901, 4, "赵六", "政策研究会");
		MyApplication zhaoliu = phone("zhaoliu", "zl123456");
		// Both groups 1 and 903 belong to zhangsan, so he gets two applications to answer.
		zhaoliu.m_GroupMgrImpl.JoinGroup(1, 1);
		zhaoliu.m_GroupMgrImpl.JoinGroup(903, 1);
		// zhangsan's notices: two applications to his groups, two invitations
		Host host = contacts();
		// Gives the lists and notices requested at sign-in time to arrive.
		host.idle(3000);
		ExpandableListView friends = (ExpandableListView) tab(host, cn.valvolia.R.id.list_friend);
		friends.expandGroup(0);
		host.idle(200);
		int sys = 0;
		while (!((ImsMessageItem) friends.getExpandableListAdapter().getChild(0, sys)).m_szType.equals("sys")) sys++;
		// performItemClick takes a flat position, so the child's packed position is converted
		// first.
		int flat = friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, sys));
		friends.performItemClick(friends.getAdapter().getView(flat, null, friends), flat, 0);
		host.idle(500);
		assertTrue(host.current() instanceof SysNotifyActivity);
		answer(host, "赵六申请加入群创业交流群", "接受");
		answer(host, "赵六申请加入群创业二群", "拒绝");
		answer(host, "李四邀请您加入群政策解读群", "接受");
		answer(host, "赵六邀请您加入群政策研究会", "拒绝");
		host.idle(1000);
		// Once all four notices are answered, the activity has closed itself.
		assertFalse(host.current() instanceof SysNotifyActivity);
		assertNotNull(member(1, 4));
		assertNull(member(903, 4));
		assertNotNull(member(2, 1));
		assertNull(member(901, 1));
		assertNotNull(zhaoliu.GetGroupInfo(1));
		// The rejection reaches zhaoliu's own client as a type 7 notice for group 903.
		assertEquals("张三拒绝了您的入群请求", notice(zhaoliu, 7, 903).m_szNotifyText);

		assertTrue(host.tap("text_right"));
		// the ranking leaves out the groups zhangsan is in; an empty search sends nothing
		assertTrue(host.tap("layout_add_group"));
		// substring(3) skips the first three characters; the list holds 901 and 902 only, because
		// zhangsan is now in groups 1, 2 and 903.
		assertEquals("添加群\n搜索\n政策研究会\n行业协会\n添加\n创新研究院\n行业协会\n添加\n", texts(host).substring(3));
		host.tap("btn_search");
		// An empty search leaves the list as it was.
		assertTrue(texts(host).contains("政策研究会"));
		host.type("edit_search", "研究");
		host.tap("btn_search");
		ListView found = (ListView) host.current().findViewById(cn.valvolia.R.id.list_result);
		// Both 政策研究会 and 创新研究院 contain 研究, plus one more adapter item.
		assertEquals(2 + 1, found.getAdapter().getCount());
		// Row 1 is 902, applied to straight from the result list; zhaoliu rejects it below.
		found.getAdapter().getView(1, null, found).findViewById(cn.valvolia.R.id.button_add_group).performClick();
		assertEquals("已发送请求", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Row 0 is 901; this time the application is sent from its info screen.
		click(host, found, 0);
		assertTrue(texts(host).contains("政策研究会\n创建者：\n赵六"));
		host.tap("button_add");
		host.idle(1000);
		// zhaoliu, the creator of both groups, answers the applications his client now holds.
		zhaoliu.m_GroupMgrImpl.AcceptJoinGroup(notice(zhaoliu, 4, 901));
		zhaoliu.m_GroupMgrImpl.RejectJoinGroup(notice(zhaoliu, 4, 902));
		host.idle(1000);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.GetGroupInfo(901));
		assertNull(app.GetGroupInfo(902));
		assertEquals("赵六拒绝了您的入群请求", notice(app, 7, 902).m_szNotifyText);

		// invite two friends into zhangsan's own group; one accepts, the other rejects
		MyApplication lisi = phone("lisi", "ls123456"), wangwu = phone("wangwu", "ww123456");
		// Backs out of the search screens so that openChat can start from the contact tab.
		for (int i = 0; i < 3; i++) host.tap("button_back");
		openGroupInfo(host, "创业二群");
		assertTrue(host.tap("add_group_member_layout"));
		host.tap("text_right");
		// Confirming with nobody chosen is refused with a toast.
		assertEquals("请选择要添加的群成员", ShadowToast.getTextOfLatestToast());
		ExpandableListView invite = (ExpandableListView) host.current().findViewById(cn.valvolia.R.id.list_friend);
		for (int g : new int[] {1, 3}) {
			invite.expandGroup(g);
			host.idle(100);
			int at = invite.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0));
			// The first friend of groups 1 and 3 of the invite list; the asserts below expect
			// these to be users 2 (lisi) and 3 (wangwu).
			invite.performItemClick(null, at, 0);
		}
		host.tap("text_right");
		positive(host);
		assertEquals("邀请已发送，等待好友验证通过...", ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof GroupInfoActivity);
		// Each invited client answers the type 5 notice it holds for 903.
		lisi.m_GroupMgrImpl.AcceptInviteGroup(notice(lisi, 5, 903));
		wangwu.m_GroupMgrImpl.RejectInviteGroup(notice(wangwu, 5, 903));
		host.idle(1000);
		assertNotNull(member(903, 2));
		assertNull(member(903, 3));
		assertNotNull(lisi.GetGroupInfo(903));
		// zhangsan plus lisi, who accepted.
		assertTrue(texts(host).contains("共2人"));
	}

	@Test
	public void g1CreateGroupWithHeaderTypeProvinceAndCity() {
		Host host = contacts();
		assertTrue(host.tap("layout_create_group"));
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertTrue(host.tap("text_right"));
		assertTrue(host.current() instanceof GroupCreateActivity);
		host.tap("btn_ok");
		// The name is checked before anything else.
		assertEquals("请选选填写您的群名字", ShadowToast.getTextOfLatestToast());

		host.tap("layout_group_header");
		host.tap("text_right");
		assertEquals("请选择默认头像", ShadowToast.getTextOfLatestToast());
		// Picks the twelfth default image; the stored groupheader is expected to be "11".
		click(host, (GridView) host.current().findViewById(cn.valvolia.R.id.gridview_image), 11);
		host.tap("text_right");
		assertTrue(host.current() instanceof GroupCreateActivity);
		// The space is dropped before the group is created; its row is found as 科技创新群.
		host.type("edit_group_name", "科技 创新群");
		host.type("edit_group_about", "技术交流");
		host.type("edit_group_bulletin", "每月聚会");
		// The stored grouptype is expected to be 4 for this option.
		pick(host, "layout_group_type", "园区孵化");
		host.tap("btn_ok");
		// The location is still required after the name and type are filled in.
		assertEquals("请选选择您的所在地", ShadowToast.getTextOfLatestToast());
		pick(host, "layout_province", "天津市");
		pick(host, "layout_city", "天津市");
		host.tap("btn_ok");
		host.idle(1000);

		Row g = st.first("groups", "groupname", "科技创新群");
		assertEquals("11", g.get("groupheader"));
		assertEquals("4", g.get("grouptype"));
		// Joins four fields into one string so a single assert checks them all.
		assertEquals("天津市/天津市/技术交流/每月聚会", g.get("groupprovince") + "/" + g.get("groupcity") + "/" + g.get("grouptheme") + "/" + g.get("groupbulletin"));
		assertEquals("creator", member(g.l("groupid"), 1).get("membertype"));
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertTrue(texts(host).contains("\n科技创新群\n技术交流\n"));
	}

	@Test
	public void g3GroupInfoMembersCardAndLeaving() throws Exception {
		// Makes zhangsan a normal member of group 2, where the picture message is.
		st.add("members", new Row().set("groupid", 2).set("userid", 1).set("membertype", "normal").set("membername", "张三")
			.set("memberemail", "").set("membermobile", "").set("memberremark", "").set("memberchattime", 0));
		// A group zhangsan creates, dissolved at the end of the test.
		group(904, "临时群", 1);
		st.add("messages", new Row().set("uid", 9041).set("fromuid", 2).set("touid", 0).set("groupid", 2).set("time", 1500000100)
			.set("msg", "/:<bo").set("bmpcount", 1));
		// 10000 bytes: the length the fetched picture file must have.
		st.putBlob("gpic:2-2-1500000100-0", new byte[10000]);
		// A message of zhangsan's in group 1, hidden later by clearing the chat log.
		st.add("messages", new Row().set("uid", 9040).set("fromuid", 1).set("touid", 0).set("groupid", 1).set("time", 1500000000).set("msg", "大家好"));
		Host host = contacts();
		assertTrue(openGroupInfo(host, "创业交流群").contains("大家好"));
		assertTrue(texts(host).contains("创业交流群\n创建者：\n张三\n"));
		// Opening the info has written group 1's scan image under PIC_DIR.
		assertTrue(new File(CMTool.PIC_DIR + "/group/1-scan.bmp").exists());
		host.tap("image_scan");
		assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("创业交流群\n"));
		ShadowDialog.getLatestDialog().dismiss();

		// members: make 王五 manager (then he can't be removed), back to normal, then remove him
		assertTrue(host.tap("group_member_layout"));
		assertTrue(texts(host).contains("张三\n[群主]\n李四\n[管理员]\n王五\n"));
		click(host, (ListView) host.current().findViewById(cn.valvolia.R.id.list_group_menber), 1);
		assertTrue(host.current() instanceof GroupMemberActivity);
		// Index 3 is 王五, whose member row has userid 3.
		click(host, (ListView) host.current().findViewById(cn.valvolia.R.id.list_group_menber), 3);
		assertTrue(host.current() instanceof GroupMemberInfoActivity);
		host.tap("text_right");
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(cn.valvolia.R.id.text_set_manager).performClick();
		host.idle(500);
		assertEquals("manager", member(1, 3).get("membertype"));
		// After the change, the popup's first option offers to take the manager role away.
		assertTrue(Host.texts(popup).startsWith("取消管理员资格"));
		Dialog before = ShadowDialog.getLatestDialog();
		popup.findViewById(cn.valvolia.R.id.text_delete).performClick();
		// No new dialog opens: a manager's delete option does nothing.
		assertSame(before, ShadowDialog.getLatestDialog());
		popup.findViewById(cn.valvolia.R.id.text_set_manager).performClick();
		host.idle(500);
		assertEquals("normal", member(1, 3).get("membertype"));
		popup.findViewById(cn.valvolia.R.id.text_delete).performClick();
		positive(host);
		// Once he is a normal member again, delete asks for confirmation and removes his row.
		assertNull(member(1, 3));
		assertTrue(host.current() instanceof GroupMemberActivity);
		assertFalse(texts(host).contains("王五"));
		host.tap("button_back");
		// The count shown must equal the number of member rows left for group 1.
		assertTrue(texts(host).contains("共" + st.all("members", "groupid", 1).size() + "人"));

		// own card: an empty nickname is refused
		assertTrue(host.tap("group_card_layout"));
		assertTrue(host.tap("userset_nickname_layout"));
		host.type("set_editText", "");
		host.tap("set_btn_ok");
		// Saving an empty nickname is refused with this toast.
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		host.type("set_editText", "老张");
		host.tap("set_btn_ok");
		assertTrue(host.tap("userset_remark_layout"));
		host.type("remark", "负责人");
		host.tap("set_btn_ok");
		host.idle(500);
		assertEquals("老张/负责人", member(1, 1).get("membername") + "/" + member(1, 1).get("memberremark"));
		assertTrue(texts(host).contains("老张"));
		host.tap("button_back");

		host.tap("layout_chatlog");
		positive(host);
		// Clearing the log adds a "hidden" row for owner 1 and message 9040.
		assertNotNull(st.first("hidden", "owner", 1, "uid", 9040));
		host.tap("button_back");
		host.idle(1000);
		assertTrue(host.current() instanceof GroupChatActivity);
		assertFalse(texts(host).contains("大家好"));

		// a member's picture in a group zhangsan joined: the first tap fetches it in chunks, the second shows it
		host.tap("button_back");
		host.tap("button_back");
		// Group 2 holds the picture message added at the start of the test.
		openChat(host, "政策解读群");
		tapPictures(host);
		// The first tap starts the fetch; this gives the chunks time to arrive.
		host.idle(2000);
		File picture = new File(CMTool.PIC_DIR, "2-2-1-1500000100-0.bmp");
		assertEquals(10000, picture.length());
		tapPictures(host);
		assertTrue(host.current() instanceof BigImageViewActivity);
		// A touch-down on the viewer closes it and returns to the chat.
		host.current().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.idle(300);
		assertTrue(host.current() instanceof GroupChatActivity);

		// leave that group, delete one he made
		assertTrue(host.tap("button_user"));
		host.idle(1000);
		host.tap("group_exit_layout");
		assertEquals("是否退出该群？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		positive(host);
		// zhangsan is a normal member of group 2, so confirming removes just his member row.
		assertNull(member(2, 1));
		host.idle(1000);
		assertTrue(host.current() instanceof ContactGroupActivity);
		openGroupInfo(host, "临时群");
		host.tap("group_exit_layout");
		assertEquals("您为群主，是否确定解散该群?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		positive(host);
		// Because zhangsan created 904, confirming the exit deletes the group row itself.
		assertNull(st.first("groups", "groupid", 904));
		host.idle(1000);
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertFalse(texts(host).contains("临时群"));
	}

	/** From the contact tab or the group list: the group's chat, then its info; the chat's texts. */
	private static String openGroupInfo(Host host, String name) {
		String chat = openChat(host, name);
		// The chat's user button opens the group's info, which then loads for 1.5 s.
		assertTrue(host.tap("button_user"));
		host.idle(1500);
		return chat;
	}

	/** From the contact tab or the group list: the group's chat; its texts. */
	private static String openChat(Host host, String name) {
		// From any other screen, such as the contact tab, this row opens the group list first.
		if (!(host.current() instanceof ContactGroupActivity)) assertTrue(host.tap("layout_create_group"));
		for (int id : new int[] {cn.valvolia.R.id.list_my_group, cn.valvolia.R.id.list_group}) {
			ListView list = (ListView) host.current().findViewById(id);
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (list.getAdapter().getItem(i) instanceof ImsGroupInfo && name.equals(((ImsGroupInfo) list.getAdapter().getItem(i)).m_szGroupName)) {
					click(host, list, i);
					host.idle(1000);
					return texts(host);
				}
		}
		throw new AssertionError("no group " + name);
	}

	/** Taps the bubble of every message in the chat (a picture's opens or fetches it). */
	private static void tapPictures(Host host) {
		ListView chat = (ListView) host.current().findViewById(cn.valvolia.R.id.list_chat);
		// Stops as soon as a tap leaves the chat, such as opening the picture viewer, so no later
		// row is clicked on another screen.
		for (int i = 0; i < chat.getAdapter().getCount() && host.current() instanceof GroupChatActivity; i++) {
			chat.getAdapter().getView(i, null, chat).findViewById(cn.valvolia.R.id.layout_chatform).performClick();
			host.idle(300);
		}
	}
}

/*
 * Robolectric tests drive the contact tab and the screens it opens through Host, against servers
 * brought up once by StandIn.start(). Other accounts run as separate MyApplication instances from
 * Host.otherPhone; they send messages and answer friend requests through their own m_IMCImpl.
 * Helpers read the tab's ExpandableListView through MyFriendAdapter, either flattening every group
 * into one comparable string or finding a row's flat position, and then click or long-press that
 * position the way the list would. Tests that depend on friendship rows first reset those rows in
 * the State returned by StandIn.start(). The main app is logged out after every test, and each
 * test logs out any other account it signed in.
 */
package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.R;
import cn.valvolia.main.SysNotifyActivity;

import java.util.function.BooleanSupplier;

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
import standin.StandIn;
import standin.State;

/** Jobs C1-C6: the contact tab and the screens it leads to, signed in as zhangsan against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	/**
	 * Runs once for the class; tests that need the tables call StandIn.start() again and use its
	 * state.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	/**
	 * Signing out after every test lets the next Host.started() begin signed out, which the first
	 * assertion of the tab test relies on.
	 */
	@After
	public void signOut() {
		((MyApplication) RuntimeEnvironment.getApplication()).Logout();
	}

	@Test
	public void contactTabShowsFriendsByGroupRecentChatsGroupsAndDepartments() throws Exception {
		Host host = Host.started();
		host.tap("layout_contact");
		assertTrue(screen(host).contains("登录后查看联系人"));

		// A second signed-in account; its messages to user 1 arrive on this host's tab.
		MyApplication lisi = Host.otherPhone("lisi", "ls123456");
		signIn(host, "zhangsan", "zs123456");
		say(lisi, 1, "下午开会");
		say(lisi, 1, "带上报表");
		// Leaves time for both messages to arrive before the list is read.
		host.idle(2000);
		String list = friends(host);
		// The recent group lists the sender with the latest message and an unread count of 2;
		// friends() has already removed the header's online count.
		assertTrue(list, list.startsWith("最近联系人 [ ") && list.contains("| 李四 带上报表 2 |"));
		// Group order and members: my friends, strangers, then the colleague group.
		assertTrue(list, list.contains("|| 我的好友 [ 1 ] | 李四 2 || 陌生人 [ 0 ] || 同事 [ 1 ] | 王五 || "));
		// The unread count appears between the contact tab's label and the next tab's label.
		assertTrue(screen(host).contains("联系人\n2\n个人中心"));

		host.tap("layout_create_group");
		assertTrue(screen(host).contains("我创建的群(1)\n创业交流群"));
		host.tap("button_back");
		host.tap("layout_depart");
		host.idle(1000);
		// Opens department position 1 with a null view, since only the click listener is
		// exercised.
		assertTrue(host.current() instanceof ContactDepartActivity);
		((ListView) host.current().findViewById(R.id.list_depart)).performItemClick(null, 1, 1);
		host.idle(300);
		assertTrue(screen(host).contains("星河科技\n张三\n研发部\n市场部"));
		lisi.Logout();
	}

	@Test
	public void findAUserAskAndTheOtherRejectsThenAsksBackAndIsAccepted() throws Exception {
		State state = StandIn.start().state;
		// Removes the friendship between users 1 and 4 in both directions, so the search, request
		// and acceptance start from strangers.
		state.remove("friends", "userid", 1, "friendid", 4);
		state.remove("friends", "userid", 4, "friendid", 1);
		MyApplication zhaoliu = Host.otherPhone("zhaoliu", "zl123456");
		Host host = Host.started();
		signIn(host, "zhangsan", "zs123456");
		host.tap("text_right");
		host.tap("layout_add_friend");
		ListView result = (ListView) host.current().findViewById(R.id.list_result);
		host.tap("btn_search");
		// An empty search leaves the result list hidden.
		assertEquals(View.GONE, result.getVisibility());
		host.type("edit_search", "u");
		host.tap("btn_search");
		host.idle(1000);
		// The search for u returns both accounts, in this order.
		assertTrue(screen(host).matches("(?s).*王五 \\(wangwu\\).*赵六 \\(zhaoliu\\).*"));
		// Position 1 with id 4 is the second match.
		result.performItemClick(null, 1, 4);
		host.idle(500);
		host.tap("button_add");
		host.idle(1000);
		// The other account rejects the first pending notice, then sends its own request back to
		// user 1.
		zhaoliu.m_IMCImpl.RejectFriend(zhaoliu.m_IMCImpl.GetSysNotifyList().get(0));
		zhaoliu.m_IMCImpl.AddFriend(1);
		host.idle(2000);
		// Three back taps return to the contact tab.
		for (int i = 0; i < 3; i++) host.tap("button_back");
		String list = friends(host);
		// The request appears as a recent row, and the requester has no friend row yet.
		assertTrue(list, list.contains("| 赵六请求加您为好友 2 |") && !list.contains("| 赵六 "));

		click(host, row(host, 0, "赵六"));
		assertTrue(host.current() instanceof SysNotifyActivity);
		assertTrue(screen(host).contains("赵六请求加您为好友\n我是赵六，想加您为好友。\n接受\n拒绝\n"));
		// Both notices are listed: the request with accept and reject, and the rejection with
		// confirm.
		assertTrue(screen(host).contains("赵六拒绝了您的好友请求\n确认"));
		ListView notices = (ListView) host.current().findViewById(R.id.list_sys_notify);
		// Accepts through the second row's positive button.
		notices.getChildAt(1).findViewById(R.id.btn_positive).performClick();
		host.idle(1500);
		// The acceptance is seen on the other account's side too.
		assertTrue(zhaoliu.m_IMCImpl.IsMyFriend(1));
		host.tap("button_back");
		assertTrue(friends(host).contains("|| 我的好友 [ 2 ] | "));
		row(host, 1, "赵六");
		zhaoliu.Logout();
	}

	@Test
	public void aFriendsCardWithQrCodeClearHistoryChatAndDelete() throws Exception {
		State state = StandIn.start().state;
		state.remove("friends", "userid", 1, "friendid", 4);
		state.remove("friends", "userid", 4, "friendid", 1);
		// Recreates the friendship in both directions in group 0 with chattime 0, so the test does
		// not depend on rows left by earlier tests.
		state.add("friends", new State.Row().set("userid", 1).set("friendid", 4).set("groupid", 0).set("chattime", 0));
		state.add("friends", new State.Row().set("userid", 4).set("friendid", 1).set("groupid", 0).set("chattime", 0));
		MyApplication zhaoliu = Host.otherPhone("zhaoliu", "zl123456");
		Host host = Host.started();
		signIn(host, "zhangsan", "zs123456");
		say(zhaoliu, 1, "明天见");
		host.idle(1000);
		click(host, row(host, 0, "赵六"));
		host.tap("button_user");
		assertTrue(screen(host).contains("赵六 (zhaoliu)\n性别：\n女\n地区：\n地址：\n手机：\n13600000004\n"));
		host.tap("image_scan");
		assertTrue(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.image_scan)).getDrawable() != null);
		ShadowDialog.getLatestDialog().dismiss();

		host.tap("layout_chatlog");
		// Confirms clearing the chat history.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1000);
		// Every message from 4 to 1 now has a hidden row owned by user 1, so clearing hides
		// messages rather than deleting them.
		for (State.Row message : state.all("messages", "fromuid", 4, "touid", 1))
			assertTrue(state.first("hidden", "owner", 1, "uid", message.get("uid")) != null);
		host.tap("button_chat");
		assertTrue(host.current() instanceof UserChatActivity);
		assertFalse(screen(host).contains("明天见"));

		for (int i = 0; i < 3; i++) host.tap("button_back");
		// The first long press is cancelled with the negative button, and the second is confirmed
		// with the positive one.
		longPress(host, row(host, 1, "赵六"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		longPress(host, row(host, 1, "赵六"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		assertFalse(friends(host).contains("赵六"));
		// Deleting removes the friendship on the other side as well.
		assertFalse(zhaoliu.m_IMCImpl.IsMyFriend(1));
		zhaoliu.Logout();
	}

	@Test
	public void friendGroupsCreateRenameMoveAFriendAndDelete() throws Exception {
		Host host = Host.started();
		signIn(host, "zhangsan", "zs123456");
		host.tap("text_right");
		host.tap("layout_create_user_group");
		host.tap("set_btn_ok");
		// An empty name is refused by a toast before any dialog opens.
		assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_user_group_name", "客户");
		host.tap("set_btn_ok");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		// The new group is added last, with no members.
		assertTrue(friends(host).endsWith("|| 同事 [ 1 ] | 王五 || 客户 [ 0 ] || "));

		// Group 4 is the new one, after recent, my friends, strangers and colleagues; the negative
		// button of its long-press dialog leads to renaming.
		longPress(host, row(host, 4, null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle(500);
		host.type("text_user_group_name", "大客户");
		host.tap("set_btn_ok");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		assertTrue(friends(host).endsWith("|| 大客户 [ 0 ] || "));

		click(host, row(host, 1, "李四"));
		host.tap("button_user");
		host.tap("layout_update_friend_group");
		assertTrue(screen(host).contains("我的好友\n同事\n大客户"));
		((ListView) host.current().findViewById(R.id.list_user_group)).performItemClick(null, 3, 0);
		host.idle(1000);
		host.tap("button_back");
		host.tap("button_back");
		// The moved friend has left my friends and now appears under the renamed group.
		assertTrue(friends(host).endsWith("我的好友 [ 0 ] || 陌生人 [ 0 ] || 同事 [ 1 ] | 王五 || 大客户 [ 1 ] | 李四 || "));

		longPress(host, row(host, 4, null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		// Deleting a group sends its members back to my friends, as the toast and the list below
		// show.
		assertEquals("删除分组成功,组内联系人已移动到“我的好友”", ShadowToast.getTextOfLatestToast());
		assertTrue(friends(host).endsWith("我的好友 [ 1 ] | 李四 || 陌生人 [ 0 ] || 同事 [ 1 ] | 王五 || "));
	}

	@Test
	public void friendsFoundInThePhonesAddressBook() throws Exception {
		Host.addressBook();
		// Numbers come in +86, spaced and dashed forms, plus one work-type entry.
		contact("张三", "13800000001", Phone.TYPE_MOBILE);
		contact("李四", "+8613900000002", Phone.TYPE_MOBILE);
		contact("老赵", "136 0000 0004", Phone.TYPE_MOBILE);
		contact("赵六办公室", "13600000004", Phone.TYPE_WORK);
		contact("王某", "137-0000-0003", Phone.TYPE_MOBILE);
		contact("陌生人", "13512345678", Phone.TYPE_MOBILE);
		Host host = Host.started();
		signIn(host, "wangwu", "ww123456");
		host.tap("text_right");
		host.tap("layout_contact_recommend");
		host.idle(1500);
		// Only the +86 and spaced entries show as matched accounts, printed without prefix or
		// spaces, and none of the other entries appears.
		assertTrue(screen(host).endsWith("通讯录好友\n李四\n手机联系人: 李四\n13900000002\n赵六\n手机联系人: 老赵\n13600000004\n"));
		((ListView) host.current().findViewById(R.id.listView)).performItemClick(null, 2, 4);
		// Row 2 with id 4 opens that account's card.
		host.idle(500);
		assertTrue(screen(host).contains("赵六 (zhaoliu)"));
		// The card ends with the add button because the two are not friends yet.
		assertTrue(screen(host).endsWith("加为好友\n"));
	}

	@Test
	public void expertsServiceProvidersAndACompanyWithCallSmsAndChat() throws Exception {
		State state = StandIn.start().state;
		// Drops user 2's rows toward users 3 and 4 before the expert and company screens are
		// opened.
		state.remove("friends", "userid", 2, "friendid", 3);
		state.remove("friends", "userid", 2, "friendid", 4);
		Host host = Host.started();
		signIn(host, "lisi", "ls123456");
		host.tap("layout_expert");
		host.idle(1000);
		assertTrue(screen(host).contains("王五\n职\t\t   称：高级工程师\n擅长领域：电子信息技术、新材料技术\n赵六\n"));
		host.tap("text_right");
		host.type("edit_search", "钱");
		host.idle(1000);
		// The expert list filters as text is typed, and clearing the text restores it.
		assertFalse(screen(host).contains("王五"));
		host.type("edit_search", "");
		// Opens the second expert and returns, before opening the first.
		host.idle(1000);
		((ListView) host.current().findViewById(R.id.list_expert)).performItemClick(null, 1, 1);
		host.idle(1000);
		host.tap("button_back");
		((ListView) host.current().findViewById(R.id.list_expert)).performItemClick(null, 0, 0);
		host.idle(1000);
		assertTrue(screen(host).contains("王五\n简介：\n从事移动通信研发十年。\n"));
		assertTrue(screen(host).contains("电话：\n手机：\n邮箱：\n地址：\n"));
		host.current().findViewById(R.id.layout_call).performClick();
		// The card has no phone number, so tapping call starts no activity.
		assertEquals(null, shadowOf(host.current()).getNextStartedActivity());
		host.tap("layout_im");
		host.idle(1000);
		assertTrue(host.current() instanceof UserChatActivity);
		assertTrue(screen(host).contains("王五"));

		host.tap("button_back");
		assertTrue(host.current() instanceof ExpertViewActivity); // one chat came up, none from the card closed before
		for (int i = 0; i < 2; i++) host.tap("button_back");
		host.tap("layout_servicer");
		host.idle(1000);
		assertTrue(screen(host).contains("青松咨询服务中心\n科技咨询机构\n天津市天津市\n服务产品：咨询服务包\n海河知识产权服务中心\n"));
		((ListView) host.current().findViewById(R.id.list_service)).performItemClick(null, 1, 1);
		// Position 1 opens the second service centre.
		host.idle(1000);
		assertTrue(host.current() instanceof ServicerViewActivity);
		assertTrue(screen(host).contains("海河知识产权服务中心\n机构类型：\n知识产权服务机构\n"));

		host.tap("button_back");
		host.tap("button_back");
		click(host, row(host, 1, "张三"));
		host.tap("button_user");
		host.tap("layout_company");
		host.idle(1000);
		assertTrue(screen(host).contains("星河科技有限公司\n简介：\n专注企业移动应用。\n"));
		assertTrue(screen(host).contains("高新企业：\n是\n"));
		host.tap("button_back");
		// hightech is 0 only while the page reloads and is then restored; the page must still show
		// 否 from the value it fetched.
		state.first("companies", "userid", 1).set("hightech", 0);
		host.tap("layout_company");
		host.idle(1000);
		state.first("companies", "userid", 1).set("hightech", 1);
		assertTrue(screen(host).contains("高新企业：\n否\n"));
		host.current().findViewById(R.id.layout_call).performClick();
		// The call button starts an intent whose data is a tel: URI with the company phone.
		assertEquals("tel:010-62000001", shadowOf(host.current()).getNextStartedActivity().getDataString());
		host.current().findViewById(R.id.layout_sms).performClick();
		// The SMS intent carries the mobile number in its address extra.
		assertEquals("13800000001", shadowOf(host.current()).getNextStartedActivity().getStringExtra("address"));
		host.tap("layout_im");
		assertTrue(host.current() instanceof UserChatActivity);
		assertTrue(screen(host).contains("张三"));

		// Two company pages: 王五's (no company) under 张三's, whose reply is for 张三's page alone.
		host.show(new Intent(RuntimeEnvironment.getApplication(), CorporationViewActivity.class).putExtra("userid", 3L));
		host.show(new Intent(RuntimeEnvironment.getApplication(), CorporationViewActivity.class).putExtra("userid", 1L));
		host.idle(1000);
		host.tap("button_back");
		// Had user 1's reply also filled the page below, the company name would show here.
		assertFalse(screen(host).contains("星河科技"));
	}

	/** Puts a contact with one phone number into the phone's address book, as an app does through the ContentResolver. */
	private static void contact(String name, String number, int type) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// parseId reads the new raw contact's row id from the returned URI.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// The same values object is reused for the phone row, so the name fields are cleared
		// first.
		values.clear();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, type);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** The flat position of a row in the contact tab's list, its group expanded: the group's own row (name null) or the child showing the name. */
	private static int row(Host host, int group, String name) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		// The group is expanded first so its children have flat positions.
		list.expandGroup(group);
		host.idle(200);
		MyFriendAdapter adapter = (MyFriendAdapter) list.getExpandableListAdapter();
		// Child views are built through the adapter rather than taken from the list's visible
		// children, so rows off screen are found too.
		for (int c = 0; name != null && c < adapter.getChildrenCount(group); c++)
			if (Host.texts(adapter.getChildView(group, c, false, null, list)).contains(name))
				return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c));
		// Fails when a name was given but no child shows it, so the group row is returned only
		// when name is null.
		assertEquals(null, name);
		return list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
	}

	/** Taps a row of the contact tab's list, as the list does. */
	private static void click(Host host, int flat) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		// Passes the adapter's id for that position with no view, as the list's own click would.
		list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
		host.idle(500);
	}

	/** Long-presses a row of the contact tab's list, as the list does. */
	private static void longPress(Host host, int flat) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		// Calls the long-click listener directly with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
		host.idle(200);
	}

	private static void signIn(Host host, String name, String password) {
		host.signIn(name, password);
		host.tap("layout_contact");
	}

	private static String screen(Host host) {
		return Host.texts(host.current().getWindow().getDecorView());
	}

	/** The contact tab's list, every group expanded: each row's texts on one line (no times, no online counts), rows split by " | ", groups by " || ". */
	private static String friends(Host host) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		MyFriendAdapter adapter = (MyFriendAdapter) list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Turns "[ 1/2 ]" into "[ 2 ]" so online counts do not matter, and puts each row on
			// one line.
			sb.append(Host.texts(adapter.getGroupView(g, true, null, list)).replaceAll("\\[ [0-9]+/", "[ ").replace('\n', ' '));
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				sb.append("| ").append(Host.texts(adapter.getChildView(g, c, false, null, list)).replaceAll("[0-9]{2}:[0-9]{2}\n", "").replace('\n', ' '));
			sb.append("|| ");
		}
		return sb.toString();
	}

	private static void say(MyApplication from, long ulTo, String text) {
		ImsMessage message = new ImsMessage();
		message.m_ulFromUserID = from.GetLocalUserID();
		message.m_ulToUserID = ulTo;
		message.m_szMessage = text;
		// An empty font face leaves the message's text as the only content.
		message.m_szFontFace = "";
		from.m_IMCImpl.SendMessage(message);
	}


	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, running the main looper and sleeping 50 ms between checks, then
		// asserts once more.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}

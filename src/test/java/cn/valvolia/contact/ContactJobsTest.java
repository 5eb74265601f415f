package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.app.RequestInstance;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.R;
import cn.valvolia.main.FirstWelcome;
import cn.valvolia.main.SysNotifyActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;
import standin.StandIn;
import standin.State;

/** Jobs C1-C6: the contact tab and the screens it leads to, signed in as zhangsan against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void contactTabShowsFriendsByGroupRecentChatsGroupsAndDepartments() throws Exception {
		Host host = start();
		host.tap("layout_contact");
		assertTrue(screen(host).contains("登录后查看联系人"));

		MyApplication lisi = other("lisi", "ls123456");
		signIn(host, "zhangsan", "zs123456");
		say(lisi, 1, "下午开会");
		say(lisi, 1, "带上报表");
		host.idle(2000);
		assertEquals("最近联系人 [ 1/1 ] 2 | 李四 带上报表 2 || 我的好友 [ 1/1 ] | 李四 2 || 陌生人 [ 0/0 ] || 同事 [ 0/1 ] | 王五 || ", friends(host));

		host.tap("layout_create_group");
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertTrue(screen(host).contains("我创建的群(1)\n创业交流群"));
		host.tap("button_back");
		host.tap("layout_depart");
		host.idle(1000);
		assertTrue(host.current() instanceof ContactDepartActivity);
		ListView departs = (ListView) host.current().findViewById(R.id.list_depart);
		departs.performItemClick(null, 1, 1);
		host.idle(300);
		assertTrue(screen(host), screen(host).contains("星河科技\n张三\n研发部\n市场部"));
		lisi.Logout();
	}

	@Test
	public void findAUserAskAndTheOtherRejectsThenAsksBackAndIsAccepted() throws Exception {
		State state = StandIn.start().state;
		state.remove("friends", "userid", 1, "friendid", 4);
		state.remove("friends", "userid", 4, "friendid", 1);
		MyApplication zhaoliu = other("zhaoliu", "zl123456");
		Host host = start();
		signIn(host, "zhangsan", "zs123456");
		host.tap("text_right");
		host.tap("layout_add_friend");
		ListView result = (ListView) host.current().findViewById(R.id.list_result);
		host.tap("btn_search");
		assertEquals(View.GONE, result.getVisibility());
		host.type("edit_search", "u");
		host.tap("btn_search");
		host.idle(1000);
		assertTrue(screen(host).contains("王五 (wangwu)\n[离线]\n男\n赵六 (zhaoliu)\n[在线]\n女"));
		result.performItemClick(null, 1, 4);
		host.idle(500);
		assertTrue(host.current() instanceof UserInfoActivity);
		host.tap("button_add");
		host.idle(1000);
		zhaoliu.m_IMCImpl.RejectFriend(zhaoliu.m_IMCImpl.GetSysNotifyList().get(0));
		zhaoliu.m_IMCImpl.AddFriend(1);
		host.idle(2000);
		for (int i = 0; i < 3; i++) host.tap("button_back");
		assertTrue(friends(host).startsWith("最近联系人 [ 1/1 ] 2 | 赵六请求加您为好友 2 || 我的好友 [ 0/1 ] | 李四 ||"));

		click(host, 0, 0);
		assertTrue(host.current() instanceof SysNotifyActivity);
		assertTrue(screen(host).contains("赵六请求加您为好友\n我是赵六，想加您为好友。\n接受\n拒绝\n好友请求\n"));
		assertTrue(screen(host).contains("赵六拒绝了您的好友请求\n确认"));
		ListView notices = (ListView) host.current().findViewById(R.id.list_sys_notify);
		notices.getChildAt(1).findViewById(R.id.btn_positive).performClick();
		host.idle(1500);
		assertTrue(zhaoliu.m_IMCImpl.IsMyFriend(1));
		host.tap("button_back");
		assertTrue(friends(host).contains("|| 我的好友 [ 1/2 ] | 赵六 | 李四 ||"));
		zhaoliu.Logout();
	}

	@Test
	public void aFriendsCardWithQrCodeClearHistoryChatAndDelete() throws Exception {
		State state = StandIn.start().state;
		state.remove("friends", "userid", 1, "friendid", 4);
		state.remove("friends", "userid", 4, "friendid", 1);
		state.add("friends", new State.Row().set("userid", 1).set("friendid", 4).set("groupid", 0).set("chattime", 0));
		state.add("friends", new State.Row().set("userid", 4).set("friendid", 1).set("groupid", 0).set("chattime", 0));
		MyApplication zhaoliu = other("zhaoliu", "zl123456");
		Host host = start();
		signIn(host, "zhangsan", "zs123456");
		say(zhaoliu, 1, "明天见");
		host.idle(1000);
		System.out.println("TAB " + friends(host));
		click(host, 1, 0);
		System.out.println("CHAT " + host.current() + screen(host));
		host.tap("button_user");
		System.out.println("CARD " + host.current() + screen(host));
		host.tap("image_scan");
		System.out.println("QR " + ShadowDialog.getLatestDialog());
		ShadowDialog.getLatestDialog().dismiss();
		host.tap("layout_chatlog");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1000);
		System.out.println("HIDDEN " + state.all("hidden", "owner", 1));
		host.tap("button_chat");
		System.out.println("CHAT2 " + host.current() + screen(host));
		host.tap("button_back");
		host.tap("button_back");
		host.tap("button_back");
		System.out.println("TAB2 " + host.current() + friends(host));
		longPress(host, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		longPress(host, 1, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		System.out.println("TAB3 " + host.current() + friends(host));
		System.out.println("Z friend " + zhaoliu.m_IMCImpl.IsMyFriend(1));
		zhaoliu.Logout();
	}

	@Test
	public void friendGroupsCreateRenameMoveAFriendAndDelete() throws Exception {
		Host host = start();
		signIn(host, "zhangsan", "zs123456");
		host.tap("text_right");
		host.tap("layout_create_user_group");
		host.tap("set_btn_ok");
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		host.type("text_user_group_name", "客户");
		host.tap("set_btn_ok");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		System.out.println("TAB " + host.current() + friends(host));
		longPress(host, 4, -1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.idle(500);
		System.out.println("RENAME " + host.current() + screen(host));
		host.type("text_user_group_name", "大客户");
		host.tap("set_btn_ok");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		System.out.println("TAB2 " + host.current() + friends(host));
		click(host, 1, 0);
		host.tap("button_user");
		host.tap("layout_update_friend_group");
		System.out.println("MOVE " + host.current() + screen(host));
		((ListView) host.current().findViewById(R.id.list_user_group)).performItemClick(null, 3, 0);
		host.idle(1000);
		host.tap("button_back");
		host.tap("button_back");
		System.out.println("TAB3 " + host.current() + friends(host));
		longPress(host, 4, -1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle(1500);
		System.out.println("TAB4 " + host.current() + friends(host) + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsFoundInThePhonesAddressBook() throws Exception {
		Host.addressBook();
		contact("张三", "13800000001", Phone.TYPE_MOBILE);
		contact("李四", "+8613900000002", Phone.TYPE_MOBILE);
		contact("老赵", "13600000004", Phone.TYPE_MOBILE);
		contact("赵六办公室", "13600000004", Phone.TYPE_WORK);
		contact("王某", "137-0000-0003", Phone.TYPE_MOBILE);
		contact("陌生人", "13512345678", Phone.TYPE_MOBILE);
		Host host = start();
		signIn(host, "wangwu", "ww123456");
		host.tap("text_right");
		host.tap("layout_contact_recommend");
		host.idle(1500);
		System.out.println("RECOMMEND " + host.current() + screen(host));
		((ListView) host.current().findViewById(R.id.listView)).performItemClick(null, 2, 4);
		host.idle(500);
		System.out.println("CARD " + host.current() + screen(host));
	}

	@Test
	public void expertsServiceProvidersAndACompanyWithCallSmsAndChat() throws Exception {
		State state = StandIn.start().state;
		state.remove("friends", "userid", 2, "friendid", 3);
		state.remove("friends", "userid", 2, "friendid", 4);
		Host host = start();
		signIn(host, "lisi", "ls123456");
		host.tap("layout_expert");
		host.idle(1000);
		System.out.println("EXPERTS " + host.current() + screen(host));
		host.tap("text_right");
		host.type("edit_search", "钱");
		host.idle(1000);
		System.out.println("EXPERTS2 " + host.current() + screen(host));
		host.type("edit_search", "");
		host.idle(1000);
		((ListView) host.current().findViewById(R.id.list_expert)).performItemClick(null, 0, 0);
		host.idle(1000);
		System.out.println("EXPERT " + host.current() + screen(host));
		host.current().findViewById(R.id.layout_call).performClick();
		System.out.println("CALL " + shadowOf(host.current()).getNextStartedActivity());
		host.tap("layout_im");
		host.idle(1000);
		System.out.println("IM " + host.current() + screen(host));
		host.tap("button_back");
		host.tap("button_back");
		host.tap("button_back");
		host.tap("layout_servicer");
		host.idle(1000);
		System.out.println("SERVICERS " + host.current() + screen(host));
		((ListView) host.current().findViewById(R.id.list_service)).performItemClick(null, 1, 1);
		host.idle(1000);
		System.out.println("SERVICER " + host.current() + screen(host));
		host.tap("button_back");
		host.tap("button_back");
		click(host, 1, 0);
		host.tap("button_user");
		host.tap("layout_company");
		host.idle(1000);
		System.out.println("CORP " + host.current() + screen(host));
		host.current().findViewById(R.id.layout_call).performClick();
		System.out.println("CALL " + shadowOf(host.current()).getNextStartedActivity());
		host.current().findViewById(R.id.layout_sms).performClick();
		System.out.println("SMS " + shadowOf(host.current()).getNextStartedActivity().getExtras());
		host.tap("layout_im");
		System.out.println("IM " + host.current() + screen(host));
	}

	/** Puts a contact with one phone number into the phone's address book, as an app does through the ContentResolver. */
	private static void contact(String name, String number, int type) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		values.clear();
		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, type);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** Taps a row of the contact tab's list (child -1: the group's own row), as the list does. */
	private static void click(Host host, int group, int child) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		list.expandGroup(group);
		host.idle(200);
		int flat = list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
		host.idle(500);
	}

	/** Long-presses a row of the contact tab's list (child -1: the group's own row), as the list does. */
	private static void longPress(Host host, int group, int child) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		list.expandGroup(group);
		host.idle(200);
		int flat = list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child));
		list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
		host.idle(200);
	}

	private static Host start() {
		Host host = Host.launch();
		if (host.idle(3000) instanceof FirstWelcome) host.tap("button_start");
		return host;
	}

	private static void signIn(Host host, String name, String password) {
		host.signIn(name, password);
		host.tap("layout_contact");
	}

	private static String screen(Host host) {
		return Host.texts(host.current().getWindow().getDecorView());
	}

	/** The contact tab's list, every group expanded: each row's texts on one line, rows split by " | ", groups by " || ". */
	private static String friends(Host host) {
		ExpandableListView list = (ExpandableListView) host.tab().findViewById(R.id.list_friend);
		MyFriendAdapter adapter = (MyFriendAdapter) list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			sb.append(Host.texts(adapter.getGroupView(g, true, null, list)).replaceAll("[0-9]{2}:[0-9]{2}\n", "").replace('\n', ' '));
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
		message.m_szFontFace = "";
		from.m_IMCImpl.SendMessage(message);
	}

	/** The other side: a second MyApplication on the same Android context, signed in with a REST listener list of its own, as on a phone of its own. */
	private static MyApplication other(String name, String password) throws Exception {
		List<IHttpRequest> listOwn = RequestInstance.getInstance();
		RequestInstance.m_listener = null;
		MyApplication app = new MyApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		assertTrue(app.Login(name, password, "1.0"));
		await(() -> !app.m_szSessionId.isEmpty());
		RequestInstance.m_listener = listOwn;
		return app;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}

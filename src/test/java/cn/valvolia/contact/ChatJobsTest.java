package cn.valvolia.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupMessage;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsSysNotify;
import cn.valvolia.main.MainActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.StandIn;
import standin.State;
import standin.State.Row;

/** Jobs M1–M3: chat between two signed-in users, one on the app's screens, the other a second MyApplication. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	/** M1: text with emotions both ways, pictures both ways (the received one downloaded in chunks), voice recorded and played, deletions that last. */
	@Test
	public void oneToOneChat() throws Exception {
		Host host = start("zhangsan", "zs123456");
		MyApplication lisi = Host.otherPhone("lisi", "ls123456");
		// Sent before the chat is opened, so it is read from the phone's records when the chat
		// opens.
		send(lisi, "/::)你好", 0, null);
		UserChatActivity chat = (UserChatActivity) click(host, contacts(host), 0, 0);
		ListView list = (ListView) chat.findViewById(R.id.list_chat);
		// The emotion code shows as U+FFFC, its image placeholder, so only the text after it is
		// checked.
		assertTrue(texts(list).toString().endsWith("你好]"));
		int nRows = list.getCount();
		host.tap("button_send");
		// Sending with an empty input adds no row.
		assertEquals(nRows, list.getCount());

		type(host, chat, "好的");
		// The second emotion in the grid is sent as "/::~" ahead of the typed text.
		await(() -> "/::~好的".equals(last(lisi).m_szMessage));

		// a picture from the gallery, and one back that is fetched in 4 KB chunks when tapped
		pick(host, chat);
		await(() -> last(lisi).m_ulBmpCount == 1);
		// 150 × 100 = 15000 bytes, four 4 KB chunks.
		byte[] pic = picture(150);
		send(lisi, "/:<bo>", 0, pic);
		host.idle(1000);
		// Three new rows: the text sent, the picture sent and the picture received, which is row
		// nRows + 2.
		assertEquals(nRows + 3, list.getCount());
		View row = list.getAdapter().getView(nRows + 2, null, list);
		row.findViewById(R.id.layout_chatform).performClick();
		ImsMessage got = last((MyApplication) RuntimeEnvironment.getApplication());
		// The received picture is saved under a name that includes the message's m_ulTime.
		File file = new File(CMTool.PIC_DIR, String.format("2-1-%d-0.bmp", got.m_ulTime));
		await(() -> file.exists());
		assertArrayEquals(pic, Files.readAllBytes(file.toPath()));
		// Once downloaded, a tap opens the picture full size.
		row.findViewById(R.id.layout_chatform).performClick();
		assertTrue(host.idle(300) instanceof BigImageViewActivity);
		host.current().onBackPressed();
		host.idle(300);

		// voice: too short or slid away: not sent; held for over a second: sent with its AMR; lisi's answer played
		nRows = list.getCount();
		// 300 ms is too short to be sent.
		record(chat, 300, 5);
		// A release at y -50 is a slide away and cancels the recording.
		record(chat, 1300, -50);
		host.idle(500);
		assertEquals(nRows, list.getCount());
		assertNotNull(ShadowToast.getLatestToast());
		record(chat, 1300, 5);
		await(() -> last(lisi).m_ulAudioCount == 1);
		ImsMessage voice = last(lisi);
		// An AMR file starts with a 6-byte header, so a larger file holds recorded sound.
		assertTrue(new File(CMTool.RECORD_DIR, String.format("1-2-%d.amr", voice.m_ulTime)).length() > 6);
		// The recording left as temp.amr is sent back as lisi's 2-second voice.
		send(lisi, "语音", 2, Files.readAllBytes(new File(CMTool.RECORD_DIR, "temp.amr").toPath()));
		host.idle(1000);
		row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		row.findViewById(R.id.layout_chatform).performClick();
		assertTrue(playing(chat));
		// lisi signs out so it no longer takes messages in later steps.
		lisi.Logout();

		// one read from the phone's records and one sent in the open chat, deleted: gone when the chat opens again
		delete(host, list, "\uFFFC你好");
		delete(host, list, "\uFFFC好的");
		List<String> kept = texts(list);
		chat.onBackPressed();
		host.idle(300);
		chat = (UserChatActivity) click(host, contacts(host), 0, 0);
		list = (ListView) chat.findViewById(R.id.list_chat);
		assertFalse(texts(list).contains("\uFFFC你好") || texts(list).contains("\uFFFC好的"));
		assertEquals(kept, texts(list));

		// history with wangwu, who is offline: only on the server, fetched when the chat opens; one deleted
		State st = StandIn.start().state;
		List<Row> history = new ArrayList<>();
		for (String text : new String[] {"周一见", "好", "带上材料"})
			history.add(st.add("messages", new Row().set("uid", st.newId("messages", "uid")).set("fromuid", text.equals("好") ? 1 : 3)
				.set("touid", text.equals("好") ? 3 : 1).set("groupid", 0).set("time", st.now()).set("msg", text).set("audiocount", 0).set("bmpcount", 0)));
		chat.onBackPressed();
		host.idle(300);
		chat = (UserChatActivity) click(host, contacts(host), 3, 0);
		list = (ListView) chat.findViewById(R.id.list_chat);
		assertEquals("[周一见, 好, 带上材料]", texts(list).toString());
		delete(host, list, "好");
		assertEquals("[周一见, 带上材料]", texts(list).toString());
		// Deleting a server-side message adds a hidden row for owner 1, so it stays gone when
		// fetched again.
		assertNotNull(st.first("hidden", "owner", 1, "uid", history.get(1).get("uid")));
	}

	/** M2: the same among the members of a group: history, text both ways, pictures both ways (chunked download), voice, deletions that last. */
	@Test
	public void groupChat() throws Exception {
		// The group's history comes from the server while the phone keeps none of its own (another test may have left some).
		for (ImsGroupMessage old : DBMgr.GetGroupMsg(1, 1, 0, 1000)) DBMgr.DeleteGroupImsMsg(old.m_ulRowID);
		State st = StandIn.start().state;
		List<Row> history = new ArrayList<>();
		for (String text : new String[] {"明天开会", "收到请回复"})
			history.add(st.add("messages", new Row().set("uid", st.newId("messages", "uid")).set("fromuid", 3).set("touid", 0).set("groupid", 1).set("time", st.now())
				.set("msg", text).set("audiocount", 0).set("bmpcount", 0).set("username", "王五").set("linkname", "wangwu")));
		Host host = start("zhangsan", "zs123456");
		MyApplication lisi = Host.otherPhone("lisi", "ls123456");
		contacts(host).findViewById(R.id.layout_create_group).performClick();
		host.idle(500);
		GroupChatActivity chat = group(host);
		ListView list = (ListView) chat.findViewById(R.id.list_chat);
		assertTrue(texts(list).toString().endsWith("明天开会, 收到请回复]"));
		delete(host, list, "明天开会");
		assertTrue(texts(list).toString().endsWith("收到请回复]"));
		assertFalse(texts(list).contains("明天开会"));
		assertNotNull(st.first("hidden", "owner", 1, "uid", history.get(0).get("uid")));

		sendGroup(lisi, "/::)大家好", 0, null);
		host.idle(500);
		type(host, chat, "好的");
		await(() -> "/::~好的".equals(lastGroup(lisi).m_szMessage));
		pick(host, chat);
		await(() -> lastGroup(lisi).m_ulBmpCount == 1);
		// 9000 bytes, three 4 KB chunks.
		byte[] pic = picture(90);
		sendGroup(lisi, "/:<bo", 0, pic);
		host.idle(1000);
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		row.findViewById(R.id.layout_chatform).performClick();
		File file = new File(CMTool.PIC_DIR, String.format("1-2-1-%d-0.bmp", lastGroup((MyApplication) RuntimeEnvironment.getApplication()).m_ulTime));
		await(() -> file.exists());
		assertArrayEquals(pic, Files.readAllBytes(file.toPath()));

		record(chat, 1300, 5);
		await(() -> lastGroup(lisi).m_ulAudioCount == 1);
		// More than the 6-byte AMR header means sound was recorded.
		assertTrue(new File(CMTool.RECORD_DIR, String.format("g1-1-%d.amr", lastGroup(lisi).m_ulTime)).length() > 6);
		sendGroup(lisi, "语音", 2, Files.readAllBytes(new File(CMTool.RECORD_DIR, "temp.amr").toPath()));
		host.idle(1000);
		row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		row.findViewById(R.id.layout_chatform).performClick();
		assertTrue(playing(chat));
		lisi.Logout();

		// one read from the phone's records, deleted: gone when the chat opens again
		chat.onBackPressed();
		host.idle(300);
		chat = group(host);
		list = (ListView) chat.findViewById(R.id.list_chat);
		delete(host, list, "\uFFFC大家好");
		List<String> kept = texts(list);
		chat.onBackPressed();
		host.idle(300);
		list = (ListView) group(host).findViewById(R.id.list_chat);
		assertFalse(texts(list).contains("\uFFFC大家好"));
		assertEquals(kept, texts(list));
	}

	/** Opens group 1's chat from the list of my groups shown. */
	private static GroupChatActivity group(Host host) {
		ListView groups = (ListView) host.current().findViewById(R.id.list_my_group);
		for (int i = 0; i < groups.getCount(); i++)
			if (groups.getItemAtPosition(i) instanceof ImsGroupInfo) groups.performItemClick(groups.getChildAt(i), i, i);
		return (GroupChatActivity) host.idle(500);
	}

	/** M3: what came while zhangsan was signed out (chats, group chats, a friend and a join request) arrives at sign-in, counted as unread. */
	@Test
	public void deliveredAtSignIn() throws Exception {
		State st = StandIn.start().state;
		// Waits until zhangsan is offline, so the messages below are stored on the server for
		// later delivery.
		await(() -> st.connection(1) == null);
		// Clears what earlier tests left, so the exact counts of 4 and 2 below hold.
		st.remove("leavewords", "owner", 1);
		st.remove("bulletins", "owner", 1);
		MyApplication lisi = Host.otherPhone("lisi", "ls123456");
		send(lisi, "在吗", 0, null);
		send(lisi, "/::)回电话", 0, null);
		sendGroup(lisi, "周五聚会", 0, null);
		sendGroup(lisi, "/::D收到", 0, null);
		MyApplication zhaoliu = Host.otherPhone("zhaoliu", "zl123456");
		zhaoliu.m_IMCImpl.AddFriend(1);
		zhaoliu.m_GroupMgrImpl.JoinGroup(1, 1);
		// Four chat messages in leavewords; the friend and join requests in bulletins.
		await(() -> st.all("leavewords", "owner", 1).size() == 4 && st.all("bulletins", "owner", 1).size() == 2);

		Host host = start("zhangsan", "zs123456");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Up to 30 rounds of 200 ms for both notices to arrive after sign-in.
		for (int i = 0; i < 30 && app.m_IMCImpl.GetSysNotifyCount() < 2; i++) host.idle(200);
		host.idle(500);
		// Stored messages are removed from the server once delivered.
		assertEquals(0, st.all("leavewords", "owner", 1).size());
		// 6 unread: two chats, two group chats and two notices.
		assertEquals("6", ((TextView) host.current().findViewById(R.id.text_messages_count)).getText().toString());
		assertEquals(2, app.m_IMCImpl.GetFriendMessage(2).m_nMessageCount);
		assertEquals(2, app.m_GroupMgrImpl.GetGroupMessage(1).m_nMessageCount);
		assertEquals("[我是赵六，申请加入。, 我是赵六，想加您为好友。]", notices(app).toString());

		Activity contact = contacts(host);
		UserChatActivity chat = null;
		// The first "user" item among the recent conversations is the chat with lisi.
		for (int i = 0; chat == null; i++)
			if (app.m_IMCImpl.GetImsMessageItem().get(i).m_szType.equals("user")) chat = (UserChatActivity) click(host, contact, 0, i);
		assertTrue(texts((ListView) chat.findViewById(R.id.list_chat)).toString().endsWith("在吗, ￼回电话]"));
		// Opening the chat clears its unread count.
		assertEquals(0, app.m_IMCImpl.GetFriendMessage(2).m_nMessageCount);
		lisi.Logout();
		zhaoliu.Logout();
	}

	private static List<String> notices(MyApplication app) {
		List<String> texts = new ArrayList<>();
		for (ImsSysNotify notify : app.m_IMCImpl.GetSysNotifyList()) texts.add(notify.m_szMsg);
		return texts;
	}

	@After
	public void signOut() {
		((MyApplication) RuntimeEnvironment.getApplication()).Logout();
	}

	private static Host start(String name, String password) {
		Host host = Host.started();
		host.signIn(name, password);
		return host;
	}


	/** Types a text, adds the second emotion from the grid and sends it. */
	private static void type(Host host, Activity chat, String text) {
		host.type("edit_message", text);
		host.tap("image_emotions");
		host.tap("layout_chat_emotion");
		GridView grid = (GridView) chat.findViewById(R.id.grid_emotions);
		// Position 1 is the second emotion.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		host.tap("button_send");
		// Closes the emotion panel again.
		host.tap("image_emotions");
	}

	/** Sends a picture chosen in the gallery. */
	private static void pick(Host host, Activity chat) throws Exception {
		host.tap("image_emotions");
		assertTrue(host.tap("layout_chat_pic"));
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/a.png");
		picked.getParentFile().mkdirs();
		Files.write(picked.toPath(), picture(120));
		// The picked file comes back as the result of the picture request the chat started outside
		// the app.
		shadowOf(chat).receiveResult(host.outside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	/** Holds the record button (the input bar's voice button first) for some real time, let go at height y (< 0: slid away). */
	private static void record(Activity chat, long ms, float y) throws InterruptedException {
		View record = chat.findViewById(R.id.btn_record);
		// The record button is hidden until the input bar is switched to voice.
		if (record.getVisibility() != View.VISIBLE) ((View) chat.findViewById(R.id.layout_word).getParent()).findViewById(R.id.image_voice).performClick();
		assertEquals(View.VISIBLE, record.getVisibility());
		record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Real time passes between press and release, giving the recording its length.
		Thread.sleep(ms);
		record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
		Thread.sleep(300);
	}

	private static boolean playing(Activity chat) {
		return ((MediaPlayer) ReflectionHelpers.getField(chat, "m_mediaPlayer")).isPlaying();
	}

	/** Long-presses the shown row with the text, picks delete in its popup and confirms. */
	private static void delete(Host host, ListView list, String text) {
		// Scrolls so the row has a view, then finds the on-screen child with exactly that text.
		list.setSelection(texts(list).indexOf(text));
		host.idle(100);
		int child = 0;
		while (!text(list.getChildAt(child)).equals(text)) child++;
		list.getChildAt(child).findViewById(R.id.layout_chatform).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text_delete).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
		host.idle(500);
	}

	/** The other side sends group 1 a text, a voice (seconds > 0) or a picture with its bytes. */
	private static void sendGroup(MyApplication from, String text, long ulSeconds, byte[] data) {
		ImsGroupMessage message = new ImsGroupMessage();
		message.m_ulGroupID = 1;
		message.m_ulFromUserID = from.GetLocalUserID();
		message.m_szFromUserName = from.GetLocalUserInfo().m_szNickName;
		message.m_szLinkName = from.GetLocalUserInfo().m_szUserName;
		message.m_ulTime = CMTool.getUnixTime();
		message.m_szMessage = text;
		message.m_szFontFace = "";
		message.m_ulAudioCount = ulSeconds;
		// Counts as a picture only when it has bytes and no voice seconds.
		message.m_ulBmpCount = ulSeconds == 0 && data != null ? 1 : 0;
		message.m_data = data == null ? null : ByteBuffer.allocate(data.length).put(data);
		from.m_GroupMgrImpl.SendGroupMessage(message);
	}

	private static ImsGroupMessage lastGroup(MyApplication app) {
		ImsMessageItem item = app.m_GroupMgrImpl.GetGroupMessage(1);
		// Gives an empty message when group 1 has none yet, so callers can keep polling without
		// null checks.
		return item == null ? new ImsGroupMessage() : item.m_imsGroupMessageItem;
	}

	/** The other side sends zhangsan (1) a text, a voice (seconds > 0) or a picture with its bytes. */
	private static void send(MyApplication from, String text, long ulSeconds, byte[] data) {
		ImsMessage message = new ImsMessage();
		message.m_ulFromUserID = from.GetLocalUserID();
		message.m_ulToUserID = 1;
		message.m_szMessage = text;
		message.m_szFontFace = "";
		message.m_ulAudioCount = ulSeconds;
		message.m_ulBmpCount = ulSeconds == 0 && data != null ? 1 : 0;
		message.m_data = data == null ? null : ByteBuffer.allocate(data.length).put(data);
		from.m_IMCImpl.SendMessage(message);
	}

	/** The contact tab's screen. */
	private static Activity contacts(Host host) {
		host.tap("layout_contact");
		return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a row of the contact tab's list (group 0: recent chats), as a user does; the screen it opens. */
	private static Activity click(Host host, Activity contact, int group, int child) {
		ExpandableListView friends = (ExpandableListView) contact.findViewById(R.id.list_friend);
		friends.expandGroup(group);
		host.idle(100);
		int pos = friends.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		friends.performItemClick(friends.getAdapter().getView(pos, null, friends), pos, 0);
		return host.idle(500);
	}

	/** The texts of a chat's rows. */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) texts.add(text(list.getAdapter().getView(i, null, list)));
		return texts;
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.text_message)).getText().toString();
	}

	/** Clicks the view showing the given text. */
	private static void clickText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
	}

	/** The last message of the app's newest conversation. */
	private static ImsMessage last(MyApplication app) {
		for (ImsMessageItem item : app.m_IMCImpl.GetImsMessageItem())
			if ("user".equals(item.m_szType)) return item.m_imsMessage;
		// Gives an empty message when there is no user conversation yet, so callers can keep
		// polling without null checks.
		return new ImsMessage();
	}

	/** A picture file's bytes, too big for one chunk. */
	private static byte[] picture(int size) {
		byte[] bytes = new byte[size * 100];
		// Seeded with size, so each size gives the same bytes on every run.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms (about 10 s), idling the main looper so callbacks run.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Fails the test if the condition still isn't met.
		assertTrue(condition.getAsBoolean());
	}
}

/*
 * Drives the app's news screens end to end under Robolectric. Each test starts the app through
 * Host, optionally signing in and relaunching, then taps, drags and idles the main looper. It
 * asserts on views, toasts, the clipboard, logged output and rows in StandIn's state. A
 * class-level setup adds one downloadable file for news 3 before any test runs. Tests share that
 * state and the app's stored settings across the class, so the history test sees items that
 * earlier tests read; n2's added headlines are removed in a finally block so later tests still see
 * the original list.
 */
package cn.valvolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.main.Login;
import cn.valvolia.main.MainActivity;
import cn.valvolia.personal.NewsHistoryActivity;
import cn.valvolia.personal.NewsHistoryViewActivity;
import cn.valvolia.personal.NewsShakeActivity;
import cn.valvolia.personal.NewsSysmsgViewActivity;
import cn.valvolia.personal.WechatHelpActivity;
import cn.valvolia.personal.WechatNewsViewActivity;
import cn.valvolia.personal.WechatWebActivity;
import cn.valvolia.personal.WeixinActivity;
import cn.valvolia.view.DraggableGridView;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;
import standin.HostShadows;
import standin.StandIn;
import standin.State;
import standin.State.Row;

/** Jobs N1-N9: the news tab (MainPageActivity) and the screens it leads to, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		// StandIn.start() is called again by the tests to reach this same state for seeding and
		// checking rows.
		State st = StandIn.start().state;
		// The id comes from newId so it cannot clash with seeded files; the row is tied to news 3,
		// which both n8 tests expect to list this one file by name.
		st.add("newsfiles", new Row().set("fileid", st.newId("newsfiles", "fileid")).set("filename", "创新基金申报书模板.doc").set("filepath", "files/3.doc")
			.set("fileurl", "http://downloads.example/files/3.doc").set("filelength", 4096).set("newsid", 3).set("download", 0).set("forward", 0));
	}

	/** From the launcher (through the guide on a first start) to the tabs, signed in as zhangsan when asked (then started again). */
	private static Host start(boolean bSignIn) {
		// Host.started passes the first-run guide, so the host ends on MainActivity.
		Host host = Host.started();
		if (bSignIn) {
			host.signIn("zhangsan", "zs123456");
			// Relaunching after the sign-in brings the tabs up again with the session already in
			// place.
			host = Host.launch();
		}
		// Gives the tabs two seconds to load their first lists before a test reads them.
		host.idle(2000);
		return host;
	}

	/** The news tab shown. */
	private static MainPageActivity page(Host host) {
		// The tabs live in MainActivity's LocalActivityManager; the cast fails unless the news tab
		// is the one shown.
		return (MainPageActivity) ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Builds every row fresh through the adapter (null convertView), so off-screen rows count too;
	 * rows without text_name, such as headers and footers, are skipped.
	 */
	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.text_name);
			// Each title is followed by '|', so two titles give "a|b|" and split("\\|") drops the
			// trailing empty part, giving a count of 2.
			if (name != null) sb.append(name.getText()).append('|');
		}
		return sb.toString();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both taken as now, with no meta state.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger from one point to another; long-pressed first when asked. */
	private static void drag(View view, float x0, float y0, float x1, float y1, boolean bLongPress) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		// Holding for a second, longer than the platform's long-press timeout, lets the grid pick
		// up the tile before it moves.
		if (bLongPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Ten evenly spaced moves: from y 250 to 850, the steps land at 310, 370 and so on, up to
		// 850.
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		// Runs whatever ACTION_UP posted, such as a click or a settle animation.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The four tab labels in pager order, joined by commas.
	 */
	private static String tabs(Activity page) {
		return ((TextView) page.findViewById(R.id.text_menu1)).getText() + "," + ((TextView) page.findViewById(R.id.text_menu2)).getText() + ","
			+ ((TextView) page.findViewById(R.id.text_menu3)).getText() + "," + ((TextView) page.findViewById(R.id.text_menu4)).getText();
	}

	@Test
	public void n1HomePagesReorderedByDragAndKeptAcrossStarts() throws Exception {
		Host host = start(false);
		MainPageActivity page = page(host);
		// The default order, before any reordering has been stored.
		assertEquals("头条,申报,政策,会议", tabs(page));
		page.findViewById(R.id.text_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DraggableGridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.view_draggable);
		// One tile for each of the four tabs.
		assertEquals(4, grid.getChildCount());
		View first = grid.getChildAt(0), third = grid.getChildAt(2);
		// The first tile is long-pressed and dropped on the third; the check below shows 头条 moving
		// to third place with the other two shifting left.
		drag(grid, first.getLeft() + 5, first.getTop() + 5, third.getLeft() + 5, third.getTop() + 5, true);
		// a short tap on a tile closes the dialog on that page
		View tile = grid.getChildAt(2);
		// A drag of zero length without the long press acts as a tap on the tile now at index 2
		// (头条), so the pager moves to item 2.
		drag(grid, tile.getLeft() + 5, tile.getTop() + 5, tile.getLeft() + 5, tile.getTop() + 5, false);
		host.idle(500);
		assertEquals("申报,政策,头条,会议", tabs(page));
		assertEquals(2, ((ViewPager) page.findViewById(R.id.vPager)).getCurrentItem());

		// A fresh start still shows the new order, so the order must be stored outside the
		// activity.
		MainPageActivity again = page(start(false));
		assertEquals("申报,政策,头条,会议", tabs(again));
	}

	@Test
	public void n2HeadlinesWithBannerNextPageAndPullToRefresh() throws Exception {
		Host host = start(false);
		MainPageActivity page = page(host);
		ListView list = page.findViewById(R.id.list_news);
		// Only the two seeded headlines exist before the rows below are added.
		assertEquals("关于支持小微企业发展的若干政策|科技型中小企业技术创新基金申报指南|", titles(list));
		for (int i = 0; i < 9; i++) {
			// Nine headlines with ids 100–108 and rising dates, so 头条8 is the newest.
			StandIn.start().state.add("news", new Row().set("newsid", 100 + i).set("web_newsid", 600 + i).set("title", "头条" + i)
				.set("date", 1500000000 + i).set("content", "内容" + i).set("type", "政策快讯").set("topnews", "Y").set("pic", ""));
		}
		// The finally block removes the added rows so later tests see only the seeded headlines.
		try {
			// pulled down from the top (a first pull settles the list at its top): the first page of 8, newest first
			for (int i = 0; i < 3 && !titles(list).startsWith("头条8|"); i++) {
				// Dragging down from 250 to 850 is the pull-to-refresh gesture.
				drag(list, 100, 250, 100, 850, false);
				host.idle(1500);
			}
			// The first page holds 8 of the 11 headlines.
			assertEquals(8, titles(list).split("\\|").length);
			assertTrue(titles(list).startsWith("头条8|头条7|"));
			// scrolled to the end: the next page, the last 3
			for (int i = 0; i < 8 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
				drag(list, 100, 340, 100, 40, false);
				host.idle(300);
			}
			host.idle(1500);
			// 11 = 9 added + 2 seeded, so the remaining 3 arrived with the next page.
			assertEquals(11, titles(list).split("\\|").length);
		} finally {
			// Removes every news row with an id of 100 or more, which are exactly the rows added
			// above.
			StandIn.start().state.table("news").removeIf(n -> n.l("newsid") >= 100);
		}
		// the banner's second picture leads to the meeting tab
		ViewPager banner = page.findViewById(R.id.vp);
		// Jumps without the smooth scroll so the switch happens at once.
		banner.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		banner.getChildAt(banner.getChildCount() - 1).performClick();
		// Item 3 is the meeting tab.
		assertEquals(3, ((ViewPager) page.findViewById(R.id.vPager)).getCurrentItem());
	}

	@Test
	public void n3PolicyAndDeclareNewsFilteredByRegionAndTodaysNotices() throws Exception {
		Host host = start(false);
		MainPageActivity page = page(host);
		// The more button's badge reads 1.
		assertEquals("1", ((TextView) page.findViewById(R.id.text_more)).getText().toString());
		page.findViewById(R.id.text_menu2).performClick();
		host.idle(1500);
		// The list of the page now shown is found by pager index, because each tab keeps its own
		// fragment.
		assertEquals("高新技术企业认定申报开始|科技型中小企业技术创新基金申报指南|", titles(visibleList(page)));
		page.findViewById(R.id.text_menu3).performClick();
		host.idle(1500);
		ListView list = visibleList(page);
		assertEquals("天津市科技小巨人企业培育政策解读|关于支持小微企业发展的若干政策|", titles(list));

		// Climbs from the list to the first ancestor that holds the filter button.
		View policy = (View) list.getParent();
		while (policy.findViewById(R.id.text_select) == null) policy = (View) policy.getParent();
		policy.findViewById(R.id.text_select).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.layout_place).performClick();
		View places = popup().getContentView();
		// Place and department are chosen from two lists in the same popup; the province comes
		// from a second popup.
		pick(places.findViewById(R.id.list_place), "地方");
		pick(places.findViewById(R.id.list_department), "科技系统");
		dialog.findViewById(R.id.layout_province).performClick();
		pick(popup().getContentView().findViewById(R.id.list_options), "天津市");
		dialog.findViewById(R.id.btn_submit).performClick();
		host.idle(1500);
		assertEquals("天津市科技小巨人企业培育政策解读|", titles(list));
		// The region field joins the choices with '-'.
		assertEquals("地方-科技系统-天津市-订阅省级及中央资讯", ((TextView) policy.findViewById(R.id.edit_region)).getText().toString());
		// not signed in, a favourite asks for the sign-in first
		View row = list.getAdapter().getView(1, null, list);
		// The long-press listener is called directly with a freshly built row for position 1.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		popup().getContentView().findViewById(R.id.layout_favourite).performClick();
		// With no one signed in, the favourite action opens Login instead of saving.
		assertTrue(host.idle(500) instanceof Login);
	}

	private static PopupWindow popup() {
		// Idles first so a popup shown by the last click has been registered.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the row of a list whose text is the given one. */
	private static void pick(ListView list, String text) {
		// Compares the trimmed text of the whole row; a missing row fails the test with the text
		// it was looking for.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).trim().equals(text)) {
				// The position is also passed as the row id.
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The news list of the page shown in the news tab's pager. */
	private static ListView visibleList(MainPageActivity page) {
		// Reads the activity's fragment list by field name; this relies on the list order matching
		// the pager positions and on the page's view having been created.
		java.util.List<android.support.v4.app.Fragment> pages = ReflectionHelpers.getField(page, "m_fragmentsList");
		return pages.get(((ViewPager) page.findViewById(R.id.vPager)).getCurrentItem()).getView().findViewById(R.id.list_news);
	}

	/** The headline row at the given place in the list (0 = first news), long-pressed: its popup. */
	private static View rowPopup(ListView list, int nRow) {
		// Two rows come before the first news item in the adapter, so item 0 is position 2.
		View row = list.getAdapter().getView(nRow + 2, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, nRow + 2, 0);
		return popup().getContentView();
	}

	@Test
	public void n4ReadAnItemWithRelatedItemsPicturesFavouriteShareCopyAndReport() throws Exception {
		Host host = start(true);
		MainPageActivity page = page(host);
		ListView list = page.findViewById(R.id.list_news);
		// The first favourite succeeds and the second is refused, and only one favorites row is
		// stored for the pair.
		rowPopup(list, 0).findViewById(R.id.layout_favourite).performClick();
		host.idle(1000);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		rowPopup(list, 0).findViewById(R.id.layout_favourite).performClick();
		host.idle(1000);
		assertEquals("已经收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(1, StandIn.start().state.all("favorites", "userid", 1, "newsid", 5).size());

		// Position 2 is the first news item; no row view is passed.
		list.performItemClick(null, 2, 0);
		NewsViewActivity view = (NewsViewActivity) host.idle(1500);
		assertEquals("关于支持小微企业发展的若干政策", ((TextView) view.findViewById(R.id.text_news)).getText().toString());
		ViewGroup related = view.findViewById(R.id.layout_related_content);
		// The item shows exactly one related item, which opens the next item.
		assertEquals(1, related.getChildCount());
		related.getChildAt(0).performClick();
		view = (NewsViewActivity) host.idle(1500);
		assertEquals("天津市科技小巨人企业培育政策解读", ((TextView) view.findViewById(R.id.text_news)).getText().toString());

		view.findViewById(R.id.layout_other).performClick();
		// The copy-link action puts the item's web address, carrying its newsid, on the clipboard.
		popup().getContentView().findViewById(R.id.layout_copy_link).performClick();
		ClipboardManager clip = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://m.newsportal.example/NewsView.aspx?newsid=6", clip.getText().toString());
		view.findViewById(R.id.layout_other).performClick();
		popup().getContentView().findViewById(R.id.layout_share_wechat).performClick();
		// The share call is checked through the first log entry under the ShareSDK tag.
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.contains("newsid=6"));
		view.findViewById(R.id.layout_other).performClick();
		popup().getContentView().findViewById(R.id.layout_bug).performClick();
		// Picks the second reason in the report dialog; the stored feedback joins the newsid and
		// that reason.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		host.idle(1000);
		assertEquals("newsid:6内容有误", StandIn.start().state.first("feedback", "userid", 1).get("feedback"));

		// a picture tapped in the page: every picture, the tapped one shown
		Object bridge = shadowOf((WebView) view.findViewById(R.id.web_content)).getJavascriptInterface("imagelistener");
		// The URL list and the tapped index 1 must reach the picture viewer unchanged.
		ReflectionHelpers.callInstanceMethod(bridge, "openImage", ClassParameter.from(String.class, PICS), ClassParameter.from(int.class, 1));
		ShowWebImageActivity pictures = (ShowWebImageActivity) host.idle(1000);
		assertEquals(PICS, pictures.getIntent().getStringExtra("image_urls"));
		assertEquals(1, pictures.getIntent().getIntExtra("position", 0));
	}

	/**
	 * Two image URLs separated by one space, which the test passes as a single string.
	 */
	private static final String PICS = "http://api.service.example:8060/CTPRESTful/app/v1/image?url=news/1.png http://api.service.example:8060/CTPRESTful/app/v1/image?url=news/2.png";

	@Test
	public void n5CommentPostedOnAHeadlineAndAnEmptyOneRefused() throws Exception {
		Host host = start(true);
		ListView list = page(host).findViewById(R.id.list_news);
		// Comments on the second headline through its long-press popup.
		rowPopup(list, 1).findViewById(R.id.layout_comment).performClick();
		NewsCommentActivity comment = (NewsCommentActivity) host.idle(500);
		// An empty send is refused with a toast, and the screen stays open.
		host.tap("button_send");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_comment", "什么时候截止？");
		host.tap("button_send");
		host.idle(1000);
		// A successful post finishes the comment screen.
		assertTrue(comment.isFinishing());
		// The posted comment is looked up by the item's web id and user 1.
		Row posted = StandIn.start().state.first("newscomments", "web_newsid", 503, "userid", 1);
		assertEquals("什么时候截止？", posted.get("comment"));
	}

	@Test
	public void n6SearchByTypedKeyOrBubbleAndAnEmptyKeyRefused() throws Exception {
		Host host = start(false);
		page(host).findViewById(R.id.linear_search).performClick();
		NewsSearchActivity search = (NewsSearchActivity) host.idle(1000);
		TextView bubble = search.findViewById(R.id.text_bubble1);
		// The bubble already holds a suggested search key.
		assertTrue(bubble.getText().length() > 0);
		bubble.performClick();
		// Tapping a bubble copies its text into the search field.
		assertEquals(bubble.getText().toString(), ((TextView) search.findViewById(R.id.edit_search)).getText().toString());
		host.type("edit_search", "");
		host.tap("button_search");
		assertEquals("请输入的要搜索的内容", ShadowToast.getTextOfLatestToast());
		host.type("edit_search", "小微");
		host.tap("button_search");
		host.idle(1000);
		ListView list = search.findViewById(R.id.list_news);
		// Footer rows are left out of the count, so two results matched.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.performItemClick(null, 1, 1);
		assertEquals("小微企业减税新政发布", ((TextView) host.idle(1500).findViewById(R.id.text_news)).getText().toString());
	}

	@Test
	public void n7ShakeForNewsOfTheRegionTheLocationGives() throws Exception {
		Host host = shakeIn("天津市");
		View news = host.current().findViewById(R.id.layout_news);
		// A change of 1 on each axis leaves the news hidden; a change of 30 shows it.
		shakeBy(1);
		host.idle(4000);
		assertEquals(View.GONE, news.getVisibility());
		shakeBy(30);
		host.idle(4000);
		assertEquals(View.VISIBLE, news.getVisibility());
		String title = ((TextView) host.current().findViewById(R.id.text_title)).getText().toString();
		// Either of the two items is accepted as the result of the shake.
		assertTrue(title, title.equals("科技型中小企业技术创新基金申报指南") || title.equals("天津市科技小巨人企业培育政策解读"));
		host.tap("layout_news");
		assertEquals(title, ((TextView) host.idle(1500).findViewById(R.id.text_news)).getText().toString());
	}

	/** N7 where the city has no news of its own: the REST shake answers empty, the screen asks again over IM, and the one shake shows an item. */
	@Test
	public void n7ShakeWhereTheCityHasNoNewsAsksAgainOverIm() throws Exception {
		// Only the city differs from the test above.
		Host host = shakeIn("滨海新区");
		shakeBy(30);
		host.idle(4000);
		assertEquals(View.VISIBLE, host.current().findViewById(R.id.layout_news).getVisibility());
	}

	/** The phone located in the given city of 天津市 and with an accelerometer; signed in, the shake screen opened from the news tab's banner. */
	private static Host shakeIn(String city) {
		Application app = RuntimeEnvironment.getApplication();
		// Location permission is granted so the app may read the last fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// A network fix with a timestamp of now, so it is not treated as stale.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.08);
		fix.setLongitude(117.2);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("天津市");
		address.setLocality(city);
		// HostShadows.Places supplies this address as the geocoder's answer; the province stays
		// the same while the city varies.
		HostShadows.Places.setAddress(address);
		// Without an added accelerometer, getDefaultSensor would return null.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		Host host = start(true);
		ViewPager banner = page(host).findViewById(R.id.vp);
		// The banner's first picture opens the shake screen.
		banner.getChildAt(0).performClick();
		assertTrue(host.idle(500) instanceof NewsShakeActivity);
		return host;
	}

	/** The phone at rest, then moved by the given amount on each axis a tenth of a second later. */
	private static void shakeBy(float value) throws InterruptedException {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A reading at rest comes first, so the second reading is a change from it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 0}).build());
		// A real sleep, not a looper idle, so the wall clock moves on between the two readings.
		Thread.sleep(100);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {value, value, value}).build());
	}

	@Test
	public void n8NewsItemOpenedFromANotice() throws Exception {
		State st = StandIn.start().state;
		long id = st.newId("sysmsgs", "msgid");
		// A notice whose detail link points at a news item.
		st.add("sysmsgs", new Row().set("msgid", id).set("title", "申报提醒").set("intro", "创新基金开始申报").set("type", 0).set("time", st.now())
			.set("url", "http://www.portal.example/xwzx/zxDetail.aspx?id=503").set("senduser", "李四").set("senduserid", 2).set("recvuser", "1"));
		// Marks the notice as pending for user 1.
		st.add("sysmsgpending", new Row().set("userid", 1).set("msgid", id));
		Host host = start(true);
		// tap returns false when no such view exists, which would fail the test here.
		assertTrue(host.tap("layout_personal_center"));
		((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity().findViewById(R.id.personal_notice).performClick();
		ListView notices = host.idle(1000).findViewById(R.id.msg_list);
		// Position 1 is the notice added above; its more button opens the item.
		notices.getAdapter().getView(1, null, notices).findViewById(R.id.text_more).performClick();
		Activity view = host.idle(1500);
		assertTrue(view instanceof NewsSysmsgViewActivity);
		assertEquals("科技型中小企业技术创新基金申报指南", ((TextView) view.findViewById(R.id.text_news)).getText().toString());
		ViewGroup files = view.findViewById(R.id.layout_file_content);
		// The one file seeded in the class setup, shown one name per line.
		assertEquals("创新基金申报书模板.doc\n", Host.texts(files));
		files.getChildAt(0).performClick();
		host.idle(100);
		// The file opens through an intent with no component, which Host keeps in its list of
		// intents for other apps; its data is the file's URL.
		assertEquals("http://downloads.example/files/3.doc", host.outside().getDataString());
	}

	@Test
	public void n8NewsItemsReadThenOpenedFromTheHistoryAfterSigningIn() throws Exception {
		Host host = start(false);
		host.tap("layout_personal_center");
		host.tap("layout_history");
		// The history needs a sign-in, so the tap lands on Login first.
		assertTrue(host.current() instanceof Login);
		host.logIn("zhangsan", "zs123456");
		host.tap("layout_main_page");
		ListView list = page(host).findViewById(R.id.list_news);
		// the second item read, then the first: the history lists by reading time (seconds), last first
		for (int nNews = 3; nNews >= 2; nNews--) {
			list.performItemClick(null, nNews, 0);
			host.idle(1500);
			host.tap("layout_back");
			// Reading times are kept in seconds, so waiting one second keeps the two reads in a
			// clear order.
			Thread.sleep(1000);
		}
		host.tap("layout_personal_center");
		host.tap("layout_history");
		ListView history = host.current().findViewById(R.id.list_news);
		assertTrue(host.current() instanceof NewsHistoryActivity);
		// last read first; items read by earlier tests of this class follow, and their news screens, still open, record each item again
		assertEquals("[关于支持小微企业发展的若干政策, 科技型中小企业技术创新基金申报指南]", java.util.Arrays.stream(Host.texts(history).split("\n"))
			.filter(t -> !t.matches("\\d\\d:\\d\\d")).distinct().limit(2).collect(java.util.stream.Collectors.toList()).toString());
		int nRow = 0;
		while (!Host.texts(history.getChildAt(nRow)).startsWith("科技型中小企业技术创新基金申报指南")) nRow++;
		history.performItemClick(history.getChildAt(nRow), nRow, nRow);
		Activity view = host.idle(1500);
		assertTrue(view instanceof NewsHistoryViewActivity);
		// The header shows it was opened from the history.
		assertEquals("历史记录", ((TextView) view.findViewById(R.id.edit_text)).getText().toString());
		assertEquals("科技型中小企业技术创新基金申报指南", ((TextView) view.findViewById(R.id.text_news)).getText().toString());
		assertEquals("创新基金申报书模板.doc\n", Host.texts(view.findViewById(R.id.layout_file_content)));
	}

	@Test
	public void n9WechatArticlesListedAndReadWithHelpAndTheWebsite() throws Exception {
		Host host = start(true);
		host.tap("layout_personal_center");
		host.tap("layout_wechat");
		WeixinActivity weixin = (WeixinActivity) host.idle(1000);
		ViewGroup news = weixin.findViewById(R.id.layout_news);
		assertEquals("本周创业活动预告\n融资对接会回顾\n", Host.texts(news));
		// no WeChat on the phone: the account name is copied and the app says so
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.tap("image_follow");
		assertEquals("您未安装微信客户端", ShadowToast.getTextOfLatestToast());
		// The account name is left on the clipboard for the user to paste.
		assertEquals("demo_official_01", ((ClipboardManager) weixin.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		news.getChildAt(1).performClick();
		WechatNewsViewActivity article = (WechatNewsViewActivity) host.idle(1500);
		assertEquals("融资对接会回顾", ((TextView) article.findViewById(R.id.text_title)).getText().toString());
		assertEquals("二十家企业参加了对接。", ((TextView) article.findViewById(R.id.text_content)).getText().toString());
		// The view count shown is the stored count for this article.
		assertEquals("浏览次数:2", ((TextView) article.findViewById(R.id.text_viewcount)).getText().toString());
		host.tap("button_back");
		assertTrue(host.tap("image_help"));
		assertTrue(host.current() instanceof WechatHelpActivity);
		host.tap("button_back");
		host.tap("layout_web");
		WechatWebActivity web = (WechatWebActivity) host.current();
		// The website page is loaded with the signed-in account's name and password as query
		// parameters.
		assertEquals("http://m.portal.example/Redirect.aspx?u=zhangsan&p=zs123456", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}

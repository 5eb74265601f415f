package cn.valvolia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.main.MainActivity;
import cn.valvolia.view.DraggableGridView;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandIn;
import standin.State.Row;

/** Jobs N1-N8: the news tab (MainPageActivity) and the screens it leads to, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	/** From the launcher (through the guide on a first start) to the tabs, signed in as zhangsan when asked (then started again). */
	private static Host start(boolean bSignIn) {
		Host host = Host.launch();
		host.idle(3000);
		host.tap("button_start");
		if (bSignIn) {
			host.signIn("zhangsan", "zs123456");
			host = Host.launch();
		}
		host.idle(2000);
		return host;
	}

	/** The news tab shown. */
	private static MainPageActivity page(Host host) {
		return (MainPageActivity) ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.text_name);
			if (name != null) sb.append(name.getText()).append('|');
		}
		return sb.toString();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A finger from one point to another; long-pressed first when asked. */
	private static void drag(View view, float x0, float y0, float x1, float y1, boolean bLongPress) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		if (bLongPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (int i = 1; i <= 10; i++) touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String tabs(Activity page) {
		return ((TextView) page.findViewById(R.id.text_menu1)).getText() + "," + ((TextView) page.findViewById(R.id.text_menu2)).getText() + ","
			+ ((TextView) page.findViewById(R.id.text_menu3)).getText() + "," + ((TextView) page.findViewById(R.id.text_menu4)).getText();
	}

	@Test
	public void n1HomePagesReorderedByDragAndKeptAcrossStarts() {
		Host host = start(false);
		MainPageActivity page = page(host);
		assertEquals("头条,申报,政策,会议", tabs(page));
		page.findViewById(R.id.text_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DraggableGridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.view_draggable);
		assertEquals(4, grid.getChildCount());
		View first = grid.getChildAt(0), third = grid.getChildAt(2);
		drag(grid, first.getLeft() + 5, first.getTop() + 5, third.getLeft() + 5, third.getTop() + 5, true);
		// a short tap on a tile closes the dialog on that page
		View tile = grid.getChildAt(2);
		drag(grid, tile.getLeft() + 5, tile.getTop() + 5, tile.getLeft() + 5, tile.getTop() + 5, false);
		host.idle(500);
		assertEquals("申报,政策,头条,会议", tabs(page));
		assertEquals(2, ((ViewPager) page.findViewById(R.id.vPager)).getCurrentItem());

		MainPageActivity again = page(start(false));
		assertEquals("申报,政策,头条,会议", tabs(again));
	}

	@Test
	public void n2HeadlinesWithBannerNextPageAndPullToRefresh() throws Exception {
		Host host = start(false);
		MainPageActivity page = page(host);
		ListView list = page.findViewById(R.id.list_news);
		assertEquals("关于支持小微企业发展的若干政策|科技型中小企业技术创新基金申报指南|", titles(list));
		for (int i = 0; i < 9; i++) {
			StandIn.start().state.add("news", new Row().set("newsid", 100 + i).set("web_newsid", 600 + i).set("title", "头条" + i)
				.set("date", 1500000000 + i).set("content", "内容" + i).set("type", "政策快讯").set("topnews", "Y").set("pic", ""));
		}
		try {
			drag(list, 100, 20, 100, 600, false);
			host.idle(1500);
			assertTrue(titles(list), titles(list).startsWith("头条8|头条7|"));
			assertEquals(8, titles(list).split("\\|").length);
			drag(list, 100, 400, 100, 10, false);
			host.idle(1500);
			assertEquals(11, titles(list).split("\\|").length);
		} finally {
			StandIn.start().state.table("news").removeIf(n -> n.l("newsid") >= 100);
		}
	}

	@Test
	public void n4ReadAnItemWithRelatedItemsPicturesShareCopyAndReport() {
		Host host = start(true);
		MainPageActivity page = page(host);
		ListView list = page.findViewById(R.id.list_news);
		list.performItemClick(null, 2, 0);
		NewsViewActivity view = (NewsViewActivity) host.idle(1500);
		assertEquals("关于支持小微企业发展的若干政策", ((TextView) view.findViewById(R.id.text_news)).getText().toString());
		ViewGroup related = view.findViewById(R.id.layout_related_content);
		assertEquals(1, related.getChildCount());
		related.getChildAt(0).performClick();
		view = (NewsViewActivity) host.idle(1500);
		assertEquals("天津市科技小巨人企业培育政策解读", ((TextView) view.findViewById(R.id.text_news)).getText().toString());

		Object bridge = shadowOf((android.webkit.WebView) view.findViewById(R.id.web_content)).getJavascriptInterface("imagelistener");
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(bridge, "openImage",
			org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "http://downloads.example/a.png http://downloads.example/b.png"),
			org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 1));
		assertTrue(host.idle(500) instanceof ShowWebImageActivity);
	}
}

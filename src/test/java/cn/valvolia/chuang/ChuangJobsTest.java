package cn.valvolia.chuang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.data.ImsChuangNotice;
import cn.valvolia.timeutils.WheelView;
import cn.valvolia.view.ReFlashListView;

import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State;
import standin.State.Row;
import standin.StandIn;

/** Jobs V1–V6: the services tab and its screens, signed in as a company (zhangsan), a service centre (lisi) and a platform user (wangwu). */
@RunWith(RobolectricTestRunner.class)
public class ChuangJobsTest {
	private static State s_state;

	@BeforeClass
	public static void servers() throws Exception {
		s_state = StandIn.start().state;
	}

	/** V1: signed out a login prompt; a company and a centre their own notices (newest first) under the banner; a platform user the centres. */
	@Test
	public void servicesTabByAccountKind() {
		Host host = Host.started();
		host.tap("layout_chuang");
		assertEquals(View.VISIBLE, host.view("layout_unlogin").getVisibility());
		assertEquals(View.GONE, host.view("list_notice").getVisibility());

		s_state.add("popmsgs", new Row().set("PID", s_state.newId("popmsgs", "PID")).set("Target", "QY").set("ID", "1").set("PopTitle", "新的服务记录")
				.set("PopInfo", "青松咨询服务中心：走访企业").set("CreateTime", "2014-07-01 09:00:00"));
		tab(host, "zhangsan", "zs123456");
		assertEquals(View.VISIBLE, host.view("layout_qiye").getVisibility());
		assertEquals(View.GONE, host.view("layout_fuwu").getVisibility());
		ListView notices = (ListView) host.view("list_notice");
		assertEquals(4, ((ViewPager) notices.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals("新的服务记录", ((ImsChuangNotice) notices.getAdapter().getItem(1)).m_strPopTitle);
		row(host, "青松咨询服务中心：已收到，安排顾问对接。", "2014-05-13 09:00");

		tab(host, "lisi", "ls123456");
		assertEquals(View.VISIBLE, host.view("layout_fuwu").getVisibility());
		assertEquals(View.GONE, host.view("layout_qiye").getVisibility());
		row(host, "星河科技有限公司 申请了 企业管理咨询");

		tab(host, "wangwu", "ww123456");
		assertEquals(View.GONE, host.view("list_notice").getVisibility());
		row(host, "青松咨询服务中心", "企业管理与创业辅导咨询。");
		row(host, "滨海检测认证中心", "产品检测与体系认证。");
		tapRow(host, "海河知识产权服务中心");
		assertTrue(host.current() instanceof ServiceProgramListActivity);
		row(host, "商标注册代理");
		assertEquals(View.GONE, row(host, "专利申请代理").findViewById(R.id.text_set).getVisibility());
	}

	/** V2: a company opens the centres, one centre's programmes, and applies for two of them. */
	@Test
	public void companyAppliesForProgrammes() {
		Host host = tab(Host.started(), "zhangsan", "zs123456");
		int nApplied = s_state.all("applications", "QYID", "1", "SCID", "2").size(), nNotices = s_state.all("popmsgs", "Target", "JG", "ID", "2").size();
		host.tap("layout_service");
		assertTrue(host.current() instanceof ServiceListActivity);
		tapRow(host, "海河知识产权服务中心");
		for (String szProgramme : new String[] {"专利申请代理", "商标注册代理"}) {
			row(host, szProgramme).findViewById(R.id.text_set).performClick();
			assertEquals("申请预约成功", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(nApplied + 2, s_state.all("applications", "QYID", "1", "SCID", "2").size());
		assertEquals(nNotices + 2, s_state.all("popmsgs", "Target", "JG", "ID", "2").size());
	}

	/** V3: the centre answers an open application (an empty answer refused, an answered one not reopened); the company sees the answer, and no received applications. */
	@Test
	public void centreRepliesToAnApplication() {
		String szASEID = String.valueOf(s_state.newId("applications", "ASEID"));
		s_state.add("applications", new Row().set("ASEID", szASEID).set("QYID", "1").set("SSID", "2").set("SCID", "1").set("LinkMan", "张三")
				.set("CreateTime", "2014-07-02 10:00:00").set("BackDescription", "").set("BackTime", "").set("BackUser", ""));
		Host host = tab(Host.started(), "lisi", "ls123456");
		host.tap("layout_info");
		assertEquals("收到预约", title(host));
		row(host, "2014-05-12 10:00", "您已回复");
		tapRow(host, "2014-05-12 10:00");
		assertEquals("您已回复", ShadowToast.getTextOfLatestToast());
		row(host, "2014-07-02 10:00", "我要回复");
		tapRow(host, "2014-07-02 10:00");
		assertTrue(host.current() instanceof CompanyReplyActivity);
		host.tap("button_send");
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_comment", "下周一派顾问上门");
		host.view("button_send").performClick();
		assertTrue("the reply is sent off the main thread, behind the progress dialog", ShadowDialog.getLatestDialog().isShowing());
		// back on the list, its first page reloads (queued behind another task) while the list is scrolled to its end
		CountDownLatch queued = queueBehind();
		assertTrue(host.idle(1000) instanceof ApplyServiceActivity);
		scrollToEnd(host);
		queued.countDown();
		row(host, "2014-07-02 10:00", "您已回复");
		assertEquals("下周一派顾问上门", s_state.first("applications", "ASEID", szASEID).get("BackDescription"));

		tab(host, "zhangsan", "zs123456");
		row(host, "青松咨询服务中心：下周一派顾问上门");
		host.tap("layout_info");
		host.idle(2000);
		assertEquals(View.VISIBLE, host.view("layout_empty").getVisibility());
		host.tap("button_back");
		host.tap("layout_my_apply");
		assertEquals("我的预约", title(host));
		row(host, "青松咨询服务中心", "联  系  人: 张三");
	}

	/** V4: the company's contracts, tickets and bought services; the centre's received contracts. */
	@Test
	public void contractsAndTickets() {
		s_state.add("contracts", new Row().set("SCTID", s_state.newId("contracts", "SCTID")).set("SCTName", "财务咨询服务合同").set("QYID", "1").set("SCID", "1")
				.set("EBID", "").set("LinkMobile", "13900000002").set("SignTime", "2014-07-03 15:00:00").set("ConfirmTime", "2014-07-04 10:00:00"));
		Host host = tab(Host.started(), "zhangsan", "zs123456");
		((ActivityGroup) host.current()).getLocalActivityManager().getCurrentActivity().findViewById(R.id.layout_chuang).performClick();
		host.idle(1000);
		assertEquals("可用创通票", title(host));
		row(host, "企业管理咨询服务合同");
		tapRow(host, "财务咨询服务合同");
		assertEquals("手机端暂不支持兑现，请去网站进行兑现", ShadowToast.getTextOfLatestToast());
		host.tap("button_back");
		host.tap("layout_my_chuang");
		row(host, "创通票编号－CTP-2014-0001");
		row(host, "CTP-2014-0002", "服 务 机 构   : \t海河知识产权服务中心");
		host.tap("button_back");
		host.tap("layout_buyed_service");
		assertEquals("企业合同", title(host));
		row(host, "合同名称: 企业管理咨询服务合同");
		row(host, "合同名称: 财务咨询服务合同");

		tab(host, "lisi", "ls123456");
		host.tap("layout_fuwu_buyed");
		assertEquals("收到合同", title(host));
		row(host, "星河科技有限公司\n合同名称: 财务咨询服务合同\n负  责  人: 无\n联系电话: 13800000001");
		row(host, "签约时间: 2014-05-20 15:00");
	}

	/**
	 * V5: the centre writes two records with the date wheel (a missing field refused; 23:59 reopens as 23:59) and reads one; the
	 * company answers one (the other keeps its answer button); the centre finishes the contract and its menu goes.
	 */
	@Test
	public void serviceRecordsWrittenAnsweredAndFinished() {
		String szSCTID = String.valueOf(s_state.newId("contracts", "SCTID")), szName = "年度咨询合同" + szSCTID;
		s_state.add("contracts", new Row().set("SCTID", szSCTID).set("SCTName", szName).set("QYID", "1").set("SCID", "1").set("EBID", "")
				.set("LinkMobile", "13900000002").set("SignTime", "2014-07-05 15:00:00").set("ConfirmTime", ""));
		Host host = records(tab(Host.started(), "lisi", "ls123456"), "layout_fuwu_buyed", szName);
		assertTrue(host.current() instanceof ServiceRecordActivity);
		menu(host, R.id.layout_edit_record);
		host.tap("button_send");
		assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_address", "星河科技三楼");
		pickTime(host, 2014, 6, 10, 23, 59);
		assertEquals("2014-06-10 23:59", ((TextView) host.view("text_time")).getText().toString());
		host.tap("text_time");
		assertEquals(23, ((WheelView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hour)).getCurrentItem());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.tap("button_send");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		host.type("text_context", "梳理财务流程");
		host.tap("button_send");
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(host.idle(1000) instanceof ServiceRecordActivity);
		menu(host, R.id.layout_edit_record);
		host.type("text_address", "青松中心会议室");
		pickTime(host, 2014, 6, 11, 9, 5);
		host.type("text_context", "培训财务人员");
		// Back on the list, its first page reloads (queued behind another task) while the list is scrolled to its end: both records show, once each.
		CountDownLatch queued = queueBehind();
		host.tap("button_send");
		ReFlashListView list = scrollToEnd(host);
		queued.countDown();
		host.idle(1000);
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		tapRow(host, "梳理财务流程");
		assertTrue(host.current() instanceof ServiceRecordViewActivity);
		assertTrue(shows(host, "星河科技三楼"));
		assertEquals("2014-06-10 23:59", ((TextView) host.view("text_service_time")).getText().toString());
		assertEquals("星河科技三楼", ((TextView) host.view("text_address")).getText().toString());
		assertEquals("无", ((TextView) host.view("text_feedback_content")).getText().toString());
		host.tap("button_back");

		records(tab(host, "zhangsan", "zs123456"), "layout_buyed_service", szName);
		assertEquals(View.VISIBLE, row(host, "培训财务人员").findViewById(R.id.layout_right).getVisibility());
		row(host, "梳理财务流程").findViewById(R.id.text_reply).performClick();
		host.idle(500);
		host.type("text_comment", "流程清楚多了");
		host.tap("button_send");
		assertTrue(host.idle(1000) instanceof CompanyRecordActivity);
		assertEquals(View.GONE, row(host, "梳理财务流程").findViewById(R.id.layout_right).getVisibility());
		assertEquals(View.VISIBLE, row(host, "培训财务人员").findViewById(R.id.layout_right).getVisibility());

		records(tab(host, "lisi", "ls123456"), "layout_fuwu_buyed", szName);
		menu(host, R.id.layout_complete_record);
		assertEquals("完成服务记录", title(host));
		host.type("text_comment", "服务全部完成");
		host.tap("button_send");
		assertTrue(host.idle(1000) instanceof ServiceRecordActivity);
		assertEquals("成功完成合同记录", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, host.view("text_right").getVisibility());
		assertEquals("服务全部完成", s_state.first("finishrecords", "SCTID", szSCTID).get("SHYJ"));
	}

	/**
	 * V6: the timeline of two tickets: steps reached carry the pinned finish marker, steps not reached and absent records show nothing;
	 * steps 3-4 show the newest application for the ticket's programme and its reply, not one for another programme of the centre.
	 */
	@Test
	public void ticketTimeline() {
		String[][] applied = {{"1", "2014-07-06 10:00:00", "按约上门诊断"}, {"2", "2014-07-07 10:00:00", "另行安排辅导"}};
		for (String[] a : applied)
			s_state.add("applications", new Row().set("ASEID", String.valueOf(s_state.newId("applications", "ASEID"))).set("QYID", "1").set("SSID", a[0])
					.set("SCID", "1").set("LinkMan", "张三").set("CreateTime", a[1]).set("BackDescription", a[2]).set("BackTime", a[1]).set("BackUser", "李四"));
		Host host = tab(Host.started(), "zhangsan", "zs123456");
		host.tap("layout_my_chuang");
		tapRow(host, "CTP-2014-0001");
		assertEquals("创通票进程", title(host));
		assertTrue(shows(host, "服务地点 \t\t星河科技会议室"));
		Spanned step1 = (Spanned) ((TextView) host.view("text_step1")).getText();
		assertTrue(step1.toString(), step1.toString().endsWith("2014-05-06 09:30:00 申领创通票"));
		ImageSpan marker = step1.getSpans(0, step1.length(), ImageSpan.class)[0];
		assertEquals(String.valueOf(R.drawable.chuang_finish), marker.getSource());
		assertTrue(marker.getDrawable().getBounds().height() > 0);
		assertTrue(shows(host, "签订服务合同《企业管理咨询服务合同》"));
		assertTrue(((TextView) host.view("text_step3")).getText().toString().endsWith("2014-07-06 10:00:00 向青松咨询服务中心提交服务申请"));
		assertTrue(((TextView) host.view("text_step4")).getText().toString().endsWith("服务机构回复：按约上门诊断"));
		host.tap("button_back");

		tapRow(host, "CTP-2014-0002");
		assertTrue(shows(host, "2014-06-01 10:00:00 申领创通票"));
		assertEquals("", ((TextView) host.view("text_step2")).getText().toString());
		assertEquals(View.GONE, host.view("text_record").getVisibility());
		assertEquals("服务开始时间：", ((TextView) host.view("text_start_time")).getText().toString());
	}

	/** Signs in through the Login screen and opens the services tab. */
	private static Host tab(Host host, String szUser, String szPassword) {
		host.signIn(szUser, szPassword);
		host.tap("layout_chuang");
		return host;
	}

	/** From the services tab: the contracts button, the contract's row: its records. */
	private static Host records(Host host, String szButton, String szContract) {
		host.tap(szButton);
		tapRow(host, szContract);
		return host;
	}

	/** Queues a task that holds up the tasks the app queues after it (AsyncTask.execute), until the latch returned is counted down. */
	private static CountDownLatch queueBehind() {
		CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return latch;
	}

	/** The screen's list, its scrolling stopped at its end (where it asks for the next page), and the time for that to run. */
	private static ReFlashListView scrollToEnd(Host host) {
		ReFlashListView list = (ReFlashListView) host.view("list_chuang");
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.idle(1000);
		return list;
	}

	/** Opens the record list's menu and taps one of its entries. */
	private static void menu(Host host, int nEntry) {
		host.tap("text_right");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(nEntry).performClick();
		host.idle(500);
	}

	/** Taps the time field and turns the wheels to the given moment (month 1-12), then confirms. */
	private static void pickTime(Host host, int nYear, int nMonth, int nDay, int nHour, int nMinute) {
		host.tap("text_time");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
		int[] items = {nYear - 1900, nMonth - 1, nDay - 1, nHour, nMinute};
		for (int i = 0; i < ids.length; i++) ((WheelView) dialog.findViewById(ids[i])).setCurrentItem(items[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(200);
	}

	/** Taps the list row that shows the given text, as a user does. */
	private static void tapRow(Host host, String szText) {
		View row = row(host, szText);
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
		host.idle(1000);
	}

	/** The list row that shows all the texts (of the screen's list shown), scrolled to as a user does once the list has come. */
	private static View row(Host host, String... texts) {
		for (int nTry = 0; nTry < 30; nTry++) {
			host.idle(300);
			ListView list = (ListView) host.view("list_chuang");
			if (list.getVisibility() != View.VISIBLE) list = (ListView) host.view("list_notice");
			for (int nTop = 0; nTop < list.getCount(); nTop++) {
				for (int i = 0; i < list.getChildCount(); i++)
					if (showsAll(Host.texts(list.getChildAt(i)), texts)) return list.getChildAt(i);
				list.setSelection(nTop + 1);
				host.idle(100);
			}
			list.setSelection(0);
		}
		fail("no row shows " + String.join(", ", texts) + " in\n" + texts(host));
		return null;
	}

	private static String title(Host host) {
		return ((TextView) host.view("edit_text")).getText().toString();
	}

	private static boolean showsAll(String szShown, String... texts) {
		for (String szText : texts) if (!szShown.contains(szText)) return false;
		return true;
	}

	/** Whether the screen comes to show the text (its data fetched meanwhile). */
	private static boolean shows(Host host, String szText) {
		for (int nTry = 0; nTry < 30 && !texts(host).contains(szText); nTry++) host.idle(300);
		return texts(host).contains(szText);
	}

	private static String texts(Host host) {
		Activity activity = host.current();
		return Host.texts(activity.getWindow().getDecorView());
	}
}

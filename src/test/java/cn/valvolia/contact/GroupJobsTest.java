package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.valvolia.app.CMTool;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.app.RequestInstance;
import cn.valvolia.data.ImsSysNotify;
import cn.valvolia.main.SysNotifyActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;
import standin.State;
import standin.State.Row;
import standin.StandIn;

/** Jobs G1-G3: groups, from the app's start with zhangsan signed in, other users acting through their own client or on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	private static State st;

	@BeforeClass
	public static void servers() throws Exception {
		st = StandIn.start().state;
	}

	static void log(Object o) { System.out.println(System.currentTimeMillis() % 100000 + " " + o); }

	/** The app from its start, through the guide, signed in as zhangsan, on the contact tab. */
	private static Host contacts() {
		Host host = Host.launch();
		host.idle(3000);
		host.tap("button_start");
		host.signIn("zhangsan", "zs123456");
		assertTrue(host.tap("layout_contact"));
		return host;
	}

	/** Picks an option of the popup list the row opens. */
	private static void pick(Host host, String row, String text) {
		assertTrue(host.tap(row));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = Host.find(popup.getContentView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				click(host, list, i);
				return;
			}
		throw new AssertionError("no " + text);
	}

	private static void click(Host host, AdapterView<?> list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		host.idle(300);
	}

	private static String texts(Host host) { return Host.texts(host.current().getWindow().getDecorView()); }

	private static Row member(long g, long uid) { return st.first("members", "groupid", g, "userid", uid); }

	@Test
	public void g1CreateGroupWithHeaderTypeProvinceAndCity() {
		Host host = contacts();
		assertTrue(host.tap("layout_create_group"));
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertTrue(host.tap("text_right"));
		assertTrue(host.current() instanceof GroupCreateActivity);
		host.tap("btn_ok");
		assertEquals("请选选填写您的群名字", ShadowToast.getTextOfLatestToast());

		host.tap("layout_group_header");
		host.tap("text_right");
		assertEquals("请选择默认头像", ShadowToast.getTextOfLatestToast());
		click(host, (GridView) host.current().findViewById(cn.valvolia.R.id.gridview_image), 11);
		host.tap("text_right");
		assertTrue(host.current() instanceof GroupCreateActivity);
		host.type("edit_group_name", "科技 创新群");
		host.type("edit_group_about", "技术交流");
		host.type("edit_group_bulletin", "每月聚会");
		pick(host, "layout_group_type", "园区孵化");
		host.tap("btn_ok");
		assertEquals("请选选择您的所在地", ShadowToast.getTextOfLatestToast());
		pick(host, "layout_province", "天津市");
		pick(host, "layout_city", "天津市");
		host.tap("btn_ok");
		host.idle(1000);

		Row g = st.first("groups", "groupname", "科技创新群");
		assertEquals("11", g.get("groupheader"));
		assertEquals("4", g.get("grouptype"));
		assertEquals("天津市/天津市/技术交流/每月聚会", g.get("groupprovince") + "/" + g.get("groupcity") + "/" + g.get("grouptheme") + "/" + g.get("groupbulletin"));
		assertEquals("creator", member(g.l("groupid"), 1).get("membertype"));
		assertTrue(host.current() instanceof ContactGroupActivity);
		assertTrue(texts(host).contains("我创建的群(2)\n创业交流群\n创业服务\n科技创新群"));
	}
}

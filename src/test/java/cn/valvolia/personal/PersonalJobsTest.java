package cn.valvolia.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.contact.SetTextActivity;
import cn.valvolia.dealhead.CropImageActivity;
import cn.valvolia.main.Login;
import cn.valvolia.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State.Row;
import standin.StandIn;

/** Jobs P1–P5 of the personal centre, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
	private static StandIn s_standIn;

	@BeforeClass
	public static void servers() throws Exception {
		s_standIn = StandIn.start();
	}

	/** Started, past the guide, on the personal centre tab (signed in as the given user unless null). */
	private static Host personal(String name, String password) {
		Host host = Host.launch();
		host.idle(3000);
		host.tap("button_start");
		if (name != null) host.signIn(name, password);
		host.tap("layout_personal_center");
		host.idle(1500);
		return host;
	}

	private static Activity tab(Host host) {
		return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a view of the personal centre tab (other tabs' hidden screens have views of the same ids). */
	private static void tapTab(Host host, int id) {
		tab(host).findViewById(id).performClick();
		host.idle(500);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void p1PersonalCentreShowsProfileCountsAndCardOrAsksToSignIn() {
		Host host = personal(null, null);
		assertEquals("点击登录", text(tab(host), R.id.text_username));
		tapTab(host, R.id.view_header);
		assertTrue(host.current() instanceof Login);
		assertEquals("login", host.current().getIntent().getStringExtra("mark"));

		for (String title : new String[] {"年检通知", "培训通知"}) {
			synchronized (s_standIn.state) {
				long id = s_standIn.state.newId("sysmsgs", "msgid");
				s_standIn.state.add("sysmsgs", new Row().set("msgid", id).set("title", title).set("intro", title + "内容").set("url", "")
					.set("type", "msg").set("time", 1400000000).set("senduser", "李四").set("senduserid", 2).set("recvuser", "1|3"));
				s_standIn.state.add("sysmsgpending", new Row().set("userid", 1).set("msgid", id));
			}
		}
		host = personal("zhangsan", "zs123456");
		Activity centre = tab(host);
		assertEquals("张三", text(centre, R.id.text_username));
		assertEquals("在线", text(centre, R.id.set_status_text));
		assertEquals("1", text(centre, R.id.text_meeting_count));
		assertEquals("2", text(centre, R.id.text_notice_count));
		tapTab(host, R.id.image_scan);
		Dialog card = ShadowDialog.getLatestDialog();
		assertEquals("zhangsan", ((TextView) card.findViewById(R.id.text_user_name)).getText().toString());
		assertNotNull(((android.widget.ImageView) card.findViewById(R.id.image_scan)).getDrawable());
	}

	@Test
	public void p2EditMyDetailsStatusAndHeader() throws Exception {
		Host host = personal("wangwu", "ww123456");
		Row me = s_standIn.state.userByName("wangwu");
		tapTab(host, R.id.layout_user_status);
		assertTrue(host.tap("status_busy_layout"));
		host.idle(1000);
		assertEquals("2", me.get("status"));
		assertEquals("忙碌", text(tab(host), R.id.set_status_text));

		tapTab(host, R.id.view_header);
		assertTrue(host.current() instanceof SetUserInfoActivity);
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
		assertEquals("1", me.get("gender"));
		assertEquals("王五六", text(info, R.id.set_nickname_text));
		assertEquals("女", text(info, R.id.set_gender_text));

		assertTrue(host.tap("layout_region"));
		assertTrue(host.tap("btn_ok"));
		assertEquals("请选选择您的所在地", ShadowToast.getTextOfLatestToast());
		host.tap("button_back");

		choose(host, R.id.gl_choose_default);
		assertTrue(host.tap("text_right"));
		assertEquals("请选择默认头像", ShadowToast.getTextOfLatestToast());
		GridView grid = (GridView) host.current().findViewById(R.id.gridview_image);
		grid.performItemClick(grid.getAdapter().getView(7, null, grid), 7, 0);
		assertTrue(host.tap("text_right"));
		host.idle(1000);
		assertEquals("7", me.get("userheader"));

		choose(host, R.id.gl_choose_img);
		assertEquals(Intent.ACTION_PICK, host.outside().getAction());
		File picked = new File(PersonalCenterActivity.FILE_LOCAL, "gallery.png");
		picture(picked, 0xFF3366CC);
		shadowOf(host.current()).receiveResult(host.outside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		long first = cropAndUpload(host, me);

		choose(host, R.id.gl_choose_phone);
		Uri shot = host.outside().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(shot.getPath()), 0xFFCC6633);
		shadowOf(host.current()).receiveResult(host.outside(), Activity.RESULT_OK, null);
		assertTrue(cropAndUpload(host, me) != first);
	}

	/** Opens a row's SetTextActivity (or stays on the open one), types and confirms. */
	private static void editText(Host host, String row, String text) {
		if (row != null) assertTrue(host.tap(row));
		host.type("set_editText", text);
		host.tap("set_btn_ok");
		host.idle(500);
	}

	private static void choose(Host host, int button) {
		assertTrue(host.tap("userset_headview_layout"));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		host.idle(500);
	}

	private static void picture(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The crop screen the picture came to: saved, and the header photo it uploads reaches the server. */
	private static long cropAndUpload(Host host, Row me) {
		host.idle(500);
		assertTrue(host.current() instanceof CropImageActivity);
		long before = me.l("headerphoto");
		assertTrue(host.tap("gl_modify_avatar_save"));
		host.idle(1500);
		assertTrue(host.current() instanceof SetUserInfoActivity);
		assertFalse(me.l("headerphoto") == before);
		assertNotNull(s_standIn.state.blob("header:" + me.get("userid")));
		return me.l("headerphoto");
	}
}

/*
 * Drives the field-work log from the personal centre tab. Signed out, the add-log row opens Login,
 * and signing in returns to MainActivity. The test then saves two logs through
 * AddOutPlanLogActivity and checks the validation toasts for empty fields and the rows added to
 * StandIn's outplanlogs table. The save helper waits out the progress dialog until the
 * confirmation alert appears, then closes it.
 */
package cn.valvolia.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import cn.valvolia.main.Login;
import cn.valvolia.main.MainActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.State.Row;
import standin.StandIn;

/** Job V7: the field-work log from the personal centre; signed out it asks for the login first; empty fields are refused. */
@RunWith(RobolectricTestRunner.class)
public class OutPlanLogJobTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void signedInUserSavesTwoLogs() throws Exception {
		Host host = Host.started();
		host.tap("layout_personal_center");
		host.tap("layout_addoutlog");
		assertTrue(host.current() instanceof Login);
		host.logIn("zhangsan", "zs123456");
		assertTrue(host.current() instanceof MainActivity);
		// The asserts below read this same list after saving, so it reflects rows added later, and
		// its size now is the index of the first new row.
		List<Row> logs = StandIn.start().state.table("outplanlogs");
		int nLogs = logs.size();

		host.tap("layout_addoutlog");
		assertTrue(host.current() instanceof AddOutPlanLogActivity);
		host.tap("btn_save");
		// The toasts show the check order: with both fields empty the time field is reported
		// first, and once it holds 6 the description is reported.
		assertEquals("请输入当日投入时间", ShadowToast.getTextOfLatestToast());
		host.type("edit_todayload", "6");
		host.tap("btn_save");
		assertEquals("请输入工作描述", ShadowToast.getTextOfLatestToast());
		save(host, "走访三家企业，收集服务需求");
		// The load is stored as the typed text, so 6 reads back as the string "6".
		assertEquals("6", logs.get(nLogs).get("TodayLoad"));

		host.tap("layout_addoutlog");
		host.type("edit_todayload", "2.5");
		save(host, "整理需求清单");
		// Two saves add exactly two rows, and the second carries the signed-in login name and the
		// second summary.
		assertEquals(nLogs + 2, logs.size());
		assertEquals("zhangsan", logs.get(nLogs + 1).get("loginname"));
		assertEquals("整理需求清单", logs.get(nLogs + 1).get("Summary"));
	}

	/** Writes the description (the words left counted down), saves, and confirms the saved notice, which closes the screen. */
	private static void save(Host host, String szSummary) {
		host.type("edit_summary", szSummary);
		// The counter shows 800 minus the characters typed: the 13-character first summary gives
		// 787 and the 6-character second one gives 794.
		assertEquals((800 - szSummary.length()) + "个字", ((TextView) host.view("text_word")).getText().toString());
		host.tap("btn_save");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is at first the progress dialog shown during saving, so this polls in
		// up to 50 rounds of 100 ms until a non-progress dialog is showing.
		for (int i = 0; i < 50 && (dialog instanceof ProgressDialog || !dialog.isShowing()); i++) {
			host.idle(100);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals("日志已保存", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Confirming the notice finishes the screen, and idle then brings MainActivity back from
		// the back stack.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.idle(500) instanceof MainActivity);
	}
}

/*
 * Runs the app from its launcher activity under Robolectric, with StandIn's servers started once
 * for the class, and checks the first-run path. Welcome is shown first, then FirstWelcome after
 * three seconds of app time, then MainActivity once the start button is tapped, which also clears
 * the first-boot flag. The test then checks that MainActivity hosts its four tabs as child
 * activities. A second launch, with the flag now false, lands on MainActivity directly.
 */
package cn.valvolia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import cn.valvolia.R;
import cn.valvolia.news.MainPageActivity;
import cn.valvolia.personal.SetMgr;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandIn;

/** Job S1: Welcome, the guide on a first start, then MainActivity with its four tabs; later starts skip the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void firstStartGoesThroughTheGuideToTheTabsAndLaterStartsSkipIt() {
		Host host = Host.launch();
		assertTrue(host.current() instanceof Welcome);
		assertTrue(host.idle(3000) instanceof FirstWelcome);
		assertTrue(host.tap("button_start"));
		MainActivity main = (MainActivity) host.current();
		// Reading with a default of true means the assertion passes only if the start path
		// actually stored false, because an unset flag would read as true.
		assertFalse(SetMgr.GetBoolean(SetMgr.FIRST_BOOT, true));

		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		// Right after start the news tab is the current local activity, and its parent is
		// MainActivity because the tabs run inside MainActivity's LocalActivityManager.
		MainPageActivity news = (MainPageActivity) main.getLocalActivityManager().getCurrentActivity();
		assertSame(main, news.getParent());
		assertTrue(host.tap("layout_personal_center"));
		assertSame(main, main.getLocalActivityManager().getCurrentActivity().getParent());
		// Tapping the personal centre selects index 3, the last of the four tabs counted from
		// zero.
		assertEquals(3, tabs.getCurrentTab());

		// The second Host runs in the same test and the same application, so the cleared flag
		// carries over and the guide is skipped.
		Host later = Host.launch();
		assertTrue(later.idle(3000) instanceof MainActivity);
	}
}

/*
 * Checks how CMTool turns emotion names into wire codes and back, draws them as image tags, and
 * formats chat time headers. The first test runs every name in m_emotionChian through the round
 * trip and through Html.fromHtml, collecting the image sources it asks for. The second checks that
 * picture tags and look-alike text pass through unchanged. The third checks that the header
 * changes at each minute and each day.
 */
package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Emotion text as chat sends, previews and draws it, and the chat time header's granularity. */
@RunWith(RobolectricTestRunner.class)
public class CMToolTest {

	@Test
	public void emotionsTravelAsCodesAndDrawAsTheirCell() {
		StringBuilder all = new StringBuilder();
		// All names joined in table order, so the i-th name sits at table index i.
		for (String name : CMTool.m_emotionChian) all.append(name);
		String wire = CMTool.ChinaToEmotionReplace(all.toString());
		// No "[" left on the wire means every name was swapped for a code.
		assertFalse(wire.contains("["));
		assertEquals(all.toString(), CMTool.EmotionToChianReplace(wire));
		// The round trip is stable: decoding and re-encoding gives back the same wire text.
		assertEquals(wire, CMTool.ChinaToEmotionReplace(CMTool.EmotionToChianReplace(wire)));

		final List<Integer> cells = new ArrayList<Integer>();
		Html.ImageGetter chatGetter = new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				// parseInt fails the test unless EmotionReplace writes each image source as a
				// plain decimal cell index.
				cells.add(Integer.parseInt(source));
				return new ColorDrawable();
			}
		};
		Html.fromHtml(CMTool.EmotionReplace(CMTool.EmotionToChianReplace(wire)), chatGetter, null);
		assertEquals(CMTool.m_emotionChian.length, cells.size());
		// One image per name, in order: the i-th name must be drawn from cell i.
		for (int i = 0; i < cells.size(); i++) assertEquals(i, (int) cells.get(i));
	}

	@Test
	public void pictureTagAndMarkerStayIntact() {
		String pic = "<img src=\"" + CMTool.PIC_DIR + "/12-34-1700000000-0.bmp\" />";
		// An existing img tag under PIC_DIR must come through both conversions unchanged.
		assertEquals(pic, CMTool.EmotionReplace(CMTool.EmotionToChianReplace(pic)));
		String marked = "a/:<bo>b" + CMTool.ChinaToEmotionReplace("[流泪]");
		// Text that merely resembles a code ("/:<bo>") stays as it is; only the real code becomes
		// "[流泪]" again.
		assertEquals("a/:<bo>b[流泪]", CMTool.EmotionToChianReplace(marked));
	}

	@Test
	public void chatTimeHeaderChangesByTheMinuteAndDay() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Noon today, in seconds, so moving 59 or 60 seconds forward stays within the same day.
		long noon = cal.getTimeInMillis() / 1000;
		// 12:00:00 and 12:00:59 fall in the same minute, so they give the same header; 12:01:00
		// must differ.
		assertEquals(CMTool.getFormatedTime(noon), CMTool.getFormatedTime(noon + 59));
		assertNotEquals(CMTool.getFormatedTime(noon), CMTool.getFormatedTime(noon + 60));
		// Today against yesterday, yesterday against two days back, and so on for three steps:
		// each pair must differ.
		for (int d = 0; d < 3; d++)
			assertNotEquals(CMTool.getFormatedTime(noon - d * 86400L), CMTool.getFormatedTime(noon - (d + 1) * 86400L));
	}
}

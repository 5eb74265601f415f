/*
 * Builds a layout holding one WheelView for each wheel id that WheelMain is given, then sets a
 * date and time with a zero-based month through initDateTimePicker. It checks the text getTime
 * writes, then parses that text back and compares every field. Two cases cover the last minute of
 * a year and the first minutes of the next, the latter with a leading-zero minute.
 */
package cn.valvolia.timeutils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.LinearLayout;

import cn.valvolia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the picker writes, ServiceLogViewActivity parses back to the date and time it was given. */
@RunWith(RobolectricTestRunner.class)
public class WheelMainTest {

	@Test
	public void timeReadsBackWithTheMonthCountedFromZero() throws Exception {
		// Calendar.DECEMBER is 11 and is written as 12, so the text runs one month ahead of the
		// field value.
		assertReadBack(2020, Calendar.DECEMBER, 31, 23, 59, "2020-12-31 23:59");
		assertReadBack(2021, Calendar.JANUARY, 1, 0, 5, "2021-01-01 00:05");
	}

	private void assertReadBack(int year, int month, int day, int hour, int minute, String text) throws Exception {
		// The wheels of layout timepicker, by their ids.
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout picker = new LinearLayout(context);
		for (int id : new int[] { R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min }) {
			WheelView wheel = new WheelView(context, null);
			wheel.setId(id);
			picker.addView(wheel);
		}
		WheelMain wheelMain = new WheelMain(picker, true);
		// A fixed screen height is given before the wheels are set up.
		wheelMain.screenheight = 800;
		wheelMain.initDateTimePicker(year, month, day, hour, minute);
		assertEquals(text, wheelMain.getTime());

		Calendar calendar = Calendar.getInstance();
		// The pattern's MM is one-based, so parsing undoes the shift and Calendar.MONTH equals the
		// given month again.
		calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(wheelMain.getTime()));
		assertEquals(year, calendar.get(Calendar.YEAR));
		assertEquals(month, calendar.get(Calendar.MONTH));
		assertEquals(day, calendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, calendar.get(Calendar.MINUTE));
	}
}

package cn.valvolia.timeutils;

import android.view.View;

import cn.valvolia.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Drives the wheels of a timepicker view (ids year, month, day, hour, min): the days follow the
 * chosen year and month, and getTime() writes the choice as "yyyy-MM-dd HH:mm" (the date alone
 * without hasSelectTime, whose hour and minute wheels are hidden). Set screenheight, which sizes
 * the text, before initDateTimePicker.
 */
public class WheelMain {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	public int screenheight;

	private boolean m_bHasSelectTime;
	private WheelView m_wheelYear;
	private WheelView m_wheelMonth;
	private WheelView m_wheelDay;
	private WheelView m_wheelHour;
	private WheelView m_wheelMin;

	public WheelMain(View timepickerView, boolean hasSelectTime) {
		m_bHasSelectTime = hasSelectTime;
		m_wheelYear = (WheelView) timepickerView.findViewById(R.id.year);
		m_wheelMonth = (WheelView) timepickerView.findViewById(R.id.month);
		m_wheelDay = (WheelView) timepickerView.findViewById(R.id.day);
		m_wheelHour = (WheelView) timepickerView.findViewById(R.id.hour);
		m_wheelMin = (WheelView) timepickerView.findViewById(R.id.min);
	}

	/** month is 0-based, as in Calendar. */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		// The year wheel's index is year minus 1900, so 2024 is index 124. The wheel is not
		// cyclic, so years out of range are clamped to 1900 or 2100.
		initWheel(m_wheelYear, new NumericWheelAdapter(START_YEAR, END_YEAR), "年", year - START_YEAR);
		// The adapter starts at 1 and month is 0-based, so month can be used as the index
		// directly: 0 shows "01".
		initWheel(m_wheelMonth, new NumericWheelAdapter(1, 12, "%02d"), "月", month);
		// This must come after the year and month are set, because it sizes the days from them.
		// The null adapter in the next call keeps what it sets.
		updateDays();
		initWheel(m_wheelDay, null, "日", day - 1);
		initWheel(m_wheelHour, new NumericWheelAdapter(0, 23, "%02d"), "时", h);
		initWheel(m_wheelMin, new NumericWheelAdapter(0, 59, "%02d"), "分", m);

		OnWheelChangedListener listener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		// The listeners are added only after the first setCurrentItem calls, so setting up fires
		// no updateDays. A later change rebuilds the days, and setAdapter then clamps the day, as
		// 31 becomes 28 in February 2023.
		m_wheelYear.addChangingListener(listener);
		m_wheelMonth.addChangingListener(listener);

		if (!m_bHasSelectTime) {
			m_wheelHour.setVisibility(View.GONE);
			m_wheelMin.setVisibility(View.GONE);
		}
	}

	private void initWheel(WheelView wheel, WheelAdapter adapter, String label, int index) {
		if (adapter != null) {
			wheel.setAdapter(adapter);
		}
		// Only the years come to an end.
		if (wheel != m_wheelYear) {
			wheel.setCyclic(true);
		}
		wheel.setLabel(label);
		// This is integer division: 1920 pixels gives 19 * 4 = 76. If screenheight is left at 0,
		// the text size is 0.
		wheel.setTextSize(screenheight / 100 * 4);
		wheel.setCurrentItem(index);
	}

	/** Gives the day wheel as many days as the chosen month has. */
	private void updateDays() {
		// Calendar months are 0-based, the same as the wheel index.
		Calendar calendar = new GregorianCalendar(m_wheelYear.getCurrentItem() + START_YEAR, m_wheelMonth.getCurrentItem(), 1);
		m_wheelDay.setAdapter(new NumericWheelAdapter(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d"));
	}

	public String getTime() {
		// Adding 1 turns the month and day indices into calendar numbers: indices 124, 0 and 4
		// give "2024-01-05".
		String szDate = String.format("%d-%02d-%02d", m_wheelYear.getCurrentItem() + START_YEAR,
				m_wheelMonth.getCurrentItem() + 1, m_wheelDay.getCurrentItem() + 1);
		if (!m_bHasSelectTime) {
			return szDate;
		}
		return szDate + String.format(" %02d:%02d", m_wheelHour.getCurrentItem(), m_wheelMin.getCurrentItem());
	}
}

package cn.valvolia.timeutils;

/**
 * The whole numbers from minValue to maxValue for a wheel, each written with a format such as
 * "%02d".
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int m_nMinValue;
	private int m_nMaxValue;
	private String m_szFormat;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, "%d");
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		m_nMinValue = minValue;
		m_nMaxValue = maxValue;
		m_szFormat = format;
	}

	@Override
	public int getItemsCount() {
		// Both ends are included: 1 to 12 gives 12 items, and 0 to 59 gives 60.
		return m_nMaxValue - m_nMinValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Only the two ends are compared. For example, 1900 to 2100 gives 4, and "%02d" over 0 to
		// 23 gives 2.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}

	@Override
	public String getItem(int index) {
		// Index 0 is minValue. The index is not range-checked.
		return String.format(m_szFormat, m_nMinValue + index);
	}
}

// Stand-in for the android-wheel library's NumericWheelAdapter: the numbers min..max, each shown through a format.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter {
	private final int mMinValue;
	private final int mMaxValue;
	private final String mFormat;

	public NumericWheelAdapter(Context _context, int _minValue, int _maxValue, String _format) {
		mMinValue = _minValue;
		mMaxValue = _maxValue;
		mFormat = _format;
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public String getItemText(int _index) {
		return String.format(mFormat, mMinValue + _index);
	}
}

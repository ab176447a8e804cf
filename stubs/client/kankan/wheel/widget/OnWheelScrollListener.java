// Stand-in for the android-wheel library's OnWheelScrollListener.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView _wheel);
	void onScrollingFinished(WheelView _wheel);
}

// Stand-in for the android-wheel library's OnWheelClickedListener.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView _wheel, int _itemIndex);
}

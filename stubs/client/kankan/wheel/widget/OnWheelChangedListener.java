// Stand-in for the android-wheel library's OnWheelChangedListener.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView _wheel, int _oldValue, int _newValue);
}

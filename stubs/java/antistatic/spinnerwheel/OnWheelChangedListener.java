/*
 * Stand-in for android-spinnerwheel (antistatic.spinnerwheel.OnWheelChangedListener): told each
 * time the wheel's current item changes, while scrolling or by setCurrentItem.
 */
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}

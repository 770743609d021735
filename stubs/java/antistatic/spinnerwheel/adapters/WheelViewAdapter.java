/*
 * Stand-in for android-spinnerwheel (antistatic.spinnerwheel.adapters.WheelViewAdapter): the
 * items a wheel shows. This stand-in draws items as text, so the adapter gives text and size
 * instead of item Views.
 */
package antistatic.spinnerwheel.adapters;

import android.database.DataSetObserver;

public interface WheelViewAdapter {
    int getItemsCount();

    /** Text of item index (0..getItemsCount()-1). */
    CharSequence getItemText(int index);

    /** Text size in pixels. */
    float getTextSize();

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}

/*
 * Stand-in for android-spinnerwheel (antistatic.spinnerwheel.adapters.NumericWheelAdapter): the
 * numbers minValue..maxValue, one item each, optionally formatted with String.format. Changing
 * the range tells the wheels that show it.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;

import java.util.Locale;

public class NumericWheelAdapter implements WheelViewAdapter {
    private final Context mContext;
    private final DataSetObservable mObservers = new DataSetObservable();
    private int mMinValue;
    private int mMaxValue;
    private String mFormat;
    private int mTextSize = 24;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        mObservers.notifyChanged();
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        mObservers.notifyChanged();
    }

    /** Text size in sp, as TextView.setTextSize(int). */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        mObservers.notifyChanged();
    }

    @Override
    public float getTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize,
                mContext.getResources().getDisplayMetrics());
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, mMaxValue - mMinValue + 1);
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMinValue + index;
        // The number is always formatted with Locale.US, so a locale with other digits or
        // separators still shows Western digits here, whereas the library formats with the
        // device's default locale.
        return mFormat != null ? String.format(Locale.US, mFormat, value) : Integer.toString(value);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.unregisterObserver(observer);
    }
}

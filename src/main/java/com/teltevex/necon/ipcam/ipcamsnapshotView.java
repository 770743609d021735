/*
 * An ImageView keeps the width that normal measurement gives it and forces its height to 65% of
 * that width.
 */
package com.teltevex.necon.ipcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Snapshot ImageView whose height is 0.65 of its width
 *
 */
@SuppressLint("AppCompatCustomView")
public class ipcamsnapshotView extends ImageView {

    public ipcamsnapshotView(Context context) {
        super(context);
    }

    public ipcamsnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ipcamsnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Truncates toward zero: width 1080 gives height 702, width 101 gives 65.
        setMeasuredDimension(width, (int) (width * 0.65));
    }
}

/*
 * A button subclass that adds no behavior of its own. Its three constructors forward to
 * AppCompatButton, so the view can be built from code or inflated from XML.
 */
package com.teltevex.necon.remocon;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 *
 * RemoconButton 생성
 */
public class RemoconButton extends AppCompatButton {
    public RemoconButton(Context context) {
        super(context);

    }

    public RemoconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

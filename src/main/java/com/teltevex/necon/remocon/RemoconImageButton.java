/*
 * An image-button subclass with no added behavior. Each constructor forwards its arguments to
 * AppCompatImageButton, so the view can be created from code or from XML layouts.
 */
package com.teltevex.necon.remocon;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 *
 * RemoconImageButton 생성
 */
public class RemoconImageButton extends AppCompatImageButton {
    public RemoconImageButton(Context context) {
        super(context);

    }

    public RemoconImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoconImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

/*
 * Shows a dialog that fills the window and has a transparent background, a title, an image and an
 * OK button. The setters return the dialog so they can be chained before show(). Tapping OK first
 * calls the optional listener and then dismisses the dialog.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.R;

/**
 * @class Dialog showing a title and an image.
 * @brief Constructor of Dialog showing a title and an image with an OK button.
 */
public class MDialogImage extends Dialog implements View.OnClickListener {

    // Title text view
    private TextView mTitle;

    // Image view
    private ImageView mImageView;

    // OK button
    private Button mOK;

    // Ok listener
    private IMDialogEditTextListener mOkCallback = null;

    public interface IMDialogEditTextListener {
        void onClickOk();
    }

    /**
     * Sets up the window before looking up views, and must run before the setters, which write
     * into those views.
     */
    public MDialogImage(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_image);
        // A dialog window's attributes are WindowManager.LayoutParams, so the cast back to that
        // type is valid.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        // A transparent window background means only the layout's own drawing is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mImageView = (ImageView) findViewById(R.id.dialog_common_image);
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
    }

    /**
     * Passing null removes the callback, and OK then only dismisses.
     */
    public MDialogImage setOnClickOk(IMDialogEditTextListener callback) {
        mOkCallback = callback;
        return this;
    }

    public MDialogImage setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public MDialogImage setImage(int resourceId) {
        mImageView.setImageResource(resourceId);
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_common_ok) {
            // The listener is optional and runs before dismiss, so it sees the dialog still
            // showing.
            if (mOkCallback != null)
                mOkCallback.onClickOk();
            dismiss();
        }
    }

}

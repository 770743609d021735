/*
 * Shows a title-less dialog with a title, an image, a Next button and a Cancel button, set up by
 * chained setters. Next hides itself and dismisses the dialog. Cancel calls the listener if there
 * is one and dismisses the dialog. Because IsPairing starts false and nothing in this class
 * assigns it, Cancel also makes Next visible again.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.R;

/**
 * @class Dialog for shows an image with two buttons
 * @brief Constructor of Dialog shows an image with two buttons
 */
public class MDialogImageTwobutton extends Dialog {

    // Title text view
    private TextView mTitle;

    // image
    private ImageView mImage;

    // Next button
    private Button mNext;

    /**
     * Decides in the Cancel handler whether Next is made visible again (false) or the dialog is
     * only dismissed (true).
     */
    private boolean IsPairing = false;

    public interface IMDialogImageTwoListener {
        void onClickOk();
        void onClickCancel();
    }

    private IMDialogImageTwoListener iListener;


    private Button mCancel;

    public MDialogImageTwobutton(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_twobtn);

        mTitle = (TextView) findViewById(R.id.dialog_image_title);
        mImage = (ImageView) findViewById(R.id.dialog_image);
        mNext = (Button) findViewById(R.id.dialog_image_ok);
        mCancel = (Button) findViewById(R.id.dialog_image_cancel);

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden rather than removed, so showing this same instance again leaves
                // it hidden until Cancel restores it.
                mNext.setVisibility(View.GONE);
                dismiss();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, so a null check guards the call.
                if (iListener != null) {
                    iListener.onClickCancel();
                }
                dismiss();

                // When not pairing, Next is made visible again so that a later show of this
                // instance has both buttons.
                if(!IsPairing) {
                    mNext.setVisibility(View.VISIBLE);
                } else {
                    dismiss();
                }
            }
        });

    }

    public MDialogImageTwobutton setTitle(String title) {
        mTitle.setText(title);
        return this;
    }


    public MDialogImageTwobutton setImage(int resourceId) {
        mImage.setImageResource(resourceId);
        return this;
    }
}

/*
 * Shows a full-screen confirm dialog with a title, description and OK/Cancel buttons, raised as a
 * system-level overlay window so it can appear outside an activity. It is set up through chained
 * setters. OK dismisses and then calls the optional callback, and Cancel only dismisses.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.R;

/*
 * Custom
 * OK, Cancel
 */
public class MDialogSystem extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private TextView mDescription;
    private Button mOK;
    private Button mCancel;
    /**
     * When false, the back key does nothing and the dialog closes only through its buttons.
     */
    private boolean mBackPress = true;
    private MDialogSystem.IMDialogSystemListener mOkCallback = null;

    public MDialogSystem(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        // Stretches the window to fill the screen. The layout draws its own box over the
        // transparent background.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Resizes the window when the soft keyboard opens instead of covering it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // From Android O the overlay type must be TYPE_APPLICATION_OVERLAY, and earlier versions
        // use TYPE_SYSTEM_ALERT. Either one needs the app to hold the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mDescription = (TextView) findViewById(R.id.dialog_common_description);
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);

        mOK.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    public MDialogSystem setOnClickOk(MDialogSystem.IMDialogSystemListener callback) {
        mOkCallback = callback;

        return this;
    }

    public MDialogSystem setTitle(String title) {
        mTitle.setText(title);

        return this;
    }

    public MDialogSystem setDescription(String description) {
        mDescription.setText(description);

        return this;
    }

    /**
     * Skipping super keeps the dialog open on back when setBackPress(false) was called.
     */
    @Override
    public void onBackPressed() {
        if (mBackPress) {
            super.onBackPressed();
        }
    }

    public MDialogSystem setCancelMsg(String msg) {
        mCancel.setText(msg);

        return this;
    }

    public MDialogSystem setOKMsg(String msg) {
        mOK.setText(msg);

        return this;
    }

    public MDialogSystem setBackPress(boolean backPress) {
        mBackPress = backPress;

        return this;
    }

    /**
     * OK dismisses before the callback runs, so the callback runs after the dialog has closed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.dialog_common_ok:
                dismiss();

                if (mOkCallback != null) {
                    mOkCallback.onClickOk();
                }
                break;
            case R.id.dialog_common_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by callers to react to OK. It is not called on Cancel or back.
     */
    public interface IMDialogSystemListener {
        void onClickOk();
    }
}

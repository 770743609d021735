/*
 * Builds a two-button confirmation dialog from the dialog_common layout. The setters return the
 * dialog, so callers can chain title, description, button labels and callbacks before show(). A
 * tap on either button closes the dialog and then runs the listener set for that button, if one is
 * set. The back key closes it only while back press is left enabled.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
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
public class MDialog extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private TextView mDescription;
    private Button mOK;
    private Button mCancel;
    /**
     * Starts true; setBackPress(false) makes onBackPressed ignore the back key, so only OK or
     * Cancel can close the dialog.
     */
    private boolean mBackPress = true;
    private MDialog.IMDialogListener mOkCallback = null;
    private MDialog.IMDialogListener mCancelCallback = null;

    /**
     * Full-screen dialog with a transparent background that resizes when the soft keyboard opens.
     * Same layout as MDialogSystem, but an ordinary window of its Activity.
     */
    public MDialog(Context context) {
        super(context);

        // Must come before setContentView, because Android rejects a window feature requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // These views exist only once the layout is set, so the lookups must follow
        // setContentView.
        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mDescription = (TextView) findViewById(R.id.dialog_common_description);
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);

        mOK.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    public MDialog setOnClickOk(MDialog.IMDialogListener callback) {
        mOkCallback = callback;

        return this;
    }

    /**
     * Cancel uses the same listener type; its onClickOk runs when Cancel is tapped.
     */
    public MDialog setOnClickCancel(MDialog.IMDialogListener callback) {
        mCancelCallback = callback;

        return this;
    }

    /**
     * A String argument picks this overload over Dialog's setTitle(CharSequence), which is what
     * lets it return the dialog for chaining.
     */
    public MDialog setTitle(String title) {
        mTitle.setText(title);

        return this;
    }

    /**
     * Shows the string in the dialog's own title view (the window title is hidden).
     */
    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public MDialog setDescription(String description) {
        mDescription.setText(description);

        return this;
    }

    @Override
    public void onBackPressed() {
        if (mBackPress) {
            super.onBackPressed();
        }
    }

    public MDialog setCancelMsg(String msg) {
        mCancel.setText(msg);

        return this;
    }

    public MDialog setOKMsg(String msg) {
        mOK.setText(msg);

        return this;
    }

    public MDialog setBackPress(boolean backPress) {
        mBackPress = backPress;

        return this;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback runs, so a callback that opens another
        // dialog does not have it closed by this dismiss.
        dismiss();

        int id = v.getId();
        // If the tapped button has no listener, the tap only closes the dialog.
        if (id == R.id.dialog_common_ok && mOkCallback != null) {
            mOkCallback.onClickOk();
        } else if (id == R.id.dialog_common_cancel && mCancelCallback != null) {
            mCancelCallback.onClickOk();
        }
    }

    /**
     * Both buttons use this single-method type.
     */
    public interface IMDialogListener {
        void onClickOk();
    }
}

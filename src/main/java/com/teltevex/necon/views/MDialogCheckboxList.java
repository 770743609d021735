/*
 * Shows a list of checkbox rows with OK and Cancel buttons, fed by a caller-supplied adapter.
 * Tapping a row toggles its checkbox and reports the row position; OK returns the adapter's item
 * list with its current checked states; Cancel and the back key report a cancel. A listener has to
 * be set with setOnClickOK before the user taps anything, because every path calls it directly.
 * setDismissWhenItemSelect turns a row tap into a one-shot choice that closes the dialog.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.ArrayList;

public class MDialogCheckboxList extends Dialog implements View.OnClickListener {
    private TextView mTitle;
    private ListView mListView;
    private IMDialogCheckboxListListener mSelectListCallback = null;

    /**
     * When true, a row tap closes the dialog right after reporting the position.
     */
    private boolean mDismissWhenItemSelect = false;

    private Button mCancel = null;
    private Button mOK = null;

    public interface IMDialogCheckboxListListener {
        void onClickItem(int selectPos);

        void onClickOk(ArrayList<MDialogCheckboxListItem> items);

        void onClickCancel();
    }

    public MDialogCheckboxList(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_checkbox_list);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(attrs);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mListView = (ListView) findViewById(R.id.dialog_common_list);
        // Single choice only governs the list's own row highlight; checked states are held in the
        // rows' checkboxes and their items.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSoundEffectsEnabled(false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // performClick toggles the checkbox and fires the adapter's checkbox listener,
                // which writes the new state into the item, so row taps and direct checkbox taps
                // update the model the same way.
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_item_checkbox);
                checkbox.performClick();
                mSelectListCallback.onClickItem(position);

                if (mDismissWhenItemSelect)
                    dismiss();
            }
        });

        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    public MDialogCheckboxList setOnClickOK(IMDialogCheckboxListListener cb) {
        mSelectListCallback = cb;
        return this;
    }

    public MDialogCheckboxList setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    public MDialogCheckboxList setOK(String strOK) {
        mOK.setText(strOK);
        return this;
    }

    public MDialogCheckboxList setCancel(String strCancel) {
        mCancel.setText(strCancel);
        return this;
    }

    public MDialogCheckboxList setAdapter(BaseAdapter mAdapter) {
        // invalidateViews forces every visible row to rebind with the new adapter.
        mListView.setAdapter(mAdapter);
        mListView.invalidateViews();
        return this;
    }

    public MDialogCheckboxList setDismissWhenItemSelect() {
        mDismissWhenItemSelect = true;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog before the listener runs.
        dismiss();

        int id = v.getId();
        if (id == R.id.dialog_common_ok) {
            try {
                // The cast requires an MDialogCheckboxListAdapter; a NullPointerException, as when
                // no adapter or no listener is set, is logged instead of propagating.
                MDialogCheckboxListAdapter adapter = (MDialogCheckboxListAdapter) mListView.getAdapter();
                // getItems returns the adapter's own list, so the caller receives the same item
                // objects that the checkbox taps changed.
                mSelectListCallback.onClickOk(adapter.getItems());
            } catch (NullPointerException e) {
                MLog.e("onClick Error !!!");
            }
        } else if (id == R.id.dialog_common_cancel) {
            mSelectListCallback.onClickCancel();
        }
    }

    @Override
    public void onBackPressed() {
        // super cancels the dialog when it is cancelable; the listener is then told about the
        // cancel.
        super.onBackPressed();

        mSelectListCallback.onClickCancel();
    }
}

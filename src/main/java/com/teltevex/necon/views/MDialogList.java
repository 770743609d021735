/*
 * Shows a list choice in a dialog that fills the window and has a transparent background. The
 * caller supplies an MDialogListAdapter and a selection listener through chained setters. Tapping
 * a row dismisses the dialog and reports the tapped view, its position and the row's item as a
 * String. The listener must be set before any row is tapped, because the click handler calls it
 * without a null check. The cancel button only dismisses the dialog.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.R;

/**
 * @class Dialog for easy list choice.
 * @brief Constructor of Dialog for easy list choice.
 */
public class MDialogList extends Dialog {

    // Title text view
    private TextView mTitle;

    // List view
    private ListView mListView;

    // Cancel button
    private Button mExit;

    // Select listener
    private IMDialogListListener mSelectListCallback = null;

    public interface IMDialogListListener {
        void onSelectedItem(View view, int position, String data);
    }

    public MDialogList(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_list);
        // Window attributes are changed and written back so the dialog fills the window in both
        // directions.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mExit = (Button) findViewById(R.id.dialog_common_cancel);
        // Cancel closes the dialog without notifying the selection listener.
        mExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        mListView = (ListView) findViewById(R.id.dialog_common_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter stays attached after dismiss, so the row's item can still be read
                // afterwards.
                dismiss();
                // The adapter's getItem must return a String, otherwise this cast throws
                // ClassCastException.
                String data = (String) parent.getItemAtPosition(position);
                mSelectListCallback.onSelectedItem(view, position, data);
            }
        });
    }//MDialogList

    public MDialogList setMSelectedListener(IMDialogListListener callback) {
        mSelectListCallback = callback;
        return this;
    }

    public MDialogList setTitle(String data) {
        mTitle.setText(data);
        return this;
    }

    /**
     * Accepts only MDialogListAdapter, and invalidateViews redraws the visible rows from it.
     */
    public MDialogList setAdapter(MDialogListAdapter adapter) {
        mListView.setAdapter(adapter);
        mListView.invalidateViews();
        return this;
    }

}//class MDialogList

package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.util.ArrayList;

/**
 * @class This is for selecting among many choices.
 * @brief TitleText, ListView, okButton. cancelButton.
 */
public class MDialogListYESNO extends Dialog implements View.OnClickListener {

    // Title
    private TextView mTitle;

    // list
    private ListView mListView;

    // OK button
    private Button mOK;

    //Cancel button
    private Button mCancel;

    // ok button click listener
    private IMDialogListYESNOListener mSelectListCallback = null;

    /**
     * Single-choice selection. It starts at 0, so OK without any tap reports the first row.
     */
    private int mSelectedIndex;

    // true once a row has been tapped in single-choice mode
    private boolean mItemTapped = false;

    /**
     * Positions checked in multiple-choice mode, rebuilt on every tap.
     */
    private ArrayList<Integer> mSelectedList;

    // if this value is set to true, when a item is selected, the dialog will be dismissed directly.
    private boolean mDismissWhenItemSelect = false;

    /**
     * onClickOk(int) fires in single mode and onClickOk(list) in multiple mode. Every method is
     * called without a null check, so setOnClickOK must be called before the dialog is used.
     */
    public interface IMDialogListYESNOListener {
        void onClickOk(int index);
        void onClickOk(ArrayList<Integer> indexList);
        void onClickCancel();
        void onClickItem(int i);
    }

    /**
     * @param context application context
     */
    public MDialogListYESNO(Context context) {
        super(context);// create dialog
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_list_yesno);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Screen height minus the navigation bar, e.g. 1920 - 144 = 1776 pixels.
        params.height = dm.heightPixels - getSoftMenuHeight(context);
        getWindow().setAttributes((WindowManager.LayoutParams) params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);



        // initial selection
        mSelectedIndex = 0;
        mSelectedList = new ArrayList<Integer>();

        // Title
        mTitle = (TextView) findViewById(R.id.dialog_common_title);

        // list
        mListView = (ListView) findViewById(R.id.dialog_common_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // create list for multiple selection a list
                if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    SparseBooleanArray sparseBooleanArray = mListView.getCheckedItemPositions();

                    // Loops over every adapter row, not just checked ones. SparseBooleanArray.get
                    // returns false for positions it does not hold.
                    int itemCount = mListView.getAdapter().getCount();
                    // Cleared first so unchecked rows drop out and the list matches the current
                    // checks.
                    mSelectedList.clear();
                    for(int i=0; i<itemCount;i++) {
                        if(sparseBooleanArray.get(i)) {
                            mSelectedList.add(i);
                        }
                    }
                } else {
                    // when the same item is selected in the single selection mode, the OK action is conducted.
                    if(mItemTapped && position == mSelectedIndex) {
                        // performClick runs onClick, which dismisses and calls onClickOk before
                        // onClickItem below.
                        mOK.performClick();
                    }
                    mSelectedIndex = position;
                    mItemTapped = true;
                }

                // Item click callback
                mSelectListCallback.onClickItem(position);

                // Auto exit the dialog when the item is selected
                if (mDismissWhenItemSelect) {
                    dismiss();
                }
            }
        });

        // mOK is assigned after the item listener is attached. The listener reads it only on a
        // tap, so it is set by then.
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
        mCancel = (Button) findViewById(R.id.dialog_common_cancel);
        mCancel.setOnClickListener(this);
    }

    /**
     * @param listener listener of ok buttons.
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setOnClickOK(IMDialogListYESNOListener listener) {
        mSelectListCallback = listener;
        return this;
    }

    // height of the navigation bar, or 0 if the resource is not found
    private int getSoftMenuHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the resource is absent, which gives a height of 0.
        int nNavigationBarHeightId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return nNavigationBarHeightId > 0 ? res.getDimensionPixelSize(nNavigationBarHeightId) : 0;
    }


    /**
     * @param title title
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setTitle(String title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * @param title title
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setOK(String title) {
        mOK.setText(title);
        return this;
    }

    /**
     * @param title title
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setCancel(String title) {
        mCancel.setText(title);
        return this;
    }

    /**
     * @param adapter base adapter for list view
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setAdapter(BaseAdapter adapter) {
        mListView.setAdapter(adapter);
        mListView.invalidateViews();

        return this;
    }

    /**
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setDismissWhenItemSelect() {
        mDismissWhenItemSelect = true;
        return this;
    }

    /**
     * @return MDialogListYESNO
     */
    public MDialogListYESNO setChoiceModeMultiple() {
        // onClick reads the choice mode when OK is pressed to pick the onClickOk overload, so this
        // must be called before the dialog is used.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        return this;
    }


    @Override
    public void onClick(View v) {

        // Dismiss comes first, so every callback runs with the dialog already closing.
        dismiss();

        int cid = v.getId();


        if (cid == R.id.dialog_common_ok) {
            if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                mSelectListCallback.onClickOk(mSelectedList);
            } else {
                mSelectListCallback.onClickOk(mSelectedIndex);
            }



        } else if (cid == R.id.dialog_common_cancel) {
            mSelectListCallback.onClickCancel();
        }
    }

    public void ok() {
        MLog.d("OKOKOKOKOK");
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel: the listener gets onClickCancel after the dialog is cancelled.
        super.onBackPressed();
        mSelectListCallback.onClickCancel();

    }


}//class MDialogListYESNO

/*
 * Shows a title-less dialog with a grid holding one image cell per entry of the integer array
 * given to the constructor, and the inner adapter uses each entry as an image resource ID. The
 * constructor stores that array, and both the adapter and the item click handler read it. Tapping
 * a cell reads the entry at that position and dismisses the dialog. The cancel button also just
 * dismisses. setAdapter can later replace the grid's adapter and returns the dialog for chaining.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.R;

/**
 * @class Dialog for Icon Gridbutton
 * @brief Constructor of Dialog for Icon Gridbutton
 */

public class MDialogGridbutton extends Dialog {

    private TextView mTitle;

    private GridView mGrid;

    private Button mOk;

    private Button mCancel;


    private IMDialogImageTbuttonListener mselecListcallback = null;

    /**
     * These defaults are overwritten by the constructor's argument before any view reads them.
     */
    private Integer[] mImageIds = {
            1,2,3,4,5,6,7
    };

    public interface IMDialogImageTbuttonListener {
        void onClickCancel();
    }


    public MDialogGridbutton(@NonNull Context context, Integer[] mImageIds) {
        super(context);

        // This must come before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_grid);

        context.getResources().getDisplayMetrics();

        // Views can be looked up only after setContentView has inflated the dialog layout.
        mTitle = (TextView) findViewById(R.id.dialog_image_twobtn_title);
        mGrid = (GridView) findViewById(R.id.dialog_image_twobtn_grid);
        mCancel = (Button) findViewById(R.id.dialog_image_twobtn_cancel);

        // Cancel closes the dialog without calling any listener.
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Only the reference is stored and the array is not copied, so later changes to the
        // caller's array show up in the grid when it next builds its cells.
        this.mImageIds = mImageIds;

        mGrid.setAdapter(new ImageAdapter(context, this.mImageIds));

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the constructor's array, so tapping the third cell
                // (position 2) reads the array's third entry. Any adapter passed to setAdapter
                // should therefore hold no more items than that array.
                int id_item = mImageIds[position];
                dismiss();
                new MDialogImageTwobutton(context);

                switch (id_item) {
                    case 1:
                        dismiss();
                        break;
                    case 2:
                        dismiss();
                        break;
                    case 3:
                        dismiss();
                        break;
                    case 4:
                        dismiss();
                        break;
                    case 5:
                        dismiss();

                        break;
                    case 6:
                        dismiss();
                        break;
                    case 7:
                        dismiss();
                        break;
                }
            }
        });
    }


    /**
     * Replaces the constructor's ImageAdapter and returns this dialog so calls can be chained.
     */
    public MDialogGridbutton setAdapter(BaseAdapter adapter) {
        mGrid.setAdapter(adapter);
        // Forces the visible cells to be rebuilt from the new adapter.
        mGrid.invalidateViews();



        return this;
    }

    /**
     * Adapter that turns each Integer in its array into one ImageView showing that resource.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;
        private Integer[] mImageList;

        public ImageAdapter(@NonNull Context c, Integer[] mImageIds) {
            context = c;
            mImageList = mImageIds;

        }

        @Override
        public int getCount() {
            return mImageList.length;
        }

        @Override
        public Object getItem(int position) {
            return mImageList[position];
        }

        @Override
        public long getItemId(int position) {
            // The row ID is just the position, so it matches the index into the array.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built on every call and convertView is ignored, so cells are
            // never recycled.
            ImageView iv = new ImageView(context);
            iv.setImageResource(mImageList[position]);

            return iv;
        }
    }


}

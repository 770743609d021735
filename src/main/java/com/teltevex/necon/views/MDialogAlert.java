/*
 * Shows a one-button alert that fills the window, with a title, description text and a frame that
 * callers can fill with extra layouts. Chained setters configure it before show; tapping OK runs
 * the optional listener and then dismisses.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltevex.necon.R;

public class MDialogAlert extends Dialog implements View.OnClickListener{
	private IMDialogAlertListener mOkCallback = null;
	private TextView mTitle;
    private FrameLayout mLayout;
	private TextView mDescription;
	private Button mOK = null;

	public interface IMDialogAlertListener {
		void onClickOk();
	}
	
	public MDialogAlert(Context context) {
		super(context);
		
        // Must run before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_onebtn);


		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
		// The dialog covers the whole window; the transparent background leaves only the layout's
		// own drawing visible.
		attrs.height = WindowManager.LayoutParams.MATCH_PARENT;

		getWindow().setAttributes(attrs);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		mTitle = (TextView) findViewById(R.id.dialog_common_title);
		// Host frame into which setAddLayout places caller-supplied views.
		mLayout = (FrameLayout) findViewById(R.id.dialog_common_description_layout_frame);
		mDescription = (TextView) findViewById(R.id.dialog_common_description);
		mOK = (Button) findViewById(R.id.dialog_common_ok);

		mOK.setOnClickListener(this);
	}
	
	public MDialogAlert setOnClickOk(IMDialogAlertListener okCb) {
		mOkCallback = okCb;
		return this;
	}


    /*
     * @param		명칭
     * @brief		다이얼로그 제목 설정
     * @return		MDialogAlert인스턴스
     * */
	public MDialogAlert setTitle(String title) {
		mTitle.setText(title);
		return this;
	}

	/*
     * @param		상수 ( Gravitiy, Relativelayout.text )
     * @brief		설명글의 위치 (정렬)
     * @return		MDialogAlert인스턴스
     * */
    public MDialogAlert setAlign(int alignType){
        // alignType goes straight to setGravity, so a Gravity constant such as Gravity.CENTER is
        // expected.
        mDescription.setGravity(alignType);
        return this;
    }

	public MDialogAlert setDescription(String description) {
		mDescription.setText(description);
		return this;
	}

    public MDialogAlert setAddLayout(FrameLayout addLayout){
        // Each call adds another child, so repeated calls stack views in the frame; a view that
        // already has a parent makes addView throw IllegalStateException.
        mLayout.addView(addLayout);
        return this;
    }

    public MDialogAlert setAddLayout(RelativeLayout addLayout){
        // Same as the FrameLayout overload, for RelativeLayout content.
        mLayout.addView(addLayout);
        return this;
    }

    public MDialogAlert setAddLayout(LinearLayout addLayout){
        // Same as the FrameLayout overload, for LinearLayout content.
        mLayout.addView(addLayout);
        return this;
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_common_ok) {
			// The listener is optional; it runs before dismiss, and the dialog closes either way.
			if(mOkCallback != null)
				mOkCallback.onClickOk();
			dismiss();
		}
	}
	// 실제 표시 여부를 보고함
	@Override
	public boolean isShowing(){
		return super.isShowing();
	}
}

/*
 * Full-screen dialog that pairs a two-option radio group with a list and OK/Cancel buttons, and
 * reports the chosen pair of indices to one listener. The constructor inflates the layout, checks
 * the first radio before attaching its listener, and wires every widget. Chained setters then fill
 * in the texts, the list adapter and an extra child view. Radio and list taps update
 * mSelectedRadioIndex and mSelectedIndex and report both through onClickItem. OK reports the same
 * pair through onClickOk, while Cancel and Back report onClickCancel.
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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltevex.necon.R;

public class MDialogRadioListYESNO extends	Dialog implements View.OnClickListener
{
	private TextView 			mTitle;
	private RadioGroup 			mRadioGroup;
	private RadioButton 		mRadioBtn1;
	private RadioButton 		mRadioBtn2;
	private FrameLayout 		mLayout;
	private ListView 			mListView;
	private Button 				mOK;
	private Button 				mCancel;
	
	/**
	 * When false, OK leaves the dialog open after onClickOk; the Cancel button closes it either
	 * way.
	 */
	private boolean				mDismiss = true;
	/**
	 * 0 for the first radio, 1 for the second; it starts at 0 because the constructor checks the
	 * first radio before the listener exists, so no change event sets it.
	 */
	private int					mSelectedRadioIndex = 0;
	/**
	 * Position of the last tapped list row; it stays 0 if no row is tapped, so OK then reports row
	 * 0.
	 */
	private int	  				mSelectedIndex = 0;
	
	private IMDialogRadioListYESNOListener mSelectListCallback = null;
	
	public interface IMDialogRadioListYESNOListener
	{
		public void onClickItem(int radioItem, int listItem);
		public void onClickOk(int radioItem, int listItem);
		public void onClickCancel();
	}
	
	public MDialogRadioListYESNO(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_common_radio_list_yesno);
		
		// Stretches the window over the whole screen; the transparent background leaves only the
		// layout's own drawing visible.
		WindowManager.LayoutParams params 	= getWindow().getAttributes();
		params.width 						= WindowManager.LayoutParams.MATCH_PARENT;
		params.height 						= WindowManager.LayoutParams.MATCH_PARENT;
		
		getWindow().setAttributes(params);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		mSelectedIndex = 0;
		
		mTitle 		= (TextView)findViewById(R.id.dialog_common_title);
		mRadioGroup 	= (RadioGroup)findViewById(R.id.dialog_common_radio);
		mRadioGroup.check(R.id.dialog_common_radio1);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				// Any checked id other than the first radio maps to 1, e.g. checking radio2 gives
				// index 1, which is reported together with the current list position.
				mSelectedRadioIndex = mRadioGroup.getCheckedRadioButtonId() == R.id.dialog_common_radio1 ? 0 : 1;

				if (mSelectListCallback != null)
					mSelectListCallback.onClickItem(mSelectedRadioIndex, mSelectedIndex);
			}
			
		});
		mRadioBtn1 	= (RadioButton)findViewById(R.id.dialog_common_radio1);
		mRadioBtn2 	= (RadioButton)findViewById(R.id.dialog_common_radio2);
		mLayout 	= (FrameLayout)findViewById(R.id.dialog_common_layout);
		mListView 	= (ListView)findViewById(R.id.dialog_common_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Stores the adapter position so that later radio changes and OK report the same
				// row.
				mSelectedIndex = position;
				
				if (mSelectListCallback != null)
					mSelectListCallback.onClickItem(mSelectedRadioIndex, mSelectedIndex);
			}
		});
		
		mOK 		= (Button)findViewById(R.id.dialog_common_ok);
		mOK.setOnClickListener(this);
		mCancel 	= (Button)findViewById(R.id.dialog_common_cancel);
		mCancel.setOnClickListener(this);
	}
	
	/**
	 * One listener receives all three callbacks, not just OK; passing null silences them, since
	 * each call is null-checked.
	 */
	public MDialogRadioListYESNO setOnClickOK(IMDialogRadioListYESNOListener listener)
	{
		mSelectListCallback = listener;
		
		return this;
	}
	
	public MDialogRadioListYESNO setRadioText(String radio1, String radio2)
	{
		mRadioBtn1.setText(radio1);
		mRadioBtn2.setText(radio2);
		
		return this;
	}
	
	/**
	 * Sets both buttons so exactly one ends up checked; the group's change listener then updates
	 * mSelectedRadioIndex and may fire onClickItem if a listener is already set.
	 */
	public MDialogRadioListYESNO setRadio1ButtonCheckd(boolean checked)
	{
		mRadioBtn1.setChecked(checked);
		mRadioBtn2.setChecked(!checked);
		
		return this;
	}
	
	public MDialogRadioListYESNO setRadio2ButtonCheckd(boolean checked)
	{
		mRadioBtn1.setChecked(!checked);
		mRadioBtn2.setChecked(checked);
		
		return this;
	}
	
	public MDialogRadioListYESNO setTitle(String title)
	{
		mTitle.setText(title);
		
		return this;
	}
	
	public MDialogRadioListYESNO setOK(String ok)
	{
		mOK.setText(ok);
		
		return this;
	}
	
	public MDialogRadioListYESNO setCancel(String cancel)
	{
		mCancel.setText(cancel);
		
		return this;
	}
	
	public MDialogRadioListYESNO setAdapter(BaseAdapter adapter)
	{
		mListView.setAdapter(adapter);
		// Forces the rows already on screen to redraw against the new adapter.
		mListView.invalidateViews();
				
		return this;
	}
	
	public MDialogRadioListYESNO setView(View v)
	{
		// Each call adds another child to the frame; views added earlier stay in place.
		mLayout.addView(v);
		
		return this;
	}
	
	public MDialogRadioListYESNO setDismiss(boolean dismiss)
	{
		mDismiss = dismiss;
		
		return this;
	}
	
	public boolean getDismiss()
	{
		return mDismiss;
	}
	
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.dialog_common_ok)
		{
			// Notifies before the optional dismiss, so the listener runs while the dialog is still
			// showing.
			if (mSelectListCallback != null)
				mSelectListCallback.onClickOk(mSelectedRadioIndex, mSelectedIndex);
			
			if (mDismiss == true)
				dismiss();
		}
		else if (id == R.id.dialog_common_cancel)
		{
			// Cancel closes first and then notifies, the reverse of the OK order.
			dismiss();
			if (mSelectListCallback != null)
				mSelectListCallback.onClickCancel();
		}
	}

	@Override
	public void onBackPressed() {
		// super closes the dialog when it is cancelable; then onClickCancel fires as it does for
		// the Cancel button.
		super.onBackPressed();

		if (mSelectListCallback != null)
			mSelectListCallback.onClickCancel();
	}
}

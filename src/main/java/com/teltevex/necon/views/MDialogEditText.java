/*
 * Full-screen dialog with a title, a description and one text field; it raises the soft keyboard
 * when created and returns the typed text to a listener. OK and an Enter key press both hide the
 * keyboard, close the dialog and report the text, while Cancel hides and closes without reporting.
 * The setters return this so they can be chained before show.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevex.necon.R;

public class MDialogEditText extends Dialog implements View.OnClickListener {

	private InputMethodManager mKeyboard; // for get Android System's Keyboard

	private TextView mTitle;
	private TextView mDescription;
	private EditText mEditText;

	private Button mOK;
	private Button mCancel;

	public interface IMDialogEditTextListener {

		void onClickOk(String data);
	}

	// ==========================
	// Callback
	// ==========================
	private IMDialogEditTextListener mOkCallback = null;

	public MDialogEditText(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_common_edittext);

		// Full screen
		getWindow().getAttributes().windowAnimations = R.style.MDialog;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Resizes the window when the keyboard appears so the field and buttons stay visible above
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// ...... Title
		mTitle = (TextView) findViewById(R.id.dialog_common_title);

		// ...... EditText
		mEditText = (EditText) findViewById(R.id.dialog_common_edittext);
		// Gives the field focus so the forced keyboard types into it.
		mEditText.requestFocus();
		mEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter acts, so one press reports once; returning true
				// consumes it so no newline is inserted, and other keys return false so the field
				// handles them normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					// mKeyboard is assigned at the end of the constructor, before any key event
					// can arrive. Hiding from the window undoes the forced show.
					mKeyboard.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					dismiss();
					if (mOkCallback != null) {
						mOkCallback.onClickOk(mEditText.getText().toString()); // Return
																				// text
					}
					return true;
				}
				return false;
			}
		});

		// ..... Description
		mDescription = (TextView) findViewById(R.id.dialog_common_description);

		// ...... Button
		mOK = (Button) findViewById(R.id.dialog_common_ok);
		mCancel = (Button) findViewById(R.id.dialog_common_cancel);
		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		// Automatically pull down Keyboard
		mKeyboard = (InputMethodManager) getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard up on creation. Every close path hides it again.
		mKeyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	// ==========================
	// Setting
	// ==========================
	public MDialogEditText setOnClickOk(IMDialogEditTextListener listener) {
		mOkCallback = listener;

		return this;
	}

	public MDialogEditText setTitle(String title) {
		mTitle.setText(title);

		return this;
	}

	public MDialogEditText setDescription(String description) {
		mDescription.setText(description);
		return this;
	}

	public MDialogEditText setHint(String hint) {
		mEditText.setHint(hint);

		return this;
	}

	/**
	 * Moves the cursor to the end of the new text so further typing appends to it.
	 */
	public MDialogEditText setText(String text) {
		mEditText.setText(text);

		mEditText.setSelection(mEditText.getText().length());

		return this;
	}

	/**
	 * Allows digits and one decimal point; without the signed flag, the keyboard offers no minus
	 * sign.
	 */
	public MDialogEditText setNumberPad() {
		mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		return this;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Hides the keyboard, closes, then reports the field's current text.
		if (id == R.id.dialog_common_ok) {
			mKeyboard.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			dismiss();

			// Get text
			if (mOkCallback != null) {
				mOkCallback.onClickOk(mEditText.getText().toString()); // Return
																		// text
			}
		} else if (id == R.id.dialog_common_cancel) {
			mKeyboard.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			dismiss();
		}
	}
}

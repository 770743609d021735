/*
 * Builds a full-width dialog for entering a network name, choosing a security type and, for any
 * type other than the "none" entry, a password. The constructor wires every view, hides the
 * password row, fills a default three-entry security menu and raises the soft keyboard on the name
 * field. Chained setters adjust title, hint, starting name and menu before the dialog is shown.
 * Tapping the security button opens an MDialogList built from the current menu; the pick relabels
 * the button and shows or hides the password row. OK passes the name, that label and the password
 * to the listener.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltevex.necon.R;

import java.util.ArrayList;

public class MDialogAddNetwork extends Dialog implements View.OnClickListener {
	private IMDialogAddNetworkListener mOkCallback = null;
	private TextView mTitle;
	private EditText mSSID;
	private Context mContext;
	private Button mOK = null;
	private Button mCancel = null;
	/**
	 * Entries offered by the security picker; setMenu replaces the whole list, and the picker
	 * reads it each time the security button is tapped.
	 */
	private ArrayList<String> mMenu = null;
	private ScrollView mScroll = null;
	private InputMethodManager mKeyboard;
	private TextView mPasswordTV = null;
	private EditText mPasswordET = null;
	private Button mSecurityBtn = null;

	public interface IMDialogAddNetworkListener {
		/**
		 * prompt is the security button's label text, not a menu index.
		 */
		void onAddNetworkOk(String ssid, String prompt, String password);
	}

	public MDialogAddNetwork(Context context) {
		super(context);

		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_add_network_necon);

		mContext = context;

		// Full width but only as tall as its content; the transparent background removes the
		// default dialog frame so only the layout's own drawing shows.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
		attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;

		getWindow().setAttributes(attrs);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The window shrinks when the keyboard opens, so the fields stay reachable inside mScroll.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mTitle = (TextView) findViewById(R.id.dialog_common_title);

		mScroll = (ScrollView) findViewById(R.id.dialog_common_scroll);

		mSSID = (EditText) findViewById(R.id.dialog_common_ssid);
		// Returning true for Enter's down event consumes it before the field's own key handling;
		// up events and all other keys pass through.
		mSSID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				} else {
					return false;
				}
			}
		});

		mSecurityBtn = (Button) findViewById(R.id.dialog_common_security_btn);
		mSecurityBtn.setOnClickListener(this);

		mPasswordTV = (TextView) findViewById(R.id.dialog_common_password_tv);
		// The password row stays hidden until a non-"none" security type is picked.
		mPasswordTV.setVisibility(View.GONE);

		mPasswordET = (EditText) findViewById(R.id.dialog_common_password_et);
		mPasswordET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				} else {
					return false;
				}
			}
		});
		mPasswordET.setVisibility(View.GONE);

		mOK = (Button) findViewById(R.id.dialog_common_ok);
		mCancel = (Button) findViewById(R.id.dialog_common_cancel);

		mOK.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mMenu = new ArrayList<String>();

		// The first entry is matched by text later to hide the password row; the other two entries
		// show it.
		mMenu.add(mContext.getString(R.string.none));
		mMenu.add("WEB");
		mMenu.add("WPA/WPA2 PSK");

		mSSID.requestFocus(); // 처음 시작시 EditText에 focus주기
		mKeyboard = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up. OK and Cancel hide it again.
		mKeyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // 키보드 자판 보여주기
	}

	public MDialogAddNetwork setOnAddNetworkOk(IMDialogAddNetworkListener okCb) {
		mOkCallback = okCb;
		return this;
	}

	public MDialogAddNetwork setTitle(String title) {
		mTitle.setText(title);
		return this;
	}

	public MDialogAddNetwork setHint(String hint) {
		mSSID.setHint(hint);
		return this;
	}

	public MDialogAddNetwork setText(String inputText) {
		mSSID.setText(inputText);
		// Moves the caret to the end of the new text, e.g. "home" leaves it at index 4.
		mSSID.setSelection(mSSID.getText().length());
		return this;
	}

	public MDialogAddNetwork setMenu(ArrayList<String> menu) {
		// Keeps the caller's list object, so later changes to that list appear the next time the
		// picker opens.
		mMenu = menu;
		return this;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_common_security_btn) {
			String title = mContext.getString(R.string.security);
			// A new adapter is built on every tap, so the picker always reflects the current
			// mMenu.
			MDialogListAdapter adapter = new MDialogListAdapter(mContext, mMenu);

			new MDialogList(mContext)
					.setTitle(title)
					.setAdapter(adapter)
					.setMSelectedListener(
							new MDialogList.IMDialogListListener() {
								@Override
								public void onSelectedItem(View view,
										int position, String s) {
									// The label is read from the tapped row's view rather than
									// from mMenu by position.
									TextView tv = (TextView) view
											.findViewById(R.id.dialog_common_list_item_text);
									String prompt = tv.getText().toString();

									// Any label other than the localized "none" string, including
									// entries from a custom menu, shows the password row; hiding
									// the row does not clear text already typed.
									if (prompt.equals(mContext
											.getString(R.string.none))) {
										mPasswordTV.setVisibility(View.GONE);
										mPasswordET.setVisibility(View.GONE);
									} else {
										mPasswordTV.setVisibility(View.VISIBLE);
										mPasswordET.setVisibility(View.VISIBLE);
									}

									// This label is what OK later sends as the prompt.
									mSecurityBtn.setText(prompt);

									// Posting delays the scroll until after layout has measured
									// the newly shown password row, so FOCUS_DOWN reaches the true
									// bottom.
									mScroll.post(new Runnable() {
										@Override
										public void run() {
											mScroll.fullScroll(View.FOCUS_DOWN);
										}
									});
								}
							}).show();
		} else if (id == R.id.dialog_common_ok) {
			mKeyboard.hideSoftInputFromWindow(mSSID.getWindowToken(), 0); // 키보드
																				// 자판
																				// 없애기
			dismiss();
			mOkCallback.onAddNetworkOk(mSSID.getText().toString(),
					mSecurityBtn.getText().toString(), mPasswordET.getText()
							.toString());
		} else if (id == R.id.dialog_common_cancel) {
			// Cancel only hides the keyboard and closes the dialog; the listener is not called.
			mKeyboard.hideSoftInputFromWindow(mSSID.getWindowToken(), 0); // 키보드
																				// 자판
																				// 없애기
			dismiss();
		}
	}
}

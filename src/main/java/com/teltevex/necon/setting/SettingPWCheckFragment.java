/*
 * First page of the password change. It compares the typed text with the "pw" preference and, on a
 * match, asks the host activity to show the next page.
 */
package com.teltevex.necon.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class SettingPWCheckFragment extends AbstractFragment {

	private EditText mPassword;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.setting_account_pw_check, container, false);

		mPassword = (EditText) v.findViewById(R.id.setting_account_check_pw_et);
		
		Button button = (Button) v.findViewById(R.id.setting_account_check_pw_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPassword();
			}
		});
		
		return v;
	}

	
	private void checkPassword() 
	{
		// Uses plain string equality with the stored value. The cast means this fragment works
		// only inside SettingPWChangeActivity, and a mismatch shows the password_expression alert
		// without clearing the field.
		if ( mPassword.getText().toString().equals(app().prefs().get("pw"))) ((SettingPWChangeActivity)getActivity()).moveNext();
		else app().showAlert(getActivity(), R.string.alert, R.string.password_expression);
	}
	
}

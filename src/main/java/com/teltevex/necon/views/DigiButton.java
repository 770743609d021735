/*
 * Plain Button that also carries a checked flag. The flag is only stored and read back; nothing
 * here changes drawing or state with it.
 */
package com.teltevex.necon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class DigiButton extends Button {

	private boolean isChecked = false;

	public DigiButton(Context context, AttributeSet att){
		super(context, att);
	}
	
	public boolean getChecked(){
		return isChecked;
	}
	
	public void setChecked(boolean isChecked){
		this.isChecked = isChecked;
	}
}

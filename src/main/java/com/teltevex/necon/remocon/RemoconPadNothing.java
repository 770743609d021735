/*
 * Placeholder remote pad with one add button that asks the MainRemocon host to toggle its drawer.
 * It loads the shared scrolling button frame and fills it with that button. The host is kept in a
 * static field, so whichever newInstance(parent) call ran last supplies the host to every
 * instance, including instances made with newInstance().
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.teltevex.necon.R;
import com.teltevex.necon.main.MainRemocon;

public class RemoconPadNothing extends RemoconPad{
	public static final String NO_DEVICE = "no device";
	private static MainRemocon mParent;
	public RemoconPadNothing() {
		super();
	}
	
	public static RemoconPadNothing newInstance(MainRemocon parent) {
		mParent = parent;
		return new RemoconPadNothing();
	}
	
	public static RemoconPadNothing newInstance() {
		return new RemoconPadNothing();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		mRootView = inflater.inflate(R.layout.remocon_buttons, container, false);
		mScrollView = (ScrollView) mRootView.findViewById(R.id.remocon_buttons_scrollview);
		
		// Inflated with mScrollView as parent only for its layout params (attach false), then
		// added explicitly below, because a ScrollView may hold just one direct child.
		mButtons =(LinearLayout)inflater.inflate(R.layout.remocon_nothing, mScrollView, false);
		
		mScrollView.addView(mButtons);
		
		Button mAddButton = (Button) mButtons.findViewById(R.id.remocon_btn_add);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mParent != null){
					mParent.toggleDrawerLayout();
				}
			}
		});
		
		return mRootView;
	}

	

	
	
	
}

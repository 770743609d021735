/*
 * Shows the final result of registration. It reads the install result code from the host
 * NeconRegistAP0Activity and fills a title and description chosen for that code, with an extra
 * image only for success. The result is read both on resume and each time the page becomes
 * visible. Because the earlier page stores the result just before jumping here, the visibility
 * call picks up a value the resume call may have missed. The single button completes the wizard.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class NeconRegistAP7Finish extends AbstractFragment implements View.OnClickListener{
	private TextView mTitle;
	private TextView mDesc;
	private ImageView mImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		View root = inflater.inflate(R.layout.necon_regist_ap_7_result, container, false);		
		((Button)(root.findViewById(R.id.necon_regist_ap_7_next))).setOnClickListener(this);
		mTitle = (TextView)(root.findViewById(R.id.necon_regist_ap_7_title));
		mDesc = (TextView)(root.findViewById(R.id.necon_regist_ap_7_desc));
		mImage = (ImageView)(root.findViewById(R.id.necon_regist_ap_7_image));
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.necon_regist_ap_7_next:
			((NeconRegistAP0Activity)getActivity()).completeStep();
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This can run while the page is only preloaded in the pager, before any result is stored;
		// the default code then leaves both texts empty.
		showResult(((NeconRegistAP0Activity)getActivity()).getInstallResult());
	}
	
	/**
	 * Maps each NeconRegistAP0Activity result code to its string pair. A code with no case, such
	 * as 0 before a result is set, yields empty title and description.
	 */
	private void showResult(int mode){
		String title="";
		String desc="";
		switch(mode){
		case NeconRegistAP0Activity.INSTALL_RESULT_AP_CONNECT_FAIL:
			title = getString(R.string.necon_install_result_red);
			desc = getString(R.string.necon_install_result_red_desc);
			break;
		case NeconRegistAP0Activity.INSTALL_RESULT_UPNP:
			title = getString(R.string.necon_install_result_orange);
			desc = getString(R.string.necon_install_result_orange_desc);
			break; 
		case NeconRegistAP0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL:
			title = getString(R.string.necon_install_result_yellow);
			desc = getString(R.string.necon_install_result_yellow_desc);
			break;
		case NeconRegistAP0Activity.INSTALL_RESULT_REGISTERED:
			title = getString(R.string.necon_install_result_sky);
			desc = getString(R.string.necon_install_result_sky_desc);
			break;
		case NeconRegistAP0Activity.INSTALL_RESULT_LOCAL:
			title = getString(R.string.necon_install_result_blue);
			desc = getString(R.string.necon_install_result_blue_desc);
			break;
		case NeconRegistAP0Activity.INSTALL_RESULT_SUCCESS:
			title = getString(R.string.necon_install_result_green);
			desc = getString(R.string.necon_install_result_green_desc);
			// Only the success case touches the image, and no branch hides it again, so once shown
			// it stays visible for this fragment's lifetime.
			mImage.setVisibility(View.VISIBLE);
			break;
		}
		mTitle.setText(title);
		mDesc.setText(desc);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible is false until the view is attached, so early hints do not touch the views.
		if (this.isVisible()){
			if(isVisibleToUser){
				// These two log calls only mark entering and leaving the page.
				MLog.d("진입!!!!");
				showResult(((NeconRegistAP0Activity)getActivity()).getInstallResult());
			}else{
				MLog.d("탈출!!!!");
			}
		}
	}
}

/*
 * Shows the router IP and the web, RTSP and media ports held by IPCamRegistManual0Activity so the
 * user can confirm them before going on. The text is filled by init, which runs only from
 * setUserVisibleHint when the page becomes visible, so it reflects the values stored when the user
 * arrives. Yes advances the wizard and No goes back a step. The two help buttons open
 * SettingWebViewActivity with a support-page request.
 */
package com.teltevex.necon.ipcam;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingWebViewActivity;

import java.util.Locale;

public class IPCamRegistManual3CheckInfo extends AbstractFragment implements OnClickListener {	
	
	private TextView mDesc;
	private TextView mIP;
	private TextView mPortWeb;
	private TextView mPortRTSP;
	private TextView mPortMedia;
	private TextView mNecon;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.ipcam_regist_manual_3_check_info, container, false);
		
		mDesc = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_desc);
		mNecon = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_necon);
		mIP = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_ip);
		mPortWeb = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_web);
		mPortRTSP = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_rtsp);
		mPortMedia = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_media);
		
		Button button = (Button) root.findViewById(R.id.ipcam_regist_manual_3_ip_btn);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.ipcam_regist_manual_3_port_btn);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.ipcam_regist_manual_3_no);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.ipcam_regist_manual_3_no);
		button.setOnClickListener(this);
		button = (Button) root.findViewById(R.id.ipcam_regist_manual_3_yes);
		button.setOnClickListener(this);

		return root;
	}

	/**
	 * Shows the router address and ports to be configured.
	 */
	private void init() {
		// Fills the labels each time the page is shown, not once in onCreateView.
		mDesc.setText(Html.fromHtml(getString(R.string.necon_manual_install_info_msg)));
		mNecon.setText("[" + getString(R.string.neconcam) + "]");
		
		// The host must be IPCamRegistManual0Activity; a value that was never set is null and
		// appears as the text "null" in the lines below.
		String ip = ((IPCamRegistManual0Activity)getActivity()).getRouterIP();
		String webPort = ((IPCamRegistManual0Activity)getActivity()).getExternalPortWeb();
		String rtspPort = ((IPCamRegistManual0Activity)getActivity()).getExternalPortRTSP();
		String mediaPort = ((IPCamRegistManual0Activity)getActivity()).getExternalPortMedia();
		
		mIP.setText("- "+ getString(R.string.necon_manual_install_ip_address) +" : "+ip);
		mPortWeb.setText("- "+ getString(R.string.neconcam_manual_install_port_con2) +" : "+webPort);
		mPortRTSP.setText("- "+ getString(R.string.neconcam_manual_install_port_vid2) +" : "+rtspPort);
		mPortMedia.setText("- "+ getString(R.string.neconcam_manual_install_port_sound2) +" : "+mediaPort);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipcam_regist_manual_3_no:
			((IPCamRegistManual0Activity) getActivity()).setPrevStep();
			break;
		case R.id.ipcam_regist_manual_3_yes:
			((IPCamRegistManual0Activity) getActivity()).setNextStep();
			break;
		case R.id.ipcam_regist_manual_3_ip_btn:
			{
				Intent intent = new Intent(getActivity(), SettingWebViewActivity.class);
				// The extras give SettingWebViewActivity a title, URL, method and parameter
				// string; num=1 here and num=2 for the port page select the topic.
				intent.putExtra("TITLE", "Internal IP");
				intent.putExtra("URL", app().serverURL()+"get_support.php");
				intent.putExtra("Method", "POST");
				// The lang value is the default locale's language code, for example "en".
				intent.putExtra("Params", "type=2&num=1"+"&lang="+Locale.getDefault().getLanguage());
				startActivity(intent);
			}
			break;
		case R.id.ipcam_regist_manual_3_port_btn:
			{
				Intent intent = new Intent(getActivity(), SettingWebViewActivity.class);
				intent.putExtra("TITLE", "Port");
				intent.putExtra("URL", app().serverURL()+"get_support.php");
				intent.putExtra("Method", "POST");
				intent.putExtra("Params", "type=2&num=2"+"&lang="+Locale.getDefault().getLanguage());
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// init touches the views, so it runs only once the view is showing and the page becomes
		// visible.
		if (isVisible()) {
			if (isVisibleToUser) {
				init();
			}
		}
	}
}

/*
 * Builds a settings row that shows the camera's installed firmware version next to the latest
 * available one. The constructor stores the listener before inflating, so the click handler set up
 * in initViews can reach it. When the installed version is older, tapping the latest-version text
 * calls the listener's onClick. Otherwise the latest-version row is hidden and a separate text
 * view is shown in its place.
 */
package com.teltevex.necon.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCam;

public class SettingVersionInfoCam extends LinearLayout {
    private LinearLayout mCamLatestLayout;
    private ImageView mCamModelImage;
    private TextView mCamCurrentVersion;
    private TextView mCamLatestVersionTV;
    private TextView mCamTheLatestVersion;
    private ISettingVersionInfoCamListener mListener;

    /**
     * res_type must not be null, because initViews calls equals on it. The listener may be null.
     */
    public SettingVersionInfoCam(Context context,String res_type,String cam_version,String latest_cam_version, ISettingVersionInfoCamListener listener) {
        super(context);
        mListener = listener;
        initViews(context, res_type,cam_version,latest_cam_version);
    }
    
    @SuppressLint("NewApi")
	private void initViews(Context context,String res_type,String cam_version,String latest_cam_version) {
        LayoutInflater.from(context).inflate(R.layout.setting_version_info_neconcam,this);

        mCamModelImage = (ImageView) findViewById(R.id.setting_version_cam_img);
        // Only the value "2" swaps the model icon. Any other value keeps the image the layout
        // defines.
        if (res_type.equals("2")) {
        	mCamModelImage.setImageResource(R.drawable.sa_icon_everyxcam);
        }
        
        mCamCurrentVersion = (TextView) findViewById(R.id.setting_version_cam_current);
        mCamCurrentVersion.setText(cam_version);
        
        mCamLatestLayout = (LinearLayout) findViewById(R.id.setting_version_cam_latest);
        mCamLatestVersionTV = (TextView) findViewById(R.id.setting_version_cam_latest_tv);
        mCamLatestVersionTV.setText(latest_cam_version);
        mCamTheLatestVersion = (TextView) findViewById(R.id.setting_version_cam_the_latest);
        
        // An older installed version makes the latest version a clickable, underlined link
        if (IPCam.compareVersion(cam_version, latest_cam_version) < 0) {
        	// Dot-separated numeric components are compared as numbers, so "1.10" sorts after
        	// "1.9".
        	mCamLatestVersionTV.setPaintFlags(mCamLatestVersionTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        	mCamLatestVersionTV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a null listener the tap does nothing, and the link still looks
					// clickable.
					if (mListener != null) {
						mListener.onClick();
					}
				}
			});
        }
        else{
        	// An equal or newer installed version removes the whole latest-version row and reveals
        	// the other text view instead.
        	mCamLatestLayout.setVisibility(View.GONE);
        	mCamTheLatestVersion.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Callback for the owner of this row, run when the user taps the newer version.
     */
    interface ISettingVersionInfoCamListener {
        public void onClick();
    }
}

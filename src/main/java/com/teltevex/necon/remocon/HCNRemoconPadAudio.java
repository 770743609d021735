/*
 * Shows a ten-button audio remote. onCreate lists the button ids, and onCreateView inflates the
 * layout through the shared onSetButtonsView helper, dims each listed button and attaches a
 * listener to each. Every listener sends its own fixed IR string through wrapIR and the app's JNI
 * bridge, and no state is kept between presses.
 */
package com.teltevex.necon.remocon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.R;

public class HCNRemoconPadAudio extends RemoconPad {
	/**
	 * Puts the remote id, name and device id into the arguments Bundle under RID, NAME and RDID,
	 * which Android keeps when the fragment is recreated. The overload below also adds SID.
	 */
	public static HCNRemoconPadAudio newInstance(int rid, String RName, int RDID){
		HCNRemoconPadAudio fragment = new HCNRemoconPadAudio();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", RName);
		args.putInt("RDID", RDID);
		fragment.setArguments(args);
		return fragment;
	}
	public static HCNRemoconPadAudio newInstance(int rid, String RName, int RDID, String SID){
		HCNRemoconPadAudio fragment = new HCNRemoconPadAudio();
		Bundle args = new Bundle();
		args.putInt("RID", rid);
		args.putString("NAME", RName);
		args.putInt("RDID", RDID);
		args.putString("SID", SID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Ten ids in button order. onCreateView walks this array to dim the buttons, so it has to
		// be set here, before the view is built.
		BUTTONS = new int[]{ 
				R.id.remocon_audio_button_1,
				R.id.remocon_audio_button_2,
				R.id.remocon_audio_button_3,
				R.id.remocon_audio_button_4,
				R.id.remocon_audio_button_5,
				R.id.remocon_audio_button_6,
				R.id.remocon_audio_button_7,
				R.id.remocon_audio_button_8,
				R.id.remocon_audio_button_9,
				R.id.remocon_audio_button_10
		};


	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The lines below read mRootView, so they rely on this helper to inflate
		// hcn_lock_audio_remocon into it.
		onSetButtonsView(inflater, container, savedInstanceState, R.layout.hcn_lock_audio_remocon);

		// Each listed view is cast to Button, so every id in BUTTONS must name a Button in this
		// layout or the cast throws.
		for(int i = 0; i<BUTTONS.length;i++){
			((Button)(mRootView.findViewById(BUTTONS[i]))).setAlpha(.5f);
		}

		// A press transmits one fixed signal string; nothing on screen changes and no setting is
		// saved.
		mRootView.findViewById(R.id.remocon_audio_button_1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410868005e01c8000f01cf000f00e8002f02a1001e01cf001e00e8000fa3bf000f00000036012232222425122526012232222425122526012232222425122527";
				// The string goes through wrapIR first, the result is passed to the JNI iR call,
				// and app().send transmits what that call returns.
				app().send(app().neconJNI().iR(wrapIR(str)));
			}

		});

		mRootView.findViewById(R.id.remocon_audio_button_2).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Same pattern as button 1, with this button's own string; only the string differs
				// between listeners.
				String str ="410770005e01c8000f01cf000f00e8002000e8001e01ce000fa2d8000f0000003c012213224222222422250122132242222224222501221322422222242226";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_3).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410770005e01c8000f01ce000f00e7002f02a0001e01ce001ea3c0001e00000036012232242222224225012232242222224225012232242222224226";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_4).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410868005e01c8000f01cf000f00e8002f02a1001e01ce001e00e8001ea3bf001e00000036012232242222222516012232242222222516012232242222222517";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_5).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410870005e01c7000f01ce000f00e8002f02a0001e01ce001e00e8000fa2d9000f000000330122322224224514601223222242245146012232222422451470";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_6).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410768005e01c8000f01cf000f00e8002000e8001e01cf000fa2d8000f000000390122132222422243125012213222242224312501221322224222431260";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_7).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410768005e01c8000f01cf000f00e8002000e8001e01cf000fa3bf000f00000024012213222242243135012213222242243136";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_8).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410768005e01c8000f01cf000f00e8002000e8001e01cf001ea3bf001e000000390122132222422242225012213222242224222501221322224222422260";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_9).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410770005e01c7000f01ce000f00e8002000e8001e01cf001ea3bf001e000000390122132222422231225012213222242223122501221322224222312260";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});

		mRootView.findViewById(R.id.remocon_audio_button_10).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				String str ="410770005e01c8000f01cf000f00e8002f02a0001e01cf000fa2d8000f000000390122322224222422225012232222422242222501223222242224222260";
				app().send(app().neconJNI().iR(wrapIR(str)));
			}
		});
		// Returns the view the helper inflated, now with all ten listeners attached.
		return mRootView;
	}
}

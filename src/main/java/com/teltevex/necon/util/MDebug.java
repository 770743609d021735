/*
 * Shows a debug dialog with three actions: choose the server code (0, 1 or 2, stored under
 * "debug_server_url"), open ConnectDialog, or flip the "debug_mark" preference. The title shows
 * the current server mode read from preferences. Changing the server or flipping the mark saves
 * the preference and then calls appReStart. appReStart schedules IntroActivity through
 * AlarmManager, finishes the activity and kills the process, so the new process reads the saved
 * settings.
 */
package com.teltevex.necon.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.conn.ConnectDialog;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.util.ArrayList;

/**
 * 디버그 모드 선택하는 다이얼로그
 */
public class MDebug extends Dialog {

	/**
	 * Must be an Activity, because appReStart casts it to one.
	 */
	private Context mContext;
	private ListView mListView;
	/**
	 * Read once when the dialog is built; item 2 saves its negation.
	 */
	private boolean debugMark;

	/**
	 * 생성자
	 * @param context 부모 컨텍스트
	 */
	public MDebug(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_list);

		// Full-screen window with a transparent background, so the layout draws its own frame.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Stored as a string; parseInt throws NumberFormatException if the value is not a number.
		String sSmode = ApplicationClass.getInstance().prefs().get("debug_server_url", "0");
		String sServerMode = "";
		switch (Integer.parseInt(sSmode)) {
			case 0: sServerMode = " [ 개발 ]"; break;
			case 1: sServerMode = " [ 테스트 ]"; break;
			case 2: sServerMode = " [ 상용 ]"; break;
			// Any other number is shown as it is.
			default: sServerMode = sSmode; break;
		}
		((TextView) findViewById(R.id.dialog_common_title)).setText(mContext.getString(R.string.necon_debug) + sServerMode);
		((Button) findViewById(R.id.dialog_common_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		debugMark = ApplicationClass.getInstance().prefs().get("debug_mark", true);
		ArrayList<String> mDebugTxtList = new ArrayList<>();
		mDebugTxtList.add("서버변경 (개발->테스트->상용)");
		mDebugTxtList.add("소켓 수동 연결");
		// The label names the state a tap switches to: while the mark is on it reads "(OFF)".
		mDebugTxtList.add("디버그 표시 " + (debugMark ? "(OFF)" : "(ON)"));

		mListView = (ListView) findViewById(R.id.dialog_common_list);
		mListView.setAdapter(new MDialogListAdapter(context, mDebugTxtList));
		mListView.invalidateViews();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				doWork(i);
			}
		});
	}

	/**
	 * 각 아이템별 이벤트 처리
	 * @param pos 아이템 포지션
	 */
	private void doWork(int pos) {
		// Positions follow the order of mDebugTxtList.
		switch (pos) {
			case 0 :
				// This dialog closes first, so only the server list is left on screen.
				dismiss();
				ArrayList<String> lst = new ArrayList<String>();
				lst.add("Dev");
				lst.add("QA");
				lst.add("Pub");
				MDialogListAdapter mAdapter = new MDialogListAdapter(mContext, lst);
				new MDialogList(mContext).setTitle("서버변경").setAdapter(mAdapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
					@Override
					public void onSelectedItem(View v, int position, String selectedItemText) {
						// Positions follow Dev, QA, Pub and map to "0", "1", "2", the same codes
						// the title switch reads.
						switch (position) {
							case 0:
								ApplicationClass.sServerURL = "0";
								break;
							case 1:
								ApplicationClass.sServerURL = "1";
								break;
							case 2:
								ApplicationClass.sServerURL = "2";
								break;
						}
						// Saved before the restart, because the process is killed right after.
						ApplicationClass.getInstance().prefs().put("debug_server_url", ApplicationClass.sServerURL);
						appReStart();
					}
				}).show();
				break;
			case 1:
				dismiss();
				new ConnectDialog(mContext).show();
				break;
			case 2:
				dismiss();
				ApplicationClass.getInstance().prefs().put("debug_mark", !debugMark);
				appReStart();
				break;
		}
	}

	/**
	 * 앱리로딩
 	 */
	private void appReStart() {
		Intent mStartActivity = new Intent(mContext, IntroActivity.class);
		int mPendingIntentId = 0;
		// Request code 0, with the flags of the hosting activity's launch intent reused as the
		// PendingIntent flags.
		PendingIntent mPendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), mPendingIntentId, mStartActivity, ((Activity)mContext).getIntent().getFlags());
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// The alarm is held by the system service, so it still fires 800 ms later, after this
		// process has died.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 800, mPendingIntent);
		((Activity) mContext).moveTaskToBack(true);
		((Activity) mContext).finish();
		// Killing the process makes the next launch rebuild all state from preferences.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}

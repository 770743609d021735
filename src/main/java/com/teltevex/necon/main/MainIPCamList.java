/*
 * Shows the user's registered cameras in a one- or two-column grid and drives the dialogs that
 * open, rename, inspect, delete or register them. While the fragment is resumed, each connectivity
 * broadcast starts an IPCamFinder LAN search. Its callbacks collect parallel IP and ID lists and,
 * when the search finishes, call getIPCamList. That server request rebuilds the static mIPCams
 * list. ThumbnailListUpdate then marks cameras seen on the LAN as local, allocates one
 * mThumbnailList slot per camera and launches a snapshotTask for each. The adapter reads mIPCams
 * and mThumbnailList by the same index, so every edit to one must keep the other aligned.
 */
package com.teltevex.necon.main;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCam;
import com.teltevex.necon.ipcam.IPCamActivity;
import com.teltevex.necon.ipcam.IPCamController;
import com.teltevex.necon.ipcam.IPCamFinder;
import com.teltevex.necon.ipcam.IPCamRegist;
import com.teltevex.necon.ipcam.IPCamRegistLan0Activity;
import com.teltevex.necon.ipcam.IPCamRegistEzcam0Activity;
import com.teltevex.necon.ipcam.IPCamRegistManual0Activity;
import com.teltevex.necon.ipcam.IPCamRegistXcam0Activity;
import com.teltevex.necon.ipcam.IPCamStorageCloudActivity;
import com.teltevex.necon.ipcam.IPCamStorageSDCardActivity;
import com.teltevex.necon.ipcam.IPCamStorageXcamSDCardActivity;
import com.teltevex.necon.util.HttpDigestAuth;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** List of camera; also searches for cameras on the local network. */
public class MainIPCamList extends AbstractFragment implements IPCamFinder.INeconCamFinder{
	/** 메인 카메라 리스트 */
	public static ArrayList<IPCam> mIPCams = new ArrayList<IPCam>();
	/** 리스트 컬럼 */
	private static int mListColumn;
	/** 1 컬럼 */
	private final int LIST_COLUMN_1 = 1;
	/** 2 컬럼 */
	private final int LIST_COLUMN_2 = 2;

	/**
	 * Request codes for startActivityForResult. onActivityResult treats all four alike and reloads
	 * only when the registration screen returns IPCamRegist.RESULT_SUCCESS.
	 */
	private static final int REQUEST_CODE_ADD_CAM_LAN = 1;

	/**
	 * WPS and automatic LAN registration open the same activity, so the request code is one of the
	 * two ways the results are told apart.
	 */
	private static final int REQUEST_CODE_ADD_CAM_WPS = 2;
	private static final int REQUEST_CODE_ADD_CAM_MANUAL = 3;

	/**
	 * Shared by the automatic and manual modes of both IPCamRegistXcam0Activity and
	 * IPCamRegistEzcam0Activity.
	 */
	private static final int REQUEST_CODE_ADD_X_CAM = 4;

	/**
	 * Built once in onCreate and reused when the view is recreated. onDestroy sets it to null, so
	 * asynchronous callbacks check it before notifying.
	 */
	private IPCamCursorAdapter mAdapter;
	/** 카메라 정보 시간 지연 수신자 */
	private TimerHandler mTimerHandler;
	/**
	 * Its column count follows mListColumn, and getView reads its column width to size each row's
	 * snapshot area.
	 */
	private GridView mGridView;
	/** 활성화 라디오 그룹 */
	private RadioGroup mRadioGroup;
	/** 로컬 카메라 Finder */
	private IPCamFinder mNeconCamFinder;

	/** 로컬 카메라 인터넷 주소 */
	private ArrayList<String> mLocalNeconCamIP;
	/** 로컬 카메라 ID */
	private ArrayList<String> mLocalNeconCamID;

	/**
	 * Parent handed to onCreateView. updateViewWithNoCam recycles the views under it and adds the
	 * empty-state layout to it.
	 */
	private ViewGroup mContainer;
	private View mRootView;
	/**
	 * Recomputed from LocationManager each time an add action is chosen, so the value set in the
	 * settings dialog lasts only until the next check.
	 */
	protected boolean isGPSEnabled = false;
	/** 카메라 스냅샷 이미지를 사용하다 */
	private Bitmap[] mThumbnailList;
	/** 자신에 대한 참조 */
	private MainIPCamList self;


	/**
	 * Becomes true once the empty-state layout is shown. onActivityResult then calls referesh to
	 * rebuild the whole screen instead of only reloading the list.
	 */
	private boolean mIsNoCAM = false;

	private int radiogroupcheced;

	/**
	 * Reloads the camera list from the server for any message it receives. It holds the fragment
	 * only through a weak reference, so queued messages do not keep the fragment alive.
	 */
	private static class TimerHandler extends Handler {
		private final WeakReference<MainIPCamList> mainIPCamListSelf;

		public TimerHandler(MainIPCamList self) {
			this.mainIPCamListSelf = new WeakReference<MainIPCamList>(
					self);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null once the fragment has been collected, in which case the message is dropped.
			MainIPCamList mainIPCamList = mainIPCamListSelf.get();
			if (mainIPCamList != null) {
				mainIPCamList.getIPCamList(
						mainIPCamListSelf.get().getActivity());
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listener passed to IPCamFinder in startCamFind.
		self = this;
		// Replaces the static list, so a new fragment starts empty rather than with cameras left
		// by an earlier instance.
		mIPCams = new ArrayList<IPCam>();

		// The column count survives restarts through prefs and defaults to one column.
		mListColumn = app().prefs().get("ipcam_listview_column", LIST_COLUMN_1);

		// The adapter exists before any view does. Its constructor takes its inflater from
		// getActivity(), which is attached by the time onCreate runs.
		mAdapter = new IPCamCursorAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.ipcam, container, false);
		mContainer = container;
		mGridView = (GridView) mRootView
				.findViewById(R.id.ipcam_list_gridview);
		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(mListColumn);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {
				// On Wi-Fi the live view opens directly. Otherwise the user must confirm a
				// data-usage warning first.
				if (app().wifi().isWIFIConnected()) {
					goToNeconCamViewPage(mIPCams.get(position));
				} else {
					String title = getString(R.string.alert);
					String content = getString(R.string.neconcam_data_warning);

					new MDialog(getActivity()).setTitle(title)
							.setDescription(content)
							.setOnClickOk(new MDialog.IMDialogListener() {
								@Override
								public void onClickOk() {
									goToNeconCamViewPage(mIPCams
											.get(position));
								}
							}).show();
				}
			}
		});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							final AdapterView<?> parent, View view,
							final int position, long id) {
						app().vibrator().vibrate(200);
						final IPCam c = mIPCams.get(position);

						String title = c.getName();
						String value;
						ArrayList<String> list = new ArrayList<String>();
						// Menu entries come from a typed array of string resource IDs. For model
						// "2" the SD card entry is left out.
						TypedArray arr = getResources()
								.obtainTypedArray(
										R.array.main_ipcam_list_menu);
						int size = arr.length();
						for (int i = 0; i < size; i++) {
							value = getString(arr.getResourceId(i, 0));
							if (!(c.getModel().equals("2")&&value.equals(getString(R.string.sdcard))))
								list.add(value);
						}
						// TypedArray instances must be recycled after use so the framework can
						// reuse them.
						arr.recycle();

						// Any nonzero isUpgrade value from the server adds an upgrade entry at the
						// end.
						if ((c.getIsUpgrade()) != 0)
							list.add(getString(R.string.upgrade));

						MDialogListAdapter adapter = new MDialogListAdapter(
								getActivity(), list);

						new MDialogList(getActivity())
								.setTitle(title)
								.setAdapter(adapter)
								.setMSelectedListener(new MDialogList.IMDialogListListener() {
									@Override
									public void onSelectedItem(View v,
															   int position, String value) {
										// Choices are matched by their displayed text, so each
										// menu label must stay distinct and equal to its string
										// resource.
										if (value
												.equals(getString(R.string.rename))) {
											updateRemoconName(c);
										} else if (value
												.equals(getString(R.string.information))) {
											information(c);
										} else if (value
												.equals(getString(R.string.album))) {
											Intent gallery = new Intent(
													Intent.ACTION_VIEW);
											gallery.setDataAndType(Uri
													.parse(app().getMediaPath()), "image/*");
											startActivity(gallery);
										} else if (value
												.equals(getString(R.string.sdcard))) {
											openStorageActivity(0, c);
										} else if (value	.equals(getString(R.string.cloud))) {
											openStorageActivity(1, c);
										} else if (value
												.equals(getString(R.string.delete))) {
											removeIPCam(c);
										} else if (value
												.equals(getString(R.string.upgrade))) {
											// Opens the activity whose class name is stored in a
											// string resource.
											startActivity(new Intent().setComponent(new ComponentName(getActivity(),
													getString(R.string.activity_setting_Version_Info))));
										}
									}
								}).show();

						return true;
					}
				});
		mRadioGroup = (RadioGroup) mRootView
				.findViewById(R.id.ipcam_list_radiogroup);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int tempCo = 0;
				if (checkedId == R.id.ipcam_list_list) {
					tempCo = LIST_COLUMN_1;
				} else if (checkedId == R.id.ipcam_list_thumbnail) {
					tempCo = LIST_COLUMN_2;
				}

				// Only a real change is stored and applied. The programmatic check() calls in
				// onCreateView also arrive here but find the same value.
				if (tempCo != mListColumn) {
					mListColumn = tempCo;
					app().prefs().put(
							"ipcam_listview_column",
							mListColumn);

					mGridView.setNumColumns(mListColumn);
					// Setting the adapter again makes the grid rebuild its rows, so getView
					// recomputes each row's height from the new column width.
					mGridView.setAdapter(mAdapter);
				}
			}
		});

		// Syncs the radio buttons with the stored column count.
		if (mListColumn == LIST_COLUMN_1) {
			mRadioGroup.check(R.id.ipcam_list_list);
		} else {
			mRadioGroup.check(R.id.ipcam_list_thumbnail);
		}

		// 로컬 CAM의 ID 및 IP 어드레스 설정
		mLocalNeconCamIP = new ArrayList<String>();
		// Parallel lists filled by the finder callbacks: entry k of the ID list belongs to entry k
		// of the IP list.
		mLocalNeconCamID = new ArrayList<String>();

		return mRootView;
	}

	/**
	 * storageType 0 opens the SD card screen, using the Xcam variant for model "2"; any other value
	 * opens cloud storage. Both screens receive the same connection extras.
	 */
	private void openStorageActivity(int storageType, IPCam c) {
		Intent intentCamStorage = null;
		if (storageType == 0) {

			if(c.getModel().equals("2")){
				intentCamStorage = new Intent (getActivity(), IPCamStorageXcamSDCardActivity.class);
			}else {
				intentCamStorage = new Intent (getActivity(), IPCamStorageSDCardActivity.class);
			}

		} else {
			intentCamStorage = new Intent(getActivity(), IPCamStorageCloudActivity.class);
		}

		// Both storage screens get the same extras, including the camera's login ID and password.
		Bundle bundle = new Bundle();
		bundle.putString("EXTERNAL_IP", c.getExternalIP());
		bundle.putInt("DATAPORT", c.getDataPort());
		bundle.putString("LID", c.getLoginID());
		bundle.putString("LPW", c.getPassword());
		bundle.putString("CID", c.getID());
		bundle.putString("NAME", c.getName());
		bundle.putString("MODEL", c.getModel());
		intentCamStorage.putExtras(bundle);
		startActivity(intentCamStorage);
	}


	/** 네트워크 상태 상태로 변화 수신 수신자 */

	BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Every connectivity change restarts the LAN search. startCamFind first cancels any
			// search still running.
			startCamFind();
		}
	};

	@Override
	public void onResume() {
		// This registration must stay balanced with the unregister call in onPause, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		super.onResume();

		// 수신자 등록
		app().registerReceiver(networkStateReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		// 활동이 일시정지되면 대기 중인 요청 취소
		app().cancelPendingRequests("get_ipcam.php");
		// The three tags match those used in addToRequestQueue by the list, delete and rename
		// requests.
		app().cancelPendingRequests("del_ipcam.php");
		app().cancelPendingRequests("change_ipcam_name.php");

		// Runs after the tagged cancels and before the receiver is removed and the search stopped.
		app().cancelPendingRequests();

		// 수신자 등록 해제
		app().unregisterReceiver(networkStateReceiver);
		// 컨트롤러 IP 어드레스 찾기 중지
		stopCamFind();
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// Snapshot and list callbacks check for null here, so they do not notify an adapter after
		// the fragment is gone.
		mAdapter = null;

		// Recycles the resources held by the container's views before the fragment is destroyed.
		Utils.recursiveRecycle(mContainer);
		mContainer = null;
		System.gc();
		super.onDestroy();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_ipcam, menu);
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The GPS provider state is read on every menu selection, before the selected item is
		// checked.
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (itemId == R.id.ipcam_add_new_ipcam) {
				// On Android 6.0 and later with GPS off, the user is sent to the location-settings
				// prompt instead of the add flow.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isGPSEnabled == false) {
					showSettingsAlert();
				} else {
					choiceClick();
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog only opens the location settings. It does not start the add flow, so the user has
	 * to choose add again after returning.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("GPS 사용 ");
		alertDialog.setMessage("MarshMallow 사용자는 GPS 옵션을 켜야만 스테이션 검색이 가능합니다. \n 설정창으로 가시겠습니까?");

		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				getActivity().startActivity(intent);
				isGPSEnabled = true;
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}


	/**
	 * 모니터링 화면으로 이동
	 */
	private void goToNeconCamViewPage(IPCam c) {
		// Logs the connection details with the password masked.
		MLog.i(c.getExternalIP(), c.getDataPort(), c.getName(),
				c.getLoginID(), "****", c.getModel(),
				c.getExternalDataPort(), c.getExternalRTSPPort(),
				c.isLocal(), c.getID(), c.getSwVersion(),
				c.getHwVersion());

		Intent mNeconCamActivity = new Intent(getActivity()
				.getApplicationContext(), IPCamActivity.class);
		// CLEAR_TOP reuses an IPCamActivity already in the task instead of stacking a second one.
		mNeconCamActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Bundle CamData = new Bundle();
		CamData.putString("EXTERNAL_IP", c.getExternalIP());

		CamData.putInt("EXTERNAL_DATA", c.getExternalDataPort());
		CamData.putInt("EXTERNAL_AUDIO", c.getExternalAudioPort());
		CamData.putInt("EXTERNAL_RTSP", c.getExternalRTSPPort());
		CamData.putBoolean("IS_LOCAL", c.isLocal());
		CamData.putString("CID", c.getID());

		CamData.putString("LID", c.getLoginID());
		CamData.putString("LPW", c.getPassword());

		CamData.putString("NAME", c.getName());
		CamData.putString("MODEL", c.getModel());
		CamData.putString("SWVER", c.getSwVersion());
		CamData.putString("HWVER", c.getHwVersion());

		// Only cameras that ThumbnailListUpdate marked local get the INTERNAL_IP extra. Remote
		// cameras rely on the external address and ports.
		if (c.isLocal()) {
			CamData.putString("INTERNAL_IP", c.getInternalIP());
		}
		mNeconCamActivity.putExtras(CamData);
		startActivity(mNeconCamActivity);
	}

	/**
	 * Asks MainActivity to show the camera menu again, which rebuilds this screen, including the
	 * grid, from scratch.
	 */
	@Override
	public void referesh() {
		((MainActivity) getActivity()).displayView(MainActivity.MENU_NECONCAM);
	}

	/**
	 * Replaces the visible content with the empty-state layout. Its add button runs the same GPS
	 * check as the options-menu item.
	 */
	private void updateViewWithNoCam() {

		try {
			mIsNoCAM = true;
			// Recycles the resources of views already in the container before the empty layout is
			// added to it.
			Utils.recursiveRecycle(mContainer);
			View view = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.ipcam_nothing, mContainer, false);

			Button mBtnAdd = (Button) view
					.findViewById(R.id.ipcam_btn_add);
			mBtnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isGPSEnabled == false) {
							showSettingsAlert();
						} else {
							choiceClick();
						}
				}

			});

			mContainer.addView(view);
		} catch (Exception e) {
			// Any exception, for example from getActivity() returning null after detach, is only
			// logged and the view stays as it was.
			MLog.w(Log.getStackTraceString(e));
		}
	}

	private void choiceClick() {
		// Debug builds and the listed products first choose between camera models; every other
		// product goes straight to the NeconCam menu (automatic, WPS, manual).
		if (ApplicationClass.DEBUG || app().getProduct().equals("PRODUCT_TELTEVEX")
		||app().getProduct().equals("PRODUCT_A_MOBILE")||app().getProduct().equals("PRODUCT_SMARTLENTAL")
			||app().getProduct().equals("PRODUCT_HAANIOT"))
			addCamProduct();
		else
			addNewIPCamMenu();
	}

	/**
	 * With six or more cameras (size > 5) only an alert appears. With five, the user may still add
	 * a sixth.
	 */
	private void addCamProduct(){
		if (mIPCams.size() > 5) {
			app().showAlert(getActivity(), R.string.information, R.string.the_neconcam_can_be_added_up_to_six);
		} else {
			final String title =  getString(R.string.select_model);

			ArrayList<String> list = new ArrayList<String>();
			list.add(getString(R.string.neconcam));
			list.add(getString(R.string.everyxcam));
			list.add("ezvizCam");

			MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);

			// Selection is dispatched by position: 0, 1 and 2 match the order the entries were
			// added above, so the two must stay in sync.
			new MDialogList(getActivity()).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
				@Override
				public void onSelectedItem(View v, int position, String value) {
					switch (position) {
						case 0:
							addNewIPCamMenu();
							break;
						case 1:
							addNewXCamMenu();
							break;
						case 2:
							addNewEzCamMenu();
							break;
					}
				}
			}).show();
		}
	}

	private void addNewEzCamMenu() {
		String title = "ezvizCam";

		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.add_new_necon_cam_auto));
		list.add(getString(R.string.neconcam_manual_install));

		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);

		// Position 0 starts automatic registration and position 1 manual registration, matching
		// the list order.
		new MDialogList(getActivity()).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
			@Override
			public void onSelectedItem(View v, int position, String value) {
				switch (position) {
					case 0:
						addEzCamAutomatically();
						break;
					case 1:
						addEzCamManual();
						break;
				}
			}
		}).show();
	}

	private void addNewXCamMenu() {
		String title = getString(R.string.everyxcam);

		ArrayList<String> list = new ArrayList<String>();

		list.add(getString(R.string.add_new_necon_cam_auto));
		list.add(getString(R.string.neconcam_manual_install));

		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);
		// Position 0 starts automatic and position 1 manual registration for this model.
		new MDialogList(getActivity()).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
			@Override
			public void onSelectedItem(View v, int position, String value) {
				switch (position) {
					case 0:
						addXCamAutomatically();
						break;
					case 1:
						addXCamManual();
						break;
				}
			}
		}).show();
	}

	/**
	 * The six-camera limit is checked here too, because products outside choiceClick's list reach
	 * this menu directly.
	 */
	private void addNewIPCamMenu() {
		if (mIPCams.size() > 5) {
			app().showAlert(getActivity(), R.string.information, R.string.the_neconcam_can_be_added_up_to_six);
		} else {
			String title =  getString(R.string.neconcam);

			ArrayList<String> list = new ArrayList<String>();
			list.add(getString(R.string.add_new_necon_cam_auto));
			list.add(getString(R.string.add_new_necon_cam_wps));
			list.add(getString(R.string.neconcam_manual_install));

			MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);

			new MDialogList(getActivity()).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
				@Override
				public void onSelectedItem(View v, int position, String value) {
					switch (position) {
						case 0:
							addIPCamAutomatically();
							break;
						case 1:
							addIPCamWPS();
							break;
						case 2:
							addIPCamManual();
							break;
					}
				}
			}).show();
		}
	}
	/**
	 * The MODE extra "AUTO" or "MANUAL" selects the flow inside the registration activity. Both
	 * modes come back under REQUEST_CODE_ADD_X_CAM.
	 */
	private void addEzCamAutomatically() {
		Intent intent = new Intent(getActivity(), IPCamRegistEzcam0Activity.class);
		intent.putExtra("MODE", "AUTO");
		startActivityForResult(intent, REQUEST_CODE_ADD_X_CAM);
	}

	public void addEzCamManual() {
		Intent intent = new Intent(getActivity(), IPCamRegistEzcam0Activity.class);
		intent.putExtra("MODE", "MANUAL");
		startActivityForResult(intent, REQUEST_CODE_ADD_X_CAM);
	}

	private void addXCamAutomatically() {
		Intent intent = new Intent(getActivity(), IPCamRegistXcam0Activity.class);
		intent.putExtra("MODE", "AUTO");
		startActivityForResult(intent, REQUEST_CODE_ADD_X_CAM);
	}
	public void addXCamManual() {
		Intent intent = new Intent(getActivity(), IPCamRegistXcam0Activity.class);
		intent.putExtra("MODE", "MANUAL");
		startActivityForResult(intent, REQUEST_CODE_ADD_X_CAM);
	}

	/**
	 * 메인 활성화 카메라 추가
	 */
	private void addIPCamAutomatically() {
		// LAN and WPS registration share IPCamRegistLan0Activity and are told apart by the MODE
		// bundle entry and by their request codes.
		Intent intentLan = new Intent(getActivity(),
				IPCamRegistLan0Activity.class);

		Bundle bundle = new Bundle();
		bundle.putString("MODE", "LAN");
		intentLan.putExtras(bundle);
		startActivityForResult(intentLan, REQUEST_CODE_ADD_CAM_LAN);
	}

	/** 메인 카메라 WPS 추가 */
	public void addIPCamWPS() {
		Intent intentWps = new Intent(getActivity(),
				IPCamRegistLan0Activity.class);
		Bundle bundle = new Bundle();
		bundle.putString("MODE", "WPS");

		intentWps.putExtras(bundle);
		startActivityForResult(intentWps, REQUEST_CODE_ADD_CAM_WPS);
	}

	public void addIPCamManual() {
		Intent intent = new Intent(getActivity(),
				IPCamRegistManual0Activity.class);
		// The manual screen gets no MODE extra.
		startActivityForResult(intent, REQUEST_CODE_ADD_CAM_MANUAL);
	}

	private void information(IPCam c) {
		// Builds a multi-line text for a left-aligned alert. The internal IP is empty when the
		// server sent no internal_ip field.
		String string = "";
		string += "NAME : " + c.getName() + "\n";
		string += "CAM ID : " + c.getID() + "\n";
		string += "MODEL : " + c.getModel() + "\n";
		string += "Internal IP : " + c.getInternalIP()
				+ "\n";
		string += "External IP : " + c.getExternalIP() + "\n";
		string += "External Data : " + c.getExternalDataPort() + "\n";
		string += "External Audio : " + c.getExternalAudioPort() + "\n";
		string += "External RTSP : " + c.getExternalRTSPPort();

		app().showAlert(getActivity(), R.string.information, string, Gravity.LEFT);
	}

	public void removeIPCam(final IPCam c) {
		String title = c.getName();
		String alertTitle = getString(R.string.delete);
		// Locale.US keeps the number formatting in the message fixed whatever the device language.
		String alertMessage = String.format(Locale.US,
				getString(R.string.delete_camera_desc), title);

		new MDialog(getActivity()).setTitle(alertTitle)
				.setDescription(alertMessage)
				.setOnClickOk(new MDialog.IMDialogListener() {
					@Override
					public void onClickOk() {
						// The server delete runs only after the user confirms.
						deleteIPCam(c);
					}
				}).show();
	}

	private void updateRemoconName(final IPCam c) {
		final String ipcamId = c.getID();
		String ipcamName = c.getName();

		String alertTitle = getString(R.string.rename);
		String alertMessage = getString(R.string.input_ipcam_name);

		// The hint shows the current name. The entered text goes to changeIPCamName, which updates
		// the list only after the server accepts it.
		new MDialogEditText(getActivity()).setHint(ipcamName)
				.setTitle(alertTitle).setDescription(alertMessage)
				.setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
					@Override
					public void onClickOk(String str) {
						// 名稱更新
						changeIPCamName(ipcamId, str);
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		MLog.d("카메라 성공적으로 설치후 request:" + requestCode,
				"result:" + resultCode);

		// Results from other request codes, and registrations that did not return RESULT_SUCCESS,
		// leave the screen unchanged.
		if ((requestCode == REQUEST_CODE_ADD_CAM_LAN
				|| requestCode == REQUEST_CODE_ADD_CAM_WPS
				|| requestCode == REQUEST_CODE_ADD_CAM_MANUAL
				|| requestCode == REQUEST_CODE_ADD_X_CAM) && resultCode == IPCamRegist.RESULT_SUCCESS) {
			if (mIsNoCAM)
				referesh();
			else
				getIPCamList(getActivity());
		}
	}

	/**
	 * 서버에 접속하여 카메라 목록을 가져온다.
	 */
	public void getIPCamList(final Context activity) {
		// Shows a progress dialog that each response path below dismisses.
		ApplicationClass.getInstance().showProgressDialog(activity, null, true);
		final String url = ApplicationClass.getInstance().serverURL()
				+ "get_ipcam.php";
		StringRequest myReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i("get_ipcam.php:" + response.length());

						try {
							JSONObject jsonObj = new JSONObject(
									response.toString());
							// Only rcode "0" replaces the list. Any other value leaves mIPCams as
							// it was.
							String resultCode = jsonObj.getString("rcode");
							if (resultCode.equals("0")) {
								// The list is cleared before parsing. If a later required field is
								// missing, the JSONException leaves only the cameras parsed so
								// far.
								mIPCams.clear();
								JSONArray jcamsData = jsonObj
										.getJSONArray("data");
								int arrayLength = jcamsData.length();
								// The count is stored under a key that concatenates mUID, mSID and
								// "CAM_LENGTH", so each combination keeps its own value.
								ApplicationClass.getInstance().prefs()
										.put(mUID + mSID
														+ "CAM_LENGTH",
												arrayLength);
								if (arrayLength > 0) {
									for (int i = 0; i < arrayLength; i++) {
										JSONObject jobject = jcamsData
												.getJSONObject(i);
										String externalCamId = jobject
												.getString("ipcam_id");
										String externalModelId = jobject
												.getString("model_id");
										String externalCamName = jobject
												.getString("name");
										String externalIP = jobject
												.getString("address");
										String internalCamIP = "";
										// internal_ip is optional. When it is missing, the camera
										// keeps an empty internal IP.
										try {
											internalCamIP = jobject
													.getString("internal_ip");
										} catch (Exception e) {

										}
										// getInt also accepts numeric strings such as "8080". A
										// missing or non-numeric value throws and ends the loop.
										int externalDataPort = jobject
												.getInt("port");
										int externalRTSPPort = jobject
												.getInt("rtsp_port");
										int externalAudioPort = jobject
												.getInt("audio_port");
										String CamLoginID = jobject
												.getString("connect_id");
										String CamLoginPW = jobject
												.getString("connect_pw");

										int isUpgrade = jobject.getInt("isupgrade");
										String swVer = jobject.getString("sw_ver");
										String hwVer = jobject.getString("hw_ver");

										IPCam newipcam = new IPCam(
												externalCamName, externalIP,
												externalDataPort, externalModelId);
										newipcam.setInternalIP(internalCamIP);
										newipcam.setID(externalCamId);
										newipcam.setAudioPort(externalAudioPort);
										newipcam.setRTSPPort(externalRTSPPort);
										newipcam.setIsUpgrade(isUpgrade);

										newipcam.setLoginID(CamLoginID);
										newipcam.setPw(CamLoginPW);
										newipcam.setSwVersion(swVer);
										newipcam.setHwVersion(hwVer);

										mIPCams.add(newipcam);
										// Rewritten after each camera, so it ends equal to the
										// number of cameras parsed.
										ApplicationClass.getInstance().prefs()
												.put("ipcam_count",
														mIPCams.size());

									}
									// Runs only when at least one camera was parsed, so the
									// thumbnail array matches the new list size.
									ThumbnailListUpdate();
								} else {
									// An empty server list switches the screen to the empty-state
									// layout.
									updateViewWithNoCam();
								}
							} else {
								// The alert appears only when the caller passed MainActivity as
								// the context. Other callers get no message.
								if (activity.getClass().getName()
										.equals(MainActivity.class.getName())) {
									ApplicationClass
											.getInstance().showAlert(
											getActivity(),
											R.string.alert,
											R.string.the_camera_is_not_registered);
								}
							}
							// Dismisses the progress dialog on both the success and the non-zero
							// rcode paths.
							ApplicationClass.getInstance().dismissDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							// Malformed JSON or a missing required field shows a generic error
							// toast.
							ApplicationClass.getInstance().showToast(
									getActivity(),
									R.string.error_has_occurred_desc);
							ApplicationClass.getInstance().dismissDialog();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures end here: the dialog closes and a connection
						// alert appears.
						ApplicationClass.getInstance().dismissDialog();
						ApplicationClass.getInstance().showAlert(
								getActivity(), R.string.alert,
								R.string.failed_to_connect_to_server);
					}
				}) {
			// The whole query string is encrypted with the application key and sent as the single
			// POST parameter "p". The server sees no plain uid or sid fields.
			protected Map<String, String> getParams() {
				String params = String.format(Locale.US,
						"uid=%s&sid=%s", mUID, mSID);
				MLog.i(params);

				Map<String, String> map = new HashMap<String, String>();
				map.put("p", Utils.encrypt(params, ApplicationClass
						.getInstance().encryptKey()));
				return map;
			}
		};

		// The tag lets onPause cancel this request.
		ApplicationClass.getInstance().addToRequestQueue(myReq,
				"get_ipcam.php");
	}

	/**
	 * 카메라 스냅숏 이미지를 가져와 썸네일로 설정
	 *
	 * @param i 카메라 인덱스
	 */
	public void setThumbnail(int i) {
		IPCam c = mIPCams.get(i);
		// For model "2" the camera login is passed, so doInBackground uses digest authentication.
		// Other models fetch the snapshot without credentials.
		if(c.getModel().equals("2")){
			new snapshotTask(i, c.getLoginID(), c.getPassword()).execute(c
					.getFullJpgURL());
		} else {
			new snapshotTask(i).execute(c
					.getFullJpgURL());
		}

	}

	/**
	 * Runs after each successful list load. It merges LAN search results into the new camera
	 * objects and restarts all snapshot downloads.
	 */
	private void ThumbnailListUpdate() {
		if (app().wifi().isWIFIConnected()) {
			for (IPCam cam : mIPCams) {
				// Example: the finder reported IDs [A1, B2] with IPs [ip1, ip2]. Camera B2 gives j
				// = 1, so it becomes local with internal IP ip2. Cameras not found are left
				// unchanged.
				int j = mLocalNeconCamID.indexOf(cam.getID());
				if (j > -1) {
					cam.setLocal(true);
					cam.setInternalIP(mLocalNeconCamIP.get(j));
				}
			}
		} else {
			// Off Wi-Fi, every camera is treated as remote.
			for (IPCam cam : mIPCams) {
				cam.setLocal(false);
			}
		}

		// Old bitmaps are recycled before the array is replaced. Tasks still holding the old array
		// drop their results in onPostExecute.
		bitmapGC();
		mThumbnailList = new Bitmap[mIPCams.size()];
		// One task per camera. Each result lands in the slot with the same index as the camera.
		for (int i = 0; i < mIPCams.size(); i++) {
			setThumbnail(i);
		}
		// Notifying now shows each row with a progress bar until its snapshot arrives.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Downloads one camera's JPEG snapshot in the background and stores it in the thumbnail slot
	 * for that camera's index.
	 */
	private class snapshotTask extends AsyncTask<String, Void, Bitmap> {
		private int position = -1;
		/**
		 * Captures the array that exists when the task is created, so onPostExecute can tell
		 * whether the array was replaced in the meantime.
		 */
		private final Bitmap[] thumbnails = mThumbnailList;
		private Bitmap bitmap;
		private InputStream inputstream;
		private String id;
		private String pw;

		public snapshotTask(int position) {
			this.position = position;
		}
		public snapshotTask(int position, String id, String pw) {
			this.position = position;
			this.id = id;
			this.pw = pw;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			HttpURLConnection con = null;
			try {
				URL url = new URL(urls[0]);
				con = (HttpURLConnection) url.openConnection();
				// Only a 5000 ms connect timeout is set. No read timeout is applied.
				con.setConnectTimeout(5000);
				// Digest authentication is tried only when both the login ID and the password are
				// non-empty.
				if(TextUtils.isEmpty(id) == false && TextUtils.isEmpty(pw) == false) {
					con = new HttpDigestAuth().tryAuth(con, id, pw);
				}
				// HttpURLConnection throws IOException here for HTTP error statuses, so those
				// cases reach the catch and return null. The status check then filters other
				// non-200 answers.
				inputstream = con.getInputStream();
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bitmap = BitmapFactory.decodeStream(inputstream);
				}
				con.disconnect();
			} catch (Exception e) {
				MLog.w(Log.getStackTraceString(e));
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
					} catch (Exception e) {
					}
				}
				if (con != null)
					con.disconnect();
			}
			// Null after any failure, including a stream that BitmapFactory could not decode.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bit) {
			super.onPostExecute(bit);
			// A replaced array means this result belongs to an older list. The bitmap is recycled
			// instead of being stored at a possibly wrong index.
			if (thumbnails != mThumbnailList) {
				if (bit != null)
					bit.recycle();
				return;
			}
			// A failed download clears the slot, so getView keeps showing the progress bar for
			// that camera.
			if (bit == null) {
				if (mThumbnailList[position] != null) {
					mThumbnailList[position].recycle();
					mThumbnailList[position] = null;
				}
			} else {

				mThumbnailList[position] = bit;
				// 화면이 이미 종료되었으면 어댑터가 없음
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds mIPCams to grid rows, taking each row's snapshot from the mThumbnailList slot with the
	 * same index.
	 */
	public class IPCamCursorAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public IPCamCursorAdapter() {
			inflater = LayoutInflater.from(MainIPCamList.this.getActivity());
		}

		@Override
		public long getItemId(int position) {
			// Always returns 0. Rows are identified by position only.
			return 0;
		}

		@Override
		public int getCount() {
			return mIPCams.size();
		}

		@Override
		public Object getItem(int position) {

			return mIPCams.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.ipcam_list_row,
						parent, false);
				holder = new ViewHolder();
				holder.imgn = (ImageView) convertView
						.findViewById(R.id.ipcam_list_row_zennedexImageview);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.ipcam_list_row_loading);
				holder.title = (TextView) convertView
						.findViewById(R.id.ipcam_list_row_name);
				holder.snapLinear = (LinearLayout) convertView
						.findViewById(R.id.snaplinear2);

				// The snapshot area is 0.65 of the column width, for example 400 px wide gives
				// (int) 260.0 = 260 px tall. It is computed only when a row is inflated.
				double mSetHeight = 0.65 * mGridView.getColumnWidth();

				LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, (int) mSetHeight);
				holder.snapLinear.setLayoutParams(mParams);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			IPCam c = (IPCam) getItem(position);
			holder.title.setText(c.getName());

			// Requires mThumbnailList to be non-null and at least as long as mIPCams, which
			// ThumbnailListUpdate and the shift in deleteIPCam maintain.
			if (mThumbnailList[position] != null) {
				holder.progressBar.setVisibility(View.GONE);
				holder.imgn.setVisibility(View.VISIBLE);
				holder.imgn.setImageBitmap(mThumbnailList[position]);
			} else {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.imgn.setVisibility(View.GONE);
				holder.imgn.setImageBitmap(null);
			}

			// Logs the state of the application image cache on every bind.
			MLog.d("ipcam imagecache"
					+ app().getImageCache()
					.snapshot());
			holder.snapLinear
					.setBackgroundResource(R.color.wallet_hint_foreground_holo_dark);

			// Cameras flagged for upgrade show an icon to the right of their name. Otherwise the
			// drawables are cleared, because recycled rows may still carry one.
			if(c.getIsUpgrade() != 0) {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.m_icon_upgrade, 0);
			} else {
				holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			return convertView;

		}

		/**
		 * Holds the row's child views, looked up once when the row is inflated and reused on later
		 * binds.
		 */
		class ViewHolder {
			public int index;
			public ImageView imgn = null;
			public TextView title = null;
			public ProgressBar progressBar = null;
			public LinearLayout snapLinear = null;
		}

	}

	/** 카메라 삭제 */
	private void deleteIPCam(final IPCam c) {
		// Captured before the request, so the response handler can find the camera by ID even if
		// the list changes meanwhile.
		final String ipcamId = c.getID();
		app().showProgressDialog(getActivity(), null, false);
		// 새로운 Json 요청에 접속
		String url = app().serverURL() + "del_ipcam.php";
		StringRequest myReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i(response);
						try {
							JSONObject jsonObj = new JSONObject(
									response.toString());
							String resultCode = jsonObj.getString("rcode");
							// rcode "0" means the server deleted the camera. The camera itself is
							// then told to reset (model "2") or reboot through IPCamController.
							if (resultCode.equals("0")) {
								MLog.w("==>c.getModel" + c.getModel());
								if (c.getModel().equals("2")){
									MLog.w("==> reset");
									new IPCamController(c).reSet();
								}else{
									MLog.w("==> reBoot");
									new IPCamController(c).reBoot();
								}


								// Removes the first camera whose ID matches and keeps the
								// thumbnail array aligned with the list.
								int size = mIPCams.size();
								for (int i = 0; i < size; i++) {
									if (mIPCams.get(i).getID()
											.equals(ipcamId)) {
										mIPCams.remove(i);
										if (mThumbnailList != null && i < mThumbnailList.length) {
											// Example: thumbnails [A, B, C] with i = 1. The first
											// copy takes [A], the second copies 1 element from
											// index 2, giving [A, C]. Replacing the array also
											// makes in-flight snapshot tasks drop their results.
											Bitmap[] shifted = new Bitmap[mThumbnailList.length - 1];
											System.arraycopy(mThumbnailList, 0, shifted, 0, i);
											System.arraycopy(mThumbnailList, i + 1, shifted, i, shifted.length - i);
											mThumbnailList = shifted;
										}
										// Deleting the last camera switches to the empty-state
										// layout instead of refreshing the grid.
										if (mIPCams.size() == 0) {
											updateViewWithNoCam();

										} else {
											mAdapter.notifyDataSetChanged();
											mGridView.invalidateViews();
										}
										break;
									}
								}
							} else if (resultCode.equals("1")) {
								// rcode "1" means the account lacks administrator rights. Any
								// other non-zero code is a general failure.
								app().showAlert(getActivity(),
										R.string.alert,
										R.string.administrator_only);
							} else {
								app().showAlert(getActivity(),
										R.string.alert,
										R.string.the_task_failed_desc);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached after success, failure codes and JSON errors alike, so the
						// dialog always closes once a response arrives.
						app().dismissDialog();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showAlert(getActivity(), R.string.alert,
								R.string.failed_to_connect_to_server);
					}
				}) {
			// Same encrypted single-parameter scheme as the list request, with ipcam_id added.
			protected Map<String, String> getParams() {
				String params = String.format(Locale.US,
						"uid=%s&sid=%s&ipcam_id=%s", mUID, mSID, ipcamId);
				MLog.i(params);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p", Utils.encrypt(params, app().encryptKey()));
				return map;
			}
		};

		// 요청을 대기열에 추가
		app().addToRequestQueue(myReq, "del_ipcam.php");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Bitmaps are recycled and their slots set to null, but the array keeps its length. A
		// rebuilt view shows progress bars until the next list load.
		bitmapGC();
	}

	/** 카메라의 이름을 변경 */
	private void changeIPCamName(final String camId, final String ipcamName) {
		app().showProgressDialog(getActivity(), null, false);
		// 새로운 Json 요청에 접속
		String url = app().serverURL() + "change_ipcam_name.php";
		StringRequest myReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i(response);

						try {
							JSONObject jsonObj = new JSONObject(
									response.toString());
							String resultCode = jsonObj.getString("rcode");
							// Renames the first camera with a matching ID. If none matches, for
							// example because it was deleted meanwhile, nothing changes locally.
							if (resultCode.equals("0")) {
								// ID가 일치하는 IPCam의 이름을 변경
								int i = 0, size = mIPCams.size();
								while (i < size) {
									if (mIPCams.get(i).getID()
											.equals(camId)) {
										mIPCams.get(i).setName(ipcamName);
										mAdapter.notifyDataSetChanged();
										break;
									}
									i++;
								}

							} else
								// 1은 관리자 권한 필요, 그 외는 작업 실패
							{
								// rcode "1" means the account lacks administrator rights. Any
								// other non-zero code is a general failure.
								if (resultCode.equals("1"))
									app().showAlert(getActivity(),
											R.string.alert,
											R.string.administrator_only);
								else
									app().showAlert(getActivity(),
											R.string.alert,
											R.string.the_task_failed_desc);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						app().dismissDialog();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showAlert(getActivity(), R.string.alert,
								R.string.failed_to_connect_to_server);
					}
				}) {
			protected Map<String, String> getParams() {
				// Falls back to the raw name if encoding fails. UTF-8 is required on every Java
				// platform, though.
				String encodedIPCamName = ipcamName;
				try {
					// Encoding keeps characters such as & and = from breaking the key=value
					// string. For example, "Front & Back" becomes "Front+%26+Back".
					encodedIPCamName = URLEncoder.encode(ipcamName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String params = String.format(
						Locale.US,
						"uid=%s&sid=%s&ipcam_id=%s&name=%s",
						mUID, mSID, camId, encodedIPCamName);
				MLog.i(params);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p", Utils.encrypt(params, app().encryptKey()));
				return map;
			}
		};

		// 요청을 대기열에 추가
		app().addToRequestQueue(myReq, "change_ipcam_name.php");
	}

	/** LAN 카메라 탐색 */
	private void startCamFind() {
		// Stopping first ensures only one finder runs. The progress dialog stays up until
		// neconCamFindFinish dismisses it.
		stopCamFind();
		app().showProgressDialog(getActivity(), null, true);
		mNeconCamFinder = null;
		mNeconCamFinder = new IPCamFinder(app().wifi()
				.getWIFIManager(), self);

		mNeconCamFinder.start();
	}

	private void stopCamFind() {
		// Dismisses the dialog even when no finder exists, so onPause always clears it.
		app().dismissDialog();
		if (mNeconCamFinder != null)
			mNeconCamFinder.cancel();
	}

	/** LAN 카메라 탐색 리스너 */
	@Override
	public void neconCamFindStart() {
		MLog.d("네콘캠 검색 시작");
		// Cleared at the start of each search, so results from an earlier search never mix with
		// new ones.
		mLocalNeconCamIP.clear();
		mLocalNeconCamID.clear();

	}

	@Override
	public void neconCamFind(String ip, String id) {
		MLog.d("neconCamFind(String ipAddress, String ipCamID)");
		// Both entries are appended together to keep their indexes paired. A repeated ID is
		// appended again, and indexOf in ThumbnailListUpdate matches the first occurrence.
		mLocalNeconCamIP.add(ip);
		mLocalNeconCamID.add(id);

	}

	@Override
	public void neconCamFindFinish() {
		MLog.d("네콘캠 검색 종료");
		try {
			// The reload is posted to the UI thread because it shows dialogs and touches views.
			// The catch swallows the failure when getActivity() is null after detach.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					app().dismissDialog();
					getIPCamList(getActivity());
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void neconCamFindError() {
		MLog.d("네콘캠 검색 실패");
		// On error the finder thread is interrupted and dropped. No list reload follows on this
		// path.
		if (mNeconCamFinder != null) {
			mNeconCamFinder.interrupt();
			mNeconCamFinder = null;
		}
	}

	/** 비트 맵 쓰레기 회수 */
	private void bitmapGC() {
		// Recycles every bitmap and sets its slot to null. The array keeps its length, so indexes
		// stay aligned with mIPCams.
		if (mThumbnailList != null) {
			for (int i = 0; i < mThumbnailList.length; i++) {
				if (mThumbnailList[i] != null) {
					mThumbnailList[i].recycle();
					mThumbnailList[i] = null;
				}
			}
		}
	}
}

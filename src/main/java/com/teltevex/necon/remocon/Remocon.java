/*
 * Shows one hub's remocons as swipeable pages under a tab strip, and handles rename, delete, share
 * and reorder when a tab is long-pressed. Each page is a pad fragment chosen by the row's rdid.
 * One Cursor from the remocon manager backs all adapter calls; it is opened in onCreate and
 * replaced by setRemoconCursor or referesh. Per-remocon settings live in Prefs under keys built
 * from a prefix plus mUID, mSID and the remocon name. Server requests for share, aircon state and
 * remocon sync send those values as one encrypted parameter, and voice-control callbacks push
 * stored aircon state into the visible aircon pad.
 */
package com.teltevex.necon.remocon;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamActivity;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.speechrecognition.STTActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.PagerSlidingTabStrip;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.LongPressHoldViewPager;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the remocon pager; it also listens for tab clicks and long clicks from the tab
 * strip.
 */
public class Remocon extends RemoconSensor implements PagerSlidingTabStrip.OnTabLisrener {

	/****************************************************************************** 
	 * 일반 리모콘 종류 리스트
	 */
	public static final int REMOCON_CUSTOM = 0;
	/**
	 * Device kind codes compared against a row's rdid in RemoconAdapter.getItem to choose the pad
	 * class; for example, 2 yields a RemoconPad2Air.
	 */
	public static final int REMOCON_TV = 1;
	public static final int REMOCON_AIRCON = 2;
	public static final int REMOCON_DVD = 3;
	public static final int REMOCON_AUDIO = 4;
	public static final int REMOCON_SETTOPBOX = 5;
	public static final int REMOCON_DOORLOCK = 6;
	public static final int REMOCON_ROBOT_CLEANER = 7;
	public static final int REMOCON_CURTAIN = 8;
	public static final int REMOCON_ELECTRIC_LIGHT = 9;
	public static final int REMOCON_ELECTRIC_FAN = 10;
	public static final int REMOCON_PET_FEEDER = 11;
	public static final int REMOCON_HUMIDIFIER = 12;
	public static final int REMOCON_AIR_CLEANER = 13;
	public static final int REMOCON_GAS_VALVE = 14;
	public static final int REMOCON_SMART_PLUG = 15;
	public static final int REMOCON_MOTION_BED = 16;
	public static final int REMOCON_RECLINER_SOFA = 17;
	public static final int REMOCON_SMARTDOORLOCK = 18;
	/**
	 * Unlike the kinds above, this code is not matched by any case in the getItem switch here.
	 */
	public static final int REMOCON_SHARE = 100;
	
	/**
	 * 리모콘 원래의 RID 저장 키값
	 */
	public static final String REMOCON_ORIGINAL_RID = "ORLGINAL_RID_";
	/**
	 * 사전 에어컨 정보를 위한 대상 RID 저장 키값 
	 */
	public static final String REMOCON_sat_RID = "REMCON_sat_RID";
	
	/******************************************************************************
	 * 대화상자 TAG
	 */
	public static final int DIALOG_TAG_REMOCON_NEW = 0;
	/**
	 * Request codes and dialog tags; only DIALOG_TAG_REMOCON_RE_ORDER is checked here, in
	 * onActivityResult, after the reorder screen returns.
	 */
	public static final int DIALOG_TAG_REMOCON_SHARE = 1;
	public static final int DIALOG_TAG_REMOCON_RE_ORDER = 2;
	public static final int DIALOG_TAG_REMOCON_SENSOR_PAIRING = 3;
	
	public static final String DIALOG_TAG_REMOCON = "dialogTag_remocon";
	
	protected View mRootView;
	protected LongPressHoldViewPager mViewPager;
	protected PagerSlidingTabStrip mTabs;
	protected RemoconAdapter mRemoconAdapter;
	/**
	 * Cursor over this hub's remocon rows; every RemoconAdapter method moves it, so it must be
	 * open before the pager asks for pages.
	 */
	protected int mRemoconLength;
	
	protected Cursor mCursor;
	
	/**
	 * Name of the single adapter-wide refs table follows; this field itself is not read in the
	 * code shown.
	 */
	RemoconPad2Air aircon;
	
	/**
	 * Title reported for the single placeholder page shown when the hub has no remocons.
	 */
	public static final String NO_REMOCON = "NO_DEVICE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Logs mSID before it is read from the arguments below, so the logged value is whatever
		// the field held beforehand.
		MLog.d("리모콘 시작 리모콘 불러오기 : mUID:"+mUID, "mSID:"+mSID);
		// getArguments can return null when the fragment was created without a bundle; the catch
		// lets the code fall back to the last used hub id instead of failing.
		try {
			mSID = getArguments().getString("SID", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty SID from the arguments falls back to the "latest_necon_sid" preference, so the
		// screen opens on the last used hub.
		if (mSID == null || mSID.isEmpty()) {
			mSID = app().prefs().get("latest_necon_sid");
		}
		// Must run before onCreateView, which reads mCursor.getCount to decide whether to show the
		// tabs.
		setRemoconCursor(mUID, mSID);
	}
	
	/**
	 * Swaps in a fresh cursor for the given user and hub, closing the old one first so it is not
	 * left open.
	 */
	public void setRemoconCursor(final String uid, final String sid) {
		if (mCursor != null) {
			if (!mCursor.isClosed())
				mCursor.close();
			mCursor = null;
		}
		mCursor = app().remoconManager().getRemoconCursor(uid, sid);
	}
	
	/**
	 * Not referenced elsewhere in this class.
	 */
	Fragment[] FragmentArray;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout replaces whatever the superclass returns.
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.remocon, container, false);

		// Uses the child fragment manager because the pads are fragments nested inside this
		// fragment.
		mRemoconAdapter = new RemoconAdapter(getChildFragmentManager());
		mViewPager = (LongPressHoldViewPager) mRootView.findViewById(R.id.remocon_viewpager);
		mViewPager.setAdapter(mRemoconAdapter);
        
        // Recreated with each view, so weak references from an earlier view are dropped along with
        // that view's pages.
        fragmentReferences = new Hashtable<Integer, WeakReference<Fragment>>();

		// Registers a listener through a static setter on STTActivity. Each callback acts only
		// when the room name equals the current page title, which is the row's rname.
		STTActivity.setOnAIRListener(new STTActivity.OnAIRListener() {

			@Override
			public void onAIRPowerControl(String room, int msg) {
				int page = mViewPager.getCurrentItem();
		        String title = mRemoconAdapter.getPageTitle(page).toString();

		        MLog.w("==> onAIRPowerControl "+ room +"  ==  "+title+"   nowPage : "+page);
		        if(title.equals(room)){
		        	
		        	// Builds the pref key suffix as uid + sid + room. For example, with uid "u1",
		        	// sid "s1" and room "Living", the suffix is "u1s1Living", appended to the
		        	// pref_remocon_air_power string.
		        	String custom_uid = mUID.concat(mSID).concat(room);
		        	boolean isAirPower = Prefs.getInstance().get(getString(R.string.pref_remocon_air_power).concat(custom_uid), false);
		        	
		        	int rdid = mRemoconAdapter.getRemoconRDID(page);
		        	// Casting to RemoconPad2Air is valid only for aircon pages. Nothing is done
		        	// when getFragment returns null because no reference is held.
		        	Fragment pad = getFragment(page);
		        	if(REMOCON_AIRCON == rdid && pad != null){
		        		((RemoconPad2Air)pad).setPannel(isAirPower);
		        	}
		        	
		        }
			}

			@Override
			public void onAIRControl(String room, int msg) {
				int page = mViewPager.getCurrentItem();
		        String title = mRemoconAdapter.getPageTitle(page).toString();
		        if(title.equals(room)){
		        	
		        	String custom_uid = mUID.concat(mSID).concat(room);
		        	// Defaults apply when nothing has been saved yet: 22 for temperature, 0 for
		        	// wind power, wind direction and mode.
		        	int temp = Prefs.getInstance().get(getString(R.string.pref_remocon_air_temp).concat(custom_uid), 22);
		        	int wind_power = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_pow).concat(custom_uid), 0);
		        	int wind_dir = Prefs.getInstance().get(getString(R.string.pref_remocon_air_wind_dir).concat(custom_uid), 0);
		        	int mode = Prefs.getInstance().get(getString(R.string.pref_remocon_air_mode).concat(custom_uid), 0);
		        	
		        	// The rdid check guards the cast, and a cleared weak reference yields null, in
		        	// which case nothing is updated.
		        	int rdid = mRemoconAdapter.getRemoconRDID(page);
		        	Fragment pad = getFragment(page);
		        	if(REMOCON_AIRCON == rdid && pad != null){
		        		((RemoconPad2Air)pad).setDataUpdateDisplay(temp, wind_power, wind_dir, mode);
		        	}
		        	
		        }
			}
		});

		
		mTabs = (PagerSlidingTabStrip) mRootView.findViewById(R.id.remocon_main_tab);
		mTabs.setViewPager(mViewPager);
		mTabs.setOnTabListener(this);
		// With no remocon rows the tab strip is hidden, and the pager shows only the placeholder
		// page.
		if (mCursor.getCount() == 0)
			mTabs.setVisibility(View.GONE);
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reconnects to the hub each time the fragment becomes visible, unless the app already
		// reports a connection.
		connect();
	}
	
	protected void connect() {
		if (!app().isConnected())
			app().connectNecon(getActivity());
	}
	
	
	@Override
	public void referesh() {
		super.referesh();
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = app().remoconManager().getRemoconCursor(mUID, mSID);
		
		if (mCursor.getCount() == 0) {
			mTabs.setVisibility(View.GONE);
		}
		
		MLog.i("remocon " + mRemoconAdapter.getCount() + "개");
	}

	@Override
	public void onPause() {
		// Cancels queued share requests by their tag before pausing; the other requests here use
		// different tags.
		app().cancelPendingRequests("share_remocon.php");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Closes the cursor and nulls it, so any adapter call after destruction would find no
		// cursor.
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = null;
	}

	/**
	 * 탭을 클릭하면 발생하는 리스너
	 * <p>	사전에서에서 사용할 리모콘 정보를 가지고 있습니다.
	 * <p>
	 * @param position 클릭한 탭의 Index 값
	 */
	@Override
	public void onTabClick(final int position) {

		// Reading the title walks the cursor to this position, and the value is read twice here.
		MLog.i(mRemoconAdapter.getPageTitle(position).toString()+"탭 클릭 " + position);
		// getPageTitle(position) reads the rname of the tapped tab while holding the adapter.
		String name = mRemoconAdapter.getPageTitle(position).toString();
		// Reads the stored original rid for the tapped remocon; the key is the prefix plus uid,
		// sid and name.
		String original_rid = app().prefs().get(REMOCON_ORIGINAL_RID+mUID.concat(mSID).concat(name));
		mRemoconAdapter.getRemoconRDID(position);
		
		// Keeps only the part before the first comma. For example, a stored "12,3" becomes "12"
		// before it is saved as REMOCON_sat_RID.
		int commaIndex = original_rid.indexOf(",");
		if(commaIndex != -1)
			original_rid = original_rid.substring(0, commaIndex);
		
		app().prefs().put(REMOCON_sat_RID, original_rid);
		MLog.i(mRemoconAdapter.getPageTitle(position).toString()+"탭 클릭 " + position+",name:"+name+"RRid:"+original_rid);
	}

	@Override
	public void onTabLongClick(final int position) {
		// 하단바가 원격제어 화면인 경우에만 롱프레스(꾹누르기) 동작을 합니다.
		int index;
		// mAct may be null when the fragment is not attached to a MainActivity; the NPE is caught
		// and the long press is ignored.
		try {
			index = mAct.getCurrentMenuIndex();
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
		if(index != MainActivity.MENU_REMOTE) return;

		// Updates sensor state through the superclass before the menu opens.
		setSensorDID(isSensor);

		final int rid = mRemoconAdapter.getRemoconID(position);
		final int rdid = mRemoconAdapter.getRemoconRDID(position);
		MLog.i(mRemoconAdapter.getPageTitle(position).toString()+"탭 롱 클릭 RID:" + rid);
		final String title = mRemoconAdapter.getPageTitle(position).toString();
		// 다이얼로그 리스트 추가
		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.rename)); // 0
		list.add(getString(R.string.delete)); // 1
		// Only non-sensor remocons (rdid below 100000) get the share entry, so sensor menus have
		// three items instead of four.
		if (rdid < 100000)
			list.add(getString(R.string.share)); // 2
		list.add(getString(R.string.change_order)); // 3
		
		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);
		new MDialogList(getActivity())
												.setTitle(title)
												.setAdapter(adapter)
												.setMSelectedListener(
														new MDialogList.IMDialogListListener() {
															@Override
															public void onSelectedItem(View view, int pos, String msg) {
																MLog.i("pos=" + pos,"title=" + title);
																// 센서 리모콘은 공유 항목이 없으므로 순서변경이 2번째 위치
																if (rdid > 100000) {
																	if(pos == 2) pos = 3;
																}

																switch (pos) {
																case 0:// 이름변경
																	updateRemoconName(rid, title, rdid);
																	break;
																case 1:// 삭제
																	deleteRemocon(rid, title, rdid);
																	break;
																case 2:// 공유하기
																	shareRemocon(rid, title);
																	break;
																case 3:// 순서변경
																	// The result comes back through onActivityResult
																	// with this request code, which then refreshes the
																	// host activity.
																	startActivityForResult(new Intent(getActivity(), RemoconOrderChangeActivity.class), DIALOG_TAG_REMOCON_RE_ORDER);
																	break;
																default:
																	break;
																}
															}})
															.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == DIALOG_TAG_REMOCON_RE_ORDER)
		{
			// A ClassCastException from the first cast triggers the fallback; if both casts fail,
			// the error is only printed.
			try{
				((MainActivity)getActivity()).refereshView();
			}
			catch(Exception e)
			{
				try{
					((IPCamActivity)getActivity()).refereshView();
				}catch(Exception es)
				{
					es.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Prompts for a new name using the current name as the hint. When a voice assistant extra
	 * device is configured, the description gets an extra hint for light switch and motion bed
	 * remocons.
	 */
	private void updateRemoconName(final int rid,final String title, final int rdid) {
		String dialogTitle = getString(R.string.rename);
		String description = getString(R.string.input_remocon_name);

		// The stored extra device string is tested with regexes that match when it contains
		// "genie_" or "clova_" anywhere.
		String extra_necon = app().prefs().get("latest_necon_extra_device");
		if(extra_necon.matches(".*genie_.*")){
			// Sensor rdids here are formed as 100000 plus the parsed Sensor type code, the same
			// scheme getItem uses to pick sensor pads.
			if(rdid == 5874 || rdid == 5875 || rdid == 5876 || rdid == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)
					|| rdid == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE) ){	/// 원격 조명 스위치
				description = description.concat(getString(R.string.extra_device_giga_genie_add_sw_remocon_name));
			}else if(rdid == 100000+Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)){	/// 원격 모션베드
				description = description.concat(getString(R.string.extra_device_giga_genie_add_mbed_remocon_name));
			}
		}else if(extra_necon.matches(".*clova_.*")){
			if(rdid == 5874 || rdid == 5875 || rdid == 5876 || rdid == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) ||
					rdid == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)  ){
				description = description.concat("클-로-바");
			}else if(rdid == 100000+Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)){
				description = description.concat("클-로-바");
			}
		}

		MDialogEditText mDialog = new MDialogEditText(getActivity());
		mDialog.setHint(title)
				.setTitle(dialogTitle)
				.setDescription(description)
				.setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
					@Override
					public void onClickOk(String text) {
						// An empty or null name shows an alert and leaves the remocon unchanged.
						if (text != null && !text.isEmpty()) {// 변경하려는 이름.
							// For sensor remocons, the device-side name is changed and the host
							// refreshed only when setRename returns non-zero; other remocons are
							// only renamed through setRename.
							if (rdid > 100000) {
								if (setRename(title, text, rdid) != 0) {
									changeSensorRemoteName(rid, text);
									((MainActivity) getActivity()).refereshView();
								}
							} else {
								setRename(title, text, rdid);
							}
						} else {
							app().showAlert(getActivity(), R.string.alert, R.string.incorrect_remocon_name);
						}
					}
				}).show();
	}
	
	/**
	 * Deletes a remocon. Sensor remocons (rdid above 100000) go through deleteSensorRemote with no
	 * confirmation dialog; all others are removed after the user confirms.
	 */
	public void deleteRemocon(final int rid,final String title, final int rdid) {
		MLog.i("deleteRemocon RID : " + rid, "name : " + title, "RDID : " + rdid);
		String dialogTitle = getString(R.string.delete);
		String description = String.format(Locale.US, getString(R.string.delete_remocon_desc), title);
		
		if (rdid > 100000) {
			// When deleteSensorRemote returns false, the local row is removed here and the host
			// view refreshed.
			if (!deleteSensorRemote(rid)) {
				removeRemocon(rid);
			}
		} else {
			new MDialog(getActivity()).setTitle(dialogTitle).setDescription(description).setOnClickOk(new MDialog.IMDialogListener() {
				@Override
				public void onClickOk() {
					// Aircon prefs are cleared and counted before the row is removed, so
					// checkAircon still sees the remocon being deleted.
					if (rdid == REMOCON_AIRCON) {
						checkAircon(title);
					}
					removeRemocon(rid,title);
				}

			}).show();
		}
	}
	
	/**
	 * Removes by id only; the empty name skips the pref removal in the overload below.
	 */
	private void removeRemocon(int rid) {
		removeRemocon(rid, "");
	}
	
	/**
	 * Deletes the row, drops the stored original rid for that name, then refreshes whichever host
	 * activity this fragment is in.
	 */
	private void removeRemocon(int rid,String name) {
		app().remoconManager().removeRemoconByID(rid);
		// An empty name means there is no pref key to remove.
		if(!name.equals(""))
			Prefs.getInstance().prefsRemove(REMOCON_ORIGINAL_RID+mUID.concat(mSID).concat(name));
		// Tries MainActivity first and falls back to IPCamActivity; if both casts fail, only a log
		// line results.
		try{
			((MainActivity)getActivity()).refereshView();
		}catch(Exception e)
		{
			MLog.i("IPCam에서 Referesh");
			try
			{
				((IPCamActivity)getActivity()).refereshView();
			}catch(Exception ec)
			{
				MLog.i("또 실패 ㅠㅠ");
			}
		}
	}

	/**
	 * After confirmation, collects every button of the remocon into a JSON array of btn_tag,
	 * btn_name and ir_code, then uploads it.
	 */
	private void shareRemocon(final int rid, final String title) {
		String dialogTitle = getString(R.string.share);
		String description = String.format(Locale.US, getString(R.string.share_alert), title);
		new MDialog(getActivity()).setTitle(dialogTitle)
									.setDescription(description)
									.setOnClickOk(new MDialog.IMDialogListener() {
										@Override
										public void onClickOk() {
											JSONArray jsonArray = new JSONArray();
											Cursor cursor = app().remoconManager().getButtonCursor(rid);
											// A remocon with no buttons closes the cursor and
											// returns silently, so nothing is shared.
											if (!cursor.moveToFirst()) {
												cursor.close();
												return;
											}
											// The device code comes from the first button row only
											// and is sent as the remocon's did.
											String rdid = cursor.getString(cursor.getColumnIndex("rdid"));
											do {
												// A row that fails to convert is printed and
												// skipped, and the rest are still sent.
												try {
													JSONObject jsonIRcode = new JSONObject();
													jsonIRcode.put("btn_tag", cursor.getString(cursor.getColumnIndex("tag")));
													jsonIRcode.put("btn_name", cursor.getString(cursor.getColumnIndex("bname")));
													jsonIRcode.put("ir_code", cursor.getString(cursor.getColumnIndex("ircode")));
													jsonArray.put(jsonIRcode);
												} catch (Exception e) {
													e.printStackTrace();
												}
											} while (cursor.moveToNext());
											cursor.close();
											volleyShareRemocon(title, rdid, jsonArray.toString());
										}
									}).show();
	}
	
	/**
	 * Posts the remocon to the share endpoint with a progress dialog. A non-"0" rcode shows the
	 * duplicate-name alert; a network error shows the connection alert.
	 */
	private void volleyShareRemocon(final String title, final String rdid, final String ircodes) {
		app().showProgressDialog(getActivity(), null, true);
		String url = app().serverURL() + "share_remocon.php";
		
		StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject jsonObj = new JSONObject(response.toString());
					String rcode = jsonObj.getString("rcode");
					if (!rcode.equals("0")) {
						app().showAlert(getActivity(), R.string.alert, R.string.same_name_remocon_already_exists);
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
				app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				String rname = Utils.setURLEncod(title);
				String rdata = Utils.setURLEncod(ircodes);
				// The stored original rid is sent as stored, including any part after a comma,
				// unlike onTabClick and getItem, which trim it.
				String original_rid = app().prefs().get(REMOCON_ORIGINAL_RID+mUID+mSID+title);
				MLog.w("==> original_rid " + original_rid);
				String param = String.format(Locale.US, "sid=%s&uid=%s&did=%s&original_rid=%s&rname=%s&rdata=%s", mSID, mUID, rdid, original_rid, rname, rdata);
				MLog.i(param);
				Map<String, String> map = new HashMap<String, String>();
				// The whole query string, with name and IR data URL-encoded, is encrypted with the
				// app key and sent as the single field "p".
				map.put("p", Utils.encrypt(param, app().encryptKey()));
				return map;
			}
		};
		app().addToRequestQueue(jsObjRequest, "share_remocon.php");
	}

    /**
     * Weak references to the pads built by getItem, keyed by page position, so getFragment can
     * reach a live pad without keeping it from being collected.
     */
    protected Hashtable<Integer, WeakReference<Fragment>> fragmentReferences;

	// The requests of setSyncRmocon and setAirRemocon read these in getParams on Volley's network
	// thread while the pager reads them, so each method holds the adapter while it moves mCursor.
	public class RemoconAdapter extends FragmentPagerAdapter {

		public RemoconAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Walks the cursor from the first row to position and reads rname, so the cost grows with
		 * position; with no rows it returns NO_REMOCON.
		 */
		@Override
		public synchronized CharSequence getPageTitle(int position) {
			if(mCursor.getCount() == 0) {
				return NO_REMOCON;
			} else {
				mCursor.moveToFirst();
				for (int i = 0; i < position; i++) {
					mCursor.moveToNext();
				}
				return mCursor.getString(mCursor.getColumnIndex("rname"));
			}
		}

		/**
		 * Same walk as getPageTitle, returning the row's _id, or -1 when there are no rows.
		 */
		public synchronized int getRemoconID(int position) {
			if(mCursor.getCount() == 0) {
				return -1;
			} else {
				mCursor.moveToFirst();
				for (int i = 0; i < position; i++) {
					mCursor.moveToNext();
				}
				return mCursor.getInt(mCursor.getColumnIndex("_id"));
			}
		}
		
		/**
		 * Returns the row's rdid, or -1 when there are no rows; -1 matches no pad kind, so callers
		 * fall through their rdid checks.
		 */
		public synchronized int getRemoconRDID(int position) {
			if(mCursor.getCount() == 0) {
				return -1;
			} else {
				mCursor.moveToFirst();
				for (int i = 0; i < position; i++) {
					mCursor.moveToNext();
				}
				return mCursor.getInt(mCursor.getColumnIndex("rdid"));
			}
		}
		
		@Override
		public synchronized int getCount() {
			if(mCursor.getCount() == 0) {
				return 1;
			} else {
				return mCursor.getCount();
			}
		}

		@Override
		public synchronized Fragment getItem(int position) {
			MLog.i("탭getItem+position:" + position);
				// Cleared first so an empty hub leaves no stale rid from an earlier page.
				app().prefs().put(REMOCON_sat_RID, null);
				int rid;
				String name;
				int rdid;
				String original_rid;
				if (mCursor.getCount() != 0) {
					mCursor.moveToFirst();
					for (int i = 0; i < position; i++) {
						mCursor.moveToNext();
					}
					
					rid = mCursor.getInt(mCursor.getColumnIndex("_id"));
					name = mCursor.getString(mCursor.getColumnIndex("rname"));
					rdid = mCursor.getInt(mCursor.getColumnIndex("rdid"));
					original_rid = app().prefs().get(REMOCON_ORIGINAL_RID+mUID.concat(mSID).concat(name));
					// Trims at the first comma as in onTabClick; the trimmed value is also used
					// below to pick a settop box or air cleaner variant.
					int commaIndex = original_rid.indexOf(",");
					if(commaIndex != -1)
						original_rid = original_rid.substring(0, commaIndex);
					app().prefs().put(REMOCON_sat_RID, original_rid);
				} else {
					// Placeholder values for the empty case. rdid -1 falls to the default branch
					// and, not being above 100000, yields the nothing pad.
					original_rid = "";
					rdid = -1;
					name = "";
					rid = 0;
				}
				
				MLog.i("REMOCON ROAD RID:" + rid+" NAME:"+name+" RDID:"+rdid);


				RemoconPad remoconPad;
				switch(rdid){
				case REMOCON_CUSTOM :
					remoconPad = RemoconPad0Custom.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_TV :
					remoconPad = RemoconPad1TV.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_AIRCON : 
					remoconPad = RemoconPad2Air.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_DVD :
					remoconPad = RemoconPad3DVD.newInstance(rid, name, rdid, mSID);
					break; 
				case REMOCON_AUDIO : 
					remoconPad = RemoconPad4Audio.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_SETTOPBOX :
					// A specific stored original rid selects the alternate settop box pad; any
					// other value gets the standard one.
					if(original_rid.equals("5910")){
						remoconPad = RemoconPad51SattopBoxHCN.newInstance(rid, name, rdid, mSID);
					}else{
						remoconPad = RemoconPad5SattopBox.newInstance(rid, name, rdid, mSID);
					}
					break;
				case REMOCON_DOORLOCK : 
					remoconPad = RemoconPad6DoorLock.newInstance(rid, name, rdid, mSID);
					break; 
				case REMOCON_ROBOT_CLEANER : 
					remoconPad = RemoconPad7RobotCleaner.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_CURTAIN : 
					remoconPad = RemoconPad8Curtain.newInstance(rid, name, rdid, mSID);
					break; 
				case REMOCON_ELECTRIC_LIGHT : 
					remoconPad = RemoconPad9ElectricLight.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_ELECTRIC_FAN : 
					remoconPad = RemoconPad10ElectricFan.newInstance(rid, name, rdid, mSID);
					break; 
				case REMOCON_PET_FEEDER : 
					remoconPad = RemoconPad11PetFeeder.newInstance(rid, name, rdid, mSID);
					break;
				case REMOCON_HUMIDIFIER : 
					remoconPad = RemoconPad17Humidifier.newInstance(rid, name, rdid, mSID);
					break; 
				case REMOCON_AIR_CLEANER :
					if("5970".equals(original_rid))
						remoconPad = RemoconPad16AirCleanerHaan.newInstance(rid, name, rdid, mSID);
					else 
						remoconPad = RemoconPad16AirCleaner.newInstance(rid, name, rdid, mSID);
					break;
				// These rdids all share the second light pad, as do the two light switch sensor
				// types in the default branch.
				case 5874:
				case 5875:
				case 5876:
				case 5877:
				case 5878:
				case 5879:
				case 5882:
				case 5883:
				case 5884:
				case 5885:
				case 5886:
				case 5887:
					remoconPad = RemoconPad9ElectricLight2.newInstance(rid, name, rdid, mSID);
					break;	
				default:
					// Sensor remocons are matched as 100000 plus a Sensor type code; an unmatched
					// sensor or ordinary code gets the nothing pad.
					if(rdid > 100000) {
						if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_ZIGBEE_PET_FEEDER))) { ///{ IoT펫피더 }
							remoconPad = RemoconPad11PetFeeder.newInstance(rid, name, rdid, mSID);
						} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_GAS_BREAKER))) { ///{ 가스차단기 }
							remoconPad = RemoconPad12GasBreaker.newInstance(rid, name, rdid, mSID);
						} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE))) { ///{ 스마트전등 원격 조명 Page-1,2,3 }
							remoconPad = RemoconPad9ElectricLight2.newInstance(rid, name, rdid, mSID);
						} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_SMART_PLUG))) { ///{ 원격 스마트 플러그 1,2,3 }
							remoconPad = RemoconPad13SmartPlug.newInstance(rid, name, rdid, mSID);
					  	} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED))) { ///{ 모션베드 }
							remoconPad = RemoconPad14MotionBed.newInstance(rid, name, rdid, mSID);
                        } else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_SMART_DOOR_LOCK))) { ///{ 스마트 도어록 }
							remoconPad = RemoconPad6DoorLock2.newInstance(rid, name, rdid, mSID);
						} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_RECLINER_SOFA))) { ///{ 리클라이너소파 }
							remoconPad = RemoconPad15ReclinerSofa.newInstance(rid, name, rdid, mSID);
						} else if (rdid == (100000 + Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE))) { ///{ 조명스위치 }
							remoconPad = RemoconPad9ElectricLight2.newInstance(rid, name, rdid, mSID);
					  	} else {
							remoconPad = getPadNothing();
						}
					} else {
						remoconPad = getPadNothing();
					}
					break;
				}

                // Overwrites any earlier pad reference at this position, so getFragment returns
                // the latest pad built for it.
                fragmentReferences.put(position, new WeakReference<Fragment>(remoconPad));
				return remoconPad; 
			}
	}

	/**
	 * Returns the pad at position, or null if getItem never built it or it has been collected;
	 * callers must null-check before casting.
	 */
	public Fragment getFragment(int position) {
        WeakReference<Fragment> weakReference = fragmentReferences.get(position);
        return (weakReference == null) ? null : weakReference.get();
    }
	
	/**
	 * Protected so a subclass can return a different empty pad.
	 */
	protected RemoconPadNothing getPadNothing() {
		return RemoconPadNothing.newInstance();
	}

	/**
	 * 에어컨을 삭제해야 하는지 확인하는 함수
	 * @param name 삭제하려는 리모콘의 이름
	 */
	private void checkAircon(String name) {
		//사전 에어컨 보내줄 데이터 날려줘야함.
		String custom_uid = mUID.concat(mSID).concat(name);
		// Removes the five stored aircon settings for this name, the same keys the voice callbacks
		// in onCreateView read.
		Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_power).concat(custom_uid));
		Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_temp).concat(custom_uid));
		Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_wind_pow).concat(custom_uid));
		Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_wind_dir).concat(custom_uid));
		Prefs.getInstance().prefsRemove(getString(R.string.pref_remocon_air_mode).concat(custom_uid));
		// The server update applies only to the four listed product builds.
		if (app().getProduct().equals("PRODUCT_SMARTLENTAL") 
				|| app().getProduct().equals("PRODUCT_A_MOBILE") 
				|| app().getProduct().equals("PRODUCT_HAANIOT")
				|| app().getProduct().equals("PRODUCT_TELTEVEX")) {
			int len = mRemoconAdapter.getCount();
			int aircon_number = 0;
			// Counts aircon pages, stopping at two. For example, pages [TV, AIRCON] give 1 and
			// send the update; [AIRCON, AIRCON] stop at 2 and send nothing.
			for (int i = 0; i < len; i++) {
				if (mRemoconAdapter.getRemoconRDID(i) == REMOCON_AIRCON) {
					aircon_number += 1;
					if (aircon_number > 1) {
						break;
					}
				}
			}
			if (aircon_number == 1) {
				// 에어컨이 1개일 경우에만 서버에 등록하도록 한다.
				setAirRemocon("2");
			}
		}
	}

	/**
	 * 현재의 에어컨 상태를 서버에 등록하는 함수
	 * @param isAir 1:에어컨 리모콘을 가지고 있지 않아서 보내는 Request / 2:아닌경우
	 */
	public void setAirRemocon(final String isAir) {
		// Posts the aircon flag with this device's push id. On rcode "0", the value "1" stores
		// necon_ai_aircon as false and any other value stores it as true.
		app().showProgressDialog(getActivity(), null, true);
		String url = app().serverURL() + "set_air_remocon.php";
		
		StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				MLog.i("set_air_remocon.php:"+response);
				try {
					JSONObject jsonObj = new JSONObject(response.toString());
					String rcode = jsonObj.getString("rcode");
					if (rcode.equals("0")) {
						MLog.i("==> 앞으로 에어컨 서버 등록  "+(isAir.equals("1")? "불가능함":"가능함"));
						if (isAir.equals("1")) {
							app().prefs().put("necon_ai_aircon", false);
						} else {
							app().prefs().put("necon_ai_aircon", true);
						}
					}
					// Non-zero rcodes change no pref; the dialog is dismissed either way.
					app().dismissDialog();
				} catch (JSONException e) {
					e.printStackTrace();
					app().showToast(getActivity(), R.string.error_has_occurred_desc);
					app().dismissDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				app().showToast(getActivity(), R.string.failed_to_connect_to_server);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Read at send time from the push mode chosen in prefs.
				String reg_id = getRegID();
				String param = String.format(Locale.US, "uid=%s&sid=%s&reg_id=%s&is_air=%s", mUID, mSID, reg_id, isAir);
				MLog.i(param);
				Map<String, String> map = new HashMap<String, String>();
				map.put("p", Utils.encrypt(param, app().encryptKey()));
				return map;
			}
		};
		app().addToRequestQueue(jsObjRequest, "set_air_remocon.php");	
	}
	/**
	 * 폰의 ID를 확인하는 함수
	 * <p>	폰의 ID를 확인하여 리턴한다. 
	 */
	private String getRegID() {
		// push_mode "2" uses the Baidu push id, "4" the FCM token, and any other value the GCM
		// registration id.
		String mode = app().prefs().get("push_mode");
		if (mode.equals("2")) {
			return app().prefs().get("baidu_push_id");
		} else if (mode.equals("4")) {
			return app().prefs().get("fcm_token_id");
		} else {
			return app().prefs().get("gcm_reg_id");
		}
	}

	/**
	 * 사전 리모콘을 서버에 등록하는 함수
	 */
	public void setSyncRmocon() {
		// Users whose hub grade is "2" skip the sync entirely, and no dialog is shown.
		if(app().neconManager().get(mUID, mSID).getGrade().equals("2")) return;
		app().showProgressDialog(getActivity(), null, true);
		// The endpoint sits under the third-party base URL, in a path that includes the buyer code
		// from resources.
		String url = app().getThirdPartyURL() + "common/" + app().buyerCode(getString(R.string.buyer_code)) + "set_sync_remocon.php";
		MLog.i("url:"+url);
		StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// The response is logged and the dialog dismissed. The rcode is read, but its
				// result changes nothing, and a JSON failure is ignored.
				MLog.i(url+":"+response);
				app().dismissDialog();
				try {
					JSONObject jsonObj = new JSONObject(response);
					jsonObj.getString("rcode").equals("0");
				} catch (JSONException e) {
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				app().dismissDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				int len = mRemoconAdapter.getCount();
				int rdid;
				String original_rid = null;
				String rname = null;
				JSONArray jsonArray = new JSONArray();
				for(int i =0; i<len; i++){
					// For an empty hub the count is 1 and this title is NO_REMOCON, so a single
					// entry is built from that name's prefs.
					rname = (String)mRemoconAdapter.getPageTitle(i);
					rdid = mRemoconAdapter.getRemoconRDID(i);
					original_rid = app().prefs().get(REMOCON_ORIGINAL_RID+mUID.concat(mSID).concat(rname));
					// These light rdids are reported to the server as REMOCON_ELECTRIC_LIGHT (9)
					// instead of their own codes.
					if(rdid == 5874 || rdid == 5875 || rdid == 5876)
						rdid = REMOCON_ELECTRIC_LIGHT;
					try{
					JSONObject jsonObj1 = new JSONObject();
					// Trims the original rid at the first comma. If the pref is missing the call
					// throws, the catch prints it, and that entry is left out of the array.
					int commaIndex = original_rid.indexOf(",");
					if(commaIndex != -1)
						original_rid = original_rid.substring(0, commaIndex);
					jsonObj1.put("rid", original_rid);
					jsonObj1.put("did", rdid);
					jsonArray.put(jsonObj1);
					}catch(Exception e){
						e.printStackTrace();
					}
					MLog.w("==> 등록된 리모컨 ", rname, "DID : "+rdid, "RID : "+ original_rid);
				}
				// The JSON array is formatted into the query string through its toString, then the
				// string is encrypted like the other requests.
				String param = String.format(Locale.US, "sid=%s&uid=%s&data=%s", mSID, mUID, jsonArray);
				MLog.i(param);
				Map<String, String> map = new HashMap<String, String>();
				MLog.i(url+"?"+param);
				map.put("p", Utils.encrypt(param, app().encryptKey()));
				return map;
				}
			};
		// This request is tagged with its full URL, so the share-tag cancel in onPause does not
		// remove it.
		ApplicationClass.getInstance().addToRequestQueue(jsObjRequest, url);
		app().remoconManager().getRemoconLength(mUID, mSID);
	}
}

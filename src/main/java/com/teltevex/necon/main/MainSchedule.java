/*
 * Shows the schedules for the current user and device as a grid, and lets an admin-grade user add,
 * edit, enable or delete them through server calls. onResume fetches the list from the server into
 * mSchedules, and updateView then draws either the grid, backed by ScheduleAdapter over that same
 * list, or an empty page with an add button. Adding runs a chain of dialogs: pick a remote from
 * the local cursor, pick an action, then pick a date and time. The result is posted as an
 * encrypted parameter, and every successful add, edit or delete fetches the list again, which
 * redraws the view.
 */
package com.teltevex.necon.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.remocon.RemoconSensor;
import com.teltevex.necon.schedule.CAlarm;
import com.teltevex.necon.schedule.Schedule;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogCheckboxList;
import com.teltevex.necon.views.MDialogCheckboxListAdapter;
import com.teltevex.necon.views.MDialogCheckboxListItem;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.teltevex.necon.views.MDialogScheduleDateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 예약 메인 페이지
 *
 */
@SuppressLint("NewApi")
public class MainSchedule extends RemoconSensor {
	
	/**
	 * Container handed to onCreateView. onCreateView returns null, so updateView adds the page
	 * into this container itself; the container is null before onCreateView and after onDestroy.
	 */
	private ViewGroup mContainer;
	/**
	 * Set in onAttach and used by updateView to get a LayoutInflater, so updateView must not run
	 * before the fragment is attached.
	 */
	private Context mContext;
	private GridView mListView;
	private ScheduleAdapter mAdapter;
	
	/**
	 * ScheduleAdapter reads this list directly for its count and rows, so a change here shows up
	 * only after notifyDataSetChanged or updateView.
	 */
	private ArrayList<Schedule> mSchedules; 	//예약 설정 리스트 불러오기 위한 변수
	/**
	 * Holds the most recent list dialog; each new dialog replaces it, so onDestroy can dismiss
	 * only the latest one.
	 */
	private MDialogList mDialogList;
	private MDialogCheckboxList mDialogCheckboxList;
	 
	@Override
	public void onActivityResult(int reqeustCode, int resultCode, Intent data) {
		super.onActivityResult(reqeustCode, resultCode, data);
	}

	/**
	 * 생성할때 어댑터, 스케쥴 설정 리스트 불러오기 위한 변수 초기화 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created before any view exists; updateView attaches it to the grid once
		// there is at least one schedule.
		mAdapter = new ScheduleAdapter(getActivity());
		mSchedules = new ArrayList<Schedule>();
	}

	/**
	 * 스케줄 설정페이지 보여줌 (컨테이너 불러오기)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the container for later redraws, because the server callbacks rebuild the page
		// long after this method has returned.
		mContainer = container;
		Utils.recursiveRecycle(mContainer);
		updateView();
		return null;
	}

	private void localTimerTest() {
		CAlarm alarm = new CAlarm(getActivity());
		String HH = "10";
		String mm = "10";
		long l = alarm.timeToMillisecond(Integer.parseInt(HH), Integer.parseInt(mm), 0L);
		Intent intent = new Intent(getActivity().getPackageName()+".ALARM");
		intent.putExtra("UID", mUID);
		intent.putExtra("SID", mSID);
		intent.putExtra("TYPE", Schedule.TYPE_REMOCON);
		alarm.alarmSetting(l, intent, CAlarm.Broadcast);
	}
	
	/**
	 * 만들어진 스케줄 설정 페이지를 불러오는 메소드
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The list is fetched again on every resume, so schedules changed elsewhere appear when
		// the screen comes back.
		getScheduleList();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * 폐기할 때 컨테이너 정리 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the container reference makes any late server callback that calls updateView
		// return early instead of adding views to a destroyed screen.
		Utils.recursiveRecycle(mContainer);
		mContainer = null;
		
		// Dialogs that are still open are dismissed so they do not outlive the fragment that
		// created them.
		if(mDialogCheckboxList!=null) mDialogCheckboxList.dismiss();
		if(mDialogList!=null) mDialogList.dismiss();
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	/**
	 * 만들어진 스케줄 설정 형태로 보여주는 메소드 
	 */
	protected void updateView() {
		// Server callbacks can arrive before onCreateView or after onDestroy, when the container
		// is null; this guard turns those calls into no-ops.
		if(mContainer == null) return;
		Utils.recursiveRecycle(mContainer);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// A non-empty list gets the grid; an empty list gets the placeholder layout, whose button
		// starts the same add flow as the menu item.
		if(mSchedules.size()>0) {
			view = inflater.inflate(R.layout.dvr, mContainer, false);
			mListView = (GridView) view.findViewById(R.id.dvr_item_list);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		} else {
			view = inflater.inflate(R.layout.dvr_nothing, mContainer, false);
			((Button)view.findViewById(R.id.dvr_btn_add)).setText(getString(R.string.schedule_action_add));
			
			((Button)view.findViewById(R.id.dvr_btn_add)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addScheduleModelDialog();
				}
			});
		}
		mContainer.addView(view);
	}

	@Override
	/**
	 * 위에 액션바 보여주기 위한 메소드
	 */
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.menu_schedule, menu);
	}
	
	@Override
	/**
	 * 위에 액션바 클릭했을때 메소드 
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The add item opens the add flow, and the event is still passed on to the superclass
		// afterwards.
		if(id == R.id.add_new_schedule) {
			addScheduleModelDialog();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 새로운 스케줄 추가할때 관리자 권한 확인 후  리모콘 리스트 조회 메소드 
	 */
	private void addScheduleModelDialog() {
		if(app().neconManager().get(mUID, mSID).getGrade().equals("2")) {	//2: 일반유저 -> 알람을 표시하고 리턴 
			app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
			return;
		}
		// Only users who pass the grade check reach the remote picker.
		getRemoconList();
	}
	
	/**
	 * 리모콘에 있는 리스트 불러오기 메소드 
	 */
	private void getRemoconList() {
		// Cursor of remotes for this user and device; it is closed at the end of the method on
		// both the empty and non-empty paths.
		Cursor c = app().remoconManager().getRemoconCursor(mUID, mSID);
		if(c.getCount()==0) {
			MLog.w("리모컨 없음");
			app().showAlert(getActivity(), R.string.alert, R.string.please_add_a_remote_control);
		} else {
			// Each entry is {rid, name, rdid}; getRemoconActionDaiglog reads the entry back by
			// these three positions.
			final ArrayList<Object[]> remoconList = new ArrayList<Object[]>();
        	remoconList.clear();
        	c.moveToFirst();
        	
        	// Only TV, air conditioner, the two light-switch types, the bed type and, in debug
        	// builds only, the fan are kept. Sensor-backed remotes are stored with their sensor
        	// type plus 100000, so, for example, a sensor type of 5 would be matched as rdid
        	// 100005.
        	for(int i=0; i<c.getCount(); i++) {
        		int rid = c.getInt(c.getColumnIndex("_id"));
        		String rname = c.getString(c.getColumnIndex("rname"));
        		int rdid = c.getInt(c.getColumnIndex("rdid"));
        		MLog.i("REMOCON --> RID:"+rid+" NAME:"+rname+" RDID:"+rdid);
        		if(rdid==Remocon.REMOCON_TV) 		remoconList.add(new Object[]{rid, rname, rdid});	//TV
        		else if(rdid==Remocon.REMOCON_AIRCON) 	remoconList.add(new Object[]{rid, rname, rdid});	//에어컨
        		else if(rdid==Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)+100000)	remoconList.add(new Object[]{rid, rname, rdid});//지그비 스위치 3구
        		else if(rdid==Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)+100000)		remoconList.add(new Object[]{rid, rname, rdid});//지그비 스위치 2구
				else if(rdid==Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)+100000)		remoconList.add(new Object[]{rid, rname, rdid});//침대
        		else if(rdid==Remocon.REMOCON_ELECTRIC_FAN && ApplicationClass.DEBUG) remoconList.add(new Object[]{rid, rname, rdid}); //선풍기
        		c.moveToNext();
        	}
        	
        	// If the cursor has rows but none is of a supported kind, the same "add a remote"
        	// alert is shown as for an empty cursor.
        	if(remoconList.size()>0) {
        		final String title = getString(R.string.remote);
	        	final ArrayList<String> list = new ArrayList<String>();
	        	// Dialog labels are built in the same order as remoconList, so a dialog position
	        	// maps straight back to its entry.
	        	for(Object[] a : remoconList) list.add(a[1].toString());
	        	
	        	final MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);
	        	(mDialogList = new MDialogList(getActivity())).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
					@Override
					public void onSelectedItem(View v, int pos, String item) {
						// The choice is matched by its position in the list, so remotes that
						// share a name are told apart.
						Object[] selectedObject = null;
						for(Object[] a : remoconList)
							if(a == remoconList.get(pos)) { selectedObject = a; break;} 
						
						if(selectedObject!=null) {
							getRemoconActionDaiglog( selectedObject );
						}
					}
				}).show();
        	} else {
        		app().showAlert(getActivity(), R.string.alert, R.string.please_add_a_remote_control);
        	}
		}
		// Runs after both branches; the dialog has already copied what it needs into remoconList.
		c.close();
	}
	
	
	/** 추가한 리모콘 종류 확인해서 동작 선택 다이얼로그 보여주기 */
	private void getRemoconActionDaiglog( Object[] object) {
		// Unpacks the {rid, name, rdid} entry built in getRemoconList; the name becomes the dialog
		// title and the prefix of the action name.
		final int rid = Integer.parseInt(object[0].toString());
		final String title = object[1].toString();
		final int selectRemocon  = Integer.parseInt(object[2].toString());
		final ArrayList<String> list = new ArrayList<String>();
		
		// TV and fan offer a single power action, while the air conditioner gets separate on and
		// off actions.
		if(selectRemocon==Remocon.REMOCON_TV||selectRemocon==Remocon.REMOCON_ELECTRIC_FAN) {
			list.add(getString(R.string.schedule_remote_power));
		} else if(selectRemocon==Remocon.REMOCON_AIRCON) {
			list.add(getString(R.string.schedule_remote_power_on));
			list.add(getString(R.string.schedule_remote_power_off));
		} else if(selectRemocon==Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)+100000) {
			// Light switches skip the action list here; their tag, title and type are passed on as
			// {title, tag, type}, the array that getZigbeeLightSwitch reads as o[0], o[1] and
			// o[2].
			String sensorTag = app().remoconManager().getSensorRemoteTag(rid);
			getRemoconZigbeeLightSwitch(sensorTag, new String[]{title, sensorTag, Sensor.TYPE_LIGHT_SWITCH_THREE_LINE});
			return;
		} else if(selectRemocon==Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)+100000) {
			String sensorTag = app().remoconManager().getSensorRemoteTag(rid);
			getRemoconZigbeeLightSwitch(sensorTag, new String[]{title, sensorTag, Sensor.TYPE_LIGHT_SWITCH_TWO_LINE});
			return;
		} else if(selectRemocon==Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)+100000) {
			// The bed entries and the on/off entries built from this label must match the strings
			// compared in the selection listener below, or no command is chosen.
			String param1 = getString(R.string.schedule_remote_motionbed_under_bed_light);

			list.add(getString(R.string.schedule_remote_motionbed_zero_gravity));
			list.add(getString(R.string.schedule_remote_motionbed_flat));
			list.add(getString(R.string.schedule_remote_motionbed_anti_snore));
			list.add(getString(R.string.schedule_remote_motionbed_memory_a));
			list.add(getString(R.string.schedule_remote_motionbed_memory_b));
			
			list.add(String.format(Locale.US, getString(R.string.schedule_remote_param1_on), param1));
			list.add(String.format(Locale.US, getString(R.string.schedule_remote_param1_off), param1));

		}
		
		// For the light-switch types this point is never reached, because those branches return
		// above.
		final MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);
		(mDialogList = new MDialogList(getActivity())).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
        	
			@Override
			public void onSelectedItem(View v, int pos, String item) {
				// The bed's choice becomes a sensor schedule; any value below 100000 is an IR
				// remote handled by setIRremoconOption, and anything else only gets an error
				// toast.
				if(selectRemocon ==Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)+100000)		// CHERISH_MOTION_BED
				{

					// The tag is fetched again by rid here, because the one looked up earlier was
					// local to a branch that is not in scope in the listener.
					String sensor_tag = app().remoconManager().getSensorRemoteTag(rid);

					// The stored action name reads "remote name - action label".
					String di = title + " - " + item;
					String com = null;
					String param1 = getString(R.string.schedule_remote_motionbed_under_bed_light);

					String param1_on = String.format(Locale.US, getString(R.string.schedule_remote_param1_on), param1);
					String param1_off = String.format(Locale.US, getString(R.string.schedule_remote_param1_off), param1);

					// The chosen label is matched against the same resource strings used to fill
					// the list; a label that matches none leaves com as null.
					if(item.equals(getString(R.string.schedule_remote_motionbed_zero_gravity))) 	com = "0C";
					else if(item.equals(getString(R.string.schedule_remote_motionbed_flat))) 		com = "0D";
					else if(item.equals(getString(R.string.schedule_remote_motionbed_anti_snore))) 			com = "0E";
					else if(item.equals(getString(R.string.schedule_remote_motionbed_memory_a))) 	com = "0F";
					else if(item.equals(getString(R.string.schedule_remote_motionbed_memory_b))) 		com = "13";

					else if(item.equals(param1_on)) 	com = "11";
					else if(item.equals(param1_off)) 		com = "12";
					// Passes the label, the tag and the bed sensor type on, so the schedule is
					// saved as TYPE_SENSOR.
					setSensorOption(di, sensor_tag, Sensor.TYPE_CHERISH_MOTION_BED, com);
				}
				else
				if(selectRemocon < 100000)setIRremoconOption(selectRemocon, title, item); 	//IR 리모콘
				else app().showToast(getActivity(), "ERROR - 잘못된 접근");
			}
		}).show();
	}
	
	/** 센서 옵션 설정 */
	private void setSensorOption(String actionName, String sensorID, String sensorType, String command) {
		// The order {sensorID, sensorType, command} is the one addSchedule's sensor branch reads
		// as o[0], o[1] and o[2].
		Object[] o = new Object[]{sensorID, sensorType, command};
		MLog.i("actionName : "+actionName+" command : "+command);
		getTimeSettingDialog(Schedule.TYPE_SENSOR, actionName, o);
	}
	
	/** 리모콘 옵션 설정 */
	private void setIRremoconOption(int remoconType, String title, String item ) {
		String irCodeName = "";
		// Maps the remote type and chosen label to a code name; a label that matches no branch
		// leaves the name empty.
		if(remoconType==Remocon.REMOCON_TV) irCodeName = "TV_POWER";
		else if(remoconType==Remocon.REMOCON_AIRCON) {
			if(item.equals(getString(R.string.schedule_remote_power_on)))  irCodeName = "AIR_POWER";
			else if(item.equals(getString(R.string.schedule_remote_power_off))) irCodeName = "AIR_POWER_OFF";
		} 
		else if(remoconType==Remocon.REMOCON_ELECTRIC_FAN) irCodeName = "FAN_POWER";
		
		// The stored IR code is looked up by remote name and code name, and it is then sent as
		// ir_code in addSchedule.
		String ird = app().remoconManager().getIrCode(mUID, mSID, title, irCodeName);
		Object[] o = new Object[]{ird};
		
		// The item label is joined to the remote title by the four-argument overload below.
		getTimeSettingDialog(Schedule.TYPE_REMOCON, title, item, o);
	}
	
	private void getTimeSettingDialog(int sType, String actionName, Object[] o) {
		// Opens the picker in add mode with a repeat date type, an empty week and -1 for every
		// date and time field, meaning no value is preset.
		getTimeSettingDialog(true, sType, actionName, Schedule.DATE_TYPE_REPEAT, Schedule.WEEK_ZERO, -1, -1, -1, -1, -1, o);
	}
	
	private void getTimeSettingDialog(int sType, String actionName, String item,  Object[] o) {
		// Same as the overload above, except that the action name becomes "title - item", for
		// example "Living TV - Power".
		getTimeSettingDialog(true, sType, actionName.concat(" - ").concat(item), Schedule.DATE_TYPE_REPEAT, Schedule.WEEK_ZERO, -1, -1, -1, -1, -1, o);
	}
	
	private void getTimeSettingDialog(boolean addMode, int sType, String actionName, int dateType, String weekDate, int year, int month, int day, int hour, int min, Object[] o) {
		String title = getString(R.string.schedule_time_setting);
		String type = "";
		// Maps the schedule type to its label; the literals 3 and 4 are the same type values that
		// getScheduleList and addSchedule handle as security and camera.
		switch (sType) {
		case Schedule.TYPE_REMOCON: 	type = getString(R.string.remote); 		break;
		case Schedule.TYPE_SENSOR: 	type = getString(R.string.sensor);  	break;
		case 3: 	type = getString(R.string.security);	break;
		case 4: 	type = getString(R.string.ipcam);		break;
		}

		final MDialogScheduleDateTimePicker dialog = new MDialogScheduleDateTimePicker(getActivity());
		dialog.setTitle(title);
		dialog.setScheduleTypeText(type);
		dialog.setActionText(actionName);
		dialog.setCalendar(dateType, weekDate, year, month, day, hour, min);
		dialog.setOnClickOk(new MDialogScheduleDateTimePicker.IMDialogWheelDatePickerListener() {
			@Override
			public void onClickOk(String title, String action,
					int dateType, String weekDate, int year, int month, int day,
					int hour, int min, int setTimerVolume) {

				String dateWeek;
				// Hour and minute are zero-padded, so 7 and 5 become "07:05", the form addSchedule
				// and modSchedule append ":00" to.
				String time = String.format("%02d", hour).concat(":").concat(String.format("%02d", min));

				// A repeat schedule keeps its weekday mask; any other type becomes "yyyy-MM-dd"
				// with zero padding, for example a year, month 3 and day 9 give "<year>-03-09".
				if(dateType==Schedule.DATE_TYPE_REPEAT) dateWeek = weekDate;
				else dateWeek = year+"-"+String.format("%02d", month)+"-"+String.format("%02d",day);
				MLog.w("T : "+dateType+" weekDate ==>"+dateWeek+" "+time);
				// In add mode o is the type-specific payload; in edit mode it must be {scheduleID,
				// isPush} as built in modifyTimeSetting.
				if(addMode) {
					addSchedule(sType, dateType, dateWeek, time, action, o);
				} else {
					String id =  o[0].toString();
					boolean is_push = Boolean.parseBoolean(o[1].toString());
					modSchedule(id, dateType, dateWeek, time, action, is_push);
				}
			}
		});
		dialog.show();
	}
	
	/**week decryption 
	 * Ex ) 0101100 */
	private String weekDecryption(String week) {
		String[] weekArray;
		int length = week.length();
		// Only a seven-character mask is decoded; any other length shows an empty label.
		if(length!=7) return "";
		
		// Position 0 of the mask is Sunday, and positions 1 to 6 run Monday to Saturday.
		weekArray = new String[]{
			getString(R.string.schedule_sun), getString(R.string.schedule_mon),  getString(R.string.schedule_tue), 
			getString(R.string.schedule_wed), getString(R.string.schedule_thu),  getString(R.string.schedule_fri), 
			getString(R.string.schedule_sat)
		};
		
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<length; i++) {
			// A space is added when the previous position was a '1', so that selected days are
			// separated; for example, "0101000" gives Monday and Wednesday joined by a space.
			if(i>0 && week.charAt(i-1)=='1') {
				if(sb.toString().length()>0) sb.append(" ");
			}
			if(week.charAt(i)=='1') sb.append(weekArray[i]);
		}
		return sb.toString();
	}
	
	
	/**
	 * 추가된 리스트를 수정하는 메소드 
	 */
	private void onLongPressScheduleItem( final Schedule schedules ) {
		// Edit and delete are guarded by the same grade check as adding.
		if(app().neconManager().get(mUID, mSID).getGrade().equals("2")) {	//2: 일반유저
			app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
			return;
		}
		String title = schedules.getActionName();
		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.setting));
		list.add(getString(R.string.delete));
		
		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), list);
		(mDialogList = new MDialogList(getActivity())).setTitle(title).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
			@Override
			public void onSelectedItem(View v, int pos, String item) {
				// The positions follow the order of the list above: 0 is setting, 1 is delete.
				switch (pos) {
				case 0:
					modifyTimeSetting( schedules );
					break;
				case 1:
					deleteSchedule(schedules.getScheduleID());
					break;
				}
			}
		}).show();
	}
	
	/** 추가된 예약의 시간 수정 다이얼로그 보여주는 메소드 */
	private void modifyTimeSetting( Schedule schedule ) {
		// Only a D-Day schedule stores "yyyy-MM-dd" in dateWeek; it is split on the dashes into
		// year, month and day, and the week mask is reset to WEEK_ZERO. Other types keep their
		// stored string and pass -1 for the date.
		final int dateTypeMode = schedule.getDateTypeMode();
		String dateWeek = schedule.getDateWeek();
		int year=-1, month=-1, day=-1;
		if(dateTypeMode==Schedule.DATE_TYPE_D_DAY) {
			int dash1 = dateWeek.indexOf("-");
			year = Integer.parseInt(dateWeek.substring(0, dash1).trim());
			dateWeek = dateWeek.substring(dash1+1, dateWeek.length()).trim();
			int dash2 = dateWeek.indexOf("-");
			month = Integer.parseInt(dateWeek.substring(0, dash2).trim());
			day = Integer.parseInt(dateWeek.substring(dash2+1, dateWeek.length()).trim());
			dateWeek = Schedule.WEEK_ZERO;
		}
		// The time has the form "HH:mm"; for example, "07:30" gives hour 7 and minute 30 for the
		// picker.
		String time = schedule.getTime().trim();
		int colon = time.indexOf(":");
		int hour = Integer.parseInt(time.substring(0, colon).trim());
		int min = Integer.parseInt(time.substring(colon+1, time.length()).trim());
		

		// The edit payload keeps the id and the current enabled flag, so saving a new time does
		// not change whether the schedule is enabled.
		Object[] o = new Object[]{schedule.getScheduleID(), schedule.isPush()};
		getTimeSettingDialog(false, schedule.getType(), schedule.getActionName(), dateTypeMode, dateWeek, year, month, day, hour, min, o);
	}
	
	/**
	 * 예약 설정 삭제하기 
	 * param ID 스케줄 ID 
	 */
	private void deleteSchedule( final String scheduleID) {
		// The progress dialog is dismissed on every path: success, an rcode error, a JSON error
		// and a network error.
		app().showProgressDialog(getActivity(), null, true);
		
		String url = app().serverURL()+"del_schedule.php";
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("del_schedule.php:" + response);
						try {
							JSONObject json = new JSONObject(response.toString());
							String rcode = json.getString("rcode");
							// rcode "0" fetches the list again, which redraws the grid; "1" means
							// the user lacks admin rights.
							if(rcode.equals("0")) getScheduleList();
							else if(rcode.equals("1")) app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
							else app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							app().dismissDialog();
						} catch(JSONException e) {
							e.printStackTrace();
							app().showToast(getActivity(), R.string.error_has_occurred_desc);
							app().dismissDialog();
							updateView();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
						updateView();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The user, device and schedule ids are formatted into one query string, which is
				// encrypted with the app key and sent as the single field "p".
				String query = String.format(Locale.US, "uid=%s&sid=%s&schedule_id=%s", mUID, mSID, scheduleID);
				MLog.i(query);
				Map<String, String>params = new HashMap<String, String>();
				params.put( "p", Utils.encrypt(query, app().encryptKey()) );
				return params;
			}
		};
		app().addToRequestQueue(request, "del_schedule.php");
	}
	

	/** 
	 * 옵션 설정된 예약들 리스트를 서버로 부터 받는 메소드 
	 */
	private void getScheduleList() {
		// Each call clears mSchedules and rebuilds it only when rcode is "0"; on any failure the
		// old list stays and the view is redrawn from it.
		app().showProgressDialog(getActivity(), null, true);
		
		String url = app().serverURL()+"get_schedule_list.php";
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("get_schedule_list.php:" + response);
						try {
							JSONObject json = new JSONObject(response.toString());
							String rcode = json.getString("rcode");
							if(rcode.equals("0")) {
								mSchedules.clear();
								JSONArray arr = json.getJSONArray("data");
								int l = arr.length();
								for(int i=0; i<l; i++) {
									JSONObject o = arr.getJSONObject(i);
									String scheduleID = o.getString("schedule_id");
									String actionName = o.getString("name");
									int type = o.getInt("type");
									int dateType = o.getInt("date_type");	//1: 날짜(D-Day), 2: 요일반복, 3: 타이머
									String week = o.getString("week");
									String setDate = o.getString("set_date");
									String isPush = o.getString("is_enable");
									// set_date arrives in UTC and is converted to local
									// "yyyy-MM-dd HH:mm:ss". The time is the text between the
									// first space and the last colon, so "… 07:30:00" gives
									// "07:30".
									String timeString = Utils.changeUtcToLocal(setDate); //yyyy-MM-dd HH:mm:ss
									boolean isCheck = (isPush.equals("1")?true:false);
									int blank = timeString.indexOf(" ");
									String time = timeString.substring(blank+1, timeString.lastIndexOf(":")).trim();
									String dateWeek = Schedule.WEEK_ZERO;
									// D-Day and timer schedules keep the local date part as
									// dateWeek; repeat schedules keep the server's week mask, and
									// an unknown type leaves WEEK_ZERO.
									switch (dateType) {
									case Schedule.DATE_TYPE_D_DAY:	//D-Day
										dateWeek = timeString.substring(0, blank).trim();
										break;
									case Schedule.DATE_TYPE_REPEAT: //요일반복
										dateWeek = week;
										break;
									case Schedule.DATE_TYPE_TIMER: //타이머
										dateWeek = timeString.substring(0, blank).trim();
										break;
									}

									final Schedule schedule = new Schedule(scheduleID, type, dateWeek, time, actionName, dateType, isCheck);
									// The "value" object holds type-specific fields; a missing key
									// throws JSONException, which ends the whole parse in the
									// catch block.
									JSONObject value = o.getJSONObject("value");
									switch (type) {
									case Schedule.TYPE_REMOCON: 	//리모콘
										schedule.setIrCode(value.getString("ir_code"));
										break;
									case Schedule.TYPE_SENSOR: 		//센서
										String sensorID = value.getString("sensor_id");
										String sensorType = value.getString("sensor_type");
										String command = value.getString("command");
										schedule.setSensorID(sensorID);
										schedule.setSensorType(sensorType);
										schedule.setSensorCommand(command);
										break;
									case 3: 	//보안
										schedule.setSecurityMode(value.getInt("mode"));
										break;
									case 4: 		//IPCAM
										String ipcamID = value.getString("ipcam_id");
										int presetNum = value.getInt("preset_num");
										schedule.setIpcamID(ipcamID);
										schedule.setIpcamPresetNum(presetNum);
										break;
									}
									
									mSchedules.add(schedule);
								}
								// Redraws only after every item has parsed, so the view moves from
								// the empty layout to the grid, or the reverse, in a single step.
								updateView();
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}
							app().dismissDialog();
						} catch(JSONException e) {
							e.printStackTrace();
							app().showToast(getActivity(), R.string.error_has_occurred_desc);
							app().dismissDialog();
							updateView();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(getActivity(), R.string.failed_to_connect_to_server);
						updateView();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The list request carries only the user and device ids, encrypted as "p".
				String query = String.format(Locale.US, "uid=%s&sid=%s", mUID, mSID);
				MLog.i(query);
				Map<String, String>params = new HashMap<String, String>();
				params.put( "p", Utils.encrypt(query, app().encryptKey()) );
				return params;
			}
		};
		app().addToRequestQueue(request, "get_schedule_list.php");
	}
	
	/**
	 * 예약 설정 추가 후 리스트 갱신
	 */
	private void addSchedule(int scheduleType, int dateType, String weekdate, String time, String actionName, Object[] o) {
		app().showProgressDialog(getActivity(), null, true);
		
		String url = app().serverURL()+"set_schedule.php";
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("set_schedule.php:" + response);
						try {
							JSONObject json = new JSONObject(response.toString());
							String rcode = json.getString("rcode");
							if(rcode.equals("0")) {
								getScheduleList();
							} else if(rcode.equals("1")) {
								String message = json.getString("message");
								String msg = String.format(Locale.US, getString(R.string.schedule_action_limit_count), message);
								app().showAlert(getActivity(), R.string.alert, msg);
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}
							app().dismissDialog();
						} catch(JSONException e) {
							e.printStackTrace();
							app().showToast(getActivity(), R.string.error_has_occurred_desc);
							app().dismissDialog();
							updateView();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(getActivity(), R.string.failed_to_connect_to_server);
						updateView();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// For a repeat schedule the date sent is today's date plus the chosen time, and
				// the weekday mask carries the recurrence.
				String tmpWeek = Schedule.WEEK_ZERO;
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).concat(" ").concat(time).concat(":00");
				
				int dType = Schedule.DATE_TYPE_REPEAT;
				if(dateType==Schedule.DATE_TYPE_REPEAT) {	//요일 반복
					tmpWeek = weekdate;
				} else {	//날짜 타입
					// Every type other than repeat is sent as D-Day, with its own "yyyy-MM-dd"
					// date and the time.
					dType = Schedule.DATE_TYPE_D_DAY;
					date = weekdate.concat(" ").concat(time).concat(":00");
				}
				//로컬 시간 -> UTC
				String utc = Utils.changeLocalToUTC(date);
				
				// The type-specific fields are appended before formatting, so the seven %s slots
				// are still filled in order: uid, sid, name, type, date_type, week and set_date.
				String query = "uid=%s&sid=%s&name=%s&type=%s&date_type=%s&week=%s&set_date=%s&is_enable=1";
				switch (scheduleType) {
				case Schedule.TYPE_REMOCON:	//리모콘
					query = query.concat("&ir_code=").concat(o[0].toString());
					break;
				case Schedule.TYPE_SENSOR:	//센서
					query = query.concat("&sensor_id=").concat(o[0].toString())
								 .concat("&sensor_type=").concat(o[1].toString())
								 .concat("&sensor_command=").concat(o[2].toString());
					break;
				case 3:	//보안
					query = query.concat("&secu_mode=").concat(o[0].toString());
					break;
				case 4: //IPCAM
					query = query.concat("&ipcam_id=").concat(o[0].toString())
								 .concat("&preset_num=").concat(o[1].toString());
					break;
				}
				String param = String.format(Locale.US, query, mUID, mSID, actionName, scheduleType, dType, tmpWeek, utc);
				
				MLog.i(param);
				Map<String, String>params = new HashMap<String, String>();
				params.put( "p", Utils.encrypt(param, app().encryptKey()) );
				return params;
			}
		};
		app().addToRequestQueue(request, "set_schedule.php");
	}
	

	private void modSchedule(String scheduleID, int dateType, String weekdate, String time, String actionName, boolean isPush) {
		app().showProgressDialog(getActivity(), null, true);
		
		String url = app().serverURL()+"update_schedule.php";
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i("update_schedule.php:" + response);
						try {
							JSONObject json = new JSONObject(response.toString());
							String rcode = json.getString("rcode");
							if(rcode.equals("0")) {
								getScheduleList();
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}
							app().dismissDialog();
						} catch(JSONException e) {
							e.printStackTrace();
							app().showToast(getActivity(), R.string.error_has_occurred_desc);
							app().dismissDialog();
							updateView();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						app().dismissDialog();
						app().showToast(getActivity(), R.string.failed_to_connect_to_server);
						updateView();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Both D-Day and timer are sent as D-Day with their stored date; a repeat schedule
				// sends today's date plus its week mask.
				String tmpWeek = Schedule.WEEK_ZERO;
				int timetype;	//1:D-day, 2: WEEKDAY
				String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date()).concat(" ").concat(time).concat(":00");
				if(dateType==Schedule.DATE_TYPE_D_DAY) {
					timetype = Schedule.DATE_TYPE_D_DAY;
					date = weekdate.concat(" ").concat(time).concat(":00");
				} else if( dateType == Schedule.DATE_TYPE_TIMER ) {
					timetype = Schedule.DATE_TYPE_D_DAY;
					date = weekdate.concat(" ").concat(time).concat(":00");
				} else {
					tmpWeek = weekdate;
					timetype = Schedule.DATE_TYPE_REPEAT;
				}

				String utc = Utils.changeLocalToUTC(date);
				// The enabled flag is sent as 1 or 0; the checkbox in each row calls this method
				// with only this value changed.
				int pushType = (isPush?1:0);	//사용 여부
				
				String query = "uid=%s&sid=%s&schedule_id=%s&name=%s&date_type=%s&week=%s&set_date=%s&is_enable=%s";
				// The argument order must match the eight placeholders in the query.
				String param = String.format(Locale.US, query, mUID, mSID, scheduleID, actionName, timetype, tmpWeek, utc, pushType);
				
				MLog.i(param);
				Map<String, String>params = new HashMap<String, String>();
				params.put( "p", Utils.encrypt(param, app().encryptKey()) );
				return params;
			}
		};
		app().addToRequestQueue(request, "update_schedule.php");
	}
	
	/**
	 * Rows are read straight from mSchedules, so the list and this adapter must change together on
	 * the main thread.
	 */
	public class ScheduleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public ScheduleAdapter(Context context) { inflater = LayoutInflater.from(context); }
		@Override public int getCount() { return mSchedules.size(); }
		@Override public Object getItem(int position) { return mSchedules.get(position); }
		@Override public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int pos, View v, final ViewGroup parent) {
			final Schedule schedules = mSchedules.get(pos);
			
			// A fresh row is inflated on every call and the recycled view is ignored, so each row
			// gets new listeners bound to its own schedule.
			v = inflater.inflate(R.layout.schedule_list_row, parent, false);
			
			final RelativeLayout itemLayout = (RelativeLayout) v.findViewById(R.id.schedule_row_item_layout);
			
			FrameLayout img = (FrameLayout) v.findViewById(R.id.schedule_img);
			// Only remote schedules set an icon here; other types keep whatever the layout
			// defines.
			if(schedules.getType()==Schedule.TYPE_REMOCON) img.setBackground(getResources().getDrawable(R.drawable.sc_icon_remote));
			
			
			final int dateType = schedules.getDateTypeMode();
			String dateWeek = schedules.getDateWeek();
			// A repeat schedule shows decoded day names; other types show the stored date string
			// as it is.
			String dw = (dateType==Schedule.DATE_TYPE_REPEAT?weekDecryption(dateWeek):dateWeek);
			((TextView) v.findViewById(R.id.schedule_calendar_text)).setText(dw);
			((TextView) v.findViewById(R.id.schedule_time_text)).setText(schedules.getTime());
			((TextView) v.findViewById(R.id.schedule_action_title)).setText(schedules.getActionName());
			
			CheckBox cb = (CheckBox) v.findViewById(R.id.schedule_action_control);
			// The checked state is set before the listener is attached, so filling in the row does
			// not send an update request.
			cb.setChecked(schedules.isPush());
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggling sends the schedule's current date, time and name together with the
					// new enabled state; getScheduleList then reloads the list.
					modSchedule(schedules.getScheduleID(), dateType, schedules.getDateWeek(), schedules.getTime(), schedules.getActionName(), isChecked );
				}
			});
			
			itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick( View v ) {
					onLongPressScheduleItem(schedules);
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
			
			return v;
		}
	}

	
	/** 조명 스위치 동작 선택 다이얼로그 */
	@Override
	protected void getZigbeeLightSwitch(JSONArray lightSwitch, final String[] o) {
		// For a switch with more than one light, "all on" and "all off" come first; a single light
		// gets only its own on/off pair.
		int cnt = lightSwitch.length();
		ArrayList<MDialogCheckboxListItem> list = new ArrayList<MDialogCheckboxListItem>();
		if(cnt!=1)list.add(new MDialogCheckboxListItem(getString(R.string.all_on), false));
		if(cnt!=1)list.add(new MDialogCheckboxListItem(getString(R.string.all_off), false));
		try {
			// Each light adds two rows, on then off, so every pair of rows shares one index in
			// onClickOk.
			for(int i=0; i<cnt; i++) {
				JSONObject light = lightSwitch.getJSONObject(i);
				String name = light.getString("name");
				String param1_on = String.format(Locale.US, getString(R.string.schedule_remote_param1_on), name);
				String param1_off = String.format(Locale.US, getString(R.string.schedule_remote_param1_off), name);
				list.add(new MDialogCheckboxListItem(param1_on, false));
				list.add(new MDialogCheckboxListItem(param1_off, false));
			}
		} catch(Exception e) {
			MLog.w("Exception");
		}
		// The dialog is also kept in mDialogCheckboxList so onDestroy can dismiss it.
		final MDialogCheckboxListAdapter adapter = new MDialogCheckboxListAdapter(getActivity(), list);
		final MDialogCheckboxList dialogCheckboxList = new MDialogCheckboxList(getActivity());
		mDialogCheckboxList = dialogCheckboxList;
		dialogCheckboxList.setTitle(o[0]).setAdapter(adapter).setOK(getString(R.string.ok)).setOnClickOK(new MDialogCheckboxList.IMDialogCheckboxListListener() {
			@Override
			public void onClickItem(int pos) {
				
			}
			
			@Override
			public void onClickOk(ArrayList<MDialogCheckboxListItem> list) {
				int l = list.size();
				int index = 0;
				// Removes the placeholder from the on and off templates to get their fixed text,
				// which then tells checked titles apart as on or off.
				String param1 = getString(R.string.schedule_remote_param1_on).replace("%1$s", " ").trim().trim();
				String param2 = getString(R.string.schedule_remote_param1_off).replace("%1$s", " ").trim().trim();
				StringBuffer sb = new StringBuffer();
				StringBuffer sb2 = new StringBuffer();
				for(int i=0; i<l; i++) {
					MDialogCheckboxListItem item = list.get(i);
					// Each checked row adds the two-digit pair index plus "1" for on or "0" for
					// off. For three lights, checking "all on" and the second light's off gives
					// "001,020", because the "all" pair takes index 00.
					if( item.getChecked() ) {
						String a = String.format("%02d", index);
						String b = null;
						String title = item.getTitle();
						if(title.indexOf(param1)!=-1)b = a.concat("1");
						else if(title.indexOf(param2)!=-1)b = a.concat("0");
						sb.append(",").append(b);
						sb2.append(", ").append(title);
					}
					
					// The index advances after every second row, matching the on/off pairs built
					// above.
					if(i%2==1)index++;
				}
				try {
					// If nothing is checked, a toast is shown and the dialog is opened again
					// instead of going on.
					if(sb2.toString().equals("")) {
						MToast.show(getActivity(), getString(R.string.please_select_actions), false);
						dialogCheckboxList.show();
					} else {
						// Drops the leading comma and the leading ", " so that the command and the
						// joined labels start with their first entry.
						String command = sb.substring(1, sb.length());
						String ThreeWay = sb2.substring(2, sb2.length());
						// The joined labels become the action name, and o[1] and o[2] are the
						// sensor tag and type from getRemoconActionDaiglog.
						setSensorOption(ThreeWay, o[1], o[2], command);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onClickCancel() {
			}
		}).show();
	}
}

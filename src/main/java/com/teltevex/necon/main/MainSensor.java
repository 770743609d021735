/*
 * Shows the paired sensors as a grid placed straight into the parent container, or an empty-state
 * view with an add button when there are none, and drives the pairing flow. The sensor list
 * mSensors comes from the superclass, and updateSensorView rebuilds the screen from it on each
 * call. SensorAdapter picks a row layout and a settings activity by sensor type. Pairing runs in
 * two popups: SelectSensorPopup lets the user pick a device type through ImageAdapter, then
 * GuidePopup shows a two-step guide and calls startPairing2, with successHandler set to dismiss
 * the guide. A long press on a row offers rename and delete through list and edit-text dialogs.
 */
package com.teltevex.necon.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.remocon.RemoconSensor;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorListItemAbstract;
import com.teltevex.necon.sensor.SensorPairingGuideResource;
import com.teltevex.necon.sensor.SensorSettingAbstract;
import com.teltevex.necon.sensor.SensorSettingCherishDoorLock;
import com.teltevex.necon.sensor.SensorSettingDefault;
import com.teltevex.necon.sensor.SensorSettingDoor;
import com.teltevex.necon.sensor.SensorSettingGasCircuitBreakerActivity;
import com.teltevex.necon.sensor.SensorSettingLightSwitch;
import com.teltevex.necon.sensor.SensorSettingMotion;
import com.teltevex.necon.sensor.SensorSettingSmartDoorActivity;
import com.teltevex.necon.sensor.SensorSettingSmartPlugActivity;
import com.teltevex.necon.sensor.SensorSettingSompyBlindActivity;
import com.teltevex.necon.sensor.SensorSettingSompyCurtainActivity;
import com.teltevex.necon.sensor.SensorSettingTempActivity;
import com.teltevex.necon.sensor.SensorSettingZigbeeIR;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.LockableScrollView;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogGridbutton;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.util.ArrayList;

public class MainSensor extends RemoconSensor implements SensorPairingGuideResource {
	/**
	 * Built once in onCreate and attached to each new grid that updateSensorView inflates, so it
	 * must exist before the first update.
	 */
	private SensorAdapter mAdapter;
	/**
	 * The parent passed to onCreateView. onCreateView returns null, so the fragment has no view of
	 * its own and all content is added to this parent directly. It is set to null in onDestroy.
	 */
	private ViewGroup mContainer;
	private GridView mListView;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new SensorAdapter(getActivity());
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = container;
		return null;
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		Utils.recursiveRecycle(mContainer);
		mContainer = null;
	}

	@Override protected void updateSensorView() {
		try {
			// Runs before each rebuild, so the previous content goes through
			// Utils.recursiveRecycle before the new view is added.
			Utils.recursiveRecycle(mContainer);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			if (mSensors.size() > 0) {
				// The superclass update runs only when there are sensors; the empty-state branch
				// skips it.
				super.updateSensorView();
				v = inflater.inflate(R.layout.sensor, mContainer, false);
				mListView = (GridView) v.findViewById(R.id.sensor_item_list);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
			} else {
				v = inflater.inflate(R.layout.sensor_nothing, mContainer, false);
				((Button) v.findViewById(R.id.sensor_btn_add)).setOnClickListener(
					new View.OnClickListener() {
					@Override public void onClick(View v) {
						SelectSensorPopup();
					}
				});
			}
			// Both branches end here. Each view was inflated with attachToRoot false, so it has to
			// be added by hand.
			mContainer.addView(v);
		} catch (NullPointerException e) {
			// Reached when getActivity() or mContainer is null, for example after onDestroy has
			// cleared the container. The trace is printed and no new view is added.
			e.printStackTrace();
		}
	}

	public void showPairingSensor() {
		Integer[] sensorlist = new Integer[0];
		MDialogGridbutton dialog = new MDialogGridbutton(getActivity(), sensorlist);
		dialog.setTitle("센서 선택");
	}


	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_state, menu);
	}

	/**
	 * Only the pairing item has an action here, and every selection still returns the superclass
	 * result.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_sensor_pairing:
				SelectSensorPopup();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onLongPressSensorItem(final Sensor sensor) {
		String title = sensor.getName();
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.rename));
		items.add(getString(R.string.delete));

		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), items);
		MDialogList
			dialog = new MDialogList(getActivity()).setTitle(title).setAdapter(adapter)
			.setMSelectedListener(
			new MDialogList.IMDialogListListener() {
			@Override
			public void onSelectedItem(View view, int position, String text) {
				// Positions follow the order in which the items were added: 0 is rename and 1 is
				// delete.
				switch (position) {
					case 0:
						renameSensor(sensor);
						break;
					case 1:
						deleteSensor(sensor);
						break;
					default:
						break;
				}
			}
		});
		dialog.show();
	}
	private void renameSensor(final Sensor sensor) {
		String title = sensor.getName();
		String editTitle = getString(R.string.rename);
		String editDescription = getString(R.string.input_sensor_name);
		// The regex matches when the stored preference contains "genie_" anywhere. Only then do
		// the two light switch types and the motion bed get an extra hint appended to the
		// description.
		if(app().prefs().get("latest_necon_extra_device").matches(".*genie_.*")){
			if(sensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE) || sensor.getType().equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)){
				editDescription = editDescription.concat(getString(R.string.extra_device_giga_genie_add_sw_remocon_name));
			} else if(sensor.getType().equals(Sensor.TYPE_CHERISH_MOTION_BED)){
				editDescription = editDescription.concat(getString(R.string.extra_device_giga_genie_add_mbed_remocon_name));
			}
		}
		MDialogEditText
			dialog = new MDialogEditText(getActivity()).setText(title).setTitle(editTitle).setDescription(editDescription).setOnClickOk(
			new MDialogEditText.IMDialogEditTextListener() {
			@Override
			public void onClickOk(String text) {
				// The edited text is passed on to changeSensorName as entered, with no check in
				// this method.
				changeSensorName(sensor, text);
			}
		});
		dialog.show();
	}
	public void SelectSensorPopup(){
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.sensor_select_view, null, true);
		GridView gv = (GridView) viewGroup.findViewById(R.id.grid);
		gv.setNumColumns(3);
		final ImageAdapter adapter = new ImageAdapter(getContext(), metrics);
		gv.setAdapter(adapter);
		// The popup height is the screen height less two sixths of it, and the width is the screen
		// width less 40 px. For example, a 1920 x 1080 screen gives 1920 - 320*2 = 1280 px high
		// and 1040 px wide.
		int heightPixels = (metrics.heightPixels - ((metrics.heightPixels/6)*2));
		int widthPixels = (metrics.widthPixels-40);
		final PopupWindow mPtzPopupWindow = new PopupWindow(viewGroup, widthPixels, heightPixels, true);
		mPtzPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPtzPopupWindow.setFocusable(true);
		mPtzPopupWindow.setOutsideTouchable(true);
		mPtzPopupWindow.showAtLocation(viewGroup, Gravity.CENTER, 0, 0);


		Button cancel = (Button)viewGroup.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtzPopupWindow.dismiss();
			}
		});
		Button confirm = (Button)viewGroup.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 999 is ImageAdapter's value for no selection, so confirm does nothing until a
				// grid item has been tapped.
				if(adapter.getClickedIndex() != 999){
					mPtzPopupWindow.dismiss();
					// The guide is opened through a message on this thread's Handler. It therefore
					// runs after the current click returns and after the selection popup has been
					// dismissed.
					final Handler mSensorSettingHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							GuidePopup(adapter.getClickedIndex());
							return false;
						}
					});
					mSensorSettingHandler.sendEmptyMessage(0);
				}

			}
		});
	}
	/**
	 * Shows the pairing guide for the type at index. The index comes from ImageAdapter positions,
	 * so GuideTitle and GuideGroup need an entry for each of them. The two pictures sit side by
	 * side in a strip twice the popup width, and user scrolling is disabled, so only one picture
	 * shows at a time. Confirm moves to step 2 and starts pairing, totalcancel goes back to step 1
	 * and stops pairing, and cancel returns to type selection.
	 */
	public void GuidePopup(int index){
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		ViewGroup viewGroup   = (ViewGroup) layoutInflater.inflate(R.layout.sensor_guide_view, null, true);
		TextView title = (TextView)viewGroup.findViewById(R.id.title);
		title.setText(getString(GuideTitle[index]));
		final LinearLayout step1 = (LinearLayout) viewGroup.findViewById(R.id.step1);
		final LinearLayout step2 = (LinearLayout) viewGroup.findViewById(R.id.step2);
		final int heightPixels = (metrics.heightPixels - ((metrics.heightPixels/6)*2));
		final int widthPixels = (metrics.widthPixels-40);
		final LockableScrollView scroll = (LockableScrollView) viewGroup.findViewById(R.id.scroll);
		// User scrolling stays off, so the view moves only through the smoothScrollTo calls in the
		// button handlers.
		scroll.setScrollingEnabled(false);
		final LinearLayout ll = new LinearLayout(getContext() );
		ImageView img1 =new ImageView(getContext() );
		img1.setBackgroundResource(GuideGroup[index][0]);
		ImageView img2 =new ImageView(getContext() );
		img2.setBackgroundResource(GuideGroup[index][1]);
		ll.addView(img1,new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
		ll.addView(img2,new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
		// The strip is widthPixels*2 wide, for example 2080 px for a 1040 px popup. Scrolling to x
		// = widthPixels therefore shows exactly the second picture.
		scroll.addView(ll,new ViewGroup.LayoutParams(widthPixels*2, ViewGroup.LayoutParams.MATCH_PARENT));
		final PopupWindow mPtzPopupWindow = new PopupWindow(viewGroup, widthPixels, heightPixels, true);
		mPtzPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPtzPopupWindow.setFocusable(true);
		mPtzPopupWindow.setOutsideTouchable(true);
		mPtzPopupWindow.showAtLocation(viewGroup, Gravity.CENTER, 0, 0);
		Button cancel = (Button)viewGroup.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtzPopupWindow.dismiss();
				SelectSensorPopup();
			}
		});
		Button confirm = (Button)viewGroup.findViewById(R.id.confirm);
		// The popup width is stored on the button and read back as the scroll target for step 2.
		confirm.setTag(new Integer(widthPixels));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scroll.setScrollingEnabled(true);
				step1.setVisibility(View.GONE);
				step2.setVisibility(View.VISIBLE);
				scroll.setScrollingEnabled(false);
				scroll.smoothScrollTo((Integer)v.getTag(),0);
				// successHandler is a superclass field. This handler closes the guide when it
				// receives a message, and it is assigned before startPairing2 so it is in place
				// before pairing begins.
				successHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						mPtzPopupWindow.dismiss();
						return false;
					}
				});
				startPairing2();
			}
		});
		Button totalcancel = (Button)viewGroup.findViewById(R.id.totalcancel);
		totalcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scroll.setScrollingEnabled(true);
				step1.setVisibility(View.VISIBLE);
				step2.setVisibility(View.GONE);
				scroll.setScrollingEnabled(false);
				scroll.smoothScrollTo(0,0);
				// The popup stays open on step 1, so the user can confirm again or cancel.
				stopPairing();
			}
		});

	}
	/**
	 * Supplies the selectable type icons for SelectSensorPopup and tracks a single selection.
	 * mThumbIdsOff sets the count, and mThumbIdsOn is indexed by the same positions, so it needs
	 * at least as many entries.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		DisplayMetrics mMetrics;
		public ImageAdapter(Context c,DisplayMetrics Metrics) {
			mContext = c;
			mMetrics = Metrics;
		}
		private View.OnClickListener GridItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the position set in getView. Redrawing swaps the newly selected
				// cell to its on image and the previous cell back to its off image.
				ClickedIndex= (Integer)v.getTag();
				notifyDataSetChanged();
			}
		};
		/**
		 * 999 means nothing is selected; the confirm button in SelectSensorPopup checks for this
		 * value.
		 */
		private int ClickedIndex = 999;
		public int getClickedIndex() {
			return ClickedIndex;
		}

		public int getCount() {
			return mThumbIdsOff.length;
		}

		public Object getItem(int position) {
			return mThumbIdsOff[position];
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Cells are square, a third of the screen width on each side; for example, 1080 px
			// gives 360 x 360.
			int widthPixels = (mMetrics.widthPixels/3);
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(widthPixels, widthPixels));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(1, 1, 1, 1);
				imageView.setOnClickListener(GridItemClickListener);
			} else {
				imageView = (ImageView) convertView;
			}
			// The position is stored in the tag on every call, as a reused view may now show
			// another position. GridItemClickListener reads it back as the selected index.
			imageView.setTag(new Integer(position));
			if(ClickedIndex==position){
				imageView.setImageResource(mThumbIdsOn[position]);
			}else{
				imageView.setImageResource(mThumbIdsOff[position]);
			}
			return imageView;
		}
	}
	/**
	 * Backs the sensor grid from the superclass list mSensors. Each row is inflated fresh without
	 * reusing convertView, which is why the ViewHolder lint warning is suppressed.
	 */
	public class SensorAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public SensorAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}
		@Override public int getCount() {
			return mSensors.size();
		}

		@Override public Object getItem(int position) {
			return mSensors.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override @SuppressLint("ViewHolder")
			public View getView(int position, View convertView, ViewGroup parent) {
			final Sensor sensor = mSensors.get(position);
			String sensorType = sensor.getType();

			TypedArray ta = getResources().obtainTypedArray(R.array.sensor_main_list_item);
			// The sensor type string is parsed as an integer and used as the index into the
			// sensor_main_list_item array. If that entry holds no resource id, sensor_row_none is
			// used, and a non-numeric type throws NumberFormatException.
			int resId = ta.getResourceId(Integer.valueOf(sensorType), R.layout.sensor_row_none);
			// The TypedArray is recycled right after the one read, as the platform requires once
			// it is no longer used.
			ta.recycle();
			View sensor_row = inflater.inflate(resId, parent, false);

			// Every row layout must contain a SensorListItemAbstract with id sensor_row_main, or
			// this line and the next fail.
			SensorListItemAbstract item = (SensorListItemAbstract)sensor_row.findViewById(R.id.sensor_row_main);
			item.setSensor(sensor);
			item.addListener(new SensorListItemAbstract.ISensorListItemListener() {
				@Override
				public void onClickEvent(Sensor sensor) {
					// Only a status of "1" opens a settings screen; a tap on a sensor with any
					// other status does nothing.
					if(sensor.getStatus().equals("1")){
						String type = sensor.getType();
						Intent i;
						if(type.equals(Sensor.TYPE_TEMP)) {
							i = new Intent(getActivity(), SensorSettingTempActivity.class);
						}else if(type.equals(Sensor.TYPE_SMART_PLUG)){
							i = new Intent(getActivity(), SensorSettingSmartPlugActivity.class);
						}else if(type.equals(Sensor.TYPE_GAS_BREAKER)) {
							i = new Intent(getActivity(), SensorSettingGasCircuitBreakerActivity.class);
						} else if (type.equals(Sensor.TYPE_DOOR) || type.equals(Sensor.TYPE_HASTECH_DOOR)) {
							i = new Intent(getActivity(), SensorSettingDoor.class);
						} else if (type.equals(Sensor.TYPE_MOTION) || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
							i = new Intent(getActivity(), SensorSettingMotion.class);
						} else if(type.equals(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)){
							i = new Intent(getActivity(), SensorSettingLightSwitch.class);
						} else if(type.equals(Sensor.TYPE_CHERISH_DOOR_LOCK)){
							i = new Intent(getActivity(), SensorSettingCherishDoorLock.class);
						} else if(type.equals(Sensor.TYPE_ZIGBEE_PET_FEEDER)){
							// Pet feeder, motion bed and sofa share the default screen and differ
							// only in the title image passed with it.
							i = new Intent(getActivity(), SensorSettingDefault.class);
							i.putExtra(Sensor.TITLE_IMG,R.drawable.se_icon_pet_feeder);
						} else if(type.equals(Sensor.TYPE_CHERISH_MOTION_BED)){
							i = new Intent(getActivity(), SensorSettingDefault.class);
							i.putExtra(Sensor.TITLE_IMG,R.drawable.se_icon_motion_bed);
						} else if(type.equals(Sensor.TYPE_RECLINER_SOFA)){
							i = new Intent(getActivity(), SensorSettingDefault.class);
							i.putExtra(Sensor.TITLE_IMG,R.drawable.se_icon_sofa);
						} else if(type.equals(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)){
							i = new Intent(getActivity(), SensorSettingLightSwitch.class);
						}else if(type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
							i = new Intent(getActivity(), SensorSettingSmartDoorActivity.class);
						} else if(type.equals(Sensor.TYPE_SOMPY_BLIND)) {
							i = new Intent(getActivity(), SensorSettingSompyBlindActivity.class);
						} else if(type.equals(Sensor.TYPE_SOMPY_CURTAIN)) {
							i = new Intent(getActivity(), SensorSettingSompyCurtainActivity.class);
						} else if(type.equals(Sensor.TYPE_ZIGBEE_TO_IR)) {
							i = new Intent(getActivity(), SensorSettingZigbeeIR.class);
						}else {
							// Types not listed above also get the default screen, but without a
							// title image extra.
							i = new Intent(getActivity(), SensorSettingDefault.class);
						}
						MLog.i("Sensorinfo : " + sensor.getID(), "TYPE : " + type, "NAME : " + sensor.getName(), "Value : " + sensor.getValue(), "Battery : " + sensor.getBattery());
						// Every settings screen gets the same five extras, read from the tapped
						// sensor.
						i.putExtra(Sensor.ID, sensor.getID());
						i.putExtra(Sensor.TYPE, type);
						i.putExtra(Sensor.NAME, sensor.getName());
						i.putExtra(Sensor.VALUE, sensor.getValue());
						i.putExtra(Sensor.BATTERY, sensor.getBattery());
						startActivity(i);
					}
				}

				@Override
				public void onLongClickEvent(Sensor sensor) {
					onLongPressSensorItem(sensor);
				}
			});
			return sensor_row;
		}
	}
}

/*
 * Hosts the remote-control screen: a tabbed pager of the user's remotes plus a side drawer listing
 * device types that can be added. A drawer pick does one of four things: it adds a custom remote
 * at once, opens the share dialog (request code 1), starts sensor pairing, or opens a search
 * dialog for that device type (request code 0). The dialogs report back through onActivityResult
 * because this fragment is set as their target. onActivityResult stores the received remotes
 * through the remocon manager, records each original RID in prefs, and asks MainActivity to
 * refresh. Pager state (mViewPager, mTabs, mRemoconAdapter, mCursor) lives in the Remocon
 * superclass and is set in onCreateView before tabSetting and tabMove use it.
 */
package com.teltevex.necon.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.drawer.RemoconDrawerItem;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.remocon.RemoconPadNothing;
import com.teltevex.necon.remocon.RemoconSearchDialog;
import com.teltevex.necon.remocon.RemoconShare;
import com.teltevex.necon.remocon.RemoconVO;
import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.PagerSlidingTabStrip;
import com.teltevex.necon.views.LongPressHoldViewPager;
import com.teltevex.necon.views.MDialogAlert;

import java.util.ArrayList;

public class MainRemocon extends Remocon implements PagerSlidingTabStrip.OnTabLisrener{

	/**
	 * Kept so anonymous listeners can pass this fragment as the dialogs' target and to the empty
	 * pad.
	 */
	private MainRemocon mSelf;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private DrawerListAdapter mDrawerAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view returned by the superclass is not used; this fragment inflates its own layout
		// below.
		super.onCreateView(inflater, container, savedInstanceState);

		View v = null;

		mSelf = this;

		v = inflater.inflate(R.layout.remocon_drawer, container, false);

		// Drawer rows appear in insertion order, and some are added only in DEBUG or for
		// particular values of app().getProduct(). The sensor entry uses 100000 plus the parsed
		// sensor type as its id, which is the form onItemClick checks for before starting pairing.
		ArrayList<RemoconDrawerItem> drawerItmes = new ArrayList<RemoconDrawerItem>();
		if(ApplicationClass.DEBUG)
			drawerItmes.add(new RemoconDrawerItem(100000+Integer.parseInt(Sensor.TYPE_GAS_BREAKER), getString(R.string.sensor)+" "+getString(R.string.pairing), R.drawable.re_icon_dvd));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_SHARE, getString(R.string.share), R.drawable.re_icon_remote));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_CUSTOM, getString(R.string.custom), R.drawable.re_icon_remote));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_TV, getString(R.string.tv), R.drawable.re_icon_tv));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_AIRCON, getString(R.string.aircon), R.drawable.re_icon_air));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_AUDIO, getString(R.string.audio), R.drawable.re_icon_audio));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_SETTOPBOX, getString(R.string.settopbox), R.drawable.re_icon_set));
		if(ApplicationClass.DEBUG
			|| app().getProduct().equals("PRODUCT_TELTEVEX")
			|| app().getProduct().equals("PRODUCT_A_MOBILE")
			|| app().getProduct().equals("PRODUCT_HAANIOT")
				|| app().getProduct().equals("PRODUCT_SMARTLENTAL"))
			drawerItmes.add(new RemoconDrawerItem(REMOCON_DOORLOCK, getString(R.string.doorlock), R.drawable.re_icon_doorlock));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_ROBOT_CLEANER, getString(R.string.robot_cleaner), R.drawable.re_icon_cleaner));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_ELECTRIC_LIGHT, getString(R.string.electric_light), R.drawable.re_icon_lighting));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_ELECTRIC_FAN, getString(R.string.electric_fan), R.drawable.re_icon_fan));

		//특정 제품에서는 급식기, DVD 제외함
		if(!app().getProduct().equals("PRODUCT_HAANIOT")){
			drawerItmes.add(new RemoconDrawerItem(REMOCON_PET_FEEDER, getString(R.string.pet_feeder), R.drawable.re_icon_pet));
			drawerItmes.add(new RemoconDrawerItem(REMOCON_DVD, getString(R.string.dvd), R.drawable.re_icon_dvd));
		}

		drawerItmes.add(new RemoconDrawerItem(REMOCON_GAS_VALVE, getString(R.string.gas_valve), R.drawable.re_icon_gas));
		if(ApplicationClass.DEBUG
			|| app().getProduct().equals("PRODUCT_TELTEVEX")
			|| app().getProduct().equals("PRODUCT_A_MOBILE")
			|| app().getProduct().equals("PRODUCT_SMARTLENTAL")){
			drawerItmes.add(new RemoconDrawerItem(REMOCON_MOTION_BED, getString(R.string.motion_bed), R.drawable.re_icon_motion_bed));
			drawerItmes.add(new RemoconDrawerItem(REMOCON_RECLINER_SOFA, getString(R.string.recliner_sofa), R.drawable.re_icon_sofa));

		}

		drawerItmes.add(new RemoconDrawerItem(REMOCON_AIR_CLEANER, getString(R.string.air_cleaner), R.drawable.re_icon_ac));
		drawerItmes.add(new RemoconDrawerItem(REMOCON_HUMIDIFIER, getString(R.string.humidifier), R.drawable.re_icon_humidifier));



		mDrawerAdapter = new DrawerListAdapter(drawerItmes);

		mDrawerLayout = (DrawerLayout) v.findViewById(R.id.remocon_drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_180, GravityCompat.END);

		mDrawerList = (ListView) v.findViewById(R.id.remocon_drawer_list);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				RemoconDrawerItem item = (RemoconDrawerItem)parent.getItemAtPosition(position);
				final int did = item.getDid();
				final String title = item.getTitle();

				// The drawer closes first, whichever action follows.
				mDrawerLayout.closeDrawer(mDrawerList);

				// Custom remotes are created at once without a dialog, and MainActivity then
				// rebuilds the view so the new tab shows.
				if(did == REMOCON_CUSTOM){
					app().remoconManager().addNewCustomRemocon(mUID, mSID, title, did);
					((MainActivity)getActivity()).refereshView();
				}
				else if(did == REMOCON_SHARE){
					// Any dialog still under the shared tag is removed in the same transaction
					// before the new one is shown. addToBackStack lets Back dismiss it, and target
					// request code 1 routes its result to case 1 of onActivityResult.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("dialogTag_remocon");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					DialogFragment newFragment = RemoconShare.newInstance();
					newFragment.setTargetFragment(mSelf , 1);

					newFragment.show(ft, "dialogTag_remocon");
				} 
				else if(did == 100000+Integer.parseInt(Sensor.TYPE_ZIGBEE_PET_FEEDER)
						||did == 100000+Integer.parseInt(Sensor.TYPE_GAS_BREAKER)
						||did == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_THREE_LINE)
						||did == 100000+Integer.parseInt(Sensor.TYPE_LIGHT_SWITCH_TWO_LINE)
						||did == 100000+Integer.parseInt(Sensor.TYPE_SMART_PLUG)
						||did == 100000+Integer.parseInt(Sensor.TYPE_CHERISH_MOTION_BED)
						||did == 100000+Integer.parseInt(Sensor.TYPE_DOOR_LOCK)
						) {
					// Sensor ids go to the superclass, and pairing starts there instead of a
					// dialog opening.
					setSensorDID(did);

					startPairing();



				}else{
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("dialogTag_remocon");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack(null);
					// Every other device type opens the search dialog, passing the type id and
					// drawer title; request code 0 routes its result to case 0.
					DialogFragment newFragment = RemoconSearchDialog.newInstance(did, title);
					newFragment.setTargetFragment(mSelf , 0);

					newFragment.show(ft, "dialogTag_remocon");
				}
				
			}
		});

		mViewPager = (LongPressHoldViewPager) v.findViewById(R.id.remocon_viewpager);
		mTabs = (PagerSlidingTabStrip) v.findViewById(R.id.remocon_main_tab);
		// Order matters: tabSetting creates mRemoconAdapter, which tabMove reads to count and
		// search tabs.
		setSyncRmocon();
		tabSetting();
		tabMove();

		return v;
	}

	public void tabSetting(){
		// Uses the child fragment manager because the remote pages are nested inside this
		// fragment.
		mRemoconAdapter = new Remocon.RemoconAdapter(getChildFragmentManager());
		mViewPager.setAdapter(mRemoconAdapter);
		mTabs.setViewPager(mViewPager);
		mTabs.setOnTabListener(this);

		// With no stored remotes, the tab strip is hidden.
		if(mCursor.getCount()==0){
			mTabs.setVisibility(View.GONE);
		}
		mTabs.notifyDataSetChanged();
	}

	private void tabMove(){

		// The menu option is read, and then setMenuOption is called before any early return, so
		// that call runs even when no tab move happens.
		String targetDevice = ((MainActivity)getActivity()).getMenuOption();
		((MainActivity)getActivity()).setMenuOption();

		int positionNum =mRemoconAdapter.getCount();

		MLog.i("리모콘 "+positionNum+"개");
		// With a single tab there is nothing to move to.
		if(positionNum == 1)	return;
		if(targetDevice.isEmpty()) return;

		// Only "0" triggers a move: to the first aircon tab. For example, with tabs TV, aircon,
		// aircon the pager goes to position 1; any other value leaves the pager where it is.
		if(targetDevice.equals("0")){
			// 첫 번째 에어컨 리모콘 탭으로 이동
			int targetPosition = -1;
			for(int i=0; i<positionNum; i++){
				int deviceType = mRemoconAdapter.getRemoconRDID(i);
				if(deviceType == REMOCON_AIRCON){
					targetPosition = i;
					break;
				}
			}
			if(targetPosition != -1)	mViewPager.setCurrentItem(targetPosition);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_remocon, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_remocon_add){
			toggleDrawerLayout();
		}

		return super.onOptionsItemSelected(item);
	}

	public void toggleDrawerLayout() {
		if(mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else {
			mDrawerLayout.openDrawer(mDrawerList);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match the setTargetFragment calls: 0 from RemoconSearchDialog, 1 from
		// RemoconShare.
		switch(requestCode){
		case 0: 
			if(resultCode == Activity.RESULT_OK){
				// The search dialog can instead ask for sensor pairing through the "pairing"
				// extra; in that case pairing starts and no remote is added.
				if(data.getStringExtra("pairing").equals("sensor_pairing_yes")){
					startPairing();
					break;
				}

				String rbrand = data.getStringExtra("rbrand");
				String rmid = data.getStringExtra("model_rid");
				String rname = data.getStringExtra("rname");
				int rdid = data.getIntExtra("rdid", 0);
				String originalRID = data.getStringExtra("original");
				ArrayList<String> rtag = data.getStringArrayListExtra("tag");
				ArrayList<String> rdata = data.getStringArrayListExtra("data");

				// For lights, a non-empty model_rid replaces the device type id; for example, rmid
				// "1234" makes rdid 1234.
				if(rdid == REMOCON_ELECTRIC_LIGHT && !rmid.equals("")) rdid = Integer.parseInt(rmid);
				else{
					// An aircon remote calls setAirRemocon("1") only when the pref
					// "necon_ai_aircon" is true (it defaults to true) and the product is one of
					// the four listed.
					if(rdid == REMOCON_AIRCON&& app().prefs().get("necon_ai_aircon", true)){
						if(app().getProduct().equals("PRODUCT_SMARTLENTAL")
								|| app().getProduct().equals("PRODUCT_A_MOBILE")
								|| app().getProduct().equals("PRODUCT_TELTEVEX")
								|| app().getProduct().equals("PRODUCT_HAANIOT")){
							setAirRemocon("1");
						}

					}
				}

				MLog.i("다운로드 받은 새 리모콘 추가", rname, rdid, "uid="+mUID);

				boolean availableAddingRemocon = true;

				//기가지니, 클로바 추가에 대한 리모컨 체크
				String latestDevice = app().prefs().get("latest_necon_extra_device");
				// If the last extra device name contains "genie_" or "clova_", addOnlyOneRemocon
				// decides whether the remote may be added; when it returns false, an alert is
				// shown and nothing is stored.
				if(latestDevice.matches(".*genie_.*")
						|| latestDevice.matches(".*clova_.*")
						){
					if(!app().remoconManager().addOnlyOneRemocon(mUID, mSID, rname, rdid)){
						MLog.w("==>리모컨 1개 이상");
						String title = getString(R.string.alert);
						String desc = getString(R.string.extra_device_giga_genie_remocon_onlyone);
						new MDialogAlert(getActivity()).setTitle(title).setDescription(desc).show();
						availableAddingRemocon = false;
					}else{
						MLog.w("==>리모컨 등록가능");

						availableAddingRemocon = true;
					}
				}

				if(availableAddingRemocon){
					RemoconVO remocon = 
							app().remoconManager().addNewRemocon(mUID, mSID, rname, rdid, rtag, rdata);
					// The original RID is stored under "ORLGINAL_RID_" plus uid, sid and the name
					// on the returned RemoconVO. MainActivity refreshes afterwards even when
					// adding was refused.
					app().prefs().put("ORLGINAL_RID_"+mUID+mSID+remocon.getRemoconName(), originalRID);
					Toast.makeText(getActivity(), getString(R.string.a_new_remote_control_is_added), Toast.LENGTH_SHORT).show();
					MLog.i(app().prefs().get("ORLGINAL_RID_"+mUID+mSID+remocon.getRemoconName()));
				}

				((MainActivity)getActivity()).refereshView();
			}
			break;		




			//추가 리모콘 한개 이상
		case 1:
			if(resultCode == Activity.RESULT_OK){

				// Shared remotes arrive as one serialized list under "REMOCON_LIST". Each is added
				// with its tags, button names and IR codes, and its original RID is stored under
				// the same key pattern as case 0.
				ArrayList<RemoconVO> remoconList = (ArrayList<RemoconVO>)data.getSerializableExtra("REMOCON_LIST");
				for(RemoconVO receiveVO : remoconList){

					String rname = receiveVO.getRemoconName();
					int rdid = receiveVO.getDeviceID();
					String originalRID = receiveVO.getOriginalRID();

					ArrayList<String> rtag = receiveVO.getButtonTags();
					ArrayList<String> rvalue = receiveVO.getButtonNames();
					ArrayList<String> rdata = receiveVO.getIRCodes();


					RemoconVO remocon = 
							app().remoconManager().addNewRemocon(mUID, mSID, rname, rdid, originalRID, rtag, rvalue, rdata);
					app().prefs().put("ORLGINAL_RID_"+mUID+mSID+remocon.getRemoconName(), originalRID);

				}

				app().dismissDialog();

				Toast.makeText(getActivity(), getString(R.string.a_new_remote_control_is_added), Toast.LENGTH_SHORT).show();

				((MainActivity)getActivity()).refereshView();
			}
			break;

		}
	}

	@Override
	public void onDestroy(){

		super.onDestroy();

	}

	/**
	 * Inner, non-static adapter because it calls getActivity() for its inflater. It keeps the list
	 * built in onCreateView, and each row's id is simply its position.
	 */
	public class DrawerListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private ArrayList<RemoconDrawerItem> mItems;

		public DrawerListAdapter(ArrayList<RemoconDrawerItem> items){
			this.mItems = items;
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row caches its TextView in a ViewHolder tag, and the title
			// and left icon are reset on every call, so a reused row shows the right item.
			if(view==null){
				view = mInflater.inflate(R.layout.remocon_drawer_list_item, parent,false);
				holder = new ViewHolder();
				holder.textView = (TextView)view.findViewById(R.id.remocon_drawer_list_title);
				view.setTag(holder);				
			}else{
				holder = (ViewHolder)view.getTag();
			}

			holder.textView.setText(mItems.get(position).getTitle());
			holder.textView.setCompoundDrawablesWithIntrinsicBounds(mItems.get(position).getIcon(), 0, 0, 0);
			return view;
		}
		private class ViewHolder{
			TextView textView;

		}

	}

	@Override
	protected RemoconPadNothing getPadNothing() {
		// The empty pad is given this fragment as its host.
		return RemoconPadNothing.newInstance(mSelf);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both onPause and onStop dismiss the app's shared dialog, so a dialog opened from this
		// screen is closed when the screen leaves view.
		app().dismissDialog();
	}

	@Override
	public void onStop() {
		super.onStop();
		app().dismissDialog();
	}

}

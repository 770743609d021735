/*
 * Runs the main screen: a navigation drawer whose entries depend on the product string from
 * app().getProduct(), and a container whose fragment is swapped whenever a drawer entry is chosen.
 * onCreate calls init, then initDisplay, which builds the drawer items, adapter and toggle, and
 * reads the intent extras to pick the first menu. Every menu change goes through displayView,
 * which may refuse it with an alert, and then setFragment. setFragment creates the fragment by
 * reflection from a class name held in a string resource, replaces the container and syncs the
 * drawer selection. mCurrentMenuIndex records the shown menu id and drives the back-button
 * behaviour.
 */
package com.teltevex.necon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teltevex.necon.drawer.DrawerItem;
import com.teltevex.necon.drawer.DrawerListAdapter;
import com.teltevex.necon.lockspeech.LockService;
import com.teltevex.necon.util.MDebug;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;

import java.util.ArrayList;

public class MainActivity extends AbstractActivity {

	/**
	 * Intent extra keys read once in initDisplay: ACTION_MODE chooses the first menu and
	 * ACTION_MODE_OPTION is stored in mMenuOption.
	 */
	public static final String ACTION_MODE = "main_action_mode";
	public static final String ACTION_MODE_OPTION = "main_action_mode_option";

	/**
	 * Matched only by initDisplay's switch; any other value, including 3, falls to the default and
	 * opens MENU_NECON.
	 */
	public static final int ACTION_MOVE_NECON_LIST = 0;
	public static final int ACTION_MOVE_HOME = 1;
	public static final int ACTION_MOVE_NECONCAM = 2;
	public static final int ACTION_MOVE_REMOCON = 4;

	// 메뉴 고정
	public static final int MENU_NECON = 0;
	/**
	 * These are drawer item ids, not list positions, because items are added conditionally.
	 * displayView gates by numeric range (1 to 7, plus MENU_SCHEDULE), so renumbering changes
	 * which menus need a registered necon.
	 */
	public static final int MENU_HOME = 1;
	public static final int MENU_NECONCAM = 2;
	public static final int MENU_DVR = 3;
	public static final int MENU_REMOTE = 4;
	public static final int MENU_SENSOR = 5;
	public static final int MENU_LAMP = 6;
	public static final int MENU_HISTORY = 7;
	public static final int MENU_SETTING = 8;
	public static final int MENU_DEBUG = 9;
	public static final int MENU_SCHEDULE = 10;
	public static final int MENU_BUYER_APP = 11;
	public static final int MENU_NOTICE = 12;
	public static final int MENU_TV_SCHEDULE = 13;

	protected String mMenuOption = "";

	protected DrawerLayout mMainLayout;
	protected RelativeLayout mDrawerMenu;
	protected RelativeLayout mFragmentContainer;
	protected ListView mDrawerList;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected CharSequence mTitle;

	protected DrawerListAdapter mDrawerAdapter;
	protected ArrayList<DrawerItem> navDrawerItems;

	public ArrayList<DrawerItem> getNavDrawerItems() {
		return navDrawerItems;
	}

	/**
	 * Rebuilds the list from scratch on each call. MENU_NECON is always added first, and
	 * setNeconStationName relies on it sitting at position 0.
	 */
	public void setMenus(String pStationName) {
		// drawer menu
		navDrawerItems = new ArrayList<DrawerItem>();
		
		navDrawerItems.add(new DrawerItem(MENU_NECON, pStationName, R.drawable.gnb_icon_station_on));
		navDrawerItems.add(new DrawerItem(MENU_HOME, getString(R.string.home), R.drawable.gnb_icon_home));
		
		// 편성표 TV_SCHEDULE
		if(app().getProduct().equals("PRODUCT_TELTEVEX")){
			navDrawerItems.add(new DrawerItem(MENU_TV_SCHEDULE, "편성표", R.drawable.gnb_icon_tv_guide));
		}
		
			
		navDrawerItems.add(new DrawerItem(MENU_NECONCAM, getString(R.string.ipcam), R.drawable.gnb_icon_camera));
		// DVR is shown for the listed products; for PRODUCT_HAATZ and PRODUCT_WINGUARD it is shown
		// only when ApplicationClass.DEBUG is set.
		if (app().getProduct().equals("PRODUCT_WATCHCOP")
			|| app().getProduct().equals("PRODUCT_TELTEVEX")
			|| app().getProduct().equals("PRODUCT_A_MOBILE")
			|| app().getProduct().equals("PRODUCT_SMARTLENTAL")
			|| app().getProduct().equals("PRODUCT_HAANIOT")
			|| (app().getProduct().equals("PRODUCT_HAATZ") && ApplicationClass.DEBUG)
			|| (app().getProduct().equals("PRODUCT_WINGUARD") && ApplicationClass.DEBUG)
			) {
			navDrawerItems.add(new DrawerItem(MENU_DVR, getString(R.string.dvr), R.drawable.gnb_icon_dvr_off));
		}
		
		navDrawerItems.add(new DrawerItem(MENU_REMOTE, getString(R.string.remote), R.drawable.gnb_icon_remote));
		navDrawerItems.add(new DrawerItem(MENU_SENSOR, getString(R.string.sensor), R.drawable.gnb_icon_sensor));
		navDrawerItems.add(new DrawerItem(MENU_LAMP, getString(R.string.lamp), R.drawable.gnb_icon_lamp));
		
		navDrawerItems.add(new DrawerItem(MENU_HISTORY, getString(R.string.history), R.drawable.gnb_icon_history));
		
		// 공지사항
		if(app().getProduct().equals("PRODUCT_HAANIOT"))
			navDrawerItems.add(new DrawerItem(MENU_NOTICE, "공지사항", R.drawable.gnb_icon_setting));
		
		
		if (app().getProduct().equals("PRODUCT_A_MOBILE")
			|| app().getProduct().equals("PRODUCT_SMARTLENTAL")
			|| app().getProduct().equals("PRODUCT_TELTEVEX")
			|| app().getProduct().equals("PRODUCT_HAANIOT")
			|| (app().getProduct().equals("PRODUCT_WINGUARD") && ApplicationClass.DEBUG))
		{
			navDrawerItems.add(new DrawerItem(MENU_SCHEDULE, getString(R.string.schedule_action), R.drawable.gnb_icon_schedule_off));
		}
		
		navDrawerItems.add(new DrawerItem(MENU_SETTING, getString(R.string.setting), R.drawable.gnb_icon_setting));
		// The debug entry opens an MDebug window in displayView rather than a fragment.
		if(ApplicationClass.DEBUG)
			navDrawerItems.add(new DrawerItem(MENU_DEBUG, getString(R.string.necon_debug), R.drawable.gnb_icon_setting));
	}
	
	public int getCurrentMenuIndex(){
		return mCurrentMenuIndex;
	}

	// mCurrentMenuIndex 메뉴보유 변수
	protected int mCurrentMenuIndex;

	/**
	 * Latest alert shown by displayView; it is dismissed only in the no-necon branch before a new
	 * alert replaces it.
	 */
	protected MDialogAlert mDialog = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// activity background
		mContext = this;

		
		// activity init
		init();
	}
	

	/**
	 * Init Activity
	 */
	protected void init() {
		setContentView(R.layout.main);

		initDisplay();

	}

	/**
	 * Init display module and Set listeners
	 */
	protected void initDisplay() {
		mTitle = getTitle();
		mMainLayout = (DrawerLayout) findViewById(R.id.main_layout);
		mMainLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerMenu = (RelativeLayout) findViewById(R.id.main_drawer_menu);
		mFragmentContainer = (RelativeLayout) findViewById(R.id.main_fragment_container);
		
		
		// An empty saved name shows as "No Necon" in the first drawer entry.
		String stationName = app().prefs().get("latest_necon_name");
		if(stationName.isEmpty()) stationName = "No Necon";
				
		setMenus(stationName);
		
		mDrawerAdapter = new DrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		
		
		mDrawerList = (ListView) findViewById(R.id.main_drawer_list);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.smoothScrollToPosition(0);
		
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is read from the adapter item because positions shift between products.
				// Choosing the menu already shown skips the reload, but the drawer still closes.
				int index = ((DrawerItem) mDrawerList.getAdapter().getItem(position)).getIndex();
				if (mCurrentMenuIndex != index)
					displayView(index);
				mMainLayout.closeDrawer(mDrawerMenu);
			}
		});
		
		// getActionBar() returns null when the theme has no action bar; catching the exception
		// lets the rest of the setup run.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// On slide, the content is shifted by the open fraction times the drawer width. For
		// example, a 300 px drawer at offset 0.5 moves the content 150 px.
		mDrawerToggle = new ActionBarDrawerToggle(this, mMainLayout,
				R.drawable.ic_drawer, R.string.necon,
				R.string.necon) {
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// 드로어가 열린 만큼 본문을 함께 밀어낸다
				mFragmentContainer.setTranslationX(slideOffset * mDrawerMenu.getWidth());
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
		};

		mMainLayout.setDrawerListener(mDrawerToggle);

		try {
			// getExtras() is null when the intent has no extras; the catch turns that case into an
			// empty option.
			mMenuOption = getIntent().getExtras().getString(MainActivity.ACTION_MODE_OPTION, "");
		} catch (Exception e) {
			mMenuOption = "";
		}		

		int action_mode = ACTION_MOVE_NECON_LIST;
		try {
			// Stays ACTION_MOVE_NECON_LIST if there are no extras or the key is absent.
			action_mode = getIntent().getExtras().getInt(ACTION_MODE, ACTION_MOVE_NECON_LIST);;
		} catch (Exception e) {
		}
		switch (action_mode) {
		case ACTION_MOVE_NECON_LIST :
			displayView(MENU_NECON);
			break;
		// Only the HOME and REMOCON start modes also call openLock.
		case ACTION_MOVE_HOME:
			displayView(MENU_HOME);
			// init lock service
			app().openLock(mContext);
			break;
		case ACTION_MOVE_NECONCAM:
			displayView(MENU_NECONCAM);
			break;
		case ACTION_MOVE_REMOCON:
			displayView(MENU_REMOTE);
			app().openLock(mContext);
			break;
		default:
			displayView(MENU_NECON);
			break;
		}
		
		// Passes the current title back through the override so the debug server suffix is
		// applied.
		setTitle(mTitle);
		
		//LockService Start
		if (app().prefs().get("0" + mUID).equals("1")) {
			Intent lockService = new Intent(this, LockService.class);
			startService(lockService);
		}
	}

	public String getMenuOption() {
		return mMenuOption;
	}
	
	public void setMenuOption(String option) {
		mMenuOption = option;
	}

	public void setMenuOption() {
		mMenuOption = "";
	}
	
	/**
	 * Goes through displayView, so the necon checks run again for the current menu.
	 */
	public void refereshView() {
		displayView(mCurrentMenuIndex);
	}
	
	public void referesh() {
		onResume();
	}
	
	/**
	 * Gates, then resolves. With zero necons, ids 1 to 7 and MENU_SCHEDULE (10) get an alert and
	 * stop, e.g. MENU_HISTORY (7). MENU_SETTING (8) and MENU_TV_SCHEDULE (13) pass. With necons,
	 * ids 1 to 7 are refused when neconListCheck() is true, when the latest necon's status is "4"
	 * or "5", or when the lookup throws.
	 */
	public void displayView(int position) {

		if(position > MENU_NECON && (position < MENU_SETTING || position == MENU_SCHEDULE) 
				&& app().neconManager().getNeconLength(mUID) == 0) {
			if(mDialog != null) mDialog.dismiss();
			mDialog = app().showAlert(this,R.string.alert,R.string.after_registering_the_necon);
			return;
		}else if(position > MENU_NECON && position < MENU_SETTING && app().neconManager().getNeconLength(mUID) != 0) {
			try {
				if(neconListCheck()) {
					
					mDialog = app().showAlert(this,R.string.alert,R.string.this_service_is_not_available);
					return;
				}
				
				// Only the necon saved as latest_necon_sid is checked, not the full registered
				// list.
				String neconSid = app().prefs().get("latest_necon_sid");
				String neconStatus = app().neconManager().get(mUID,neconSid).getStatus();
				

				if (neconStatus.equals("4") || neconStatus.equals("5")) {
					mDialog = app().showAlert(this,R.string.alert,R.string.this_service_is_not_available);
					return;
				} 
			} catch (Exception e) {
				e.printStackTrace();
				mDialog = app().showAlert(this,R.string.alert,R.string.this_service_is_not_available);
				return;
			}
			
		}

		// 프래그먼트 클래스명 문자열 리소스와 액션바 아이콘
		int classpathResId;
		int toolbarIconResId;

		// MENU_BUYER_APP and MENU_DEBUG return without changing the fragment or mCurrentMenuIndex.
		// Unknown ids load the home fragment with a transparent icon.
		switch (position) {
		case MENU_NOTICE:
			classpathResId = R.string.fragment_main_notice;
			toolbarIconResId = R.drawable.gnb_icon_setting;
			break;
		case MENU_BUYER_APP:
			moveToGoogleStore();
			return;
		case MENU_NECON:
			classpathResId = R.string.fragment_main_necon;
			toolbarIconResId = R.drawable.gnb_icon_station_on;
			break;
		case MENU_HOME:
			classpathResId = R.string.fragment_main_home;
			toolbarIconResId = R.drawable.gnb_icon_home_on;
			break;
		case MENU_NECONCAM:
			classpathResId = R.string.fragment_main_camlist;
			toolbarIconResId = R.drawable.gnb_icon_camera_on;
			break;
		case MENU_DVR:
			classpathResId = R.string.fragment_main_dvr;
			toolbarIconResId = R.drawable.gnb_icon_dvr_on;
			break;
		case MENU_SENSOR:
			classpathResId = R.string.fragment_main_sensor;
			toolbarIconResId = R.drawable.gnb_icon_sensor_on;
			break;
		case MENU_REMOTE:
			classpathResId = R.string.fragment_main_remocon;
			toolbarIconResId = R.drawable.gnb_icon_remote_on;
			break;
		case MENU_HISTORY:
			classpathResId = R.string.fragment_main_history;
			toolbarIconResId = R.drawable.gnb_icon_history_on;
			break;
		case MENU_SETTING:
			classpathResId = R.string.fragment_main_setting;
			toolbarIconResId = R.drawable.gnb_icon_settings_on;
			break;
		case MENU_LAMP:
			classpathResId = R.string.fragment_main_led;
			toolbarIconResId = R.drawable.gnb_icon_lamp_on;
			break;
		case MENU_SCHEDULE:
			classpathResId = R.string.fragment_main_schedule;
			toolbarIconResId = R.drawable.gnb_icon_schedule_on;
			break;
			
		case MENU_TV_SCHEDULE:
			classpathResId = R.string.fragment_main_tv_schedule;
			toolbarIconResId = R.drawable.gnb_icon_tv_guide_on;
			break;
		case MENU_DEBUG:
			MDebug debugger = new MDebug(mContext);
			debugger.show();
			return;
		default:
			classpathResId = R.string.fragment_main_home;
			toolbarIconResId = android.R.color.transparent;
			break;
		}

		MLog.i("p=" + getString(classpathResId));
		setFragment(position, classpathResId, toolbarIconResId);
	}

	/**
	 * Returns false here, so the list check never blocks in this class.
	 */
	protected boolean neconListCheck() {
		return false;
	}

	protected void moveToGoogleStore() {
	}

	// Main(Fragment Container) View 셋팅
	protected void setFragment(final int fragmentNumber, final int classNameResId, final int iconResId) {

		Fragment fragment = null;
		try {
			// The string resource must hold the fully qualified name of a Fragment subclass with a
			// public no-argument constructor.
			fragment = (Fragment) Class.forName(getString(classNameResId)).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			getActionBar().setIcon(iconResId);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Set before the transaction, so onBackPressed and refereshView see the new menu right
		// away.
		mCurrentMenuIndex = fragmentNumber;
		FragmentManager fragmentManager = getSupportFragmentManager();
		// commitAllowingStateLoss avoids an IllegalStateException when this runs after the
		// activity state was saved; the change may then be lost on restore.
		fragmentManager
				.beginTransaction()
				.replace(R.id.main_fragment_container,
							fragment)
				.commitAllowingStateLoss();
		
		// Maps the id to its list position and falls back to the id itself when it is not found.
		// For PRODUCT_TELTEVEX the list starts NECON, HOME, TV_SCHEDULE, NECONCAM, so
		// MENU_NECONCAM (2) is found at position 3.
		int position = fragmentNumber;
		for (int i = 0; i < navDrawerItems.size(); i++) {
			if (fragmentNumber == ((DrawerItem) mDrawerList.getAdapter().getItem(i)).getIndex()) {
				position = i;
				break;
			}
		}

		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		
		app().prefs().get("latest_necon_name").isEmpty();
	}

	@Override
	public void setTitle(CharSequence title) {
		
		// A null title keeps the previous one, so setTitle(null) only refreshes the suffix.
		if (title != null) {
			mTitle = title;
		}
		
		String devMode = "";
		// In debug builds sServerURL "0", "1" and "2" map to DEV, QA and PUB; any other value
		// shows KNOWN.
		if(ApplicationClass.DEBUG) {
			devMode = " ( KNOWN )";
			if(ApplicationClass.sServerURL.equals("0"))
				devMode = " ( DEV )";
			else if(ApplicationClass.sServerURL.equals("1"))
				devMode = " ( QA )";
			else if(ApplicationClass.sServerURL.equals("2"))
				devMode = " ( PUB )";
		}
		
		try {
			getActionBar().setTitle(mTitle+devMode);
			// In debug builds the suffix is shown only while IntroActivity.DEBUG_MARK is true;
			// otherwise the plain title overwrites it.
			if(ApplicationClass.DEBUG) {
				if(!IntroActivity.DEBUG_MARK)
					getActionBar().setTitle(""+mTitle);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	// 드로어 첫 항목(스테이션) 이름 갱신
	public void setNeconStationName(String nickName) {
		// MENU_NECON is 0 and setMenus always adds that entry first, so the id also works as its
		// list index.
		DrawerItem drawerItem = navDrawerItems.get(MainActivity.MENU_NECON);
		
		drawerItem.setTitle(nickName);
		mDrawerAdapter.notifyDataSetChanged();
	}
	
	public void drawerAdapterNotifyDataSetChanged() {
		mDrawerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Gives the adapter the current navDrawerItems, for example after setMenus has built a new
	 * list.
	 */
	public void setDrawerAdapterItemsToNotiChange() {
		mDrawerAdapter.setDrawerItems(navDrawerItems);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The toggle is synced here, after the restored drawer state is known, so the icon matches
		// an open or closed drawer.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	protected void setDrawerMenu(int menuIdx) {

	}

	
	@Override
	public void onBackPressed() {
		MLog.w("==>onBackPressed mCurrentMenuIndex : "+mCurrentMenuIndex);
		// From the station list, confirming the dialog disconnects, finishes, optionally restarts
		// the lock service and kills the process. From HOME, back goes to the station list. From
		// any other menu it goes to HOME if a latest necon sid is saved, else to the station list.
		if (mCurrentMenuIndex == MENU_NECON) {
			String title = getString(R.string.exit);
			String description = getString(R.string.exit_app);
			
			MDialog d = new MDialog(this)
			.setTitle(title).setDescription(description)
			.setBackPress(false)
			.setOnClickOk(new MDialog.IMDialogListener(){

				@Override
				public void onClickOk() {
					app().disconnectNecon();
					finish();
					if (app().prefs().get("0" + mUID).equals("1")) {

						Intent lockService = new Intent(MainActivity.this, LockService.class);
						startService(lockService);
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				
			});
			d.show();
			
		} else if (mCurrentMenuIndex == MENU_HOME) {
			displayView(MainActivity.MENU_NECON);
		} else {
			MLog.d("@@"+app().prefs().get("latest_necon_sid",""));
			if(app().prefs().get("latest_necon_sid","").equals(""))
				displayView(MainActivity.MENU_NECON);
			else
				displayView(MainActivity.MENU_HOME);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer, and the event is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			if (mMainLayout.isDrawerOpen(mDrawerMenu))
				mMainLayout.closeDrawer(mDrawerMenu);
			else
				mMainLayout.openDrawer(mDrawerMenu);
		}

		return super.onOptionsItemSelected(item);
	}

}

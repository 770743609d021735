/*
 * Shows the signed-in user's stations as a grid and drives connecting to, registering, renaming,
 * upgrading and deleting them. Station data comes from get_station_list.php, is written into the
 * local store by app().neconManager(), and is read back through mCursor into NeconCursorAdapter,
 * which binds one button per row. Taps and long presses call connectNecon or showNeconMenu. Their
 * outcomes come back as broadcasts to mConnRcv, which checks the delete and upgrade flags set
 * before connecting to choose the next step. The currently chosen station is kept in the shared
 * "latest_necon_*" preferences, which connectNecon compares against.
 */
package com.teltevex.necon.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.necon.NeconRegistAP0Activity;
import com.teltevex.necon.necon.NeconRegistManual0Activity;
import com.teltevex.necon.necon.NeconRegistWPS0Activity;
import com.teltevex.necon.setting.SettingNeconGuideExtraDeviceActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainNecon extends AbstractFragment {

   /**
    * Result codes checked in onActivityResult. ADD_NECON_SUCCESS is 0, the same value as
    * Activity.RESULT_CANCELED, so a registration activity that finishes without setting a result
    * also counts as success.
    */
   public static final int ADD_NECON_FAIL = 1;
   public static final int ADD_NECON_SUCCESS = 0;
   public static final int REQUEST_ADD_NECON = 1;
   public static final String ACTION_NECON_INSTALL = "com.teltevex.necon.necon.NECON_INSTALL";

   /**
    * Owned by this fragment: referesh closes it before requerying and onDestroy closes it, so the
    * adapter must always be swapped to the new cursor right after.
    */
   protected Cursor mCursor;
   protected ViewGroup mContainer;

   protected LayoutInflater mInflater;
   protected GridView mListView;

   protected NeconCursorAdapter mAdapter;
   /**
    * Station whose SID deleteNeconStation and the delete-result branch of mConnRcv use; set only
    * in deleteNecon. It is separate from mSelectedNECON, which connectNecon and the upgrade checks
    * use.
    */
   protected NECON mSelectedNecon;

   /**
    * Captured once in onCreate, in milliseconds; bindView compares station member dates against
    * it, so the "new" badge is judged against fragment creation time, not the moment of binding.
    */
   protected long mCurrentDate;

   protected Handler mNeconTimeoutHandler;
   protected Handler mTimeoutHandler;
   /**
    * Posted for 10 seconds by connectNecon. If no real connect broadcast cancels it first, it
    * sends a failed ACTION_CONNECTED itself, so mConnRcv takes its failure path: a server-side
    * delete when deleting, otherwise the connect-fail alert.
    */
   protected Runnable mNeconTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         Intent rtnIntent = new Intent(
                 "com.teltevex.necon.ACTION_CONNECTED");
         rtnIntent.putExtra("CONNECT_RESULT", false);
         getActivity().sendBroadcast(rtnIntent);
      }
   };
   /**
    * Posted for 10 seconds when a delete is confirmed; cancelled by the MQTT-connected or
    * delete-result broadcasts. If neither arrives, it drops the progress dialog and reloads the
    * list from the server.
    */
   protected Runnable mTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         app().dismissDialog();
         getNeconStationList();
      }
   };

   /**
    * Mode flags read by mConnRcv when the next ACTION_CONNECTED arrives: the delete flag turns a
    * successful connect into a delete command, the upgrade flag into opening the version screen.
    * Every path that starts a plain connect clears both first.
    */
   protected boolean mDeleteNeconStationFlag = false;
   protected boolean mUpgradeNeconStationFlag = false;
   /**
    * Last station connected or long-pressed. The long-click handler sets it before a menu item can
    * be chosen, so upgradeNecon and deleteNecon act on the pressed station through it.
    */
   protected NECON mSelectedNECON;
   /*
      MarshMallow GPS setting
       */
   protected boolean isGPSEnabled = false;
   protected boolean isNetworkEnabled = false;
   /**
    * The one alert this fragment keeps a handle to; each new connect-fail or must-upgrade alert
    * dismisses and replaces the previous one so they never stack.
    */
   private MDialogAlert mDialogAlert;

   @SuppressLint("MissingPermission")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mCursor = app().neconManager().getNeconCursor(mUID);
      // The adapter is built on the initial cursor; referesh later swaps in fresh cursors without
      // recreating the adapter.
      mAdapter = new NeconCursorAdapter(getActivity(), R.layout.necon_select_row, mCursor, 0);
      mCurrentDate = new Date().getTime();
      mNeconTimeoutHandler = new Handler();
      mTimeoutHandler = new Handler();
      mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
      LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      mContainer = container;

      return super.onCreateView(inflater, container, savedInstanceState);
   }

   /**
    * Rebuilds the screen from the local store: it closes the old cursor, requeries for mUID, swaps
    * it into the adapter, then inflates either the empty-state layout with an add button or the
    * grid layout, and adds it to mContainer. getNeconStationList calls this after each successful
    * download, so the grid always reflects the last server list.
    */
   @Override
   public void referesh() {
      View view = null;
      Utils.recursiveRecycle(mContainer);

      mCursor.close();
      mCursor = app().neconManager().getNeconCursor(mUID);
      mAdapter.swapCursor(mCursor);

      // With zero stored stations the grid is not built; the add button opens the same
      // registration menu as the options item.
      if (app().neconManager().getNeconLength(mUID) == 0) {
         view = mInflater.inflate(R.layout.necon_nothing, mContainer, false);
         Button addNeconBtn = (Button) view.findViewById(R.id.necon_btn_add);
         addNeconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               addNewNECONMenu();
            }
         });
      } else {
         view = mInflater.inflate(R.layout.necon_select, mContainer, false);
         mListView = (GridView) view.findViewById(R.id.necon_item_list);
         mListView.setAdapter(mAdapter);
         mAdapter.notifyDataSetChanged();
      }
      if (view != null) {
         // mContainer is null before onCreateView and after onDestroy; addView then throws
         // NullPointerException, which is caught so a late server response cannot crash the
         // fragment.
         try {
            mContainer.addView(view);
         } catch (NullPointerException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The receiver is registered here and unregistered in onPause, so broadcasts are only handled
    * while the fragment is resumed. Each resume also re-downloads the station list.
    */
   @Override
   public void onResume() {
      super.onResume();
      IntentFilter intentFilter = new IntentFilter("com.teltevex.necon.ACTION_CONNECTED");
      intentFilter.addAction("com.teltevex.necon.ACTION_MQTT_CONNECTED");
      intentFilter.addAction("com.teltevex.necon.ACTION_FIRMWATE_UPDATE");
      intentFilter.addAction("com.teltevex.necon.ACTION_DELETE_NECON_STATION");
      MLog.w("==> onResume" );
      getActivity().registerReceiver(mConnRcv, intentFilter);
      getNeconStationList();


   }

   @Override
   public void onPause() {
      super.onPause();
      mNeconTimeoutHandler.removeCallbacks(mNeconTimeoutRunnable);
      mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
      // Only requests queued with these exact tags are cancelled; the two third-party registration
      // requests are queued with their full URL as tag.
      app().cancelPendingRequests("change_station_name.php");
      app().cancelPendingRequests("get_station_list.php");

      // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
      // failure is logged instead of propagated.
      try {
         getActivity().unregisterReceiver(mConnRcv);
      } catch (Exception e) {
         MLog.w(Log.getStackTraceString(e));
      }
   }

   /**
    * Closes the cursor and drops the container reference; referesh guards addView against the
    * resulting null.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (mCursor != null) {
         mCursor.close();
      }

      Utils.recursiveRecycle(mContainer);
      mContainer = null;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.menu_necon, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId == R.id.menu_necon_add) {
         addNewNECONMenu();
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Builds the registration menu. Any active MQTT mode is switched off and marked disconnected
    * first. The three entries are added in the same order as the flows array, so list position 0,
    * 1, 2 maps to the AP, WPS and manual registration activities.
    */
   private void addNewNECONMenu() {
      if (app().getIsMQTT()) {
         app().setIsMQTT(false);
         app().setMQTTConnectState(false);
      }
      final String title = getString(R.string.add_new_necon);

      ArrayList<String> items = new ArrayList<String>();
      items.add(getString(R.string.add_new_necon_ap));
      items.add(getString(R.string.add_new_necon_wps));
      items.add(getString(R.string.add_new_necon_manual));

      // 마시멜로 버전에서 GPS 관련 설정
      LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

      // getting GPS status
      isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

      // getting network status
      isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

      // Only on API level 23 exactly, and only when the GPS provider is off, the menu is replaced
      // by the location-settings prompt; other versions go straight to the menu.
      if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !isGPSEnabled) {

         showSettingsAlert();

      }
      else {
         final Class<?>[] flows = {NeconRegistAP0Activity.class, NeconRegistWPS0Activity.class, NeconRegistManual0Activity.class};
         new MDialogList(getActivity()).setTitle(title).setAdapter(new MDialogListAdapter(getActivity(), items))
                 .setMSelectedListener(new MDialogList.IMDialogListListener() {
                    @Override
                    public void onSelectedItem(View v, int position, String item) {
                       // Started for a result so onActivityResult can reload the list when
                       // registration finishes.
                       startActivityForResult(new Intent(getActivity(), flows[position]), MainNecon.REQUEST_ADD_NECON);
                    }
                 }).show();
      }
   }

   //Marshmallow Setting
   public void showSettingsAlert() {
      // Offers to open the system location settings. Choosing Settings sets isGPSEnabled to true
      // without checking whether the user actually enabled GPS; addNewNECONMenu rereads the
      // provider state on its next call anyway.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

      // Setting Dialog Title
      alertDialog.setTitle("GPS 사용 ");

      // Setting Dialog Message
      alertDialog.setMessage("MarshMallow 사용자는 GPS 옵션을 켜야만 스테이션 검색이 가능합니다. \n 설정창으로 가시겠습니까?");

      // On pressing Settings button
      alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {

            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);
            isGPSEnabled = true;
         }
      });

      // on pressing cancel button
      alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
         }
      });

      // Showing Alert Message
      alertDialog.show();
   }

   /**
    * After a registration flow returns with code 0 the list is reloaded from the server and the
    * workingAfterAddNecon hook runs; other result codes are ignored.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      MLog.d("네콘 성공적으로 설치후 request:" +requestCode, "result:"+resultCode);
      if (requestCode == REQUEST_ADD_NECON) {
         if (resultCode == ADD_NECON_SUCCESS) {
            getNeconStationList();
            workingAfterAddNecon();
         }
      }
   }

   /**
    * Empty here; a subclass override runs right after a successful registration.
    */
   protected void workingAfterAddNecon() {

   }

   /**
    * Builds the long-press menu for one station. Rename, information and delete are always
    * present; upgrade appears only when isUpgrade is non-empty and not "0", and the extra device
    * entry only when the station's extraDevice list has at least one token.
    */
   protected void showNeconMenu(NECON necon) {
      String neconName = necon.getName();
      ArrayList<String> items = new ArrayList<String>();
      items.add(getString(R.string.rename));

      if (!necon.getIsUpgrade().isEmpty() && !necon.getIsUpgrade().equals("0")) {
         items.add(getString(R.string.upgrade));
      }

      items.add(getString(R.string.information));
      items.add(getString(R.string.delete_necon_station));

      boolean genieFlag = false;
      if (!TextUtils.isEmpty(app().prefs().get(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID))) {
         if (necon.getGrade().equals("1")) {
            String type = app().prefs().get(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_TYPE);
            genieFlag = true;
         }
      }

      // extraDevice is a comma-separated list built by getNeconStationList, e.g. "genie_2,clova_5"
      // yields two tokens; StringTokenizer skips empty tokens, so "" yields none.
      StringTokenizer tokenizer = new StringTokenizer(necon.getExtraDevice(), ",");
      ArrayList<String> devices = new ArrayList<>();
      while (tokenizer.hasMoreTokens()) {
         String deviceType = tokenizer.nextToken();
         devices.add(deviceType);
      }

      if (genieFlag) {
         for (String device : devices) {
            if (device.startsWith("genie_")) {
               items.remove(getString(R.string.extra_device_giga_genie_register_add));
            } else if (device.startsWith("clova_")) {
               items.remove(getString(R.string.extra_device_clova_register_add));
            }
         }
      }

      // Example: "genie_2" gives one token, so the extra device info entry is appended last.
      if (devices.size() > 0) {
         items.add(getString(R.string.extra_device_info));
      }

      MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), items);
      new MDialogList(getActivity())
              .setTitle(neconName)
              .setAdapter(adapter)
              .setMSelectedListener(new MDialogList.IMDialogListListener() {
                 // The choice is matched by the displayed text, not by position, because the
                 // optional upgrade entry shifts positions. Any exception from the chosen action
                 // is printed and swallowed.
                 @Override
                 public void onSelectedItem(View v, int position, String item) {
                    try {
                       TextView tv = (TextView) v.findViewById(R.id.dialog_common_list_item_text);
                       String selectedString = tv.getText().toString();
                       if (selectedString.equals(getString(R.string.rename))) {
                          renameNecon(necon);
                       } else if (selectedString.equals(getString(R.string.upgrade))) {
                          upgradeNecon(necon);
                       } else if (selectedString.equals(getString(R.string.information))) {
                          information(necon);
                       } else if (selectedString.equals(getString(R.string.delete_necon_station))) {
                          deleteNecon(necon);
                       } else if (selectedString.equals(getString(R.string.extra_device_info))) {
                          saveSelectedNeconInfo(necon);
                          Intent intent = new Intent(getActivity(), SettingNeconGuideExtraDeviceActivity.class);
                          startActivity(intent);
                       }
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                 }
              }

              ).

              show();
   }

   /**
    * Posts a registration to the third-party service under "kt/" plus the buyer code. On rcode "0"
    * or "3" an alert is shown and its OK clears the stored external device id and reloads the
    * list; "0" also stores the link label under KEY_EXTER_DEVICE_LINK plus the SID. Codes "1" and
    * "2" only dismiss the progress dialog.
    */
   private void setRegistGiGAGenie(final NECON necon) {
      app().showProgressDialog(getActivity(), null, true);

      String url = app().getThirdPartyURL() + "kt/" + app().buyerCode(getString(R.string.buyer_code)) + "set_kt_genie.php";
      MLog.i("setRegistGiGAGenie url테스트." + url);
      StringRequest post = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                    MLog.i(response);
                    String rcode;
                    try {
                       JSONObject jo = new JSONObject(response.toString());
                       // Missing rcode or malformed JSON throws JSONException, which is printed;
                       // the progress dialog is still dismissed after the catch.
                       rcode = jo.getString("rcode");

                       if (rcode.equals("0")) {
                          String description = getString(R.string.extra_device_giga_genie_register_ok);
                          new MDialogAlert(getActivity())
                                  .setTitle(getString(R.string.alert))
                                  .setDescription(description)
                                  .setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                                     @Override
                                     public void onClickOk() {
                                        // Clearing the id makes bindView and showNeconMenu treat
                                        // the device as no longer pending registration once the
                                        // list reloads.
                                        app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, null);
                                        app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_LINK + necon.getSID(), getString(R.string.extra_device_giga_genie));
                                        getNeconStationList();
                                     }
                                  }).show();
                       } else if (rcode.equals("1")) {

                       } else if (rcode.equals("2")) {

                       } else if (rcode.equals("3")) {
                          String description = getString(R.string.extra_device_giga_genie_already_register);
                          new MDialogAlert(getActivity())
                                  .setTitle(getString(R.string.alert))
                                  .setDescription(description)
                                  .setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                                     @Override
                                     public void onClickOk() {
                                        app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, null);
                                        getNeconStationList();
                                     }
                                  }).show();
                       }
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                    app().dismissDialog();
                 }
              },
              new Response.ErrorListener() {

                 @Override
                 public void onErrorResponse(VolleyError error) {
                    MLog.d("Error: " + error.getMessage());
                    app().dismissDialog();
                 }
              }
      ) {
         @Override
         protected Map<String, String> getParams() {
            // Posting parameters
            String email = app().prefs().get("email");
            String pw = app().prefs().get("pw");
            String sid = necon.getSID();
            String containDeviceId = app().prefs().get(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID);
            MLog.i(containDeviceId);

            // String.format writes a null argument as the text "null", so a cleared device id is
            // still sent as a value. The plain query string is encrypted with the app key and sent
            // as the single "p" parameter, the same scheme every request here uses.
            String plain = String.format(Locale.US,
                    "email=%s&pass=%s&sid=%s&container_id=%s", email, pw, sid, containDeviceId);

            Map<String, String> params = new HashMap<String, String>();
            params.put("p", Utils.encrypt(plain, app().encryptKey()));
            return params;
         }

      };

      app().addToRequestQueue(post, url);
   }

   /**
    * Clova counterpart of setRegistGiGAGenie, posting under "naver/" with uid, SID and the stored
    * external device id as type; rcode handling and preference updates follow the same pattern
    * with the Clova strings.
    */
   private void setRegistClova(final NECON necon) {
      app().showProgressDialog(getActivity(), null, true);

      //set_clova_device.php
      String url = app().getThirdPartyURL() + "naver/" + app().buyerCode(getString(R.string.buyer_code)) + "set_clova_device.php";
      MLog.i("set_clova url : " + url);
      StringRequest post = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                    MLog.i(response);
                    MLog.w("==>" + response);
                    String rcode;
                    try {
                       JSONObject jo = new JSONObject(response.toString());
                       rcode = jo.getString("rcode");
                       MLog.i("set_clova rcode : " + rcode);
                       if (rcode.equals("0")) {
                          String description = getString(R.string.extra_device_clova_register_ok);
                          new MDialogAlert(getActivity()).setTitle(getString(R.string.alert))
                                  .setDescription(description).setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                             @Override
                             public void onClickOk() {
                                app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, null);
                                app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_LINK + necon.getSID(), getString(R.string.extra_device_clova));
                                getNeconStationList();
                             }
                          }).show();
                       } else if (rcode.equals("1")) {
                       } else if (rcode.equals("2")) {
                       } else if (rcode.equals("3")) {
                          String description = getString(R.string.extra_device_clova_already_register);
                          new MDialogAlert(getActivity()).setTitle(getString(R.string.alert))
                                  .setDescription(description).setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                             @Override
                             public void onClickOk() {
                                app().prefs().put(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID, null);
                                getNeconStationList();
                             }
                          }).show();
                       }
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                    app().dismissDialog();
                 }
              }, new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError error) {
                    MLog.d("Error: " + error.getMessage());
                    app().dismissDialog();
                 }
              }
      ) {
         @Override
         protected Map<String, String> getParams() {
            // Posting parameters
            String uid = mUID;
            String sid = necon.getSID();
            String type = app().prefs().get(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID);
            String plain = String.format(Locale.US, "uid=%s&sid=%s&type=%s", uid, sid, type);
            MLog.i(plain);

            Map<String, String> params = new HashMap<String, String>();
            params.put("p", Utils.encrypt(plain, app().encryptKey()));
            return params;
         }
      };
      app().addToRequestQueue(post, url);
   }

   /**
    * Opens an edit dialog prefilled with the current name; the entered text goes to
    * changeNeconName unchecked, so an empty or unchanged name is still sent to the server.
    */
   protected void renameNecon(final NECON necon) {
      String name = necon.getName();
      String title = getString(R.string.rename);
      String description = getString(R.string.input_necon_name);

      new MDialogEditText(getActivity())
              .setText(name)
              .setTitle(title)
              .setDescription(description)
              .setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                 @Override
                 public void onClickOk(String text) {
                    changeNeconName(necon, text);
                 }
              }).show();

   }

   /**
    * Only grade "1" may upgrade; others get the administrator-only alert. The upgrade flag makes
    * mConnRcv open the version info screen once the connection succeeds.
    */
   protected void upgradeNecon(NECON necon) {
      if (!necon.getGrade().equals("1")) {
         app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
         return;
      }

      mUpgradeNeconStationFlag = true;
      connectNecon(mSelectedNECON);
   }

   /**
    * Shows a left-aligned info alert. Registration and alive times are stored as Unix seconds and
    * multiplied by 1000 for Date, e.g. "1700000000" becomes 1700000000000 ms, formatted in the
    * device time zone.
    */
   protected void information(NECON necon) {
      String registDateString = "NONE";
      String aliveDateString = "NONE";
      Date registDate;
      Date aliveDate = null;
      try {
         // If either value fails to parse, both dates keep "NONE" unless already formatted:
         // aliveDate stays null, and formatting null in the next block throws and is caught.
         registDate = new Date(Long.parseLong(necon.getRegistDate()) * 1000L);
         aliveDate = new Date(Long.parseLong(necon.getAliveTime()) * 1000L);

         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
         sdf.setTimeZone(TimeZone.getDefault());
         registDateString = sdf.format(registDate);
      } catch (Exception e) {
      }
      try {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
         sdf.setTimeZone(TimeZone.getDefault());
         aliveDateString = sdf.format(aliveDate);
      } catch (Exception e) {
      }

      String description = "";

      description += "NAME : " + necon.mName + "\n";
      description += "ID : " + necon.mSid + "\n";
      description += "External IP : " + necon.mExternalIP + "\n";
      description += "External PORT : " + necon.mExternalPort + "\n";
      description += "Internal IP : " + necon.mInternalIP + "\n";
      description += "Router MAC : " + necon.mRouterMAC + "\n";

      description += "AliveTime : " + aliveDateString + "\n";
      description += "RegDate : " + registDateString + "\n";

      // Grade "1" is shown as master, anything else as member.
      description += "GRADE : " + getString(necon.mGrade.equals("1") ? R.string.master : R.string.member);

      app().showAlert(getActivity(), R.string.information, description, Gravity.LEFT);
   }

   /**
    * Deletion is admin-only (grade "1"). On confirmation it first tries to delete through a device
    * connection; mConnRcv either sends the delete command on success or falls back to
    * deleteNeconStation on failure.
    */
   protected void deleteNecon(final NECON necon) {
      MLog.w("==> deleteNecon" );
      if (!necon.getGrade().equals("1")) {
         app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
         return;
      }

      String title = getString(R.string.delete);
      String description = getString(R.string.necon_delete);

      new MDialog(getActivity())
              .setTitle(title)
              .setDescription(description)
              .setOnClickOk(new MDialog.IMDialogListener() {
                               @Override
                               public void onClickOk() {
                                  MLog.w("==> OK deleteNecon" );
                                  mDeleteNeconStationFlag = true;
                                  // Safety net of 10 seconds: if neither the MQTT-connected nor
                                  // the delete-result broadcast arrives, mTimeoutRunnable
                                  // dismisses the progress dialog and reloads.
                                  mTimeoutHandler.postDelayed(mTimeoutRunnable, 10 * 1000);
                                  mSelectedNecon = necon;
                                  connectNecon(mSelectedNECON);
                               }

                            }

              ).show();
   }

   /**
    * Sends the new name to the server. On rcode "0" it updates the stored selection and window
    * title if the renamed station is the current one, updates the local row and reloads; rcode "1"
    * means administrator only, anything else a generic failure.
    */
   private void changeNeconName(final NECON necon, final String changeName) {
      app().showProgressDialog(getActivity(), null, false);

      String url = app().serverURL() + "change_station_name.php";
      StringRequest post = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                    MLog.i(response);
                    String rcode;
                    try {
                       JSONObject jo = new JSONObject(response.toString());
                       rcode = jo.getString("rcode");

                       if (rcode.equals("0")) {
                          if (necon.getSID().equals(app().prefs().get("latest_necon_sid")) == true) { // 현재 선택된 네콘이 변경된 경우
                             app().prefs().put("latest_necon_name", changeName); // 변경된 값으로 필드값 업데이트
                             ((MainActivity) getActivity()).setNeconStationName(changeName);
                             ((MainActivity) getActivity()).setTitle(changeName);
                          }
                          // The local row is updated before the reload so the grid shows the new
                          // name even if the list request fails.
                          app().neconManager().updateNeconName(mUID, necon.getSID(), changeName);
                          getNeconStationList();
                       } else {
                          if (rcode.equals("1")) {
                             app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
                          } else {
                             app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
                          }
                       }
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                    app().dismissDialog();
                 }
              },
              new Response.ErrorListener() {

                 @Override
                 public void onErrorResponse(VolleyError error) {
                    app().dismissDialog();
                    app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
                 }
              }
      ) {
         @Override
         protected Map<String, String> getParams() {
            // Posting parameters
            String plain = String.format(Locale.US, "uid=%s&sid=%s&name=%s", mUID,
                    necon.getSID(), changeName);
            Map<String, String> params = new HashMap<String, String>();
            params.put("p", Utils.encrypt(plain, app().encryptKey()));
            return params;
         }

      };

      // Tagged with the short name so onPause can cancel it.
      app().addToRequestQueue(post, "change_station_name.php");
   }

   /**
    * Writes the chosen station into the shared "latest_necon_*" preferences, or empty strings for
    * each key when necon is null, then asks MainActivity to refresh. connectNecon compares against
    * latest_necon_sid, so this must run after that comparison and before a new connection starts.
    */
   protected void saveSelectedNeconInfo(NECON necon) {
      if (necon == null) {
         app().prefs().put("latest_necon_name", "");
         app().prefs().put("latest_necon_sid", "");
         app().prefs().put("latest_necon_external_ip", "");
         app().prefs().put("latest_necon_external_port", "");
         app().prefs().put("latest_necon_grade", "");
         app().prefs().put("latest_necon_ipmatched", "");
         app().prefs().put("latest_necon_internal_ip", "");
         app().prefs().put("latest_necon_router_mac", "");
         app().prefs().put("latest_necon_extra_device", "");
      } else {
         app().prefs().put("latest_necon_name", necon.getName());
         app().prefs().put("latest_necon_sid", necon.getSID());
         app().prefs().put("latest_necon_external_ip", necon.getExternalIP());
         app().prefs().put("latest_necon_external_port", necon.getExternalPort());
         app().prefs().put("latest_necon_grade", necon.getGrade());
         app().prefs().put("latest_necon_ipmatched", necon.getIPMatched());
         app().prefs().put("latest_necon_internal_ip", necon.getInternalIP());
         app().prefs().put("latest_necon_router_mac", necon.getRouterMAC());
         app().prefs().put("latest_necon_router_mac", necon.getRouterMAC());
         app().prefs().put("latest_necon_extra_device", necon.getExtraDevice());
      }
      ((MainActivity) getActivity()).referesh();
   }

   /**
    * Empty public method; nothing in this class calls it.
    */
   public void md(ArrayList<String> devices, String latestSid) {
   }

   /**
    * Empty here; getNeconStationList passes each raw station JSON object to it right after storing
    * the station, so an override can read extra fields.
    */
   protected void setExtraStationWork(JSONObject json) {

   }

   /**
    * Downloads all stations for mUID and replaces the local copy. On rcode "0" the local table is
    * cleared, each entry is stored, the selection is updated, security alarms for stations no
    * longer listed are removed, and referesh rebuilds the grid. The progress dialog is dismissed
    * after success, failure codes and parse errors alike.
    */
   protected void getNeconStationList() {
      app().showProgressDialog(getActivity(), null, false);

      String url = app().serverURL() + "get_station_list.php";
      StringRequest postLogin = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                    MLog.i("get_station_list.php:" + response);
                    try {
                       JSONObject jo = new JSONObject(response.toString());
                       String rcode = jo.getString("rcode");
                       if (rcode.equals("0")) {
                          JSONArray data = jo.getJSONArray("data");
                          int length = data.length();

                          // Cleared before parsing: a missing field later throws JSONException,
                          // which skips the rest of the loop and the referesh, leaving only the
                          // stations stored so far.
                          app().neconManager().delNecons();

                          ArrayList<String> sidList = new ArrayList<String>();

                          if (length > 0) {
                             // Set whenever the server returns at least one station and cleared
                             // when it returns none.
                             ApplicationClass.sAutoConnectNecon = true;

                             for (int i = 0; i < length; i++) {
                                JSONObject json = data.getJSONObject(i);

                                String sid = json.getString("sid");
                                String name = json.getString("name");
                                String ip = json.getString("ip");
                                // An empty "port" string becomes 0; otherwise getInt parses the
                                // numeric value, which may also be a numeric string.
                                int port = 0;
                                if (!json.getString("port").isEmpty()) {
                                   port = json.getInt("port");
                                }
                                String grade = json.getString("grade");
                                String mem_date = json.getString("mem_date");
                                String new_alert = json.getString("new_alert");
                                String ipmatched = json.getString("ip_matched");
                                String isUpgrade = json.getString("isupgrade");
                                String secuMode = json.getString("secu_mode");
                                String status = json.getString("status");
                                String internal_ip = json.getString("internal_ip");
                                String router_mac = json.getString("router_mac");
                                String master_name = json.getString("master_name");
                                String alive_time = json.getString("alive_time");

                                // Builds the extraDevice list from the two ids, "0" meaning none.
                                // Example: genie "2" and clova "0" give "genie_2,"; genie "2" and
                                // clova "5" give "genie_2,clova_5,".
                                JSONObject extra_devices = json.getJSONObject("extra_device");
                                String genie = extra_devices.getString("genie");
                                String clova = extra_devices.getString("clova");
                                StringBuffer buffer = new StringBuffer();
                                if (!genie.equals("0")) {
                                   buffer.append("genie_" + genie + ",");
                                }
                                if (!clova.equals("0")) {
                                   buffer.append("clova_" + clova + ",");
                                }
                                String extraDevice = buffer.toString();
                                // Drops the trailing comma; an empty buffer stays "" so no empty
                                // token is produced.
                                if (extraDevice.length() > 0) {
                                   extraDevice = extraDevice.substring(0, extraDevice.length() - 1);
                                }

                                MLog.d(sid, ip, port, grade, new_alert, ipmatched, status, internal_ip, router_mac,
                                        name, master_name, alive_time, extraDevice);

                                app().neconManager().set(mUID, sid, name, ip, port, grade, mem_date,
                                        new_alert, ipmatched, isUpgrade, secuMode, status, internal_ip, router_mac,
                                        master_name, alive_time, extraDevice);

                                setExtraStationWork(json);

                                sidList.add(sid);
                             } // for each necon

                             // getFirstNecon returning null despite a non-empty server list clears
                             // the selection and shows the "No Necon" titles.
                             NECON necon = app().neconManager().getFirstNecon(mUID);

                             if (necon == null) {
                                saveSelectedNeconInfo(null);
                                ((MainActivity) getActivity()).setNeconStationName("No Necon");
                                ((MainActivity) getActivity()).setTitle("No Necon Station");
                             } else {
                                // Only with exactly one station is the selection touched: the
                                // first time after the app flag is set it auto-connects once,
                                // later it just saves the station and sets the title. With two or
                                // more stations the stored selection is left as it was.
                                if (length == 1) {
                                   // The flag is cleared before connecting so later reloads do not
                                   // reconnect; both mode flags are cleared so the connect is
                                   // treated as a plain connect.
                                   if (app().mFirstNeconHome) {
                                      app().mFirstNeconHome = false;
                                      mDeleteNeconStationFlag = false;
                                      mUpgradeNeconStationFlag = false;
                                      connectNecon(necon); // 자동으로 접속
                                   } else {
                                      try {
                                         saveSelectedNeconInfo(necon);
                                         ((MainActivity) getActivity()).setNeconStationName(necon.getName());
                                         ((MainActivity) getActivity()).setTitle(necon.getName());

                                      } catch (Exception e) {
                                         e.printStackTrace();
                                      }
                                   }

                                }
                             }
                          } else {
                             // Zero stations: auto-connect is disabled and the stored selection is
                             // cleared.
                             ApplicationClass.sAutoConnectNecon = false;
                             saveSelectedNeconInfo(null);
                          }

                          // sidList holds every SID just received, so alarms of stations not in it
                          // are deleted; with zero stations the list is empty.
                          app().secuAlarm().delExceptStation(mUID, sidList);

                          referesh();


                       } else {
                          app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
                       }
                    } catch (JSONException e) {
                       MLog.e(Log.getStackTraceString(e));
                    }
                    app().dismissDialog();

                 }

              },

              new Response.ErrorListener() {

                 @Override
                 public void onErrorResponse(VolleyError error) {
                    app().dismissDialog();
                    app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
                    MLog.e("Error: " + error.getMessage());
                 }
              }

      ) {

         // Only the uid is sent, encrypted into "p".
         @Override
         protected Map<String, String> getParams() {
            // Posting parameters
            String plain = String.format(Locale.US, "uid=%s", mUID);
            Map<String, String> params = new HashMap<String, String>();
            params.put("p", Utils.encrypt(plain, app().encryptKey()));
            return params;
         }

      };

      app().addToRequestQueue(postLogin, "get_station_list.php");
   }

   /**
    * Server-side delete of mSelectedNecon, used when the device connection for deletion fails. On
    * rcode "0" the station's local alarms and remotes are removed before the list is reloaded; "1"
    * is administrator only, "2" an error, anything else a generic failure.
    */
   private void deleteNeconStation() {
      app().showProgressDialog(getActivity(), null, false);

      String url = app().serverURL() + "del_station.php";
      StringRequest post = new StringRequest(Request.Method.POST, url,
              new Response.Listener<String>() {
                 @Override
                 public void onResponse(String response) {
                    MLog.i(response);
                    String rcode;
                    try {
                       JSONObject jo = new JSONObject(response.toString());
                       rcode = jo.getString("rcode");

                       if (rcode.equals("0")) {
                          app().secuAlarm().delAlarms(mUID, mSelectedNecon.getSID());
                          app().remoconManager().removeRemoconByUIDnSID(mUID, mSelectedNecon.getSID());
                          getNeconStationList();
                       } else if (rcode.equals("1")) {
                          app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
                       } else if (rcode.equals("2")) {
                          app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
                       } else {
                          app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
                       }
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                    app().dismissDialog();
                 }
              },
              new Response.ErrorListener() {

                 @Override
                 public void onErrorResponse(VolleyError error) {
                    app().dismissDialog();
                    app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
                 }
              }
      ) {
         @Override
         protected Map<String, String> getParams() {
            // The device's language code, e.g. "en", is sent along with uid and SID.
            String lang = java.util.Locale.getDefault().getLanguage();
            // Posting parameters
            String plain = String.format(Locale.US, "uid=%s&sid=%s&lang=%s", mUID,
                    mSelectedNecon.getSID(), lang);
            Map<String, String> params = new HashMap<String, String>();
            params.put("p", Utils.encrypt(plain, app().encryptKey()));
            return params;
         }

      };

      app().addToRequestQueue(post, "del_station.php");
   }

   /**
    * Connects to a station or reuses the current link. When already connected to the same SID, it
    * sends the enter code on a direct link or resubscribes the MQTT topic, with no timeout posted.
    * Otherwise it updates the title, saves the selection, starts a new connection and arms the
    * 10-second timeout. Any exception shows an error alert and leaves mSelectedNECON unchanged.
    */
   protected void connectNecon(NECON necon) {
      try {
         String lastSID = app().prefs().get("latest_necon_sid");

         // The stored SID is read before saveSelectedNeconInfo overwrites it, so this compares
         // against the previously selected station.
         if (app().isConnected() && lastSID.equals(necon.getSID())) {
            MLog.w("==>이미 연결되어 있는 경우" + app().getIsMQTT());
            if (!app().getIsMQTT()) {
               app().send(app().neconJNI().enterCode(true));
            } else {
               app().mqttSubscribeTopic();
            }
         } else {
            // 선택되지 않은 네콘을 선택하여 접속을 시도하는 경우
            MLog.w("==>신규 접속");
            ((MainActivity) getActivity()).setNeconStationName(necon.getName());
            ((MainActivity) getActivity()).setTitle(necon.getName());
            saveSelectedNeconInfo(necon);
            app().connectNecon(getActivity());
            // Removing before posting keeps at most one timeout pending, so repeated taps restart
            // the 10-second window instead of stacking failures.
            mNeconTimeoutHandler.removeCallbacks(mNeconTimeoutRunnable);
            mNeconTimeoutHandler.postDelayed(mNeconTimeoutRunnable, 10 * 1000);
         }

         // Set only after the connect steps succeed; mConnRcv reads it for the must-upgrade check.
         mSelectedNECON = necon;
      } catch (Exception e) {
         app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
      }
   }

   /**
    * Handles the four broadcast actions registered in onResume. Connection results run the step
    * chosen by the delete and upgrade flags; MQTT-connected and delete results cancel the delete
    * timeout; firmware results only show an alert.
    */
   private BroadcastReceiver mConnRcv = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String what = intent.getAction();

         if (what.equals("com.teltevex.necon.ACTION_CONNECTED")) {
            mNeconTimeoutHandler.removeCallbacks(mNeconTimeoutRunnable);
            // Any connect result, real or produced by mNeconTimeoutRunnable, cancels the pending
            // timeout so one attempt yields one result.
            boolean ret = intent.getExtras().getBoolean("CONNECT_RESULT");
            if (ret) {
               try {
                  app().vibrator().vibrate(100);
                  // A successful connect in delete mode sends the delete command over the link;
                  // the answer arrives later as ACTION_DELETE_NECON_STATION.
                  if (mDeleteNeconStationFlag) {
                     app().showProgressDialog(context, null, false);
                     app().send(app().neconJNI().deleteNeconStation(mUID));
                  } else if (mUpgradeNeconStationFlag) {
                     // The version info activity is started by a class name held in a string
                     // resource, via ComponentName.
                     startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_Version_Info))));
                     if (mDialogAlert != null) {
                        mDialogAlert.dismiss();
                     }
                  } else {
                     // isUpgrade "2" forces the must-upgrade alert whose OK opens the version
                     // screen; any other value switches MainActivity to the home view.
                     if (mSelectedNECON.getIsUpgrade().equals("2")) {
                        final String description = getString(R.string.necon_must_upgrade);

                        final String title = getString(R.string.alert);

                        final String text = getString(R.string.necon_station);

                        // The description resource is a format pattern; the station label string
                        // is substituted into it.
                        final String fString = String.format(Locale.US, description, text);
                        if (mDialogAlert != null) {
                           mDialogAlert.dismiss();
                           mDialogAlert = null;
                        }
                        mDialogAlert = new MDialogAlert(getActivity())
                                .setTitle(title)
                                .setDescription(fString)
                                .setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
                                   @Override
                                   public void onClickOk() {
                                      startActivity(new Intent().setComponent(new ComponentName(getActivity(), getString(R.string.activity_setting_Version_Info))));
                                      mDialogAlert.dismiss();
                                   }
                                });

                        mDialogAlert.show();
                     } else {
                        MLog.i("화면전환");
                        ((MainActivity) getActivity()).displayView(MainActivity.MENU_HOME);
                     }
                  }
                  // Both flags are cleared only after a successful connect; the failure branch
                  // below leaves them set until the next tap or auto-connect clears them.
                  mDeleteNeconStationFlag = false;
                  mUpgradeNeconStationFlag = false;
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               // Failure in delete mode falls back to deleting through the server with
               // deleteNeconStation.
               if (mDeleteNeconStationFlag) {
                  deleteNeconStation();
               } else {
                  MLog.i("네콘 스테이션 접속 실패");
                  if (mDialogAlert != null) {
                     mDialogAlert.dismiss();
                     mDialogAlert = null;
                  }
                  mDialogAlert = app().showAlert(getActivity(), R.string.alert,
                          R.string.connect_fail);

               }
            }
         } else if (what.equals("com.teltevex.necon.ACTION_MQTT_CONNECTED")) {
            // An MQTT connection also cancels the delete timeout and closes any tracked alert.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            if (mDialogAlert != null) {
               if (mDialogAlert.isShowing()) {
                  mDialogAlert.dismiss();
               }
               mDialogAlert = null;
            }
         } else if (what.equals("com.teltevex.necon.ACTION_DELETE_NECON_STATION")) {
            MLog.w("==> mConnRcv ACTION_DELETE_NECON_STATION");

            app().dismissDialog();

            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            // RESULT "00" means success; the SID comes from mSelectedNecon, which deleteNecon set.
            // On success local alarms and remotes are removed, the device link is closed, the
            // selection is cleared and the list reloaded.
            String rcode = intent.getExtras().getString("RESULT");
            if (rcode.equals("00")) {
               app().secuAlarm().delAlarms(mUID, mSelectedNecon.getSID());
               app().remoconManager().removeRemoconByUIDnSID(mUID, mSelectedNecon.getSID());
               app().disconnectNecon();
               saveSelectedNeconInfo(null);
               getNeconStationList();
            } else {
               app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
            }
         } else if (what.equals("com.teltevex.necon.ACTION_FIRMWATE_UPDATE")) {
            // Firmware update result: "00" shows the upgrade alert, anything else the generic
            // error.
            app().dismissDialog();

            String res = intent.getExtras().getString("RESULT");
            if (res.equals("00")) {
               app().showAlert(getActivity(), R.string.alert, R.string.necon_upgrade);
            } else {
               app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
            }
         }
      }
   };

   /**
    * Binds each row of the station cursor to a grid button with badges; clicking connects to the
    * station and long-pressing opens its menu.
    */
   public class NeconCursorAdapter extends ResourceCursorAdapter {

      public NeconCursorAdapter(Context context, int layout, Cursor c,
                                int flags) {
         super(context, layout, c, flags);
      }

      /**
       * Looks up the child views once per created view and keeps them in a ViewHolder tag, so
       * bindView on recycled views skips findViewById.
       */
      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         View view = super.newView(context, cursor, parent);
         ViewHolder holder = new ViewHolder();
         holder.imgNew = (ImageView) view.findViewById(R.id.necon_list_item_new);
         holder.imgEvent = (ImageView) view.findViewById(R.id.necon_list_item_event);
         holder.imgUpgrade = (ImageView) view.findViewById(R.id.necon_list_item_upgrade);
         holder.imgDevice = (ImageView) view.findViewById(R.id.necon_list_item_device);
         holder.masterName = (TextView) view.findViewById(R.id.necon_list_master_name);
         holder.securityBtn = (Button) view.findViewById(R.id.necon_list_item);

         view.setTag(holder);
         return view;
      }

      /**
       * Reads every column of the current row into a NECON captured by the click listeners, then
       * sets the badges, label, icon and listeners. The extra device list is stored in the "etc1"
       * column.
       */
      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         ViewHolder holder = (ViewHolder) view.getTag();

         final int id = cursor.getInt(cursor.getColumnIndex("_id"));
         String sid = cursor.getString(cursor.getColumnIndex("sid"));
         // Spaces become no-break spaces (U+00A0) so the button label does not wrap between words.
         String name = cursor.getString(cursor.getColumnIndex("name")).replace(" ", "\u00A0");
         String ip = cursor.getString(cursor.getColumnIndex("ip"));
         int port = cursor.getInt(cursor.getColumnIndex("port"));
         String grade = cursor.getString(cursor.getColumnIndex("grade"));
         String date = cursor.getString(cursor.getColumnIndex("mem_date"));
         String alert = cursor.getString(cursor.getColumnIndex("new_alert"));
         String ipMatched = cursor.getString(cursor.getColumnIndex("ip_matched"));
         String securityMode = cursor.getString(cursor.getColumnIndex("secu_mode"));
         String isUpgrade = cursor.getString(cursor.getColumnIndex("isupgrade"));
         String status = cursor.getString(cursor.getColumnIndex("status"));
         String internalIP = cursor.getString(cursor.getColumnIndex("internal_ip"));
         String routerMAC = cursor.getString(cursor.getColumnIndex("router_mac"));
         String masterName = cursor.getString(cursor.getColumnIndex("master_name"));
         String aliveTime = cursor.getString(cursor.getColumnIndex("alive_time"));
         String extraDevice = cursor.getString(cursor.getColumnIndex("etc1"));
         final NECON necon = new NECON(sid, name, ip, port, grade, date, alert, ipMatched, securityMode,
                 isUpgrade, status, internalIP, routerMAC, masterName, aliveTime, extraDevice);

         // An empty member date becomes "0", which makes the age huge and hides the badge.
         date = date.isEmpty() ? "0" : date;
         // Visible when the member date is less than 86400 seconds before mCurrentDate. Example:
         // mCurrentDate 1700000000000 ms gives 1700000000; date 1699950000 is 50000 s earlier, so
         // the badge shows.
         int newVisibility = ((mCurrentDate / 1000L - Long.parseLong(date)) < (24 * 60 * 60)) ? View.VISIBLE : View.INVISIBLE;
         holder.imgNew.setVisibility(newVisibility);

         int eventVisibility = alert.equals("1") ? View.VISIBLE : View.INVISIBLE;
         holder.imgEvent.setVisibility(eventVisibility);

         // Upgrade badge matches the showNeconMenu rule: hidden for "0" or empty, shown for any
         // other value.
         int upgradeVisibility = (isUpgrade.equals("0") || isUpgrade.isEmpty()) ? View.INVISIBLE : View.VISIBLE;
         holder.imgUpgrade.setVisibility(upgradeVisibility);

         holder.masterName.setText(masterName);
         holder.securityBtn.setText(name);

         String containDeviceId = app().prefs().get(SettingNeconGuideExtraDeviceActivity.KEY_EXTER_DEVICE_ID);
         MLog.w("==> ContainerID : " + containDeviceId);
         MLog.w("==> extra_device : " + extraDevice);

         // With an external device id stored, the device icon is shown on or off for each station,
         // except grade "2", which hides it. Without a stored id, the icon is shown on only for
         // stations that already list a device, and hidden when the list is empty.
         if (!TextUtils.isEmpty(containDeviceId)) {
            holder.imgDevice.setVisibility(View.VISIBLE);
            if (grade.equals("2")) {
               holder.imgDevice.setVisibility(View.GONE);
            } else {

               // The regexes test whether the list contains a "genie_" or "clova_" token anywhere.
               if (extraDevice.matches(".*genie_.*") || extraDevice.matches(".*clova_.*")) {
               holder.imgDevice.setImageResource(R.drawable.m_icon_external_on);
               } else {
                  holder.imgDevice.setImageResource(R.drawable.m_icon_external_off);

               }
            }
         } else {
            if (!TextUtils.isEmpty(extraDevice)) {
               if (extraDevice.matches(".*genie_.*") || extraDevice.matches(".*clova_.*")) {
                  holder.imgDevice.setVisibility(View.VISIBLE);
                  holder.imgDevice.setImageResource(R.drawable.m_icon_external_on);
               }
            } else {
               holder.imgDevice.setVisibility(View.GONE);
            }
         }

         final int stringId = necon.getSecurityMode() ?
                 R.drawable.necon_list_item_lock : R.drawable.necon_list_item;
         int imgRes;
         // SIDs containing "KPOL" get the alternate icon only when security mode is off; secured
         // stations always get the lock icon.
         if (sid.contains("KPOL") && !necon.getSecurityMode()) {
            imgRes = R.drawable.necon_list_item_cust;
         } else {
            imgRes = necon.getSecurityMode() ? R.drawable.necon_list_item_lock : R.drawable.necon_list_item;
         }
         holder.securityBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                 Utils.getDrawable(getActivity(), imgRes), null, null);

         // Highlights the station whose SID equals mSID.
         if (mSID.equals(sid)) {
            holder.securityBtn.setPressed(true);
         }

         // The row's _id rides on the button tag so the listeners can store it without reading the
         // cursor, which has moved on by click time.
         holder.securityBtn.setTag(id);
         holder.securityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               int idx = (Integer) v.getTag();
               // Stores the tapped row id, clears both mode flags so the connect is a plain one,
               // then connects.
               app().prefs().put("latest_necon_selected_idx", String.valueOf(idx));

               mDeleteNeconStationFlag = false;
               mUpgradeNeconStationFlag = false;
               connectNecon(necon);
               v.setPressed(true);
            }
         });

         holder.securityBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               int idx = (Integer) v.getTag();
               app().prefs().put("latest_necon_long_selected_idx", String.valueOf(idx));
               showNeconMenu(necon);
               // Set after the menu is shown but before any item can be picked, so upgradeNecon
               // and deleteNecon see this station. Returning true consumes the long press so no
               // click follows.
               mSelectedNECON = necon;
               return true;
            }
         });
      }


      /**
       * Child views cached per grid cell by newView and read back from the view tag in bindView.
       */
      public class ViewHolder {
         public Button securityBtn;
         public TextView masterName;
         public ImageView imgNew;
         public ImageView imgEvent;
         public ImageView imgUpgrade;
         public ImageView imgDevice;
      }
   }

}

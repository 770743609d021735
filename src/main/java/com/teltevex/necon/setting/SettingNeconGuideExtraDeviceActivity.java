/*
 * Shows the GiGA Genie and Clova devices registered for the current site ID, lets the user delete
 * one, and lets the user choose which one is the "link", kept in preferences. onCreate wires the
 * link button and the list, then calls getExtraDeviceList, which posts encrypted sid/uid and
 * rebuilds mExtraDevice from the server's "data" object. Tapping a row opens a confirm dialog.
 * Confirming clears the link if it names that device, then deleteExtraDevice posts to a
 * device-specific endpoint and, on success, reloads the list. Each request is queued under a tag
 * that onDestroy cancels.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.ComponentButtonStyle1;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mExtraDevice is shared state: the adapter renders it, the link dialog builds its choices from
 * it, and the row click indexes into it.
 */
public class SettingNeconGuideExtraDeviceActivity extends AbstractActivity {

	
	
	/**
	 * This is the same list object passed to ExtraDeviceAdapter, so changing it and calling
	 * notifyDataSetChanged refreshes the rows. Each load holds at most two entries, one Genie and
	 * one Clova.
	 */
	protected ArrayList<SettingNeconGuideExtraDevice> mExtraDevice;
	protected ExtraDeviceAdapter mAdapter;
    protected ListView mListView;
    private ComponentButtonStyle1 mExtraLink;

	/**
	 * Lets the anonymous listeners pass the activity as a Context, where this would refer to the
	 * listener.
	 */
	private SettingNeconGuideExtraDeviceActivity self;
	private final String AUTH_MASTER 	= "1";
	
	public static String EXTER_Clova = "Clova";
	public static String EXTER_GiGAGenie = "GiGAGenie";	
	public static String KEY_EXTER_DEVICE_TYPE = "External_device_Type";	
	public static String KEY_EXTER_DEVICE_ID = "External_device_container_ID";
	private boolean mLeave = false;
	

	/**
	 * The full key is this prefix plus mSID, so each site ID keeps its own link. The value is the
	 * device's display name, or "" for no link.
	 */
	public static String KEY_EXTER_DEVICE_LINK = "KEY_EXTER_DEVICE_LINK";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_necon_guide_extra_device);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로
																			// 화면
																			// 고정
		getActionBar().setTitle(R.string.extra_device_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

		self = this;
		
		mExtraLink = (ComponentButtonStyle1) findViewById(R.id.setting_necon_guide_external_device_link);
		
		// Falls back to "" when no link has been stored for this site ID.
		mExtraLink.setText(app().prefs().get(KEY_EXTER_DEVICE_LINK + mSID,""));
		mExtraLink.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The disable option always comes first, followed by one entry per loaded device
				// whose name matches one of the two known names. With both devices loaded the
				// dialog shows three items; before the first response arrives it shows only the
				// disable item.
				final ArrayList<String> items = new ArrayList<String>();				
				items.add(getString(R.string.extra_device_link_disable));
				final int size = mExtraDevice.size();
				for(int i=0;i<size;i++) {
					String type = mExtraDevice.get(i).getDeviceName();								
					if(type.equals(getString(R.string.extra_device_giga_genie))) {
						items.add(getString(R.string.extra_device_giga_genie));
					}
					else if(type.equals(getString(R.string.extra_device_clova))) {
						items.add(getString(R.string.extra_device_clova));
					}					
				}
				
				final MDialogListAdapter adapter = new MDialogListAdapter(self, items);

				new MDialogList(self)
				.setTitle(getString(R.string.extra_device_link))
				.setAdapter(adapter)
				.setMSelectedListener(new MDialogList.IMDialogListListener(){
					@Override
					public void onSelectedItem(View view, int position, String title) {
						// The picked title is shown first and is then overwritten with "" in the
						// disable branch.
						mExtraLink.setText(title);
						// Choosing disable stores "" rather than removing the key. Deleting the
						// device the link points at also stores "" (checkLink).
						if(title.equals(getString(R.string.extra_device_link_disable))){
							mExtraLink.setText("");
							app().prefs().put(KEY_EXTER_DEVICE_LINK + mSID,"");
						}
						else{
							// The stored value is the display-name string that checkLink later
							// compares against a deleted device's name.
							MLog.w("==> put : "+title, mSID);
							app().prefs().put(KEY_EXTER_DEVICE_LINK + mSID,title);							
						}
					}        			
				}).show();
			}
		});		

		// Assigned in onCreate before any click can happen, so the link listener above never sees
		// it null.
		mExtraDevice = new ArrayList<SettingNeconGuideExtraDevice>();
		mAdapter = new ExtraDeviceAdapter(this, R.layout.setting_necon_guide_extra_device_row, mExtraDevice);
        mListView = (ListView) findViewById(R.id.setting_necon_guide_external_device_list);
        mListView.setAdapter(mAdapter);  
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the same list the adapter displays.
				String type = mExtraDevice.get(position).getDeviceName();
				
				MLog.w("==> 클릭 "+type);
				deleteDialog(type);
			}
		});
        getExtraDeviceList();	
	}
	
	private void deleteDialog(final String type){
		// If the type matches neither known name, msg stays "" and the dialog is still shown with
		// an empty description.
		String msg = "";
		final String title = getString(R.string.alert);		
		
		if(type.equals(getString(R.string.extra_device_giga_genie))) {
			msg = getString(R.string.extra_device_giga_genie_register_delete);
		}
		else if(type.equals(getString(R.string.extra_device_clova))) {
			msg = getString(R.string.extra_device_clova_register_delete);
		}


		new MDialog(self)
		.setTitle(title)
		.setDescription(msg)
		.setBackPress(false)
		.setOnClickOk(new MDialog.IMDialogListener() {

			@Override
			public void onClickOk() {		
				// The link is cleared before the delete request is sent, so it stays cleared even
				// if the server call later fails.
				checkLink(type);
				if(type.equals(getString(R.string.extra_device_giga_genie))) {
					deleteExtraDevice(type);
				}
				else if(type.equals(getString(R.string.extra_device_clova))) {
					deleteExtraDevice(type);
				}	
				MLog.w("==> 삭제");
			}
		})
		.show();		
	}
	
	/**
	 * Reads the stored link and clears both the button text and the preference only on an exact
	 * match. For example, if Clova is the stored link and Clova is being deleted, both are
	 * cleared; deleting Genie leaves the link alone.
	 */
	private void checkLink(String type){
		String link = app().prefs().get(KEY_EXTER_DEVICE_LINK + mSID);
		if(link.equals(type)){
			mExtraLink.setText("");
			app().prefs().put(KEY_EXTER_DEVICE_LINK + mSID,"");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Shows a progress dialog, then builds the URL from the third-party base, "common/", the buyer
	 * code and the file name.
	 */
	protected void getExtraDeviceList() {	
		app().showProgressDialog(this, null, true);
		String url = app().getThirdPartyURL() + "common/" + app().buyerCode(getString(R.string.buyer_code)) + "get_extra_device_list.php";
		MLog.i("clova or genie deviceList url : "+url);
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {							

                    @Override
                    public void onResponse(String response) {                        

                        MLog.i(response);
                        MLog.w("==> "+response);

                        try {
                            // Only rcode "0" rebuilds the list; any other code leaves it
                            // untouched. A missing key throws JSONException, which is caught so
                            // that dismissDialog below still runs.
                            JSONObject jsonObj = new JSONObject(response.toString());
                            String result = jsonObj.getString("rcode");
                            MLog.w("clova or genie deviceList==> result ==> "+result);

                           

                            if(result.equals("0")) {
                            	 MLog.w("==> result ==> 1");
                            	// Clearing first makes a reload after a delete replace the rows
                            	// rather than append duplicates.
                            	mExtraDevice.clear();
                                JSONObject list = jsonObj.getJSONObject("data");
                                MLog.i("genie or clova deviceList: "+list);
                                String genie = list.getString("genie");
                                String clova = list.getString("clova");

                                
                                // "0" means no device of that kind is registered; any other value
                                // is stored as the device's second field. For example,
                                // {"genie":"0","clova":"abc"} yields a single Clova row.
                                if(!genie.equals("0")){
                                	mExtraDevice.add(new SettingNeconGuideExtraDevice(getString(R.string.extra_device_giga_genie), genie));
                                }
                                
                                if(!clova.equals("0")){
                                	mExtraDevice.add(new SettingNeconGuideExtraDevice(getString(R.string.extra_device_clova), clova));
                                }
                                
                                mAdapter.notifyDataSetChanged(); 
                                
                            }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       
                        // Runs after both success and a parse failure; network errors dismiss the
                        // dialog in the error listener instead.
                        app().dismissDialog();
                    }
                },                

				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {						
						app().dismissDialog();
						MLog.d("Error: " + error.getMessage());
													
					}   			

				}) {

			@Override
			protected Map<String, String> getParams() {							

				// The plain "sid=...&uid=..." string is encrypted with the app key and sent as the
				// single form field "p".
				String form = "sid=%s&uid=%s";
				String params = String.format(Locale.US, form, mSID, mUID);						
				
				MLog.i(params);						
				Map<String, String> parameter = new HashMap<String, String>();	
				parameter.put("p", Utils.encrypt(params, app().encryptKey()));					
				return parameter;
			}

		};
        
		// The tag is what onDestroy uses to cancel this request.
		app().addToRequestQueue(request, "get_member.php");

	}			
	
	/**
	 * Callers pass only the two known names. Any other type leaves url as "", and the request is
	 * queued under the Genie tag.
	 */
	private void deleteExtraDevice(String type) {
		app().showProgressDialog(this, null, true);
		// A final copy so the response listener can choose the matching confirmation text.
		final String target = type;
		
		String url= "";		
		if(type.equals(getString(R.string.extra_device_clova))){
			url = app().getThirdPartyURL() + "naver/" + app().buyerCode(getString(R.string.buyer_code)) + "del_clova_device.php";
		}		
		else if(type.equals(getString(R.string.extra_device_giga_genie))){
			url = app().getThirdPartyURL() + "kt/" + app().buyerCode(getString(R.string.buyer_code)) + "del_kt_genie.php";
		}
				
		MLog.i("clova or genie delete url : "+url);
		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						MLog.i(response);						
						try {
							JSONObject jsonObject= new JSONObject(response.toString());
							String result = jsonObject.getString("rcode");
							MLog.i("clova or genie delete result : "+result);
							// Only "0" shows a confirmation; "1", "2" and any other code just fall
							// through to dismissing the progress dialog.
							if(result.equals("0")) {
								String reponse;
								if(target.equals(getString(R.string.extra_device_clova))){
									reponse = getString(R.string.extra_device_clova_register_delete_ok);
								}
								else{
									// Any target other than Clova gets the Genie confirmation
									// text.
									reponse = getString(R.string.extra_device_giga_genie_register_delete_ok);
								}
								
								new MDialogAlert(self)
								.setTitle(getString(R.string.alert))
								.setDescription(reponse)
								.setOnClickOk(new MDialogAlert.IMDialogAlertListener() {
									
									@Override
									public void onClickOk() {
										// The link was already cleared, if it pointed at this device,
										// when the delete was confirmed. The list is reloaded from the server.
										getExtraDeviceList();
										
									}
								}).show();
								
							} 							
							else if(result.equals("1")) {																	
							}						
							else if(result.equals("2")) {                               
                            }
						} catch (JSONException e) {
							e.printStackTrace();

						}
						
						// The progress dialog is dismissed here, before the user taps OK; the
						// reload triggered by OK then shows a new progress dialog of its own.
						app().dismissDialog();
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MLog.d("Error: " + error.getMessage());
						app().dismissDialog();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// This request takes the uid from the "uid" preference rather than mUID, and sends
				// uid before sid.
				String uid = app().prefs().get("uid");

				String form = "uid=%s&sid=%s";
				String params = String.format(Locale.US, form, uid, mSID);													
				MLog.i(params);	

				Map<String, String> parameter = new HashMap<String, String>();					
				parameter.put("p", Utils.encrypt(params, app().encryptKey()));

				return parameter;
			}

		};       

		// Picks the tag that matches the endpoint, so onDestroy's cancel calls find it.
		if(type.equals(getString(R.string.extra_device_clova))){
			app().addToRequestQueue(request, "del_clova_device.php");
		}		
		else{
			app().addToRequestQueue(request, "del_kt_genie.php");
		}

	}

	@Override
	protected void onDestroy() {
		// These match the tags used by getExtraDeviceList and deleteExtraDevice, so pending
		// requests are dropped when the screen is destroyed.
		app().cancelPendingRequests("get_member.php");
		app().cancelPendingRequests("del_clova_device.php");
		app().cancelPendingRequests("del_kt_genie.php");
	    super.onDestroy();		    
	}
	
	
	/**
	 * The null check covers calls made before onCreate has created the adapter.
	 */
	protected void setNotifyDataSetChanged() {

        if(mAdapter!=null) mAdapter.notifyDataSetChanged();
    }
	
	
	/**
	 * Keeps its own reference to the list passed to super, so it reads the same entries the
	 * activity modifies.
	 */
	class ExtraDeviceAdapter extends ArrayAdapter<SettingNeconGuideExtraDevice>
    {
        private LayoutInflater inflater = null;
        private int layout = 0;
        private ArrayList<SettingNeconGuideExtraDevice> extraDevice = null;
        
        public ExtraDeviceAdapter(Context context, int layout,
                ArrayList<SettingNeconGuideExtraDevice> extraDevice) {
            super(context, layout, extraDevice);

            inflater = LayoutInflater.from(context);
            this.layout = layout;
            this.extraDevice = extraDevice;
            
        }

        /**
         * Reuses convertView through its ViewHolder tag when possible. Only the name is filled in;
         * info and etc are reset to "" on every call, so a recycled row never shows leftover text,
         * and the server value stored with each device is not displayed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // 기존 view가 재사용이 가능할 경우
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            }
            else {
                convertView = inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.deviceName = (TextView) convertView.findViewById(R.id.setting_necon_guide_extra_device_name);
                holder.deviceInfo = (TextView) convertView.findViewById(R.id.setting_necon_guide_extra_device_info);
                holder.deviceETC = (TextView) convertView.findViewById(R.id.setting_necon_guide_extra_device_etc);
                convertView.setTag(holder);
            }

			holder.deviceName.setText(extraDevice.get(position).getDeviceName());			
			holder.deviceInfo.setText("");			
			holder.deviceETC.setText("");
            
            return convertView;
        }
        
        /**
         * Cached in the row view's tag so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            public TextView deviceName = null;
            public TextView deviceInfo = null;           
            public TextView deviceETC = null;           
        }     
    }

}

/*
 * Shows the user's registered DVRs in a grid loaded from the server, and lets the user add, edit,
 * delete or open each one. On every resume getDVRList posts an encrypted request, rebuilds mDVRs
 * from the reply and calls updateView, which fills the container with either the grid or an empty
 * layout with an add button. Adding and editing go from addDVRModelDialog through
 * setDVRSettingDialog to addDVR, which posts the form and reloads the list on success. Tapping a
 * row opens an in-app viewer or another app; a viewer's failure result is kept in mErrorMsg and
 * shown as an alert by the next updateView. Pending requests are cancelled by tag in onPause.
 */
package com.teltevex.necon.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.dvr.DVR;
import com.teltevex.necon.dvr.DVRAllChannelActivity;
import com.teltevex.necon.dvr.DraActivity;
import com.teltevex.necon.dvr.HIKVISION;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogDVRSettingYESNO;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.hikvision.util.DemoActivity;
import com.lanvolio.drasample.DraDemoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainDVR extends AbstractFragment {

	/**
	 * Reads mDVRs directly rather than holding its own copy, so it only needs notifying after the
	 * list changes.
	 */
	private DVRAdapter mAdapter;
	private GridView mListView;

	private ViewGroup mContainer;
	
	private MDialogAlert mMsgDialog = null;
	/**
	 * -1 means no pending error; HIKVISION.FAIL means a viewer activity reported failure. It is
	 * reset when the user confirms the alert.
	 */
	private int mErrorMsg = -1;

	InputMethodManager imm;

    /**
     * Filled only from get_dvr.php replies, and cleared just before a successful reply is parsed.
     */
    protected  ArrayList<DVR> mDVRs;
    /**
     * Set true when Setting is chosen from a row's long-press menu, and false when adding starts
     * or the setting dialog is cancelled.
     */
    protected boolean mIsUpdateFalg = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is the DVR type the activity was started with
		switch (requestCode) {
		// Request codes are the DVR type codes passed to startActivityForResult in the row click
		// handler, so 0 is the HIKVISION viewer. A result code other than RESULT_OK or FAIL leaves
		// mErrorMsg unchanged.
		case 0:
		{
            if (resultCode == Activity.RESULT_OK) {
            	mErrorMsg = -1;
            }
			else if(resultCode == HIKVISION.FAIL) {
				mErrorMsg = HIKVISION.FAIL;
            }
		}
		break;
		// Type 2 is the DraActivity viewer. Its failure is stored as HIKVISION.FAIL, so updateView
		// needs only one check to cover both viewers.
		case 2:
		{
            if (resultCode == Activity.RESULT_OK) {
            	mErrorMsg = -1;
            }
			else if(resultCode == DraActivity.FAIL) {
            	mErrorMsg = HIKVISION.FAIL;
            }
		}
		break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter reads mDVRs only when the grid asks for rows, so both objects just need to
		// exist before the first updateView.
		mAdapter = new DVRAdapter(getActivity());
		mDVRs = new ArrayList<DVR>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment returns no view of its own. updateView inflates content and adds it
		// straight into this saved container.
		mContainer = container;

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so returning from a viewer reloads the list. Because
		// onActivityResult runs before onResume, any failure it stored is alerted by the
		// updateView this reload ends in.
		getDVRList();
	}

	@Override
	public void onPause() {
		// These tags match the ones given to addToRequestQueue, so replies for this screen are not
		// delivered after it is paused.
		app().cancelPendingRequests("get_dvr.php");
		app().cancelPendingRequests("set_dvr.php");
		app().cancelPendingRequests("change_dvr_info.php");
		app().cancelPendingRequests("del_dvr.php");
		
		super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		Utils.recursiveRecycle(mContainer);
		mContainer = null;

		// The alert may still be showing if the user never confirmed it.
		if (mMsgDialog != null)
			mMsgDialog.dismiss();
	}

	protected void updateView() {

		Utils.recursiveRecycle(mContainer);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;

		// Chooses the layout: the grid when at least one DVR is loaded, otherwise the empty layout
		// whose button starts the add flow.
		if (mDVRs.size() > 0) {

			v = inflater.inflate(R.layout.dvr, mContainer, false);

			mListView = (GridView) v.findViewById(R.id.dvr_item_list);
			mListView.setAdapter(mAdapter);
			
			mAdapter.notifyDataSetChanged();
		} else {

			v = inflater.inflate(R.layout.dvr_nothing, mContainer, false);
			
			Button btn = (Button) v.findViewById(R.id.dvr_btn_add);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					mIsUpdateFalg = false;
					
					addDVRModelDialog();
				}
			});
		}
		
		// Both layouts are inflated with attachToRoot false, so they must be added here
		// explicitly.
		mContainer.addView(v);

		if (mErrorMsg == HIKVISION.FAIL) {
			// The null check stops a second alert from stacking when updateView runs again before
			// OK is pressed. OK clears both the error and the dialog reference.
			if (mMsgDialog == null) {
				mMsgDialog = app().showAlert(getActivity(), R.string.alert,
						R.string.failed_to_connect_to_dvr).setOnClickOk(
						new MDialogAlert.IMDialogAlertListener() {

							@Override
							public void onClickOk() {
								mErrorMsg = -1;
								mMsgDialog = null;
							}
						});
			}
		}
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dvr, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if(id == R.id.dvr_add_new_dvr)
		{

			mIsUpdateFalg = false;
			addDVRModelDialog();
		}

		return super.onOptionsItemSelected(item);
	}

	protected void addDVRModelDialog()
	{
		String title = getString(R.string.add_dvr);
		
		// Item order and text matter, because the listener matches the chosen item by its display
		// string.
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.hik_vision));
		items.add(getString(R.string.skyrex));
		items.add(getString(R.string.bluvis));
		
		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), items);
		
		MDialogList listDlg = new MDialogList(getActivity()).setTitle(title).setAdapter(adapter)
				.setMSelectedListener(new MDialogList.IMDialogListListener() {

					@Override
					public void onSelectedItem(View v, int position, String item) {
						// HIKVISION and BLUVIS DVRs can be added any number of times.
						if(item.equals(getString(R.string.hik_vision))) {
							setDVRSettingDialog(item, null);
						}
										
						if(item.equals(getString(R.string.bluvis))) {
							setDVRSettingDialog(item, null);
						}

						// These types may be registered only once
						if (item.equals(getString(R.string.skyrex)) || item.equals("JWC") || item.equals("COMMAX"))
						{
							String type = "";
							if(item.equals(getString(R.string.skyrex))) type = DVR.TYPE_SKYREX;
							else if(item.equals("JWC")) type = DVR.TYPE_JWC;
							else if(item.equals("COMMAX")) type = DVR.TYPE_COMMAX;

							// A linear scan by type code. For example, if mDVRs already holds a
							// DVR whose type equals DVR.TYPE_SKYREX, a toast is shown instead of
							// the setting dialog.
							boolean canAdd = true;
							for (DVR dvr : mDVRs) {
								if (dvr.getType().equals(type)) {
									canAdd = false;
									break;
								}
							}

							if(canAdd)
								setDVRSettingDialog(item, null);
							else
								app().showToast(getActivity(), R.string.already_been_registered);
						}
					}
					
				});
		
		listDlg.show();	
	}

	
	/**
	 * name is a display string on the add path, or a type code on the edit path. A type code
	 * matches none of the branches below and passes through unchanged. The resulting type must be
	 * numeric, or parseInt throws NumberFormatException.
	 */
	protected void setDVRSettingDialog(String name, DVR dvr)
	{
		// A display name is mapped to its type; a type passed in stays as it is
		String type = name;
		if(name.equals(getString(R.string.hik_vision))) type = DVR.TYPE_HIKVISION;
		else if(name.equals(getString(R.string.skyrex))) type = DVR.TYPE_SKYREX;
		else if(name.equals(getString(R.string.bluvis))) type = DVR.TYPE_BLUVIS;
		else if(name.equals("JWC")) type = DVR.TYPE_JWC;
		else if(name.equals("COMMAX")) type = DVR.TYPE_COMMAX;
		
		final MDialogDVRSettingYESNO dvrDialog = new MDialogDVRSettingYESNO(getActivity(), Integer.parseInt(type));
		
		// Prefills the form for editing. Setting the ID makes onClickOk receive a non-empty
		// dvr_id, which routes the save to change_dvr_info.php.
		if(dvr != null) {
			dvrDialog.setName(dvr.getName());
			dvrDialog.setAddress(dvr.getAddress());
			dvrDialog.setPort(dvr.getPort());
			dvrDialog.setUser(dvr.getUser());
			dvrDialog.setPassword(dvr.getPassword());
			dvrDialog.setDvrID(dvr.getID());
		}

		// An effectively final copy, so the anonymous listener can capture it.
		final String type_ = type;
		
		dvrDialog.setOnClickOK(new MDialogDVRSettingYESNO.IMDialogDVRSettingYESNOListener() {
			
			@Override
			public void onClickOk(String dvr_id, String name, String address,
					String port, String user, String password) {
				
				// Grade "2" marks a restricted member. For such a member editing an existing DVR,
				// unchanged values return and keep the dialog open. Any change shows the
				// administrator-only alert, and the dialog is then closed without saving.
				boolean isMember = app().neconManager().get(mUID, mSID).getGrade().equals("2");
				if(isMember && !dvr_id.equals("")) 
				{
					if(name.equals(dvr.getName()) && address.equals(dvr.getAddress()) && port.equals(dvr.getPort()) 
							&& user.equals(dvr.getUser()) && password.equals(dvr.getPassword()))
					{
						return;
					}
					else {
						app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
					}
				}
				else 
				{
					// Fields are checked in order, and only the first empty one is reported. Port
					// is not checked. The dialog stays open when a field is empty; otherwise it is
					// dismissed below after the request is sent.
					if (name.equals("")) 
					{
						MToast.show(getActivity(), String.format(Locale.US, getString(R.string.input_field), getString(R.string.name)));
						return;
					}
					else if (address.equals("")) 
					{
						MToast.show(getActivity(),String.format(Locale.US, getString(R.string.input_field), getString(R.string.address)));
						return;
					}
					else if (user.equals("")) 
					{
						MToast.show(getActivity(),String.format(Locale.US, getString(R.string.input_field), getString(R.string.user)));
						return;
					}
					else if (password.equals("")) 
					{	
						MToast.show(getActivity(),String.format(Locale.US, getString(R.string.input_field), getString(R.string.password)));
						return;
					}
					else 
					{
						addDVR(dvrDialog, dvr_id, type_, name, address, port, user, password);
					}
				}
				
				// Reached after the member alert or after addDVR has queued its request. addDVR's
				// reply handler may also dismiss the same dialog.
				dvrDialog.dismiss();
			}
			
			@Override
			public void onClickCancel() {

				mIsUpdateFalg = false;
				
				dvrDialog.dismiss();
			}
			
		});
		
		dvrDialog.show();
	}


	protected void onLongPressDVRItem(final DVR dvr)
	{
		String title = dvr.getName();
		
		ArrayList<String> items = new ArrayList<String>();
		
		items.add(getString(R.string.setting));
		items.add(getString(R.string.delete));
		
		MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), items);
		
		MDialogList listDlg = new MDialogList(getActivity()).setTitle(title).setAdapter(adapter)
				.setMSelectedListener(new MDialogList.IMDialogListListener() {

					@Override
					public void onSelectedItem(View v, int position, String item) {

						// Positions follow the item order above: 0 is Setting and 1 is Delete.
						switch (position) {
						case 0:
							mIsUpdateFalg = true;
							
							// The stored type code is passed as the name, so setDVRSettingDialog
							// keeps it as the type and prefills the form from dvr.
							setDVRSettingDialog(dvr.getType(), dvr);
							break;
						case 1:
							
							// Restricted members are refused here, before any request is made. The
							// server can also refuse with rcode 1, which deleteDVR handles.
							boolean isMember = app().neconManager().get(mUID, mSID).getGrade().equals("2");
							if(isMember) 
							{
								app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
							}
							else {
								deleteDVR(dvr.getID());
							}
							
							break;
						default:
							break;
						}
					}
					
				});
		
		listDlg.show();	
		
	}
	
	/**
	 * Posts a delete for one DVR. rcode 0 reloads the list, rcode 1 is an administrator-only
	 * refusal, and any other rcode is a generic error. Network and parse failures redraw the
	 * current list.
	 */
	protected void deleteDVR(final String dvr_id)
	{
		app().showProgressDialog(getActivity(), null, true);
		String tag_json_obj = "del_dvr.php";

		String url = app().serverURL() + "del_dvr.php";

		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i("del_dvr.php:" + response);
						try {
							JSONObject jObj = new JSONObject(response.toString());

							if (jObj.getString("rcode").equals("0")) {
								getDVRList();
							}
							else if(jObj.getString("rcode").equals("1"))
							{
								app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
							}
							else
							{
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}

							app().dismissDialog();
						} catch (JSONException e) {
							e.printStackTrace();

							app().showToast(getActivity(),
									R.string.error_has_occurred_desc);
							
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

				// Every request on this screen sends its form string encrypted into a single "p"
				// POST field.
				String formatStr = "uid=%s&sid=%s&dvr_id=%s";

				String params = String.format(Locale.US, formatStr, mUID, mSID, dvr_id);
				
				MLog.i(params);
				
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("p",
						Utils.encrypt(params, app().encryptKey()));
				return postParams;
			}
		};

		app().addToRequestQueue(strReq, tag_json_obj);

	}
	
	protected void getDVRList()
	{
		app().showProgressDialog(getActivity(), null, true);

		String tag_json_obj = "get_dvr.php";

		String url = app().serverURL() + "get_dvr.php";

		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i("get_dvr.php:" + response.length());
						try {
							JSONObject jObj = new JSONObject(response.toString());

							// Any rcode other than 0 leaves mDVRs and the displayed view as they
							// were.
							if (jObj.getString("rcode").equals("0")) {
								
								// Entries are appended as they parse. If a later entry lacks a
								// key, the JSONException leaves the list partly filled, and the
								// catch block's updateView shows what was read.
								mDVRs.clear();
								
								JSONArray data = jObj.getJSONArray("data");
								int len = data.length();
								for(int i = 0; i < len; i++)
								{
									JSONObject arObj = data.getJSONObject(i);
									
									String dvr_id = arObj.getString("dvr_id");
									String model_id = arObj.getString("model_id");
									String name = arObj.getString("name");
									String address = arObj.getString("address");
									String port = arObj.getString("port");
									String connect_id = arObj.getString("connect_id");
									String connect_pw = arObj.getString("connect_pw");

									MLog.i("draactivity id :" + connect_id);

									// model_id becomes the DVR type code used elsewhere, and
									// connect_id and connect_pw become the user and password.
									DVR dvr = new DVR(model_id, name, address, connect_id, connect_pw);
									dvr.setID(dvr_id);
									dvr.setPort(port);
									
									mDVRs.add(dvr);
								}
								updateView();
							}
							else
							{
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}
							
							app().dismissDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							
							app().showToast(getActivity(),
									R.string.error_has_occurred_desc);
							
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

				String formatStr = "uid=%s&sid=%s";

				String params = String.format(Locale.US, formatStr, mUID, mSID);
				
				MLog.i(params);
				
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("p",
						Utils.encrypt(params, app().encryptKey()));
				return postParams;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(strReq, tag_json_obj);

	}

	/**
	 * An empty dvrID creates a DVR through set_dvr.php; otherwise it updates that DVR through
	 * change_dvr_info.php. The same choice sets the URL, the log prefix and the queue tag, so
	 * onPause cancels either kind.
	 */
	protected void addDVR(final MDialogDVRSettingYESNO dialog, final String dvrID, final String type, final String name, final String address, final String port, final String user, final String password) 
	{
		app().showProgressDialog(getActivity(), null, true);

		String url = app().serverURL() + (dvrID.equals("") ? "set_dvr.php" : "change_dvr_info.php");

		StringRequest strReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.i( (dvrID.equals("") ? "set_dvr.php" : "change_dvr_info.php") + ":" + response);
						try {

							// The progress dialog is closed before parsing, so every outcome
							// below, including a parse error, starts without it.
							app().dismissDialog();
							JSONObject jObj = new JSONObject(response.toString());

							// rcode 0 reloads the list and closes the form. rcode 1 closes it with
							// a refusal: a limit for adds, administrator-only for edits. Any other
							// rcode shows a toast and leaves the form open for another try.
							if (jObj.getString("rcode").equals("0")) {
								getDVRList();
								 
								dialog.dismiss();
							}
							else if(jObj.getString("rcode").equals("1")) 
							{
								dialog.dismiss();
								
								if(dvrID.equals("")) {
									app().showAlert(getActivity(), R.string.alert, R.string.you_can_not_add_any_more);
								}
								else {
									app().showAlert(getActivity(), R.string.alert, R.string.administrator_only);
								}
							}
							else
							{
								app().showToast(getActivity(), R.string.error_has_occurred_desc);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							app().showToast(getActivity(),
									R.string.error_has_occurred_desc);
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

				String formatStr;

				String params;
				// The edit form differs from the add form only by dvr_id placed after sid. The
				// values go into the string exactly as typed.
				if(dvrID.equals("")) {
					formatStr = "uid=%s&sid=%s&dvr_model=%s&name=%s&address=%s&port=%s&connect_id=%s&connect_pw=%s";
					params = String.format(Locale.US, formatStr, mUID, mSID, type, name, address, port, user, password);
				}
				else {
					formatStr = "uid=%s&sid=%s&dvr_id=%s&dvr_model=%s&name=%s&address=%s&port=%s&connect_id=%s&connect_pw=%s";
					params = String.format(Locale.US, formatStr, mUID, mSID, dvrID, type, name, address, port, user, password);
				}

				// The password is the last field and is masked in the log
				MLog.i(params.replace("connect_pw=" + password, "connect_pw=***"));
				
				Map<String, String> postParams = new HashMap<String, String>();
				postParams.put("p",
						Utils.encrypt(params, app().encryptKey()));
				return postParams;
			}
		};

		// Adding request to request queue
		app().addToRequestQueue(strReq,
				dvrID.equals("") ? "set_dvr.php" : "change_dvr_info.php");

	}
	
	/**
	 * Builds one grid cell per entry in mDVRs, and wires the click and long-press actions for that
	 * DVR.
	 */
	public class DVRAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public DVRAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDVRs.size();
		}

		@Override
		public Object getItem(int position) {
			return mDVRs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as IDs, so IDs change whenever the list is reloaded.
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final DVR dvr = mDVRs.get(position);
			
			// A fresh row is inflated on every call and convertView is not reused, which is what
			// the ViewHolder lint suppression covers.
			View v = inflater.inflate(R.layout.dvr_list_row, parent, false);
			
			RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.dvr_row_item_layout);

			String type = "";

			// Type codes 0 to 4 map to labels. Any other number gives an empty label, and a
			// non-numeric type throws NumberFormatException.
			switch (Integer.parseInt(dvr.getType())) {
				case 0:
					type = getString(R.string.hik_vision);
					break;
				case 1:
					type = getString(R.string.skyrex);
					break;
				case 2:
					type = getString(R.string.bluvis);
					break;
				case 3:
					type = "JWC";
					break;
				case 4:
					type = "COMMAX";
					break;

				default:
					break;
			}

			((TextView)v.findViewById(R.id.dvr_row_type)).setText(type);
			((TextView)v.findViewById(R.id.dvr_row_text)).setText(dvr.getName());

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent;
					// Types 0 and 2 start in-app viewers with the type as request code, which
					// onActivityResult matches. Types 1, 3 and 4 hand off to other apps through
					// Utils.OpenApp.
					switch (Integer.parseInt(dvr.getType())) {
						case 0:
							// In debug builds, a DVR with exactly this name opens a demo screen
							// instead. It is not started for a result, so no error code comes
							// back.
							if(dvr.getName().equals("0*#Sample#*0") && ApplicationClass.DEBUG)
							{
								startActivity(new Intent(getActivity(), DemoActivity.class));
								return;
							}

							intent = new Intent(getActivity(), DVRAllChannelActivity.class);

							intent.putExtra(DVR.TYPE, dvr.getType());
							intent.putExtra(DVR.NAME, dvr.getName());
							intent.putExtra(DVR.ADDRESS, dvr.getAddress());
							intent.putExtra(DVR.PORT, dvr.getPort());
							intent.putExtra(DVR.USER, dvr.getUser());
							intent.putExtra(DVR.PASSWORD, dvr.getPassword());

							startActivityForResult(intent, Integer.parseInt(dvr.getType()));
							break;

						case 1:
							// Only this viewer receives the connection details, passed as
							// alternating key and value arguments.
							Utils.OpenApp(getActivity(), "kr.co.skyrex.viewer", "dvrName",
									dvr.getName(),
									"dvrAddress", dvr.getAddress(),
									"dvrPort", dvr.getPort(),
									"dvrId", dvr.getUser(),
									"dvrPassword", dvr.getPassword(),
									"toDVRApp", "Live"
							);

							break;

						case 2:
							if(dvr.getName().equals("0*#Sample#*0") && ApplicationClass.DEBUG)
							{
								startActivity(new Intent(getActivity(), DraDemoActivity.class));
								return;
							}

							intent = new Intent(getActivity(), DraActivity.class);
							intent.putExtra(DVR.TYPE, dvr.getType());
							intent.putExtra(DVR.NAME, dvr.getName());
							intent.putExtra(DVR.ADDRESS, dvr.getAddress());
							intent.putExtra(DVR.PORT, dvr.getPort());
							intent.putExtra(DVR.USER, dvr.getUser());
							intent.putExtra(DVR.PASSWORD, dvr.getPassword());

							MLog.i("draactivity id :" + dvr.getUser());

							startActivityForResult(intent,
									Integer.parseInt(dvr.getType()));

							break;

						case 3:
							// JWC and COMMAX viewers are opened without any connection details.
							Utils.OpenApp(getActivity(), "kr.co.jwccctv.viewer", "");
							break;

						case 4:
							Utils.OpenApp(getActivity(), "com.cdmsmobile.client", "");
							break;

						default:
							break;
					}
				}
			});

			layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					onLongPressDVRItem(dvr);

					// Returning true consumes the long press, so the click handler does not also
					// run.
					return true;
				}
			});

			return v;
		}

	}

}

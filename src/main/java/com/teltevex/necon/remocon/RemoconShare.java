/*
 * Dialog fragment that fetches the remote controls shared with the current user, lets the user
 * pick one or more, and hands the downloaded remotes back to its target fragment. On creation it
 * posts to get_share_remocon_list.php and fills four parallel lists. A non-empty result opens a
 * multi-choice MDialogListYESNO backed by ShareRemoconAdapter. Confirming the list calls
 * downloadShareRemocon with the chosen rid values, whose reply becomes RemoconVO objects sent
 * through onActivityResult before the fragment closes. Rows owned by the current uid get a delete
 * button that posts to del_share_remocon.php and drops that entry from all four lists at one
 * index.
 */
package com.teltevex.necon.remocon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractDialogFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;
import com.teltevex.necon.views.MDialogListYESNO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoconShare extends AbstractDialogFragment{

	/**
	 * Query keys placed before mSID and mUID in each request's parameter string, giving
	 * "sid=...&uid=...".
	 */
	public static final String SID = "sid";
	public static final String UID = "uid";

	/**
	 * Shown at the start of each request and dismissed again in the response and error paths.
	 */
	private ProgressDialog mLoadingDialog;
	
	private ShareRemoconAdapter mAdapter;
	/**
	 * The selection dialog. It stays null until the list has loaded, and is kept across onPause
	 * while showing so that onResume can show it again.
	 */
	private MDialogListYESNO mDialogListYESNO = null;

	/**
	 * Parallel lists filled from the same server item, so index i in all four describes one shared
	 * remote: its rid, did, display name and owner uid. Any add or remove must touch all four at
	 * the same index, because the adapter reads mRname and mRUID by position and the handlers read
	 * mRID by position.
	 */
	private ArrayList<String> mRID;
	private ArrayList<String> mDID;
	private ArrayList<String> mRname;
	private ArrayList<String> mRUID;

	/**
	 * Lets the cancel handler inside the anonymous listener dismiss this fragment.
	 */
	private RemoconShare self;
	
	public static RemoconShare newInstance() {

		return new RemoconShare();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		
		// The lists and adapter must exist before getShareRemoconList runs, because its response
		// appends to the lists and notifies the adapter.
		mRID = new ArrayList<String>();
		mDID = new ArrayList<String>();
		mRname = new ArrayList<String>();
		mRUID = new ArrayList<String>();
		
		mAdapter = new ShareRemoconAdapter();
		
		// Loading dialog
		mLoadingDialog = new ProgressDialog(getActivity());
		mLoadingDialog.setMessage(getString(R.string.is_loading));

		// Loading starts as soon as the fragment is created; the list dialog is opened later from
		// the response, not from onCreateView.
		getShareRemoconList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.empty_container, container, false);
		// requestFeature has to run before the dialog's content is set, which is why it is done
		// here while the view is being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		return view;
	}

	@Override
	public void onPause() {
		
		// The same strings are passed as tags to addToRequestQueue, so this cancels any list,
		// delete or download request still in flight before the fragment pauses.
		app().cancelPendingRequests("get_share_remocon_list.php");
		app().cancelPendingRequests("del_share_remocon.php");
		app().cancelPendingRequests("get_share_remocon.php");
		
		super.onPause();
		
		// A dialog that is still showing is only dismissed and its reference is kept, so onResume
		// shows it again.
		if (mDialogListYESNO != null) {
			// A list the user already closed (OK/cancel) is not shown again on resume.
			if (mDialogListYESNO.isShowing()) {
				mDialogListYESNO.dismiss();
			} else {
				mDialogListYESNO = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Null here means the list was never opened, or the user closed it before the pause.
		if (mDialogListYESNO != null) {
			mDialogListYESNO.show();
		}
	}
	
	/**
	 * Adapter over the parallel lists; its count and items come from mRname, so it shows the lists
	 * as they stand at each notifyDataSetChanged.
	 */
	public class ShareRemoconAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public ShareRemoconAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		public int getCount() {
			return mRname.size();
		}

		public Object getItem(int position) {
			return mRname.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		
		/**
		 * Recycled rows reuse the ViewHolder stored as the view's tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;
			final ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.remocon_share_list_item, parent, false);

				holder = new ViewHolder();
				holder.text = (TextView) v.findViewById(R.id.remocon_share_item_text);
				holder.button = (Button) v.findViewById(R.id.remocon_share_item_btn);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			holder.text.setText(mRname.get(position));
		
			// Only rows whose owner uid equals the current mUID get a delete button. Visibility is
			// set in both branches because a recycled row may still carry the other state from an
			// earlier position.
			if (mRUID.get(position).equals(mUID) == false) {
				holder.button.setVisibility(View.GONE);
			} else {
				holder.button.setVisibility(View.VISIBLE);
				// position is captured as final, so the confirmation deletes the row this view was
				// bound to at that time; each bind installs a new listener in place of the old
				// one.
				holder.button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String title = getString(R.string.alert);
						String description = getString(R.string.delete_desc);
						new MDialog(getActivity())
						.setTitle(title)
						.setDescription(description)
						.setOnClickOk(new MDialog.IMDialogListener() {
							public void onClickOk() {
								// The delete request is sent only after the user confirms OK in
								// the alert.
								deleteShareRemocon(position);
							}
						})
						.show();
					}
				});
			}
			
			return v;
		}

		private class ViewHolder {
			TextView text;
			Button button;
		}
	}
	
	
	/**
	 * Builds and shows the multi-choice list over mAdapter. It is opened only after
	 * getShareRemoconList has filled the lists with at least one item.
	 */
	private void openRemoconSelectPopup() {
		String title = getString(R.string.share);
        mDialogListYESNO = new MDialogListYESNO(getActivity());
        mDialogListYESNO.setTitle(title)
			.setAdapter(mAdapter)
			.setChoiceModeMultiple()
			.setOnClickOK(new MDialogListYESNO.IMDialogListYESNOListener() {
				// Single-index OK passes one rid with a count of 1, which tells
				// downloadShareRemocon to read data as a single object.
				public void onClickOk(int index) {
					downloadShareRemocon(mRID.get(index), 1);
				}
				
				// Joins the selected rows' rid values with commas. For example, indices [0, 2]
				// over mRID ["7", "9", "12"] build ",7,12", and substring(1) drops the leading
				// comma to give "7,12" with listSize 2. With an empty selection the buffer is
				// empty, so substring(1, 0) throws; the exception is caught and printed, and no
				// download starts.
				public void onClickOk(ArrayList<Integer> list) {
					int listSize = list.size();
					StringBuffer ridList = new StringBuffer();
					int index = 0;
					for (int i = 0; i < listSize; i++) {
						index = list.get(i);
						ridList.append(",").append(mRID.get(index));
					}
					try {
						String rids = ridList.substring(1, ridList.length());
						downloadShareRemocon(rids, listSize);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onClickItem(int position) {
				}
				
				// Cancel closes the whole fragment, not only the list.
				public void onClickCancel() {
					self.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Get remote control list
	 */
	private void getShareRemoconList() {
		
		mLoadingDialog.show();
		String url = app().serverURL() + "get_share_remocon_list.php";
		
		StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					public void onResponse(String response) {
						
						MLog.i(response);
						
						// A success reply has rcode "0" and a data array of objects with rid, did,
						// rname and uid. A missing key throws JSONException, which leads to the
						// connection-failure alert.
						try {
							JSONObject obj = new JSONObject(response.toString());
							if (obj.getString("rcode").equals("0")) {
								JSONArray data = obj.getJSONArray("data");
								
								int size = data.length();
								// An empty array shows the not-shared alert and closes the
								// fragment instead of opening an empty list.
								if (size > 0) {
									JSONObject item;
									for (int i = 0; i < size; i++) {
										item = data.getJSONObject(i);
										
										mRID.add(item.getString("rid"));
										mDID.add(item.getString("did"));
										mRname.add(item.getString("rname"));
										mRUID.add(item.getString("uid"));
									}
									
									mAdapter.notifyDataSetChanged();
									openRemoconSelectPopup();
								} else {
									app().showAlert(getActivity(), R.string.alert, R.string.the_remote_control_is_not_shared);
									dismiss();
								}
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
								dismiss();
							}
						}
						catch(JSONException e){
							MLog.e(Log.getStackTraceString(e));
							app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
							dismiss();
						}
						
						// Reached after every parse outcome, including after dismiss() in the
						// failure branches.
						mLoadingDialog.dismiss();
					}
				}, new Response.ErrorListener() {

			// Network errors close the fragment without an alert; only the message is logged.
			public void onErrorResponse(VolleyError error) {
				dismiss();
				mLoadingDialog.dismiss();
				MLog.d("Error: " + error.getMessage());
			}
		}) {
 
			@Override
			protected Map<String, String> getParams() {

				// The keys are not sent as separate POST fields. They are formatted as
				// "sid=<mSID>&uid=<mUID>", passed through Utils.encrypt with app().encryptKey(),
				// and sent as the single field p.
				String params =  String.format(Locale.US, "%s=%s&%s=%s", SID, mSID, UID, mUID);
				
				Map<String, String> p = new HashMap<String, String>();
				p.put("p", Utils.encrypt(params, app().encryptKey()));
				return p;
			}
		};

		app().addToRequestQueue(jsonReq, "get_share_remocon_list.php");
	}
	
	
	/**
	 * Delete shared remote control
	 */
	private void deleteShareRemocon(final int position) {
		mLoadingDialog.show();
		
		String url = app().serverURL() + "del_share_remocon.php";
		
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					public void onResponse(String response) {

						MLog.i(response);
						
						try {
							JSONObject obj = new JSONObject(response.toString());
							// Only on rcode "0" is the entry removed locally, and it is removed
							// from all four lists at the same position so they stay aligned.
							if (obj.getString("rcode").equals("0")) {
								
								mRID.remove(position);
								mDID.remove(position);
								mRname.remove(position);
								mRUID.remove(position);
								
								mAdapter.notifyDataSetChanged();
								
								// Deleting the last entry leaves nothing to choose, so both the
								// list dialog and this fragment close.
								if (mRname.size() == 0) {
									if (mDialogListYESNO != null) {
										mDialogListYESNO.dismiss();
									}
									dismiss();
								}
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.error_has_occurred_desc);
							}
						}
						catch(JSONException e){
							// Failed deletes only show an alert; the list and the fragment stay
							// open.
							app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
						}
						
						mLoadingDialog.dismiss();
					}
				}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				mLoadingDialog.dismiss();
				MLog.d("Error: " + error.getMessage());
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				
				// Volley calls getParams when it builds the request body, so the rid is read from
				// mRID at that moment, using the position captured when the row was clicked.
				String rid = mRID.get(position);
				String params =  String.format(Locale.US, "%s=%s&%s=%s&rid=%s", SID, mSID, UID, mUID, rid);
				
				Map<String, String> p = new HashMap<String, String>();
				p.put("p", Utils.encrypt(params, app().encryptKey()));
				return p;
			}
		};

		app().addToRequestQueue(jsonReq, "del_share_remocon.php");
	}
	
	
	/**
	 * Download shared remote control
	 */
	private void downloadShareRemocon(final String ridList, final int listSize) {
		mLoadingDialog.show();
		
		String url = app().serverURL() + "get_share_remocon.php";
		
        StringRequest jsonReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					public void onResponse(String response) {
						
						MLog.i(response);
						MLog.w("==> response : " + response);
						
						try {
							JSONObject json = new JSONObject(response);
							if (json.getString("rcode").equals("0")) {
								
								JSONArray data = new JSONArray();
								// With one rid the server returns data as a single object, and
								// otherwise as an array. Wrapping the single object in a new array
								// lets one loop handle both.
								if (listSize == 1) {
									data.put(json.getJSONObject("data"));
								} else {
									data = json.getJSONArray("data");
								}
								
								int length = data.length();
								ArrayList<RemoconVO> list = new ArrayList<RemoconVO>();
								
								for (int i = 0; i < length; i++) {
									
									ArrayList<String> btnTagList = new ArrayList<String>();
									ArrayList<String> btnNameList = new ArrayList<String>();
									ArrayList<String> irCodeList = new ArrayList<String>();
									
									// Each item needs did, rname, original_rid and an rdata array
									// whose entries carry btn_tag, btn_name and ir_code. The three
									// per-button lists stay aligned by index j.
									JSONObject obj = data.getJSONObject(i);
									
									int did = obj.getInt("did");
									String rname = obj.getString("rname");
									String original_rid = obj.getString("original_rid");
									
									JSONArray rdata = obj.getJSONArray("rdata");
									
									int rlen = rdata.length();
									MLog.i(did, rname, rdata.toString(), "length="+rlen);
									if (rlen > 0) {
										for (int j = 0; j < rlen; j++) {
											JSONObject d = rdata.getJSONObject(j);
											
											btnTagList.add(d.getString("btn_tag"));
											btnNameList.add(d.getString("btn_name"));
											irCodeList.add(d.getString("ir_code"));
										}
									}
									
									// The constructor takes names before tags, matching the
									// argument order used here.
									RemoconVO vo = new RemoconVO(rname, did, original_rid, btnNameList, btnTagList, irCodeList);
									list.add(vo);
								}
								mLoadingDialog.dismiss();
								
								// The RemoconVO list is put under the REMOCON_LIST extra as a
								// Serializable and delivered by calling the target fragment's
								// onActivityResult directly with RESULT_OK. getTargetFragment()
								// must be non-null, so a target fragment has to be set before this
								// dialog is shown.
								Intent intent = new Intent();
								intent.putExtra("REMOCON_LIST", list);
								getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);							
							} else {
								app().showAlert(getActivity(), R.string.alert, R.string.the_task_failed_desc);
							}
						}
						catch(JSONException e){
							app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
						}
						
						// The fragment closes after any parsed reply, success or failure, so a
						// download is a one-shot action.
						mLoadingDialog.dismiss();
						
						dismiss();
					}
				}, new Response.ErrorListener() {

			// Network errors close the fragment without an alert.
			public void onErrorResponse(VolleyError error) {
				mLoadingDialog.dismiss();
				dismiss();
				MLog.d("Error: " + error.getMessage());
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				
				// ridList is either a single rid or the comma-joined list, for example rid=7,12,
				// and it travels inside the same p field.
				String params =  String.format(Locale.US, "%s=%s&%s=%s&rid=%s", SID, mSID, UID, mUID, ridList);

				Map<String, String> p = new HashMap<String, String>();
				p.put("p", Utils.encrypt(params, app().encryptKey()));
				return p;
			}
		};

		app().addToRequestQueue(jsonReq, "get_share_remocon.php");
	}
	
}

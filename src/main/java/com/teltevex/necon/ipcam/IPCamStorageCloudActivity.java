/*
 * Lists, downloads and deletes the cloud-stored files of one camera, given by the CID extra, on
 * top of the shared storage list screen. getCloudFileList posts an encrypted request to
 * get_ipcam_file_list.php for 50 files of the current type and page. Scrolling to the bottom
 * fetches the next page, and changing the type starts again at page 1. The response also supplies
 * the base URL that downloads append each file key to. removeFile sends one delete request per
 * file and closes the progress dialog after the last reply.
 */
package com.teltevex.necon.ipcam;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPCamStorageCloudActivity extends IPCamStorageActivity{

	private String mIPCamID;
	/**
	 * Overwritten by the "url" field of every successful list response; downloads build their
	 * addresses from it.
	 */
	private String mServerURL = "http://cdn.example/";
	/**
	 * One-based page number sent with each list request; page 1 replaces the list and higher pages
	 * append to it.
	 */
	private int mListPage = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Extras are read first, so mIPCamID already holds the camera ID when the base onCreate
    	// runs.
    	Intent intent = getIntent();
		Bundle param = intent.getExtras();
    	String name = param.getString("NAME");
    	mIPCamID = param.getString("CID");

    	super.onCreate(savedInstanceState);

    	ActionBar actionBar = getActionBar();
		actionBar.setTitle(name+" "+getString(R.string.cloud));
    }
	
	@Override
	protected void init() {
		mAdapter = new IPCamListAdapter(this, R.layout.ipcam_storage_list_row, mItems);	
		getFileList();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int cnt = firstVisibleItem + visibleItemCount;
		// The last row is on screen. For example, first row 40 with 10 visible out of 50 gives cnt
		// 50, so page 2 is requested and mListLast becomes 50. Later scroll events with the same
		// total do nothing until the list grows or mListLast is reset.
		if(cnt == totalItemCount) {
			if(mListLast != cnt) {
				mListLast = cnt;
				if(!mIsEndPage) {
					MLog.i("다음 페이지 로드!!!");
					mListPage++;
					getFileList();
				} else {
					// At the end the toast shows once; mLastPageMessage is set again only when a
					// later response reports more pages.
					if(mLastPageMessage) {
						mLastPageMessage = false;
						app().showToast(this, R.string.history_last_page);
					}
				}
			}
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Another type starts again from its first page.
		mListPage = 1;
		mListLast = 0;
		super.onCheckedChanged(group, checkedId);
	}
	
	@Override
	protected void getMovieFileList() {
		getCloudFileList();
	}
	
	@Override
	protected void getPictureFileList() {
		getCloudFileList();
	}

	
	private void getCloudFileList() {
		app().showProgressDialog(this, null, true);
		final String m_url = app().serverURL() + "get_ipcam_file_list.php";
    	
		StringRequest request = new StringRequest(Request.Method.POST, m_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i("get_ipcam_file_list.php:" + response);
				
				try {
					JSONObject jObject = new JSONObject(response.toString());
					String rcode = jObject.getString("rcode");
					if(rcode.equals("0")) {
						// The server sends "isend" as a string, and only "true" marks the last
						// page.
						mIsEndPage = jObject.getString("isend").equals("true") ? true : false;
						if(!mIsEndPage) {
							mLastPageMessage = true;
						}
						
						JSONObject dataObj = jObject.getJSONObject("data");
						int totalCount = dataObj.getInt("total_count");
						mServerURL = dataObj.getString("url");
						
						// A first-page reply replaces the list, which covers both the first load
						// and a switch of type.
						if(mListPage == 1) {
							mItems.clear();
						}
						if(totalCount > 0) {
							JSONArray mObj = dataObj.getJSONArray("ipcam_file");
							int arraySize = mObj.length();
							
							for(int i = 0 ; i < arraySize ; i++) {
								JSONObject item = mObj.getJSONObject(i);
								String id = item.getString("id");
								String key = item.getString("key");
								String size = item.getString("size");
								String type = item.getString("type");
								String date = item.getString("created");
								
								mItems.add(new IPCamStorageItem(id, date, key, size, type, false));
					        }
						}
						mAdapter.notifyDataSetChanged();
					} else if(rcode.equals("1")) {
						MLog.d("등록되지 않은 카메라");
						app().showAlert(IPCamStorageCloudActivity.this, R.string.alert,
								R.string.the_task_failed_desc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs after the try block, so the dialog closes even when the JSON cannot be
				// parsed.
				app().dismissDialog();	
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Steps the page back so the next scroll asks for the same page again, and
				// clearing mListLast lets onScroll trigger again.
				if(mListPage > 1) {
					mListPage--;
				}
				mListLast = 0;
				app().dismissDialog();
				app().showAlert(IPCamStorageCloudActivity.this, R.string.alert,
						R.string.failed_to_connect_to_server);					
			}
		}) {
	         @Override
	         protected Map<String,String> getParams(){            
	        	 // mMode is sent as the file type, and psize=50 fixes the page size the scroll
	        	 // paging relies on.
	        	 String query = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&type=%d&psize=50&page=%d", mUID, mSID, mIPCamID, mMode, mListPage);
	             MLog.i("get_ipcam_file_list.php:" + query);
	        	 String value = Utils.encrypt(query, app().encryptKey());
	        	 
	             Map<String,String> params = new HashMap<String, String>();  
	             params.put("p", value);
	 
	             return params;
	         }
	    };
    	
    	app().addToRequestQueue(request, "get_ipcam_file_list.php");
	}
	
	
	class IPCamListAdapter extends IPCamStorageActivity.IPCamListAdapter {

		public IPCamListAdapter(Context context, int textViewResourceId, ArrayList<IPCamStorageItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public void downloadFiles() {
			// Hands the adapter's selected items to the cloud subclass of the download task, which
			// builds each URL from mServerURL.
			new DownloadFileFromURL().execute(selectedItems);
		}
	}	
		
	@Override	
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	class DownloadFileFromURL extends IPCamStorageActivity.DownloadFileFromURL {

		@Override
		protected String getFileURL(IPCamStorageItem item) {
			// The key is appended as is, so mServerURL must already end where a key can follow.
			String url = mServerURL + item.key;
			MLog.d(url);
			return url;
		}
	}
	
	@Override
	protected void removeFile(final ArrayList<IPCamStorageItem> removeItems) {
		app().showProgressDialog(this, null, true);
		final String m_url = app().serverURL() + "del_ipcam_file.php";
		int size = removeItems.size();
		// A one-element array gives the anonymous listeners a shared count they can change. With
		// three files it goes 3, 2, 1, 0, and the dialog closes at zero whether each reply
		// succeeded or failed.
		final int[] pending = {size};
		mMediaPathFiles = new ArrayList<>();
		for(int i = 0 ; i < size ; i++) {
			final IPCamStorageItem item = removeItems.get(i);
			StringRequest request = new StringRequest(Request.Method.POST, m_url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					MLog.i("get_ipcam_file_list.php:" + response);
					
					try {
						JSONObject jObject = new JSONObject(response.toString());
						String rcode = jObject.getString("rcode");
						if(rcode.equals("0")) {
							// Only files the server confirms are removed from the list; rcode "1"
							// leaves the file and shows an admin-only alert.
							mItems.remove(item);
							mAdapter.notifyDataSetChanged();
						} else if(rcode.equals("1")) {
							app().showAlert(IPCamStorageCloudActivity.this, R.string.alert,
									R.string.administrator_only);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(--pending[0] == 0) {
						app().dismissDialog();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(--pending[0] == 0) {
						app().dismissDialog();
					}
					app().showAlert(IPCamStorageCloudActivity.this, R.string.alert,
							R.string.failed_to_connect_to_server);					
				}
			}) {
		         @Override
		         protected Map<String,String> getParams(){            
		        	 // Each request names one file by its ID and key, together with the user,
		        	 // NECON and camera IDs.
		        	 String query = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&ipcam_file_id=%s&key=%s", mUID, mSID, mIPCamID, item.id, item.key);
		             MLog.i("get_ipcam_file_list.php:"+query);
		        	 String value = Utils.encrypt(query, app().encryptKey());
		        	 
		             Map<String,String> params = new HashMap<String, String>();  
		             params.put("p", value);
		 
		             return params;
		         }
		    };
			app().addToRequestQueue(request, "del_ipcam_file.php");
		}
	}
}

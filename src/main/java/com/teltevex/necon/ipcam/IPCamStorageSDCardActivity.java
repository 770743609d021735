/*
 * Lists, deletes and downloads the recordings kept on an IP camera's SD card, either videos or
 * pictures, through HTTP requests to the camera's CGI scripts sent with Volley. The camera is
 * rebuilt from intent extras; on Wi-Fi a finder first checks whether the same camera answers on
 * the local network, and listing starts once that search ends. Results arrive in pages of up to 50
 * that are appended to mItems. mEndTime acts as a backward cursor: each page moves it to one
 * second before the last parsed item, and scrolling to the bottom fetches the next older page.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class IPCamStorageSDCardActivity extends IPCamStorageActivity implements IPCamFinder.INeconCamFinder {
	private IPCam mIPCam;
	protected IPCamFinder mNeconCamFinder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mIPCam is built from the extras before super.onCreate runs, so code reached from the
		// parent's setup can already use it; missing extras leave fields null rather than failing
		// here.
		Bundle b = getIntent().getExtras();
		String ip = b.getString("EXTERNAL_IP");
		int port = b.getInt("DATAPORT");
		String loginID = b.getString("LID");
		String loginPassword = b.getString("LPW");
		String id = b.getString("CID");
		String name = b.getString("NAME");
		String model = b.getString("MODEL");
		
		mIPCam = new IPCam(name, ip, port, model);
		mIPCam.setID(id);
		mIPCam.setLoginID(loginID);
		mIPCam.setPw(loginPassword);
		
		getActionBar().setTitle(name + " " + getString(R.string.sdcard));
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void init() {
		mAdapter = new IPCamListAdapter(this, R.layout.ipcam_storage_list_row, mItems);
		// Fixed lower bound of every search window; only the upper bound mEndTime moves while
		// paging.
		mStartTime = "19791020000000";
		
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// Upper bound is the last second of today, e.g. month 3 and day 5 give MMdd "0305"
		// followed by 235959.
		mEndTime = String.format(Locale.US, "%d%02d%02d235959", year, month, day);
		MLog.i("SD CARD 검색 : " + mEndTime + " 부터    " + mStartTime + " 까지");
		
		app().showProgressDialog(IPCamStorageSDCardActivity.this, null, true);
		
		// On Wi-Fi the listing waits for the finder's neconCamFindFinish callback; otherwise the
		// camera is marked remote and listed at once.
		if (app().wifi().isWIFIConnected()) {
			mNeconCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
			mNeconCamFinder.start();
		} else {
			mIPCam.setLocal(false);
			getFileList();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// currentLast equals totalItemCount only when the last row is on screen.
		int currentLast = firstVisibleItem + visibleItemCount;
		
		// mListLast stops repeated scroll events for the same list size from requesting the same
		// page twice.
		if(currentLast == totalItemCount && mListLast != currentLast) {
			mListLast = currentLast;
			
			if (!mIsEndPage) {
				MLog.i("다음 페이지 로드!!!");
				getFileList();
			} else {
				MLog.i("마지막 페이지");
				
				// The last-page toast shows at most once until a later non-final page sets
				// mLastPageMessage again.
				if (mLastPageMessage) {
					mLastPageMessage = false;
					app().showToast(this, R.string.history_last_page);
				}
			}
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		// Resetting the cursor to the end of today makes the newly selected mode list from the
		// newest files instead of continuing the previous mode's paging position.
		mEndTime = String.format(Locale.US, "%d%02d%02d235959", year, month, day);
		
		super.onCheckedChanged(group, checkedId);
	}
	
	@Override
	protected void getMovieFileList() {
		// The password is URL-encoded, while the user and both time bounds are inserted as they
		// are.
		final String url = String.format(Locale.US, "http://%s:%d/cgi-bin/get_sdvid_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s", mIPCam.getIP(), mIPCam.getDataPort(), mIPCam.getLoginID(), Uri.encode(mIPCam.getPassword()), mStartTime, mEndTime);
		
		// The log line replaces the encoded password with asterisks.
		MLog.i("SDCARD MOVIE URL:" + url.replace("pwd=" + Uri.encode(mIPCam.getPassword()) + "&", "pwd=****&"));
		
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					MLog.i("response:" + s);
					
					try {
						// After the variable prefixes and newlines are removed, the body is a
						// ';'-separated list of key=value pairs; result[0] holds the status and
						// result[1] the item count.
						s = s.replace("var ret_scan_", "").replace("var vid_scan_", "").replace("\n", "");
						
						String[] result = s.split(";");
						String fail = result[0].split("=")[1];
						
						if (fail.equals("0")) {
							// 파일 구조 : 한페이지에 50개
							// fail
							// number
							// 1,7~ (type, name, start_time, end_time, file_size)
							// 2,12~
							// 3,17~
							// 4,22~
							// 5,27~
							int numNumber = Integer.valueOf(result[1].split("=")[1]);
							// Each item takes five pairs starting at index 7; for 50 items len is
							// 256, so i runs 7, 12, ... 252, which is 50 groups.
							int len = numNumber * 5 + 6;
							
							MLog.d("Number:" + numNumber);
							
							String type = "", name = "", start_time = "", end_time = "", file_size = "";
							String[] temp = null;
							
							if (numNumber > 0) {
								// A full page of 50 means more may follow; fewer marks the last
								// page.
								if (numNumber < 50)
									mIsEndPage = true;
								else
									mIsEndPage = false;
								
								int  index = 0;
								
								for(int i = 7 ; i < len ; i = i + 5) {
									for(int k = 0 ; k < 5 ; k++) {
										temp = result[i + k].split("=");
										
										// Keys are matched by their bracketed index, so the five
										// fields of one item may come in any order; index advances
										// only when file_size is seen.
										if (temp[0].equals("type[" + index + "]")) {
											type = temp[1];
										} else if (temp[0].equals("name[" + index + "]")) {
											name = temp[1];
										} else if (temp[0].equals("start_time[" + index + "]")) {
											start_time = temp[1];
										} else if (temp[0].equals("end_time[" + index + "]")) {
											end_time = temp[1];
										} else if (temp[0].equals("file_size[" + index + "]")) {
											file_size = temp[1];
											index++;
										}
									}
									
									// A field whose key did not match keeps the value from the
									// previous item.
									IPCamStorageItem item = new IPCamStorageItem(name, start_time, end_time, file_size, type);
									
									mItems.add(item);
								}
								
								Calendar cal = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
								// The last item's start time, e.g. one ending in -120000, minus
								// one second gives a new mEndTime ending in 115959, so the next
								// page holds only older files.
								cal.setTime(sdf.parse(start_time));
								cal.add(Calendar.SECOND, -1);
								sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
								mEndTime = sdf.format(cal.getTime());
								
								mAdapter.notifyDataSetChanged();
							} else {
								// An empty page ends paging and shows the last-page toast right
								// away.
								mIsEndPage = true;
								mLastPageMessage = false;
								app().showToast(IPCamStorageSDCardActivity.this, R.string.history_last_page);
							}
							
							
							if (!mIsEndPage)
								mLastPageMessage = true;
						} else if (fail.equals("1")) {
							app().showToast(IPCamStorageSDCardActivity.this, R.string.error_has_occurred_desc);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
						app().showToast(IPCamStorageSDCardActivity.this, "SDCARD ERROR");
						finish();
					}
					
					// The progress dialog is dismissed after every parsed response, including
					// status values other than "0" and "1".
					app().dismissDialog();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					app().dismissDialog();
					app().showToast(IPCamStorageSDCardActivity.this, getString(R.string.error_network));
				}
			}
		);
		
		app().addToRequestQueueNoTimeout(stringRequest, "http://%s:%d/cgi-bin/get_sdvid_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s");
	}

	@Override
	protected void getPictureFileList() {
		final String url = String.format(Locale.US, "http://%s:%d/cgi-bin/get_sdpic_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s", mIPCam.getIP(), mIPCam.getDataPort(), mIPCam.getLoginID(), Uri.encode(mIPCam.getPassword()), mStartTime, mEndTime);

		MLog.i("SDCARD MOVIE URL:" + url.replace("pwd=" + Uri.encode(mIPCam.getPassword()) + "&", "pwd=****&"));

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						MLog.i("response:" + s);

						try {
							// Same layout as the video list, but the pairs carry the picture
							// prefix.
							s = s.replace("var ret_scan_", "").replace("var pic_scan_", "").replace("\n", "");

							String[]result = s.split(";");
							String fail = result[0].split("=")[1];

							if (fail.equals("0")) {
								// 파일 구조 : 한페이지에 50개
								// fail
								// number
								// 1,5~ (type, name, time)
								// 2,8~
								// 3,11~
								// 4,14~
								int numNumber = Integer.valueOf(result[1].split("=")[1]);
								MLog.d("number:" + numNumber);
								// Each picture takes three pairs starting at index 5; for 50 items
								// len is 154, so i runs 5, 8, ... 152.
								int len = numNumber * 3 + 4;

								String type = "", name = "", time = "";
								String[] temp = null;

								if (numNumber > 0) {
									if (numNumber < 50)
										mIsEndPage = true;
									else
										mIsEndPage = false;

									int index = 0;

									for(int i = 5 ; i < len ; i = i + 3) {
										for(int k = 0 ; k < 3 ; k++) {
											temp = result[i + k].split("=");

											// index advances only on time, the last field of each
											// picture.
											if (temp[0].equals("type[" + index + "]")) {
												type = temp[1];
											} else if (temp[0].equals("name[" + index + "]")) {
												name = temp[1];
											} else if (temp[0].equals("time[" + index + "]")) {
												time = temp[1];
												index++;
											}
										}

										IPCamStorageItem item = new IPCamStorageItem(type, name, time);

										mItems.add(item);
									}

									Calendar cal = Calendar.getInstance();
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
									// Picture times use the "yyyy-MM-dd HH:mm:ss" form, and one
									// second is subtracted as in the video list.
									cal.setTime(sdf.parse(time));
									cal.add(Calendar.SECOND, -1);
									sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
									mEndTime = sdf.format(cal.getTime());

									mAdapter.notifyDataSetChanged();
								} else {
									// Unlike the video list, an empty picture page shows no toast.
									mIsEndPage = true;
								}


								if (!mIsEndPage)
									mLastPageMessage = true;
							} else if (fail.equals("1")) {
								app().showToast(IPCamStorageSDCardActivity.this, R.string.error_has_occurred_desc);
							}
						} catch (Exception e) {
							e.printStackTrace();
							app().showToast(IPCamStorageSDCardActivity.this, "SDCARD ERROR");
							finish();
						}

						app().dismissDialog();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						app().dismissDialog();
						app().showToast(IPCamStorageSDCardActivity.this, getString(R.string.error_network));
					}
				}
		);

		app().addToRequestQueueNoTimeout(stringRequest, "http://%s:%d/cgi-bin/get_sdpic_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s");
	}
	
	@Override
	protected void removeFile(final ArrayList<IPCamStorageItem> items) {
		app().showProgressDialog(this, null, true);
		int len = items.size();
		// A one-element array lets the anonymous listeners decrement a shared count of outstanding
		// requests, so the dialog closes only after the last reply or error.
		final int[] pending = {len};
		
		MLog.i("item length:" + len);
		
		for (int i = 0 ; i < len ; i++) {
			final IPCamStorageItem item = items.get(i);
			String name = item.name;
			String fname = name;
			
			// In video mode the name is placed under a folder made from its characters 2–5, 6–7
			// and 8–9 joined by dashes; names shorter than ten characters throw here.
			if (mMode == MODE_VIDEO)
				fname = "/" + name.substring(2, 6) + "-" + name.substring(6, 8) + "-" + name.substring(8, 10) + "/" + name;
			
			// One delete request is sent for each selected item, with mMode as the type.
			String url = String.format(Locale.US, "http://%s:%d/cgi-bin/delete_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s", mIPCam.getIP(), mIPCam.getDataPort(), mIPCam.getLoginID(), Uri.encode(mIPCam.getPassword()), mMode, fname);
			MLog.i("URL:" + url.replace("pwd=" + Uri.encode(mIPCam.getPassword()) + "&", "pwd=****&"));
			
			StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						MLog.i("response:" + s);
						
						try {
							// Any response containing "ok" counts as success and removes that item
							// from the shown list.
							if (s.contains("ok")) {
								mItems.remove(item);
								mAdapter.notifyDataSetChanged();
							} else {
								app().showToast(IPCamStorageSDCardActivity.this, R.string.error_has_occurred_desc);
							}
						} catch (Exception e) {
							e.printStackTrace();
							app().showToast(IPCamStorageSDCardActivity.this, R.string.error_has_occurred_desc);
						}
						
						if (--pending[0] == 0)
							app().dismissDialog();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Errors also decrement the count, so a failed delete never leaves the
						// dialog open by itself.
						if (--pending[0] == 0)
							app().dismissDialog();
						app().showToast(IPCamStorageSDCardActivity.this, R.string.error_has_occurred_desc);
						MLog.d("Error: " + volleyError.getMessage());
					}
				}
			);
			
			app().addToRequestQueue(stringRequest, "http://%s:%d/cgi-bin/delete_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s" + name);
		}
	}

	@Override
	public void neconCamFindStart() {
		// The camera stays remote unless neconCamFind reports a matching ID.
		mIPCam.setLocal(false);
	}

	@Override
	public void neconCamFind(String ip, String camID) {
		// Only a reply with this camera's ID switches it to its local address, and the search is
		// then cancelled.
		if (mIPCam.getID().equals(camID)) {
			mIPCam.setInternalIP(ip);
			mIPCam.setLocal(true);
			mNeconCamFinder.cancel();
		}
	}

	@Override
	public void neconCamFindFinish() {
		// Listing runs when the search finishes, whether or not the camera was found locally.
		getFileList();
	}

	@Override
	public void neconCamFindError() {

	}

	class IPCamListAdapter extends IPCamStorageActivity.IPCamListAdapter {
		public IPCamListAdapter(Context context, int layout, ArrayList<IPCamStorageItem> items) {
			super(context, layout, items);
		}
		
		@Override
		public void downloadFiles() {
			// Downloads work on the adapter's current selection.
			new DownloadFileFromURL().execute(this.selectedItems);
		}
	}
	
	class DownloadFileFromURL extends IPCamStorageActivity.DownloadFileFromURL {
		@Override
		protected String getFileURL(IPCamStorageItem item) {
			String url;
			
			// Unlike deletion, downloads pass the item name without a date folder, for both videos
			// and pictures.
			url = String.format(Locale.US, "http://%s:%d/cgi-bin/download_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s", mIPCam.getIP(), mIPCam.getDataPort(), mIPCam.getLoginID(), Uri.encode(mIPCam.getPassword()), mMode, item.name);
			
			MLog.d(url.replace("pwd=" + Uri.encode(mIPCam.getPassword()) + "&", "pwd=****&"));
			
			return url;
		}
	}
}

/*
 * Lists the recordings on an IP camera's SD card through the camera's HTTP SearchData API, and
 * lets the user browse date directories, page through them, download files and delete them.
 * onCreate builds the camera from intent extras. init then either runs a Wi-Fi finder, whose
 * callbacks mark the camera local and then call getFileList, or calls getFileList directly. The
 * action bar title doubles as navigation state: it equals mActionBarTitle at the root list, and
 * otherwise holds the open date directory, which later URLs and downloads reuse. Each list
 * response fires a separate total-page request, and onScroll uses mTotalPage and mNowPage to fetch
 * further pages into the shared mItems.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class IPCamStorageXcamSDCardActivity extends IPCamStorageActivity implements IPCamFinder.INeconCamFinder {
	private IPCam mIPCam;
	private String mActionBarTitle;
	private String mSelectDate;
	
	private MenuItem mMenuCheckbox;
	protected IPCamFinder mNeconCamFinder;	
	
	// 페이지 처리
	private int mTotalPage = -1;
	private int mNowPage = 1;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras must be present, because a null bundle throws here. The camera and title are set
		// before super.onCreate so that they are ready for whatever the superclass runs.
		Bundle bundle = this.getIntent().getExtras();
		String externalIP = bundle.getString("EXTERNAL_IP");
		int devicePort = bundle.getInt("DATAPORT");
		String userId = bundle.getString("LID");
		String userPW = bundle.getString("LPW");
		String deviceId = bundle.getString("CID");
		String deviceName = bundle.getString("NAME");
		String deviceModel = bundle.getString("MODEL");
		
		mIPCam = new IPCam(deviceName, externalIP, devicePort, deviceModel);
		mIPCam.setID(deviceId);
		mIPCam.setLoginID(userId);
		mIPCam.setPw(userPW);
		
		mActionBarTitle = deviceName + " " + getString(R.string.sdcard);
		getActionBar().setTitle(mActionBarTitle);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void init() {
		setStorageMode("2");
		mAdapter = new IPCamListAdapter(this, R.layout.ipcam_storage_list_row, mItems);
		// 전체 기간 범위로 설정 ... 
		mStartTime = "19791020000000";
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added, and %02d pads a month of 3 to "03".
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		mEndTime = String.format(Locale.US, "%d%02d%02d235959", year, month, day);

		MLog.i("SD CARD 검색 : " + mEndTime + " 부터    " + mStartTime + " 까지");
		
		app().showProgressDialog(this, null, true);
		
		if (app().wifi().isWIFIConnected() == true) {
			mNeconCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
			mNeconCamFinder.start();
		} else {
			mIPCam.setLocal(false);
			getFileList();
		}
	}

	// 현재 디렉토리 합계 파일 개수를 구해서 맨 밑까지 스크롤할 때마다 계속
	// 불러옴.
	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The list has scrolled to its end when the first visible index plus the visible count
		// reaches the total.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
			// mTotalPage stays at -1 until a total-page response arrives, so no next page is
			// requested before the count is known.
			if (mTotalPage > mNowPage) {
				mLastPageMessage = false;
				mNowPage++;
				// Resetting to -1 blocks repeated loads from further scroll events until the new
				// page's total-page response comes back.
				mTotalPage = -1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						app().showProgressDialog(IPCamStorageXcamSDCardActivity.this, null, true);
					}
				});
				// The title shows which list is open: at the root the next root page is fetched,
				// otherwise the next page of the open date directory.
				if (getActionBar().getTitle().equals(mActionBarTitle))
					getRootList();
				else
					getDirList();				
			} else if (mLastPageMessage == true && totalItemCount > visibleItemCount) {
				MLog.w("total : " + mTotalPage, " mNowPage : " + mNowPage);
				mLastPageMessage = false;
				app().showToast(this, R.string.history_last_page);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		// The end time is moved to the end of today before the superclass handles the new
		// selection.
		mEndTime = String.format(Locale.US, "%d%02d%02d235959", year, month, day);
		super.onCheckedChanged(group, checkedId);
	}

	private void getRootTotalPage() {
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=%d", 
				mIPCam.getIP(), mIPCam.getDataPort(), 0);
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				MLog.i("==> RootTotalPage response :" + response);
				// A reply of "TotalPage=3" becomes 3. Text that is not a number throws
				// NumberFormatException inside this listener.
				String resp = response.replace("TotalPage=", "").trim();
				mTotalPage = Integer.parseInt(resp);
				// When the current page is the last one, a later scroll to the end shows the
				// last-page toast once.
				if (mTotalPage == mNowPage) { mLastPageMessage = true; }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				app().dismissDialog();
				app().showToast(IPCamStorageXcamSDCardActivity.this, getString(R.string.error_network));
			}
		});
		app().addToRequestQueueNoTimeoutDigest(request, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", 
				mIPCam.getLoginID(), mIPCam.getPassword());
	}

	private void getRootList() {
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getroot&page=%d", 
				mIPCam.getIP(), mIPCam.getDataPort(), mNowPage);
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				// A "No data" reply returns before the total-page request, so mTotalPage stays -1
				// and paging stops.
				if (response.trim().equals("No data")) {
					app().dismissDialog();
					app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.lamp_search_no_result);
					return;
				}
				
				// 총 페이지 수를 구하기 위함.
				getRootTotalPage();
 
				// Newlines and semicolons both act as entry separators.
				String[] res = response.replace("\n", ";").split(";");
				
				for (String s : res) {
					// Picture mode keeps only entries containing JPG, typed "2". Movie mode keeps
					// every other non-blank entry, typed "N".
					if (mMode == MODE_PICTURE) {
						if (s.toUpperCase().contains("JPG")) {
							mItems.add(new IPCamStorageItem("2", s));
						}
					} else {
						if (s.toUpperCase().contains("JPG") || s.trim().equals("")) {
							continue;
						}
						MLog.i("==> MOV list : " + s);
						mItems.add(new IPCamStorageItem("N", s));
					}
				}
				// mItems holds all pages loaded so far, so the no-result toast only appears when
				// nothing at all has been collected.
				if (mItems.size() == 0)
					app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.lamp_search_no_result);
				else
					mAdapter.notifyDataSetChanged();
				
				app().dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				app().dismissDialog();
				app().showToast(IPCamStorageXcamSDCardActivity.this, getString(R.string.error_network));
			}
		});
		app().addToRequestQueueNoTimeoutDigest(request, "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0", 
				mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	private void getDirTotalPage() {
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=%d", 
				mIPCam.getIP(), mIPCam.getDataPort(), mSelectDate, 0);
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				String resp = response.replace("TotalPage=", "").trim();
				mTotalPage = Integer.parseInt(resp);
				if (mTotalPage == mNowPage) { mLastPageMessage = true; }				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				app().dismissDialog();
				app().showToast(IPCamStorageXcamSDCardActivity.this, getString(R.string.error_network));
			}
		});
		app().addToRequestQueueNoTimeoutDigest(request, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0", 
				mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	private void getDirList() {
		String url = String.format(Locale.US, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d", 
				mIPCam.getIP(), mIPCam.getDataPort(), mSelectDate, mNowPage);
		StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				if (response.trim().equals("No data")) {
					app().dismissDialog();
					app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.lamp_search_no_result);
					return;
				}
				getDirTotalPage();
				// The reply is handled the same way as in getRootList, but each entry is split
				// into name, size and record time.
				String[] res = response.replace("\n", ";").split(";");
				String type = "N";
				if (mMode == MODE_PICTURE)
					type = "2";
				for (String r : res) {
					int idx = -1;
					String recordDate = "";
					// The "/data/<date>/" prefix is stripped. Space runs are then collapsed to "="
					// longest first, so that a run of six spaces becomes one "=" rather than "="
					// followed by two spaces.
					String entry = r.replace("/data/" + mSelectDate + "/", "");
					entry = entry.replace("      ", "=");
					entry = entry.replace("     ", "=");
					entry = entry.replace("    ", "=");
					if (!entry.trim().equals("")) {
						MLog.w("==> last str : " + entry);
						
						// The last "=" splits the name from the size. With no "=", idx is -1, and
						// both fileName and fileSize become the whole entry.
						idx = entry.lastIndexOf("=");
						String fileName = entry;
						if (idx != -1) {
							fileName = entry.substring(0, idx);
						}
						String fileSize = entry.substring(idx + 1, entry.length());
						// The text before the first "." is read as yyMMdd_HHmmss. Underscores turn
						// into hyphens to fit the parse pattern, and the two-digit year is widened
						// to four digits by the reformat.
						int i = entry.indexOf(".");
						if (i != -1) {
							String date = entry.substring(0, i).replace("_", "-");
							try{
								SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss", Locale.US);
								SimpleDateFormat sdfcopy = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
								String tmp = sdfcopy.format(sdf.parse(date));
								
								// In tmp, indexes 0 to 8 hold yyyyMMdd, index 8 is the hyphen, and
								// 9 to 15 hold HHmmss.
								int year = Integer.parseInt(tmp.substring(0, 4));
								int month = Integer.parseInt(tmp.substring(4, 6));
								int day = Integer.parseInt(tmp.substring(6, 8));
								int hour = Integer.parseInt(tmp.substring(9, 11));
								int min = Integer.parseInt(tmp.substring(11, 13));
								int sec = Integer.parseInt(tmp.substring(13, 15));
								
								Calendar cal = Calendar.getInstance();
								// The fields are set on a UTC calendar and formatted in the
								// default time zone, so recordDate comes out shifted by the
								// device's offset from UTC.
								cal.setTimeZone(TimeZone.getTimeZone("UTC"));
								cal.set(year, month-1, day, hour, min, sec);
								
								recordDate = sdfcopy.format(cal.getTime());
							}catch(ParseException e){
								// A parse failure, like an entry without a ".", gives the
								// placeholder date "0000-00-00".
								recordDate = "0000-00-00";
								e.printStackTrace();
							}
						} else
							recordDate = "0000-00-00";
					
						mItems.add(new IPCamStorageItem(type, fileName, recordDate, fileSize));
					}
				}
				mAdapter.notifyDataSetChanged();

				app().dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				app().dismissDialog();
				app().showToast(IPCamStorageXcamSDCardActivity.this, getString(R.string.error_network));
			}
		});
		app().addToRequestQueueNoTimeoutDigest(request, "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d",
				mIPCam.getLoginID(), mIPCam.getPassword());
	}
	
	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamStorageActivity#getMovieFileList()
	 */
	@Override
	protected void getMovieFileList() {
		// Both modes restart from the root list. The filtering in getRootList uses mMode to choose
		// which entries to keep.
		rootDirectory();
	}

	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamStorageActivity#getPictureFileList()
	 */
	@Override
	protected void getPictureFileList() {
		rootDirectory();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ipcam_sdcard, menu);
		// The checkbox item is kept so that directory navigation and deletion can show, hide or
		// reset its icon.
		mMenuCheckbox = menu.findItem(R.id.ipcam_sdcard_checkbox);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// At the root, menu handling is left to the superclass. Inside a directory, Home returns
		// to the root list instead.
		if (getActionBar().getTitle().equals(mActionBarTitle)) {
			return super.onOptionsItemSelected(item);
		}

		// SD card Root 선택
		switch (item.getItemId()) {
		case android.R.id.home:
			rootDirectory();
			return false;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back inside a date directory returns to the root list, and only Back at the root leaves
		// the activity.
		if (getActionBar().getTitle().equals(mActionBarTitle)) {
			super.onBackPressed();
		} else {
			rootDirectory();			
		}
	}

	private void rootDirectory() {
		// Title, menu and progress changes are posted to the UI thread, and the state reset and
		// request below run on the calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActionBar().setTitle(mActionBarTitle);

				try {
					if (mMenuCheckbox != null) {
						mMenuCheckbox.setIcon(R.drawable.se_check_box_off);
						mMenuCheckbox.setVisible(false);
					}
					if (mOptionView != null)
						mOptionView.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.getStackTrace();
				}
				app().showProgressDialog(IPCamStorageXcamSDCardActivity.this, null, true);
			}
		});
		
		// The paging state and list are cleared before the new root request, so pages from the
		// previous view do not mix in.
		mListLast = 0;
		mLastPageMessage = false;
		mCurrentSelectMode = true;
		mItems.clear();
		mTotalPage = -1;
		mNowPage = 1;
		getRootList();
	}

	@Override
	protected void itemClick(final String dateDir) {
		// 녹화된 파일이 저장된 디렉토리 선택 시 수행
		super.itemClick(dateDir);
		// The date directory becomes the title, which getFileURL and removeFile read later.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMenuCheckbox.setVisible(true);
				getActionBar().setTitle(dateDir);
				app().showProgressDialog(IPCamStorageXcamSDCardActivity.this, null, true);
			}
		});

		mItems.clear();
		mTotalPage = -1;
		mNowPage = 1;
		// mSelectDate is used in the getlist URLs for both the file list and the total page count.
		mSelectDate = dateDir;
		getDirList();
	}
	
	@Override
	protected void removeFile(final ArrayList<IPCamStorageItem> selectItems) {
		app().showProgressDialog(this, null, true);
		// The directory comes from the title. At the root list nothing is deleted and the dialog
		// closes at once.
		final String curDir = getActionBar().getTitle().toString();
		
		if (curDir.equals(mActionBarTitle)) {
			app().dismissDialog();
			return;
		}
		
		int size = selectItems.size();
		// A one-element array acts as a shared counter that the anonymous listeners can decrement.
		// The dialog closes when the last reply or error for this batch arrives.
		final int[] pending = {size};
		MLog.i("item length:" + size);
		// 선택 삭제 파일 개수만큼 삭제 요청을 URL Request에 등록 한다. 
		for (int i = 0; i < size; ++i) {
			final IPCamStorageItem item = selectItems.get(i);
			final String fName = item.name;
			String url = String.format(Locale.US, 
					"http://%s:%d/httpapi/SearchData?action=deletefile&date=%s&filename=%s",
					mIPCam.getIP(), mIPCam.getDataPort(), curDir, fName);
			// This flag marks the last item in loop order, not the last reply to arrive, so the
			// menu reset follows that one request.
			final boolean SelectLastRemove = ((i == size - 1) ? true : false);
			MLog.i("URL:" + url);
			StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(final String response) {
					MLog.i("response:" + response);
					try {
						// A reply containing "Ok" counts as success, and the item is removed from
						// the shown list.
						if (response.contains("Ok")) {
							mItems.remove(item);
							mAdapter.notifyDataSetChanged();
							
							// 마지막 파일을 삭제 하면 메뉴 상태를 되돌린다.
							if (SelectLastRemove) {
								mMenuCheckbox.setIcon(R.drawable.se_check_box_off);
								mOptionView.setVisibility(View.INVISIBLE);
							}
						} else {
							app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.error_has_occurred_desc);
						}
					} catch (Exception e) {
						e.printStackTrace();
						app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.error_has_occurred_desc);
					}
					if (--pending[0] == 0)
						app().dismissDialog();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(final VolleyError error) {
					if (--pending[0] == 0)
						app().dismissDialog();
					app().showToast(IPCamStorageXcamSDCardActivity.this, R.string.error_has_occurred_desc);
					MLog.d("Error: " + error.getMessage());
				}
			});
			app().addToRequestQueueDigest(request, "http://%s:%d/cgi-bin/delete_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s" + fName,
					mIPCam.getLoginID(), mIPCam.getPassword());
		}
	}

	/**
	 * 선택된 파일 다운로드 위한 AsyncTask
	 */
	class DownloadFileFromURL extends IPCamStorageActivity.DownloadFileFromURL {
		@Override
		protected String getFileURL(final IPCamStorageItem item) {
			String deviceDate = getActionBar().getTitle().toString();
			String fileURL = String.format(Locale.US, "http://%s:%d/data/%s/%s",mIPCam.getIP(), mIPCam.getDataPort(),deviceDate, item.name);
			MLog.d(fileURL);
			return fileURL;
		}
	}
	
	/**
	 * 녹화된 파일 리스트 인터페이스 
	 * 주소록 목록 처럼 녹화된 파일의 아이템을 선택하면 체크 되게 한다. 
	 */
	class IPCamListAdapter extends IPCamStorageActivity.IPCamListAdapter {

		// Constructor
		public IPCamListAdapter(final Context context, final int layoutResourceId,
				final ArrayList<IPCamStorageItem> items) {
			super(context, layoutResourceId, items);
		}
		
		@Override
		public void downloadFiles() {
			// The selection kept by the superclass adapter is passed to the download task.
			new DownloadFileFromURL().execute(selectedItems);
		}
	}

	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamFinder.INeconCamFinder#neconCamFindError()
	 */
	@Override
	public void neconCamFindError() { }
	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamFinder.INeconCamFinder#neconCamFindFinish()
	 */
	@Override
	public void neconCamFindFinish() {
		// The search has ended, found or not, so the list is loaded using whatever local state the
		// callbacks set.
		getFileList();
	}
	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamFinder.INeconCamFinder#neconCamFindStart()
	 */
	@Override
	public void neconCamFindStart() {
		// The camera is treated as remote unless neconCamFind later matches its ID.
		mIPCam.setLocal(false);
	}

	/* (non-Javadoc)
	 * @see com.teltevex.necon.ipcam.IPCamFinder.INeconCamFinder#neconCamFind(java.lang.String, java.lang.String)
	 */
	@Override
	public void neconCamFind(final String ip, final String id) {
		// Only a reply whose ID matches this camera sets the local IP, and it stops the search
		// early.
		if (mIPCam.getID().equals(id)) {
			mIPCam.setInternalIP(ip);
			mIPCam.setLocal(true);
			mNeconCamFinder.cancel();
		}
	}
}

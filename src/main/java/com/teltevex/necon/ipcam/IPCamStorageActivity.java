/*
 * Shows a camera's stored pictures or videos in a list and lets the user select entries to delete,
 * download or share, then registers downloaded files with the media scanner. onCreate builds the
 * list, the adapter and the option buttons, and the radio group drives getFileList, which sets the
 * static mode and calls the matching picture or movie list method. The adapter keeps a boolean
 * array by row position plus a list of selected items, and enables the buttons according to
 * whether the selected files already exist under mMediaPath. Downloads run on an AsyncTask that
 * writes into mMediaPath and then passes the path list to a MediaScannerConnection, which scans
 * the files one at a time.
 */
package com.teltevex.necon.ipcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class IPCamStorageActivity extends AbstractActivity implements MediaScannerConnection.MediaScannerConnectionClient, RadioGroup.OnCheckedChangeListener, View.OnClickListener, AbsListView.OnScrollListener {
	public static final int REQUEST_CODE_PLAYBACK = 42017;
	/**
	 * Set to this activity in onCreate and used by the inner classes as the click listener and as
	 * the dialog context.
	 */
	protected IPCamStorageActivity self;
	protected ProgressDialog mDialog;
	protected String mMediaPath;// 콘트롤러 미디어 폴더
	protected String mMediaPathFile;// 콘트롤러 미디어 파일 이름
	/**
	 * Paths still waiting for the media scanner: scanFile removes them from the front, and
	 * onPostExecute puts any leftovers ahead of a new batch.
	 */
	protected ArrayList<String> mMediaPathFiles;// 콘트롤러 미디어 파일 이름
	/**
	 * onActivityResult matches the share chooser's result on this code.
	 */
	public static final int REQUEST_CODE_SHARE=1;
	
	public static final int MODE_PICTURE=1;
	public static final int MODE_VIDEO=2;
	
	/**
	 * Static, so it is shared by every instance. It is 0 until getFileList sets it to MODE_VIDEO
	 * or MODE_PICTURE.
	 */
	public static int mMode=0;
	
	/**
	 * One list row. startTime is also a marker: the two-argument constructor stores "0000-00-00",
	 * and getView shows such a row without its details and sends a tap on it to itemClick.
	 */
	class IPCamStorageItem {
		public String type; // 혹은 파일의 값을 구분
		public String id;
		public String name;
		public String size;
		public String startTime;
		public String endTime;
		public String key;

		public IPCamStorageItem(String type, String name, String startTime) {
			this.type = type;
			this.name = name;
			this.startTime = startTime;
		}

		public IPCamStorageItem(String type, String name, String startTime, String size) {
			this.type = type;
			this.name = name;
			this.startTime = startTime;
			this.size = size;
		}

		public IPCamStorageItem(String type, String name) {
			this.type = type;
			this.name = name;
			this.startTime = "0000-00-00";
		}

		public IPCamStorageItem(String name, String startTime, String endTime, String size, String type) {
			this.name = name;
			this.startTime = startTime;
			this.endTime = endTime;
			this.size = size;
			this.type = type;
		}

		/**
		 * name is the text after the last underscore in key, so "cam/ch1_clip01.mp4" gives
		 * "clip01.mp4", and a key with no underscore is used whole. isPicture is not read, and key
		 * must not be null.
		 */
		public IPCamStorageItem(String id, String starttime, String key, String size, String type, boolean isPicture) {
			this.name = key.substring(key.lastIndexOf("_") + 1);
			this.startTime = starttime;
			this.id = id;
			this.key = key;
			this.size = size;
			this.type = type;
		}

		/**
		 * Reformats a "yyyyMMdd-HHmmss" value into "yyyy-MM-dd HH:mm:ss" for display. Any text
		 * that fails to parse is returned unchanged.
		 */
		public String getStartTime() {
			try {
				SimpleDateFormat fromFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
				SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date date = fromFormat.parse(startTime);

				return toFormat.format(date);
			} catch (ParseException e) {
			}
			return startTime;
		}

		public String runtimeSecond() throws Exception {
			try {
				// Both times are read as "yyyyMMdd-HHmmss" and their difference is given in
				// seconds. A parse failure is rethrown to the caller.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
				long start = format.parse(startTime).getTime() / 1000;
				long end = format.parse(endTime).getTime() / 1000;

				return String.valueOf(end - start) + "sec";
			} catch (Exception e) {
				throw e;
			}
		}

		/**
		 * Joins mMediaPath with the part of key after its last slash and adds no separator, so
		 * "cam/ch1_clip01.mp4" gives mMediaPath + "ch1_clip01.mp4". If key is null the substring
		 * throws and name is used instead.
		 */
		public String getLocalURL() {
			try {
				return mMediaPath + key.substring(key.lastIndexOf("/") + 1);
			} catch (Exception e) {
				return mMediaPath + name;
			}
		}
	}

	/**
	 * Downloads the given items one after another into mMediaPath behind a horizontal progress
	 * dialog. Progress values are byte counts divided by 100, and the value -100 instead means
	 * that a new title should be shown.
	 */
	class DownloadFileFromURL extends AsyncTask<ArrayList<IPCamStorageItem>, Integer, Integer> {
		public static final int RESULT_COMPLETE = 0;
		public static final int RESULT_ERROR = 1;
		/**
		 * Written on the worker thread just before publishing -100, and read by onProgressUpdate
		 * on the UI thread to label the dialog.
		 */
		public String title;
		/**
		 * Local paths of every item in the batch, skipped ones included, which are handed to the
		 * media scanner on success.
		 */
		private ArrayList<String> mFiles;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			mDialog = new ProgressDialog(IPCamStorageActivity.this);
			mDialog.setMessage("Downloading... Please wait...");
			mDialog.setIndeterminate(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setCancelable(false);
			mDialog.show();
		}

		// 이미 있는 파일은 다운로드하지 않고 건너뜀.
		@Override
		protected Integer doInBackground(ArrayList<IPCamStorageItem>... params) {
			int result = RESULT_COMPLETE;
			try {
				File MediaDir = new File(mMediaPath);
				// Only the last folder level is created. If that fails, opening the output file
				// later throws and the batch ends with RESULT_ERROR.
				if (!(MediaDir.exists() && MediaDir.isDirectory())) {
					MediaDir.mkdir();
				}

				int cnt = 0;
				int size = params[0].size();
				mFiles = new ArrayList<String>();
				while (cnt < size) {
					// cnt is incremented inside the title so the label is 1-based: the third of
					// five items reads "name (3/5)". From here on, the current item is at cnt - 1.
					title = params[0].get(cnt).name + " (" + ++cnt + "/" + size + ")";
					publishProgress(-100);
					String downloadURL = getFileURL(params[0].get(cnt - 1));
					mMediaPathFile = params[0].get(cnt - 1).getLocalURL();
					// The path is recorded before the existence check, so files that are already
					// present are passed to the scanner as well.
					mFiles.add(mMediaPathFile);
					MLog.d("DOWNLOAD FROM:" + downloadURL + " TO:" + mMediaPathFile);
					File localFile = new File(mMediaPathFile);
					if (localFile.exists()) {
						continue;
					}
					URL url = new URL(downloadURL);
					URLConnection connection = url.openConnection();
					connection.connect();
					int totalByteCnt = connection.getContentLength();
					// Uses the same divide-by-100 scale as publishProgress, so a 250000-byte file
					// gives a maximum of 2500, which total/100 reaches at the end.
					mDialog.setMax((totalByteCnt / 100));
					InputStream input = null;
					OutputStream output = null;
					// Becomes true only after the data is flushed and closed. Otherwise the
					// finally block deletes the partial file, so a later run does not skip it as
					// already present.
					boolean complete = false;
					try {
						input = new BufferedInputStream(connection.getInputStream(), 8192);
						output = new FileOutputStream(mMediaPathFile);

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							output.write(data, 0, count);
							publishProgress((int) (total / 100));
						}

						output.flush();
						output.close();
						// Set to null so the finally block does not close it a second time.
						output = null;
						complete = true;
					} finally {
						if (output != null) {
							try {
								output.close();
							} catch (Exception e) {
							}
						}
						if (input != null) {
							try {
								input.close();
							} catch (Exception e) {
							}
						}
						if (!complete) {
							localFile.delete();
						}
					}
				}
			} catch (Exception e) {
				// Any failure ends the whole batch, and the items after the failing one are not
				// tried.
				MLog.e(Log.getStackTraceString(e));
				result = RESULT_ERROR;
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Real progress values are never negative, so -100 cannot be confused with one.
			if (progress[0] == -100) {
				mDialog.setMessage(title);
			} else
				mDialog.setProgress((progress[0]));
		}

		protected void onPostExecute(Integer result) {
			// dismiss the dialog after the file was downloaded
			mDialog.dismiss();
			if (result == RESULT_COMPLETE) {
				// Takes the activity lock, which scanFile also holds, so the path list and the
				// connection are not swapped while a scan callback is running.
				synchronized (IPCamStorageActivity.this) {
				if (mMediaConn != null) {
					// Stops a scan that is still running; its remaining paths are kept by adding
					// them to the front of the new list.
					mMediaConn.disconnect();
				}
				if (mMediaPathFiles != null) {
					mFiles.addAll(0, mMediaPathFiles);
				}
				mMediaPathFiles = mFiles;
				// Connecting leads to onMediaScannerConnected, which starts the chain of scans.
				mMediaConn = new MediaScannerConnection(IPCamStorageActivity.this, IPCamStorageActivity.this);
				mMediaConn.connect();
				}
				app().showToast(IPCamStorageActivity.this, R.string.download_complete);
			} else if (result == RESULT_ERROR) {
				app().showToast(IPCamStorageActivity.this, R.string.error_has_occurred_desc);
			}
			// Runs for both outcomes: returns to button mode and clears the selection.
			mCurrentSelectMode = true;
			mAdapter.updateView();
			mListView.invalidateViews();
		}

		/**
		 * Provides the download address for each item. As written it returns a fixed string, so
		 * the real URL comes from an override.
		 */
		protected String getFileURL(IPCamStorageItem item) {
			return "Override this";
		}
	}

	/**
	 * Adapter over mItems. isChecked is indexed by row position and is reallocated to
	 * mItems.size() in notifyDataSetChanged and in updateView so it matches the list.
	 */
	class IPCamListAdapter extends ArrayAdapter<IPCamStorageItem> {
		class ViewHolder {
			public LinearLayout bottomlayout = null;
			public TextView name = null;
			public TextView startTime = null;
			public ImageButton download = null;
			public ImageButton button = null;
			public CheckBox checkbox = null;
			public Button itembtn = null;
		}

		public ArrayList<IPCamStorageItem> selectedItems;
		public LayoutInflater inflater;
		public int layout;
		public boolean[] isChecked;

		public IPCamListAdapter(Context context, int textViewResourceId, ArrayList<IPCamStorageItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
			layout = textViewResourceId;

			// Sized from mItems, which onCreate also passes in as objects.
			isChecked = new boolean[mItems.size()];
			selectedItems = new ArrayList<IPCamStorageItem>();

		}

		@Override
		public void notifyDataSetChanged() {
			// Clearing here stops the selection from referring to rows that have moved or gone.
			selectedItems.clear();
			isChecked = new boolean[mItems.size()];
			super.notifyDataSetChanged();
		}

		/**
		 * Stores the flag and updates the selection, then sets the three option buttons. With
		 * nothing selected all are dimmed; otherwise delete is enabled, download only if no
		 * selected file exists locally, and share only if every one exists. One downloaded item
		 * plus one missing item dims both download and share.
		 */
		public void setSelectedItem(IPCamStorageItem item, int position, boolean isChecked) {
			this.isChecked[position] = isChecked;
			if (isChecked) {
				// Keeps each item in the list at most once.
				if (!selectedItems.contains(item))
					selectedItems.add(item);
			} else {
				if (selectedItems.contains(item))
					selectedItems.remove(item);
			}
			MLog.d("SelectedItems.size():" + selectedItems.size());
			if (selectedItems.size() == 0) {
				mDeleteButton.setImageResource(R.drawable.ca_btn_del_dim);
				mDeleteButton.setOnClickListener(null);
				mDownloadbutton.setImageResource(R.drawable.ca_btn_download_dim);
				mDownloadbutton.setOnClickListener(null);
				mShareButton.setImageResource(R.drawable.ca_btn_share_dim);
				mShareButton.setOnClickListener(null);
			} else {
				boolean isNotExist=false;
				boolean isExist=false;
				mDeleteButton.setImageResource(R.drawable.ca_btn_del_off);
				mDeleteButton.setOnClickListener(self);
				for(int i=0;i<selectedItems.size();i++)
				{
					if(new File(selectedItems.get(i).getLocalURL()).exists())
					{
						isExist=true;
					}else{
						isNotExist=true;
					}
				}

				if (isExist) {
					mDownloadbutton.setImageResource(R.drawable.ca_btn_download_dim);
					mDownloadbutton.setOnClickListener(null);
				} else {
					mDownloadbutton.setImageResource(R.drawable.ca_btn_download_off);
					mDownloadbutton.setOnClickListener(self);
				}
				if (isNotExist) {
					mShareButton.setImageResource(R.drawable.ca_btn_share_dim);
					mShareButton.setOnClickListener(null);
				} else {
					mShareButton.setImageResource(R.drawable.ca_btn_share_off);
					mShareButton.setOnClickListener(self);
				}
			}
		}

		/**
		 * Hands the live selectedItems list to the task. It is cleared only by updateView in
		 * onPostExecute, after the task has finished reading it.
		 */
		public void downloadFiles() {
			(new DownloadFileFromURL()).execute(selectedItems);
		}

		/**
		 * Only reachable while share is enabled, which needs at least one selected item whose file
		 * exists. The MIME type comes from the first selected item, and each item's local path
		 * becomes a file Uri in EXTRA_STREAM.
		 */
		public void sharedFiles() {

			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NeconCam Files");
			sharingIntent.setType(Utils.getMimeType(mMediaPath+selectedItems.get(0).name));
			MLog.i("Shared MIME TYPE:" + Utils.getMimeType(mMediaPath+selectedItems.get(0).name));
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < selectedItems.size(); i++) {
				uris.add(Uri.fromFile(new File(selectedItems.get(i).getLocalURL())));
			}
			sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			startActivityForResult(sharingIntent, REQUEST_CODE_SHARE);
		}

		public void deleteFiles() {
			// removeFile in this class only refreshes the adapter, which clears the selection and
			// the checked flags.
			removeFile(selectedItems);
		}

		/**
		 * Clears the selection and switches the rows between button mode (mCurrentSelectMode true)
		 * and checkbox mode (false). Only rows attached right now are changed here; rows scrolled
		 * in later get their mode from getView.
		 */
		public void updateView() {
			isChecked = new boolean[mItems.size()];
			selectedItems.clear();
			int count = mListView.getChildCount();
			if (mCurrentSelectMode) {
				mOptionView.setVisibility(View.INVISIBLE);
				if (mMenuitem != null)
					mMenuitem.setIcon(R.drawable.se_check_box_off);
				for (int i = 0; i < count; i++) {
					View child = mListView.getChildAt(i);
					ViewHolder holder = (ViewHolder) child.getTag();
					holder.button.setVisibility(View.VISIBLE);
					holder.checkbox.setVisibility(View.INVISIBLE);
				}
			} else {
				mOptionView.setVisibility(View.VISIBLE);
				for (int i = 0; i < count; i++) {
					View child = mListView.getChildAt(i);
					ViewHolder holder = (ViewHolder) child.getTag();
					holder.button.setVisibility(View.INVISIBLE);
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.checkbox.setChecked(false);
				}
				// Checkbox mode starts with nothing selected, so all three option buttons are
				// dimmed and do not respond to clicks.
				mDeleteButton.setImageResource(R.drawable.ca_btn_del_dim);
				mDeleteButton.setOnClickListener(null);
				mDownloadbutton.setImageResource(R.drawable.ca_btn_download_dim);
				mDownloadbutton.setOnClickListener(null);
				mShareButton.setImageResource(R.drawable.ca_btn_share_dim);
				mShareButton.setOnClickListener(null);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(layout, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.ipcam_sdcard_list_row_name);
				holder.bottomlayout = (LinearLayout) convertView.findViewById(R.id.ipcam_sdcard_list_row_layout);
				holder.startTime = (TextView) convertView.findViewById(R.id.ipcam_sdcard_list_row_starttime);
				holder.download = (ImageButton) convertView.findViewById(R.id.ipcam_sdcard_list_row_download);
				holder.button = (ImageButton) convertView.findViewById(R.id.ipcam_sdcard_list_row_select1);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.ipcam_sdcard_list_row_select2);
				holder.itembtn = (Button) convertView.findViewById(R.id.ipcam_sdcard_list_row_btn);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			final IPCamStorageItem item;
			try {
				// A position outside mItems returns the row as it is instead of throwing.
				item = mItems.get(position);
			} catch (Exception e) {
				return convertView;
			}

			holder.name.setText(item.name);

			String startTime = item.getStartTime();

			String str = "";
			
			str += startTime;
			// The box-drawing bar separates the time from the size text added below.
			str += "\u2502";

			// In storage mode "2", items of type "N" get a playback menu: streaming is always
			// offered, and local playback only when the file exists. Choice 0 returns START_TIME
			// to the caller and finishes; choice 1 opens the local file in a viewer.
			if (mStorageMode.equals("2") && item.type.equals("N")) {
				// 메뉴 만들기
				final ArrayList<String> menuItems = new ArrayList<String>();
				menuItems.add(getString(R.string.streaming_video_playback));

				if(new File(item.getLocalURL()).exists()){
					holder.download.setVisibility(View.VISIBLE);
					menuItems.add(getString(R.string.smartphone_video_playback));
				}else{
					holder.download.setVisibility(View.INVISIBLE);
				}
				holder.itembtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String title = getString(R.string.video_playback);
						MDialogListAdapter menuAdapter = new MDialogListAdapter(self, menuItems);
						new MDialogList(self).setTitle(title).setAdapter(menuAdapter).setMSelectedListener(new MDialogList.IMDialogListListener() {

							@Override
							public void onSelectedItem(View row, int position, String string) {
								switch (position) {
								case 0: {
									Intent intent = new Intent();
									intent.putExtra("START_TIME", item.startTime);
									setResult(RESULT_OK, intent);
									finish();
								}
									break;
								case 1: {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(new File(item.getLocalURL())), Utils.getMimeType(item.getLocalURL()));
									startActivity(intent);
								}
									break;
								default:
									break;
								}
							}
						}).show();
					}
				});
			}else if(new File(item.getLocalURL()).exists()){
				// Other items open straight in a viewer once they are stored locally, and the
				// visible download icon marks that they are present.
				holder.download.setVisibility(View.VISIBLE);
				holder.itembtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(item.getLocalURL())), Utils.getMimeType(item.getLocalURL()));
							startActivity(intent);
						}
					}
				});	
			}else{
				holder.download.setVisibility(View.INVISIBLE);
				// Cleared so a recycled row does not keep the previous item's click action.
				holder.itembtn.setOnClickListener(null);	
			}

			try {
				String size = item.size;
				// A size ending in K or M, in either case, is shown as given plus "B", so "512K"
				// becomes "512KB". Any other value is read as bytes and divided by 1000 and then
				// by 1024.0, so 2048000 becomes "2.00MB". A null, empty or non-numeric size throws
				// and is skipped, leaving only the time.
				String check = size.substring(size.length() - 1, size.length());
				if(check.toUpperCase().equals("K") ||check.toUpperCase().equals("M"))
				{
					str += item.size+"B";
				}else{
					str += String.format("%.2fMB", Integer.valueOf(item.size) / 1000 / 1024.0f);	
				}
			} catch (Exception e) {

			}

			holder.startTime.setText(str);

			if (mCurrentSelectMode) {
				holder.button.setVisibility(View.VISIBLE);
				holder.checkbox.setVisibility(View.INVISIBLE);
			} else {
				holder.button.setVisibility(View.INVISIBLE);
				holder.checkbox.setVisibility(View.VISIBLE);
			}

			// In button mode, tapping hides the option bar if it is showing; otherwise it selects
			// just this item and shows the bar.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedItems.clear();

					if (mOptionView.getVisibility() == View.VISIBLE)
						mOptionView.setVisibility(View.GONE);
					else {
						setSelectedItem(item, position, true);

						mOptionView.setVisibility(View.VISIBLE);
					}
				}
			});

			// The listener is removed before setChecked so that restoring a recycled row's state
			// does not call the previous item's callback.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked(isChecked[position]);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setSelectedItem(item, position, isChecked);
				}
			});

			// Marker rows from the two-argument constructor hide their details and selectors, and
			// a tap on them goes to itemClick.
			if (startTime.equals("0000-00-00")) {
				holder.bottomlayout.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.GONE);
				holder.button.setVisibility(View.GONE);

				holder.itembtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						itemClick(item.name);
					}
				});
			} else
				holder.bottomlayout.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	protected IPCamListAdapter mAdapter;
	protected ArrayList<IPCamStorageItem> mItems;
	/**
	 * true means button mode and false means checkbox multi-select mode; only the action-bar
	 * checkbox item changes it to false.
	 */
	protected boolean mCurrentSelectMode = true;
	
	protected RadioGroup mQueryType;

	protected ListView mListView;
	protected LinearLayout mOptionView;
	protected ImageButton mDeleteButton;
	protected ImageButton mDownloadbutton;
	protected ImageButton mShareButton;

	/**
	 * Stored the first time the checkbox menu item is tapped and null before that.
	 */
	protected MenuItem mMenuitem;
	/**
	 * Guarded by the activity lock; it is null when no scan is running.
	 */
	protected MediaScannerConnection mMediaConn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcam_sdcard_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.ca_icon_album);

		self=IPCamStorageActivity.this;
		
		mQueryType=(RadioGroup) findViewById(R.id.ipcam_sdcard_radiogroup);
		mQueryType.setOnCheckedChangeListener(this);
		
		mItems = new ArrayList<IPCamStorageItem>();
		mListView = (ListView) findViewById(R.id.ipcam_storage_listview);
		mListView.setOnScrollListener(this);
		
		mAdapter = new IPCamListAdapter(this, R.layout.ipcam_storage_list_row, mItems);
		
		// Runs after the adapter exists but before it is attached to the list, and before
		// mMediaPath is set below.
		init();
		
		mListView.setAdapter(mAdapter);

		mOptionView = (LinearLayout) findViewById(R.id.ipcam_storage_option_layout);
		mDeleteButton = (ImageButton) findViewById(R.id.ipcam_storage_delete);
		mDeleteButton.setOnClickListener(this);
		mShareButton = (ImageButton) findViewById(R.id.ipcam_storage_share);
		mShareButton.setOnClickListener(this);
		mDownloadbutton = (ImageButton) findViewById(R.id.ipcam_storage_download);
		mDownloadbutton.setOnClickListener(this);
		
		mMediaPath=app().getMediaPath();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipcam_storage_delete: {
			mAdapter.deleteFiles();
		}
			break;
		case R.id.ipcam_storage_share: {
			mAdapter.sharedFiles();
		}
			break;
		case R.id.ipcam_storage_download: {
			mAdapter.downloadFiles();
		}
			break;
		}
	}

	
	@Override
	public void onBackPressed() {
		// Back first closes the option bar and leaves checkbox mode. It leaves the activity only
		// when neither of these applied.
		boolean isCloseActivity=true;
		if (mOptionView.getVisibility() == View.VISIBLE) {
			isCloseActivity=false;
			mOptionView.setVisibility(View.INVISIBLE);
		}
		
		if (!mCurrentSelectMode) {
			isCloseActivity=false;
			mCurrentSelectMode = true;
			// mCurrentSelectMode can only be false after onOptionsItemSelected has stored
			// mMenuitem, so mMenuitem is set here.
			mMenuitem.setIcon(R.drawable.se_check_box_off);
			mAdapter.updateView();
		}

		if(isCloseActivity)
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ipcam_sdcard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.ipcam_sdcard_checkbox) {
			mMenuitem = item;
			mCurrentSelectMode = !mCurrentSelectMode;
			int icon = mCurrentSelectMode ? R.drawable.se_check_box_off : R.drawable.se_check_box_on;
			// Checkbox mode goes with CHOICE_MODE_MULTIPLE and button mode with
			// CHOICE_MODE_SINGLE.
			int mode = !mCurrentSelectMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE;
			item.setIcon(icon);
			mListView.setChoiceMode(mode);
			mAdapter.updateView();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Switching between pictures and videos clears the list, closes the option bar and returns
		// to button mode before reloading.
		mListView.setSelection(0);
		mItems.clear();
		if (mOptionView.getVisibility() == View.VISIBLE) {
			mOptionView.setVisibility(View.INVISIBLE);
		}
		
		if (!mCurrentSelectMode) {
			mCurrentSelectMode = true;
			mMenuitem.setIcon(R.drawable.se_check_box_off);
			mAdapter.updateView();
		}
		
		getFileList();
	}

	public void setStorageMode(String mode) {
		mStorageMode=mode;
	}

	protected void getFileList() {
		// Posted through runOnUiThread, so the progress dialog is shown on the UI thread whichever
		// thread calls this.
		runOnUiThread(new Runnable() {
			public void run() {
				app().showProgressDialog(self, null, true);
			}
		});
		// If no radio button is checked, neither branch runs and mMode stays as it was.
		switch (mQueryType.getCheckedRadioButtonId()) {
		case R.id.ipcam_sdcard_btn_video: {
			mMode=MODE_VIDEO;
			getMovieFileList();
		}
			break;
		case R.id.ipcam_sdcard_btn_pic: {
			mMode=MODE_PICTURE;
			getPictureFileList();
		}
			break;
		}
	}
	
	/**
	 * getView compares this with "2"; setStorageMode replaces it.
	 */
	public String mStorageMode = "1";	
	protected int mListLast;
	protected String mStartTime;
	protected String mEndTime;
	protected Boolean mIsEndPage;
	protected boolean mLastPageMessage=false;

	/**
	 * As written it deletes nothing; it only refreshes the adapter, which clears the selection and
	 * the checked flags.
	 */
	protected void removeFile(ArrayList<IPCamStorageItem> removeTargetFiles) {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called with the name of a marker row; it does nothing in this class.
	 */
	protected void itemClick(String Title) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SHARE) {
			app().showToast(this, "result:"+resultCode);
			MLog.d("result:"+resultCode);
			// Any result other than a cancel returns to button mode; a cancel keeps the selection,
			// so the user can share again.
			if(resultCode!=RESULT_CANCELED)
			{
				mCurrentSelectMode = true;
				mAdapter.updateView();
			}
			return;
		}
	}

	/**
	 * Empty in this class; getFileList calls it when the picture button is checked, as it calls
	 * getMovieFileList for video.
	 */
	protected void getPictureFileList() {

	}

	protected void getMovieFileList() {
	}

	/**
	 * Called from onCreate after the adapter is built and before it is set on the list; empty in
	 * this class.
	 */
	protected void init() {
		
	}

	@Override
	public void onMediaScannerConnected() {
		scanFile();		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		MLog.d("onScanCompleted path:"+path);
		scanFile();
	}

	// 다운로드한 파일을 하나씩 미디어 스캐너에 등록
	private synchronized void scanFile() {
		// Takes the next path from the front. When none remain it disconnects and sets mMediaConn
		// to null, which onPostExecute checks before starting a new batch.
		if(mMediaPathFiles.size()>0){
			String file=mMediaPathFiles.remove(0);
			mMediaConn.scanFile(file, Utils.getMimeType(file));
		}else{
			mMediaConn.disconnect();
			mMediaConn=null;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

}

/*
 * Shows the group's members in a searchable list. A group master can remove another member, and a
 * non-master can remove only their own account to leave the group. onCreate wires up the search
 * box and row clicks, then getMembersList posts an encrypted request and fills both mMembers (the
 * full set) and mSearchedMembers (what the list shows). Typing filters mMembers into
 * mSearchedMembers. Tapping a row opens a confirmation dialog whose OK calls deleteMember, which
 * reloads the list on success, or ends the process when the user left. Both requests carry tags so
 * that onPause can cancel them.
 */
package com.teltevex.necon.setting;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.teltevex.necon.views.MDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingMemberViewActivity extends AbstractActivity {
	protected MemberAdapter mAdapter;
	/**
	 * Full member list from the server; the search filter always reads from this list, never from
	 * mSearchedMembers.
	 */
	protected ArrayList<SettingMember> mMembers;
	/**
	 * Filtered view of mMembers. This same list object is handed to MemberAdapter, so changing it
	 * and notifying the adapter updates the rows.
	 */
	protected ArrayList<SettingMember> mSearchedMembers;
	protected ListView mListView;
	private EditText mSearchText;

	/**
	 * Holds the activity for the anonymous listener classes below, where this refers to the
	 * listener.
	 */
	private SettingMemberViewActivity self;

	private final String AUTH_MASTER = "1"; /* 그룹장 권한 */
	/**
	 * Set on each row click; tells deleteMember's success handler that the removed account was the
	 * user's own.
	 */
	private boolean mLeave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_member_show);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setTitle(R.string.show_group_members);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.gnb_icon_settings_on);

		self = this;

		mSearchText = (EditText) findViewById(R.id.setting_member_show_search);
		mSearchText.addTextChangedListener(new TextWatcher() {
			// Matching is a case-sensitive substring test on email, name or phone number. An empty
			// query matches every member and so restores the full list.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mSearchedMembers.clear();
				for (SettingMember member : mMembers) {
					String email = member.getEmail();
					String name = member.getName();
					String pnum = member.getPnum();
					if (email.contains(s) || name.contains(s) || pnum.contains(s)) {
						mSearchedMembers.add(member);
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				int len = s.length();
				// Walks backwards over every character and deletes each newline, so line breaks
				// from Enter or paste never stay in the search box. For example, "ab\nc" is
				// checked from 'c' downward; the newline is removed, giving "abc", and scanning
				// continues at 'b'.
				while (len > 0) {
					// 엔터 혹은 \n 이 있을 경우
					if (s.subSequence(len-1, len).toString().equals("\n")) {
						s.replace(len-1, len, "");
					}
					// Clamping to s.length() keeps the index in range after a deletion shortens
					// the text. The deletion also fires the watcher again and refilters the list.
					len = Math.min(len - 1, s.length());
				}
			}
		});

		mMembers = new ArrayList<SettingMember>();
		mSearchedMembers = new ArrayList<SettingMember>();
		// The adapter must be built on the very list the filter and loader write to, or
		// notifyDataSetChanged would show stale rows.
		mAdapter = new MemberAdapter(this, R.layout.setting_member_list_row, mSearchedMembers);
		mListView = (ListView) findViewById(R.id.setting_member_show_list);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final SettingMember selectedMember = mSearchedMembers.get(position);
				String key = selectedMember.getID();
				// Compares the tapped member's id with the signed-in user's id. With the stored
				// grade this gives four cases: a master tapping someone else deletes, a non-master
				// tapping themselves leaves, and the other two return without a dialog.
				boolean isSelf = (key.equals(mUID));
				boolean isMaster = app().prefs().get("latest_necon_grade").equals(AUTH_MASTER);
				String msg;
				// 그룹장이 아닐경우 자신의 계정을 삭제할 때만 가능(탈퇴기능)
				mLeave = false;
				if (!isMaster) {
					if (isSelf) {
						msg = getString(R.string.are_you_sure_you_want_to_leave);
						mLeave = true;
					} else {
						return;
					}
				} else {
					if (isSelf) {
						return;
					} else {
						msg = getString(R.string.delete_desc);
					}
				}
				String header = selectedMember.getName();

				new MDialog(self)
					.setTitle(header)
					.setDescription(msg)
					.setBackPress(false)
					.setOnClickOk(new MDialog.IMDialogListener() {
						@Override
						public void onClickOk() {
							deleteMember(selectedMember);
						}
					})
					.show();
			}
		});

		getMembersList();
	}

	@Override
	public void onPause() {
		// Uses the same tags passed to addToRequestQueue, so pending list or delete requests are
		// dropped when the screen pauses.
		app().cancelPendingRequests("get_member.php");
		app().cancelPendingRequests("del_member.php");
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void getMembersList() {
		// Each path below dismisses this dialog: after parsing (including a JSON error) and in the
		// network error listener.
		app().showProgressDialog(this, null, true);
		String url = app().serverURL() + "get_member.php";
		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject jObj = new JSONObject(response.toString());
					String rcode = jObj.getString("rcode");
					// Only rcode "0" is success. Both lists are cleared and refilled with separate
					// SettingMember objects, so the shown list becomes unfiltered even if the
					// search box still holds text.
					if (rcode.equals("0")) {
						mMembers.clear();
						mSearchedMembers.clear();
						JSONArray jArr = jObj.getJSONArray("data");
						int len = jArr.length();
						if (len > 0) {
							for (int i = 0 ; i < len ; i++) {
								JSONObject json = jArr.getJSONObject(i);
								String uid = json.getString("id");
								String email = json.getString("email");
								String name = json.getString("name");
								String pnum = json.getString("pnum");
								MLog.d("email="+email, "name="+name, "pnum="+pnum);
								mMembers.add(new SettingMember(uid, email, name, pnum));
								mSearchedMembers.add(new SettingMember(uid, email, name, pnum));
							}
						}
						mAdapter.notifyDataSetChanged();
					} else {
						app().showAlert(self, R.string.alert, R.string.there_is_no_registered_members);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// The session and user ids are formatted with Locale.US, encrypted with the app
				// key, and sent as the single POST field p.
				String query = String.format(Locale.US, "sid=%s&uid=%s", mSID, mUID);
				String encQuery = Utils.encrypt(query, app().encryptKey());
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", encQuery);
				return params;
			}
		};
		app().addToRequestQueue(strReq, "get_member.php");
	}

	protected void deleteMember(final SettingMember deleteMember) {
		app().showProgressDialog(this, null, true);
		String url = app().serverURL() + "del_member.php";
		StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				MLog.i(response);
				try {
					JSONObject jObj = new JSONObject(response.toString());
					String rcode = jObj.getString("rcode");
					if (rcode.equals("0")) {
						// When the removed account was the user's own, the activity finishes and
						// the process is killed. Otherwise the list is reloaded so the deleted row
						// disappears.
						if (mLeave) /* 탈퇴시 부모액티비티 종료 */{
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						getMembersList();
					} else if (rcode.equals("1")) {
						// no alert for this code
					} else if (rcode.equals("2")) {
						// no alert for this code
					} else if (rcode.equals("3")) {
						// Code 3 reuses the no-members alert, and any other unlisted code gets the
						// generic error alert.
						app().showAlert(self, R.string.alert, R.string.there_is_no_registered_members);
					} else {
						app().showAlert(self, R.string.alert, R.string.error_has_occurred_desc);
					}
				} catch (JSONException e) {
					MLog.w(Log.getStackTraceString(e));
					app().showAlert(self, R.string.alert, R.string.error_has_occurred_desc);
				}
				app().dismissDialog();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app().dismissDialog();
				// Unlike the list request, a failed delete tells the user that the server could
				// not be reached.
				app().showAlert(self, R.string.alert, R.string.failed_to_connect_to_server);
				MLog.d("Error: " + error.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Adds the target member's id as mid to the same encrypted sid/uid query used for
				// listing.
				String deleteMID = deleteMember.getID();
				String query = String.format(Locale.US, "sid=%s&uid=%s&mid=%s", mSID, mUID, deleteMID);
				String encQuery = Utils.encrypt(query, app().encryptKey());
				Map<String, String> params = new HashMap<String, String>();
				params.put("p", encQuery);
				return params;
			}
		};
		app().addToRequestQueue(strReq, "del_member.php");
	}

	/**
	 * Keeps its own reference to the list it was given, and getView reads each row from that
	 * reference by position.
	 */
	class MemberAdapter extends ArrayAdapter<SettingMember> {
		private LayoutInflater inflater;
		private int layout;
		private ArrayList<SettingMember> members;

		public MemberAdapter(Context context, int abResId, ArrayList<SettingMember> objects) {
			super(context, abResId, objects);
			inflater = LayoutInflater.from(context);
			layout = abResId;
			members = objects;
		}

		class ViewHolder {
			public TextView mail = null;
			public TextView name = null;
			public TextView pnum = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// The three text views are inflated and looked up only for a fresh row; recycled rows
			// reuse the ViewHolder stored in their tag.
			if(convertView == null) {
				convertView = inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.mail = (TextView) convertView.findViewById(R.id.setting_member_list_row_mail);
				holder.name = (TextView) convertView.findViewById(R.id.setting_member_list_row_name);
				holder.pnum = (TextView) convertView.findViewById(R.id.setting_member_list_row_pnum);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mail.setText(this.members.get(position).getEmail());
			holder.name.setText(this.members.get(position).getName());
			holder.pnum.setText(this.members.get(position).getPnum());

			return convertView;
		}
	}

	/**
	 * Does nothing while the adapter has not been created yet.
	 */
	protected void setNotifyDataSetChanged() {
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

}

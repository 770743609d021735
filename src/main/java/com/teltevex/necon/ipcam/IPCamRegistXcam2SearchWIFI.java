/*
 * Lists nearby Wi-Fi access points, lets the user pick one and type its password, stores both on
 * the host activity, and makes sure the phone is on that network before advancing. A scan is
 * started when the page becomes visible or on refresh. mScanReceiver then builds a sorted,
 * filtered list in mScanResults, which WIFIAdapter reads directly. Choosing a row leads to
 * connetAP, which either advances at once or registers mConnectivityReceiver and connects. After a
 * matching CONNECTED event it advances 5 seconds later through mHandler. Hiding the page or
 * destroying it drops the receivers and any pending advance.
 */
package com.teltevex.necon.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialogEditText;
import com.teltevex.necon.views.MDialogEditText.IMDialogEditTextListener;

import java.util.ArrayList;

public class IPCamRegistXcam2SearchWIFI extends AbstractFragment implements OnClickListener {

    private WIFIAdapter mAdapter;
    private ListView mListView;
    /**
     * List backing the adapter. It is rebuilt in place by getWIFIScanResult, and row positions
     * index into it.
     */
    private ArrayList<ScanResult> mScanResults;
    /**
     * Access point being joined. It is set in connetAP before mConnectivityReceiver is registered,
     * and that receiver reads it.
     */
    private ScanResult mWIFIAP;
    /**
     * Holds the delayed advance posted after connecting. Its callbacks are cleared in onDestroy
     * and when the page is hidden.
     */
    private final Handler mHandler = new Handler();

    /**
     * One-shot: it unregisters itself on the first scan-results broadcast, so every later scan
     * must go through startScan to register it again.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                MLog.i("WIFI AP 스캔 완료");

                try {
                    // unregisterReceiver throws if the receiver is no longer registered. The
                    // exception is only logged, so the list is still built and the dialog still
                    // closed.
                    getActivity().unregisterReceiver(mScanReceiver);
                } catch (Exception e) {
                    MLog.w(Log.getStackTraceString(e));
                }

                getWIFIScanResult();
                app().dismissDialog();
            }
        }
    };

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    String currSSID = app().wifi().getSSID();
                    currSSID = (currSSID == null) ? "" : currSSID;
                    // Accepts the current SSID either wrapped in double quotes or bare. A null
                    // SSID was turned into an empty string above, so it simply never matches.
                    if (currSSID.equals("\"" + mWIFIAP.SSID + "\"") || currSSID.equals(mWIFIAP.SSID)) {
                        MLog.i("CAM이 연결되어 있는 AP 접속 완료 SSID:" + currSSID);
                        // Unregistered before posting, so further CONNECTED broadcasts cannot
                        // queue a second advance.
                        unRegistAllReceivers(mConnectivityReceiver);
                        // Waits 5000 ms after the connection is seen before closing the progress
                        // dialog and moving to the next step.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app().dismissDialog();
                                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                            }
                        }, 5000);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.ipcam_regist_lan_2_search_wifi, container, false);


        mAdapter = new WIFIAdapter();
        mScanResults = new ArrayList<ScanResult>();

        ((TextView) view.findViewById(R.id.ipcam_regist_lan_2_title)).setText(getString(R.string.select_ap_ipcam_is_connect));
        mListView = (ListView) view.findViewById(R.id.ipcam_regist_lan_2_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final String SSID = mScanResults.get(position).SSID;
                MLog.d("현재 붙어 있는 SSID:" + app().wifi().getSSID(), "유저가 선택한 SSID:" + SSID);

                String title = mScanResults.get(position).SSID;
                String description = getString(R.string.input_password);

                MDialogEditText dialog = new MDialogEditText(getActivity());
                dialog.setTitle(title)
                        .setDescription(description)
                        .setOnClickOk(new IMDialogEditTextListener() {
                            @Override
                            public void onClickOk(String pw) {
                                app().showProgressDialog(getActivity(), null, true);
                                MLog.w("Password : ****");
                                app().showProgressDialog(getActivity(), null, true);
                                // Uses the position and SSID captured at tap time together with
                                // the typed password.
                                connetAP(position, SSID, pw);
                            }

                        })
                        .show();
            }
        });

        ((Button) view.findViewById(R.id.ipcam_regist_lan_2_back)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.ipcam_regist_lan_2_referesh)).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending delayed advance first. Then both receivers are released;
        // unRegistAllReceivers ignores one that is not registered.
        mHandler.removeCallbacksAndMessages(null);
        unRegistAllReceivers(mScanReceiver);
        unRegistAllReceivers(mConnectivityReceiver);
        super.onDestroy();

    }

    /**
     * Stores SSID and password on the host first, so they are there whether the step advances now
     * or after the connectivity broadcast.
     */
    private void connetAP(int position, String SSID, String PW) {
        ((IPCamRegistXcam0Activity) getActivity()).setRouterSSID(SSID);
        ((IPCamRegistXcam0Activity) getActivity()).setRouterPW(PW);

        // Already on the chosen network (quoted or bare match), so the step advances immediately
        // and no receiver is registered.
        if (app().wifi().getSSID().equals("\"" + SSID + "\"") || app().wifi().getSSID().equals(SSID)) {
            MLog.i("해당 공유기에 붙어 있음");
            ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
        } else {
            MLog.i("해당 공유기에 안붙어 있음");
            mWIFIAP = mScanResults.get(position);

            // Registered before the connect call, so a CONNECTED broadcast caused by that call is
            // not missed.
            getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // When connectExistAP returns false, the connection is built from the scan result and
            // the typed password. Otherwise the password is not used for this connection.
            if (!app().wifi().connectExistAP(SSID)) {
                MLog.i("유저의WIFI 리스트에 없다면 패스워드 받은뒤 접속");
                app().wifi().connectSelectWifi(mScanResults.get(position), PW);
            } else {
                MLog.i("유저의 WIFI리스트에 이미 저장되어 있다면 접속");
            }
        }

    }

    /**
     * Registers the receiver before starting the scan so the results broadcast reaches it. The
     * progress dialog shown here is dismissed by mScanReceiver.
     */
    public void startScan() {
        MLog.i("START WIFI SCAN");
        getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app().wifi().startScan();
        app().showProgressDialog(getActivity(), null, false);
    }

    /**
     * Sorts strongest first with a strict less-than, so equal levels keep scan order. Example:
     * levels -40, -70, -55 build [-40], then [-40,-70] (appended at the last index), then -55 goes
     * in before -70, giving [-40,-55,-70].
     */
    public void getWIFIScanResult() {
        mScanResults.clear();
        ArrayList<ScanResult> results = app().wifi().getScanResult();
        if (!results.isEmpty()) {
            mScanResults.add(results.get(0));
        }
        // insertion sort by signal level, strongest first
        for (int i = 1; i < results.size(); i++) {
            ScanResult temp = results.get(i);
            int sig = temp.level;
            for (int j = 0; j < mScanResults.size(); j++) {
                if (mScanResults.get(j).level < sig) {
                    mScanResults.add(j, temp);
                    break;
                } else if (j == mScanResults.size() - 1) {
                    mScanResults.add(temp);
                    break;
                }
            }

        }

        // drop the device's own access points and hidden networks
        for (int i = 0; i < mScanResults.size(); ) {
            String name = mScanResults.get(i).SSID.toString();
            // Drops names containing either prefix resource string, and empty names.
            if (name.contains(getString(R.string.necon_ssid_prefix)) || name.contains(getString(R.string.necon_ssid_prefix_haan)) || name.isEmpty()) {
                mScanResults.remove(i);
                continue;
            }
            i++;
        }

        // The adapter reads mScanResults directly, so it must be told after each rebuild.
        mAdapter.notifyDataSetChanged();
    }

    public class WIFIAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public WIFIAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return mScanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return mScanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and tags a holder only for new rows. Recycled rows reuse their holder's
            // TextViews.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
                holder.text = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScanResult scan = mScanResults.get(position);
            String name = scan.SSID.toString();
            String security = scan.capabilities;
            int sig = 0;
            // Maps dBm to a percentage. At -100 or below it is 0, at -50 or above it is 100, and
            // in between it is (100+level)*2. For example, -70 gives 60 and -99 gives 2.
            if (scan.level > -100) {
                sig = (scan.level >= -50) ? 100 : (100 + scan.level) * 2;
            }

            String level = " (" + Integer.toString(sig) + "%)";

            // The row for the network the phone is currently on is drawn bold through HTML. All
            // other rows are plain text.
            if (!app().wifi().getSSID().equals("\"" + name + "\"") && !app().wifi().getSSID().equals(name)) {
                holder.title.setText(name + level);
                holder.text.setText(security);
            } else {

                holder.title.setText(Html.fromHtml("<b>" + name + "     " + level + "</b>"));
                holder.text.setText(Html.fromHtml("<b>" + security + "</b>"));
            }

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView text;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ipcam_regist_lan_2_back:
                ((IPCamRegistXcam0Activity) getActivity()).setPrevStep();
                break;
            case R.id.ipcam_regist_lan_2_referesh:
                startScan();
                break;
            default:
                break;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Does nothing until the view is shown. Becoming visible starts a new scan. Leaving stops
        // listening for connectivity and drops a pending move to the next step, so another page is
        // not advanced, and closes the dialog.
        if (isVisible()) {
            if (isVisibleToUser) {
                MLog.w("search wifi 페이지");
                startScan();
            } else {
                unRegistAllReceivers(mConnectivityReceiver);
                mHandler.removeCallbacksAndMessages(null);
                app().dismissDialog();
            }
        }

    }

    /**
     * Unregisters one receiver and swallows the exception thrown when it is not registered, so
     * callers may invoke it repeatedly.
     */
    private void unRegistAllReceivers(BroadcastReceiver receiver) {
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
        }

    }
}

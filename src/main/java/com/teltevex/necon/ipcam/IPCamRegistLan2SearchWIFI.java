/*
 * Lists nearby Wi-Fi access points, strongest signal first, and moves the registration flow on
 * once the phone is connected to the one the user taps. When the fragment becomes visible or the
 * refresh button is pressed, startScan registers mScanReceiver and starts a scan. That receiver
 * unregisters itself and rebuilds mScanResults through getWIFIScanResult, and the adapter reads
 * that same list. Tapping a row either advances at once, if the phone is already on that SSID, or
 * records the access point in mWIFIAP, registers mConnectivityReceiver and connects with a saved
 * configuration or a typed password. mConnectivityReceiver waits for a connected event on that
 * SSID and then posts the step change on mHandler, which is cleared when the fragment is hidden or
 * destroyed.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialogEditText;

import java.util.ArrayList;

public class IPCamRegistLan2SearchWIFI extends AbstractFragment implements View.OnClickListener {

    private WIFIAdapter mAdapter;
    private ListView mListView;
    /**
     * Sorted and filtered scan results; the adapter reads this list directly, so each rebuild must
     * end with notifyDataSetChanged.
     */
    private ArrayList<ScanResult> mScanResults;
    /**
     * Access point the user chose to join; mConnectivityReceiver compares the current SSID against
     * it, so it is set before that receiver is registered.
     */
    private ScanResult mWIFIAP;
    /**
     * Holds the delayed step change posted by mConnectivityReceiver; clearing its queue on hide or
     * destroy keeps a stale step change from firing.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.ipcam_regist_lan_2_search_wifi, container, false);
        mAdapter = new WIFIAdapter();
        mScanResults = new ArrayList<ScanResult>();
        mListView = (ListView) v.findViewById(R.id.ipcam_regist_lan_2_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                app().showProgressDialog(getActivity(), null, true);
                MLog.d("현재 붙어 있는 SSID:" + app().wifi().getSSID(), "유저가 선택한 SSID:" + mScanResults.get(position).SSID);
                final String selectedSSID = mScanResults.get(position).SSID;
                // The current SSID may come back wrapped in double quotes, so both forms are
                // compared: a network named Home matches either "Home" or Home.
                if(app().wifi().getSSID().equals("\"" + selectedSSID + "\"") || app().wifi().getSSID().equals(selectedSSID)){
                    /** 이미 붙어 있음으로 인식함. */
                    MLog.i("해당 공유기에 붙어 있음");
                    ((IPCamRegistLan0Activity)getActivity()).setNextStep();
                }else{
                    /** 연결이 되어 있지 않음 */
                    MLog.i("해당 공유기에 안붙어 있음");

                    /** 상태 리시버 등록*/
                    mWIFIAP = mScanResults.get(position);
                    // Registered before the connection attempt so the connected broadcast for the
                    // new network is not missed.
                    getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                    // A false result falls through to a password prompt; a true result leaves the
                    // progress dialog up until mConnectivityReceiver sees the connection.
                    if(!app().wifi().connectExistAP(selectedSSID)) {
                        /**
                         * 연결을 시도했으나 유저의 WIFI 리스트에 없다면 패스워드 입력받은후 접속
                         */
                        app().dismissDialog();
                        MLog.i("유저의WIFI 리스트에 없다면 패스워드 받은뒤 접속");
                        String title = mScanResults.get(position).SSID;
                        String description = getString(R.string.input_password);
                        MDialogEditText mDialog = new MDialogEditText(getActivity());
                        mDialog.setTitle(title).setDescription(description).setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                            @Override
                            public void onClickOk(String text) {
                                app().showProgressDialog(getActivity(), null, true);
                                // Connects to the tapped row, captured through the final position,
                                // using the password typed into the dialog.
                                app().wifi().connectSelectWifi(mScanResults.get(position), text);
                            }
                        }).show();
                    }else {
                        /** 유저의 WIFI리스트에 이미 저장되어 있다면 접속 */
                        app().showProgressDialog(getActivity(), null, true);
                        MLog.i("유저의 WIFI리스트에 이미 저장되어 있다면 접속");
                    }
                }
            }
        });

        ((Button) v.findViewById(R.id.ipcam_regist_lan_2_back)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.ipcam_regist_lan_2_referesh)).setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        // Drops any pending step change so it cannot run after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        // unRegistAllReceivers swallows the exception for a receiver that was never registered or
        // was already removed, so both calls are harmless in any state.
        unRegistAllReceivers(mScanReceiver);
        unRegistAllReceivers(mConnectivityReceiver);
        super.onDestroy();
    }

    public void startScan(){
        MLog.i("START WIFI SCAN");
        // The receiver is registered before the scan starts so the results broadcast cannot arrive
        // unheard; mScanReceiver later dismisses the dialog shown below.
        getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        app().wifi().startScan();
        app().showProgressDialog(getActivity(), null, false);
    }

    /**
     * Rebuilds mScanResults by insertion sort on signal level, strongest first, then removes
     * entries with an empty SSID or one containing either prefix string resource.
     */
    public void getWIFIScanResult() {
        mScanResults.clear();
        ArrayList<ScanResult> temp = app().wifi().getScanResult();
        if (!temp.isEmpty())
            mScanResults.add(temp.get(0));
        for (int j = 1; j < temp.size(); j++) {
            ScanResult scan = temp.get(j);
            int level = scan.level;
            int size = mScanResults.size();
            for (int i = 0; i < size; i++) {
                // A scan goes before the first entry with a weaker level, or at the end if none is
                // weaker, so equal levels keep scan order; levels -40, -70, -55 end up as -40,
                // -55, -70.
                if (mScanResults.get(i).level < level) {
                    mScanResults.add(i, scan);
                    break;
                } else if (i == (size - 1)) {
                    mScanResults.add(scan);
                }
            }
        }


        int i = 0;
        // The index advances only when nothing is removed, because a removal shifts the next entry
        // into slot i.
        while (i < mScanResults.size()) {
            String ssid = mScanResults.get(i).SSID.toString();
            if(ssid.contains(getString(R.string.necon_ssid_prefix)) || ssid.contains(getString(R.string.necon_ssid_prefix_haan)) || ssid.isEmpty()) {
                mScanResults.remove(i);
            } else {
                i++;
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Any broadcast that does not report a connected state is ignored, and the
                // receiver stays registered for the next one.
                if (info == null || NetworkInfo.State.CONNECTED != info.getState()) {
                    return;
                }else{
                    String ssid = app().wifi().getSSID();
                    // A null SSID becomes empty so the comparisons below cannot throw.
                    if(ssid == null) ssid = "";
                    // A connection to any other network is ignored, and the receiver keeps waiting
                    // for the chosen one.
                    if(ssid.equals("\"" + mWIFIAP.SSID + "\"") || ssid.equals(mWIFIAP.SSID) ){
                        MLog.i("CAM이 연결되어 있는 AP 접속 완료 SSID:" + ssid);
                        // Unregistered at once so later connectivity events cannot post a second
                        // step change.
                        unRegistAllReceivers(mConnectivityReceiver);
                        // The step change waits 5000 ms after the connection is seen, with the
                        // progress dialog left up meanwhile; hiding or destroying the fragment
                        // cancels it.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app().dismissDialog();
                                ((IPCamRegistLan0Activity)getActivity()).setNextStep();
                            }
                        }, 5000);

                    }
                }
            }
        }
    };

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                MLog.i("WIFI AP 스캔 완료");
                // Unregistered on the first results so that one scan refreshes the list once; the
                // refresh button registers it again through startScan.
                try{getActivity().unregisterReceiver(mScanReceiver);}catch (Exception e){MLog.w(Log.getStackTraceString(e));}
                getWIFIScanResult();
                app().dismissDialog();
            }
        }
    };


    /** WIFI 리스트를 출력하는 부분입니다. */
    public class WIFIAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public WIFIAdapter() {
            // The inflater comes from the hosting activity, so the adapter can only be built while
            // the fragment is attached, as it is in onCreateView.
            mInflater = LayoutInflater.from(getActivity());
        }

        public int getCount() {
            return mScanResults.size();
        }

        public Object getItem(int position) {
            return mScanResults.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates its layout and caches both text views in a ViewHolder tag; a
            // recycled row reuses the cached views instead of looking them up again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
                holder.text = (TextView) convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ScanResult result = mScanResults.get(position);
            String ssid = result.SSID.toString();
            String capabilities = result.capabilities;
            int signalLevel = result.level;

            /*
             * dBm <= -100 => 0
             * -100 < dBm < -50 => 2 * (dBm + 100)
             * dBm >= -50 => 100
             */

            int quality = 0;
            // Worked values for the mapping above: -70 dBm gives 2 * 30 = 60%, -45 dBm gives 100%,
            // and -100 dBm or lower stays at 0%.
            if(signalLevel > -100){
                if(signalLevel >= -50) quality = 100;
                else quality = 2 * (signalLevel + 100);
            }

            String qualityStr = " (" + quality + "%)";
            // The network the phone is on now is drawn in bold, matched in quoted or bare form as
            // in the click handler.
            if(app().wifi().getSSID().equals("\"" + ssid + "\"") || app().wifi().getSSID().equals(ssid)) {
                holder.title.setText(Html.fromHtml("<b>" + ssid + "     " + qualityStr + "</b>"));
                holder.text.setText(Html.fromHtml("<b>" + capabilities + "</b>"));
            } else {
                holder.title.setText(ssid + qualityStr);
                holder.text.setText(capabilities);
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
        // Back returns the flow to the previous step; refresh runs a new scan and rebuilds the
        // list.
        switch (v.getId()){
            case R.id.ipcam_regist_lan_2_back:
                ((IPCamRegistLan0Activity)getActivity()).setPrevStep();
                break;
            case R.id.ipcam_regist_lan_2_referesh:
                startScan();
                break;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only while the fragment is shown. Becoming hidden drops the connectivity receiver,
        // a pending move to the next step and the dialog, and becoming visible starts a fresh scan.
        if(isVisible()){
            if(!isVisibleToUser) {
                unRegistAllReceivers(mConnectivityReceiver);
                mHandler.removeCallbacksAndMessages(null);
                app().dismissDialog();
            } else {
                startScan();
            }
        }
    }

    /**
     * Wraps unregisterReceiver and ignores the exception thrown for a receiver that is not
     * registered, so callers may unregister the same receiver more than once.
     */
    private void unRegistAllReceivers(BroadcastReceiver receiver){
        try{
            getActivity().unregisterReceiver(receiver);
        }catch (Exception e){ }
    }
}

/*
 * Lists nearby Wi-Fi access points, asks for a password for the chosen one and hands SSID and
 * password to the host activity, moving on once the phone itself is on that SSID. A refresh click
 * registers mScanReceiver and starts a scan. When results arrive, getWIFIScanResult sorts them
 * strongest first, drops unwanted SSIDs and refreshes WIFIAdapter, which renders mScanResults.
 * Tapping a row opens the password dialog, and connetAP either advances at once or waits for
 * mConnectivityReceiver to report that SSID connected. onDestroy cancels pending delayed work and
 * unregisters both receivers.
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
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialogEditText;

import java.util.ArrayList;

public class IPCamRegistEzcam2SearchWIFI extends AbstractFragment implements View.OnClickListener{
    private WIFIAdapter mAdapter;

    private ListView mListView;
    /**
     * Sorted and filtered scan results. The adapter, the row click handler and connetAP all index
     * into this one list, so a row position equals the list index.
     */
    private ArrayList<ScanResult> mScanResults;
    /**
     * Access point chosen in connetAP's not-yet-connected branch; mConnectivityReceiver compares
     * each new connection's SSID against it.
     */
    private ScanResult mWIFIAP;
    /**
     * Runs the delayed step advance. onDestroy clears its queue so nothing fires after the
     * fragment is gone.
     */
    private final Handler mHandler = new Handler();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.ipcam_regist_ezcam_2_search_wifi, container, false);

        mAdapter = new WIFIAdapter();
        mScanResults = new ArrayList<>();

        ((TextView)root.findViewById(R.id.ipcam_regist_ezlan_2_title)).setText(getString(R.string.select_ap_ipcam_is_connect));
        mListView = ((ListView)root.findViewById(R.id.ipcam_regist_ezlan_2_list));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The SSID is read now, while the position still matches the list; the dialog
                // callback captures both as finals.
                final String selectedAP = mScanResults.get(position).SSID;

                MLog.d("현재 붙어 있는 SSID:" + app().wifi().getSSID(),"유저가 선택한 SSID:" + selectedAP);

                String title = mScanResults.get(position).SSID;
                String desc = getString(R.string.input_password);

                new MDialogEditText(getActivity())
                        .setTitle(title)
                        .setDescription(desc)
                        .setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                            @Override
                            public void onClickOk(String string) {
                                app().showProgressDialog(getActivity(),null, true);

                                app().showProgressDialog(getActivity(),null, true);
                                connetAP(position,selectedAP, string);

                            }
                        })
                        .show();

            }
        });

        root.findViewById(R.id.ipcam_regist_ezlan_2_back).setOnClickListener(this);
        root.findViewById(R.id.ipcam_regist_ezlan_2_referesh).setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroy() {
        // Cancels any pending 5000 ms step advance posted by mConnectivityReceiver.
        mHandler.removeCallbacksAndMessages(null);
        // Either receiver may already be unregistered or never registered; unRegistAllReceivers
        // swallows the resulting exception.
        unRegistAllReceivers(mScanReceiver);
        unRegistAllReceivers(mConnectivityReceiver);
        app().dismissDialog();
        super.onDestroy();
    }

    /**
     * The SSID and password are stored on the host activity first, so they are saved whichever
     * branch follows.
     */
    private void connetAP(int position, String selectedAP, String password){

        ((IPCamRegistEzcam0Activity) getActivity()).setRouterSSID(selectedAP);
        ((IPCamRegistEzcam0Activity) getActivity()).setRouterPW(password);

        // The current SSID is compared both with and without surrounding double quotes, so either
        // form counts as a match. When it matches, the dialog closes and the step advances
        // immediately.
        if(app().wifi().getSSID().equals("\""+selectedAP+"\"") || app().wifi().getSSID().equals(selectedAP)){
            MLog.i("해당 공유기에 붙어 있음");
            app().dismissDialog();
            ((IPCamRegistEzcam0Activity)getActivity()).setNextStep();
        }else{
            MLog.i("해당 공유기에 안붙어 있음");
            mWIFIAP = mScanResults.get(position);
            // Registering before the connect call ensures that a connectivity broadcast caused by
            // that call reaches the receiver.
            getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // When connectExistAP returns false, connectSelectWifi is called with the scan entry
            // and the entered password. When it returns true, nothing more is sent here.
            boolean isExist = app().wifi().connectExistAP(selectedAP);
            if(!isExist){
                MLog.i("유저의WIFI 리스트에 없다면 패스워드 받은뒤 접속");
                app().wifi().connectSelectWifi(mScanResults.get(position), password);
            }else{
                MLog.i("유저의 WIFI리스트에 이미 저장되어 있다면 접속");
            }
        }
    }

    public void startScan(){
        MLog.i("START WIFI SCAN");
        // The receiver is registered before the scan starts and unregisters itself on the first
        // result broadcast. The progress dialog shown below stays up until that receiver dismisses
        // it.
        getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app().wifi().startScan();
        app().showProgressDialog(getActivity(),null, false);
    }

    public void getWIFIScanResult(){
        mScanResults.clear();
        ArrayList<ScanResult> temp = app().wifi().getScanResult();
        if (!temp.isEmpty()) {
            mScanResults.add(temp.get(0));
        }

        // Insertion sort by level, strongest (least negative) first: each entry goes before the
        // first kept entry with a lower level, or at the end if there is none. Example: -60 is
        // kept first. Then -40 is inserted at index 0, giving -40,-60. Then -70 is lower than both
        // and is appended. A second -60 lands after the existing -60, so ties keep scan order.
        for (int i = 1; i < temp.size(); i++) {
            ScanResult data = temp.get(i);
            int level = data.level;
            int size = mScanResults.size();

            for (int j = 0; j < size; j++) {
                if (mScanResults.get(j).level < level) {
                    mScanResults.add(j, data);
                    break;
                } else if (j == size - 1) {
                    mScanResults.add(data);
                }
            }
        }

        // Removes SSIDs containing either prefix string, and empty SSIDs. i advances only when
        // nothing was removed, so neighbouring matches are all caught.
        for(int i = 0;i < mScanResults.size();){
            String ssid = mScanResults.get(i).SSID.toString();
            if(ssid.contains(getString(R.string.necon_ssid_prefix)) ||
                    ssid.contains(getString(R.string.necon_ssid_prefix_haan)) ||
                    ssid.isEmpty()){

                mScanResults.remove(i);
            }else{
                i++;
            }
        }

        // The adapter reads mScanResults directly, so this call is what makes the ListView show
        // the rebuilt list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ipcam_regist_ezlan_2_back:{
                ((IPCamRegistEzcam0Activity)getActivity()).setPrevStep();
            }break;
            case R.id.ipcam_regist_ezlan_2_referesh:{
                startScan();
            }break;
        }
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                MLog.i("WIFI AP 스캔 완료");

                // Unregistering on the first result stops later scan broadcasts from rebuilding
                // the list until the next refresh registers again. A failure here is only logged.
                try { getActivity().unregisterReceiver(mScanReceiver); }
                catch (Exception e){ MLog.w(Log.getStackTraceString(e)); }

                getWIFIScanResult();
                app().dismissDialog();
            }
        }
    };

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                NetworkInfo network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(network == null) return;

                if(network.getState() == NetworkInfo.State.CONNECTED){
                    String ssid = app().wifi().getSSID();
                    // A null SSID becomes empty. Empty SSIDs were filtered out of the list, so an
                    // empty value never matches mWIFIAP.
                    if(ssid == null) ssid = "";

                    // This uses the same quoted-or-bare comparison as connetAP. A connection to
                    // any other network leaves the receiver registered and waiting.
                    if(ssid.equals("\""+mWIFIAP.SSID+"\"") || ssid.equals(mWIFIAP.SSID)){
                        MLog.i("CAM이 연결되어 있는 AP 접속 완료 SSID:"+ ssid);
                        unRegistAllReceivers(mConnectivityReceiver);

                        // The receiver is removed before posting, so repeated CONNECTED events
                        // schedule only one advance, which runs 5000 ms later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                app().dismissDialog();
                                ((IPCamRegistEzcam0Activity)getActivity()).setNextStep();
                            }
                        },5000);
                    }
                }
            }
        }
    };

    /**
     * Renders each scan result as a row with the SSID, a signal percentage and the capabilities
     * string. The row for the currently connected SSID is shown in bold.
     */
    public class WIFIAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        public WIFIAdapter(){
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A new row is inflated with its ViewHolder stored in the tag; a recycled row reuses
            // that holder instead of looking up its views again.
            if (view == null) {
                view = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, viewGroup, false);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
                holder.text = (TextView) view.findViewById(R.id.necon_regist_manual_4_select_wifi_text);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            ScanResult result = mScanResults.get(i);

            String ssid = result.SSID.toString();
            String encryption = result.capabilities;
            int percentage;

            // Maps the dBm level to 0–100%: -50 or stronger gives 100, -100 or weaker gives 0, and
            // levels in between give 2*(100+level). For example, -70 gives 60% and -99 gives 2%.
            if(result.level>-100){
                if(result.level >= -50) percentage = 100;
                else{
                    percentage = 2 * (100 + result.level);
                }

            } else{
                percentage = 0;
            }

            String signalLevel = " (" + percentage + "%)";

            // Html.fromHtml is applied only to the connected row so the bold tags render; the SSID
            // and capabilities are inserted into the markup unchanged.
            if(app().wifi().getSSID().equals("\""+ssid+"\"") || app().wifi().getSSID().equals(ssid)){
                holder.title.setText(Html.fromHtml("<b>" + ssid +"     " + signalLevel + "</b>"));
                holder.text.setText(Html.fromHtml("<b>" + encryption + "</b>"));
            } else{
                holder.title.setText(ssid + signalLevel);
                holder.text.setText(encryption);
            }

            return view;
        }

        private class ViewHolder {
            TextView title, text;
        }
    }

    /**
     * Context.unregisterReceiver throws when the receiver is not registered. The empty catch lets
     * cleanup call this unconditionally.
     */
    private void unRegistAllReceivers(BroadcastReceiver receiver){
        try { getActivity().unregisterReceiver(receiver); }
        catch (Exception e){ }
    }
}

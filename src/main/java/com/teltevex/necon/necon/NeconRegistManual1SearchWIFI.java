/*
 * Lists nearby 2.4 GHz access points and connects the phone to the one the user picks. The chosen
 * SSID, capabilities and password are stored on the hosting NeconRegistManual0Activity. A one-shot
 * scan receiver fills mScanResults, which WIFIAdapter shows with an extra last row for adding a
 * network by hand. A tap records mSelectedWiFiPosition, and openConnectDialog asks for the
 * password and starts the connection. After that, mWR watches connectivity broadcasts while
 * message 0 of NeconConnectHandler, due after 12 seconds, reopens the dialog if no matching
 * connection arrives first; a confirmed match moves the wizard to the next step.
 */
package com.teltevex.necon.necon;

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
import android.os.Message;
import android.text.Html;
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
import com.teltevex.necon.views.MDialogAddNetwork;
import com.teltevex.necon.views.MDialogEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NeconRegistManual1SearchWIFI extends AbstractFragment implements View.OnClickListener {

    /**
     * Carries the 12-second connect timeout as message 0; it is created on the main thread in
     * onCreateView, so its messages run there and may touch dialogs.
     */
    private NeconConnectHandler mNeconConnectHandler;
    private WIFIAdapter mAdapter;
    private ListView mListView;
    /**
     * Filtered scan list; its size is also the adapter position of the add-network row, so a
     * selected position equal to the size means manual entry.
     */
    private ArrayList<ScanResult> mScanResults;
    /**
     * Position of the tapped row, read later by both dialog callbacks and again whenever the
     * handler or mWR reopens the dialog.
     */
    private int mSelectedWiFiPosition;


    String result = "";

    Button btnScanStart, btnScanStop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.necon_regist_ap_3_search_necon, container, false);

        TextView title = (TextView)v.findViewById(R.id.necon_regist_ap_3_title);
        title.setText(getString(R.string.connect_to_your_wifi));

        // -- 1. WIFI 목록을 가져오기
        mScanResults = new ArrayList<ScanResult>();

        // WIFIAdapter takes its inflater from getActivity, so it is built here while the fragment
        // is attached.
        mAdapter = new WIFIAdapter();
        mListView = (ListView)v.findViewById(R.id.necon_regist_ap_3_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedWiFiPosition = position;
                openConnectDialog();
            }
        });

        ((Button)v.findViewById(R.id.necon_regist_ap_3_cancel)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.necon_regist_ap_3_referesh)).setOnClickListener(this);

        mNeconConnectHandler = new NeconConnectHandler(this);

        // -- 1. WIFI 스캔 시작
        startScan();

        return v;
    }


    /**
     * Cancels any pending timeout and closes an open dialog first, so a reopen from the handler or
     * mWR does not stack dialogs. Both OK paths store the values on the activity, remove any saved
     * configuration for that SSID, register mWR, request the connection, show progress and restart
     * the 12-second timeout.
     */
    private void openConnectDialog() {
        mNeconConnectHandler.removeMessages(0);
        app().dismissDialog();
        // Example: with 3 results, rows 0–2 are networks and row 3 is the add-network row, so
        // position 3 equals size 3 and the manual dialog opens.
        if(mScanResults.size() == mSelectedWiFiPosition){
            String title = getString(R.string.add_network);

            MDialogAddNetwork addNetworkDialog = new MDialogAddNetwork(getActivity());
            addNetworkDialog.setTitle(title)
            .setOnAddNetworkOk(new MDialogAddNetwork.IMDialogAddNetworkListener() {
                @Override
                public void onAddNetworkOk(String ssid, String capabilities, String password) {
                    ((NeconRegistManual0Activity)getActivity()).setRouterSSID(ssid);
                    ((NeconRegistManual0Activity)getActivity()).setRouterCapabilities(capabilities);
                    ((NeconRegistManual0Activity)getActivity()).setRouterPW(password);

                    // -- 기존 등록 정보 삭제 2. 유저가 선택한 공유기 연결
                    app().wifi().removeSpecificWifi(ssid);
                    // mWR is registered before the connect request so the connectivity broadcast
                    // for the new connection is not missed.
                    registMyReceiver(mWR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    // -- 선택한 무선 공유기에 연결
                    app().wifi().connectSelectWifi(ssid, capabilities, password);

                    app().showProgressDialog(getActivity(), null, true);
                    mNeconConnectHandler.removeMessages(0);
                    // If mWR does not see the chosen network within 12 seconds, handleMessage
                    // calls openConnectDialog so the user can try again.
                    mNeconConnectHandler.sendEmptyMessageDelayed(0, 12000);

                }
            }).show();

        }
        else {
            String SSID = mScanResults.get(mSelectedWiFiPosition).SSID;
            String description = getString(R.string.input_wifi_password);

            MDialogEditText passwordDialog = new MDialogEditText(getActivity());
            passwordDialog.setTitle(SSID)
            .setDescription(description)
            .setOnClickOk(new MDialogEditText.IMDialogEditTextListener() {
                @Override
                public void onClickOk(String password) {
                    String ssid = mScanResults.get(mSelectedWiFiPosition).SSID;
                    // SSID and capabilities come from the scan entry, so the user only types the
                    // password here.
                    String capabilities = mScanResults.get(mSelectedWiFiPosition).capabilities;
                    ((NeconRegistManual0Activity)getActivity()).setRouterSSID(ssid);
                    ((NeconRegistManual0Activity)getActivity()).setRouterCapabilities(capabilities);
                    ((NeconRegistManual0Activity)getActivity()).setRouterPW(password);

                    // -- 기존 등록 정보 삭제 2. 유저가 선택한 공유기 연결
                    app().wifi().removeSpecificWifi(ssid);
                    registMyReceiver(mWR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    // -- 선택한 무선 공유기에 연결
                    app().wifi().connectSelectWifi(ssid, capabilities, password);

                    app().showProgressDialog(getActivity(), null, true);
                    mNeconConnectHandler.removeMessages(0);
                    mNeconConnectHandler.sendEmptyMessageDelayed(0, 12000);

                }
            }).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both receivers are registered on the activity, so they are dropped when the page pauses;
        // unregistering one that is not registered is ignored.
        unRegistMyReceiver(mScanReceiver);
        unRegistMyReceiver(mWR);
    }

    @Override
    public void onDestroy() {
        // Drops a pending timeout so it cannot reopen the dialog after the page is destroyed.
        if (mNeconConnectHandler != null) mNeconConnectHandler.removeMessages(0);
        super.onDestroy();
    }

    // -- WIFI 스캔
    public void startScan() {
        MLog.i("1. START WIFI SCAN");
        mAdapter.notifyDataSetChanged();
        // The progress dialog stays up until updateWIFIList dismisses it when results arrive.
        app().showProgressDialog(getActivity(), null, true);
        // Unregistering first keeps a repeated refresh from registering mScanReceiver twice, and
        // registering before startScan keeps the result broadcast from being missed.
        unRegistMyReceiver(mScanReceiver);
        getActivity().registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app().wifi().startScan();
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                MLog.i("2. WIFI AP 스캔 완료");
                // One-shot: later scan broadcasts do not touch the list until the user refreshes
                // again.
                unRegistMyReceiver(mScanReceiver);
                // -- 주변 WIFI 목록을 갱신한다.
                updateWIFIList();
            }
        }
    };

    public void updateWIFIList() {
        mScanResults.clear();
        // Replaces the list object; the adapter reads the mScanResults field on every call, so it
        // sees the new list.
        mScanResults = new ArrayList<ScanResult>(app().wifi().getScanResult());
        int i = 0;
        // The index advances only when an entry is kept, because remove(i) shifts the next entry
        // into slot i; e.g. in [A, blank, B] the blank at 1 is removed and B is then checked at
        // index 1.
        while(i < mScanResults.size()) {
            ScanResult scanResult = mScanResults.get(i);
            String ssid = scanResult.SSID;

            // Keeps entries between 2300 and 2600 MHz, the 2.4 GHz band (2412 kept, 5180 dropped),
            // and drops empty SSIDs, SSIDs made of just two quote characters, and any containing
            // "NECON_0".
            if(scanResult.frequency > 2600 || scanResult.frequency < 2300 || ssid.equals("\"\"") || ssid.isEmpty() || ssid.contains("NECON_0")){
                mScanResults.remove(i);
            }
            else {
                i++;
            }
        }

        mAdapter.notifyDataSetChanged();
        // Closes the progress dialog opened by startScan.
        app().dismissDialog();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // Cancel returns the wizard one step; refresh starts a new scan.
            case R.id.necon_regist_ap_3_cancel: {
                ((NeconRegistManual0Activity)getActivity()).setPrevStep();
            }
            break;
            case R.id.necon_regist_ap_3_referesh: {
                startScan();
            }
            break;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only while the view is shown: when the user pages away, both receivers stop and the
        // progress dialog is closed so it does not stay over the next page.
        if(isVisible()) {
            if(!isVisibleToUser) {
                unRegistMyReceiver(mScanReceiver);
                unRegistMyReceiver(mWR);
                app().dismissDialog();
            }
        }
    }


    private void registMyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        getActivity().registerReceiver(receiver, filter);
    }


    private void unRegistMyReceiver(BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws for a receiver that is not registered; the exception is
            // swallowed so this can be called at any time.
            getActivity().unregisterReceiver(receiver);
        }
        catch(Exception e) {
        }
    }

    private BroadcastReceiver mWR = new BroadcastReceiver() {
        public void onReceive(Context c, Intent intent) {
            // The replayed sticky broadcast delivered at registration describes the state before
            // the connect request, so it is ignored.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || isInitialStickyBroadcast())
                return;

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Only a CONNECTED state with a non-empty SSID counts; disconnects and intermediate
            // states are skipped while the timeout keeps running.
            if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED){
                return;
            }

            if (app().wifi().getSSID() == null || !networkInfo.isConnected()) // -- 와이파이 연결시
            {
                return;
            }

            String ssid = app().wifi().getSSID();
            if(ssid.isEmpty()){
                return;
            }

            // A connection arrived, so the 12-second timeout is cancelled before the SSIDs are
            // compared.
            mNeconConnectHandler.removeMessages(0);

            String selectionedSsid = ((NeconRegistManual0Activity)getActivity()).getRouterSSID();

            MLog.i("유저 선택" + selectionedSsid, "현재:"+ssid);

            // The SSID may be reported with or without surrounding quotes, so both forms are
            // accepted; e.g. a selection of Home matches Home or "Home".
            if(!ssid.equals(selectionedSsid) && !ssid.equals("\""+selectionedSsid+"\"")){
                MLog.i("4-1. 유저가 선택 안한 공유기 접속");
                app().dismissDialog();
                // Connected to a different network, so the dialog reopens for another attempt.
                openConnectDialog();
            }
            else {
                MLog.i("4. 유저가 선택한 AP에 접속");
                // The SSID is checked again after 5 seconds, and the wizard advances only if it
                // still matches the selection. Otherwise the connect dialog is reopened. It is a
                // message 0 of the page's handler, so leaving the page or a new pick drops it.
                mNeconConnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            app().dismissDialog();
                            // -- 와이파이 연결됨
                            String ssid = app().wifi().getSSID();
                            String selectionedSsid = ((NeconRegistManual0Activity)getActivity()).getRouterSSID();

                            if(!ssid.equals(selectionedSsid)&& !ssid.equals("\""+selectionedSsid+"\"")){
                                openConnectDialog();
                            }
                            else {
                                ((NeconRegistManual0Activity)getActivity()).setNextStep();
                            }
                        }
                }, 5*1000);

                // Stops listening once the selected network is reached; the delayed recheck alone
                // decides the next step.
                unRegistMyReceiver(mWR);
            }
        }
    };


    /**
     * Holds the fragment weakly so a pending message does not keep a destroyed fragment alive; if
     * it has been collected the message is ignored. Any message without a Runnable reopens the
     * connect dialog.
     */
    private static class NeconConnectHandler extends Handler {

        private final WeakReference<NeconRegistManual1SearchWIFI> mSelf;

        public NeconConnectHandler(NeconRegistManual1SearchWIFI self) {
            mSelf = new WeakReference<NeconRegistManual1SearchWIFI>(self);
        }
        @Override
        public void handleMessage(Message msg) {
            NeconRegistManual1SearchWIFI self = mSelf.get();
            if(self != null)
            {
                self.openConnectDialog();
            }
        }
    }


    /**
     * Shows mScanResults followed by one add-network row.
     */
    public class WIFIAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public WIFIAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            // The extra row means an empty scan still shows the add-network entry.
            return mScanResults.size()+1;
        }

        @Override
        public Object getItem(int position) {

            // The last position returns a String instead of a ScanResult; getView tells the rows
            // apart by this type.
            if(position == getCount()-1){
                return getString(R.string.add_network);
            }

            return mScanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView title, text;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.necon_regist_ap_3_select_wifi_row, parent, false);

                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_title);
                holder.text = (TextView)convertView.findViewById(R.id.necon_regist_manual_4_select_wifi_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            int level = 0;

            String ssid;
            String security;

            ScanResult item;
            try
            {
                // For the last row this cast throws ClassCastException, and the catch fills in the
                // add-network texts and returns early.
                item = (ScanResult)getItem(position);
            }
            catch(Exception e)
            {
                // -- 마지막 행은 네트워크 추가 항목
                try {
                    String addItem = (String)getItem(position);

                    holder.title.setText(addItem);
                    holder.text.setText(getString(R.string.add_network_desc));
                }
                catch(Exception e2){

                }
                return convertView;
            }

            // -- 우선 wifi의 이름과 security(TKIP? 등등) 등을 가지고 옵니다.
            ssid = item.SSID.toString();
            security = item.capabilities;

            // -- Wifi 세기를 RSSI 값을 받아 해당 와이파이의 계략적인 퍼센트?를 구한다.
            int rssi = item.level;
            // Maps RSSI in dBm linearly to a percentage between -100 (0%) and -50 (100%); e.g. -70
            // gives 2 * 30 = 60%.
            if (rssi <= -100) {
                level = 0;
            } else if (rssi >= -50) {
                level = 100;
            } else {
                level = 2 * (rssi + 100);
            }

            String percInfo = " (" + level + "%)";

            // The network the phone is on now, matched with or without quotes, is drawn in bold.
            if(!app().wifi().getSSID().equals("\""+ssid+"\"") && !app().wifi().getSSID().equals(ssid)){
                holder.title.setText(ssid + percInfo);
                holder.text.setText(security);
            }
            else {
                holder.title.setText(Html.fromHtml("<b>" + ssid + "     " + percInfo + "</b>"));
                holder.text.setText(Html.fromHtml("<b>" + security + "</b>"));
            }

            return convertView;
        }
    }
}

/*
 * Lists the devices found on the current Wi-Fi network and registers the one the user taps. When
 * the page becomes visible, registerAndStart installs the receiver, resets the reconnect counter
 * and starts a NeconFinder, whose callbacks fill the parallel mIPs/mMACs lists and then refresh
 * the list. A tap opens a socket to the chosen IP on port 7001. The ACTION_CONNECTED broadcast
 * then either sends the router-connect message or retries. The ACTION_WIFI_CONNECT reply code
 * decides whether the host activity moves to its next step. Hiding the page or a connectivity
 * change cancels the search.
 */
package com.teltevex.necon.necon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;

public class NeconRegistWPS3Finding extends AbstractFragment
        implements View.OnClickListener, NeconFinder.INeconFinder {

    /**
     * Retry limit, compared with a post-increment against the counter that registerAndStart
     * zeroes. Failures with an old count of 0 through 10 retry, so the twelfth failure in a row
     * (old count 11) ends with the connect_fail toast. Tapping a different row does not reset the
     * count.
     */
    private final int NECON_SOCKET_CONNECT_COUNT = 10;

    private NeconAdapter mAdapter;
    private ListView mList;
    private int mNeconSocketConnectCount;
    /**
     * IP of the tapped row, reused by every reconnect attempt made in the receiver.
     */
    private String mNeconIP;

    /**
     * Each neconFind call appends one entry to both lists, so index i in mIPs and mMACs belongs to
     * the same device. The adapter shows the MAC, and a tap uses the IP at the same position.
     */
    private ArrayList<String> mIPs = null;
    private ArrayList<String> mMACs = null;
    /**
     * Non-null only while a search runs; cancelTasks and the finish and error callbacks clear it.
     */
    private NeconFinder mNeconFinder = null;

    public NeconRegistWPS3Finding() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lists and adapter are created before any view, so onCreateView can bind the adapter
        // and the adapter can read the lists from the start.
        mAdapter = new NeconAdapter();
        mIPs = new ArrayList<String>();
        mMACs = new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.necon_regist_wps_3_select_necon, container, false);

        mList = (ListView) v.findViewById(R.id.necon_regist_wps_3_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // which is the row position, so it indexes mIPs directly. The progress dialog
                // stays up until the handling of the connect broadcast dismisses it or shows the
                // next one.
                mNeconIP = mIPs.get(which);
                MLog.d("add new necon", mNeconIP);
                app().showProgressDialog(getActivity(), null, false);

                //1.Necon Wifi(DHCP)에서 Necon 소켓 연결(7001)
                app().connectNecon(mNeconIP, 7001);
            }
        });

        Button refresh = (Button) v.findViewById(R.id.necon_regist_wps_3_referesh);
        refresh.setOnClickListener(this);

        Button cancel = (Button) v.findViewById(R.id.necon_regist_wps_3_cancel);
        cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        try {
            // The receiver is registered only while the page is visible, so unregistering here can
            // throw when it is not; the exception is logged and ignored. It is kept through a pause,
            // so an answer that comes while the app is in the background is still handled.
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Refresh restarts the search from empty lists without touching the receiver or the
        // reconnect counter.
        if (id == R.id.necon_regist_wps_3_referesh) {
            startDiscovering();
        } else if (id == R.id.necon_regist_wps_3_cancel) {
            ((NeconRegistWPS0Activity) getActivity()).setPrevStep();
        }

    }

    /**
     * Handles the three actions that registerAndStart registers: connectivity changes, the socket
     * connect result, and the device's reply to the router-connect message.
     */
    private BroadcastReceiver mReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    // Registering for this sticky action delivers the last connectivity broadcast
                    // at once. isInitialStickyBroadcast skips that copy, so registering does not
                    // cancel the search that starts right after it.
                    if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && !isInitialStickyBroadcast()) {

                        // 작업 취소.
                        cancelTasks();

                    } else if (action.equals("com.teltevex.necon.ACTION_CONNECTED")) {

                        MLog.d("Connected!!!!!!!!!!!!!");

                        Bundle bundle = intent.getExtras();
                        // getBoolean gives false when the extra is absent, which takes the retry
                        // path.
                        boolean result = bundle.getBoolean("CONNECT_RESULT");

                        if (result == true) {

                            // The buyer_code string resource goes through Utils.decToHex before it
                            // is put in the wifiConnect message. A progress dialog is shown again,
                            // and the ACTION_WIFI_CONNECT branch dismisses it.
                            String buyerCode = Utils.decToHex(getString(R.string.buyer_code));
                            MLog.i("hex buyer Code : " + buyerCode);

                            app().showProgressDialog(getActivity(), null, false);
                            //3.라우터 연결 메시지 전송
                            app().send(app().neconJNI().wifiConnect("", "", mUID, buyerCode));
                        } else {
                            MLog.i("네콘 소켓 연결 실패");
                            // The comparison uses the count before the increment; see
                            // NECON_SOCKET_CONNECT_COUNT for the trace. Returning leaves the
                            // dialog dismissed and no further attempt queued.
                            if (mNeconSocketConnectCount++ > NECON_SOCKET_CONNECT_COUNT) {
                                app().dismissDialog();
                                app().showToast(getActivity(), R.string.connect_fail);
                                return;
                            } else {
                                MLog.i("연결 재시도" + mNeconSocketConnectCount);
                                try {
                                    // Waits half a second inside onReceive before the next
                                    // attempt; an interrupt only cuts the wait short.
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }

                                //1.Necon Wifi(DHCP)에서 Necon 소켓 연결(7001)
                                app().connectNecon(mNeconIP, 7001);
                            }
                        }
                    }
                    // WIFI_CONNECT receive
                    else if (action.equals("com.teltevex.necon.ACTION_WIFI_CONNECT")) {
                        // Every reply code first clears the progress dialog shown after the socket
                        // connected.
                        app().dismissDialog();

                        // 00 (정상 등록)
                        // 06 (이미 등록된 제품)
                        // 07 (장치 구성 정보가 일치하지 않습니다.)
                        Bundle bundle = intent.getExtras();
                        String code = bundle.getString("WIFI_CONNECT");
                        // Only "00" advances: a progress dialog is shown for 1000 * 5 = 5000 ms,
                        // and its dismiss callback calls setNextStep on the host activity. Every
                        // other code leaves the page and receiver in place, so another row can be
                        // tapped.
                        if (code.equals("00")) {
                            //Next Step
                            final String msg = getString(R.string.wait_for_necon_install);
                            app().showProgressDialog(
                                    getActivity(),
                                    msg,
                                    1000 * 5,
                                    new ApplicationClass.IProgressListener() {
                                        @Override
                                        public void onDismissDialog() {
                                            ((NeconRegistWPS0Activity) getActivity()).setNextStep();
                                        }
                                    });
                        } else if (code.equals("06")) {
                            app().showAlert(getActivity(), R.string.alert,
                                    R.string.the_product_is_already_registered);
                        } else if (code.equals("07")) {
                            app()
                                    .showAlert(
                                            getActivity(), R.string.alert, R.string.sensor_pairing_miss_match);
                        } else {
                            // Any other code, unknown ones included, is logged and shown verbatim
                            // in the alert.
                            MLog.e("ERROR:" + code);
                            app()
                                    .showAlert(
                                            getActivity(),
                                            R.string.alert,
                                            "ERROR_CODE : (" + code + ")");
                        }

                    }
                }
            };

    /**
     * Leaves the lists alone, so devices already found stay listed.
     */
    private void cancelTasks() {
        // 검색 취소.
        if (mNeconFinder != null) mNeconFinder.cancel();
        mNeconFinder = null;
    }

    /**
     * Runs each time the page becomes visible. The receiver is registered before the search
     * starts, so connectivity changes and connect replies during this visit are caught.
     */
    private void registerAndStart() {
        // Receiver 설치.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.teltevex.necon.ACTION_WIFI_CONNECT");
        filter.addAction("com.teltevex.necon.ACTION_CONNECTED");
        getActivity().registerReceiver(mReceiver, filter);

        // 네콘 소켓 접속 시도 횟수.
        mNeconSocketConnectCount = 0;

        // 네콘 찾기.
        startDiscovering();
    }

    /**
     * Counterpart of registerAndStart for when the page is hidden. Unregistering a receiver that
     * is not registered throws IllegalArgumentException, which is ignored here.
     */
    private void unregisterAndCancel() {
        // 작업 취소.
        cancelTasks();

        // Receiver 해제.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    // 네콘 찾기.
    @Override
    public void neconFind(String ip, String mac) {

        MLog.i("found necon:" + ip, mac);
        // Only appends; the ListView is refreshed once, in neconFindFinish or neconFindError.
        mIPs.add(ip);
        mMACs.add(mac);
    }

    @Override
    public void neconFindFinish() {

        // Adapter and dialog changes are posted to the UI thread. Clearing mNeconFinder marks the
        // search as ended. A page already taken off its activity has nowhere to post them.
        Activity activity = getActivity();
        if (activity == null) return;
        activity
                .runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                mNeconFinder = null;
                                mAdapter.notifyDataSetChanged();

                                app().dismissDialog();

                                // A search that found nothing shows the necon_regist_find_necon
                                // alert over the empty list.
                                if (mIPs.size() == 0) {
                                    app()
                                            .showAlert(
                                                    getActivity(), R.string.alert, R.string.necon_regist_find_necon);
                                }
                            }
                        });
    }

    @Override
    public void neconFindError() {

        // Handled the same way as neconFindFinish, so an error still shows whatever devices were
        // found before it.
        Activity activity = getActivity();
        if (activity == null) return;
        activity
                .runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                mNeconFinder = null;
                                mAdapter.notifyDataSetChanged();

                                app().dismissDialog();

                                if (mIPs.size() == 0) {
                                    app()
                                            .showAlert(
                                                    getActivity(), R.string.alert, R.string.necon_regist_find_necon);
                                }
                            }
                        });
    }

    public void startDiscovering() {
        // Both lists are cleared before the new finder starts, so they stay aligned with the new
        // search.
        mIPs.clear();
        mMACs.clear();

        // The finder reports back through this fragment's INeconFinder methods.
        mNeconFinder = new NeconFinder(app().wifi().getWIFIManager(), this);
        mNeconFinder.start();

        app().showProgressDialog(getActivity(), null, false);
    }

    /**
     * The count and items come from mIPs, but each row's text is built from the MAC at the same
     * index.
     */
    public class NeconAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public NeconAdapter() {

            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return mIPs.size();
        }

        @Override
        public Object getItem(int position) {
            return mIPs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is
            // null.
            if (convertView == null) {
                convertView =
                        mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, parent, false);

                // Creates a ViewHolder and stores a reference to the child view
                // we want to bind data to.
                holder = new ViewHolder();
                holder.textView =
                        (TextView) convertView.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Every row gets the same station-off icon on its left side.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(
                    Utils.getDrawable(getActivity(), R.drawable.gnb_icon_station_off),
                    null,
                    null,
                    null);

            // When the buyer_code resource is "12", the label uses necon_ssid_prefix_haan,
            // otherwise necon_ssid_prefix. Either prefix is followed directly by the device MAC.
            if ("12".equals(getString(R.string.buyer_code))) {
                holder.textView.setText(getString(R.string.necon_ssid_prefix_haan) + mMACs.get(position));
            } else {
                holder.textView.setText(getString(R.string.necon_ssid_prefix) + mMACs.get(position));
            }

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false until the fragment is added and its view shown, so a hint that
        // arrives before then neither registers nor cancels anything.
        if (isVisible()) {
            if (isVisibleToUser) {
                registerAndStart();
            } else {
                unregisterAndCancel();
            }
        }
    }
}

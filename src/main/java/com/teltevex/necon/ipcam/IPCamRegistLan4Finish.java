/*
 * Final page of LAN camera registration. When the previous page ended with install result 4, it
 * has the controller device open port forwarding for the camera, then saves the resulting ports to
 * the server. initView registers a receiver for connect and forwarding broadcasts and calls
 * startNeconPortFowarding, which checks that the phone shares a router with the device, either by
 * BSSID or through MacFinder. SendNeconPortFowardingData connects first if needed, then sends the
 * camera IP as hex under a five-minute progress popup. On code 00 the reply's hex ports go to
 * set_ipcam_port.php. The receiver is unregistered on hide and in onDestroy.
 */
package com.teltevex.necon.ipcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MacFinder;
import com.teltevex.necon.util.ProgressPopup;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//완료 페이지입니다.
public class IPCamRegistLan4Finish extends AbstractFragment implements View.OnClickListener{

    private TextView mText;
    private ProgressPopup mProgressPopup;

    public static final int IPCAM_UPNP_ON = 1;
    public static final int IPCAM_UPNP_OFF = 0;

    /**
     * Set when a send had to wait for a connection; the ACTION_CONNECTED branch sends once and
     * clears it, so later connect broadcasts do not resend.
     */
    private boolean mDoStartPortFowarding;
    private MDialog mRetryDialog;

    private BroadcastReceiver mRcv = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals("com.teltevex.necon.ACTION_CONNECTED")) {
                if (mDoStartPortFowarding) {
                    SendNeconPortFowardingData();
                    mDoStartPortFowarding = false;
                }
            }
            else if (action.equals("com.teltevex.necon.ACTION_NECONCAM_PORTFOWARDING")) {

                // The reply ends the wait; the popup listener is removed before stop, which
                // detaches its timeout callback from a request that has already been answered.
                mProgressPopup.removeListener();
                mProgressPopup.stop();

                String result = intent.getExtras().getString("RESULT");
                String http = intent.getExtras().getString("NECONCAM_PORT_HTTP");
                String rtsp = intent.getExtras().getString("NECONCAM_PORT_RTSP");
                String audio = intent.getExtras().getString("NECONCAM_PORT_AUDIO");
                // Code 00 carries three hex port strings, e.g. "1F90" parses to 8080. Code 10 only
                // shows a failure toast with no retry. Any other code offers a retry.
                if (result.equals("00")) {
                    int port_http = Integer.parseInt(http,16);
                    int port_rtsp = Integer.parseInt(rtsp,16);
                    int port_audio = Integer.parseInt(audio,16);
                    setNeconCamPort(port_http,port_rtsp,port_audio);
                }
                else if (result.equals("10")) {
                    app().showToast(getActivity(), "포트포워딩을 실패 하였습니다. 로컬에서만 사용이 가능합니다.");

                } else {
                    reTryPopup();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View         v    = null;

        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.ipcam_regist_lan_4_finish, container, false);

        mText = (TextView)v.findViewById(R.id.ipcam_regist_lan_4_finish_text);
        ((Button)v.findViewById(R.id.ipcam_regist_lan_4_finish_next)).setOnClickListener(this);

        //포트포워딩작업을 진행할려는 상태값
        mDoStartPortFowarding = false;

        return v;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.ipcam_regist_lan_4_finish_next)
        {
            ((IPCamRegistLan0Activity) getActivity()).completeStep();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only acts once the view is visible. Unregistering is guarded because the receiver is
        // registered only for result 4, and Android throws IllegalArgumentException for a receiver
        // that is not registered.
        if (isVisible()) {
            if (!isVisibleToUser) {
                try {
                    getActivity().unregisterReceiver(mRcv);
                } catch (IllegalArgumentException e)
                {
                    MLog.e(e);
                }
            }
            else
            {
                initView();
            }
        }
    }

    private void initView()
    {
        // Forwarding starts only when set_ipcam.php returned 4 on the previous page; for other
        // results the page just shows its layout.
        String result = ((IPCamRegistLan0Activity)getActivity()).getNeconCamInstallResult();

        if (result!=null && result.equals("4")) {

            IntentFilter filter = new IntentFilter("com.teltevex.necon.ACTION_CONNECTED");
            filter.addAction("com.teltevex.necon.ACTION_NECONCAM_PORTFOWARDING");
            // Registered before starting, so the connect and reply broadcasts are not missed.
            getActivity().registerReceiver(mRcv, filter);

            startNeconPortFowarding();
        }
    }

    private void startNeconPortFowarding()
    {
        if (app().wifi().isWIFIConnected()) {

            final NECON necon = app().neconManager().get(mUID, mSID);
            {
                // The BSSID is normalised to uppercase hex without colons, e.g. aa:bb:cc:dd:ee:ff
                // becomes AABBCCDDEEFF, to match the router MAC stored for the device.
                String bssid = app().wifi().getBSSID().replace(":", "").toUpperCase(Locale.US);

                if (bssid.equals(necon.getRouterMAC())) {
                    MLog.i("현재 네콘과 같은 공유기");
                    SendNeconPortFowardingData();

                } else //같은 네트위크 다른 스위치 공유기
                {
                    // On a different access point, MacFinder looks up the device's MAC at its
                    // internal IP on port 7001. Removing colons, uppercasing and dropping the
                    // first four characters leaves eight hex digits: 00:11:AA:BB:CC:DD gives
                    // AABBCCDD, which must equal the first eight characters of the SID.
                    MacFinder m = new MacFinder(necon.getInternalIP(), 7001,

                            new MacFinder.MacDiscoverListener() {
                                @Override
                                public void onGetMacAddress(String mac) {
                                    String deviceMAC = mac.replace(":", "").toUpperCase(Locale.US).substring(4);

                                    if (deviceMAC.equals(necon.getSID().substring(0, 8))) {
                                        MLog.i("같은 네트워크 다른 스위치 공유기");
                                        SendNeconPortFowardingData();
                                    } else {
                                        app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc1);
                                    }
                                }
                            });
                    m.execute();
                }
            }
        }
        else
        {
            app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc2);
        }
    }


    private void SendNeconPortFowardingData() {

        // Without a connection the send is deferred: the flag is set and connectNecon starts, and
        // the receiver's ACTION_CONNECTED branch calls back in here.
        if (app().isConnected() == false) {
            mDoStartPortFowarding = true;
            app().connectNecon(getActivity());
        }
        else {
            String msg = getString(R.string.neconcam_necon_port_fowarding_desc3);

            // 5 * 60 * 1000 = 300000 ms, a five-minute wait; onComplete is the timeout path and
            // only shows a toast.
            mProgressPopup = new ProgressPopup(getActivity(), msg, 5 * 60 * 1000, new ProgressPopup.IProgressPopup() {
                @Override
                public void onComplete() {
                    app().showToast(getActivity(), R.string.neconcam_necon_port_fowarding_desc4);
                }
            });
            mProgressPopup.execute();


            //IPCAM의 DEC IP를 HEX로 바꾸어 마지막 8개 자릿수를 보낸다. (ex CO A8 00 72)
            String ip = ((IPCamRegistLan0Activity)getActivity()).getNeconCamInternalIP();
            MLog.d("ip:" + ip);

            String[] ipArray = ip.split("\\.");
            MLog.d("ipArrayLength:" + ipArray.length);
            String res0 = decToHex(Integer.valueOf(ipArray[0]));
            String res1 = decToHex(Integer.valueOf(ipArray[1]));
            String res2 = decToHex(Integer.valueOf(ipArray[2]));
            String res3 = decToHex(Integer.valueOf(ipArray[3]));

            MLog.d(res0+"."+res1+"."+res2+"."+res3);

            app().send(app().neconJNI().neconCamPortFowarding(res0 + res1 + res2 + res3));
        }
    }

    /**
     * %02X pads to two uppercase digits so each octet has a fixed width: 5 gives 05, 255 gives FF.
     */
    public static String decToHex(int value) {
        return String.format(Locale.US, "%02X", value);
    }

    /**
     * Retry simply calls SendNeconPortFowardingData again, which reconnects first if needed; the
     * dialog is kept in a field so onDestroy can dismiss it.
     */
    private void reTryPopup() {
        String		title = getString(R.string.fail_portforwarding);
        String		desc= getString(R.string.will_you_retry);

        mRetryDialog = new MDialog(getActivity());
        mRetryDialog.setTitle(title).setDescription(desc).setOnClickOk(new MDialog.IMDialogListener() {
            @Override
            public void onClickOk() {
                SendNeconPortFowardingData();
            }
        }).show();
    }

    @Override
    public void onDestroy()
    {
        // Dismissed here so the dialog does not outlive the fragment; the unregister is guarded
        // for the same reason as in setUserVisibleHint.
        if (mRetryDialog != null)
            mRetryDialog.dismiss();
        try {
            getActivity().unregisterReceiver(mRcv);
        } catch (IllegalArgumentException e)
        {
            MLog.e(e);
        }
        super.onDestroy();
    }

    /**
     * Saves the forwarded ports, in decimal as parsed from hex, to the server. Code 0 toasts
     * completion, and codes 1 and 2 replace the page text. The dialog closes for every reply that
     * parses as JSON.
     */
    private void setNeconCamPort(final int port_http,final int port_rtsp,final int port_audio)
    {
        app().showProgressDialog(getActivity(), null, true);

        String url = app().serverURL() + "set_ipcam_port.php";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) //성공
            {
                MLog.i("set_ipcam_port.php:" + response);

                try
                {
                    //json 파싱
                    JSONObject jObj = null;
                    jObj = new JSONObject(response.toString());

                    String rcode    = jObj.getString("rcode");
                    if (rcode.equals("0"))
                    {
                        // 정상적으로 Port 정보 update 된 상태.
                        app().showToast(getActivity(), R.string.neconcam_regist_complete);
                    }
                    else if (rcode.equals("1"))
                    {
                        //Not Found
                        mText.setText(R.string.the_camera_is_not_registered);
                    }
                    else if (rcode.equals("2"))
                    {
                        mText.setText(R.string.error_has_occurred_desc);
                    }

                    app().dismissDialog();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    app().showToast(getActivity(), R.string.failed_to_connect_to_server);
                    app().dismissDialog();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) //실패
            {
                app().dismissDialog();
                app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
            }
        })
        {
            /**
             * Passing the encrypted request parameters
             *
             * */
            @Override
            protected Map<String, String> getParams()
            {

                // Both values come from the host activity, where the previous page stored them;
                // the ID is set there only for result 4, the only case that reaches this request.
                String ip_cam_id = ((IPCamRegistLan0Activity)getActivity()).getNeconCamID();
                String ip_camip = ((IPCamRegistLan0Activity)getActivity()).getNeconCamInternalIP();

                String params = String.format(Locale.US,"uid=%s&sid=%s&ipcam_id=%s&internal_ip=%s&port=%d&rtsp_port=%d&audio_port=%d",
                                mUID, mSID,ip_cam_id,ip_camip,port_http,port_rtsp,port_audio);
                MLog.i("set_ipcam_port.php/"+params);

                Map<String,String> paramsEncyped = new HashMap<String, String>();
                paramsEncyped.put("p", Utils.encrypt(params, app().encryptKey()));

                return paramsEncyped;
            }
        };
        app().addToRequestQueue(strReq, "set_ipcam_port.php");
    }


}

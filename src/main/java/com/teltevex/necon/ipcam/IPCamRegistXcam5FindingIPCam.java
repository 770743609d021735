/*
 * Fragment that scans the local Wi-Fi for cameras, lists what it finds and registers the camera
 * the user taps with the server and then on the camera itself. IPCamFinder reports results through
 * the INeconCamFinder callbacks, which append to two parallel lists shown by NeconAdapter. A tap
 * sends set_ipcam.php; a success code stores the camera's connect credentials, saves a preset and
 * sends a UPnP request to the camera. In auto mode a good UPnP reply advances the host activity's
 * step; in manual mode setStaticIP reboots the camera first. Every step casts getActivity() to
 * IPCamRegistXcam0Activity, so this fragment only works inside that activity.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.conn.VolleyQue;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IP CAM LAN 설정 02. - NECON검색
 */
public final class IPCamRegistXcam5FindingIPCam extends AbstractFragment implements View.OnClickListener, IPCamFinder.INeconCamFinder
{
    /** IPCam Adapter */
    private NeconAdapter mAdapter;
    /** IPCam Listview */
    private ListView mList;
    /** IPCam IP */
    private ArrayList<String> mIPCamsIP = null;
    /** IPCam ID */
    private ArrayList<String> mIPCamsID = null;
    /** Select IPCam Number */
    private int mSelectedIPCamPosition;
    /** IPCam connect ID and password */
    private String mCamID, mCamPW;

    /**
     * Current scan; null when no scan is running, and replaced on each startDiscovering call.
     */
    private IPCamFinder mIPCamFinder;

    @Override
    public void onPause()
    {
        // Drops queued requests tagged "set_ipcam.php" so their callbacks do not reach a paused
        // fragment; the preset and UPnP requests use other tags and are not touched here.
        app().cancelPendingRequests("set_ipcam.php");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Stops a running scan so the finder stops calling back into a destroyed fragment.
        cancelTasks();
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ipcam_regist_lan_3_finding, container, false);

        ((Button) rootView.findViewById(R.id.ipcam_regist_lan_3_finding_referesh)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.ipcam_regist_lan_3_finding_cancel)).setOnClickListener(this);

        // mIPCamsIP and mIPCamsID are parallel lists: index i in both belongs to one camera, so
        // every add and clear must touch both to keep them in step.
        mIPCamsIP = new ArrayList<>();
        mIPCamsID = new ArrayList<>();

        mAdapter = new NeconAdapter();
        mList = (ListView) rootView.findViewById(R.id.ipcam_regist_lan_3_finding_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored because setUPNP and setStaticIP later read the camera IP from this
                // position, after the server replies.
                mSelectedIPCamPosition = position;
                // Only auto mode hands the LAN IP to the activity; manual mode uses the external
                // ports the activity already holds.
                if(autoModeCheck()) {
                    ((IPCamRegistXcam0Activity) getActivity()).setNeconCamInternalIP(mIPCamsIP.get(position));
                }

                // Registration goes by the camera ID; the IP at the same index is used later for
                // the direct camera calls.
                setIPCam(mIPCamsID.get(position));
            }
        });
        ((Button) rootView.findViewById(R.id.ipcam_regist_lan_3_noti)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows an image explaining where to find the camera ID, so the user can match
                // list rows to a device.
                new MDialogImage(getActivity())
                        .setTitle(getString(R.string.camera_id_check))
                        .setImage(R.drawable.set_img_everyxcam_bottom).show();
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        final int BACK_ID = R.id.ipcam_regist_lan_3_finding_cancel;
        final int REFRESH_ID = R.id.ipcam_regist_lan_3_finding_referesh;

        // The case labels are final locals holding R.id values, so each button maps to one action
        // and other views fall through.
        switch (v.getId()) {

            case REFRESH_ID:
                startDiscovering();
                break;
            // Resets the activity to its first step and then advances it, in that order.
            case BACK_ID:
                ((IPCamRegistXcam0Activity) getActivity()).setFirstStep();
                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                break;
            default:
                break;
        }
    }

    /**
     * Cancel the camera finder task.
     */
    private void cancelTasks() {
        // Cancelling and clearing the reference together lets cancelTasks be called any number of
        // times, even with no scan.
        if (mIPCamFinder != null) mIPCamFinder.cancel();
        mIPCamFinder = null;
    }

    @Override
    public void neconCamFindStart() {
        // Finder callbacks may come off the UI thread, so list and dialog changes are posted with
        // runOnUiThread; only auto mode clears the lists and shows progress here.
        if(autoModeCheck()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIPCamsIP.clear();
                    mIPCamsID.clear();
                    mAdapter.notifyDataSetChanged();
                    app().showProgressDialog(getActivity(), null, false);
                }
            });
        }
    }

    @Override
    public void neconCamFind(final String IP, final String camID) {
        // Adds the IP and ID together in one posted runnable, so the adapter never sees the two
        // lists with different lengths.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIPCamsIP.add(IP);
                mIPCamsID.add(camID);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void neconCamFindFinish() {
        // getActivity() returns null once the fragment is detached; a scan that finishes then
        // throws NullPointerException, which is caught and only logged.
        try{
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIPCamsIP.size() == 0) {
                    app().showAlert(getActivity(), R.string.alert, R.string.camera_no_search);
                }
                mAdapter.notifyDataSetChanged();
                app().dismissDialog();
            }
        });}
        catch(NullPointerException e){
            MLog.w("neconCamFindFinish ==> NullPointerException");
        }
    }

    @Override
    public void neconCamFindError() {
        // Same result handling as neconCamFindFinish: an empty list shows the "no camera" alert
        // and the progress dialog is dismissed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIPCamsIP.size() == 0) {
                    app().showAlert(getActivity(), R.string.alert, R.string.camera_no_search);
                }
                mAdapter.notifyDataSetChanged();
                app().dismissDialog();
            }
        });
    }

    public void startDiscovering() {
        // The old finder is cancelled before the lists are cleared, so its late results cannot be
        // mixed with the new scan.
        cancelTasks();
        mIPCamsIP.clear();
        mIPCamsID.clear();

        // The finder gets the Wi-Fi manager and this fragment as its callback; results arrive
        // through neconCamFind.
        mIPCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
        mIPCamFinder.start();

        // This dialog stays up until neconCamFindFinish or neconCamFindError dismisses it.
        app().showProgressDialog(getActivity(), null, false);
    }

    private void setIPCam(final String ipCamID) {
        // The dialog stays open through the chain of server and camera calls; each failure branch
        // below dismisses it before alerting.
        app().showProgressDialog(getActivity(),null, false);

        String param_key = "/set_ipcam.php";
        // substring(1) drops the leading slash, so "/set_ipcam.php" becomes "set_ipcam.php" before
        // it is appended to the server URL.
        String server_url = app().serverURL() + param_key.substring(1);
        StringRequest request = new StringRequest(Request.Method.POST, server_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_ipcam.php : " + response.length());
                        try {
                            // A reply that is not JSON, or lacks "rcode", "data" or a credential
                            // field, lands in the JSONException branch and shows the
                            // server-failure alert.
                            JSONObject json = new JSONObject(response.toString());

                            String rcode = json.getString("rcode");
                            // Codes "0" and "4" both count as success and go on to the camera
                            // setup; "1" means already registered, "3" the six-camera limit, and
                            // "2" and unknown codes show the LAN-adapter alert.
                            if (rcode.equals("0") || rcode.equals("4")) {
                                JSONObject data = json.getJSONObject("data");
                                mCamID = data.getString("connect_id");
                                mCamPW = data.getString("connect_pw");

                                // Preset slot 1 gets the product name string and model "2". The
                                // preset request and the UPnP request run at the same time, and
                                // neither waits for the other.
                                savePreset(ipCamID,1,getString(R.string.everyxcam),"2");
                                setUPNP();
                                // Auto mode reports the raw code to the activity; with code "4" it
                                // also records the camera ID first, and code "0" skips that call.
                                if(autoModeCheck()){
                                    if(rcode.equals("4")) {
                                        ((IPCamRegistXcam0Activity) getActivity()).setNeconCamID(ipCamID);
                                    }
                                    ((IPCamRegistXcam0Activity) getActivity()).setNeconCamInstallResult(rcode);
                                }
                            } else if (rcode.equals("1")) {
                                // 이미 등록된 에브리 엑스켐.
                                app().dismissDialog();
                                app().showAlert(getActivity(), R.string.alert, R.string.the_product_is_already_registered);
                            } else if (rcode.equals("2")) {
                                app().dismissDialog();
                                app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                            } else if (rcode.equals("3")) {
                                // 6개 등록 완료.
                                app().dismissDialog();
                                app().showAlert(getActivity(), R.string.alert, R.string.the_neconcam_can_be_added_up_to_six);
                            } else{
                                app().dismissDialog();
                                app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            app().dismissDialog();
                            app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Builds one query string, e.g. "uid=U&sid=S&ipcam_id=C&model_id=2", and sends it
                // encrypted with the app key as the single POST field "p".
                String contents = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&model_id=2",
                        mUID, mSID, ipCamID);
                MLog.i(contents);

                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(contents, app().encryptKey()));

                return params;
            }
        };

        // The tag matches the one onPause cancels.
        app().addToRequestQueue(request, "set_ipcam.php");
    }

    private void setUPNP(){
        // Template for the camera's UPnP CGI; VolleyQue.getEveryXcamUrl rewrites it before the
        // values are filled in.
        String src = "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s";

        String ipCamIP = mIPCamsIP.get(mSelectedIPCamPosition);
        String enable, port_web, port_rtsp, port_video;

        // Auto mode sets the enable flag and all three port values to "1"; manual mode sets enable
        // "0" and takes the external web, RTSP and media ports the user entered in the activity.
        if(autoModeCheck()) {
            enable = "1";
            port_web = "1";
            port_rtsp = "1";
            port_video = "1";
        }
        else{
            enable = "0";
            port_web = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortWeb();
            port_rtsp = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortRTSP();
            port_video = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortMedia();
        }

        // The arguments go in the order IP, enable, web, video, RTSP, which is the order the CGI
        // query lists its fields.
        String url = String.format(VolleyQue.getEveryXcamUrl(src), ipCamIP, enable, port_web, port_video, port_rtsp);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                 MLog.i(result);
                // Success is a substring test: any body containing "ok" passes.
                if (result.contains("ok")) {
                    if(autoModeCheck())
                        ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                    else
                        setStaticIP();
                } else {
                    // On a failed reply only manual mode dismisses the dialog before the alert;
                    // auto mode shows the alert alone.
                    if(!autoModeCheck())
                        app().dismissDialog();
                    app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                MLog.d("Error: " + error.getMessage());
            }
        });

        // The camera call uses HTTP digest auth with the connect ID and password stored from
        // set_ipcam.php, so it must run only after those fields are set.
        app().addToRequestQueueDigest(sr, "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s", mCamID, mCamPW);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() keeps this from running before the view exists; becoming visible starts a
        // fresh scan, and becoming hidden stops the scan and closes the dialog.
        if (isVisible()) {
            if (isVisibleToUser) {
                startDiscovering();
            } else {
                cancelTasks();
                app().dismissDialog();
            }
        }
    }

    /**
     * List adapter showing the found cameras' IP and ID.
     */
    public class NeconAdapter extends BaseAdapter {
        /** Inflater */
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            // The count and the items come from the IP list; getView also reads mIPCamsID at the
            // same index, which relies on the two lists having the same length.
            return mIPCamsIP.size();
        }

        @Override
        public Object getItem(int position) {
            return mIPCamsIP.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are reused: the TextView is looked up once per inflated row and cached in the
            // tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row shows two spaces, then the IP, " - " and the camera ID.
            holder.textView.setText("  "+mIPCamsIP.get(position)+ " - " + mIPCamsID.get(position));

            return convertView;
        }

        /**
         * ViewHolder
         */
        private class ViewHolder {
            /** Text */
            TextView textView;
        }
    }

    private void setStaticIP(){
        // Builds a camera object for the selected IP on port 80 with model "2" and the connect
        // credentials from set_ipcam.php.
        IPCam cam = new IPCam("", mIPCamsIP.get(mSelectedIPCamPosition), 80, "2");
        cam.setLoginID(mCamID);
        cam.setPw(mCamPW);

        IPCamController controller = new IPCamController(cam);

        // Calls reBoot on the controller and does not wait for a result; the activity is then
        // given the manual result and moved to the next step.
        controller.reBoot();

        ((IPCamRegistXcam0Activity) getActivity()).setNeconInstallResult(IPCamRegist.RESULT_MESSAGE_WAY_MANUAL);
        ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
    }

    private boolean autoModeCheck(){
        // The mode string must equal "AUTO" exactly; any other value, case included, counts as
        // manual.
        return ((IPCamRegistXcam0Activity) getActivity()).getCurrentMode().equals("AUTO");
    }

    private void savePreset(final String ipcamID, final int presetNum, final String presetName, final String modelID) {
        // This call passes true where the other progress calls pass false; the dialog is closed
        // when the preset reply or error arrives.
        app().showProgressDialog(getActivity(), null, true);

        String param_key = "/set_preset.php";
        String server_url = app().serverURL() + param_key.substring(1);
        StringRequest request = new StringRequest(Request.Method.POST, server_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MLog.i("set_preset.php : " + response);
                        try {
                            JSONObject json = new JSONObject(response.toString());

                            String rcode = json.getString("rcode");
                            // Code "0" is only logged; any other code, or a parse failure, is
                            // ignored, and neither stops the registration flow.
                            if (rcode.equals("0")) {
                                MLog.d("프리셋 저장 완료");
                            } else if (rcode.equals("1")) {

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The dialog is dismissed after any reply, parsed or not, so a failed
                        // preset save does not leave it on screen.
                        app().dismissDialog();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app().dismissDialog();
                app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // With the arguments from setIPCam this gives "num=1&name=<product
                // name>&model_id=2", encrypted into field "p" the same way as set_ipcam.php.
                String contents = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s&num=%d&name=%s&model_id=%s",
                        mUID, mSID, ipcamID, presetNum, presetName, modelID);

                MLog.i("set_preset.php:" + contents);
                Map<String, String> params = new HashMap<>();
                params.put("p", Utils.encrypt(contents, app().encryptKey()));
                return params;
            }
        };
        // Tagged "set_preset.php", so the onPause cancel does not reach this request.
        app().addToRequestQueue(request, "set_preset.php");
    }
}

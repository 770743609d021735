/*
 * Discovers cameras on the local Wi-Fi network and lists them. When one is tapped, it registers
 * that camera with the server and then turns on UPnP on the camera itself. IPCamFinder reports
 * through neconCamFindStart, then neconCamFind for each camera, then neconCamFindFinish or
 * neconCamFindError; each callback hops to the UI thread to update the two parallel lists behind
 * the adapter. A tap stores the row index and sends set_ipcam.php; for result codes 0 and 4 the
 * returned credentials are kept and setUPNP calls the camera's CGI, whose reply decides whether
 * the host activity moves to the next step. Discovery is cancelled on pause or hide and restarted
 * when the page is shown.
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
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//IPCAM들을 찾아서 선택하면 셋팅한다.
public final class IPCamRegistLan3FindingIPCam extends AbstractFragment implements View.OnClickListener,IPCamFinder.INeconCamFinder
{

    private NeconAdapter mAdapter;
    private ListView mList;
    private IPCamFinder mIPCamFinder;
    /**
     * Parallel lists: index i in each describes the same camera, so they are always cleared
     * together and appended together, in the same order.
     */
    private ArrayList<String> mIPCamsIP = null;
    private ArrayList<String> mIPCamsID = null;
    /**
     * Row of the last tapped camera; setUPNP reads the IP at this index later, after the server
     * reply arrives.
     */
    private int mSelectedCamIndex;
    /**
     * Camera login pair returned by set_ipcam.php in data.connect_id and data.connect_pw, sent as
     * user and pwd in the UPnP CGI URL.
     */
    private String mCamID;
    private String mCamPW;

    @Override
    public void onPause()
    {
        // Stops discovery and asks the app to cancel requests queued under the set_ipcam.php tag,
        // so registration does not continue while paused.
        cancelTasks();
        app().cancelPendingRequests("set_ipcam.php");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Scan only when this page is the one shown; setUserVisibleHint starts it for pages that
        // become visible later.
        if (getUserVisibleHint())
            startDiscovering();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View         v = null;

        v = inflater.inflate(R.layout.ipcam_regist_lan_3_finding, container, false);

        ((Button)v.findViewById(R.id.ipcam_regist_lan_3_finding_referesh)).setOnClickListener(this);
        ((Button)v.findViewById(R.id.ipcam_regist_lan_3_finding_cancel)).setOnClickListener(this);

        // ARRAY에 IP 목록들을 넣자
        mIPCamsIP = new ArrayList<String>();
        mIPCamsID = new ArrayList<String>();
        mAdapter = new NeconAdapter();

        mList = (ListView)v.findViewById(R.id.ipcam_regist_lan_3_finding_list);
        mList.setAdapter(mAdapter);

        //IPCAM 하나를 선택하면 다음스텝으로
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Saved because setUPNP runs after the asynchronous server reply and needs the IP
                // from this same row.
                mSelectedCamIndex = index;

                ((IPCamRegistLan0Activity) getActivity()).setNeconCamInternalIP(mIPCamsIP.get(mSelectedCamIndex));
                // The camera ID comes from the same index as the IP already handed to the host
                // activity.
                setIPCam(mIPCamsID.get(mSelectedCamIndex));
            }
        });

        ((Button)v.findViewById(R.id.ipcam_regist_lan_3_noti)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Purely informational image dialog; it does not touch discovery or selection.
                MDialogImage mDialog = new MDialogImage(getActivity());
                mDialog.setTitle("Camera ID")
                        .setImage(R.drawable.set_img_cam_bottom)
                        .show();
            }
        });

        return v;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Refresh restarts discovery, and startDiscovering cancels any running finder first.
            case  R.id.ipcam_regist_lan_3_finding_referesh  : //재검색
            {
                startDiscovering();
            }
            break;
            case R.id.ipcam_regist_lan_3_finding_cancel:  //취소
                ((IPCamRegistLan0Activity)getActivity()).setPrevStep();
                break;
        }
    }

    /**
     * Idempotent: with no finder it only clears the field, and nulling it lets startDiscovering
     * create a fresh one.
     */
    private void cancelTasks()
    {
        if (mIPCamFinder != null)
            mIPCamFinder.cancel();
        mIPCamFinder = null;
    }

    /**
     * Finder callback that posts its work to the UI thread. Clearing both lists at the start of a
     * scan keeps them aligned, and the progress dialog stays up until the finish or error
     * callback.
     */
    public void neconCamFindStart()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mIPCamsIP.clear();
                mIPCamsID.clear();

                mAdapter.notifyDataSetChanged();

                app().showProgressDialog(getActivity(), null, false);
            }
        });

    }

    /**
     * Appends one camera to both lists in the same order, so the adapter and the item click see
     * the same ip and id at equal indexes.
     */
    public void neconCamFind(final String ip, final String id)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mIPCamsIP.add(ip);
                mIPCamsID.add(id);

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finish and error are handled alike: alert only if nothing was found, then close the dialog
     * opened in neconCamFindStart. Cameras found before an error stay listed.
     */
    public void neconCamFindFinish()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mIPCamsIP.size() == 0) //못 찾았으면 Alert 하고
                    app().showAlert(getActivity(), R.string.alert, R.string.camera_no_search);

                mAdapter.notifyDataSetChanged();

                app().dismissDialog();
            }
        });
    }

    public void neconCamFindError()
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mIPCamsIP.size() == 0) //못 찾았으면 Alert 하고
                    app().showAlert(getActivity(), R.string.alert, R.string.camera_no_search);

                mAdapter.notifyDataSetChanged();

                app().dismissDialog();
            }
        });
    }

    //IPCAM을 찾아준다.
    public void startDiscovering()
    {
        // An earlier finder is cancelled before a new one starts; the new finder scans through the
        // app's WifiManager and reports back to this fragment.
        cancelTasks();

        mIPCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
        mIPCamFinder.start();
    }

    /**
     * Registers the camera with the server. Codes 0 and 4 store credentials and continue to
     * setUPNP, and 4 also stores the camera ID in the activity. Codes 1, 2 and 3 show specific
     * alerts. Any other code closes the dialog silently.
     */
    private void setIPCam(final String ipCamID)
    {
        app().showProgressDialog(getActivity(), null, false);

        String url = app().serverURL() + "set_ipcam.php";

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) //성공
            {
                app().dismissDialog();

                // 응답에 카메라 접속 비밀번호가 있으므로 본문은 로그에 남기지 않는다.
                MLog.i("set_ipcam.php : response received");

                try
                {
                    //json 파싱
                    JSONObject jObj = null;
                    jObj = new JSONObject(response.toString());

                    // rcode is compared as a string; a value outside 0 to 4 falls through every
                    // branch with no message.
                    String rcode = jObj.getString("rcode");
                    if (rcode.equals("0"))
                    {
                        JSONObject dataJObj = jObj.getJSONObject("data");
                        mCamID = dataJObj.getString("connect_id");
                        mCamPW = dataJObj.getString("connect_pw");

                        // setUPNP only queues its request, so the install result below is stored
                        // before the camera replies and before setNextStep moves on.
                        setUPNP();

                        ((IPCamRegistLan0Activity)getActivity()).setNeconCamInstallResult(rcode);
                    }
                    else if (rcode.equals("1"))
                    {
                        app().showAlert(getActivity(), R.string.alert, R.string.the_product_is_already_registered);
                    }
                    else if (rcode.equals("2"))
                    {
                        app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                    }
                    else if (rcode.equals("3"))
                    {
                        app().showAlert(getActivity(), R.string.alert, R.string.the_neconcam_can_be_added_up_to_six);
                    }
                    else if (rcode.equals("4"))
                    {
                        // Same as 0 but the camera ID is also kept in the activity; the finish
                        // page reads it for set_ipcam_port.php and starts port forwarding only
                        // when the install result is 4.
                        JSONObject dataJObj = jObj.getJSONObject("data");
                        mCamID = dataJObj.getString("connect_id");
                        mCamPW = dataJObj.getString("connect_pw");

                        setUPNP();

                        ((IPCamRegistLan0Activity)getActivity()).setNeconCamID(ipCamID);
                        ((IPCamRegistLan0Activity)getActivity()).setNeconCamInstallResult(rcode);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // Malformed JSON or a missing field, including the data object, is reported
                    // like a connection failure.
                    app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) //실패
            {
                error.printStackTrace();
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
                // The fields are joined as a query string and sent encrypted in one form field, p;
                // mUID and mSID are inherited.
                String params = String.format(Locale.US,"uid=%s&sid=%s&ipcam_id=%s",mUID, mSID, ipCamID);
                MLog.i(params);

                Map<String, String> paramsEncyped = new HashMap<String, String>();
                paramsEncyped.put("p", Utils.encrypt(params, app().encryptKey()));

                return paramsEncyped;
            }
        };

        app().addToRequestQueue(strReq, "set_ipcam.php");
    }

    //IPCAM UPNP 설정하기
    private void setUPNP()
    {
        // The progress dialog is shown again because setIPCam's dialog was dismissed when its
        // response arrived.
        app().showProgressDialog(getActivity(), null, false);



        // Sent for all three UPnP port parameters, alongside upnp_enable=1.
        final String portLevel="1";

        String url = String.format("http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s",
                                    mIPCamsIP.get(mSelectedCamIndex), mCamID, mCamPW, "1", portLevel, portLevel, portLevel);

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                MLog.i(response);
                app().dismissDialog();

                // Success is a substring test, so any reply containing ok advances; any other
                // reply, and a network error, show the same LAN-adapter alert.
                if (response.contains("ok")) //port forwarding를 성공했다면 다음스텝 진행
                {
                    //다음 스텝
                    ((IPCamRegistLan0Activity)getActivity()).setNextStep();
                }
                else //실패 한경우 Alert
                    app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                app().dismissDialog();
                app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
                MLog.d("Error: " + error.getMessage());
            }
        });

        // Add the request to the RequestQueue.
        app().addToRequestQueue(strReq, "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s");

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is false before the view is attached, so an earlier hint is ignored and
        // onResume starts discovery instead.
        if (isVisible())
        {
            if (isVisibleToUser)
                startDiscovering();
            else
                cancelTasks();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // class
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *
     * IPCAM 리스트 아답터
     *
     */
    public class NeconAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public NeconAdapter()
        {
            mInflater = LayoutInflater.from(getActivity());
        }

        public int getCount()
        {
            // The count is taken from mIPCamsIP alone; the callbacks keep mIPCamsID the same
            // length, which getView relies on.
            return mIPCamsIP.size();
        }

        public Object getItem(int p)
        {
            return mIPCamsIP.get(p);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder  holder = null;

            // View-holder recycling: the row is inflated once and its TextView is cached in the
            // tag for reuse.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, parent, false);
                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setCompoundDrawablesWithIntrinsicBounds(Utils.getDrawable(getActivity(),R.drawable.gnb_icon_camera_off),null,null,null);
            holder.textView.setCompoundDrawablePadding(20);
            holder.textView.setText(mIPCamsIP.get(position)+" - "+mIPCamsID.get(position));
            return convertView;
        }

        private class ViewHolder
        {
            TextView textView;
        }
    }
}

/*
 * Lists the network cameras found by a LAN scan and registers the one the user taps, in three
 * chained requests that run only while each one succeeds. startDiscovering starts an IPCamFinder,
 * whose callbacks fill two parallel lists on the UI thread for the adapter. A tap sends the camera
 * ID to the server's set_ipcam.php, which returns connection credentials. setUPNP then sends port
 * settings to the camera's set_upnp.cgi, and setStaticIP sends address settings to
 * set_staticip_dg.cgi. On success the camera is rebooted and the host activity moves to the next
 * step; any failure dismisses the progress dialog and shows an alert.
 */
package com.teltevex.necon.ipcam;

import android.app.Activity;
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

public final class IPCamRegistManual5FindingIPCam extends AbstractFragment implements View.OnClickListener,
    IPCamFinder.INeconCamFinder {

  private ListView mList;
  private NeconAdapter mAdapter;
  /**
   * mIPCamsIP and mIPCamsID are parallel: index i in each describes the same camera, and both the
   * adapter and the row click handler depend on the two lists staying the same size.
   */
  private ArrayList<String> mIPCamsIP = null;
  private ArrayList<String> mIPCamsID = null;
  private IPCamFinder mIPCamFinder;

  /**
   * Set when a row is tapped, then read again by setUPNP and setStaticIP to look up that camera's
   * IP, so the lists must not change while registration is in progress.
   */
  private int mSelectedIPCamPosition;
  /**
   * mCamID and mCamPW hold the connect_id and connect_pw returned by set_ipcam.php, and are used
   * as user and pwd on both camera CGI requests.
   */
  private String mCamID;
  private String mCamPW;

  public IPCamRegistManual5FindingIPCam() {

  }

  @Override
  public void onPause() {
    // Drops any queued server registration request with this tag, so its response cannot be
    // handled after the page has been paused.
    app().cancelPendingRequests("set_ipcam.php");
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.ipcam_regist_lan_3_finding, container, false);
    ((Button) v.findViewById(R.id.ipcam_regist_lan_3_finding_referesh)).setOnClickListener(this);
    ((Button) v.findViewById(R.id.ipcam_regist_lan_3_finding_cancel)).setOnClickListener(this);

    // 시스템 자동 검색을 성공할 경우, 카메라의 IP 주소와 카메라 등록번호를 담을 ArrayList
    mIPCamsIP = new ArrayList<String>();
    mIPCamsID = new ArrayList<String>();

    mAdapter = new NeconAdapter();

    mList = (ListView) v.findViewById(R.id.ipcam_regist_lan_3_finding_list);
    mList.setAdapter(mAdapter);
    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedIPCamPosition = position;
        // Only the camera ID goes to the server; the stored position is what lets the later steps
        // find the matching IP.
        setIPCam(mIPCamsID.get(position));
      }
    });

    ((Button) v.findViewById(R.id.ipcam_regist_lan_3_noti)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new MDialogImage(getActivity()).setTitle(getString(R.string.camera_id_check)).setImage(
            R.drawable.set_img_cam_bottom).show();
      }
    });
    return v;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Refresh restarts the scan, which also clears the results already shown.
    if (id == R.id.ipcam_regist_lan_3_finding_referesh) {
      startDiscovering();
    } else if (id == R.id.ipcam_regist_lan_3_finding_cancel) {
      ((IPCamRegistManual0Activity) getActivity()).setPrevStep();
    }
  }

  /**
   * 시스템이 실행중일 경우 모두 종료합니다.
   */
  private void cancelTasks() {
    if (mIPCamFinder != null) {
      mIPCamFinder.cancel();
    }
    // Cleared even when no finder exists, so the next startDiscovering always creates a new one.
    mIPCamFinder = null;
  }

  /**
   * The finder calls back from its own thread, possibly after this page has left its activity:
   * r runs on the UI thread while the activity is there.
   */
  private void runOnUiThread(Runnable r) {
    // getActivity() returns null once the fragment is detached, and in that case the runnable is
    // silently dropped.
    final Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(r);
    }
  }

  @Override
  public void neconCamFind(final String ipAddr, final String camID) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Both lists grow inside the same UI-thread runnable, so the adapter never sees them with
        // different sizes.
        mIPCamsIP.add(ipAddr);
        mIPCamsID.add(camID);
        mAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void neconCamFindFinish() {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // An empty result raises the "no camera" alert; the finish and error callbacks handle this
        // identically.
        if (mIPCamsIP.size() == 0) {
          app().showAlert(getActivity(), R.string.alert, R.string.camera_no_search);
        }
        mAdapter.notifyDataSetChanged();
        // Closes the progress dialog that startDiscovering opened.
        app().dismissDialog();
      }
    });
  }

  @Override
  public void neconCamFindError() {
    runOnUiThread(new Runnable() {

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

  @Override
  public void neconCamFindStart() {

  }

  /**
   * 자동검색을 시작합니다.
   */
  public void startDiscovering() {
    // Any running scan is stopped before the lists are cleared, so an old finder cannot add stale
    // entries to a new result set.
    cancelTasks();

    mIPCamsIP.clear();
    mIPCamsID.clear();

    // This fragment is the finder's listener: each hit arrives through neconCamFind, and the end
    // of the scan through neconCamFindFinish or neconCamFindError.
    mIPCamFinder = new IPCamFinder(app().wifi().getWIFIManager(), this);
    mIPCamFinder.start();
    // The dialog stays up until one of the finish or error callbacks dismisses it.
    app().showProgressDialog(getActivity(), null, false);
  }

  /**
   * 기존에 등록된 네콘 카메라가 있는지 체크합니다. 기존에 등록된 네콘카메라가 없을 경우 현재 네콘 카메라를 등록하며, 등록 성공 시 UPNP
   * 설정을 진행합니다.
   */
  private void setIPCam(String ID) {
    // On success this dialog stays open through setUPNP, while every failure branch below
    // dismisses it before alerting.
    app().showProgressDialog(getActivity(), null, false);
    final String ipcamID = ID;

    // 현재 등록된 네콘 카메라가 있는지 체크합니다.
    String url = app().serverURL() + "set_ipcam.php";
    StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // 응답에는 카메라 접속 정보가 포함되므로 내용은 기록하지 않습니다.
        MLog.i("set_ipcam.php");

        String rcode = null;
        JSONObject jObject;
        try {
          jObject = new JSONObject(response.toString());
          // A missing rcode or a body that is not JSON throws JSONException, which goes to the
          // catch and shows the LAN-check alert.
          rcode = jObject.getString("rcode");

          /*
           * 현재 등록된 네콘카메라가 없는 경우는 앞서 IPCamFinder를 통해 확인한 네콘 카메라를 등록합니다. 등록이 성공할 경우, 시스템은 0
           * 또는 4 코드를 반환 함으로 해당 코드 일 경우는 다음 스텝으로 이동합니다.
           */
          if (rcode.equals("0") || rcode.equals("4")) {

            // Both rcode 0 and rcode 4 must carry a data object with connect_id and connect_pw; if
            // either key is missing, the catch branch runs.
            JSONObject data = jObject.getJSONObject("data");

            mCamID = data.getString("connect_id");
            mCamPW = data.getString("connect_pw");

            // 기존에 등록된 네콘 카메라가 없기 때문에 진행중이었던 스텝으로 이동합니다.
            setUPNP();
          } else if (rcode.equals("1")) {
            app().dismissDialog();

            // 이미 등록된 제품입니다.
            app().showAlert(getActivity(), R.string.alert, R.string.the_product_is_already_registered);

          } else if (rcode.equals("2")) {
            // Code 2 shows the same LAN-check message as unknown codes and parse failures.
            app().dismissDialog();

            app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);

          } else if (rcode.equals("3")) {
            app().dismissDialog();

            // 더 이상 NeconCam을 등록할 수 없습니다.
            app().showAlert(getActivity(), R.string.alert, R.string.the_neconcam_can_be_added_up_to_six);

          } else {
            app().dismissDialog();

            app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
          }
        } catch (JSONException e1) {
          e1.printStackTrace();
          app().dismissDialog();
          app().showAlert(getActivity(), R.string.alert, R.string.ipcam_check_lan_adapter);
        }

      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        app().dismissDialog();
        // Only a transport-level failure produces the "failed to connect to server" message;
        // server-side refusals use the rcode branches above.
        app().showAlert(getActivity(), R.string.alert, R.string.failed_to_connect_to_server);
      }
    }) {
      @Override
      protected Map<String, String> getParams() {
        // Builds a plain query string such as uid=U&sid=S&ipcam_id=C from the mUID and mSID fields
        // and the tapped ID, then encrypts the whole string with the app key and sends it as the
        // single form field "p". Locale.US keeps the formatting stable across device locales.
        String p = String.format(Locale.US, "uid=%s&sid=%s&ipcam_id=%s", mUID, mSID, ipcamID);

        Map<String, String> params = new HashMap<String, String>();
        params.put("p", Utils.encrypt(p, app().encryptKey()));
        return params;
      }
    };

    app().addToRequestQueue(request, "set_ipcam.php");
  }

  // UPNP 설정을 진행합니다.
  private void setUPNP() {
    // Uses the IP captured by the scan at the tapped row's position.
    String ipcamIP = mIPCamsIP.get(mSelectedIPCamPosition);

    String camURL = "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s";
    String webPort = ((IPCamRegistManual0Activity) getActivity()).getExternalPortWeb();
    String rtspPort = ((IPCamRegistManual0Activity) getActivity()).getExternalPortRTSP();
    String videoPort = ((IPCamRegistManual0Activity) getActivity()).getExternalPortMedia();
    String upnpEnable = "0";

    // The argument order follows the template (web, video, rtsp), which differs from the order in
    // which the three ports were read above.
    camURL = String.format(camURL, ipcamIP, mCamID, mCamPW, upnpEnable, webPort, videoPort, rtspPort);

    StringRequest request = new StringRequest(Request.Method.GET, camURL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        MLog.i(response);

        // Success is judged only by whether the substring "ok" appears anywhere in the body.
        if (response.contains("ok")) {
          setStaticIP();
        } else {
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

    // The tag is the unformatted template, so every set_upnp request shares it no matter which
    // camera it targets.
    app().addToRequestQueue(request,
        "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s");
  }

  private void setStaticIP() {
    app().showProgressDialog(getActivity(), null, false);
    String ipcamIP = mIPCamsIP.get(mSelectedIPCamPosition);

    String camURL = "http://%s/cgi-bin/set_staticip_dg.cgi?user=%s&pwd=%s&ip=%s&mask=%s&gateway=%s&dns0=%s&dns1=%s";
    // The camera's new static address is taken from the host activity's getRouterIP.
    String staticIP = ((IPCamRegistManual0Activity) getActivity()).getRouterIP();
    String subnetMask = ((IPCamRegistManual0Activity) getActivity()).getSubnetMask();
    String gateway = ((IPCamRegistManual0Activity) getActivity()).getGateWay();
    String dns = ((IPCamRegistManual0Activity) getActivity()).getRouterDNS();

    // The single DNS value fills both dns0 and dns1.
    camURL = String.format(camURL, ipcamIP, mCamID, mCamPW, staticIP, subnetMask, gateway, dns, dns);

    StringRequest request = new StringRequest(Request.Method.GET, camURL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        MLog.i(response);
        app().dismissDialog();

        if (response.contains("ok")) {
          // Builds a camera object for the same scan-time IP on port 80, carrying the
          // server-issued credentials, so the reboot command can be sent through IPCamController.
          IPCam cam = new IPCam("", mIPCamsIP.get(mSelectedIPCamPosition), 80, "1");
          cam.setLoginID(mCamID);
          cam.setPw(mCamPW);
          
          // After the reboot call, the activity records RESULT_MESSAGE_WAY_MANUAL, which
          // IPCamRegistManual6Finish checks to choose its message, and then advances to the next
          // step.
          IPCamController ctr = new IPCamController(cam);
          ctr.reBoot();
          
          ((IPCamRegistManual0Activity) getActivity()).setNeconInstallResult(IPCamRegist.RESULT_MESSAGE_WAY_MANUAL);
          ((IPCamRegistManual0Activity) getActivity()).setNextStep();
        } else {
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

    app().addToRequestQueue(request,
        "http://%s/cgi-bin/set_staticip_dg.cgi?user=%s&pwd=%s&ip=%s&mask=%s&gateway=%s&dns0=%s&dns1=%s");
  }

  /**
   * 3-1 리스트 뷰 어댑터
   */
  public class NeconAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    /**
     * The inflater comes from getActivity() at construction, which is why the adapter is created
     * in onCreateView while the fragment is attached.
     */
    public NeconAdapter() {
      mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public int getCount() {
      // The row count comes from the IP list alone, so it relies on the ID list having the same
      // size.
      return mIPCamsIP.size();
    }

    @Override
    public Object getItem(int index) {
      return mIPCamsIP.get(index);
    }

    @Override
    public long getItemId(int index) {
      // The position doubles as the row id, so ids are not stable across rescans.
      return index;
    }

    @Override
    public View getView(int index, View v, ViewGroup viewGroup) {
      ViewHolder holder = null;

      // A recycled row reuses the TextView cached in its tag; only newly inflated rows look it up.
      if (v == null) {
        v = mInflater.inflate(R.layout.necon_regist_wps_3_select_necon_row, viewGroup, false);

        holder = new ViewHolder();
        holder.textView = (TextView) v.findViewById(R.id.necon_regist_auto_3_select_necon_row_text);

        v.setTag(holder);
      } else {
        holder = (ViewHolder) v.getTag();
      }

      // Shows a row as "NeconCam : <ip> - <id>", reading the same index from both lists.
      holder.textView.setText("NeconCam : " + mIPCamsIP.get(index) + " - " + mIPCamsID.get(index));

      return v;
    }

    private class ViewHolder {
      TextView textView;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v4.app.Fragment#setUserVisibleHint(boolean)
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // isVisible() is false until the view is attached, so early hint calls from the pager skip
    // this block; before onCreateView the lists are still null and startDiscovering would fail.
    if (isVisible()) {
      if (isVisibleToUser) {
        // 3-2에서 등록과정 완료 시, Fragment 트랜잭션으로 인해 3-1 화면으로 접근하는
        // 경우가 발생되면서 자동 스캐닝이 수행되므로 샅태값을 검사해 동작하도록 방어코드 처리
        startDiscovering();
      } else {
        // Leaving the page stops the scan, but the list keeps its current results.
        cancelTasks();
      }
    }
  }
}

/*
 * Final page of the manual camera registration pager. When the page becomes visible, the result
 * text is replaced with the manual-install-finish message only if the host activity's install
 * result equals RESULT_MESSAGE_WAY_MANUAL, the value the finding page stores on success. The next
 * button asks the host activity to complete the flow.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class IPCamRegistManual6Finish extends AbstractFragment implements
    View.OnClickListener {

  /**
   * Assigned only in onCreateView, so it is null before the view exists.
   */
  private TextView mResultMsg;

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
   * android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View v;

    v = inflater.inflate(R.layout.ipcam_regist_lan_4_finish, container, false);

    mResultMsg = (TextView) v.findViewById(R.id.ipcam_regist_lan_4_finish_text);

    ((Button) v.findViewById(R.id.ipcam_regist_lan_4_finish_next))
        .setOnClickListener(this);

    return v;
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
    // Skips the update until the view is attached, when mResultMsg would still be null.
    if (isVisible()) {
      if (isVisibleToUser) {// 스텝이동시 전달받은 정보로 고정값 설정, 문자열 설정
        // Any exception here, including a failed cast of the host activity, is swallowed and
        // leaves the layout's default text.
        try {
          if(((IPCamRegistManual0Activity) getActivity()).getNeconInstallResult()==IPCamRegist.RESULT_MESSAGE_WAY_MANUAL){
            mResultMsg.setText(getString(R.string.cam_manual_install_finish));
          }
        } catch (Exception e) {

        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    // completeStep belongs to the host activity, so this page works only inside
    // IPCamRegistManual0Activity.
    if (id == R.id.ipcam_regist_lan_4_finish_next) {
      ((IPCamRegistManual0Activity) getActivity()).completeStep();
    }
  }
}

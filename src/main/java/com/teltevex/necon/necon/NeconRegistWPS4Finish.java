/*
 * Last page of the WPS registration flow: shows a title and description for the install result
 * held by the host NeconRegistWPS0Activity, and ends the flow when Next is pressed. The layout
 * starts with the success texts. showResult then replaces them from getInstallResult, both in
 * onResume and whenever the page becomes visible, so the page shows a result set after its view
 * was built.
 */
package com.teltevex.necon.necon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

public class NeconRegistWPS4Finish extends AbstractFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView; showResult writes both, so it can run only once the view exists.
     */
    public TextView mTitle;
    public TextView mDesc;

    public NeconRegistWPS4Finish() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.necon_regist_wps_4_finish, container, false);

        mTitle = (TextView) v.findViewById(R.id.necon_regist_wps_4_title);
        mTitle.setText(R.string.necon_install_result_green);

        mDesc = (TextView) v.findViewById(R.id.necon_regist_wps_4_desc);
        mDesc.setText(R.string.necon_install_result_green_desc);

        Button next = (Button) v.findViewById(R.id.necon_regist_wps_4_next);
        next.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the result again on every resume rather than caching it, so the texts always
        // follow the activity's current value.
        showResult(((NeconRegistWPS0Activity) getActivity()).getInstallResult());
    }

    /**
     * Maps each of the six INSTALL_RESULT constants to its own title and description resource
     * pair. Any other value leaves both strings empty, which blanks the default success texts
     * instead of keeping them.
     */
    private void showResult(int result) {

        String title = "";
        String desc = "";

        MLog.d("result:" + result);

        switch (result) {
            case NeconRegistWPS0Activity.INSTALL_RESULT_AP_CONNECT_FAIL:
                title = getString(R.string.necon_install_result_red);
                desc = getString(R.string.necon_install_result_red_desc);
                break;
            case NeconRegistWPS0Activity.INSTALL_RESULT_UPNP:
                title = getString(R.string.necon_install_result_orange);
                desc = getString(R.string.necon_install_result_orange_desc);
                break;
            case NeconRegistWPS0Activity.INSTALL_RESULT_SERVER_CONNECT_FAIL:
                title = getString(R.string.necon_install_result_yellow);
                desc = getString(R.string.necon_install_result_yellow_desc);
                break;
            case NeconRegistWPS0Activity.INSTALL_RESULT_REGISTERED:
                title = getString(R.string.necon_install_result_sky);
                desc = getString(R.string.necon_install_result_sky_desc);
                break;
            case NeconRegistWPS0Activity.INSTALL_RESULT_LOCAL:
                title = getString(R.string.necon_install_result_blue);
                desc = getString(R.string.necon_install_result_blue_desc);
                break;
            case NeconRegistWPS0Activity.INSTALL_RESULT_SUCCESS:
                title = getString(R.string.necon_install_result_green);
                desc = getString(R.string.necon_install_result_green_desc);
                break;
            default:
                break;
        }
        // Both values are logged before they are set, so an unmatched result shows up in the log
        // as two empty entries.
        MLog.d("title:" + title);
        MLog.d("descr:" + desc);
        mTitle.setText(title);
        mDesc.setText(desc);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The only button, next, ends the whole flow through
        // completeStep.
        if (id == R.id.necon_regist_wps_4_next) {
            ((NeconRegistWPS0Activity) getActivity()).completeStep();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Skipped before the view is shown, where onResume does the same refresh; the hidden
        // branch only logs.
        if (isVisible()) {
            if (isVisibleToUser) {
                MLog.d("진입!!!!");
                showResult(((NeconRegistWPS0Activity) getActivity()).getInstallResult());
            } else {

                MLog.d("탈출!!!!");
            }
        }
    }
}

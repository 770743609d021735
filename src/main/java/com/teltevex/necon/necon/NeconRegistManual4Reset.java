/*
 * Reset step of the wizard: on opening, it checks whether Android's poor-network handling is on
 * and, if so, offers to open Wi-Fi settings so the user can turn it off. samsungSmartNetworkSwitch
 * reads the stored setting first. Only when that does not report 1 does
 * isPoorNetworkAvoidanceEnabled check the setting and its reflected default. Cancel and Next move
 * the hosting NeconRegistManual0Activity one step back or forward.
 */
package com.teltevex.necon.necon;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.views.MDialog;

import java.lang.reflect.Field;

public class NeconRegistManual4Reset extends AbstractFragment implements
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.necon_regist_ap_1_reset, container,
                false);
        ((Button) v.findViewById(R.id.necon_regist_ap_1_cancel))
                .setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_ap_1_next))
                .setOnClickListener(this);

        // -- samsung smart network switch가 활성화 되어 있는지 확인
        if (!samsungSmartNetworkSwitch()) {
            // -- POOR NETWORK AVOIDANCE 이 활성화 되어 있는지 확인
            isPoorNetworkAvoidanceEnabled();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.necon_regist_ap_1_cancel: {
            ((NeconRegistManual0Activity) getActivity()).setPrevStep();
        }
            break;
        case R.id.necon_regist_ap_1_next: {
            ((NeconRegistManual0Activity) getActivity()).setNextStep();
        }
            break;
        }
    }

    /**
     * Reads "wifi_watchdog_poor_network_test_enabled" from Settings.Global on API 17+ or
     * Settings.Secure on API 15–16, with -1 when unset; below API 15 the value stays 0. Only the
     * value 1 shows the dialog, which opens Wi-Fi settings, and returns true so the caller skips
     * the second check.
     */
    @SuppressLint("NewApi")
    private boolean samsungSmartNetworkSwitch() {
        ContentResolver cr = getActivity().getContentResolver();
        int smartNetworkSwitch = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The Global call is reached only on API 17+, which the NewApi suppression above
            // relies on.
            smartNetworkSwitch = android.provider.Settings.Global.getInt(cr,
                    "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            smartNetworkSwitch = android.provider.Settings.Secure.getInt(cr,
                    "wifi_watchdog_poor_network_test_enabled", -1);
        }

        if (smartNetworkSwitch == 1) {
            String title = getString(R.string.alert);
            String msg = getString(R.string.uncheck_poor_connect);

            MDialog dialog = new MDialog(getActivity());
            dialog.setTitle(title).setDescription(msg)
                    .setOnClickOk(new MDialog.IMDialogListener() {
                        @Override
                        public void onClickOk() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            app().showToast(getActivity(),
                                    R.string.please_back_after_check_off);
                        }
                    }).show();

            return true;
        }

        return false;
    }

    /**
     * Starts true, so below API 17 the dialog is always shown. On API 17+ it starts false, reads
     * the platform's DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED constant by reflection, and any
     * failure leaves it false.
     */
    private void isPoorNetworkAvoidanceEnabled() {
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            isEnabled = false;

            try {
                Class<?> c = Class
                        .forName("android.net.wifi.WifiWatchdogStateMachine");
                Field f = c.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");

                // -- Try to force allow accessibility (which is prohibited by
                // default)
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }

                // The field is static, so no instance is passed.
                isEnabled = f.getBoolean(null);

            } catch (Exception e) {

            }

            // The user's current setting, when stored, takes precedence over the default.
            int setting = Settings.Global.getInt(getActivity().getContentResolver(),
                    "wifi_watchdog_poor_network_test_enabled", -1);
            // On API 17+ a stored 1 was already handled by samsungSmartNetworkSwitch, so here the
            // dialog appears only when the setting is unset and the reflected default is true.
            if (setting != -1) {
                isEnabled = setting == 1;
            }
        }

        if (isEnabled) {
            String title = getString(R.string.alert);
            String msg = getString(R.string.uncheck_poor_connect);

            MDialog dialog = new MDialog(getActivity());
            dialog.setTitle(title).setDescription(msg)
                    .setOnClickOk(new MDialog.IMDialogListener() {
                        @Override
                        public void onClickOk() {
                            // Opens the advanced Wi-Fi (IP) settings screen instead of the main
                            // Wi-Fi list that the first check opens.
                            startActivity(new Intent(
                                    Settings.ACTION_WIFI_IP_SETTINGS));
                            app().showToast(getActivity(),
                                    R.string.please_back_after_check_off);
                        }
                    }).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

package com.teltevex.necon.conn;

import android.app.Activity;
import android.widget.EditText;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectDialogTest {

    @After
    public void releaseBuild() {
        ApplicationClass.DEBUG = false;
        AppHost.stopStations();
    }

    /** A DEBUG build's debug menu connects by hand to a station's address and port. */
    @Test
    public void connectsByHandAndClosesOnConnected() throws Exception {
        Station st = AppHost.station("0A0B0C0D", 0);
        ApplicationClass.DEBUG = true;
        Activity login = AppHost.startApp();
        login.findViewById(R.id.intro_logo_top).performClick();
        AppHost.tap(login, "소켓 수동 연결");
        // MLog counts the frame that Android's Thread.getStackTrace adds (VMStack) and the JVM
        // lacks, so a DEBUG log from the socket thread's run() would fail here: logging goes off.
        ApplicationClass.DEBUG = false;
        ConnectDialog dialog = AppHost.dialog(ConnectDialog.class);
        ((EditText) dialog.findViewById(R.id.dialog_connect_address)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.dialog_connect_port)).setText("");
        dialog.findViewById(R.id.dialog_connect_ok).performClick();   // no port: it says so and stays up
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().contains(login.getString(R.string.connect_fail)), 2000));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dialog_connect_port)).setText(String.valueOf(st.port()));
        dialog.findViewById(R.id.dialog_connect_ok).performClick();
        ApplicationClass app = ApplicationClass.getInstance();
        assertTrue(AppHost.waitFor(() -> !dialog.isShowing() && app.isConnected(), 10000));
        assertTrue(st.received().get(0).startsWith("@ENTER,"));
        assertEquals(String.valueOf(st.port()), app.prefs().get("latest_necon_external_port"));

        login.findViewById(R.id.intro_logo_top).performClick();   // opened while connected, OK reads Disconnect
        AppHost.tap(login, "소켓 수동 연결");
        AppHost.dialog(ConnectDialog.class).findViewById(R.id.dialog_connect_ok).performClick();
        assertFalse(AppHost.waitFor(app::isConnected, 3000));
    }
}

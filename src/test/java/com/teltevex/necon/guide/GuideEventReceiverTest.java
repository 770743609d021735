/*
 * Robolectric tests for GuideEventReceiver, which answers the security guide's proximity alerts.
 * With security off, leaving home offers to turn it on; with security on, coming home offers to
 * turn it off. guideOn() logs in, registers a station and switches the guide on in its settings
 * screen. It returns the PendingIntent that screen registered, and cross() sends it as
 * LocationManager would. station() puts the station's secu_mode on the server, the offer dialog is
 * reached through the static GuideEventReceiver.mDialog, and the time of the last offer is kept in
 * prefs.
 */
package com.teltevex.necon.guide;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingNeconGuideSecuritySettingActivity;
import com.teltevex.necon.widget.WidgetServiceSecurityToggle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.AccountApi;
import standin.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideEventReceiverTest {
    private ApplicationClass app;
    /**
     * Set by guideOn and used by station() and the prefs keys.
     */
    private String sid;

    @After
    public void tearDown() throws Exception {
        AppHost.endProcess();
    }

    /**
     * Logs in with a station whose place is then picked on the security guide settings screen,
     * and returns the proximity alert that screen registered.
     */
    private PendingIntent guideOn(String email, String station) throws Exception {
        sid = station;
        AccountApi.addAccount(AppHost.server(), email, "pw1234", "Kim", "01012345678", "1990-01-01");
        app = (ApplicationClass) AppHost.login(email, "pw1234").getApplication();
        String uid = app.prefs().get("uid");
        app.neconManager().set(uid, sid, "Home", "127.0.0.1", 0, "1", "", "0", "1", "0", "off", "1", "", "", "Kim", "", "");
        app.prefs().put("latest_necon_sid", sid);
        // Location permission and an enabled GPS provider are set before the screen opens, which
        // registers the alert once a place is picked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity guide = AppHost.launch(new Intent(app, SettingNeconGuideSecuritySettingActivity.class));
        ((CheckBox) guide.findViewById(R.id.setting_necon_guide_security_mode)).performClick();
        // Checking the box opens a place picker for a result. The next line answers it with a
        // latitude, longitude and name, as the picker would.
        Intent map = shadowOf(guide).getNextStartedActivityForResult().intent;
        shadowOf(guide).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("LATI", 37.5665).putExtra("LONG", 126.978).putExtra("NAME", "Home"));
        assertTrue(app.prefs().get("necon_guide_" + sid, false));
        // The request code is PROXIMITY_ID plus the sid from index 6 read as hex. "D9E1" gives
        // 55777 and "F0A3" gives 61603, so each station has its own alert.
        int id = SettingNeconGuideSecuritySettingActivity.PROXIMITY_ID + Integer.valueOf(sid.substring(6), 16);
        // With FLAG_NO_CREATE this returns null unless the screen already registered a matching
        // alert, so the lookup never creates one.
        PendingIntent alert = PendingIntent.getBroadcast(app, id,
                new Intent(app.getPackageName() + ".GUIDE").setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(alert);
        return alert;
    }

    private Map<String, String> station(String mode) throws Exception {
        return AppHost.server().insert("stations", CloudServer.rec("sid", sid, "secu_mode", mode));
    }

    /** The phone crosses the 50 m circle: LocationManager sends the alert with "entering". */
    private static void cross(PendingIntent alert, Context c, boolean entering) throws Exception {
        alert.send(c, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        // A never-true condition makes this a 1 s wait for the receiver to act and show its
        // dialog.
        AppHost.waitFor(() -> false, 1000);
    }

    @Test
    public void leavingHomeWithSecurityOffOffersToTurnItOn() throws Exception {
        PendingIntent alert = guideOn("guide@b.c", "NC0000D9E1");
        station("off");
        cross(alert, app, false);
        // The dialog text is the failure message, so a wrong offer shows what was actually said.
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains(app.getString(R.string.guide_go_out)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
        Intent toggle = shadowOf(app).getNextStartedService();
        // Confirming starts the security toggle service for this station and user.
        assertEquals(WidgetServiceSecurityToggle.class.getName(), toggle.getComponent().getClassName());
        assertEquals(sid, toggle.getStringExtra("SID"));
        assertEquals(app.prefs().get("uid"), toggle.getStringExtra("UID"));
    }

    @Test
    public void asksAtMostOncePerHalfHourAndOnlyWhenTheModeFits() throws Exception {
        PendingIntent alert = guideOn("guide2@b.c", "NC0000F0A3");
        Map<String, String> st = station("on");
        cross(alert, app, false);                       // leaving with security already on: nothing to offer
        // Either no dialog at all or a hidden one counts as no offer.
        assertFalse(GuideEventReceiver.mDialog != null && GuideEventReceiver.mDialog.isShowing());
        cross(alert, app, true);                        // coming home with security on: offer to turn it off
        assertTrue(GuideEventReceiver.mDialog.isShowing());
        assertTrue(AppHost.dialogText().contains(app.getString(R.string.guide_come_in)));
        GuideEventReceiver.mDialog.dismiss();
        cross(alert, app, true);                        // again within 30 minutes: no second offer
        // A second arrival within 30 minutes of the last offer is ignored.
        assertFalse(GuideEventReceiver.mDialog.isShowing());

        long last = Long.parseLong(app.prefs().get("necon_guide_time_in" + sid, "0"));
        // Moving the stored time back 31 minutes puts the last offer past the half-hour limit.
        app.prefs().put("necon_guide_time_in" + sid, String.valueOf(last - 31 * 60000));   // as if 31 minutes went by
        cross(alert, app, true);
        assertTrue(GuideEventReceiver.mDialog.isShowing());
        GuideEventReceiver.mDialog.dismiss();

        st.put("secu_mode", "off");
        app.prefs().put("necon_guide_" + sid, false);  // guide switched off: the alert is ignored
        // Leaving with security off would fit an offer, so only the guide flag set to false keeps
        // the dialog hidden.
        cross(alert, app, false);
        assertFalse(GuideEventReceiver.mDialog.isShowing());
    }
}

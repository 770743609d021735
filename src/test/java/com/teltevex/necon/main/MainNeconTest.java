package com.teltevex.necon.main;

import android.app.Activity;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.AccountApi;
import standin.Station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainNeconTest {

    /** An account with two stations; returns the main screen showing the list. */
    private MainActivity twoStations(String email, Station a, Station b) throws Exception {
        Map<String, String> acc = AccountApi.addAccount(AppHost.server(), email, "pw12", "Kim", "0101", "1990-01-01");
        a.claim(acc.get("id"));
        b.claim(acc.get("id"));
        final MainActivity main = (MainActivity) AppHost.login(email, "pw12");
        assertTrue(AppHost.waitForPhone(() -> AppHost.screen(main).contains("NECON_" + b.sid), 10000));
        return main;
    }

    @Test
    public void listThenTapConnectsBySocketAndOpensHome() throws Exception {
        Station a = AppHost.station("11A0B0C1", 0);
        Station b = AppHost.station("22A0B0C2", 0);
        final MainActivity main = twoStations("list@x.com", a, b);
        assertEquals(2, main.app().neconManager().getNeconLength(main.app().prefs().get("uid")));
        assertTrue(AppHost.screen(main).contains("NECON_" + a.sid));

        AppHost.tap(main, "NECON_" + b.sid);
        assertTrue(AppHost.waitForPhone(() -> AppHost.shows(main, R.string.fragment_main_home), 10000));
        assertEquals(b.sid, main.app().prefs().get("latest_necon_sid"));
        assertTrue(b.received().contains("@ENTER,0,6;"));
        assertTrue(a.received().isEmpty());
    }

    @Test
    public void onlyStationConnectsByItselfOverMqtt() throws Exception {
        Station st = AppHost.station("33A0B0C3", 1883);
        MainActivity main = AppHost.connectStation("mqtt@x.com", "pw12", st);
        assertTrue(main.app().getIsMQTT());
        String udid = main.app().prefs().get("udid").substring(0, 36);
        assertTrue(st.received().contains("@SESSION," + udid + ";"));
    }
}

/*
 * Checks under Robolectric that the notice menu, opened after logging in to the local test server,
 * shows a WebView whose last loaded URL is the server's notice.php page for the default locale's
 * language. It then fetches that URL itself and expects a 200 answer with an HTML content type.
 */
package com.teltevex.necon.main;

import android.webkit.WebView;

import com.teltevex.necon.AppHost;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import standin.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNoticeTest {

    /** The notice screen loads the cloud server's notice.php page in the user's language. */
    @Test
    public void noticePageFromServer() throws Exception {
        AccountApi.addAccount(AppHost.server(), "notice@example.com", "pw123456", "N", "01012345678", "1990-01-01");
        MainActivity main = (MainActivity) AppHost.login("notice@example.com", "pw123456");
        main.displayView(MainActivity.MENU_NOTICE);
        // A one-slot array lets the waitFor lambda store the WebView it finds, since a lambda can
        // only capture effectively final locals.
        final WebView[] web = new WebView[1];
        assertTrue(AppHost.waitFor(() -> (web[0] = (WebView) main.findViewById(R.id.webview_notice)) != null, 5000));
        String url = shadowOf(web[0]).getLastLoadedUrl();
        // For example, with a default locale of en_US the expected URL ends in
        // /notice.php?lang=en.
        assertEquals("http://127.0.0.1:" + AppHost.server().port() + "/notice.php?lang=" + Locale.getDefault().getLanguage(), url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(HttpURLConnection.HTTP_OK, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
    }
}

package com.teltevex.necon.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app.
 */
public class Utils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * AES text encryption (see AES256Cipher). null stays null, so Prefs.put(key, null) stores no
     * value.
     */
    public static String encrypt(String plain, String key) {
        if (plain == null) {
            return null;
        }
        try {
            return AES256Cipher.AES_Encode(plain, key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * Throws an unchecked exception when the text was not encrypted with this key; Prefs.get(key)
     * turns that into "".
     */
    public static String decrypt(String cipher, String key) {
        if (cipher == null) {
            return null;
        }
        try {
            return AES256Cipher.AES_Decode(cipher, key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G930S"; the model alone when it already starts
     * with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    /**
     * Starts the package's launcher activity with the key/value pairs as String extras (an
     * empty key or a missing value is skipped). Opens the store page when it is not installed.
     */
    public static void OpenApp(Context context, String packageName, String... keyValues) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            OpenMarket(context, packageName);
            return;
        }
        for (int i = 0; keyValues != null && i + 1 < keyValues.length; i += 2) {
            if (keyValues[i] != null && !keyValues[i].isEmpty()) {
                intent.putExtra(keyValues[i], keyValues[i + 1]);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void OpenMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Empties a container: every descendant drops its background and image, then the children
     * are removed. The root keeps its own background, since callers fill it again.
     */
    public static void recursiveRecycle(View root) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            recursiveRecycle(child);
            child.setBackground(null);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
        }
        // AdapterView does not support removeAllViews; its adapter owns the rows.
        if (!(group instanceof AdapterView)) {
            group.removeAllViews();
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * MIME type from the file name's extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : URLConnection.guessContentTypeFromName(name.toLowerCase(Locale.US));
    }

    /**
     * Current display size in pixels as {width, height}.
     */
    public static int[] DisplayDifaultSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Decimal text to two or more upper-case hex digits, e.g. "6" -> "06", "12" -> "0C".
     */
    public static String decToHex(String decimal) {
        return String.format(Locale.US, "%02X", Integer.parseInt(decimal.trim()));
    }

    /**
     * Upper-case hex without separators, e.g. {0x0a, 0x1B} -> "0A1B".
     */
    public static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC to the same format in the device's time zone. Text that does
     * not parse is returned as it is.
     */
    public static String changeUtcToLocal(String utc) {
        return convertTime(utc, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    public static String changeLocalToUTC(String local) {
        return convertTime(local, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    private static String convertTime(String time, TimeZone from, TimeZone to) {
        SimpleDateFormat in = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        SimpleDateFormat out = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        in.setTimeZone(from);
        out.setTimeZone(to);
        try {
            return out.format(in.parse(time));
        } catch (ParseException | NullPointerException e) {
            return time;
        }
    }

    /**
     * UTF-8 URL encoding; null gives "".
     */
    public static String setURLEncod(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * True only for a dotted IPv4 address outside the private, loopback, link-local, shared
     * (100.64/10), "this network" and multicast/reserved ranges.
     */
    public static boolean isValidPublicIp(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        String[] parts = ip.split("\\.");
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            o[i] = Integer.parseInt(parts[i]);
            if (o[i] > 255) {
                return false;
            }
        }
        return !(o[0] == 0 || o[0] == 10 || o[0] == 127 || o[0] >= 224
                || (o[0] == 100 && o[1] >= 64 && o[1] <= 127)
                || (o[0] == 169 && o[1] == 254)
                || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168));
    }

    /**
     * True when the text is one or more ASCII digits.
     */
    public static boolean RegExNumber(String text) {
        return text != null && text.matches("[0-9]+");
    }
}

/*
 * Process-wide wrapper around the default SharedPreferences that stores most values as encrypted
 * strings. getInstance(Context) must run once before the no-argument getInstance is used. The
 * typed put/get overloads turn booleans, ints and longs into strings and go through the String
 * put/get pair, which encrypt and decrypt with the application's key. The list, notification-info
 * and S_KEY helpers write raw values directly, without that encryption. Every write uses commit,
 * which blocks until the write finishes and returns whether it succeeded.
 */
package com.teltevex.necon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltevex.necon.ApplicationClass;

import java.util.ArrayList;

/**
 * //설정값 저장활용
 */
public class Prefs {
	public static final String NAME = "name";
	public static final String HCN = "2";
	public static final String EMAIL = "email";
	public static final String PW = "pw";
	public static final String AUTH = "auth";
	public static final String PNUM = "pnum";
	public static final String APP_VERSION = "app_version";
	public static final String UID = "uid";
	public static final String POPUP_ID = "popup_id";
	public static final String NECON_LATITUDE = "necon_latitude";
	public static final String NECON_LONGITUDE = "necon_longitude";
	public static final String UDID = "udid";
	public static final String LOGIN_DOMAIN = "domain";
	public static final String PUSH_MODE = "push_mode";
	public static final String PUSH_BAIDU = "2";
	public static final String PUSH_GCM = "1";
	public static final String PUSH_FCM = "4";
	public static final String BAIDU_PUSH_ID = "baidu_push_id";
	public static final String GCM_REG_ID = "gcm_reg_id";
	
	public final static String IS_FIRST_TIME_EXECUTE_THE_APP = "is_first_time_execute_the_app"; 

	
	public final static String IPCAM_COUNT = "ipcam_count";

	public final static String IPCAM_LISTVIEW_COLUMN = "ipcam_listview_column";
	public final static String DVR_LISTVIEW_COLUMN = "dvr_listview_column";
	public final static String PERMISSION_OK = "permission_ok";

	public static final String LATEST_IP_MATCHED = "latest_necon_ipmatched";
	public static final String LATEST_NECON_NAME = "latest_necon_name";
	public static final String LATEST_NECON_MEM_DATE = "latest_necon_mem_date";
	public static final String LATEST_NECON_GRADE = "latest_necon_grade";
	
	public static final String LATEST_NECON_ROUTER_MAC = "latest_necon_router_mac";
	public static final String LATEST_NECON_INTERNAL_IP = "latest_necon_internal_ip";
	public static final String LATEST_NECON_EXTERNAL_IP = "latest_necon_external_ip";
	
	public static final String LATEST_NECON_IS_CUST = "latest_necon_router_is_cust";
	public static final String LATEST_NECON_CUST_ID = "latest_necon_router_cust_id";
	public static final String LATEST_NECON_AOS_PACKAGE_NAME = "latest_necon_router_aos_package_name";
	public static final String LATEST_NECON_BUYER_NAME = "latest_necon_router_buyer_name";
	public static final String LATEST_NECON_EXTERNAL_PORT = "latest_necon_external_port";
	public static final String LATEST_NECON_SID = "latest_necon_sid";
	public static final String LATEST_NECON_NEW_ALERT = "latest_necon_new_alert";
	
	public static final String LATEST_NECON_EXTRA_DEVICE = "latest_necon_extra_device";
	public final static String LATEST_NECON_SELECTED_IDX = "latest_necon_selected_idx";
	public final static String LATEST_NECON_LONG_SELECTED_IDX = "latest_necon_long_selected_idx";

	public static final String DEBUG_MARK = "debug_mark";
	public static final String DEBUG_MQTT_URL = "debug_mqtt_url";
	public static final String DEBUG_SERVER_URL = "debug_server_url";
	public static final String FCM_TOKEN_ID = "fcm_token_id";
	public static final String LOCK_PASSWORD = "lock_password";
	public static final String NECON_LOCATION_NAME = "necon_location_name";
	
	//MARK: Use Widget Home
	public static final String APP_WIDGET_4x1_NECON_INDEX = "app_widget_4x1_necon_index";
	public static final String APP_WIDGET_4x3_NECON_INDEX = "app_widget_4x3_necon_index";
	public static final String APP_WIDGET_4x3_CAM_INDEX   = "app_widget_4x3_cam_index";

	public static final String NOTIFICATION_WIDGET1_INDEX = "noti_widget_widget1_index";
	public static final String NOTIFICATION_WIDGET_SHOW = "noti_show";
	public static final String NOTIFICATION_WIDGET_SHOW_THUMB = "noti_show_thumb";	
	
	public static final String NECON_AI_AIRCON = "necon_ai_aircon";
	
	public static final String LOCKSCREEN = "0";
	public static final String S_KEY = "s_key";
	public static final String NECON_GUIDE = "necon_guide_";
	public static final String EMPTY = "";
	
	public static final String NECON_GUIDE_TIME_IN = "necon_guide_time_in";
	public static final String NECON_GUIDE_TIME_OUT = "necon_guide_time_out";
	
	/**
	 * The single shared instance; it is null until getInstance(Context) first runs, and after that
	 * the no-argument getInstance returns it.
	 */
	private static Prefs self;
	private SharedPreferences mPrefs;

	private Prefs(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static Prefs getInstance(Context context) {
		// A later call with a different context still gets the instance built from the first
		// context.
		if (self == null)
			self = new Prefs(context);
		return self;
	}
	
	public static Prefs getInstance() {
		return self;
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}
	
	/**
	 * Returns the decrypted string, or an empty string when the key is absent or anything in the
	 * read throws.
	 */
	public String get(String key) {
		try {
			return get(key, "");
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Removes the key and commits, with the same effect as prefsRemove.
	 */
	public boolean del(String key) {
		SharedPreferences.Editor e = mPrefs.edit();
		return e.remove(key).commit();
	}

	public boolean put(String key, boolean value) {
		return put(key, String.valueOf(value));
	}
    
    /**
     * Boolean.valueOf yields true only for the text "true", ignoring case, so any other stored
     * text reads as false.
     */
    public boolean get(String key, boolean defaultValue) {
        try {
            return Boolean.valueOf(get(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            return false;
        }
    }
	
	public boolean put(String key, int value) {
		return put(key, String.valueOf(value));
	}
    
    /**
     * A parse failure returns 0, not defaultValue; a stored "abc" gives 0. An absent key yields
     * the default as text, which parses back to defaultValue.
     */
    public int get(String key, int defaultValue) {
        try {
            return Integer.valueOf(get(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            return 0;
        }
    }
	
	public boolean put(String key, long value) {
		return put(key, String.valueOf(value));
	}
	
	/**
	 * Same rule as the int overload: unparseable text gives 0L rather than defaultValue.
	 */
	public long get(String key, long defaultValue) {
		try {
			return Long.valueOf(get(key, String.valueOf(defaultValue)));
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Every typed put ends here, and the value is encrypted with ApplicationClass's key before it
	 * is stored; put(k, 5) stores the encrypted form of "5".
	 */
	public boolean put(String key, String value) {
		SharedPreferences.Editor e = mPrefs.edit();
		return e.putString(key, Utils.encrypt(value, ApplicationClass.getInstance().encryptKey())).commit();
	}

	public String get(String key, String defaultValue) {	    
		// An absent key returns defaultValue as is. A stored value equal to defaultValue is also
		// returned without decryption, and any other text is decrypted.
		String value = mPrefs.getString(key, defaultValue);
        return (value == null || value.equals(defaultValue)) ? value : Utils.decrypt(value, ApplicationClass.getInstance().encryptKey());
	}
	
	/*
	 * Key Values remove.
	 */ 
    public boolean prefsRemove( String key )
    {
        SharedPreferences.Editor prefsPrivateEditor = mPrefs.edit();
        prefsPrivateEditor.remove( key );
        return prefsPrivateEditor.commit();
    }
	
	/**
	 * Stores the count under the key itself as an int, and each item unencrypted under key_0,
	 * key_1 and so on. Shrinking a list leaves the higher-numbered items behind, but getList reads
	 * only up to the stored count.
	 */
	public boolean putList(String key, ArrayList<String> values) {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putInt(key, values.size());
		for (int i = 0; i < values.size(); i++) {
			e.remove(key + "_" + i);
			e.putString(key + "_" + i, values.get(i));
		}
		return e.commit();
	}
	
	public ArrayList<String> getList(String key) {
		ArrayList<String> values = new ArrayList<String>();
		// The count defaults to 0, so an unknown key gives an empty list; a missing item slot is
		// added as null.
		int size = mPrefs.getInt(key, 0);
		for (int i = 0; i < size; i++) {
			values.add(mPrefs.getString(key + "_" + i, null));
		}
		return values;
	}
	
	/**
	 * The three parts are joined with no separator, so ("ab","c","") and ("a","bc","") address the
	 * same int entry.
	 */
	public boolean setNotificationInfo(String key1, String key2, String key3, int value) {
		SharedPreferences.Editor e = mPrefs.edit();
		return e.putInt(key1+key2+key3, value).commit();
	}
	
	public int getNotificationInfo(String key1, String key2, String key3, int defaultValue) {
		return mPrefs.getInt(key1+key2+key3, defaultValue);
	}
	
	/**
	 * The S_KEY value is stored and read as plain text, bypassing the encryption used by put and
	 * get.
	 */
	public boolean putKey(String key) {		
		SharedPreferences.Editor e = mPrefs.edit();
		return e.putString(S_KEY, key).commit();
	}
	
	public String getKey() {
		return mPrefs.getString(S_KEY, "");
	}
	
}

package com.teltevex.necon.conn;

public class VolleyQue {

    /**
     * GET_SERVER_KEY and GET_SERVER_KEY_test name different scripts; switching between them
     * changes only the request target.
     */
    public static final String GET_SERVER_KEY = "get_key.php";
    public static final String GET_SERVER_KEY_test = "empty.php";

    /**
     * Each script constant is a relative name that a caller must join to a base address; changing
     * a value here changes the target for every use of the constant.
     */
    public static final String LOGIN = "login.php";
    public static final String LOGOUT = "logout.php";
    public static final String LOGIN_PAGE = "login_page.php";
    public static final String STORAGE_FILE_LIST = "get_ipcam_file_list.php";
    public static final String STORAGE_FILE_DELETE = "del_ipcam_file.php";

    public static final String GET_STATION_INFO = "get_station_info.php";
    public static final String GET_STATION_SECU_MODE = "get_station_secu_mode.php";
    public static final String GET_SENSOR_LIST = "get_sensor_list.php";
    public static final String GET_SENSOR_IPCAM = "get_sensor_ipcam.php";
    public static final String GET_SENSOR_NAME_LIST = "get_sensor_name_list.php";
    public static final String CHECK_CUSTOMER_AUTH = "check_customer_auth.php";
    /**
     * The value is reset_device.php; the constant name and the script name differ, so look up uses
     * by value as well as by name.
     */
    public static final String FIST_TIME_RESET = "reset_device.php";
    public static final String GET_EXTRA_DEVICE_LIST = "get_extra_device_list.php";
    public static final String GET_BRAND = "get_brand.php";
    public static final String GET_VERSION_LIST = "get_version_list.php";

    public static final String GET_SENSOR_HISTORY = "get_sensor_history.php";
    /**
     * Eight %s slots in order: host, user, password, ip, mask, gateway, dns0, dns1. The host slot
     * has no port, and String.format does not URL-encode, so values containing & or spaces must be
     * encoded first.
     */
    public static final String SET_STATICIP = "http://%s/cgi-bin/set_staticip_dg.cgi?user=%s&pwd=%s&ip=%s&mask=%s&gateway=%s&dns0=%s&dns1=%s";
    /**
     * Seven %s slots: host, user, password, then upnp_enable, upnp_web_port, upnp_video_port and
     * upnp_rtsp_port; since every slot is %s, ints can be passed directly and are printed through
     * toString.
     */
    public static final String SET_UPNP = "http://%s/cgi-bin/set_upnp.cgi?user=%s&pwd=%s&upnp_enable=%s&upnp_web_port=%s&upnp_video_port=%s&upnp_rtsp_port=%s";

    /**
     * Like WIFI_SCAN_START and IMAGECAPTURE below, this value has no .php extension, so it is not
     * in the script-name form of its neighbours.
     */
    public static final String IS_RECODING_CHECK = "ipcam_recoding_check";

    public static final String GET_PUSHT_STATE = "get_whether_push.php";
    public static final String SET_PUSH_STATE = "set_whether_push.php";
    public static final String GET_STATION_LOCATION = "get_station_location.php";
    public static final String SET_STATION_LOCATION = "set_station_location.php";

    public static final String GET_SCHEDULE = "get_schedule_list.php";
    public static final String SET_SCHEDULE = "set_schedule.php";
    public static final String DEL_SCHEDULE = "del_schedule.php";
    public static final String MOD_SCHEDULE = "update_schedule.php";

    public static final String GET_TV_SCHEDULE = "get_broadcast_list.php";
    public static final String GET_SENSOR_INFO = "get_sensor_info.php";
    public static final String SET_SENSOR_INFO = "set_sensor_info.php";

    public static final String GET_SENSOR_INFO_SMART_PLUG = "get_sensor_info_sp.php";
    public static final String GET_SENSOR_INFO_DOORLOCK = "get_sensor_info_doorlock.php";
    public static final String SET_SMART_DOOR_N_LOCK_STATUS = "set_sensor_push_status_doorlock.php";
    public static final String GET_SENSOR_INFO_LIGHT_SWITCH = "get_sensor_info_ls.php";
    public static final String GET_SENSOR_INFO_GAS_CIRCUIT_BREAKER = "get_sensor_info_gcb.php";
    public static final String SET_CHANGE_SENSOR_NAME = "set_change_sensor_name.php";

    public static final String GET_SENSOR_ALERT_LIST_ATHOME = "get_sensor_alert_list_athome.php";
    public static final String DEL_IPACM = "del_ipcam.php";
    public static final String GET_IPCAM = "get_ipcam.php";
    public static final String GET_IPCAM_CGI = "get_ipcam_cgi.php";
    public static final String SET_IPCAM = "set_ipcam.php";
    public static final String SET_FAVOR_CHANNEL = "set_favor_channel.php";
    public static final String SET_IPCAM_PORT = "set_ipcam_port.php";
    public static final String IS_SDCARD_CHECK = "ipcam_sdcard_check";
    public static final String DEL_STATION = "del_station.php";
    public static final String SET_SENSOR_IPCAM = "set_sensor_ipcam.php";
    public static final String SET_SENSOR_IPCAM_STATUS = "set_sensor_ipcam_status.php";


    public static final String CHANGE_USER_INFO = "change_user_info.php";

    /**
     * CHANGE_SENSOR_NAME and SET_CHANGE_SENSOR_NAME hold different values, so the two are not
     * interchangeable.
     */
    public static final String CHANGE_SENSOR_NAME = "change_sensor_name.php";
    public static final String CHANGE_SENSOR_NAME_LIGHT_SWITCH = "change_sensor_name_ls.php";
    public static final String CHANGE_USER_PASS = "change_user_pass.php";
    public static final String CHANGE_USER_PASS_NEW = "change_user_pass_new.php";
    public static final String CHANGE_IPCAM_NAME = "change_ipcam_name.php";
    public static final String CHANGE_STATION_NAME = "change_station_name.php";
    public static final String SIGN_UP = "signup.php";
    public static final String GET_USER_ID = "get_user_id.php";
    public static final String GET_USER_PASS = "get_user_pass.php";
    /**
     * WITHDRAWAL maps to signout.php, which differs from LOGOUT's logout.php.
     */
    public static final String WITHDRAWAL = "signout.php";
    public static final String SEND_SMS = "get_verify_num.php";
    public static final String AUTH_BIRTH = "set_user_birth.php";
    public static final String CUST_MANUAL = "set_nsok_customer_manual.php";

    public static final String SET_SYNC_REMOCON = "set_sync_remocon.php";
    public static final String GET_SHARE_REMOCON = "get_share_remocon.php";
    public static final String GET_SHARE_REMOCON_LIST = "get_share_remocon_list.php";
    public static final String DEL_SHARE_REMOCON = "del_share_remocon.php";
    public static final String SHARE_REMOCON = "share_remocon.php";
    public static final String SEARCH_REMOCON = "search_remocon.php";
    public static final String GET_LAMP_MODE = "get_lamp_mode.php";
    public static final String GET_LAMP_WEATHER = "get_lamp_weather.php";
    public static final String GET_LAMP_TEMPERATURE = "get_lamp_temperature.php";
    public static final String GET_LAMP_WEATHER_LOCATION = "get_lamp_weather_location.php";
    public static final String SET_LAMP_WEATHER_LOCATION = "set_lamp_weather_location.php";
    public static final String SET_LAMP_MODE = "set_lamp_mode.php";
    public static final String SET_LAMP_WEATHER_COLOR = "set_lamp_weather_color.php";
    public static final String SET_LAMP_TEMPERATURE_SENSOR = "set_lamp_temperature_sensor.php";
    public static final String GET_AIR_ALERT = "get_air_alert.php";
    public static final String SET_AIR_ALERT = "set_air_alert.php";
    public static final String SET_AIR_REMOCON = "set_air_remocon.php";
    public static final String GET_TEMPERATURE_LIST = "get_temperature_list.php";
    public static final String SET_TEMPERATURE_ALARM = "set_temperature_alarm.php";

    public static final String GET_COUNTRY_CODE = "get_country_code.php";
    /**
     * The host slot is %s but the port slot is %d, so the port must be an int or Integer; passing
     * a String throws IllegalFormatConversionException. The remaining four %s slots take user,
     * password, start_time and end_time, and sub_type is fixed in the template.
     */
    public static final String STORAGE_PICTURE = "http://%s:%d/cgi-bin/get_sdpic_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s";
    public static final String STORAGE_VIDEO = "http://%s:%d/cgi-bin/get_sdvid_list.cgi?user=%s&pwd=%s&sub_type=0&start_time=%s&end_time=%s";
    /**
     * Six slots: host %s, port %d, user %s, password %s, type %d, fname %s; both %d slots need
     * integer arguments.
     */
    public static final String STORAGE_DOWNLOAD = "http://%s:%d/cgi-bin/download_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s";
    public static final String STORAGE_DELETE = "http://%s:%d/cgi-bin/delete_sdcard_file.cgi?user=%s&pwd=%s&type=%d&fname=%s";

    /**
     * These templates have no user or pwd parameters, so getEveryXcamUrl returns them unchanged;
     * the slots here are host, port as %d, date, and page as %d.
     */
    public static final String STORAGE_XCAM_LIST_SERCH_PAGE     = "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&page=%d";  // 썸네일과 페이지
    public static final String STORAGE_XCAM_LIST_SERCH_TOTAL    = "http://%s:%d/httpapi/SearchData?action=getlist&date=%s&getpagenum=0";  // 주소 행자수 뽑을때
    /**
     * The third and fourth arguments fill the two path segments after the port, in that order.
     */
    public static final String STORAGE_XCAM_DOWNLOAD            = "http://%s:%d/data/%s/%s";     // 파일 받기
    public static final String STORAGE_XCAM_ROOT_SERCH_PAGE     = "http://%s:%d/httpapi/SearchData?action=getroot&page=%d";  // 년월 리스트
    public static final String STORAGE_XCAM_ROOT_SERCH_TOTAL    = "http://%s:%d/httpapi/SearchData?action=getroot&getpagenum=0";   // 년월리스트 숫자
    /**
     * Slots: host, port as %d, date and filename; String.format puts the filename into the query
     * unencoded.
     */
    public static final String STORAGE_XCAM_DELETE              = "http://%s:%d/httpapi/SearchData?action=deletefile&date=%s&filename=%s";    // 파일지우기

    public static final String GET_STATION_LIST = "get_station_list.php";
    public static final String SET_STATION_MEMBER = "set_station_member.php";
    public static final String GET_MEMBER = "get_member.php";
    public static final String DEL_MEMBER = "del_member.php";
    public static final String SET_STATION_SECU_MODE = "set_station_secu_mode.php";

    public static final String SET_CLOVA = "set_clova_device.php";
    public static final String DEL_CLOVA = "del_clova_device.php";

    /**
     * The single %s takes the address text, which String.format inserts as given, so spaces or
     * non-ASCII characters need URL encoding beforehand.
     */
    public static final String GET_GEO_URL = "http://maps.google.com/maps/api/geocode/json?address=%s&sensor=false";

    public static final String WIFI_SCAN_START = "ipcam_wifi_scan_start";
    public static final String WIFI_SCAN_RESULT = "ipcam_wifi_scan_result";
    public static final String WIFI_CONNECT = "ipcam_wifi_connect";
    public static final String IMAGECAPTURE = "imageCapture";
    /**
     * The value is a String, not an int, so compare results with RESULT_CODE_SUCCESS.equals(code);
     * == on strings compares references.
     */
    public static final String RESULT_CODE_SUCCESS = "0";


    public static final String SET_NSOK_CUSTOMER = "set_nsok_customer.php";
    public static final String USER_CUSTOMER_MAPPING = "set_user_cust_mapping.php";

    public static final String GET_NSOK_RUSHED_STATUS = "get_nsok_rushed_status.php";
    public static final String SET_PRESET = "set_preset.php";
    public static final String GET_PRESET_LIST = "get_preset_list.php";
    public static final String GET_DVR = "get_dvr.php";
    public static final String SET_DVR = "set_dvr.php";

    public static final String GET_STATION_STATUS = "get_station_reg_status.php";
    public static final String GET_BUTTON = "get_button.php";

    public static final String DEL_DVR = "del_dvr.php";
    public static final String MOD_DVR = "change_dvr_info.php";

    public static final String SET_DVR_SSECURITY = "set_dvr_ssecurity.php";
    public static final String DEL_DVR_SSECURITY = "del_dvr_ssecurity.php";
    public static final String SET_SSECURITY_MAIN_DEVICE = "set_ssecurity_main_device.php";
    public static final String DEL_SSECURITY_MAIN_DEVICE = "del_ssecurity_main_device.php";
    public static final String SET_MAIN_DEVICE_MEMBER = "set_main_device_member.php";
    public static final String DEL_MAIN_DEVICE_MEMBER = "del_main_device_member.php";
    public static final String GET_MAIN_DEVICE_MEMBER = "get_main_device_member.php";
    public static final String SET_MAIN_DEVICE_PUSH_STATUS = "set_main_device_push_status.php";
    public static final String GET_MAIN_DEVICE_PUSH_STATUS = "get_main_device_push_status.php";
    public static final String SET_SENSOR_PUSH_STATUS = "set_sensor_push_status.php";

    public static final String GET_DANAL_AUTH_USER = "get_danal_auth_user.php";

    public static final String GET_GEO_BY_CITYNAME = "get_geo_by_cityname";

    public static final String GET_VIRTUAL_STATION_SECU_MODE = "get_main_device_secu_mode.php";
    public static final String SET_VIRTUAL_STATION_SECU_MODE = "set_main_device_secu_mode.php";

    public static final String GET_VOICE_SETTING = "get_ipcam_audio_status.php";
    public static final String SET_VOICE_SETTING = "set_ipcam_audio_status.php";
    public static final String SET_VOICE_ACTION = "set_voice_action.php";

    public static final String GET_IPCAM_VARS = "get_ipcam_vars";

    /**
     * Unlike the STORAGE_ templates, the port slot here is %s, so either an int or a String port
     * works; the last two slots take user and password.
     */
    public static final String NECONCAM_GET_SDCARD_STATUS = "http://%s:%s/cgi-bin/get_sdc_status.cgi?user=%s&pwd=%s";
    public static final String NECONCAM_SDCARD_FORMAT = "http://%s:%s/cgi-bin/format_sdc.cgi?user=%s&pwd=%s";
    /**
     * The fourth %s places a whole URL inside the query, and String.format does not encode it, so
     * any ? or & in that URL must be percent-encoded first.
     */
    public static final String NECONCAM_UPGRADE = "http://%s:%s/cgi-bin/set_upgrade_fileurl.cgi?user=%s&pwd=%s&url=%s";

    public static final String SET_KT_GENIE = "set_kt_genie.php";
    public static final String DEL_KT_GENIE = "del_kt_genie.php";

    /**
     * Strips the user and password parameters from a template before it is formatted. For
     * STORAGE_PICTURE, removing "user=%s&pwd=%s" leaves "...get_sdpic_list.cgi?&sub_type=0...",
     * and the second replace turns "?&" into "?", giving
     * "...get_sdpic_list.cgi?sub_type=0&start_time=%s&end_time=%s" with two fewer slots. For
     * NECONCAM_GET_SDCARD_STATUS the result ends in a bare "?". The match is on the literal %s
     * text, so an already formatted URL or any template without that text comes back unchanged,
     * and a null argument throws NullPointerException.
     */
    public static String getEveryXcamUrl(String wifiCamUrl) {
        return wifiCamUrl.replace("user=%s&pwd=%s", "").replace("?&", "?");
    }

}

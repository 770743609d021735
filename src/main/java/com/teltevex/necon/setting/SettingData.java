/*
 * Key names under which the app's preferences store user, login and last-used device values; the
 * settings activities read, write and delete entries through these constants. Some stored strings
 * differ from the constant names, e.g. LATEST_UPGRADE_URL is "latest_necon_upgradeurl", so look
 * entries up by constant.
 */
package com.teltevex.necon.setting;

/**
 * 설정에서 사용자 설정 파일 사용하는 데이터 값들
 *
 */
public class SettingData {
	public static final String LOGIN_DOMAIN = "domain";
	public static final String AUTH = "auth";
	
	public static final String EMAIL = "email";
	public static final String UID = "uid";
	public static final String PW = "pw";
	public static final String NAME = "name";
	public static final String PNUM = "pnum";
	public static final String LOCK_PASSWORD = "lock_password";
	public static final String LATEST_NECON_NAME = "latest_necon_name";
	public static final String LATEST_NECON_SID = "latest_necon_sid";
	public static final String LATEST_NECON_EXTERNAL_IP = "latest_necon_external_ip";
	public static final String LATEST_NECON_EXTERNAL_PORT = "latest_necon_external_port";
	public static final String LATEST_NECON_GRADE = "latest_necon_grade";
	public static final String LATEST_NECON_NEW_ALERT = "latest_necon_new_alert";
	public static final String LATEST_NECON_MEM_DATE = "latest_necon_mem_date";
	public static final String LATEST_UPGRADE_URL = "latest_necon_upgradeurl";
	public static final String LATEST_IP_MATCHED = "latest_necon_ipmatched";
	public static final String GCM_REG_ID = "gcm_reg_id";
	public static final String NOTICE_NUM = "notice_num";
	/**
	 * Read by logout and sent to the server as device_id, then deleted on a successful logout.
	 */
	public static final String UDID = "udid";
	public static final String APP_VERSION = "app_version";
	public static final String LATEST_NECON_ROUTER_MAC = "latest_necon_router_mac";
					
	public static final String LATEST_NECON_INTERNAL_IP = "latest_necon_internal_ip";
}

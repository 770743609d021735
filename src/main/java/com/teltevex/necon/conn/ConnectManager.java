/*
 * Wraps the platform Wi-Fi and connectivity services for the app. It reports whether Wi-Fi, mobile
 * or any network is connected, reads the device and gateway addresses, SSID and BSSID, and scans
 * for networks. The two connectSelectWifi overloads build a WifiConfiguration from an SSID and
 * security text. They add it only if no saved network has that quoted SSID, then look it up again
 * to enable it and reconnect. getInstalce keeps one shared instance in self, and every constructor
 * call overwrites the static mContext.
 */
package com.teltevex.necon.conn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;

import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.util.MLog;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConnectManager {
    /**
     * Shared instance, set only by getInstalce on its first call.
     */
    public static ConnectManager self;
    private static Context mContext;

    // ================================================================================================================================
    // Variables (Wi-Fi)
    // ================================================================================================================================
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    // ================================================================================================================================
    // getInstalce
    // ================================================================================================================================
    public static ConnectManager getInstalce(Context context) {
        // The first call's context is the one kept; later calls return the same instance whatever
        // context they pass.
        if(self == null) {
            self = new ConnectManager(context);
        }
        return self;
    }

    // ================================================================================================================================
    // Constructor
    // ================================================================================================================================
    public ConnectManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // ================================================================================================================================
    // Wi-Fi Method
    // ================================================================================================================================
    public WifiManager getWIFIManager() {
        return mWifiManager;
    }

    public void startScan(){
        // Only requests a scan; the results are read later through getScanResult.
        mWifiManager.startScan();
    }

    public ArrayList<ScanResult> getScanResult(){
        // A cast, not a copy, so callers get the list object getScanResults returned.
        return (ArrayList<ScanResult>) mWifiManager.getScanResults();
    }

    // ================================================================================================================================
    // Wi-Fi Connect
    // ================================================================================================================================
    public ConnectivityManager getConnectivityManager(){
        return mConnectivityManager;
    }

    public void setEnableWIFI(){
        // Asks to turn Wi-Fi on only when it is off; the change can complete after this returns.
        if(!mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(true);
        }
    }

    public boolean isWIFIConnected() {
        // The null check guards against a device that has no network of this type.
        return (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
    }

    public boolean isMobileConnected() {
        return (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
    }

    /**
     * Covers whichever network is active, Wi-Fi or mobile, unlike the two type-specific checks
     * above.
     */
    public boolean isOnline() {
        return (mConnectivityManager.getActiveNetworkInfo() != null &&
                mConnectivityManager.getActiveNetworkInfo().isConnected());
    }

    public String getCurrentIPAddress() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),(ip >> 16 & 0xff),(ip >> 24 & 0xff));
    }

    public String getSSID(){
        if(isWIFIConnected()){
            // Returns "" without asking WifiManager when Wi-Fi is not connected, and otherwise the
            // SSID exactly as the platform reports it.
            return mWifiManager.getConnectionInfo().getSSID();
        }else{
            return "";
        }
    }

    public String getBSSID() {
        // "0" is returned only if reading the connection info throws; a null from getBSSID is
        // passed through.
        String bssid = "0";
        try {
            bssid = mWifiManager.getConnectionInfo().getBSSID();
        } catch(Exception e) {}
        return bssid;
    }

    public String getHostIP() {
        // Returned unchanged if any step below throws.
        String strIP = "192.168.0.1";
        try {
            DhcpInfo dhcp = mWifiManager.getDhcpInfo();
            int ip = dhcp.gateway;
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ip = Integer.reverseBytes(ip);
            }
            // toByteArray returns the shortest two's-complement form, so a gateway of 0 gives the
            // single byte 00; getByAddress then throws and the default is kept.
            strIP = InetAddress.getByAddress(BigInteger.valueOf(ip).toByteArray()).getHostAddress();
        }catch(Exception e){
            e.printStackTrace();
        }
        MLog.i("necon host ip : " + strIP);
        return strIP;
    }

    public boolean connectExistAP(String target){
        boolean result = false;
        WifiConfiguration wf;
        // With no list of saved networks, it returns false without touching the connection.
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if(list == null) {
            return result;
        }
        for(int i=0; i<list.size(); ++i) {
            wf = list.get(i);
            if(wf.SSID != null) {
                // Accepts the saved SSID with or without surrounding quotes; only the first match
                // is used.
                if(wf.SSID.equals("\""+target+"\"") || wf.SSID.equals(target)){
                    mWifiManager.disconnect();
                    // Passing true makes enableNetwork disable the other saved networks so the
                    // device joins this one, and reconnect then starts the join.
                    mWifiManager.enableNetwork (wf.networkId, true);
                    mWifiManager.reconnect ();
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void connectSelectWifi(ScanResult item, String pwd) {
        String ssid = item.SSID;
        String security = item.capabilities;
        // Lowercased so the contains checks below match capability text such as
        // "[WPA2-PSK-CCMP][ESS]" whatever its case. WEP is tested before WPA, so text naming both
        // is set up as WEP, and text naming neither is set up as open.
        security = security.toLowerCase(Locale.US);
        MLog.i("WIFI접속명령:", ssid,  security);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        WifiConfiguration wifiConfig1 = new WifiConfiguration();
        // Saved SSIDs are compared in quoted form: MyNet becomes "MyNet" with the quote marks
        // included, and that string is the key for both lookups below.
        wifiConfig1.SSID = "\"".concat(ssid).concat("\"");
        wifiConfig1.status = WifiConfiguration.Status.DISABLED;
        wifiConfig1.priority = 4000;

        if (security.contains("wep")) {
            MLog.i("WEP");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // The password passes through wepKey, so a hex key goes in unquoted and any other text
            // goes in quoted.
            wifiConfig1.wepKeys[0] = wepKey(pwd);
            wifiConfig1.wepTxKeyIndex = 0;
        }else if (security.contains("wpa")) {
            MLog.i("WPA");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            // Quoted so the platform reads the key as a passphrase rather than as hex.
            wifiConfig1.preSharedKey = "\"".concat(pwd).concat("\"");
        } else {
            MLog.i("OPEN");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // Open networks get key management NONE and no authentication algorithm.
            wifiConfig1.allowedAuthAlgorithms.clear();
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }

        WifiConfiguration wifiConfigTmp;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        boolean exist = false;
        // When a saved network already has this SSID, it is left as saved; wifiConfig1 and its key
        // are added only when none matches.
        for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {
            wifiConfigTmp = iterator.next();
            if (wifiConfigTmp.SSID != null) {
                if (wifiConfigTmp.SSID.equals(wifiConfig1.SSID)) {
                    MLog.i("목록에 있음 : " + wifiConfigTmp.SSID);
                    wifiConfig = wifiConfigTmp;
                    exist = true;
                    break;
                }
            }
        }

        if (!exist) {
            MLog.i("목록에 없음 - 추가 : " + wifiConfig1.SSID);
            mWifiManager.addNetwork(wifiConfig1);
            // Re-read after addNetwork so the next loop finds the new entry with the networkId the
            // platform assigned.
            configuredNetworks = mWifiManager.getConfiguredNetworks();
        }

        // Enables the first saved entry with the quoted SSID, disabling the others, then
        // reconnects; if none matches, nothing is enabled.
        for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {
            wifiConfigTmp = iterator.next();
            if (wifiConfigTmp.SSID != null) {
                if (wifiConfigTmp.SSID.equals(wifiConfig1.SSID)) {
                    mWifiManager.disconnect();
                    mWifiManager.enableNetwork(wifiConfigTmp.networkId, true);
                    mWifiManager.reconnect();
                    MLog.i("접속명령");
                    break;
                }
            }
        }
    }

    /**
     * Follows the same steps as the ScanResult overload, but the SSID and capability text come
     * from the caller; security must not be null, since it is lowercased first.
     */
    public void connectSelectWifi(String ssid, String security, String pwd) {
        security = security.toLowerCase(Locale.US);
        MLog.i("WIFI접속명령:", ssid,  security);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        WifiConfiguration wifiConfig1 = new WifiConfiguration();
        wifiConfig1.SSID = "\"".concat(ssid).concat("\"");
        wifiConfig1.status = WifiConfiguration.Status.DISABLED;
        wifiConfig1.priority = 4000;

        if (security.contains("wep")) {
            MLog.i("WEP");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig1.wepKeys[0] = wepKey(pwd);
            wifiConfig1.wepTxKeyIndex = 0;
        }else if (security.contains("wpa")) {
            MLog.i("WPA");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig1.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig1.preSharedKey = "\"".concat(pwd).concat("\"");
        } else {
            MLog.i("OPEN");
            wifiConfig1.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig1.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig1.allowedAuthAlgorithms.clear();
            wifiConfig1.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig1.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }

        WifiConfiguration wifiConfigTmp;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        boolean exist = false;
        for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {
            wifiConfigTmp = iterator.next();
            if (wifiConfigTmp.SSID != null) {
                if (wifiConfigTmp.SSID.equals(wifiConfig1.SSID)) {
                    MLog.i("목록에 있음 : " + wifiConfigTmp.SSID);
                    wifiConfig = wifiConfigTmp;
                    exist = true;
                    break;
                }
            }
        }

        if (!exist) {
            MLog.i("목록에 없음 - 추가 : " + wifiConfig1.SSID);
            mWifiManager.addNetwork(wifiConfig1);
            configuredNetworks = mWifiManager.getConfiguredNetworks();
        }

        for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {
            wifiConfigTmp = iterator.next();
            if (wifiConfigTmp.SSID != null) {
                if (wifiConfigTmp.SSID.equals(wifiConfig1.SSID)) {
                    mWifiManager.disconnect();
                    mWifiManager.enableNetwork(wifiConfigTmp.networkId, true);
                    mWifiManager.reconnect();
                    MLog.i("접속명령");
                    break;
                }
            }
        }
    }

    public void removeSpecificWifi(String Ssid){
        try{
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
            WifiConfiguration wifiConfigTmp;
            for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {
                wifiConfigTmp = iterator.next();
                if (wifiConfigTmp.SSID != null) {
                    // contains matches substrings, so every saved network whose SSID includes Ssid
                    // is removed; "cam" removes both "cam" and "camera". Any exception is printed
                    // and ends the loop.
                    if (wifiConfigTmp.SSID.contains(Ssid)) {
                        MLog.i("SSID 삭제 : " + wifiConfigTmp.SSID);
                        mWifiManager.removeNetwork(wifiConfigTmp.networkId);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /** A WEP password of 10, 26 or 58 hex digits is a hex key, passed unquoted. Any other is quoted as text. */
    private String wepKey(String pwd) {
        // For example, "0A1B2C3D4E" (10 hex digits) is returned as it is, while "abc12" (5
        // characters) becomes "abc12" wrapped in quote marks, as does any 10-character password
        // that is not hex.
        return (pwd.length() == 10 || pwd.length() == 26 || pwd.length() == 58) && isHexString(pwd) ? pwd : "\"".concat(pwd).concat("\"");
    }

    public boolean isHexString(String s) {
        // matches needs the whole string to fit the pattern, so "" and any text with a non-hex
        // character give false.
        return s.matches("[\\dA-Fa-f]+");
    }
}

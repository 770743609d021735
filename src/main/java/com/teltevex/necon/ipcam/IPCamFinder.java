/*
 * Finds cameras on the local Wi-Fi by broadcasting one UDP query and collecting the replies on
 * this worker thread. run() opens a broadcast socket and sends the query to the subnet broadcast
 * address, which it computes from DHCP data. It then reads replies until two seconds pass with
 * none or until cancel() stops it. Each reply yields a dotted IP and an ID taken from payload
 * bytes 12 to 23, and each new address other than the phone's own is passed to the listener. Every
 * listener callback runs on this thread, and neconCamFindFinish comes last whenever run obtained a
 * listener.
 */
package com.teltevex.necon.ipcam;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teltevex.necon.util.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPCamFinder extends Thread {
    /**
     * Used both as the local port the socket binds to and as the destination port of the
     * broadcast.
     */
    private static final int PORT = 6799;
    private static final String MSG = "2c0100005a5a00000c000000";
    /**
     * Receive timeout: the first gap of this length without a reply ends the search.
     */
    private static final int TIMEOUT_MS = 2000;
    private static final String IPADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * mRunning and mSocket are volatile because cancel() runs on another thread while run() reads
     * them.
     */
    private volatile boolean mRunning;
    /**
     * Holds the addresses already reported during this finder's life, so each IP gets at most one
     * neconCamFind call.
     */
    private ArrayList<String> mDevices;
    private volatile DatagramSocket mSocket;
    /**
     * A weak reference, so the finder does not keep the listener alive; run() takes one strong
     * reference at the start and holds it until it returns.
     */
    private WeakReference<INeconCamFinder> mFinder;
    private WifiManager mWiFi;
    
    public interface INeconCamFinder {
        void neconCamFindStart();
        void neconCamFind(String ip, String id);
        void neconCamFindFinish();
        void neconCamFindError();
    }
    
    public IPCamFinder(WifiManager wifi, INeconCamFinder finder) {
        mFinder = new WeakReference<INeconCamFinder>(finder);
        mWiFi = wifi;
        mDevices = new ArrayList<String>();
    }
    
    /**
     * Clearing the flag alone would not wake a receive() that can block for up to two seconds.
     * Closing the socket makes that receive throw, which ends run through the outer catch and
     * still reaches the finish callback.
     */
    public void cancel() {
        mRunning = false;
        if (mSocket != null) {
            mSocket.close();
        }
    }
    
    @Override
    public void run() {
        if (mFinder != null) {
            INeconCamFinder finder = mFinder.get();
            if (finder != null) {
                finder.neconCamFindStart();
                try {
                    mRunning = true;
                    mSocket = new DatagramSocket(PORT);
                    mSocket.setBroadcast(true);
                    mSocket.setSoTimeout(TIMEOUT_MS);
                    byte[] sendData = hexStringToByteArray(MSG);
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), PORT);
                    mSocket.send(sendPacket);
                    // A reply longer than 48 bytes is cut to 48, and only its first 24 bytes are
                    // used.
                    byte[] receiveData = new byte[48];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        WifiInfo wifiInfo = mWiFi.getConnectionInfo();
                        int intMyIp = wifiInfo.getIpAddress();
                        String myIP = String.format(Locale.US, "%d.%d.%d.%d", (intMyIp & 0xff), (intMyIp >> 8 & 0xff), (intMyIp >> 16 & 0xff), (intMyIp >> 24 & 0xff));
                        Pattern ptn = Pattern.compile(IPADDRESS_PATTERN);
                        
                        byte[] id = new byte[12];
                        
                        while (mRunning) {
                            // If the socket is closed while mRunning is still true, it is reopened
                            // on the same port so the wait can continue.
                            if (mSocket.isClosed()) {
                                mSocket = new DatagramSocket(PORT);
                                mSocket.setSoTimeout(TIMEOUT_MS);
                            }
                            
                            // Blocks until a reply arrives or TIMEOUT_MS passes. A timeout throws
                            // SocketTimeoutException, which leaves the loop through the empty
                            // catch below and is the normal end of the search.
                            mSocket.receive(receivePacket);
                            
                            // InetAddress.toString() gives "hostname/address" or "/address", so
                            // the regex below pulls out the bare dotted quad.
                            String ip = receivePacket.getAddress().toString();
                            // Clearing comes first because a shorter reply copies fewer bytes and
                            // would otherwise keep the tail of the previous ID.
                            Arrays.fill(id, (byte) 0);
                            // ID bytes are 12 to 23 of the payload. A 48-byte reply copies 12 of
                            // them, a 20-byte reply copies 8, and a reply of 12 bytes or less
                            // copies none, giving an empty ID.
                            int idLen = Math.max(0, Math.min(12, receivePacket.getLength() - 12));
                            System.arraycopy(receivePacket.getData(), receivePacket.getOffset() + 12, id, 0, idLen);
                            String strId = byteArrayToString(id);
                            
                            MLog.i("IP:" + ip, "ID:" + strId);
                            
                            Matcher m = ptn.matcher(ip);
                            if (m.find()) {
                                ip = m.group();
                                // Skips repeats and the phone's own address, since the query goes
                                // to the same port this socket listens on.
                                if (!mDevices.contains(ip) && !ip.equals(myIP)) {
                                    mDevices.add(ip);
                                    finder.neconCamFind(ip, strId);
                                }
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        
                    }
                    // Closes the socket on the normal path; the finally block closes it again, and
                    // a second close on a DatagramSocket has no effect.
                    mSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mSocket != null) {
                        mSocket.close();
                    }
                    // Runs whether the search ended normally, through cancel() or through an
                    // error.
                    finder.neconCamFindFinish();
                }
            }
        }
    }
    
    /**
     * When no DHCP info is available, calls neconCamFindError and returns null.
     */
    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWiFi.getDhcpInfo();
        if (dhcp == null) {
            if (mFinder != null) {
                INeconCamFinder n = mFinder.get();
                if (n != null) {
                    n.neconCamFindError();
                }
            }
            
            return null;
        }
        
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
    
    /**
     * Turns each pair of hex digits into one byte, high nibble first, so "a5" gives 0xA5; the
     * result has half as many bytes as the string has characters.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                  + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
    
    /**
     * Decodes UTF-8 up to the first zero byte, or the whole array if it has none, which drops the
     * ID's zero padding; returns null if the charset lookup throws.
     */
    private String byteArrayToString(byte[] data) {
        int i = 0;
        for (; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }
        
        String strResult = null;
        try {
            strResult = new String(data, 0, i, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return strResult;
    }
}

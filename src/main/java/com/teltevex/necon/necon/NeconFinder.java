/*
 * Runs one UDP discovery on its own thread. It binds PORT, broadcasts MSG to the Wi-Fi subnet's
 * broadcast address, then reads replies until TIMEOUT_MS pass with none or cancel() is seen. Each
 * reply from a new IPv4 sender that is not this phone and has a non-default sid is reported once
 * through neconFind. Once run passes the listener check, neconFindFinish fires in finally, even
 * after errors or a cancel. Missing DHCP info first triggers neconFindError. All callbacks run on
 * this worker thread.
 */
package com.teltevex.necon.necon;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.io.IOException;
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

public class NeconFinder extends Thread {
    private static final int PORT = 47556;          // 네콘 브로드캐스트 송수신 포트

    private static final String MSG = "TELTEVEX NECON"; // 네콘 브로드캐스트 메세지

    /**
     * The timeout applies to each receive call, so every reply restarts the wait and the loop ends
     * only after 3 s of silence.
     */
    private static final int TIMEOUT_MS = 3000;     // 네콘 찾기 타임아웃

    /**
     * 네콘 찾기 인터페이스
     */
    public static interface INeconFinder {
        /**
         * 네콘 찾기 완료
         */
        public void neconFindFinish();

        /**
         * 네콘 비 정상 완료
         */
        public void neconFindError();

        /**
         * 네콘 하나 찾기 성공
         *
         * @param address
         * @param sid
         */
        public void neconFind(String address, String sid);
    }

    private static final String IPADDRESS_PATTERN =
            "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

    /**
     * Volatile so that cancel() from another thread is seen. The flag is checked only between
     * receives, so stopping can take up to TIMEOUT_MS.
     */
    private volatile boolean mRunning;

    /**
     * Held weakly so the thread doesn't keep the listener alive. If the listener is collected
     * before run starts, run returns with no callback at all.
     */
    private WeakReference<INeconFinder> mFinder;

    private WifiManager mWiFi;

    private ArrayList<String> mDevices;

    public NeconFinder(WifiManager wifi, INeconFinder finder) {
        mFinder = new WeakReference<INeconFinder>(finder);
        mWiFi = wifi;
        mDevices = new ArrayList<String>();
    }

    public void cancel() {
        mRunning = false;
    }

    @Override
    public void run() {
        if (mFinder == null)
            return;

        INeconFinder finder = mFinder.get();
        if (finder == null)
            return;

        DatagramSocket s = null;
        try {
            // Set at the start of run, so a cancel() made before this line is overwritten.
            mRunning = true;

            // 네콘 브로드캐스트로 찾기 설정
            s = new DatagramSocket(PORT);
            s.setBroadcast(true);
            s.setSoTimeout(TIMEOUT_MS);

            byte[] sendData = MSG.getBytes();

            int ip = mWiFi.getConnectionInfo().getIpAddress();
            String myIP = String.format(Locale.US, "%d.%d.%d.%d",
                    (ip & 0xff),
                    (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff),
                    (ip >> 24 & 0xff)
            );

            // 브로드 캐스트 요청 전송
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), PORT);
            s.send(packet);

            // 응답 받기
            byte[] recvData = new byte[64];
            DatagramPacket dgpk = new DatagramPacket(recvData, recvData.length);
            try {
                Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
                while (mRunning) {
                    s.receive(dgpk);

                    String address = dgpk.getAddress().toString();

                    String sid ="00000000";
                    MLog.dByte(dgpk.getData());
                    try{
                        // Bytes 44 to 47 of the reply hold the sid. If conversion throws, sid
                        // keeps the default and the check below drops the reply.
                        sid = Utils.byteArrayToString(Arrays.copyOfRange(dgpk.getData(), 44, 48));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    MLog.i("necon: ip:"+address, "mac:"+sid);


                    Matcher matcher = pattern.matcher(address);
                    if (matcher.find()) {
                        address = matcher.group();

                        // Skips addresses already reported, the phone's own address (its broadcast
                        // can come back on the same port) and replies still carrying the default
                        // sid.
                        if (!mDevices.contains(address) && !address.equals(myIP) && !sid.equals("00000000")) {
                            mDevices.add(address);
                            finder.neconFind(address, sid);
                        }
                    }

                }

            } catch (SocketTimeoutException e) {
                // 찾기 타임아웃
            }

            // 소켓 종료
            s.close();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (s != null)
                s.close();

            finder.neconFindFinish();

        }
    }


    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWiFi.getDhcpInfo();
        if (dhcp == null) {
            if (mFinder != null) {
                INeconFinder finder = mFinder.get();
                if (finder != null) {
                    finder.neconFindError();
                }
            }

            return null;
        }

        MLog.i("NeconFinder - dhcp.ipAddress" + dhcp.ipAddress);

        // 방송용 주소
        int broadcast =
                (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

        byte[] quads = new byte[4];

        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        }

        return InetAddress.getByAddress(quads);
    }

}

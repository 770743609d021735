/*
 * Background task that makes one TCP connection attempt to an IP and port so the host gets an ARP
 * entry. It then reads that entry through MacAddress.getHardwareAddress and hands the result to
 * the listener on the UI thread.
 */
package com.teltevex.necon.util;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;

public class MacFinder extends AsyncTask<Void, Void, String> {
	
    protected String mIP;
    protected int mPort;
    
    private MacDiscoverListener mListener;
	protected int mHostsDone = 0;

    public MacFinder(String ip, int port, MacDiscoverListener listener) {
    		mListener = listener;
        mIP = ip;
        mPort = port;
    }
    
    protected String doInBackground(Void... args) {
        // Connecting once makes the host show up in the ARP table
        Socket socket = new Socket();
        try {
            // Binding to null picks an ephemeral local port on any local address. A connect
            // failure, including the 1000 ms timeout, is only printed, and the ARP lookup still
            // runs.
            socket.bind(null);
            socket.connect((new InetSocketAddress(mIP, mPort)), 1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return MacAddress.getHardwareAddress(mIP);
    }

    @Override
    protected void onPostExecute(String result) {
    		if (mListener != null)
    			mListener.onGetMacAddress(result);
    }
    
    public interface MacDiscoverListener {
        void onGetMacAddress(String macAddress);
    }
}

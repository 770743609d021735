/*
 * Sets up a camera over Wi-Fi. StartSmartWiFi packs the network name, password, country code and
 * the phone's IPv4 address into a framed, CRC-checked packet and hands it to native multicast
 * code. It then starts a TCP listener thread and a countdown timer. When a peer connects to
 * TCP_PORT and sends a line containing hello, the listener stops the multicast and the timer,
 * replies with the QR code text, and reports each stage through the registered
 * TrueSmartWiFiCallback. isWorking blocks a second start until StopSmartWiFi or the listener
 * clears it.
 */
package com.zennedex.smartconnector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class SmartConnector {
	static final String LOG_TAG = "SmartConnector";
	static final int VERSION = 2;
	static final int TCP_PORT = 5765;
	
	
	static {
		// Runs when the class is initialised, before any native method below can be called; if the
		// library is missing, the UnsatisfiedLinkError is thrown from class initialisation.
		System.loadLibrary("multicast");
	}
	
	public interface TrueSmartWiFiCallback {
		void GetCurrentStatus(TrueSmartWiFiStatus status);
	};
	
	/**
	 * Null means progress is not reported; every report checks for it first, and reports come from
	 * the listener thread or the timer's thread.
	 */
	private TrueSmartWiFiCallback mCallback = null;
	
	/**
	 * Rebuilt on each successful start: two header values, VERSION, a length, four CRC bytes, then
	 * the message characters, one per entry.
	 */
	private ArrayList<Integer> mMessage = new ArrayList<Integer>();
	
	private MultiCastCountdownTimer mCountDown;
	private TcpListennerThread mTcpListerThread;
	
	private String mSsid = null;
	private String mPassword = null;
	private String mCountryCode = null;
	private Context mContext = null;
		
	/**
	 * Set when the first hello arrives; any later hello gets deny instead of the QR code.
	 */
	private boolean isConnected = false;

	private String mQRcodeMessage = null;
	
	
	// ############################################################
	// 카메라 검색성능을 높이기 위해 multi casting 을 수행하는 횟수를 법위를 지정할 수 있도록 설정  
	// ############################################################
	int sendCount = 1;
	// ############################################################
	// multi casting 을 수행할 주기(Time interval)를 설정
	// ############################################################
	int sleepTime = 100;
	// ############################################################
	// multi casting 을 수행할 시 Type of service 값을 설정
	// ############################################################
	int tos = 0xE4;

	private boolean isWorking = false;

	/**
	 * Checks run in this order: busy, bad arguments, then Wi-Fi. An empty password is accepted but
	 * a null one is not, and timeout is in seconds.
	 */
	public TrueSmartWiFiErrorCode StartSmartWiFi(Context cx, String ssid, String password, String qrcode, int timeout) {
		if(isWorking){
			return TrueSmartWiFiErrorCode.ERROR_ALREADY_WORK;
		}
		
		if(ssid == null || ssid.isEmpty() || password == null || qrcode == null || qrcode.isEmpty())
		{
			// Invalid arguments
			return TrueSmartWiFiErrorCode.ERROR_INVALID_ARGUMENT;
		}
		
		mContext = cx;
		
		if(!IsConnectedWifi(mContext)){
			return TrueSmartWiFiErrorCode.ERROR_NO_CONNECTION;
		}
		
		isWorking = true;
		isConnected = false;
		mSsid = ssid;
		mPassword = password;
		mQRcodeMessage = qrcode;
		mCountryCode = mContext.getResources().getConfiguration().locale.getCountry().toUpperCase();
				
		// The address part is four chars, one per octet, not dotted text.
		String ip = getCurrentIpAddress(mContext);		
				
		String message = mSsid +"\n" + mPassword + "\n" + mCountryCode +"\n" +ip+"\n";
		mMessage.clear();
		// header, version, length
		mMessage.add(0xAA);
		mMessage.add(0xBB);
		mMessage.add(VERSION);
		// The length counts the message chars plus the four CRC bytes; ssid home, password pw12,
		// country US, the 4 IP chars and four newlines make 18 chars, so 22 is stored.
		mMessage.add(message.length() + 4);
		// ################################################################
		//CRC생성
		CRC32 check_crc = new CRC32();
		// The CRC is computed over the bytes in the platform default charset, while the packet
		// below carries one entry per char.
		check_crc.update(message.getBytes());
	
		String crc_value = Long.toHexString(check_crc.getValue());
		// Left-pads the hex CRC to eight digits, so the split below always gives four bytes, most
		// significant first; 1a2b3c becomes 001a2b3c, which gives 0x00, 0x1a, 0x2b and 0x3c.
		while(crc_value.length() < 8){
			if(crc_value.length() >= 8){
				continue;
			}
			crc_value = "0"+crc_value;
			if(crc_value.length() == 8) break;
		}
		
		for (int i = 0; i < crc_value.length(); i += 2) {
			String str = crc_value.substring(i, i + 2);
			char chara = (char) Integer.parseInt(str, 16);
			mMessage.add((int) chara);
		}
		// ################################################################
		
		//메시지 삽입
		for (int i = 0; i < message.length(); i++) {
			char chara = message.charAt(i);
			mMessage.add((int)chara);
		}
				
		// Passes num 0 together with the configured repeat count, interval and type-of-service;
		// the listener thread is started right after.
		StartMultiCast2(convertIntegers(mMessage), TCP_PORT, 0, sendCount, sleepTime, tos);
		mTcpListerThread = new TcpListennerThread();
		mTcpListerThread.start();
		
		// The timeout in seconds is turned into milliseconds with a one-second tick;
		// CountDownTimer delivers onFinish through a Handler on the calling thread's looper.
		mCountDown = new MultiCastCountdownTimer(timeout * 1000, 1000);
		mCountDown.start();
		return TrueSmartWiFiErrorCode.SUCCESSED;
	}

	/**
	 * Stops only the multicast; the listener, the timer and isWorking are left as they are, so
	 * StopSmartWiFi is still needed to end the session.
	 */
	public void StopSearching(){
		StopMultiCast();
		
	}
	
	/**
	 * Clears isWorking, stops the multicast and the timer, then CusStop closes the sockets so that
	 * a thread blocked in accept or readLine throws and exits; join waits for that before the
	 * reference is dropped.
	 */
	public void StopSmartWiFi(){
		isWorking = false;
		StopMultiCast();
		if (mCountDown != null) {
			mCountDown.cancel();
		}
		if (mTcpListerThread != null && mTcpListerThread.isAlive()) 
		{
			mTcpListerThread.CusStop();
			try {
				mTcpListerThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mTcpListerThread = null;	
		}
		
	}
	
	private class MultiCastCountdownTimer extends CountDownTimer {

		public MultiCastCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		/**
		 * Runs when the timeout passes without a cancel; the listener thread and isWorking are not
		 * touched here.
		 */
		@Override
		public void onFinish() {
			StopMultiCast();
			if(mCallback!=null){
				mCallback.GetCurrentStatus(TrueSmartWiFiStatus.TIMEOUT_SEARCHING);
			}
		}
	}
	
	
	public class TcpListennerThread extends Thread {
		ServerSocket server;
		volatile Socket client;
		boolean IsStop = false;
		/**
		 * Sets the flag and closes both sockets from the caller's thread; closing is what unblocks
		 * accept or readLine, which the flag alone cannot do.
		 */
		public void CusStop() 
		{
			IsStop = true;
			try {
				if(server != null){
					server.close();
				}
				if(client != null){
					client.close();
				}
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}

		@Override
		public void run() 
		{
			super.run();
	
			try {
				server = new ServerSocket(TCP_PORT);
				// Only one client is accepted per session, and both sockets are closed after the
				// loop.
				Socket clientSocket = server.accept();
				client = clientSocket;
				BufferedReader receiver = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				
				while(!IsStop)
				{
						
					// WAITING is reported at the start of every pass, before each blocking read.
					if(mCallback != null)
					{
						mCallback.GetCurrentStatus(TrueSmartWiFiStatus.WAITING);
					}
					
					String message;
					try {
						message = receiver.readLine();
						// Null means the peer closed its stream, which ends the loop as a listen
						// failure.
						if (message == null)
						{
							IsStop = true;
							isWorking = false;
							if(mCallback != null){
								mCallback.GetCurrentStatus(TrueSmartWiFiStatus.FAIL_LISTEN_FROM_CAMERA);
							}
							continue;
						}
						//Get hello
						if(message.contains("hello") && !isConnected)
						{
							if (mCallback != null) 
							{
								mCallback.GetCurrentStatus(TrueSmartWiFiStatus.SEARCHED_CAMERA);
							}

							// Marks the session connected, stops the multicast and the timeout,
							// then replies hello plus the QR text with no line ending before the
							// loop ends.
							isConnected = true;
							StopMultiCast();
							mCountDown.cancel();		
							PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream())),true);
							pw.print("hello "+ mQRcodeMessage);
							pw.flush();
							
							IsStop = true;
							if(mCallback != null){
								mCallback.GetCurrentStatus(TrueSmartWiFiStatus.COMPLELTE);
							}
							isWorking = false;
						}
						else
						{		
							if (message.contains("hello") && isConnected) 
							{
								PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream())),true);
								pw.print("deny"+"\r\n");
								pw.flush();
								
							}
						}

					} 
					catch (SocketException exc) 
					{			
						// A SocketException, including one caused by CusStop closing the client,
						// reports a listen failure, and other exceptions report a send failure;
						// isWorking is reset here only when a callback is set.
						message = exc.getMessage();
						if(mCallback != null){
							mCallback.GetCurrentStatus(TrueSmartWiFiStatus.FAIL_LISTEN_FROM_CAMERA);
							isWorking = false;
						}
						
					}
					catch (Exception exc) 
					{
						if(mCallback != null){
							mCallback.GetCurrentStatus(TrueSmartWiFiStatus.FAIL_SEND_TO_CAMERA);	
							isWorking = false;
						}
						
						message = exc.getMessage();
						
					}
				}
				
				clientSocket.close();
				server.close();
				
			} catch (IOException e) {
				// Reached when the server cannot bind, or when CusStop closes it during accept.
				e.printStackTrace();
				if(mCallback != null){
					mCallback.GetCurrentStatus(TrueSmartWiFiStatus.FAIL_LISTEN_FROM_CAMERA);
					isWorking = false;
				}
			
			}
		}
	}

	
	
	/**
	 * Unboxes the packet for the native call, keeping its order.
	 */
	public static int[] convertIntegers(ArrayList<Integer> integers) {
		int[] ret = new int[integers.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = integers.get(i).intValue();
		}
		return ret;
	}
	// Packs the four IPv4 octets into a string, one char per octet
	public static String getCurrentIpAddress(Context cx){
		WifiManager wm = (WifiManager) cx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		// Takes the lowest byte of the int first, so a getIpAddress value of 0x04030201 gives
		// chars 1, 2, 3 and 4.
		String ipString =
				Character.toString ((char) (ip & 0xFF)) +
				Character.toString ((char) ((ip >> 8) & 0xFF)) +
				Character.toString ((char) ((ip >> 16) & 0xFF)) +
				Character.toString ((char) ((ip >> 24) & 0xFF));
		
		return ipString;
	}
	/**
	 * Puts a percent sign before each colon or percent sign; the extra i++ skips the char just
	 * escaped so it is not escaped again, so a:b gives a%:b and % gives %%.
	 */
	public String checkSpecialCharacters(String target){  
		String result = target;
		String tmp = null;
		for(int i = 0; i < result.length(); i++){
			if(result.charAt(i) == ':' ||
			   result.charAt(i) == '%'	)
			{
				tmp = result.substring(0, i);
				tmp += "%" + result.substring(i, result.length());
				i++;
				result = tmp;
			}
		}
		return result;
	}
	public void SetTrueSmartWiFiCallbackListener(TrueSmartWiFiCallback cb) {
		mCallback = cb;
	}

	private native int StartMultiCast(int[] send_data, int port, int num);
	
	private native int StartMultiCast2(int[] send_data, int port, int num, int count, int span, int tos);

	private native int StopMultiCast();

	private native int MultiCast();

	public int GetVersionInfo() {
		return VERSION;

	}
	
	public enum TrueSmartWiFiStatus{
		WAITING,
		SEARCHED_CAMERA,
		COMPLELTE,
		FAIL_FIND_CAMERA,
		FAIL_LISTEN_FROM_CAMERA,
		FAIL_SEND_TO_CAMERA,
		TIMEOUT_SEARCHING,
	}
	
	public enum TrueSmartWiFiErrorCode{
		SUCCESSED,
		ERROR_INVALID_ARGUMENT,
		ERROR_NO_CONNECTION,
		ERROR_ALREADY_WORK
	}
	
	/**
	 * The result comes only from the Wi-Fi NetworkInfo's isConnected; reflection failures on
	 * WifiConfiguration are printed and do not change it.
	 */
	public boolean IsConnectedWifi(Context cx) {
		ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		
		WifiManager wifiManager = (WifiManager) cx.getSystemService(Context.WIFI_SERVICE);
	    WifiConfiguration wc = new WifiConfiguration();
	    
	    wifiManager.getConnectionInfo(); 
	    

	    try
	    {
	        Field fieldWifi = WifiConfiguration.class.getField("frequency");  
	        Field fieldWifi2 = WifiConfiguration.class.getField("channel"); 
	        
	        try
	        {  
	        	fieldWifi.set(wc, 2412);
	        	fieldWifi2.set(wc, 1);
	        } catch (IllegalAccessException e)
	        {  
	            e.printStackTrace();  
	        } catch (IllegalArgumentException e) {  
	            e.printStackTrace();  
	        }  
	  
	    } catch (NoSuchFieldException e)
	    {  
	        e.printStackTrace();  
	    }  
	    
	    return info.isConnected(); 
	}
}

/*
 * Keeps one TCP connection to a host and port: connect starts a ConnectThread that opens the
 * socket, reads the stream one byte at a time and hands each byte to the listener. send queues
 * writes on a single-thread executor, and each write uses whichever ConnectThread is current when
 * the task runs. The connected flag and the current thread are shared by the caller, sender and
 * reader threads, and the listener must be set with addLisetener before connect.
 */
package com.teltevex.necon.conn;

import com.teltevex.necon.util.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NeconSocket {

	private ConnectThread mConnectThread;
	private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();
	private String mIP;
	private int mPort;
	private boolean mIsConnected;
	/**
	 * Gets every byte and each connect or disconnect report on the ConnectThread's own thread, not
	 * on the caller's.
	 */
	public NeconDataListener mListener;

	public NeconSocket() {
		mIsConnected = false;
	}

	protected void receive(int data) {
		mListener.onReceive(data);
	}

	protected void addLisetener(NeconDataListener listner) {
		mListener = listner;
	}

	public void connect(String ip, int port) {
		mIP = ip;
		mPort = port;

		// A live thread is stopped first with its event flag off, so its closed socket ends the
		// blocked read without a later onConnected(false) reaching the listener.
		if (mConnectThread != null) {
			disconnect();
		}
		mConnectThread = null;
		MLog.i("CONNECT START" + " IP:" + mIP + " PORT:" + mPort);
		mConnectThread = new ConnectThread();
		mConnectThread.start();
	}

	public void reConnect() {
		connect(mIP, mPort);
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Passes false, so a disconnect asked for here is never reported to the listener as
	 * onConnected(false).
	 */
	public void disconnect() {
		if (mConnectThread != null) {
			mConnectThread.disconnect(false);
		}
		mConnectThread = null;
	}

	public String getIP() {
		return mIP;
	}

	public int getPort() {
		return mPort;
	}

	public void send(byte[] data) {
		try {
			// The one worker thread runs tasks in submission order, so writes never interleave; a
			// task that finds no connection drops its bytes and reports no error.
			mSendExecutor.execute(new Runnable() {
				public void run() {
					MLog.w("connected : " + mIsConnected);
					ConnectThread thread = mConnectThread;
					if (mIsConnected && thread != null) {
						thread.send(data);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public void send(String message) {
		// getBytes() with no argument uses the platform default charset.
		send(message.getBytes());
	}

	private class ConnectThread extends Thread {
		private Socket mSocket;
		private InputStream mInputStream;
		private OutputStream mOutputStream;
		private int mdata;
		private boolean mConnectEvent = true;

		public ConnectThread() {

		}

		public void disconnect(boolean connected) {
			mConnectEvent = connected;
			disconnect();
		}

		/**
		 * Each close has its own try, so a failure on one stream still lets the other stream and
		 * the socket close; the fields are nulled and the shared flag is cleared either way.
		 */
		private void disconnect() {
			try {
				if (mInputStream != null)
					mInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (mOutputStream != null)
					mOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mInputStream = null;
			mOutputStream = null;
			mSocket = null;
			mIsConnected = false;
			MLog.i("DISCONNECT");
		}

		@Override
		public void run() {
			try {
				mSocket = new Socket();
				MLog.i("TRY" + " IP:" + mIP + " PORT:" + mPort);
				// Waits at most 6000 ms; a timeout or refusal goes to the catch and then to the
				// finally, which reports onConnected(false).
				mSocket.connect(new InetSocketAddress(mIP, mPort), 6000);

				MLog.i("CONNECTED" + " IP:" + mIP + " PORT:" + mPort);

				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();

				mIsConnected = true;
				mListener.onConnected(true);

				// read() blocks for each byte and returns -1 when the peer closes the stream;
				// closing the socket from another thread makes it throw instead.
				while ((mdata = mInputStream.read()) != -1) {
					receive(mdata);
				}
			} catch (Exception e) {
				MLog.e("SOCKET CONNECT ERROR : " + e.toString());
				e.printStackTrace();
			} finally {
				// A thread disconnected on purpose (a new connect) leaves the shared state to the new one.
				if (mConnectEvent) {
					if (mIsConnected) {
						disconnect();
					}
					mIsConnected = false;
					mListener.onConnected(mIsConnected);
				}
			}
			MLog.i("SOCKET CONNECT CLOSED");
		}

		public void send(byte[] data) {
			MLog.v(MLog.byteArrayToString(data));
			try {
				mOutputStream.write(data);
				mOutputStream.flush();
			} catch (Exception e) {
				MLog.e("SEND ERROR");
				e.printStackTrace();
			}
		}
	}

	public interface NeconDataListener {
		public void onReceive(int data);

		public void onConnected(boolean connected);
	}
}

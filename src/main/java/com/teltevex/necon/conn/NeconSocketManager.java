/*
 * Turns the byte stream of a NeconSocket into messages. Bytes collect in a 400-slot buffer until a
 * ';' arrives, and the whole run, delimiter included, goes to onDataReceived if it began with '@'
 * and to onBadDataReceived otherwise. Connection reports pass straight through to the same
 * listener.
 */
package com.teltevex.necon.conn;

public class NeconSocketManager implements NeconSocket.NeconDataListener {
	private NeconSocket mConnector;
	private ConnectionListener mListener;
	private final int BUFFER_MAX_SIZE = 400;
	private int[] buffer;
	private int mBufferCount;

	public NeconSocketManager(ConnectionListener listener) {
		mListener = listener;
		mConnector = new NeconSocket();
		mConnector.addLisetener(this);
		buffer = new int[BUFFER_MAX_SIZE];
		mBufferCount = 0;
	}

	public void connect(String ip, int port) {
		// Drops bytes left from an earlier connection so they cannot become the start of the first
		// new message.
		bufferClear();
		mConnector.connect(ip, port);
	}

	public void reConnect() {
		bufferClear();
		mConnector.reConnect();
	}

	public boolean isConnected() {
		return mConnector.isConnected();
	}

	public void disconnect() {
		mConnector.disconnect();
	}

	public String getIP() {
		return mConnector.getIP();
	}

	public void send(byte[] data) {
		mConnector.send(data);
	}

	@Override
	public void onReceive(int data) {
		// Each int is one byte as read (0 to 255) and becomes one char, so the bytes '@', 'A', ';'
		// yield "@A;".
		buffer[mBufferCount++] = data;
		if (data == ';') {
			// 한 전문 수신완료
			if (buffer[0] == '@') {
				// 정상전문
				mListener.onDataReceived(new String(buffer, 0, mBufferCount));
			} else {
				// 비정상전문
				mListener.onBadDataReceived(new String(buffer, 0, mBufferCount));
			}
			bufferClear();
		}
		// A run of 400 bytes with no ';' is discarded; because this check follows every store,
		// index 400 is never written.
		if (mBufferCount >= BUFFER_MAX_SIZE) {
			// 정상이 아닌전문의 성능저하를 예방
			bufferClear();
		}
	}

	private void bufferClear() {
		mBufferCount = 0;
		buffer = null;
		buffer = new int[BUFFER_MAX_SIZE];
	}

	@Override
	public void onConnected(boolean connected) {
		mListener.onConnected(connected);
	}

	public void addListener(ConnectionListener listener) {
		mListener = listener;
	}

	public interface ConnectionListener {
		public void onBadDataReceived(String data);

		public void onDataReceived(String data);

		public void onConnected(boolean connected);
	}
}

/*
 * Creates, connects and drives a Paho Android MQTT client. getMqttClient builds the client and
 * starts an asynchronous connect whose options carry the stored uid as user name and a password
 * derived from the stored uid and e-mail, then encrypted with the application key. The new client
 * is also kept in a field, which the byte-array publish and unSubscribe use, so getMqttClient must
 * succeed before those are called. The string publish, subscribe and disconnect take the client as
 * a parameter instead. Outcomes of the asynchronous calls are only logged and never reported back
 * to callers.
 */
package com.teltevex.necon.util.mqtt;

import android.content.Context;
import android.support.annotation.NonNull;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PahoMqttClient {
    private static final String TAG = "PahoMqttClient";

    private MqttAndroidClient mqttAndroidClient;
    private int failCnt = 0;


    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        // Each call replaces the stored client; an earlier client is not disconnected here.
        mqttAndroidClient = new MqttAndroidClient(context, brokerUrl, clientId);
        try {
            // connect returns at once, but the options are built first and synchronously. A
            // missing uid or e-mail preference therefore fails right here, and runtime errors such
            // as NumberFormatException are not caught by the MqttException handler.
            mqttAndroidClient.connect(getMqttConnectionOption(context)).setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The offline buffer is attached only after the first connect succeeds, so it
                    // has no effect before that.
                    mqttAndroidClient.setBufferOpts(getDisconnectedBufferOptions());
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            // Clearing the field as well means callers get null, and the field-based publish and
            // unSubscribe have no client to use.
            mqttAndroidClient = null;
        }
		return mqttAndroidClient;
    }

    /**
     * Disconnect is asynchronous; success or failure is only logged.
     */
    public void disconnect (@NonNull MqttAndroidClient mqttAndroidClient) throws MqttException {
        mqttAndroidClient.disconnect().setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                MLog.d(TAG,"==> Successfully disconnected");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                MLog.d(TAG,"==> Failed to disconnected " + exception.toString());
            }
        });
    }

    @NonNull
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        // Up to 100 messages are held in memory only while offline. Because oldest messages are
        // not deleted, a publish once the buffer is full throws an MqttException instead of
        // dropping old messages.
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    @NonNull
	private MqttConnectOptions getMqttConnectionOption(Context context) {
		MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
		// With a clean session the broker keeps no subscriptions between connections, which is why
		// they must be made again after each reconnect. Automatic reconnect lets Paho retry on its
		// own after a loss.
		mqttConnectOptions.setCleanSession(true);
		mqttConnectOptions.setAutomaticReconnect(true);
		mqttConnectOptions.setUserName(((ApplicationClass) context.getApplicationContext()).prefs().get("uid"));
		String pw = createPassword(context);
        // The derived password is encrypted with the application's key before it is handed to the
        // connect options.
        pw = Utils.encrypt(pw, ((ApplicationClass) context.getApplicationContext()).encryptKey());
		mqttConnectOptions.setPassword(pw.toCharArray());
		return mqttConnectOptions;
	}

	// Derives the password from the uid and characters around the e-mail's '@'
	private String createPassword(Context context) {
		String pw = "";
		int uid = Integer.parseInt(((ApplicationClass) context.getApplicationContext()).prefs().get("uid"));
		String email = ((ApplicationClass) context.getApplicationContext()).prefs().get("email");
		int atIndex = email.lastIndexOf("@");

		// Concatenates the decimal char codes of the character after the last '@', the first
		// character and the second character after '@'. Example: 'm' (109), 'k' (107) and 'a' (97)
		// give 10910797; with '@' at index 5 and uid 12, 60 + 10910797 = 10910857 becomes
		// "a67c89". Needs at least two characters after the last '@', otherwise charAt throws
		// StringIndexOutOfBoundsException.
		long pass = Long.parseLong(String.valueOf((int)email.charAt(atIndex + 1)) + String.valueOf((int)email.charAt(0)) + String.valueOf((int)email.charAt(atIndex + 2)));
		pw = Long.toHexString((atIndex * uid) + pass);
		MLog.w("==> MQTT ID = " + uid);
		return pw;
	}

	public void publishMessage(@NonNull MqttAndroidClient client, @NonNull String msg, int qos, @NonNull String topic)
            throws MqttException, UnsupportedEncodingException {
        byte[] encodedPayload = new byte[0];
        // Encodes the text as UTF-8; the empty array assigned above is simply replaced.
        encodedPayload = msg.getBytes("UTF-8");
        MqttMessage message = new MqttMessage(encodedPayload);
        // Id and retain flag are the same for every message; only QoS comes from the caller.
        message.setId(320);
        message.setRetained(false);
        message.setQos(qos);
        client.publish(topic, message);
    }

    /**
     * Publishes through the stored client, so it needs an earlier getMqttClient call that returned
     * a non-null client.
     */
    public void publishMessage(@NonNull byte[] msg, int qos, @NonNull String topic)
            throws MqttException, UnsupportedEncodingException, NullPointerException {
        MqttMessage message = new MqttMessage(msg);
        message.setId(320);
        message.setRetained(false);
        message.setQos(qos);
        // The log turns the bytes back into text using the platform default charset.
        MLog.w("==> SEND topic : " + topic + " message : " + new String(msg));
        mqttAndroidClient.publish(topic, message);
    }

    public void subscribe(@NonNull MqttAndroidClient client, @NonNull final String topic, int qos) throws MqttException {
        // subscribe returns at once; the result is only logged, so a caller can't tell whether the
        // subscription failed.
        IMqttToken token = client.subscribe(topic, qos);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                MLog.d(TAG, "==> Subscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                MLog.e(TAG, "==> Subscribe Failed " + topic);
            }
        });
    }

    /**
     * Uses the stored client, so it has the same precondition as the byte-array publish.
     */
    public void unSubscribe(@NonNull final String topic) throws MqttException {
        IMqttToken token = mqttAndroidClient.unsubscribe(topic);
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                MLog.d(TAG, "==> UnSubscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                MLog.e(TAG, "==> UnSubscribe Failed " + topic);
            }
        });
    }
}

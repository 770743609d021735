/*
 * Android started service that attaches a Paho callback to the MQTT client held by the application
 * object. On each completed connect it asks the application to subscribe. On a lost connection it
 * clears the application's connection state. Each arriving message's text goes to the
 * application's native decrypt call. The service never connects, disconnects or publishes itself;
 * it only reacts to events on a client someone else created.
 */
package com.teltevex.necon.util.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageService extends Service {
    private static final String TAG = "MqttMessageService";

    private MqttAndroidClient mqttAndroidClient;
    private PahoMqttClient pahoMqttClient;

    private Context context;
    private ApplicationClass mApp;

    public MqttMessageService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "==> MqttMessageService " + this.getPackageName() );
        context = this;


        // If the application hands back null here, setCallback throws and the catch below keeps
        // the service alive with no callback installed.
        mqttAndroidClient = ((ApplicationClass) this.getApplicationContext()).getMqttClient();
        try {
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    MLog.w("==> connectComplete");
                    // Runs after the first connect and after each automatic reconnect, so topic
                    // subscriptions are set up again every time the link comes back.
                    mApp.mqttSubscribeTopic();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    MLog.w("==> connectionLost");
                    mApp.setMQTTConnectState(false);
                    mApp.onConnected(false);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.w(TAG, "==> 받은메시지 messageArrived topic : " + topic + " msg : " + message.toString() );
                    // The payload is passed on as text for the application's native code to
                    // decrypt; nothing else is done with it here.
                    mApp.neconJNI().decryptMQTT(message.toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "==> MQTT onStartCommand "  );

        // mApp is first assigned here, after onCreate has already installed the callback, and the
        // callbacks read it, so they rely on a start command arriving before the first connect,
        // loss or message event.
        mApp           = (ApplicationClass) context.getApplicationContext();

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null intent on restart changes nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}

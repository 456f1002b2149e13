/*
 * Runs an MQTT client for the logged-in user. onCreate reads the user uuid from Realm, connects to
 * the broker asynchronously and subscribes again on every connect; each payload that arrives is
 * decoded as UTF-8 and posted on EventBus. onDestroy disconnects and closes the client on a
 * background thread. onBind returns null, so the service can only be started, not bound.
 */
package com.brilarix.csht.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.entity.MQTTMessage;
import com.brilarix.csht.util.L;
import com.brilarix.csht.util.UserRealmUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;

import io.realm.Realm;

/**
 * 司机端: 订阅 csht/<用户uuid>, 收到的消息以 MQTTMessage 发给 EventBus
 */
public class MqttService extends Service {

    private static final String TAG = "MqttService";

    private MqttAsyncClient client;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Realm realm = Realm.getDefaultInstance();
        // Realm is closed right after the read, since only the uuid string is needed.
        final String uuid = UserRealmUtil.getUseruuid(realm);
        realm.close();
        if (TextUtils.isEmpty(uuid)) {//未登录
            stopSelf();
            return;
        }
        String broker = System.getProperty("csht.mqtt", "tcp://" + Uri.parse(BuildConfig.MAIN_HOST).getHost() + ":1883");
        try {
            // Adding the current time to the client id keeps two runs for the same user from
            // sharing one id at the broker; MemoryPersistence keeps in-flight messages only in
            // memory.
            client = new MqttAsyncClient(broker, "csht_" + uuid + "_" + System.currentTimeMillis(), new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    try {//cleanSession,每次连上都重新订阅
                        client.subscribe("csht/" + uuid, 1);
                    } catch (MqttException e) {
                        L.v(TAG, e);
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    L.v(TAG, "connection lost");
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    MQTTMessage msg = new MQTTMessage();
                    msg.setMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
                    // Posted from Paho's callback thread, so subscribers that touch views must ask
                    // for the main thread.
                    EventBus.getDefault().post(msg);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // Paho retries lost connections itself, and connectComplete then runs again with
            // reconnect true and subscribes again.
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options);//异步连接,不阻塞主线程
        } catch (MqttException e) {
            L.v(TAG, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final MqttAsyncClient c = client;
        client = null;
        if (c != null) {
            // Disconnect may wait up to 2000 ms, so it runs on its own thread to keep onDestroy
            // from blocking the main thread; close(true) forces the close even if the disconnect
            // did not finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        c.disconnect().waitForCompletion(2000);
                    } catch (MqttException e) {
                        L.v(TAG, e);
                    }
                    try {
                        c.close(true);
                    } catch (MqttException e) {
                        L.v(TAG, e);
                    }
                }
            }).start();
        }
    }
}

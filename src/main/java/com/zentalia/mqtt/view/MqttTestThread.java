/*
 * Call start() first. run() builds the looper's handler and then releases mReady, and getHandler
 * blocks on that latch, so calling connect() before start() waits indefinitely. connect posts its
 * work to the handler, so the broker connection is made on this thread. The MQTT callback hands
 * each message to onMessageArrived, which only logs it unless a subclass overrides it. mClient is
 * volatile and written only after both connect and subscribe succeed, so isConnected and publish
 * on other threads see either no client or a subscribed one.
 */
package com.zentalia.mqtt.view;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.utils.AvsUtil;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * A test thread with its own looper, linked to the auto-test MQTT broker at the test_ip setting (port
 * 1883): it takes the commands published on COMMAND_TOPIC while its test is enabled, runs them on its
 * looper (handleCommand) and publishes their results on RESULT_TOPIC.
 */
public abstract class MqttTestThread extends Thread {
    private static final String TAG = "MqttTestThread";
    public static final String TEST_IP = "test_ip";
    public static final String COMMAND_TOPIC = "zentalia/autotest/command";
    public static final String RESULT_TOPIC = "zentalia/autotest/result";
    private static final String DEFAULT_TEST_IP = "203.0.113.145";
    protected final Context mContext;
    /**
     * Released once by run() after mHandler is set; getHandler waits on it, so unless the wait is
     * interrupted it never returns the handler before it exists.
     */
    private final CountDownLatch mReady = new CountDownLatch(1);
    private volatile Handler mHandler;
    private volatile boolean mTestEnabled;
    private volatile MqttClient mClient;

    public MqttTestThread(Context context) {
        super(TAG);
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        // Looper.prepare must come before a Handler is created on this thread's looper. loop()
        // then blocks, and nothing after it runs until the looper quits.
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what becomes the command code, and msg.obj must be a String or null,
                // otherwise the cast throws on this thread.
                handleCommand(msg.what, (String) msg.obj);
            }
        };
        mReady.countDown();
        Looper.loop();
    }

    public Handler getHandler() {
        try {
            mReady.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns mHandler, which may still be
            // null if run() has not yet set it.
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    public abstract void handleCommand(int what, String message);

    public abstract void log(String message);

    public void onMessageArrived(String topic, String message) {
        log("message on " + topic + ": " + message);
    }

    public boolean isTestEnabled() {
        return mTestEnabled;
    }

    public void enableTest() {
        mTestEnabled = true;
    }

    public void disableTest() {
        mTestEnabled = false;
    }

    /** Connects to the broker on this thread, and subscribes to the command topic. */
    public void connect() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Makes repeated connect calls do nothing while a live client exists; after a lost
                // connection this reads false, so a new client is built.
                if (isConnected()) {
                    return;
                }
                // The broker host comes from the test_ip preference in the SDK's preferences, with
                // a fixed default when it is unset.
                String ip = AvsUtil.getPreferences(mContext).getString(TEST_IP, DEFAULT_TEST_IP);
                try {
                    // MemoryPersistence keeps in-flight QoS state in memory only, so nothing is
                    // written to disk.
                    MqttClient client = new MqttClient("tcp://" + ip + ":1883", getClientId(), new MemoryPersistence());
                    client.setCallback(new MqttCallback() {
                        @Override
                        public void connectionLost(Throwable cause) {
                            log("connection lost: " + cause);
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            // Payload bytes are decoded as UTF-8, the same charset publish uses to
                            // encode results.
                            onMessageArrived(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                    MqttConnectOptions options = new MqttConnectOptions();
                    // With a clean session the broker keeps no subscriptions or queued messages
                    // between connections, so the subscribe below must follow every connect.
                    options.setCleanSession(true);
                    // Gives up after 5 seconds; the resulting MqttException is logged and mClient
                    // keeps its previous value.
                    options.setConnectionTimeout(5);
                    client.connect(options);
                    // QoS 1 delivers each command at least once, so the same command may arrive
                    // more than once.
                    client.subscribe(COMMAND_TOPIC, 1);
                    // If subscribe throws, this line is skipped and the connected client is not
                    // kept.
                    mClient = client;
                    log("connected to " + ip);
                } catch (MqttException e) {
                    Logger.error(TAG, "connect to " + ip + " failed: " + e);
                }
            }
        });
    }

    public boolean isConnected() {
        MqttClient client = mClient;
        return client != null && client.isConnected();
    }

    public void publish(String json) {
        MqttClient client = mClient;
        // Before a successful connect there is no client, so the result is logged as an error and
        // dropped, not queued.
        if (client == null) {
            Logger.error(TAG, "publish: not connected");
            return;
        }
        try {
            // QoS 1 and not retained, so the broker does not keep the last result for subscribers
            // that join later.
            client.publish(RESULT_TOPIC, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            Logger.error(TAG, "publish failed: " + e);
        }
    }

    /** The phone id: the build's display id and a digit for each build field's length. */
    public String getClientId() {
        StringBuilder id = new StringBuilder(Build.DISPLAY);
        for (String field : new String[]{Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY, Build.HOST,
                Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE, Build.USER}) {
            // Each field adds its length modulo 10 as one digit: a 13-character field gives 3. The
            // 13 fields add 13 digits after the display id.
            id.append(field.length() % 10);
        }
        return id.toString().replace(" ", "");
    }
}

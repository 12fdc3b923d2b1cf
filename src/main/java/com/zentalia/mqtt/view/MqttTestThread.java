package com.zentalia.mqtt.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A test thread with its own looper, linked to the auto-test MQTT broker.
 */
public abstract class MqttTestThread extends Thread {
    protected final Context mContext;
    private volatile Handler mHandler;
    private volatile boolean mTestEnabled;

    public MqttTestThread(Context context) {
        super("MqttTestThread");
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleCommand(msg.what, (String) msg.obj);
            }
        };
        Looper.loop();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public abstract void handleCommand(int what, String message);

    public abstract void log(String message);

    public void onMessageArrived(String topic, String message) {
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

    public void connect() {
    }

    public boolean isConnected() {
        return false;
    }

    public void publish(String json) {
    }

    public String getClientId() {
        return "";
    }
}

/*
 * Holds one process-wide MQTT client for the signed-in account. The constructor relinks a stored
 * sign-in, and LPAWSIOTAccount calls connect and disconnect on sign-in and sign-out. Shadow deltas
 * arrive on the MQTT thread, are parsed there and then dispatched on the main thread to the one
 * registered callback. setDestination publishes through the current client and is dropped while no
 * link exists.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The IoT link of the signed-in account (the IOT_ENDPOINT setting, an MQTT broker): it listens on the
 * account's shadow topic things/ACCOUNT/shadow/update/delta, whose desired state carries a place list,
 * a selection, a contacts list or a destination, and reports the phone's destination on
 * things/ACCOUNT/shadow/update.
 */
public class LPAWSIOTManager {
    private static final String TAG = "LPAWSIOTManager";
    public static final String IOT_ENDPOINT = "iot_endpoint";
    private static final String DEFAULT_IOT_ENDPOINT = "ssl://iot.vendor.example:8883";
    private static LPAWSIOTManager mInstance;
    private final Context mContext;
    private final LPAWSIOTAccount mAccount;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IotSubscribeCallback mIotSubscribeCallback;
    private volatile MqttClient mClient;
    private volatile String mThing;

    private LPAWSIOTManager(Context context) {
        // The application context is kept so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mAccount = new LPAWSIOTAccount(mContext, this);
        // A sign-in kept from an earlier run is relinked as soon as the singleton is first
        // created.
        if (mAccount.getUsername() != null) {
            connect(mAccount.getUsername());
        }
    }

    /**
     * Synchronized so two threads asking at once still get one instance. Later calls ignore their
     * context.
     */
    public static synchronized LPAWSIOTManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LPAWSIOTManager(context);
        }
        return mInstance;
    }

    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return mAccount;
    }

    public void setIotSubscribeCallback(IotSubscribeCallback callback) {
        mIotSubscribeCallback = callback;
    }

    /** Links the account's thing to the IoT endpoint, off the main thread. */
    void connect(final String thing) {
        final String endpoint = AvsUtil.getPreferences(mContext).getString(IOT_ENDPOINT, DEFAULT_IOT_ENDPOINT);
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // Any existing client is closed first, so only one link is live at a time. If the
                // new connect fails, mClient stays null.
                disconnect();
                try {
                    // The client id is "phone-" plus the thing, so thing "abc" connects as
                    // "phone-abc". Memory persistence keeps no in-flight state across restarts.
                    MqttClient client = new MqttClient(endpoint, "phone-" + thing, new MemoryPersistence());
                    client.connect();
                    client.subscribe("things/" + thing + "/shadow/update/delta", 1, new IMqttMessageListener() {
                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            onShadow(new String(message.getPayload(), StandardCharsets.UTF_8));
                        }
                    });
                    // mThing is set before mClient, so code that sees the new client also sees its
                    // thing.
                    mThing = thing;
                    mClient = client;
                } catch (MqttException e) {
                    Logger.error(TAG, "IoT connect failed: " + e);
                }
            }
        });
    }

    void disconnect() {
        // mClient is read and cleared first, so a second call finds null and does nothing.
        MqttClient client = mClient;
        mClient = null;
        if (client != null) {
            try {
                client.disconnect();
                client.close();
            } catch (MqttException e) {
                Logger.error(TAG, "IoT disconnect: " + e);
            }
        }
    }

    private void onShadow(String json) {
        SubscribeTopicBean bean = GsonCore.fromJson(json, SubscribeTopicBean.class);
        // Messages without a desired state are logged and ignored.
        if (bean == null || bean.getState() == null || bean.getState().getDesired() == null) {
            Logger.error(TAG, "not a shadow update: " + json);
            return;
        }
        final SubscribeTopicBean.StateBean.DesiredBean desired = bean.getState().getDesired();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the runnable runs, so messages arriving while none is
                // registered are dropped. Each of the four fields is checked on its own, so one
                // message can fire several callbacks.
                IotSubscribeCallback callback = mIotSubscribeCallback;
                if (callback == null) {
                    return;
                }
                if (desired.getPlaceList() != null) {
                    callback.onNovemberListMessageCome(new NovemberBean(desired.getNavigateValue(), desired.getPlaceList()));
                }
                if (desired.getSelected() != null) {
                    callback.onSelected(desired.getSelected());
                }
                if (desired.getContactList() != null) {
                    callback.onContactsListMessageCome(desired.getContactList());
                }
                if (desired.getDestination() != null) {
                    callback.onLPAVSSetDestinationNotify(desired.getDestination());
                }
            }
        });
    }

    /** Reports the phone's destination on the account's shadow. */
    public void setDestination(double latitude, double longitude) {
        MqttClient client = mClient;
        if (client == null) {
            Logger.error(TAG, "setDestination: not linked");
            return;
        }
        // For latitude 1.5 and longitude -2.25 the coordinate part becomes
        // {"latitudeInDegrees":1.5,"longitudeInDegrees":-2.25}.
        String json = String.format(Locale.ROOT, "{\"state\":{\"reported\":{\"destination\":{\"coordinate\":"
                + "{\"latitudeInDegrees\":%s,\"longitudeInDegrees\":%s}}}}}", latitude, longitude);
        try {
            // Published with QoS 1 and not retained.
            client.publish("things/" + mThing + "/shadow/update", json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            Logger.error(TAG, "setDestination failed: " + e);
        }
    }

    /** Dials the number through the phone. */
    public void callPhoneNumber(String phoneNumber) {
        // ACTION_CALL dials directly and needs the CALL_PHONE permission. The new-task flag is
        // required because an application context starts the activity.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}

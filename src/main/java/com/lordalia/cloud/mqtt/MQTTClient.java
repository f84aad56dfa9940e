/*
 * Keeps one process-wide Paho async client, built on the first connect once init has read the
 * broker address. A connect asked for before init is held in pendingConnect and replayed by init.
 * After a connect succeeds it subscribes to MESSAGE_TOPIC at QoS 1, and each incoming payload is
 * decoded to a string and posted to the main thread for the listener that init set. publish and
 * disconnect do nothing without a connected client.
 */
package com.lordalia.cloud.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordalia.cloud.mqtt.listener.OnMqttEventListener;
import com.lordalia.pay.virtual.utils.LOG;
import com.xy51.yts.stream.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The app's MQTT connection (Eclipse Paho) to the broker of the mqtt_broker_url setting. It
 * publishes reports to REPORT_TOPIC and hands what arrives on MESSAGE_TOPIC to the message
 * listener on the main thread. A connect asked for before init (which gives the setting) runs
 * when init comes.
 */
public class MQTTClient {
    public static final String REPORT_TOPIC = "yts/stream/report";
    public static final String MESSAGE_TOPIC = "yts/stream/message";
    /**
     * Created with the class, so getInstance needs no locking.
     */
    private static final MQTTClient INSTANCE = new MQTTClient();

    public interface OnMessageListener {
        void onMessage(String payload);
    }

    /**
     * Bound to the main looper, so messages reach the listener on the UI thread whatever thread
     * Paho delivers them on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String brokerUrl;
    private OnMessageListener messageListener;
    private OnMqttEventListener pendingConnect;
    private MqttAsyncClient client;

    public static MQTTClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, OnMessageListener listener) {
        brokerUrl = context.getString(R.string.mqtt_broker_url);
        messageListener = listener;
        // The pending listener is cleared before the replay, so it is answered once; a later init
        // with nothing pending only updates the address and the listener.
        if (pendingConnect != null) {
            OnMqttEventListener pending = pendingConnect;
            pendingConnect = null;
            connect(pending);
        }
    }

    public void connect(final OnMqttEventListener listener) {
        if (brokerUrl == null) {
            // Only one deferred request is kept: a second call before init replaces it, and the
            // replaced listener gets no answer.
            pendingConnect = listener;
            return;
        }
        try {
            // An already connected client answers at once, with a null token, on the caller's
            // thread.
            if (client != null && client.isConnected()) {
                listener.onSuccess(null);
                return;
            }
            if (client == null) {
                // Built once with a random client id and in-memory persistence, so QoS 1 state
                // ends with the process; later connects reuse this client and its callback, even
                // after init gives a new address.
                client = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        LOG.CC("mqtt connection lost " + cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        // Decoded on Paho's thread; only the listener call moves to the main
                        // thread.
                        final String payload = new String(message.getPayload());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // messageListener is read when the runnable runs, so a listener
                                // set by a later init also gets messages already queued.
                                if (messageListener != null) messageListener.onMessage(payload);
                            }
                        });
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
            }
            MqttConnectOptions options = new MqttConnectOptions();
            // After five seconds without a connection the attempt fails and onFailure is called;
            // the other options keep Paho's defaults.
            options.setConnectionTimeout(5);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // A failed subscribe is only logged; the listener still gets onSuccess,
                        // but no messages come from MESSAGE_TOPIC then.
                        client.subscribe(MESSAGE_TOPIC, 1);
                    } catch (MqttException e) {
                        LOG.CC("mqtt subscribe failed " + e);
                    }
                    listener.onSuccess(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    listener.onFailure(asyncActionToken, exception);
                }
            });
        } catch (MqttException e) {
            // Errors thrown while building the client or starting the connect reach the same
            // onFailure, with a null token.
            listener.onFailure(null, e);
        }
    }

    /** Publishes payload to REPORT_TOPIC; false when not connected. */
    public boolean publish(String payload) {
        try {
            if (client == null || !client.isConnected()) return false;
            // QoS 1, not retained, and the client sends it asynchronously, so true means the
            // message was handed to the client, not that the broker has it.
            client.publish(REPORT_TOPIC, payload.getBytes(), 1, false);
            return true;
        } catch (MqttException e) {
            LOG.CC("mqtt publish failed " + e);
            return false;
        }
    }

    public void disconnect() {
        try {
            // Starts an asynchronous disconnect and keeps the client object, so a later connect
            // reuses it.
            if (client != null && client.isConnected()) client.disconnect();
        } catch (MqttException e) {
            LOG.CC("mqtt disconnect failed " + e);
        }
    }
}

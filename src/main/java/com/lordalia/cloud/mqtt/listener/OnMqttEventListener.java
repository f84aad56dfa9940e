package com.lordalia.cloud.mqtt.listener;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * How a connection to the MQTT broker ended.
 */
public interface OnMqttEventListener {
    void onSuccess(IMqttToken asyncActionToken);

    void onFailure(IMqttToken asyncActionToken, Throwable exception);
}

package vn.briveren.technology.mqtt;

import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * The event handler a subscriber implements; VNPTClient hands it to the MqttClient as its callback.
 */
public interface VNPTClientEventHandle extends MqttCallback {
}

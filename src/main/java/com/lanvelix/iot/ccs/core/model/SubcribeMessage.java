/*
 * Eager singleton that delivers push messages from one fixed broker. Each subscribe call starts a
 * new thread, which creates its own client under a fixed client name, connects it and registers a
 * handler. The caller is therefore never blocked, and its listener runs on the client's callback
 * thread, not the UI thread. A failure to connect or subscribe is only printed; the caller gets no
 * signal.
 */
package com.lanvelix.iot.ccs.core.model;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import vn.briveren.technology.mqtt.VNPTClient;
import vn.briveren.technology.mqtt.VNPTClientEventHandle;

/**
 * Subscribes the screens to topics of the broker that RunHandleDevice publishes to: one VNPTClient per
 * subscription, connected on its own thread; messages go to the listener as UTF-8 text.
 */
public class SubcribeMessage {
    private static final String BROKER = "tcp://mqtt.example:1883";

    private static SubcribeMessage instance = new SubcribeMessage();

    private SubcribeMessage() {
    }

    public static SubcribeMessage getInstance() {
        return instance;
    }

    public void subscribeDeviceAccount(String topicPrefix, String deviceId, SubscribeMessageListener listener) {
        // The prefix and device id are joined with nothing between them. For example,
        // "/SCPCloud/DEVICE/" plus "abc" gives "/SCPCloud/DEVICE/abc", so the prefix must end with
        // its own separator.
        subscribe("DeviceAccount", topicPrefix + deviceId, listener);
    }

    public void subscribeStreetAlarm(String topic, SubscribeMessageListener listener) {
        subscribe("StreetAlarm", topic, listener);
    }

    private void subscribe(final String clientName, final String topic, final SubscribeMessageListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VNPTClient client = new VNPTClient(clientName, BROKER);
                    client.connect(null, null, null, null);
                    client.subscribe(topic, new VNPTClientEventHandle() {
                        @Override
                        public void messageArrived(String topic, MqttMessage message) throws Exception {
                            // Payload bytes are decoded as UTF-8 before they reach the listener.
                            // An exception thrown by the listener propagates out of
                            // messageArrived.
                            listener.onSubscribe(topic, new String(message.getPayload(), "UTF-8"));
                        }

                        @Override
                        public void connectionLost(Throwable cause) {
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

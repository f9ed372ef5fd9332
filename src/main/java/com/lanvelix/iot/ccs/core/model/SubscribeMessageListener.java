package com.lanvelix.iot.ccs.core.model;

public interface SubscribeMessageListener {
    /** Called on the MQTT client's thread with each message of the subscribed topic. */
    void onSubscribe(String topic, String message);
}

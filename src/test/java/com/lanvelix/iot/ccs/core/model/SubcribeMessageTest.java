/*
 * Checks that a device-account subscription made through the SubcribeMessage singleton hands
 * messages published on that device's topic to its listener. The listener pushes each delivery
 * onto a blocking queue, which carries it from the subscription's callback thread to the test
 * thread. A VNPTClient publishes to the same topic again and again until something is polled,
 * because an early publish can be lost while the subscription is still connecting. The expected
 * string is the topic and the payload joined by one space.
 */
package com.lanvelix.iot.ccs.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vn.briveren.technology.mqtt.VNPTClient;

/** The screens' subscriptions receive what a client of the service's broker publishes. */
public class SubcribeMessageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Thread-safe hand-off between the callback thread and the test thread; poll waits on it with
     * a timeout instead of sleeping.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final SubscribeMessageListener listener = new SubscribeMessageListener() {
        @Override
        public void onSubscribe(String topic, String message) {
            received.add(topic + " " + message);
        }
    };

    /** The subscription connects on its own thread, so publish until the first message arrives. */
    private String publishUntilReceived(String topic, String message) throws Exception {
        // The client is given the rule's temporary folder as its directory, which JUnit deletes
        // after each test.
        VNPTClient service = new VNPTClient("ODBII", "tcp://mqtt.example:1883", folder.getRoot().getPath());
        service.setReConnect(false);
        service.connect(null, null, null, null);
        String got = null;
        // At most 50 rounds of 200 ms, so about ten seconds pass before the assertion fails. A
        // late first delivery can leave extra copies queued, but only the first polled one is
        // returned.
        for (int i = 0; i < 50 && got == null; i++) {
            service.publishMesage(topic, message);
            got = received.poll(200, TimeUnit.MILLISECONDS);
        }
        assertNotNull("nothing arrived on " + topic, got);
        return got;
    }

    @Test
    public void deviceAccountReceivesTheDeviceTopic() throws Exception {
        // The nanoTime suffix gives each run its own device topic, so only messages published by
        // this run can match.
        String deviceId = "dev" + System.nanoTime();
        SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", deviceId, listener);

        assertEquals("/SCPCloud/DEVICE/" + deviceId + " {\"rpm\":900}",
                publishUntilReceived("/SCPCloud/DEVICE/" + deviceId, "{\"rpm\":900}"));
    }
}

/*
 * Tests VNPTClient against a live MQTT broker. Most tests make named clients through connected(),
 * which also records them so tearDown disconnects them. One client then publishes while another
 * waits on an Inbox handler for what it receives. Inbox turns the handler callbacks into blocking
 * queues, so a test can wait up to five seconds for a delivery. Other tests check the client id
 * format, the command and alarm topics taken from the client name, that a connect listener hears
 * both outcomes, and that disconnect and reconnect leave a single daemon background thread.
 */
package vn.briveren.technology.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.After;
import org.junit.Test;

import vn.briveren.technology.mqtt.constant.Constants;

/** VNPTClient against the mosquitto on port 1883 (mqtt.example through the hosts file). */
public class VNPTClientTest {
    /**
     * Every test uses this one broker address; if it cannot be reached, a test fails rather than
     * being skipped.
     */
    private static final String BROKER = "tcp://mqtt.example:1883";
    /**
     * Clients that tearDown disconnects after each test, including clients whose connect threw in
     * the listener test.
     */
    private final List<VNPTClient> clients = new ArrayList<>();

    /**
     * The handler queues each arrival; topics and payloads fill in the same order, so the nth
     * topic belongs to the nth payload.
     */
    static class Inbox implements VNPTClientEventHandle {
        final LinkedBlockingQueue<String[]> topics = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<byte[]> payloads = new LinkedBlockingQueue<>();

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The topic is queued before the payload, so once next() has a payload its topic is
            // already in topics; subscribeReceivesPublishedText relies on this when it polls
            // topics without waiting.
            topics.add(new String[] { topic });
            payloads.add(message.getPayload());
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        /**
         * Waits at most five seconds for the next payload and fails the test with "no message
         * arrived" instead of returning null.
         */
        byte[] next() throws InterruptedException {
            byte[] payload = payloads.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message arrived", payload);
            return payload;
        }
    }

    /**
     * Turns reconnect off, connects with all four connect arguments null and asserts the
     * connection. The client is only registered for tearDown once connected, so a failed connect
     * leaves nothing to disconnect.
     */
    private VNPTClient connected(String name) throws Exception {
        VNPTClient client = new VNPTClient(name, BROKER);
        client.setReConnect(false);
        client.connect(null, null, null, null);
        assertTrue(client.isConnected());
        clients.add(client);
        return client;
    }

    @After
    public void tearDown() {
        for (VNPTClient client : clients) {
            client.disconnect();
        }
    }

    @Test
    public void subscribeReceivesPublishedText() throws Exception {
        // A nanoTime suffix gives each run its own topic, so messages left on the shared broker by
        // earlier runs do not reach this inbox.
        String topic = "/test/text/" + System.nanoTime();
        Inbox inbox = new Inbox();
        // The subscription is made before the publisher connects, since the broker only forwards a
        // non-retained publish to clients already subscribed.
        connected("Subscriber").subscribe(topic, inbox);

        connected("Publisher").publishMesage(topic, "Xin chào 123");

        // The payload is decoded as UTF-8, so this also checks that the non-ASCII letters travel
        // as UTF-8 bytes.
        assertEquals("Xin chào 123", new String(inbox.next(), "UTF-8"));
        assertEquals(topic, inbox.topics.poll()[0]);
    }

    @Test
    public void publishByteArrayRoundTrip() throws Exception {
        String topic = "/test/bytes/" + System.nanoTime();
        Inbox inbox = new Inbox();
        connected("Subscriber").subscribe(topic, inbox);
        // Zero bytes at both ends, plus 0x80 and 0xFF, which are not valid UTF-8 on their own,
        // show whether the payload arrives byte for byte.
        byte[] bytes = { 0, 1, 2, (byte) 0x80, (byte) 0xFF, 0 };

        connected("Publisher").publishByteArray(topic, bytes);

        assertArrayEquals(bytes, inbox.next());
    }

    @Test
    public void clientIdIsMillisAndNameAndTheNameIsTakenBack() throws Exception {
        VNPTClient client = new VNPTClient("OBD_II", BROKER);

        // The regex needs one or more digits, an underscore, then exactly the name, e.g.
        // 123_OBD_II. The id itself is the failure message, so a wrong id is printed.
        assertTrue(client.getClientId(), client.getClientId().matches("\\d+_OBD_II"));
        assertEquals("OBD_II", client.getClientName());
    }

    @Test
    public void commandTopicIsTakenFromTheName() throws Exception {
        String name = "dev_" + System.nanoTime();
        Inbox inbox = new Inbox();
        VNPTClient device = connected(name);
        device.subscribeCommand(inbox);
        // The subscribe topic is spelled out in full, while the server publishes to
        // Constants.TOPIC_COMMAND plus the name. The inbox only receives the message if the two
        // agree.
        assertEquals("/IN-CSB1/command/serial-" + name, device.getTopicSub());

        connected("Server").publishMesage(Constants.TOPIC_COMMAND + name, "reboot");

        assertEquals("reboot", new String(inbox.next(), "UTF-8"));
    }

    @Test
    public void alarmTopicIsTakenFromTheName() throws Exception {
        String name = "user_" + System.nanoTime();
        Inbox inbox = new Inbox();
        VNPTClient user = connected(name);
        user.subscribeAlarm(inbox);
        assertEquals("/IN-CSB1/alarm/userid-" + name, user.getTopicSub());

        // The same check for the alarm topic: the message only arrives if Constants.TOPIC_ALARM
        // plus the name equals the topic asserted above.
        connected("Server").publishMesage(Constants.TOPIC_ALARM + name, "alarm");

        assertEquals("alarm", new String(inbox.next(), "UTF-8"));
    }

    @Test
    public void aClientThatOnlyPublishedStaysDisconnectedAfterDisconnect() throws Exception {
        // Built without connected(), so reconnect is not turned off and the client is not in
        // clients; the test disconnects it itself.
        VNPTClient client = new VNPTClient("Publisher", BROKER);
        // With a 300 ms interval, the 700 ms sleep below spans more than two checks, giving a
        // background reconnect time to show up.
        client.setIntervalCheckStatus(300);
        client.connect(null, null, null, null);
        client.publishMesage("/test/once/" + System.nanoTime(), "one");

        client.disconnect();
        assertFalse(client.isConnected());
        Thread.sleep(700);
        assertFalse("the reconnect thread connected again", client.isConnected());
    }

    @Test
    public void connectListenerHearsTheConnectAndItsFailureAndTheCallerGetsTheFailure() throws Exception {
        final List<String> heard = new ArrayList<>();
        IMqttActionListener listener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                heard.add("success " + token.isComplete());
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                heard.add("failure " + (exception instanceof MqttException));
            }
        };
        // The second address uses port 1, where the test expects the connection to be refused.
        for (String broker : new String[] { BROKER, "tcp://mqtt.example:1" }) {
            VNPTClient client = new VNPTClient("Listened", broker);
            client.setReConnect(false);
            client.setConnectListener(listener);
            try {
                client.connect(null, null, null, null);
            } catch (MqttException e) {
                heard.add("thrown");
            }
            clients.add(client);
        }

        // This order requires onSuccess to run, with a completed token, before the first connect
        // returns. For the failing connect, onFailure must run before the MqttException reaches
        // the caller.
        assertEquals(Arrays.asList("success true", "failure true", "thrown"), heard);
    }

    @Test
    public void aConnectAfterADisconnectLeavesOneDaemonReconnectThread() throws Exception {
        VNPTClient client = new VNPTClient("Reconnecting", BROKER);
        client.setIntervalCheckStatus(300);
        clients.add(client);
        client.connect(null, null, null, null);
        client.disconnect();
        // Connecting again after a disconnect must not leave the first background loop running
        // beside a new one; the sleep lets any such thread start.
        client.connect(null, null, null, null);
        Thread.sleep(700);

        List<Thread> loops = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are picked by being instances of a class nested in VNPTClient. this$0 is the
            // hidden field through which an inner class refers to its enclosing instance, so only
            // this client's threads are counted, even if other clients still have theirs.
            if (thread.getClass().getEnclosingClass() == VNPTClient.class) {
                Field owner = thread.getClass().getDeclaredField("this$0");
                owner.setAccessible(true);
                if (owner.get(thread) == client) loops.add(thread);
            }
        }
        assertEquals(1, loops.size());
        // A daemon thread does not keep the JVM alive once the tests end.
        assertTrue(loops.get(0).isDaemon());
    }
}

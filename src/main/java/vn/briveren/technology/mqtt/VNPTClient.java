package vn.briveren.technology.mqtt;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import vn.briveren.technology.mqtt.client.mqttv3.util.SslUtil;
import vn.briveren.technology.mqtt.constant.Constants;

/**
 * Wraps one MqttClient whose id is always "<millis>_" plus the given name. getClientName and the
 * command and alarm topics take the part after the first underscore.
 */
public class VNPTClient {

	private MqttClient clientMqtt;
	private int qos = 0;
	private String topicSub = "";
	/**
	 * Milliseconds the reconnect thread sleeps between checks. It is read again on each loop.
	 */
	private int intervalCheckStatus = 10 * 1000;
	private boolean reConnect = true;
	private volatile Thread reconnectThread = null;
	private IMqttActionListener connectListener = null;
	private VNPTClientEventHandle currentHandle;

	public String getClientName() {
		return this.clientMqtt.getClientId().substring(this.clientMqtt.getClientId().indexOf('_') + 1);
	}

	public String getClientId() {
		return this.clientMqtt.getClientId();
	}

	public boolean isConnected() {
		return this.clientMqtt.isConnected();
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public String getTopicSub() {
		return topicSub;
	}

	public void setTopicSub(String topicSub) {
		this.topicSub = topicSub;
	}

	public int getIntervalCheckStatus() {
		return intervalCheckStatus;
	}

	public void setIntervalCheckStatus(int intervalCheckStatus) {
		this.intervalCheckStatus = intervalCheckStatus;
	}

	/**
	 * The function init online mqtt client with auto
	 * 
	 * @param clientName
	 *            the clientId will be send to server to identify
	 * @param tls
	 *            using mqtt over tls
	 * @throws MqttException
	 */
	public VNPTClient(String clientName, Boolean tls) throws MqttException {
		MemoryPersistence persistence = new MemoryPersistence();
		// true selects Constants.BROKER_TLS and false selects Constants.BROKER. A null Boolean
		// throws on unboxing.
		if (tls) {
			this.clientMqtt = new MqttClient(Constants.BROKER_TLS, Calendar.getInstance().getTimeInMillis() + "_"
					+ clientName, persistence);
		} else {
			this.clientMqtt = new MqttClient(Constants.BROKER, Calendar.getInstance().getTimeInMillis() + "_"
					+ clientName, persistence);
		}
	}

	/**
	 * The function init online mqtt client with auto
	 * 
	 * @param clientName
	 *            the clientId will be send to server to identify
	 * @param tls
	 *            using mqtt over tls
	 * @param dataFolder
	 *            The data used to save MQTT client-server data
	 * @throws MqttException
	 */
	public VNPTClient(String clientName, Boolean tls, String dataFolder) throws MqttException {
		// dataFolder is passed to MqttClient for stored client-server data. The id prefix rule is
		// the same as in the other constructors.
		if (tls) {
			this.clientMqtt = new MqttClient(Constants.BROKER_TLS, Calendar.getInstance().getTimeInMillis() + "_"
					+ clientName, new MqttDefaultFilePersistence(dataFolder));
		} else {
			this.clientMqtt = new MqttClient(Constants.BROKER, Calendar.getInstance().getTimeInMillis() + "_"
					+ clientName, new MqttDefaultFilePersistence(dataFolder));
		}
	}

	/**
	 * The function init online mqtt client
	 * 
	 * @param clientName
	 *            the clientId will be send to server to identify
	 * @param brokerUri
	 *            the broker url, mqtt over tcp use tcp://[host name]:[port];
	 *            mqtt over tls use ssl://[host name]:[port]
	 * @throws MqttException
	 */
	public VNPTClient(String clientName, String brokerUri) throws MqttException {
		this.clientMqtt = new MqttClient(brokerUri, Calendar.getInstance().getTimeInMillis() + "_" + clientName,
				new MemoryPersistence());
	}

	/**
	 * The function init online mqtt client
	 * 
	 * @param clientName
	 *            the clientId will be send to server to identify
	 * @param brokerUri
	 *            the broker url, mqtt over tcp use tcp://[host name]:[port]
	 * @param dataFolder
	 *            The data used to save MQTT client-server data
	 * @throws MqttException
	 */
	public VNPTClient(String clientName, String brokerUri, String dataFolder) throws MqttException {
		this.clientMqtt = new MqttClient(brokerUri, Calendar.getInstance().getTimeInMillis() + "_" + clientName,
				new MqttDefaultFilePersistence(dataFolder));
	}

	/**
	 * The function connect to mqtt server with authorization files
	 * 
	 * @param caFile
	 *            the ca file path
	 * @param crtFile
	 *            the client certificate path
	 * @param keyFile
	 *            the client certificate key file path
	 * @param keyPass
	 *            the key password
	 * @throws MqttException
	 */
	public void connect(final String caFile, final String crtFile, final String keyFile, final String keyPass) throws MqttException {
		try {
			MqttConnectOptions connOpts = new MqttConnectOptions();

			// Clean session off keeps the broker's session for this id across the reconnects done
			// below. A new instance has a new id and so a new session.
			connOpts.setCleanSession(false);
			// Units are seconds: connect waits up to 120 s, and keep-alive is 600 s.
			connOpts.setConnectionTimeout(120);
			connOpts.setKeepAliveInterval(10 * 60);

			if (caFile != null) {
				// A value starting with "--" goes to the PEM variant; any other value goes to
				// getSSLSocketFactory. crtFile, keyFile and keyPass are passed to both unchanged.
				if (caFile.startsWith("--")) {
					connOpts.setSocketFactory(SslUtil.getSSLSocketFactoryFromPEM(caFile, crtFile, keyFile, keyPass));
				} else {
					connOpts.setSocketFactory(SslUtil.getSSLSocketFactory(caFile, crtFile, keyFile, keyPass));
				}
			}
			// The listener form is used only when setConnectListener supplied one. Either way the
			// first connect runs before the reconnect thread starts.
			if (connectListener == null) {
				clientMqtt.connect(connOpts);
			} else {
				try {
					connectListener.onSuccess(clientMqtt.connectWithResult(connOpts));
				} catch (MqttException e) {
					connectListener.onFailure(null, e);
					throw e;
				}
			}
			System.out.println("Connected");

			// Each successful connect call starts a daemon thread in place of the last one; its loop ends
			// on disconnect() or the next connect. setReConnect(false) only affects later connect calls.
			if (reConnect) {
				// periodically reconnect and resubscribe when the connection is lost
				reconnectThread = new Thread() {
					@Override
					public void run() {
						while (reconnectThread == this) {
							try {
								if (!clientMqtt.isConnected()) {
									System.out.println(clientMqtt.getClientId() + " IS RECONNECTING");
									// The reconnect reuses the first connect's options, so socket
									// factory, timeout and clean-session settings stay the same.
									// The listener is not used here.
									clientMqtt.connect(connOpts);
									if (clientMqtt.isConnected()) {
										System.out.println(clientMqtt.getClientId() + " RECONNECT SUCCESS");
										// Only the last topic stored by a subscribe method is
										// restored, together with its stored handle. An empty
										// topic means nothing is resubscribed.
										if (topicSub != null && topicSub.length() > 0) {
											subscribe(topicSub, currentHandle);
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							} finally {
								try {
									// The finally block makes every pass sleep, including after a
									// failed reconnect, so retries happen once per interval.
									sleep(intervalCheckStatus);
								} catch (InterruptedException e1) {
									// Interruption is printed and the loop goes on, so interrupt
									// does not stop this thread.
									e1.printStackTrace();
								}
							}
						}
					}
				};
				reconnectThread.setDaemon(true);
				reconnectThread.start();
			}
		} catch (Exception e) {
			// SSL setup failures and a failed first connect are printed and passed to the caller, and
			// no reconnect thread is started.
			System.out.println("error connect mqtt : " + e.getMessage());
			throw e instanceof MqttException ? (MqttException) e : new MqttException(e);
		}
	}

	/**
	 * Disconnect from mqtt server
	 */
	public void disconnect() {
		// Ends the reconnect loop; unsubscribes only when something was subscribed.
		reconnectThread = null;
		try {
			if (topicSub != null && topicSub.length() > 0) {
				clientMqtt.unsubscribe(topicSub);
			}
		} catch (Exception e) {
		}
		try {
			clientMqtt.disconnect();
		} catch (Exception e) {
		}
	}

	public IMqttActionListener getConnectListener() {
		return connectListener;
	}

	public void setConnectListener(IMqttActionListener connectListener) {
		this.connectListener = connectListener;
	}

	/**
	 * Publish message to a topic
	 * 
	 * @param topic
	 *            the topic will be publish
	 * @param context
	 *            the body of message
	 * @throws UnsupportedEncodingException
	 * @throws MqttException
	 */
	public void publishMesage(String topic, String context) throws UnsupportedEncodingException, MqttException {

		// The payload is sent as UTF-8 bytes with the current qos, which is 0 unless setQos
		// changed it.
		MqttMessage message = new MqttMessage(context.getBytes("UTF-8"));
		message.setQos(qos);
		clientMqtt.publish(topic, message);
	}

	/**
	 * Publish message to a topic
	 * 
	 * @param topic
	 *            the topic will be publish
	 * @param payloadAsByte
	 *            the current message as byte[]
	 * @throws MqttException
	 */
	public void publishByteArray(String topic, byte[] payloadAsByte) throws MqttException {
		MqttMessage message = new MqttMessage(payloadAsByte);
		message.setQos(qos);
		clientMqtt.publish(topic, message);
	}

	/**
	 * Subscribe topic from MQTT server
	 * 
	 * @param topic
	 *            the topic will be subscribed
	 * @param handle
	 *            the event handler that deal with comming event
	 * @throws MqttException
	 */
	public void subscribe(String topic, final VNPTClientEventHandle handle) throws MqttException {
		// Topic and handle are stored first so the reconnect thread can resubscribe. The callback
		// is set before subscribing so incoming messages already reach the handle.
		this.topicSub = topic;
		this.currentHandle = handle;
		clientMqtt.setCallback(handle);
		clientMqtt.subscribe(topicSub, qos);
	}

	/**
	 * Subscribe topic from MQTT server
	 * 
	 * @param handle
	 *            the event handler that deal with comming event
	 * @throws MqttException
	 */
	public void subscribeCommand(final VNPTClientEventHandle handle) throws MqttException {
		// The topic ends with the id's text after its first underscore, which is the constructor's
		// name.
		this.topicSub = Constants.TOPIC_COMMAND + getClientName();
		this.currentHandle = handle;
		clientMqtt.setCallback(handle);
		clientMqtt.subscribe(topicSub, qos);
	}
	
	/**
	 * 
	 * @param handle
	 * @throws MqttException
	 */
	public void subscribeDeviceRegister(final VNPTClientEventHandle handle) throws MqttException {
		// "#" is the MQTT multi-level wildcard, so every subtopic under this prefix is received.
		this.topicSub = Constants.TOPIC_DEVICE_REGISTER;
		this.currentHandle = handle;
		clientMqtt.setCallback(handle);
		clientMqtt.subscribe(topicSub, qos);
	}

	/**
	 * Subscribe topic from MQTT server
	 * 
	 * @param handle
	 *            the event handler that deal with comming event
	 * @throws MqttException
	 */
	public void subscribeAlarm(final VNPTClientEventHandle handle) throws MqttException {
		this.topicSub = Constants.TOPIC_ALARM + getClientName();
		this.currentHandle = handle;
		clientMqtt.setCallback(handle);
		clientMqtt.subscribe(topicSub, qos);
	}

	/**
	 * Subscribe topic from MQTT server
	 * 
	 * @param handle
	 *            the event handler that deal with comming event
	 * @throws MqttException
	 */
	public void subscribeDeviceInfo(final VNPTClientEventHandle handle) throws MqttException {
		this.topicSub = Constants.TOPIC_DEVICEINFO;
		this.currentHandle = handle;
		clientMqtt.setCallback(handle);
		clientMqtt.subscribe(topicSub, qos);
	}

	public boolean isReConnect() {
		return reConnect;
	}

	public void setReConnect(boolean reConnect) {
		this.reConnect = reConnect;
	}
}

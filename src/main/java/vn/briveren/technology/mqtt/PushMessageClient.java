package vn.briveren.technology.mqtt;

import java.util.Calendar;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The util class use for client push message
 */

public class PushMessageClient {
	
	/**
	 * When cassPath is set, the name gets a millisecond prefix here and another from the client
	 * constructor, giving <millis>_<millis>_clientName. The handle is not passed to the client.
	 */
	public static void publish(final String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		VNPTClient client;
		// A non-null CA path selects the TLS broker constant. Without it the plain broker is used
		// and connect installs no socket factory.
		if(cassPath != null) {
			client = new VNPTClient(Calendar.getInstance().getTimeInMillis() + "_" +clientName, true);
		}
		else {
			client = new VNPTClient(clientName, false);
		}
		// The printed id carries a millisecond prefix, so each call connects under a new id.
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
	}
	
	/**
	 * subscribe on user defined broker address and client Name
	 * @param brokerUrl		URL of mqtt broker
	 * @param clientName	MQTT client Name
	 * @param topic			topic to subscribe
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @param persistence	Data file path to store undelivered messages
	 * @throws MqttException
	 */
	public static void subscribe(String brokerUrl, String clientName, String topic, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle, String persistence) throws MqttException {
		
		// The broker URL is used as given. connect adds an SSL socket factory only when cassPath
		// is non-null, and persistence is passed as the client's data folder.
		VNPTClient client = new VNPTClient(clientName, brokerUrl, persistence);
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		// A failed connection surfaces as an MqttException from connect. Topic and handle are stored
		// on the client for the reconnect thread to resubscribe.
		client.subscribe(topic, handle);
	}
	
	/**
	 * Subscribe on global address for mqtt broker and user predefined client Name
	 * @param clientName	MQTT client Name
	 * @param topic			topic to subscribe
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @throws MqttException
	 */
	public static void subscribe(String clientName, String topic, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		
		// No extra prefix is added here, so the id is <millis>_clientName and the client's
		// name-based topics get the full clientName.
		VNPTClient client;
		if(cassPath != null) {
			client = new VNPTClient(clientName, true);
		}
		else {
			client = new VNPTClient(clientName, false);
		}
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribe(topic, handle);
	}
	
	/**
	 * Subscribe on global address for mqtt broker and user predefined client Name
	 * @param clientName	MQTT client Name
	 * @param topic			topic to subscribe
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @param persistence	Data file path to store undelivered messages
	 * @throws MqttException
	 */
	public static void subscribe(String clientName, String topic, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle, String persistence) throws MqttException {
		
		VNPTClient client;
		if(cassPath != null) {
			// persistence is handed to the client as the folder for its MQTT data instead of
			// in-memory storage.
			client = new VNPTClient(clientName, true, persistence);
		}
		else {
			client = new VNPTClient(clientName, false, persistence);
		}
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribe(topic, handle);
	}
	
	/**
	 * 
	 * Subscribe on command topics by specifications of broker URL and client Name
	 * @param brokerUrl		URL of mqtt broker
	 * @param clientName	MQTT client Name
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @throws MqttException
	 */
	public static void subscribeCommand(String brokerUrl, String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		
		// Subscribing to the command topic uses the text after the first underscore of the id.
		// This is clientName.
		VNPTClient client = new VNPTClient(clientName, brokerUrl);
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		// Called after connect. If connect failed, it threw and this is not reached.
		client.subscribeCommand(handle);
		
	}
	
	/**
	 * 
	 * Subscribe on command topics with specifications of client Name
	 * @param clientName	MQTT client Name
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @throws MqttException
	 */
	public static void subscribeCommand(String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		
		VNPTClient client;
		
		if(cassPath != null) {
			client = new VNPTClient(clientName, true);
		}
		else {
			client = new VNPTClient(clientName, false);
		}
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribeCommand(handle);
		
	}
	
	/**
	 * 
	 * Subscribe on command topics with specifications of client Name
	 * @param clientName	MQTT client Name
	 * @param cassPath		file path of CA certificate
	 * @param casAuth		file path of CA Authorization
	 * @param clientAuth	file path of client Authorization
	 * @param password		password of client Authorization
	 * @param handle		the event handler to handle income messages
	 * @param persistence	Data file path to store undelivered messages
	 * @throws MqttException
	 */
	public static void subscribeCommand(String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle, String persistence) throws MqttException {
		
		VNPTClient client;
		
		if(cassPath != null) {
			client = new VNPTClient(clientName, true, persistence);
		}
		else {
			client = new VNPTClient(clientName, false, persistence);
		}
		System.out.println(client.getClientId());
		
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribeCommand(handle);
		
	}
	
	public static void subscribeDeviceInfo(String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		
		VNPTClient client;
		
		// With cassPath set, the id gets two millisecond prefixes, as in publish. Topics built
		// from the id would then use <millis>_clientName instead of the name.
		if(cassPath != null) client = new VNPTClient(Calendar.getInstance().getTimeInMillis() + "_" +clientName, true);
		else client = new VNPTClient(clientName, false);
		
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribeDeviceInfo(handle);
		
	}
	
	public static void subscribeDeviceRegister(String clientName, String cassPath, String casAuth, String clientAuth, String password, final VNPTClientEventHandle handle) throws MqttException {
		
		VNPTClient client;
		
		// Same double prefix as subscribeDeviceInfo when cassPath is set. The register topic is
		// fixed, so it does not depend on the id.
		if(cassPath != null) client = new VNPTClient(Calendar.getInstance().getTimeInMillis() + "_" +clientName, true);
		else client = new VNPTClient(clientName, false);
		
		System.out.println(client.getClientId());
		client.connect(cassPath, casAuth, clientAuth, password);
		
		client.subscribeDeviceRegister(handle);
		
	}
}

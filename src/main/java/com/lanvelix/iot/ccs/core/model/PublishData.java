/*
 * Sends a payload to an MQTT broker on a background thread, addressed to the signed-in user. Both
 * publish methods read the stored user, build the topic, and interrupt the thread from the
 * previous call. They then start a new thread that creates a client, connects, publishes,
 * disconnects and, if asked, shows a toast on the UI thread. The single shared instance keeps the
 * last started thread in one field, which is the only state between calls.
 */
package com.lanvelix.iot.ccs.core.model;

import android.app.Activity;
import android.widget.Toast;

import unnamed.AppUtils;
import unnamed.PreferenceStore;

import vn.briveren.technology.mqtt.VNPTClient;

public class PublishData {
    /**
     * Holds only the most recently started publish thread. Each new publish call replaces it, so
     * stopThread can reach only that latest thread.
     */
    private Thread thread;

    private static PublishData instance = new PublishData();

    private PublishData() {
    }

    public static PublishData getInstance() {
        return instance;
    }

    public void publishWithByteArray(final Activity activity, String topic, final byte[] bytes, final boolean isShowToast) {
        // The previous thread is interrupted before the user is checked. A call with no stored
        // user still interrupts the earlier publish, and then starts nothing.
        stopThread();
        User user = PreferenceStore.getUser(activity);
        final String finalTopic;
        if (user != null) {
            // The topic is the given prefix followed by the user's country code and phone number.
            // For example, prefix "t/" with "84" and "912345678" gives "t/84912345678".
            finalTopic = topic + user.getCountryCode() + user.getPhoneNumber();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each publish builds and connects a new client, so no connection is
                        // reused between calls. The client is given the package data directory
                        // from AppUtils.
                        VNPTClient mqttClient = new VNPTClient("Client-Android",
                                "tcp://broker.iot.example:1883",
                                AppUtils.getInstance().getPackageDataDir(activity));
                        System.out.println(mqttClient.getClientId());
                        mqttClient.connect(null, null, null, null);
                        mqttClient.publishByteArray(finalTopic, bytes);
                        System.out.println("SEND VIDEO topic: " + finalTopic);
                        System.out.println("SEND VIDEO bytes: " + bytes);
                        mqttClient.disconnect();
                        // Reached only after publish and disconnect return without an exception,
                        // so the toast confirms a completed send. Any exception is printed and no
                        // toast is shown.
                        if (isShowToast) {
                            // Toast must be shown from the UI thread, so it is posted back to the
                            // activity instead of being shown from this worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,
                                            "Send success",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    public void publishWithString(final Activity activity, String topic, final String msg, final boolean isShowToast) {
        // As in publishWithByteArray, the previous thread is interrupted first, and nothing is
        // sent when no user is stored.
        stopThread();
        User user = PreferenceStore.getUser(activity);
        final String finalTopic;
        if (user != null) {
            finalTopic = topic + user.getCountryCode() + user.getPhoneNumber();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        VNPTClient mqttClient = new VNPTClient("Client-Android",
                                "tcp://broker.iot.example:1883",
                                AppUtils.getInstance().getPackageDataDir(activity));
                        System.out.println(mqttClient.getClientId());
                        mqttClient.connect(null, null, null, null);
                        mqttClient.publishMesage(finalTopic, msg);
                        mqttClient.disconnect();
                        if (isShowToast) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,
                                            "Send success",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Calls only Thread.interrupt, which sets the interrupt flag and does not stop the thread by
     * force. A publish already in progress ends only if the client code reacts to the interrupt.
     */
    public void stopThread() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}

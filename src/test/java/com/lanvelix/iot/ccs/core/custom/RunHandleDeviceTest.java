/*
 * End-to-end tests of the RunHandleDevice service that reads the OBD adapter and the GPS fix. Each
 * test creates an account car linked to the installed ObdAdapter. MainActivity then picks that
 * car, the adapter's discovery is broadcast, and the RunHandleDevice intent MainActivity starts is
 * handed to a Robolectric ServiceController. The tests then check the service's outputs: SEND_DATA
 * broadcasts, MQTT messages on the device topic, the backend's stored contents, reminder
 * notifications and location listener registration. They also check that stopAll or a logout stops
 * the loop. After each test the static stopAll flag and the static socket shut the service down,
 * so its threads do not run into the next test. decodesMode01Replies tests the PID decoder on its
 * own.
 */
package com.lanvelix.iot.ccs.core.custom;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.User;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import obd.ObdAdapter;
import unnamed.CarApi;
import unnamed.DeviceApi;
import unnamed.JsonSerializer;
import unnamed.PreferenceStore;
import unnamed.RemindApi;

import static com.lanvelix.iot.ccs.TestSupport.call;
import static com.lanvelix.iot.ccs.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class RunHandleDeviceTest {
    /**
     * The adapter's address without colons: the id the backend stores and the last part of the
     * MQTT topic.
     */
    private static final String DEVICE_ID = ObdAdapter.ADDRESS.replace(":", "");
    private final Application app = RuntimeEnvironment.getApplication();
    private ObdAdapter adapter;
    private User user;
    private MainActivity main;
    /**
     * Controller around the service built from MainActivity's start intent; connectAndStream uses
     * it to destroy the service.
     */
    private ServiceController<RunHandleDevice> service;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        user = TestSupport.signIn(app);
        adapter = ObdAdapter.install();
    }

    @After
    public void stopService() throws Exception {
        // Both are static, so they outlive the test. The sleep gives the service's threads time to
        // see the flag before the next setUp.
        RunHandleDevice.stopAll = true;
        if (RunHandleDevice.socket != null) RunHandleDevice.socket.close();
        Thread.sleep(300);
    }

    /** Polls (real time, main looper idle) until the condition holds or 30 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s. The final assert fails the test on timeout.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The account's car with the stand-in adapter on the backend; a reminder of the car due at the given day. */
    private long carWithAdapter(String... remindDays) throws Exception {
        // A new barCode on every call, built from System.nanoTime(), so no two registrations share
        // one.
        JSONObject device = call(cb -> DeviceApi.addDevice(app, params("accountId", user.getId(), "deviceId", DEVICE_ID,
                "barCode", "BC" + System.nanoTime()), null, cb)).getJsonObject().getJSONArray("list").getJSONObject(0);
        JSONObject body = new JSONObject(params("userId", user.getId(), "bks", "30A-12345", "manufacturer", "Toyota", "model", "Vios", "year", 2018));
        int deviceId = device.getInt("id");
        // The created car is linked to the adapter through the backend id of the device just
        // registered.
        long carId = call(cb -> CarApi.createCar(app, params("deviceId", deviceId), body, cb)).getJsonObject().getLong("id");
        for (String day : remindDays) {
            // One reminder per day string, due at 08:00 on that day ("dd-MM-yyyy 08:00:00"), with
            // type 1 and status 1.
            call(cb -> RemindApi.createRemind(app, null, new JSONObject(params("userId", user.getId(), "carId", carId,
                    "name", "remindOil", "type", 1, "value", day + " 08:00:00", "description", "oil", "status", 1)), cb));
        }
        return carId;
    }

    /** MainActivity's car selector at start: the car's adapter is found, the service is started with its address. */
    private void startFromMainActivity() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Waits for the selector to store the car's device, so the find broadcast below has a
        // device to match.
        await(() -> PreferenceStore.getDevice(app) != null);
        adapter.broadcastFound(main);
        // peekNextStartedService leaves the intent queued, so getNextStartedService can still take
        // it below.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        TestSupport.settle();
        // Builds the service from the exact intent MainActivity started, so it gets the address
        // extra, then runs create and one start command.
        service = Robolectric.buildService(RunHandleDevice.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** GPS on, with a last fix at 21.5, 105.25. */
    private LocationManager gpsWithFix() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and given a last fix, so the service can send a position without waiting
        // for updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.5);
        fix.setLongitude(105.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return locations;
    }

    private String lastBroadcast(String action, String extra) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from newest to oldest, so the extra comes from the latest broadcast with that
        // action. Returns null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i).getStringExtra(extra);
        }
        return null;
    }

    @Test
    public void connectAndStream() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        // One reminder fell due a day ago (86400000 ms) and one falls due 30 days ahead. The test
        // expects exactly one notification from the two.
        carWithAdapter(day.format(new Date(System.currentTimeMillis() - 86400000L)),
                day.format(new Date(System.currentTimeMillis() + 30 * 86400000L)));
        // Values the adapter reports, checked below in the broadcast, the MQTT message and the
        // backend copy.
        adapter.rpm = 2500;
        adapter.speed = 63;
        adapter.coolant = 85;
        adapter.fuel = 40;
        // With the fine location permission granted, the service registers for location updates,
        // which the other test checks in reverse.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = gpsWithFix();
        // The MQTT callback runs on the client's own thread, so the list must be safe to write
        // while the test thread reads it.
        List<String> published = new CopyOnWriteArrayList<>();
        MqttClient broker = new MqttClient("tcp://mqtt.example:1883", "t" + System.nanoTime(), new MemoryPersistence());
        broker.connect();
        // Subscribing before the service starts means the first message published is received too.
        broker.subscribe("/SCPCloud/DEVICE/" + DEVICE_ID, (topic, message) -> published.add(new String(message.getPayload())));

        startFromMainActivity();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until all four outputs exist: a broadcast, an MQTT message, backend contents for
        // the device and a notification.
        await(() -> lastBroadcast("SEND_DATA", "dataOBD") != null && !published.isEmpty()
                && BackendServer.get().contents.containsKey(DEVICE_ID) && !shadowOf(notifications).getAllNotifications().isEmpty());
        broker.disconnect();

        JsonObject live = JsonParser.parseString(lastBroadcast("SEND_DATA", "dataOBD")).getAsJsonObject();
        assertEquals("2500", live.get("rpm").getAsString());
        assertEquals("63", live.get("speed").getAsString());
        assertEquals("85", live.get("engineCoolantTemperature").getAsString());
        assertEquals("40", live.get("fuelLevel").getAsString());
        assertEquals("80", live.get("hybridBattery").getAsString());
        assertEquals(DEVICE_ID, live.get("deviceid").getAsString());
        // The first published message carries the 21.5, 105.25 fix set by gpsWithFix.
        JsonObject position = JsonParser.parseString(published.get(0)).getAsJsonObject();
        assertEquals("21.5", position.get("lat").getAsString());
        assertEquals("105.25", position.get("lon").getAsString());
        assertEquals("2500", position.get("rpm").getAsString()); // what the subscribers (live info, dashboards) read
        assertEquals("2500", BackendServer.get().contents.get(DEVICE_ID).get("rpm").getAsString());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification text is startRemind + " " + remindOil.
        assertEquals(app.getString(R.string.startRemind) + " " + app.getString(R.string.remindOil),
                shadowOf(shown.get(0)).getContentText().toString());

        // Setting stopAll makes the service stop itself. destroy() must then remove it as a
        // location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(service.get()));
        RunHandleDevice.stopAll = true;
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(service.get()));
    }

    @Test
    public void withoutLocationPermissionNoLocationIsAskedAndTheDefaultIsSent() throws Exception {
        carWithAdapter();
        LocationManager locations = gpsWithFix();

        startFromMainActivity();
        await(() -> lastBroadcast("SEND_DATA", "dataOBD") != null);

        // Without the permission no listener is registered. The broadcast carries a fixed default
        // lat, not the 21.5 of the last fix.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(service.get()));
        assertEquals("21.026645", JsonParser.parseString(lastBroadcast("SEND_DATA", "dataOBD")).getAsJsonObject().get("lat").getAsString());
    }

    @Test
    public void decodesMode01Replies() {
        // Replies are 0x41, the PID, then data bytes. For PID 24, 2/65536·(256·A+B) gives 0x8000 →
        // 1, and 8/65536·(256·C+D) gives 0x4000 → 2.
        assertEquals("AB: Fuel–Air Equivalence Ratio:1\r\nCD: Voltage:2",
                JsonSerializer.decodePidValue(new ArrayList<>(Arrays.asList(0x41, 0x24, 0x80, 0x00, 0x40, 0x00)), "24"));
        // PID 12 with a single zero data byte decodes to "0".
        assertEquals("0", JsonSerializer.decodePidValue(new ArrayList<>(Arrays.asList(0x41, 0x12, 0x00)), "12"));
        // For PID 64 each data byte minus 125 gives its value: 100 → -25, 125 → 0, 135 → 10, 145 →
        // 20, 155 → 30.
        assertEquals("A-125 Idle :-25;\r\nB-125 Engine point 1:0;\r\nC-125 Engine point 2:10;\r\n"
                        + "D-125 Engine point 3:20;\r\nE-125 Engine point 4:30;\r\n",
                JsonSerializer.decodePidValue(new ArrayList<>(Arrays.asList(0x41, 0x64, 100, 125, 135, 145, 155)), "64"));
    }

    @Test
    public void logoutEndsTheLoop() throws Exception {
        carWithAdapter();
        startFromMainActivity();
        await(() -> lastBroadcast("SEND_DATA", "dataOBD") != null);
        ExpandableListView menu = main.findViewById(R.id.exp_able_lv);
        // Opens drawer group 5, then taps its child 4, the logout entry, and confirms the dialog.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5)), 5);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 4)), 0);
        TestSupport.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // After the service stops, the adapter's command list must not grow over 500 ms, which
        // shows the reading loop has ended.
        int sent = adapter.commands.size();
        Thread.sleep(500);
        assertEquals(sent, adapter.commands.size());
    }
}

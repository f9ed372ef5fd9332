/*
 * Opens the four dashboard screens (speed, fuel, RPM, voltage) with alarms fetched from a
 * BackendServer and stored as the login stores them. Readings are fed either as the adapter
 * service's SEND_DATA broadcast or as MQTT messages on the device topic, and the tests check
 * texts, backgrounds and which alarm sound plays. signIn prepares a user, a device and an MQTT
 * client for each test; open sets every alarm's status and the Bluetooth flag, then starts a
 * screen. feed, publishUntil and await bridge the broker's threads and Robolectric's main looper
 * by polling. Media players are recorded as they are created, so beeping can tell whether a given
 * sound is playing.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import unnamed.AlarmApi;
import unnamed.PreferenceStore;
import unnamed.SosInfoDialogFragment;

import vn.briveren.technology.mqtt.VNPTClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four dashboards, opened as HomeFragment opens DrivingActivity: alarms, device and service state as the app stores them. */
@RunWith(AppTestRunner.class)
public class DashboardsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer the screens create, filled by the create listener set in signIn and
     * emptied by open, so beeping only sees the players of the screen opened last.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Test-side MQTT client that publishes readings and signs and listens to what the screens
     * publish.
     */
    private MqttClient mqtt;
    /**
     * Unique per test, so topics built from it do not receive other tests' messages.
     */
    private String deviceId;
    private User user;

    @Before
    public void signIn() throws Exception {
        BackendServer.start();
        // Every media source reports a 500 ms duration, so players can be prepared and started
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        user = TestSupport.signIn(context);
        deviceId = "D" + System.nanoTime();
        // The stored device has only its deviceId, which is what the screens use in their MQTT
        // topics.
        PreferenceStore.setDevice(context, new Gson().fromJson("{\"deviceId\":\"" + deviceId + "\"}", Device.class));
        // Service flag set to "1" for all tests; the navigation test sets it back to "0".
        PreferenceStore.setStartService(context, "1");
        // Connected before every test and disconnected after it.
        mqtt = new MqttClient("tcp://mqtt.example:1883", "test" + System.nanoTime(), new MemoryPersistence());
        mqtt.connect();
    }

    @After
    public void disconnect() throws Exception {
        mqtt.disconnect();
    }

    @Test
    public void speedFromTheAdapterAgainstItsAlarm() throws Exception {
        Activity screen = open(DrivingActivity.class, true, 1).get();
        // The rule text shows the alarm's limit from the backend, 80 Km/h, which is also the
        // danger value fed below.
        assertEquals("80 Km/h", text(screen, R.id.txtRuleSpeed));
        // 50 is normal, 75 falls in the warning band and 80 reaches the limit and alarms.
        assertRule(screen, "speed", true, "50", "75", "80", R.string.speed, R.string.speedAlert);
    }

    @Test
    public void fuelFromTheCloudAgainstItsAlarm() throws Exception {
        Activity screen = open(FuelActivity.class, false, 1).get();
        assertEquals("10 %", text(screen, R.id.txtRuleSpeed));
        // Fuel alarms on falling values: 50 is normal, 15 warns, and 5 is below the 10 % shown, so
        // it alarms.
        assertRule(screen, "fuelLevel", false, "50", "15", "5", R.string.drivingFuel, R.string.fuelAlarm);
    }

    @Test
    public void rpmFromTheAdapterAgainstItsAlarm() throws Exception {
        Activity screen = open(RPMActivity.class, true, 1).get();
        assertEquals("4000 rpm", text(screen, R.id.txtRuleSpeed));
        // 2000 is normal, 3500 warns and 4000 reaches the shown limit.
        assertRule(screen, "rpm", true, "2000", "3500", "4000", R.string.rpm, R.string.rpmAlert);
    }

    @Test
    public void voltageFromTheCloudAgainstItsAlarm() throws Exception {
        Activity screen = open(VoltageActivity.class, false, 1).get();
        assertEquals("11 V", text(screen, R.id.txtRuleSpeed));
        // Voltage also alarms on falling values: 30 is normal, 12 warns, 9 is below the 11 V
        // shown.
        assertRule(screen, "hybridBattery", false, "30", "12", "9", R.string.voltage, R.string.voltageAlert);
    }

    @Test
    public void alarmsSwitchedOffShowTheirNoAlarmTextAndNeverAlert() throws Exception {
        // Each row holds the screen, its reading key, the text shown when its alarm is off, and
        // the label that must stay.
        Object[][] screens = {{DrivingActivity.class, "speed", R.string.noAlarmSpeed, R.string.speed}, {FuelActivity.class, "fuelLevel", R.string.noAlarm, R.string.drivingFuel},
                {RPMActivity.class, "rpm", R.string.noAlarmSpeed, R.string.rpm}, {VoltageActivity.class, "hybridBattery", R.string.noAlarm, R.string.voltage}};
        for (Object[] s : screens) {
            // Status 0 switches every alarm of the user off before the screen starts.
            @SuppressWarnings("unchecked") Activity screen = open((Class<Activity>) s[0], true, 0).get();
            assertEquals(context.getString((Integer) s[2]), text(screen, R.id.txtRuleSpeed));
            // One very low and one very high reading, so a limit in either direction would be
            // crossed if it were active.
            feed(screen, (String) s[1], true, "1");
            feed(screen, (String) s[1], true, "99999");
            assertEquals(context.getString((Integer) s[3]), text(screen, R.id.lbBySpeed));
            assertEquals(R.drawable.driving_nomal, background(screen));
            assertFalse(beeping(R.raw.alarm_beep_2));
        }
    }

    @Test
    public void aPausedScreenStaysSilentAndAClosedOneLetsGoOfPlayersReceiverAndBroker() throws Exception {
        // Each row holds the screen, its key, and a value that alarms with status 1.
        Object[][] screens = {{DrivingActivity.class, "speed", "80"}, {FuelActivity.class, "fuelLevel", "5"}, {RPMActivity.class, "rpm", "4000"}, {VoltageActivity.class, "hybridBattery", "9"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") ActivityController<Activity> screen = open((Class<Activity>) s[0], true, 1);
            // While paused, a danger reading must not start the alarm sound; after resume the same
            // reading does.
            screen.pause();
            feed(screen.get(), (String) s[1], true, (String) s[2]);
            assertFalse(beeping(R.raw.alarm_beep_2));
            screen.resume();
            feed(screen.get(), (String) s[1], true, (String) s[2]);
            assertTrue(beeping(R.raw.alarm_beep_2));
            // Full teardown: every player created for this screen must have been released.
            screen.pause().stop().destroy();
            for (MediaPlayer player : players) {
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
            // A broadcast after destroy must leave the shown value unchanged, which shows the
            // receiver was unregistered.
            context.sendBroadcast(new Intent("SEND_DATA").putExtra("dataOBD", "{\"speed\":\"1\",\"rpm\":\"1\",\"fuelLevel\":\"1\",\"hybridBattery\":\"1\"}"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(s[2], text(screen.get(), R.id.txtSpeedRT));
            // The broker connection is checked for every screen except the voltage screen.
            if (s[0] != VoltageActivity.class) {
                assertFalse(((VNPTClient) ReflectionHelpers.getField(screen.get(), "mqttClient")).isConnected());
            }
        }
    }

    @Test
    public void streetSignsOverMqttAndTheScreensStatus() throws Exception {
        // Topic on which the screens receive street signs and publish their status; the test
        // client subscribes to hear it.
        String topic = "SCPCloud/CCS-AEAdmin/" + deviceId;
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        mqtt.subscribe(topic, (t, message) -> heard.add(new String(message.getPayload(), "UTF-8")));
        // Each row holds the screen and the number of seconds a sign stays visible on it.
        Object[][] screens = {{DrivingActivity.class, 10}, {FuelActivity.class, 30}, {RPMActivity.class, 30}, {VoltageActivity.class, 3}};
        for (Object[] s : screens) {
            heard.clear();
            @SuppressWarnings("unchecked") ActivityController<Activity> screen = open((Class<Activity>) s[0], true, 1);
            View sign = screen.get().findViewById(R.id.notify_bienbao);
            // The voltage screen is not expected to publish on and off, so those checks are
            // skipped for it.
            boolean publishesStatus = s[0] != VoltageActivity.class;
            if (publishesStatus) {
                await(() -> heard.contains("on"));
                // "on" must be the first message heard after the screen opens.
                assertEquals("on", heard.get(0));
            }
            assertEquals(View.INVISIBLE, sign.getVisibility());

            // The screen subscribes on its own thread, so the sign is published until it shows;
            // showing it also plays alarm_beep_1.
            publishUntil(topic, "stop sign", () -> sign.getVisibility() == View.VISIBLE);
            assertTrue(beeping(R.raw.alarm_beep_1));
            // With the driving screen's 10 s, the sign is still visible after 9 s of looper time
            // and gone after 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((Integer) s[1] - 1));
            assertEquals(View.VISIBLE, sign.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, sign.getVisibility());

            publishUntil(topic, "stop sign", () -> sign.getVisibility() == View.VISIBLE);
            // An empty payload hides a sign that was shown again just before.
            publishUntil(topic, "", () -> sign.getVisibility() == View.INVISIBLE);
            if (publishesStatus) {
                // Pausing makes the screen publish "off".
                screen.pause();
                await(() -> heard.contains("off"));
            }
        }
    }

    @Test
    public void swipesButtonsStopAndSosMoveBetweenTheScreens() throws Exception {
        PreferenceStore.setStartService(context, "0");
        // Each row holds the screen, the screen that a right swipe or the back button opens, and
        // the one that a left swipe or the next button opens.
        Object[][] screens = {{DrivingActivity.class, FuelActivity.class, RPMActivity.class}, {FuelActivity.class, RPMActivity.class, DrivingActivity.class},
                {RPMActivity.class, DrivingActivity.class, FuelActivity.class}, {VoltageActivity.class, FuelActivity.class, DrivingActivity.class}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Activity screen = open((Class<Activity>) s[0], true, 1).get();
            View main = screen.findViewById(R.id.layoutMain);
            // Drops whatever opening the screen started, so the checks below see only starts
            // caused by the gestures.
            shadowOf(screen).clearNextStartedActivities();
            swipe(main, 150, 2000); // 75 px/s: below SwipeTouchListener's velocity threshold
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
            // 400 px in 100 ms is fast enough to count as a swipe to the right.
            swipe(main, 400, 100);
            assertStarted(screen, (Class<?>) s[1]);
            button(screen, R.string.lbl_back).performClick();
            assertStarted(screen, (Class<?>) s[1]);
            swipe(main, -400, 100);
            assertStarted(screen, (Class<?>) s[2]);
            button(screen, R.string.lbl_next).performClick();
            assertStarted(screen, (Class<?>) s[2]);

            View stop = screen.findViewById(R.id.btnStop);
            // Holding stop for 1 s and releasing, then waiting 3 s, starts nothing; holding it for
            // 2 s without releasing opens MainActivity.
            touch(stop, MotionEvent.ACTION_DOWN, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            touch(stop, MotionEvent.ACTION_UP, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
            touch(stop, MotionEvent.ACTION_DOWN, 0, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertStarted(screen, MainActivity.class);

            button(screen, R.string.lbl_sos).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // SOS adds the dialog fragment as the first fragment and shows its dialog.
            assertTrue(((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0) instanceof SosInfoDialogFragment);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void recordedClipIsPublishedAndACancelledOneSaysSo() throws Exception {
        List<byte[]> clips = Collections.synchronizedList(new ArrayList<>());
        mqtt.subscribe("/SCPCloud/VIDEO/84" + user.getPhoneNumber(), (t, message) -> clips.add(message.getPayload()));
        // An invented camera activity that accepts ACTION_VIDEO_CAPTURE, so the screen's capture
        // intent resolves.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Video");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        DrivingActivity screen = open(DrivingActivity.class, true, 1).get();

        button(screen, R.string.lbl_video).performClick();
        // The capture was started for a result, and its EXTRA_OUTPUT tells where the clip is to be
        // written.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        byte[] clip = {1, 2, 3, 4};
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes four bytes under external storage, using only the last path segment of the output
        // URI, as a recording app would.
        Files.write(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()).toPath(), clip);
        // Returning RESULT_OK makes the screen publish the file's bytes on the video topic for 84
        // + the user's phone number.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        await(() -> !clips.isEmpty());
        assertTrue(Arrays.equals(clip, clips.get(0)));

        button(screen, R.string.lbl_video).performClick();
        // The second capture is answered with RESULT_CANCELED and no file.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.recordingCancelled), ShadowToast.getTextOfLatestToast());
    }

    /** Alarms loaded and stored as the login does (status switched on or off for all four), then the screen started. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, boolean bluetooth, int alarmStatus) throws Exception {
        // Sets the status of each alarm of this user in the backend, then fetches the list through
        // AlarmApi so that the stored alarms carry it.
        for (JsonObject alarm : BackendServer.get().alarms.values()) {
            if (alarm.get("userId").getAsInt() == user.getId()) {
                alarm.addProperty("status", alarmStatus);
            }
        }
        PreferenceStore.saveAlarms(context, Parse.getInstance().alarmBasicList(
                TestSupport.call(cb -> AlarmApi.getAlarmBasicList(context, TestSupport.params("userId", user.getId()), null, cb))));
        // Tests pass the same value to feed, which uses it to choose the broadcast or the MQTT
        // path.
        PreferenceStore.setConnectBluetooth(context, bluetooth);
        // Cleared before the screen is built, so players of earlier screens do not count in
        // beeping.
        players.clear();
        return Robolectric.buildActivity(screen).setup();
    }

    private void assertRule(Activity screen, String key, boolean bluetooth, String normal, String warning, String danger, int label, int alert) throws Exception {
        // The order matters: normal, then warning, then danger.
        feed(screen, key, bluetooth, normal);
        assertEquals(R.drawable.driving_nomal, background(screen));
        feed(screen, key, bluetooth, warning);
        assertEquals(R.drawable.driving_waring, background(screen));
        // The warning value changes the background but keeps the plain label, and no alarm sound
        // plays yet.
        assertEquals(context.getString(label), text(screen, R.id.lbBySpeed));
        assertFalse(beeping(R.raw.alarm_beep_2));
        feed(screen, key, bluetooth, danger);
        // Only the danger value switches to the alert label and starts alarm_beep_2.
        assertEquals(R.drawable.driving_danger, background(screen));
        assertEquals(context.getString(alert), text(screen, R.id.lbBySpeed));
        assertTrue(beeping(R.raw.alarm_beep_2));
    }

    /** One reading, from the adapter service's broadcast or from the car's cloud topic; waits until the screen shows it. */
    private void feed(Activity screen, String key, boolean bluetooth, String value) throws Exception {
        // Gson's lenient parsing accepts the single quotes and bare names; the other three keys
        // stay "--" so only one value changes.
        JsonObject reading = new Gson().fromJson("{speed:'--',rpm:'--',fuelLevel:'--',hybridBattery:'--'}", JsonObject.class);
        reading.addProperty(key, value);
        String json = reading.toString();
        if (bluetooth) {
            context.sendBroadcast(new Intent("SEND_DATA").putExtra("dataOBD", json));
            // Adapter path: the broadcast is delivered on the main looper, so idling it is enough.
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            // Cloud path: the screen's subscription runs on another thread, so the reading is
            // published again until it shows.
            publishUntil("/SCPCloud/DEVICE/" + deviceId, json, () -> value.equals(text(screen, R.id.txtSpeedRT)));
        }
        assertEquals(value, text(screen, R.id.txtSpeedRT));
    }

    /** The screens subscribe on their own threads: publish again until the screen shows the message. */
    private void publishUntil(String topic, String payload, BooleanSupplier shown) throws Exception {
        // Up to 50 publishes, each followed by up to 10 waits of 20 ms with the main looper idled,
        // about 10 s in all; QoS 0 without retain means a message sent before the screen
        // subscribed is lost, hence the repeats.
        for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
            mqtt.publish(topic, payload.getBytes("UTF-8"), 0, false);
            for (int j = 0; j < 10 && !shown.getAsBoolean(); j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue(shown.getAsBoolean());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, idling the main looper each round so posted work
        // runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean beeping(int sound) {
        for (MediaPlayer player : players) {
            // A player counts only if it was created from the given raw resource and is playing
            // now.
            if (shadowOf(player).getSourceResId() == sound && player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    private static int background(Activity screen) {
        // Compares by the drawable resource the background was created from.
        return shadowOf(screen.findViewById(R.id.layoutMain).getBackground()).getCreatedFromResId();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View button(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views whose text contains the label, ignoring case, and takes the first; throws
        // IndexOutOfBoundsException when none matches.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void assertStarted(Activity screen, Class<?> next) {
        // Consumes the next started intent, as next does in AccountScreensTest.
        assertEquals(next.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A fling of dx pixels over the given milliseconds, a move every 10 ms. */
    private static void swipe(View view, int dx, int millis) {
        // x moves linearly from 300 to 300 + dx; with dx 400 over 100 ms that is 11 events at 300,
        // 340 and so on up to 700. millis must be a multiple of 10, otherwise t never equals
        // millis and no ACTION_UP is sent.
        for (int t = 0; t <= millis; t += 10) {
            touch(view, t == 0 ? MotionEvent.ACTION_DOWN : t == millis ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 300 + dx * t / millis, t);
        }
        // Advances the looper clock by the same time, so delayed handlers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, long offset) {
        // The down time is now and the event time now + offset, so the speed follows the offsets;
        // y is fixed at 100.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + offset, action, x, 100, 0));
    }
}

/*
 * Shows live engine RPM while driving and recolours the screen against a stored RPM alarm limit,
 * sounding an alarm once the limit is reached. Readings come either as SEND_DATA broadcasts (when
 * Bluetooth is connected) or as MQTT pushes for the stored device; both paths parse JSON into
 * ContentDataPull and call showRpm on the main thread. The screen publishes "on" and "off" to a
 * device topic through an MQTT client it owns, and also listens on that same topic for street-sign
 * messages that flash a notice. Alarm and device must be loaded in onCreate before initViews and
 * publishStatus, which read them.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.ContentDataPull;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.SubcribeMessage;
import com.lanvelix.iot.ccs.core.model.SubscribeMessageListener;

import java.util.Map;

import unnamed.JsonParser;
import unnamed.PreferenceStore;
import unnamed.SosInfoDialogFragment;
import unnamed.SwipeTouchListener;

import vn.briveren.technology.mqtt.VNPTClient;

public class RPMActivity extends CommonActivity {


    private TextView rpmText;

    /**
     * Set in onCreate from the RPM alarm's value. Readings above rpmLimit - 1000 warn, and
     * readings at or above rpmLimit are treated as danger.
     */
    private int rpmLimit;
    private TextView ruleSpeedText;

    private RelativeLayout mainLayout;
    private TextView rpmLabel;
    private MediaPlayer dangerPlayer;
    private MediaPlayer warningPlayer;
    private RelativeLayout notifyLayout;
    private AlarmBasic alarmBasic;
    private JsonParser jsonParser;
    private Map<String, Boolean> settingsMap;
    private Device device;
    private VNPTClient mqttClient;
    /**
     * True only while the stop button is held. The delayed check in the touch listener reads it to
     * tell a 2-second hold from a short tap.
     */
    private boolean isPressingStop = false;
    private ObdDataReceiver obdDataReceiver;


    // Show cảnh báo tốc độ
    private void showRpm(ContentDataPull data) {
        // "--" marks a missing reading and is shown as is, with no colouring. When the alarm
        // status is 0, only the label is reset. With a limit of 6000: 4000 gives the normal
        // background, 5500 gives the warning background, and 6000 or more gives the alert label,
        // the danger sound and the danger background.
        rpmText.setText(data.getRpm());
        if (!data.getRpm().equals("--")) {
            rpmLabel.setText(getResources().getString(R.string.rpm));
            if (alarmBasic.getStatus() != 0) {
                if (rpmLimit > Integer.parseInt(data.getRpm())) {
                    rpmLabel.setText(getResources().getString(R.string.rpm));
                    if (Integer.parseInt(data.getRpm()) > rpmLimit - 1000) {
                        mainLayout.setBackgroundResource(R.drawable.driving_waring);
                    } else {
                        mainLayout.setBackgroundResource(R.drawable.driving_nomal);

                    }
                } else {
                    rpmLabel.setText(getResources().getString(R.string.rpmAlert));
                    playDangerSound();
                    mainLayout.setBackgroundResource(R.drawable.driving_danger);

                }
            }
        }

    }

    /**
     * Reconnects when the client is null or disconnected, then publishes to
     * "SCPCloud/CCS-AEAdmin/" plus the device id. Any exception, including from the connect step,
     * is only printed, so callers never see a failure.
     */
    private void publishStatus(String status) {
        if (mqttClient == null || !mqttClient.isConnected()) {
            connectMqtt();
        }
        try {
            final String PUB_PATH = "SCPCloud/CCS-AEAdmin/" + device.getDeviceId();
            mqttClient.publishMesage(PUB_PATH, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The app's data directory is passed to the client, and the package name is used instead if
     * the package lookup fails. Any previous client is disconnected first, so only one client is
     * held at a time.
     */
    private void connectMqtt() {
        try {
            PackageManager pm = getPackageManager();
            String dataPath = getPackageName();
            try {
                PackageInfo info = pm.getPackageInfo(dataPath, 0);
                dataPath = info.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("yourtag", "Error Package name not found ", e);
            }
            if (mqttClient != null) {
                mqttClient.disconnect();
            }
            mqttClient = new VNPTClient("ODBII", "tcp://broker.example:1883", dataPath);
            mqttClient.connect(null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered only on the Bluetooth path. onDestroy unregisters it only when this field is
     * non-null.
     */
    private void registerDataReceiver() {
        obdDataReceiver = new ObdDataReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SEND_DATA");
        registerReceiver(obdDataReceiver, intentFilter);
    }

    /**
     * Needs alarmBasic and rpmLimit already set by onCreate. Status 0 shows the no-alarm text;
     * otherwise it shows, for example, "6000 rpm". settingsMap is loaded here and read by onCreate
     * right after.
     */
    private void initViews() {
        rpmText = findViewById(R.id.txtSpeedRT);
        rpmLabel = findViewById(R.id.lbBySpeed);

        rpmLabel.setText(getResources().getString(R.string.rpm));

        mainLayout = findViewById(R.id.layoutMain);
        ruleSpeedText = findViewById(R.id.txtRuleSpeed);
        settingsMap = PreferenceStore.getSleepMode(getApplicationContext());
        jsonParser = new JsonParser();
        if (alarmBasic.getStatus() == 0) {
            ruleSpeedText.setText(getResources().getString(R.string.noAlarmSpeed));
        } else {
            ruleSpeedText.setText(String.valueOf(rpmLimit) + " rpm");
        }
        notifyLayout = findViewById(R.id.notify_bienbao);
    }

    /**
     * Uses the same topic that publishStatus writes to, so the screen's own "on" and "off"
     * messages also arrive here and are filtered out. An empty message hides the notice, and any
     * other text shows it and plays the warning sound.
     */
    private void subscribeStreetSign() {
        final String topic = "SCPCloud/CCS-AEAdmin/" + device.getDeviceId();
        SubcribeMessage.getInstance().subscribeStreetAlarm(topic, new SubscribeMessageListener() {
            @Override
            public void onSubscribe(final String topic, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Street: " + message);
                        if (message.isEmpty()) {
                            notifyLayout.setVisibility(View.INVISIBLE);
                        } else if (!message.equals("on") && !message.equals("off")) {
                            notifyLayout.setVisibility(View.VISIBLE);
                            playWarningSound();
                            // Each sign message schedules its own hide, 30 seconds after it
                            // arrives.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyLayout.setVisibility(View.INVISIBLE);
                                }
                            }, 30000);
                        }
                    }
                });
            }
        });
    }

    private void playWarningSound() {

        // Plays only while the activity is at least RESUMED and not already playing, so repeated
        // alerts do not restart the sound.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !warningPlayer.isPlaying()) {
            warningPlayer.start();
        }
    }

    /**
     * This local device shadows the field but reads the same stored device. Messages arrive off
     * the UI thread, so they are handed to runOnUiThread before any view changes.
     */
    private void subscribeDevicePush() {
        Device device = PreferenceStore.getDevice(getApplicationContext());
        SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", device.getDeviceId(), new SubscribeMessageListener() {
            @Override
            public void onSubscribe(final String topic, final String message) {
                System.out.println("push before: " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("push: " + message);
                        ContentDataPull data = jsonParser.fromJson(message, ContentDataPull.class);
                        if (data != null) {
                            showRpm(data);
                        }
                    }
                });
            }
        });
    }

    private void playDangerSound() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !dangerPlayer.isPlaying()) {
            dangerPlayer.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocaleAndCrashHandler();
        setContentView(R.layout.activity_rpm);
        // The order matters: the alarm must be loaded before rpmLimit is parsed, and both it and
        // device must be set before initViews and publishStatus use them.
        alarmBasic = PreferenceStore.getRpmAlarm(getApplicationContext());
        // The alarm value is a numeric string, for example "6000" becomes 6000.
        rpmLimit = Integer.valueOf(alarmBasic.getValue());
        device = PreferenceStore.getDevice(getApplicationContext());
        initViews();
        // The client is still null here, so this call also creates and connects it.
        publishStatus("on");
        // The "driving" sleep-mode setting decides whether the screen stays on while this activity
        // is shown.
        if (settingsMap.get("driving")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Live data and street-sign subscriptions start only when the stored start-service flag is
        // "1"; otherwise no readings reach showRpm.
        if (PreferenceStore.getStartService(getApplicationContext()).equals("1")) {
            if (PreferenceStore.getConnectBluetooth(getApplicationContext())) {
                registerDataReceiver();
            } else {
                subscribeDevicePush();
            }
            subscribeStreetSign();
        }

        final Button button = findViewById(R.id.btnStop);
        // Hold to stop: ACTION_DOWN sets the flag and schedules a check 2 seconds later, and
        // ACTION_UP clears it. If the button is still held after 2 seconds, the phone vibrates for
        // 50 ms, "off" is published and MainActivity opens. Returning true consumes every touch on
        // the button.
        button.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    // PRESSED
                    isPressingStop = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPressingStop) {
                                vibrator.vibrate(50);
                                publishStatus("off");
                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }
                        }
                    }, 2000); // 2000ms delay
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // RELEASED
                    isPressingStop = false;
                }
                return true;
            }
        });

        // A right swipe opens DrivingActivity and a left swipe opens FuelActivity, each publishing
        // "off" first. Up and down swipes do nothing.
        mainLayout.setOnTouchListener(new SwipeTouchListener(this) {

            @Override
            public void onSwipeUp() {

            }

            @Override
            public void onSwipeRight() {
                Intent intent = new Intent(getApplicationContext(), DrivingActivity.class);
                publishStatus("off");
                startActivity(intent);
            }

            @Override
            public void onSwipeLeft() {
                Intent intent = new Intent(getApplicationContext(), FuelActivity.class);
                publishStatus("off");
                startActivity(intent);

            }

            @Override
            public void onSwipeDown() {

            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // "off" is published while the client still exists, before it is disconnected and the
        // players and receiver are released.
        publishStatus("off");
        mqttClient.disconnect();
        dangerPlayer.release();
        warningPlayer.release();
        if (obdDataReceiver != null) {
            unregisterReceiver(obdDataReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super skips the default back handling, so the back key
        // does not leave this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        // Pause both stops the sounds and publishes "off"; onStop repeats the same steps.
        super.onPause();
        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");
    }

    @Override
    protected void onResume() {
        // A MediaPlayer stopped in onPause or onStop cannot start again without a new prepare, so
        // both are released and recreated on every resume.
        super.onResume();
        if (dangerPlayer != null) {
            dangerPlayer.release();
            warningPlayer.release();
        }
        dangerPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_2);
        warningPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");
    }

    public void popupInfoSOS(View view) {
        SosInfoDialogFragment sosInfoDialogFragment = new SosInfoDialogFragment();
        sosInfoDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * The on-screen back button goes to DrivingActivity, the same target as a right swipe.
     */
    public void pressBack(View view) {
        startActivity(new Intent(this.getApplicationContext(), DrivingActivity.class));
    }

    public void pressMedia(View view) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgMedia), Toast.LENGTH_SHORT).show();
    }

    /**
     * Goes to FuelActivity, the same target as a left swipe.
     */
    public void pressNext(View view) {
        startActivity(new Intent(this.getApplicationContext(), FuelActivity.class));
    }

    /**
     * Reads the "dataOBD" JSON extra on the main thread. If parsing yields null, the broadcast is
     * ignored.
     */
    class ObdDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("dataOBD");
            System.out.println("DataService rp: " + data);
            ContentDataPull content = jsonParser.fromJson(data, ContentDataPull.class);
            if (content != null) {
                showRpm(content);
            }
        }
    }
}

/*
 * Shows live fuel level as a percentage and colours the screen by how close it is to a stored
 * low-fuel limit, sounding an alarm and flashing a street-sign banner. Readings come either from
 * local SEND_DATA broadcasts when Bluetooth is enabled or from a cloud device-topic subscription;
 * both parse into ContentDataPull and call updateFuel. The screen publishes "on" and "off" to its
 * device's admin topic through its own MQTT client, connected on demand. Alarm players are
 * recreated on each resume and stopped on pause and stop.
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

public class FuelActivity extends CommonActivity {
    private TextView fuelText;
    private TextView fuelLabel;
    private TextView ruleText;
    private RelativeLayout signLayout;
    private RelativeLayout mainLayout;

    private Device device;
    private VNPTClient mqttClient;
    /**
     * Percentage parsed from the fuel alarm value in onCreate; it only affects colours and sound
     * when the alarm status is non-zero.
     */
    private int fuelLimit;
    /**
     * Sleep-mode preference map; this screen also reads its "driving" entry to decide whether the
     * screen stays on.
     */
    private Map<String, Boolean> featureFlags;
    /**
     * Set on touch-down of the stop button and cleared on touch-up; the delayed check reads it to
     * tell a long press from a tap.
     */
    private boolean stopPressed = false;
    /**
     * Created fresh in each onResume and stopped in onPause and onStop, so alarms only sound while
     * the screen is resumed.
     */
    private MediaPlayer dangerPlayer;
    private MediaPlayer warningPlayer;
    private AlarmBasic alarmConfig;
    private JsonParser jsonParser;
    /**
     * Only assigned on the Bluetooth path; onDestroy unregisters it only when it is not null.
     */
    private FuelDataReceiver dataReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocaleAndCrashHandler();
        setContentView(R.layout.activity_fuel);

        alarmConfig = PreferenceStore.getFuelAlarm(getApplicationContext());

        // Example: a stored value of "20" gives fuelLimit 20, so 20 to 30 shows the warning
        // background, above 30 the normal one, and below 20 the danger one.
        fuelLimit = Integer.valueOf(alarmConfig.getValue());
        device = PreferenceStore.getDevice(getApplicationContext());
        // initViews reads alarmConfig and fuelLimit and sets featureFlags and jsonParser, so it
        // must follow both loads and precede the sleep-mode check.
        initViews();
        // Publishing connects the MQTT client first if it is absent or disconnected.
        publishStatus("on");
        // Apply Sleep mode
        if (featureFlags.get("driving")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Readings and sign alerts are only wired up when the stored start-service flag is "1".
        if (PreferenceStore.getStartService(getApplicationContext()).equals("1")) {
            if (PreferenceStore.getConnectBluetooth(getApplicationContext())) {

                registerDataReceiver();
            } else {

                subscribeDeviceData();
            }
            subscribeStreetSign();
        }


        final Button btnStop = findViewById(R.id.btnStop);
        // Stopping needs a two-second hold: touch-down arms a delayed check, touch-up disarms it,
        // and only a still-set flag publishes "off" and opens the main screen.
        btnStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopPressed = true;
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (stopPressed) {

                                vibrator.vibrate(50);
                                publishStatus("off");

                                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                            }
                        }
                    }, 2000);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopPressed = false;
                }
                // Consuming the down event keeps the matching up event coming here, which is what
                // clears the flag.
                return true;
            }
        });

        // Swiping right opens the RPM screen and swiping left the driving screen, each after
        // publishing "off".
        mainLayout.setOnTouchListener(new SwipeTouchListener(FuelActivity.this) {
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeRight() {
                Intent next = new Intent(getApplicationContext(), RPMActivity.class);
                publishStatus("off");
                startActivity(next);

            }

            @Override
            public void onSwipeLeft() {

                Intent next = new Intent(getApplicationContext(), DrivingActivity.class);
                publishStatus("off");
                startActivity(next);
            }

            @Override
            public void onSwipeDown() {
            }
        });

    }

    private void subscribeDeviceData() {
        Device device = PreferenceStore.getDevice(getApplicationContext());

        SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", device.getDeviceId(), new SubscribeMessageListener() {
            @Override
            public void onSubscribe(String topic, final String message) {

                System.out.println("push before: " + message);
                // Posted to the UI thread because updateFuel changes views; a message that parses
                // to null is ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        System.out.println("push: " + message);
                        ContentDataPull content = jsonParser.fromJson(message, ContentDataPull.class);
                        if (content != null) {
                            updateFuel(content);
                        }
                    }
                });

            }
        });
    }

    private void subscribeStreetSign() {
        // Replaces the parser created in initViews; both data paths read the field when each
        // message arrives.
        jsonParser = new JsonParser();
        // Same topic as publishStatus, so "on" and "off" are skipped; an empty message hides the
        // banner and any other text shows it and plays the warning sound.
        SubcribeMessage.getInstance().subscribeStreetAlarm("SCPCloud/CCS-AEAdmin/" + device.getDeviceId(), new SubscribeMessageListener() {
            @Override
            public void onSubscribe(String topic, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Street: " + message);
                        if (message.isEmpty()) {
                            signLayout.setVisibility(View.INVISIBLE);
                        } else if (!message.equals("on") && !message.equals("off")) {
                            signLayout.setVisibility(View.VISIBLE);
                            playWarningAlarm();
                            // Each sign message schedules its own hide thirty seconds after it
                            // arrives.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    signLayout.setVisibility(View.INVISIBLE);

                                }
                            }, 30000);// 30 sec
                        }
                    }
                });

            }
        });
    }

    private void playWarningAlarm() {
        // Starts only while the screen is at least RESUMED and the sound is not already playing.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !warningPlayer.isPlaying()) {
            warningPlayer.start();
        }
    }

    private void registerDataReceiver() {

        dataReceiver = new FuelDataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SEND_DATA");
        // FuelDataReceiver parses the dataOBD extra of these broadcasts.
        registerReceiver(dataReceiver, filter);
    }


    private void initViews() {
        fuelText = findViewById(R.id.txtSpeedRT);
        fuelLabel = findViewById(R.id.lbBySpeed);
        fuelLabel.setText(getResources().getString(R.string.drivingFuel));

        mainLayout = findViewById(R.id.layoutMain);

        ruleText = findViewById(R.id.txtRuleSpeed);

        jsonParser = new JsonParser();


        // Read here, so the sleep-mode check in onCreate relies on initViews having already run.
        featureFlags = PreferenceStore.getSleepMode(getApplicationContext());


        // The rule text shows the limit as "N %" only when the fuel alarm is enabled.
        if (alarmConfig.getStatus() == 0) {

            ruleText.setText(getResources().getString(R.string.noAlarm));

        } else {
            ruleText.setText(String.valueOf(fuelLimit) + " %");
        }

        signLayout = findViewById(R.id.notify_bienbao);
    }


    private void playDangerAlarm() {
        // Starts only while resumed and not already playing, so repeated low readings do not
        // restart the sound.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !dangerPlayer.isPlaying()) {
            dangerPlayer.start();
        }
    }

    public void pressBack(View v) {
        startActivity(new Intent(getApplicationContext(), RPMActivity.class));
    }

    public void pressNext(View v) {
        startActivity(new Intent(getApplicationContext(), DrivingActivity.class));
    }

    public void pressMedia(View v) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgMedia), Toast.LENGTH_SHORT).show();
    }


    private void updateFuel(ContentDataPull data) {
        System.out.println("Fule: " + data.getFuelLevel());
        // The raw text is shown first, so a "--" placeholder is displayed but skips the colour and
        // alarm logic.
        fuelText.setText(data.getFuelLevel());

        if (!data.getFuelLevel().equals("--")) {
            fuelLabel.setText(getResources().getString(R.string.drivingFuel));

            // Status 0 means the fuel alarm is off, so the label and background are left as they
            // are.
            if (alarmConfig.getStatus() != 0) {
                if (fuelLimit <= Integer.parseInt(data.getFuelLevel())) {
                    fuelLabel.setText(getResources().getString(R.string.drivingFuel));

                    // Inside this branch the level is at least the limit, so the warning
                    // background covers exactly limit to limit+10; with limit 20, a level of 25
                    // warns and 35 is normal.
                    if (Integer.parseInt(data.getFuelLevel()) < fuelLimit || Integer.parseInt(data.getFuelLevel()) > fuelLimit + 10) {

                        mainLayout.setBackgroundResource(R.drawable.driving_nomal);
                    } else {
                        mainLayout.setBackgroundResource(R.drawable.driving_waring);

                    }
                } else {

                    // Below the limit the label shows the alarm text and the danger sound plays if
                    // the screen is resumed.
                    fuelLabel.setText(getResources().getString(R.string.fuelAlarm));
                    //Alarm low fuel
                    playDangerAlarm();

                    mainLayout.setBackgroundResource(R.drawable.driving_danger);
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume after the first, the old players are released before new ones are made,
        // because a stopped MediaPlayer cannot play again without being prepared.
        if (dangerPlayer != null) {
            dangerPlayer.release();
            warningPlayer.release();
        }
        dangerPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_2);
        warningPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops, publishes a final "off" and disconnects before releasing the players and
        // unregistering the receiver.
        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");
        mqttClient.disconnect();
        dangerPlayer.release();
        warningPlayer.release();
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the default Back handling, so the Back key
        // does not close this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");
    }

    public void popupInfoSOS(View v) {
        SosInfoDialogFragment dialog = new SosInfoDialogFragment();
        dialog.show(getSupportFragmentManager(), null);
    }

    private void publishStatus(String code) {
        // Reconnects on demand, then publishes the code; exceptions from the publish are printed
        // and swallowed.
        if (mqttClient == null || !mqttClient.isConnected()) {
            connectMqtt();
        }
        try {
            mqttClient.publishMesage("SCPCloud/CCS-AEAdmin/" + device.getDeviceId(), code);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void connectMqtt() {
        try {
            PackageManager pm = this.getPackageManager();
            final String packageName = this.getPackageName();
            // Client storage goes in the app's data directory, falling back to the package name
            // string if the lookup fails.
            String dataPath = packageName;
            try {
                PackageInfo info = pm.getPackageInfo(packageName, 0);
                dataPath = info.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("yourtag", "Error Package name not found ", e);
            }

            // Any existing client is disconnected before a new one replaces it.
            if (mqttClient != null) {
                mqttClient.disconnect();
            }
            mqttClient = new VNPTClient("ODBII", "tcp://mqtt-broker.example:1883", dataPath);

            mqttClient.connect(null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly.
     */
    class FuelDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("dataOBD");
            System.out.println("DataService rp: " + message);

            ContentDataPull content = jsonParser.fromJson(message, ContentDataPull.class);
            if (content != null) {
                updateFuel(content);
            }
        }
    }
}

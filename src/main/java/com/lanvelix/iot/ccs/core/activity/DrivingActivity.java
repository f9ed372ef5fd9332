/*
 * Shows live vehicle speed and colours the screen by how close it is to a stored speed limit,
 * sounding alarms and flashing a street-sign banner. Readings arrive either as local SEND_DATA
 * broadcasts carrying a dataOBD JSON extra, when Bluetooth is enabled, or through a cloud
 * device-topic subscription; both paths parse into ContentDataPull and call updateSpeed. The
 * screen publishes "on" and "off" to its device's admin topic over its own MQTT client, connected
 * on demand. Alarm players are recreated in onResume and stopped in onPause and onStop.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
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
import com.lanvelix.iot.ccs.core.model.PublishData;
import com.lanvelix.iot.ccs.core.model.SubcribeMessage;
import com.lanvelix.iot.ccs.core.model.SubscribeMessageListener;

import java.io.File;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.JsonParser;
import unnamed.PreferenceStore;
import unnamed.SosInfoDialogFragment;
import unnamed.SwipeTouchListener;

import vn.briveren.technology.mqtt.VNPTClient;

public class DrivingActivity extends CommonActivity {
    private TextView speedText;
    private TextView speedLabel;
    private TextView ruleSpeedText;
    private RelativeLayout signLayout;
    private RelativeLayout mainLayout;

    private Device device;
    private VNPTClient mqttClient;
    /**
     * Limit in km/h parsed from the speed alarm value in onCreate; it only affects colours and
     * sound when the alarm status is non-zero.
     */
    private int speedLimit;
    /**
     * Sleep-mode preference map; its "driving" entry decides whether the screen is kept on.
     */
    private Map<String, Boolean> featureFlags;
    /**
     * Created fresh in each onResume and stopped in onPause and onStop, so it only sounds while
     * the screen is resumed.
     */
    private MediaPlayer dangerPlayer;
    private MediaPlayer warningPlayer;

    /**
     * Set on touch-down of the stop button and cleared on touch-up; the delayed check reads it to
     * tell a long press from a tap.
     */
    private boolean stopPressed = false;
    private AlarmBasic alarmConfig;
    /**
     * Only assigned on the Bluetooth path; it stays null otherwise, which onDestroy checks before
     * unregistering.
     */
    private DrivingDataReceiver dataReceiver;


    /**
     * Shared by both data paths, so it must exist before any reading arrives; initViews creates it
     * before the subscriptions start.
     */
    private JsonParser jsonParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("getStartService Driving: " + PreferenceStore.getStartService(getApplicationContext()));
        initLocaleAndCrashHandler();
        setContentView(R.layout.activity_driving);
        device = PreferenceStore.getDevice(getApplicationContext());

        // get speed alarm config
        alarmConfig = PreferenceStore.getSpeedAlarm(getApplicationContext());

        // Example: a stored value of "80" gives speedLimit 80, so readings up to 70 keep the
        // normal background, 71 to 79 show the warning one, and 80 or more the danger one.
        speedLimit = Integer.valueOf(alarmConfig.getValue());

        // initViews reads alarmConfig and speedLimit and sets featureFlags and jsonParser, so it
        // must run after both are loaded and before the sleep-mode check and the subscriptions.
        initViews();
        // Publishing connects the MQTT client first if it is absent or disconnected.
        publishStatus("on");

        // Apply Sleep mode
        if (featureFlags.get("driving")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Data only flows when the stored start-service flag is "1"; otherwise the screen shows no
        // readings and no sign banner.
        if (PreferenceStore.getStartService(getApplicationContext()).equals("1")) {
            // With Bluetooth on, readings come from local broadcasts instead of the cloud device
            // topic.
            if (PreferenceStore.getConnectBluetooth(getApplicationContext())) {
                registerDataReceiver();
            } else {

                subscribeDeviceData();
            }
            subscribeStreetSign();
        }

        final Button btnStop = findViewById(R.id.btnStop);
        // Stopping needs a two-second hold: touch-down arms a delayed check, touch-up disarms it,
        // and the check only publishes "off" and opens the main screen if the flag is still set.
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
                // Consuming the down event keeps the matching up event coming to this listener,
                // which is what clears the flag.
                return true;
            }
        });

        // Swiping right opens the fuel screen and swiping left the RPM screen, each after
        // publishing "off".
        mainLayout.setOnTouchListener(new SwipeTouchListener(DrivingActivity.this) {
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeRight() {
                publishStatus("off");
                Intent next = new Intent(getApplicationContext(), FuelActivity.class);
                startActivity(next);
            }

            @Override
            public void onSwipeLeft() {
                Intent next = new Intent(getApplicationContext(), RPMActivity.class);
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
                // Posted to the UI thread because updateSpeed changes views; a message that parses
                // to null is ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        System.out.println("push: " + message);
                        ContentDataPull content = jsonParser.fromJson(message, ContentDataPull.class);
                        if (content != null) {
                            updateSpeed(content);

                        }
                    }
                });

            }
        });
    }

    private void subscribeStreetSign() {
        System.out.println("topic street: " + "SCPCloud/CCS-AEAdmin/" + device.getDeviceId());
        // This is the same topic publishStatus writes to, so "on" and "off" messages here are
        // skipped; an empty message hides the banner, and any other text shows it and plays the
        // warning sound.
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
                            // Each sign message schedules its own hide ten seconds after it
                            // arrives.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    signLayout.setVisibility(View.INVISIBLE);

                                }
                            }, 10000);// 10 sec
                        }
                    }
                });

            }
        });
    }

    private void updateSpeed(ContentDataPull data) {
        System.out.println("speed: " + data.getSpeed());
        // The raw text is shown before any check, so a "--" placeholder is displayed but skips the
        // colour and alarm logic.
        speedText.setText(data.getSpeed());

        if (!data.getSpeed().equals("--")) {
            speedLabel.setText(getResources().getString(R.string.speed));
            // Status 0 means the speed alarm is off, so the label and background are left as they
            // are.
            if (alarmConfig.getStatus() != 0) {
                if (speedLimit > Integer.parseInt(data.getSpeed())) {

                    speedLabel.setText(getResources().getString(R.string.speed));
                    mainLayout.setBackgroundResource(R.drawable.driving_nomal);

                    // Readings within 10 km/h below the limit switch to the warning background;
                    // with limit 60, speed 55 gives warning and 50 stays normal.
                    if (Integer.parseInt(data.getSpeed()) > speedLimit - 10) {
                        mainLayout.setBackgroundResource(R.drawable.driving_waring);
                    }
                } else {

                    // At or above the limit the label shows the alert text and the danger sound
                    // plays if the screen is resumed.
                    speedLabel.setText(getResources().getString(R.string.speedAlert));
                    //Alarm over speed
                    playDangerAlarm();

                    mainLayout.setBackgroundResource(R.drawable.driving_danger);
                }
            }

        }


    }

    private void registerDataReceiver() {
        dataReceiver = new DrivingDataReceiver();
        // DrivingDataReceiver parses the dataOBD extra of these broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SEND_DATA");
        registerReceiver(dataReceiver, filter);
    }


    private void initViews() {
        jsonParser = new JsonParser();
        speedText = findViewById(R.id.txtSpeedRT);
        speedLabel = findViewById(R.id.lbBySpeed);

        speedLabel.setText(getResources().getString(R.string.speed));
        mainLayout = findViewById(R.id.layoutMain);

        ruleSpeedText = findViewById(R.id.txtRuleSpeed);
        // Read here, so the sleep-mode check in onCreate relies on initViews having already run.
        featureFlags = PreferenceStore.getSleepMode(getApplicationContext());


        // The rule text shows the limit as "N Km/h" only when the speed alarm is enabled.
        if (alarmConfig.getStatus() == 0) {
            ruleSpeedText.setText(getResources().getString(R.string.noAlarmSpeed));
        } else {

            ruleSpeedText.setText(String.valueOf(speedLimit) + " Km/h");
        }
        signLayout = findViewById(R.id.notify_bienbao);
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


    private void playDangerAlarm() {
        // Starts only while the screen is at least RESUMED and the sound is not already playing,
        // so repeated over-limit readings do not restart it.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !dangerPlayer.isPlaying()) {
            dangerPlayer.start();
        }
    }

    private void playWarningAlarm() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !warningPlayer.isPlaying()) {
            warningPlayer.start();
        }
    }

    public void pressVideoSteam(View v) {
        // Asks a camera app to record into a fixed file in external storage, exposed through the
        // app's fileprovider authority; request code 1111 matches the result in onActivityResult.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            File mediaFile =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/video_capture.3gp");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mediaFile));
            startActivityForResult(intent, 1111);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the recording is published only if the file exists; a cancel shows the
        // cancelled toast and any other result shows the failure toast.
        if (resultCode == RESULT_OK && requestCode == 1111) {

            if (AppUtils.getInstance().fileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + "/video_capture.3gp")) {
                publishVideo(Environment.getExternalStorageDirectory().getAbsolutePath() + "/video_capture.3gp");
            }


        } else if (resultCode == RESULT_CANCELED) {
            Toast.makeText(DrivingActivity.this, getResources().getString(R.string.recordingCancelled), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(
                    DrivingActivity.this,
                    getResources().getString(R.string.recordFailed), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void publishVideo(String path) {
        byte[] videoData = null;

        if (AppUtils.getInstance().fileExists(path)) {
            // Reads the whole recording into memory and publishes the bytes on the video topic.
            videoData = AppUtils.getInstance().readFileBytes(path);
            Log.i("succes", "success");

        }
        PublishData.getInstance().publishWithByteArray(DrivingActivity.this, "/SCPCloud/VIDEO/", videoData, true);
    }

    //Change activity
    public void pressBack(View v) {
        startActivity(new Intent(getApplicationContext(), FuelActivity.class));
    }

    public void pressNext(View v) {
        startActivity(new Intent(getApplicationContext(), RPMActivity.class));
    }

    public void pressMedia(View v) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgMedia), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume after the first, the old players are released before new ones are made,
        // since onPause and onStop only stop them.
        if (dangerPlayer != null) {
            dangerPlayer.release();
            warningPlayer.release();
        }
        dangerPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_2);
        warningPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_1);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stopped MediaPlayer must be prepared again before it can play, which is why onResume
        // recreates both players.
        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        publishStatus("off");
        // Closes the MQTT connection after the final "off" publish.
        mqttClient.disconnect();
        dangerPlayer.release();
        warningPlayer.release();
        if (dataReceiver != null) {
            unregisterReceiver(dataReceiver);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        dangerPlayer.stop();
        warningPlayer.stop();
        publishStatus("off");
    }

    public void popupInfoSOS(View v) {
        SosInfoDialogFragment dialog = new SosInfoDialogFragment();
        dialog.show(getSupportFragmentManager(), null);
    }

    private void publishStatus(String code) {
        System.out.println("Street switch: " + code);
        // Reconnects on demand, then publishes the code; exceptions from the publish are printed
        // and swallowed, so lifecycle callers never receive them.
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
            // string if the package lookup fails.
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
     * Registered without a handler, so onReceive runs on the main thread and can call updateSpeed
     * directly.
     */
    class DrivingDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("dataOBD");
            System.out.println("DataService rp: " + message);

            ContentDataPull content = jsonParser.fromJson(message, ContentDataPull.class);
            if (content != null) {
                updateSpeed(content);
            }
        }
    }
}

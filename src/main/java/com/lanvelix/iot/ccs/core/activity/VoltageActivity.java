/*
 * Shows a live hybrid-battery voltage reading and, when the voltage alarm is on, colours the
 * screen and beeps against a stored threshold. Readings arrive as JSON packets, either from a
 * local "SEND_DATA" broadcast when the stored Bluetooth flag is set or from a device topic
 * subscription otherwise. Both paths parse the packet with the parser field and call updateVoltage
 * on the UI thread. Subscriptions start only when the stored start-service value is "1", which
 * also adds a street alarm subscription that shows a notice for three seconds. The two beep
 * players are recreated on each resume and stopped on pause and stop.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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

public class VoltageActivity extends CommonActivity{

	private TextView batteryText;
	private TextView ruleSpeedText;
	private RelativeLayout mainLayout;
	private MediaPlayer beep2Player;
	private MediaPlayer beep1Player;
	private TextView labelVoltage;
	private RelativeLayout notifyLayout;
	private AlarmBasic alarmBasic;
	/**
	 * Whole-number threshold parsed from the voltage alarm value in onCreate; readings below it
	 * raise the alert, and readings up to ten above it show the warning background.
	 */
	private int voltageThreshold;
	private JsonParser parser;
	/**
	 * Sleep-mode flags loaded in initViews; onCreate reads the "driving" entry to decide whether
	 * the screen stays on.
	 */
	private Map<String, Boolean> flags;
	private Device device;
	/**
	 * Set on touch-down of the stop button and cleared on touch-up; the delayed check reads it to
	 * see whether the press is still held.
	 */
	private boolean stopPressed = false;
	private DataReceiver dataReceiver;
	/**
	 * The text always shows the raw value, and "--" stops processing there; any other value must
	 * parse as a whole number. With a non-zero alarm status and a threshold of 12, a reading of 11
	 * shows the alert label, beeps and uses the danger background, 12 to 22 uses the warning
	 * background, and 23 or more uses the normal one. With status 0 only the label is reset.
	 */
	private void updateVoltage(ContentDataPull packet){
			System.out.println("getHybridBattery: "+packet.getHybridBattery());

			batteryText.setText(packet.getHybridBattery());
			if(!packet.getHybridBattery().equals("--")){
				labelVoltage.setText(getResources().getString(R.string.voltage));
				labelVoltage.setAllCaps(true);
				if(alarmBasic.getStatus() != 0){
					if(voltageThreshold>Integer.parseInt(packet.getHybridBattery())){
						labelVoltage.setText(getResources().getString(R.string.voltageAlert));
						labelVoltage.setAllCaps(true);
						playWarningBeep();
						mainLayout.setBackgroundResource(R.drawable.driving_danger);
					}else{
						labelVoltage.setText(getResources().getString(R.string.voltage));
						labelVoltage.setAllCaps(true);
						if((Integer.parseInt(packet.getHybridBattery())>=voltageThreshold)&&(Integer.parseInt(packet.getHybridBattery())<=(voltageThreshold+10))){
							mainLayout.setBackgroundResource(R.drawable.driving_waring);
						}else
						{
							mainLayout.setBackgroundResource(R.drawable.driving_nomal);
						}
					}
				}
			}
	}
	/**
	 * Loads the stored device itself rather than using the field, then subscribes to its data
	 * topic. Each message is parsed on the UI thread because updateVoltage touches views, and
	 * packets that parse to null are skipped.
	 */
	private  void subscribeDeviceData(){
		Device device = PreferenceStore.getDevice(getApplicationContext());
		SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", device.getDeviceId(),
				new SubscribeMessageListener() {

			@Override
			public void onSubscribe(String topic, final String message) {
				System.out.println("push before: "+message);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						System.out.println("push: "+message);
						ContentDataPull packet = parser.fromJson(message, ContentDataPull.class);
						if(packet != null){
							updateVoltage(packet);
						}
					}
				});
			}
		});
	}
	private void subscribeStreetAlarm(){
		// Creates a new parser in place of the one initViews built; the data paths read this same
		// field.
		parser = new JsonParser();
		// Uses the device field loaded in onCreate, so this must run after that assignment.
		SubcribeMessage.getInstance().subscribeStreetAlarm("SCPCloud/CCS-AEAdmin/"+device.getDeviceId(),new SubscribeMessageListener() {

			@Override
			public void onSubscribe(final String topic, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						System.out.println("Street: "+message);
						// An empty message hides the notice; any other text shows it, plays the
						// short alert beep and hides it again after 3000 ms.
						if(message.isEmpty()){
							notifyLayout.setVisibility(View.INVISIBLE);
						}else
						{
							notifyLayout.setVisibility(View.VISIBLE);
							playAlertBeep();
							Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable() {
								public void run() {
									notifyLayout.setVisibility(View.INVISIBLE);
								}
							}, 3000);
						}
					}
				});
			}
		});
	}
	/**
	 * Registered only in the Bluetooth branch of onCreate; onDestroy unregisters it only when this
	 * field is non-null.
	 */
	private void registerDataReceiver(){
		dataReceiver = new DataReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("SEND_DATA");
		registerReceiver(dataReceiver, filter);
	}
	class DataReceiver extends BroadcastReceiver {
		private DataReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered without a handler runs on the main thread, so updateVoltage
			// can touch views here directly.
			final String message = intent.getStringExtra("dataOBD");
			System.out.println("DataService rp: "+message);
			ContentDataPull packet = parser.fromJson(message, ContentDataPull.class);
			if(packet != null){
				updateVoltage(packet);
			}
		}
	}
	/**
	 * Must run after alarmBasic and voltageThreshold are set, because it shows either the no-alarm
	 * text or the threshold with a " V" suffix, e.g. "12 V". It also builds the parser and loads
	 * flags before onCreate reads them.
	 */
	private void initViews(){
		parser = new JsonParser();
		batteryText = findViewById(R.id.txtSpeedRT);
		labelVoltage = findViewById(R.id.lbBySpeed);
		labelVoltage.setText(getResources().getString(R.string.voltage));
		labelVoltage.setAllCaps(true);
		mainLayout = findViewById(R.id.layoutMain);
		ruleSpeedText = findViewById(R.id.txtRuleSpeed);
		flags = PreferenceStore.getSleepMode(getApplicationContext());
		if(alarmBasic.getStatus() == 0){
			ruleSpeedText.setText(getResources().getString(R.string.noAlarm));
		}else
		{
			ruleSpeedText.setText(String.valueOf(voltageThreshold)+" V");
		}
		notifyLayout = findViewById(R.id.notify_bienbao);
	}
	/**
	 * Plays only while the activity is resumed and the sound is not already playing, so a stream
	 * of low readings does not restart it.
	 */
	private void playWarningBeep(){
		if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !beep2Player.isPlaying()){
			beep2Player.start();
		}
	}
	private void playAlertBeep(){
		if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !beep1Player.isPlaying()){
			beep1Player.start();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLocaleAndCrashHandler();
		setContentView(R.layout.activity_voltage);
		alarmBasic = PreferenceStore.getVoltageAlarm(getApplicationContext());
		voltageThreshold = Integer.valueOf(alarmBasic.getValue());
		device = PreferenceStore.getDevice(getApplicationContext());
		initViews();
		// Needs flags from initViews; a "driving" value of true keeps the screen on, otherwise the
		// keep-on flag is cleared.
		if(flags.get("driving")){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		String startService = PreferenceStore.getStartService(getApplicationContext());
		// With start-service "1", exactly one data source is used, chosen by the stored Bluetooth
		// flag; the street alarm subscription starts in both cases.
		if(startService.equals("1"))
		{
			boolean connectBT = PreferenceStore.getConnectBluetooth(getApplicationContext());
			if(connectBT)
			{
				registerDataReceiver();
			}else
			{
				subscribeDeviceData();
			}
			subscribeStreetAlarm();
		}
		// Holding the stop button for two seconds returns to the main screen
		Button stop = findViewById(R.id.btnStop);
		stop.setOnTouchListener(new  View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
				// A press starts a 2000 ms timer; if stopPressed is still true when it fires, the
				// phone vibrates for 50 ms and MainActivity opens. Releasing clears the flag, so
				// the timer then does nothing.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					stopPressed = true;
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if(stopPressed){
								vibrator.vibrate(50); 
								Intent i = new Intent(getApplicationContext(), MainActivity.class);
								startActivity(i);
							}
						}
					}, 2000);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					stopPressed = false;
				}
				// Returning true keeps the rest of the gesture coming to this listener, including
				// the ACTION_UP that clears the flag.
				return true;
			}
		});

		// swipe left right
		mainLayout = findViewById(R.id.layoutMain);
		// Swiping right goes to FuelActivity and swiping left to DrivingActivity, the same targets
		// as pressBack and pressNext; vertical swipes do nothing.
		mainLayout.setOnTouchListener(new SwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				Intent i = new Intent(getApplicationContext(),FuelActivity.class);
				startActivity(i);
			}

			@Override
			public void onSwipeLeft() {
				Intent i = new Intent(getApplicationContext(),DrivingActivity.class);
				startActivity(i);
			}
			@Override
			public void onSwipeDown() {
			}
			@Override
			public void onSwipeUp() {
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key is ignored on this screen
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		beep2Player.stop();
		beep1Player.stop();
	}
	@Override
	protected void onResume() {
		// A stopped MediaPlayer cannot start again without being prepared, so both players are
		// released and recreated on every resume; the null check skips the release on the first
		// resume.
		super.onResume();
		if(beep2Player != null){
			beep2Player.release();
			beep1Player.release();
		}
		beep2Player = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_2);
		beep1Player = MediaPlayer.create(getApplicationContext(), R.raw.alarm_beep_1);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		beep2Player.stop();
		beep1Player.stop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the players created by the last onResume.
		beep2Player.release();
		beep1Player.release();
		if(dataReceiver != null){
			unregisterReceiver(dataReceiver);
		}
	}
	public void popupInfoSOS(View v){
		SosInfoDialogFragment f = new SosInfoDialogFragment();
		f.show(getSupportFragmentManager(), null);
	}
	public void pressBack(View v){
		Intent i = new Intent(getApplicationContext(), FuelActivity.class);
		startActivity(i);
	}
	public void pressNext(View v){
		Intent i = new Intent(getApplicationContext(), DrivingActivity.class);
		startActivity(i);
	}
	public void pressMedia(View v){
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgMedia), Toast.LENGTH_SHORT).show();
	}
}

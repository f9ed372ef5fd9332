/*
 * Registers an OBD Bluetooth adapter to the current account using a code that is scanned by the
 * camera or typed in. The ZXing scanner only fills the code field. Pressing register checks that a
 * code is present and that some paired device has "OBD" in its name, then runs Bluetooth discovery
 * for seven seconds. A discovered device whose address matches a paired OBD address becomes
 * deviceAddress; when the window ends, the account id, that address and the code are posted
 * through DeviceApi.addDevice, and success opens CarInfoActivity for the returned device. One
 * progress dialog spans all these steps.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import unnamed.ApiResponse;
import unnamed.DeviceApi;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

public class ScanRegDeviceActivity extends CommonActivity implements ZXingScannerView.ResultHandler{

	private static final int PERMISSION_REQUEST_CAMERA = 1;

	private ZXingScannerView scannerView;

	/**
	 * Colon-free address of a discovered paired OBD device; it stays null until discovery finds a
	 * match, and the last match reported wins.
	 */
	private String deviceAddress;
	/**
	 * Colon-free addresses of paired devices whose name contains "OBD" in any letter case; entries
	 * are only ever added, never removed.
	 */
	private List<String> obdAddresses = new ArrayList<String>();
	private String accountId;
	private String barCode;
	private LoadingDialog progressDialog;
	/**
	 * Reading bonded devices needs no discovery; the discovery started here is cancelled at the
	 * end of the same call. If Bluetooth is off, this only launches the enable prompt and reads
	 * bonded devices straight away, without waiting for the user's answer.
	 */
	private void collectBondedObdDevices(){
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		btAdapter.startDiscovery();
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		}


		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// Keep the address of every paired OBD adapter

				if(device.getName() != null && device.getName().toUpperCase().contains("OBD")){
					// Addresses are stored without colons, e.g. "AA:BB:CC:DD:EE:FF" becomes
					// "AABBCCDDEEFF"; the receiver below strips found addresses the same way
					// before comparing them.
					obdAddresses.add(device.getAddress().replaceAll(":", "").trim());
				}
			}
		}
		btAdapter.cancelDiscovery();

	}
	/**
	 * The order matters: discovery starts, the receiver is registered for ACTION_FOUND, and
	 * connectAfterDelay schedules the end of the search window, which unregisters it.
	 */
	private void registerDiscoveryReceiver(){
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.startDiscovery();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(foundReceiver, filter);
		connectAfterDelay();
	}
	/**
	 * After 7000 ms the receiver is removed and deviceAddress decides the outcome: null shows the
	 * not-found toast, anything else is sent to addDevice.
	 */
	private void connectAfterDelay(){
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				unregisterReceiver(foundReceiver);
				if(deviceAddress == null){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.dontSearchOBD), Toast.LENGTH_SHORT).show();
					dismissProgressDelayed();
				}else
				{
					progressDialog.setDetailsLabel(getResources().getString(R.string.connectDevice));
					Map<String,Object> deviceObject = new HashMap<String, Object>();
					deviceObject.put("accountId", accountId);
					deviceObject.put("deviceId", deviceAddress);
					deviceObject.put("barCode", barCode);
					DeviceApi.addDevice(getApplicationContext(), deviceObject, null, new ResponseCallback() {
						
						@Override
						public void onSuccess(ApiResponse response) {
							if(response.getJsonObject()!= null){
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.connectDeviceSS), Toast.LENGTH_SHORT).show();
								List<Device> devices = Parse.getInstance().deviceList(response);
								// Only the first parsed device is used; its id goes to
								// CarInfoActivity as a string extra.
								Device device = devices.get(0);
								Intent i = new Intent(ScanRegDeviceActivity.this,CarInfoActivity.class);
								System.out.println("deviceId register: "+device.getId());
								i.putExtra("deviceId", String.valueOf(device.getId()));
								startActivity(i);
							}
							// Runs even when the response has no JSON object, so the dialog closes
							// after every success callback.
							dismissProgressDelayed();
						}
						
						@Override
						public void onFailure(ApiResponse response) {
							System.out.println("Register error: "+response.getMessage());
							System.out.println("Register error: "+response.getStatusCode());
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.connectDeviceERR), Toast.LENGTH_SHORT).show();
							dismissProgressDelayed();
						}
					});
				}
				

			}
		}, 7000);
	}

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Each paired OBD address is compared with the found address stripped of colons; a
				// match stores the stored form, so later matches overwrite earlier ones.
				for (String obd : obdAddresses) {
					if(obd.equals(foundDevice.getAddress().replaceAll(":", "").trim())){
						deviceAddress = obd;
					}
				}
			}

		}


	};
	private void dismissProgressDelayed() {
		Handler handler=new Handler(); 
		handler.postDelayed(new Runnable(){ 
			public void run() { 
				progressDialog.dismiss();
			} 
		}, 200); 
	}
	/**
	 * Gathers the bonded OBD list first and then shows the dialog. The checks run in order: an
	 * empty code stops with one toast, an empty OBD list stops with another, and otherwise the
	 * code is kept in barCode for the delayed addDevice call.
	 */
	@SuppressWarnings("unused")
	public void registerDevice(String device,String code){
		// collect paired obd
		collectBondedObdDevices();
		progressDialog = LoadingDialog.create(this)
				.setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
				.setCancellable(false)
				.setLabel(getResources().getString(R.string.connectDevice))
				.setDetailsLabel(getResources().getString(R.string.checkBluetooth));;
				progressDialog.show();

				if(code.isEmpty()){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.inputCode), Toast.LENGTH_SHORT).show();
					dismissProgressDelayed();
				}else
				{
					if(obdAddresses.isEmpty()){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.dontConnectDevice), Toast.LENGTH_SHORT).show();
						dismissProgressDelayed();
					}else
					{
						this.barCode = code;
						registerDiscoveryReceiver();
					}
				}
	}
	
	@Override
	public void handleResult(Result rawResult) {
		// Only writes the decoded text into the code field; registration waits for
		// pressRegisterDevice.
		EditText codeScan = findViewById(R.id.codeScan);
		String code = rawResult.getText();
		codeScan.setText(code);
	}
	public void backRegister(View v){
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLocaleAndCrashHandler();
		setContentView(R.layout.activity_scan_reg_device);
		accountId = PreferenceStore.getUserId(getApplicationContext());
		ViewGroup contentFrame = findViewById(R.id.content_frame);
		// The scanner view is created here and added to content_frame; onResume attaches this
		// activity as its result handler and starts the camera, and onPause stops it.
		scannerView = new ZXingScannerView(getApplicationContext());
		contentFrame.addView(scannerView);
		
		Button back = findViewById(R.id.lbBack);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),CheckDeviceActivity.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		scannerView.stopCamera();          // Stop camera on pause
	}
	@Override
	public void onResume() {
		super.onResume();
		// The handler is set before the camera starts, so the first decoded frame reaches
		// handleResult.
		scannerView.setResultHandler(this);
		scannerView.startCamera();          // Start camera on resume
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Camera permission is requested every time the activity starts, before onResume starts
		// the camera.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
				PERMISSION_REQUEST_CAMERA);
	}
	
	public void pressRegisterDevice(View v){
		EditText codeScan = findViewById(R.id.codeScan);
		final String deviceId = Build.SERIAL;
		String code = codeScan.getText().toString();
		registerDevice(deviceId,code);
	}
}

/*
 * Registers a Bluetooth OBD adapter to the signed-in account. When the view is created, the
 * account's license is checked, and a blocking dialog appears unless the license type is 1 and its
 * status is nonzero. The barcode is typed or filled in by the camera scanner. Pressing register
 * collects bonded devices whose names contain OBD or VLINK, then listens to discovery for 7
 * seconds. If a discovered device matches one of them, it is sent to the server together with the
 * barcode. On success the device is stored, any open socket is closed, the RunHandleDevice service
 * is started for the new address, and the screen moves to car creation. The receiver,
 * startAddDevice and endSearch share macList, foundAddress and barCode.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner passes each decoded barcode to
 * handleResult.
 */
public class AddDeviceFragment extends BaseFragment implements ZXingScannerView.ResultHandler {
	private JsonParser jsonParser;
	protected View rootView;
	private ZXingScannerView scannerView;
	private EditText codeInput;
	private LoadingDialog progressDialog;
	private String accountId;
	private BluetoothAdapter bluetoothAdapter;
	private Button registerButton;
	/**
	 * Copied from the code field only when a search actually starts, so endSearch sends the value
	 * that was current at that moment.
	 */
	private String barCode;
	/**
	 * Colon-free address of the latest discovered device found in macList, or null;
	 * startBluetoothSearch resets it so a match from an earlier search cannot leak into the next
	 * one.
	 */
	private String foundAddress;
	/**
	 * Same matched device as foundAddress, but in the colon-separated form returned by getAddress.
	 */
	private String foundMac;
	/**
	 * Colon-free addresses of the bonded OBD/VLINK devices; loadBondedMacs replaces the whole list
	 * on each register press.
	 */
	private List<String> macList = new ArrayList<>();
	/**
	 * The single handler that schedules endSearch, so onDestroy can drop that pending runnable
	 * with removeCallbacksAndMessages.
	 */
	private final Handler handler = new Handler();

	/**
	 * Matches discovered devices against macList by stripping colons, so "00:11:22:33:44:55"
	 * compares as "001122334455". The loop does not stop at the first hit, and no search is cut
	 * short, so if several bonded devices are seen the last one found wins.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			System.out.println("Bluetooth search: Start");
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Discovery has found a device. Get the BluetoothDevice
				// object and its info from the Intent.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("Bluetooth search: " + device.getName() + " - " + device.getAddress());
				for (String mac : macList) {
					if (mac.equals(device.getAddress().replaceAll(":", "").trim())) {
						foundAddress = mac;
						foundMac = device.getAddress();
					}
				}
			}
		}
	};

	/**
	 * Requires bindViews to have run, because it uses progressDialog and jsonParser. A null JSON
	 * body and a failed request both end in the same toast. A valid license produces no visible
	 * result, and the user stays on the scanner.
	 */
	private void checkLicense() {
		progressDialog.show();
		LicenseApi.checkUserLicense(accountId, getContext(), null, null, new ResponseCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				progressDialog.dismiss();
				JSONObject object = response.getJsonObject();
				if (object == null) {
					Toast.makeText(getContext(), getResources().getString(R.string.dontInfoLicense), Toast.LENGTH_LONG).show();
				} else {
					System.out.println("PACKET CHECK: " + object.toString());
					PacketLisence packet = jsonParser.fromJson(object.toString(), PacketLisence.class);

					// Example: type 1 with a nonzero status shows nothing; type 2, or any type
					// with status equal to ShortConstants.ZERO, shows the buy-license dialog.
					if (packet.getLicenseType().shortValue() != 1 || packet.getLicenseStatus() == ShortConstants.ZERO) {
						final Dialog dialog = new Dialog(getContext());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_confirm);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						// Not cancelable, so the user has to choose: No goes home and Yes goes to
						// package purchase; either way the dialog is dismissed.
						dialog.setCancelable(false);
						TextView textConfirm = (TextView) dialog.findViewById(R.id.textConfirm);
						textConfirm.setText(getResources().getString(R.string.needBuyLicense));
						Button btnNo = (Button) dialog.findViewById(R.id.btnConfirmNo);
						btnNo.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								navigateTo(new HomeFragment(), getResources().getString(R.string.home), null);
								dialog.dismiss();

							}
						});
						Button btnYes = (Button) dialog.findViewById(R.id.btnConfirmYes);
						btnYes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								navigateTo(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), null);
								dialog.dismiss();
							}
						});
						dialog.show();
					}

				}


			}

			@Override
			public void onFailure(ApiResponse response) {
				progressDialog.dismiss();
				Toast.makeText(getContext(), getResources().getString(R.string.dontInfoLicense), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sets the toolbar title before adding the fragment. Arguments are attached only when a bundle
	 * is given; CarCreateFragment is the only caller here that passes one.
	 */
	private void navigateTo(BaseFragment fragment, String screenTitle, Bundle parameters) {
		Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
		TextView title = toolbar.findViewById(R.id.toolbar_title);
		title.setText(screenTitle);
		if(parameters!=null) {
			fragment.setArguments(parameters);
		}
		FragmentHelper.addFragment(getFragmentManager(), fragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews must come before checkLicense, and registerButton is only usable after
		// bindViews has assigned it.
		accountId = PreferenceStore.getUserId(getContext());
		rootView = inflater.inflate(R.layout.fragment_add_device, container, false);
		ViewGroup contentFrame = rootView.findViewById(R.id.content_frame);
		scannerView = new ZXingScannerView(getContext());
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		contentFrame.addView(scannerView);
		bindViews();
		//check license
		checkLicense();
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text in the code field, whether typed or scanned, becomes the barcode for
				// registration.
				startAddDevice(android.os.Build.SERIAL, codeInput.getText().toString());
			}
		});

		return rootView;
	}

	/**
	 * Expects the colon-separated address; the service receives it both as "address" and, with
	 * colons removed, as "carID". saveDailyDate runs before the thread starts and again once the
	 * service intent has been sent.
	 */
	private void connectDevice(final String address) {
		saveDailyDate();
		final String carId = address.replaceAll(":", "").trim();
		System.out.println("endConnect");
		new Thread(new Runnable() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						System.out.println("Ket noi thanh cong");
					}
				});
				// Blocks this worker thread until a network is active, posting a toast on each
				// failed check; the service is never started while offline.
				while (!isNetworkConnected()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getContext(), "Network unavaliable", Toast.LENGTH_SHORT).show();
						}
					});
				}
				Bundle bundle = new Bundle();
				bundle.putString("carID", carId);
				bundle.putString("address", address);
				System.out.println("ID: " + carId + " Add: " + address);
				// Any exception from starting the service is printed and swallowed, so the thread
				// still ends normally.
				try {
					Intent intent = new Intent(getContext(), RunHandleDevice.class);
					intent.putExtras(bundle);
					getActivity().startService(intent);
					saveDailyDate();
				} catch (Exception ex) {
					ex.printStackTrace();
					System.out.println("ERROR: " + ex.getMessage());
				}
				System.out.println(" succces to send intent");
			}
		}).start();
	}


	/**
	 * Case-insensitive name test: "OBDII" or "vLink" are kept, while unnamed devices and names
	 * such as "Headset" are skipped. Only already paired devices can ever end up in macList.
	 */
	private void loadBondedMacs() {
		macList = new ArrayList<>();
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				System.out.println("Bluetooth search getListMacBluetoothConnected: " + device.getName() + " " + device.getAddress());
				if (device.getName() != null && (device.getName().toUpperCase().contains("OBD") || device.getName().toUpperCase().contains("VLINK"))) {
					System.out.println("getListMacBluetoothConnected: " + device.getName() + " " + device.getAddress());
					macList.add(device.getAddress().replaceAll(":", "").trim());
				}

			}
		}
	}

	/**
	 * Also creates the parser and the non-cancelable progress dialog that later steps reuse, so
	 * this must run before any of them.
	 */
	private void bindViews() {
		registerButton = rootView.findViewById(R.id.btnRegisterDevice);
		codeInput = rootView.findViewById(R.id.codeScan);
		jsonParser = new JsonParser();
		progressDialog = LoadingDialog.create(getContext())
				.setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
				.setCancellable(false)
				.setLabel(getResources().getString(R.string.connectDevice))
				.setDetailsLabel(getResources().getString(R.string.checkBluetooth));
	}

	/**
	 * Discovery itself was already started in startAddDevice; here only the receiver is registered
	 * and the 7-second end is scheduled.
	 */
	private void startBluetoothSearch() {
		System.out.println("Bluetooth search getListMacSearch");
		foundAddress = null;
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		progressDialog.setDetailsLabel(getResources().getString(R.string.searchOBD));
		getActivity().registerReceiver(discoveryReceiver, filter);
		endSearch();
	}

	/**
	 * Runs 7000 ms (7 s) after the search starts, unless the screen is destroyed first. It
	 * unregisters the receiver and stops discovery before acting on foundAddress. The scanned
	 * barCode is sent along with the colon-free deviceId.
	 */
	private void endSearch() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				//End search
				System.out.println("Bluetooth search doneSearch");
				getActivity().unregisterReceiver(discoveryReceiver);
				bluetoothAdapter.cancelDiscovery();
				// No bonded OBD device was seen during the window, so nothing is sent to the
				// server.
				if (foundAddress == null) {
					Toast.makeText(getContext(), getResources().getString(R.string.dontSearchOBD), Toast.LENGTH_SHORT).show();
					hideProgressDelayed();
				} else {
					progressDialog.setDetailsLabel(getResources().getString(R.string.connectDevice));
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("accountId", accountId);
					params.put("deviceId", foundAddress);
					params.put("barCode" , barCode);
					DeviceApi.addDevice(getContext(), params, null, new ResponseCallback() {
						@Override
						public void onSuccess(ApiResponse response) {
							JSONObject object = response.getJsonObject();
							System.out.println("Device ADD: " + object);
							if (object != null) {
								System.out.println("Device ADD: " + object.toString());
								Toast.makeText(getContext(), getResources().getString(R.string.connectDeviceSS), Toast.LENGTH_SHORT).show();
								// Only the first device in the parsed response is used and stored.
								Device device = Parse.getInstance().deviceList(response).get(0);
								PreferenceStore.setDevice(getContext(), device);
								String newAddressOBD = AppUtils.formatMacAddress(device.getDeviceId());
								try {
									// An existing connection is closed, and stopAll set, only when
									// its socket is open. This happens before connectDevice starts
									// the service for the new address.
									if (RunHandleDevice.socket != null && RunHandleDevice.socket.isConnected()) {
										RunHandleDevice.socket.close();
										RunHandleDevice.stopAll = true;
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								connectDevice(newAddressOBD);

								/*
								  Điều hướng
								*/
								Bundle data = new Bundle();
								data.putString("deviceId", String.valueOf(device.getId()));
								// CarCreateFragment receives the server-side device id as a string
								// under "deviceId".
								navigateTo(new CarCreateFragment(), getResources().getString(R.string.btnCarCreate), data);
							}
							// Runs even when the body is null, so the dialog always closes on
							// success, though without navigation in that case.
							hideProgressDelayed();
						}

						@Override
						public void onFailure(ApiResponse response) {
							System.out.println("Register error: " + response.getMessage());
							System.out.println("Register error: " + response.getStatusCode());
							String mess = getResources().getString(R.string.connectFailed);
							if (response == null || response.getStatusCode() == null) {
								Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
								hideProgressDelayed();
							} else {
								// A 409 status gets the barcode-specific message; every other
								// status gets the generic connection-failed text.
								if (response.getStatusCode().equals("409")) {
									mess = getResources().getString(R.string.barcodeFailed);
								}
								Toast.makeText(getContext(), mess, Toast.LENGTH_SHORT).show();
								hideProgressDelayed();
							}
						}
					});
				}
			}
		}, 7000);
	}

	/**
	 * Always sets the start-service flag to "1". The push-content flag is turned on and the stored
	 * day updated only on the first call whose yyyy-MM-dd differs from the saved one, so later
	 * calls that day change nothing.
	 */
	private void saveDailyDate (){
		//Save START SERVICE
		PreferenceStore.setStartService(getContext(), "1");
		//Check date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateandTime = sdf.format(new Date());
		if (!currentDateandTime.equals(PreferenceStore.getDate(getContext()))) {
			PreferenceStore.setPushContent(getContext(), Boolean.valueOf(true));
			PreferenceStore.setDate(getContext(), currentDateandTime);
		}
	}
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isConnected());
	}
	/**
	 * Uses a fresh Handler rather than the field, so onDestroy does not cancel this 200 ms
	 * dismissal.
	 */
	private void hideProgressDelayed() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();

			}
		}, 200);
	}

	/**
	 * Discovery starts before any check, so it runs even when the code is empty or no bonded
	 * adapter exists. The serial argument is not read.
	 */
	public void startAddDevice(String serial, String code) {

		bluetoothAdapter.startDiscovery();

		if(code.isEmpty()){
			Toast.makeText(getContext(), getResources().getString(R.string.inputBarCode), Toast.LENGTH_SHORT).show();
		}
		else {
			loadBondedMacs();
			progressDialog.show();
			// Start search
			if (macList.isEmpty()){
				Toast.makeText(getContext(), getResources().getString(R.string.needConnectBT), Toast.LENGTH_SHORT).show();
				hideProgressDelayed();}
			else{
				this.barCode = code;
				startBluetoothSearch();
			}
		}

	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		try {
			getActivity().unregisterReceiver(discoveryReceiver);
		} catch (IllegalArgumentException ignored) {
			// The receiver is only registered while a search is running
		}
		bluetoothAdapter.cancelDiscovery();
		super.onDestroy();
	}

	@Override
	public void handleResult(Result scanResult) {
		EditText code = rootView.findViewById(R.id.codeScan);
		code.setText(scanResult.getText());
	}

	@Override
	public void onPause() {
		super.onPause();

		scannerView.stopCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register ourselves as a handler for scan results.
		// Đăng ký chúng tôi là một trình xử lý kết quả quét.
		scannerView.setResultHandler(this);
		// Start camera on resume
		scannerView.startCamera();
		// Only a released Back key is consumed, and it opens the device list; other keys pass
		// through.
		AddDeviceFragment.this.getView().setFocusableInTouchMode(true);
		AddDeviceFragment.this.getView().requestFocus();
		AddDeviceFragment.this.getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
					navigateTo(new DeviceListFragment(), getResources().getString(R.string.device), null);
					return true;
				} else
				{
					return false;
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		ActivityCompat.requestPermissions(getActivity(),
				new String[]{Manifest.permission.CAMERA}, 1);
	}
}

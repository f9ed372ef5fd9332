/*
 * Collects a car's plate, manufacturer, model and year, and registers the car against a device
 * through CarApi.createCar. It then logs in again with stored credentials and opens MainActivity.
 * onCreate reads the user id from PreferenceStore and the device id from the intent, and
 * pressCreateCar validates the four fields, shows one progress dialog and sends the request. On
 * success, loginWithSavedCredentials reuses that dialog, stores the user and starts loading alarms
 * and SOS numbers. Every ending path dismisses the dialog through dismissProgressDelayed.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.AlarmApi;
import unnamed.ApiResponse;
import unnamed.CarApi;
import unnamed.CarDataHelper;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.SosApi;

public class CarInfoActivity extends CommonActivity {
    CarDataHelper dataHelper;

    EditText manufacturerInput;
    EditText carTypeInput;
    EditText plateInput;
    EditText yearInput;
    
    private LoadingDialog progressDialog;

    /**
     * The device the car is attached to, taken from the "deviceId" extra; if the extra is absent
     * it stays null and is sent as null in the request params.
     */
    private String deviceId = null;
    /**
     * The user id is held as the String that PreferenceStore.getUserId returns and goes into the
     * request body in that form.
     */
    private String userId;

    /**
     * Caches the user's SOS numbers in PreferenceStore when the response has a JSON body; on
     * failure the old cache is kept.
     */
    private void loadSosNumbers(final int userId) {
        HashMap<String, Object> getSosParams = new HashMap<>();
        getSosParams.put("userId", userId);
        SosApi.getSosNumberList(getApplicationContext(), getSosParams, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if(response.getJsonObject() != null) {
                    List<SOSNumber> sosNumbers = Parse.getInstance().sosNumberList(response);
                    PreferenceStore.saveSosNumbers(getApplicationContext(), sosNumbers);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }
    /**
     * Works like loadSosNumbers but for basic alarms, which are saved with
     * PreferenceStore.saveAlarms.
     */
    private void loadAlarms(final int userId) {
        HashMap<String, Object> getAlarmParams = new HashMap<>();
        getAlarmParams.put("userId", userId);

        AlarmApi.getAlarmBasicList(getApplicationContext(), getAlarmParams, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if(response.getJsonObject() != null) {
                    List<AlarmBasic> alarms = Parse.getInstance().alarmBasicList(response);
                    PreferenceStore.saveAlarms(getApplicationContext(), alarms);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
    }

    private void bindViews() {
        manufacturerInput = findViewById(R.id.txtManu);
        carTypeInput = findViewById(R.id.txtCarType);
        plateInput = findViewById(R.id.txtCarCode);
        yearInput = findViewById(R.id.txtYear);
    }

    /**
     * Precondition: progressDialog must already exist, because the first step relabels it. This
     * method is only called from the createCar success callback, after pressCreateCar has created
     * and shown the dialog.
     */
    private void loginWithSavedCredentials() {
        progressDialog.setLabel("Đăng Nhập");
        
        String strUserName    = PreferenceStore.getPhoneNumber(this);
        String strCountryCode = PreferenceStore.getCountryCode(this);
        String strPass        = PreferenceStore.getPassword(this);

        // If any stored value is null or empty, the else branch shows an error and still dismisses
        // the dialog, so the screen is not left blocked.
        if (strUserName!=null && strPass!=null && strCountryCode!=null && !strUserName.isEmpty() && !strPass.isEmpty() && !strCountryCode.isEmpty()) {
            // The country code replaces the leading zero of the local number
            if(strUserName.substring(0, 1).equals("0")) {
                strUserName = strUserName.substring(1,strUserName.length());
            }

            if (strCountryCode.substring(0, 1).equals("+")) {
                // One leading "+" is also removed from the country code, so "+84" and "0123" give
                // the username "84123".
                strCountryCode = strCountryCode.substring(1, strCountryCode.length());
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("username", strCountryCode + strUserName);
            map.put("password", strPass);

            AccountApi.login(this, map, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    System.out.println("success");
                    // A null User from Parse.responseLogin counts as a failure: showLoginError
                    // runs and MainActivity is not opened, but the dialog is still dismissed
                    // below.
                    User user = Parse.getInstance().responseLogin(getApplicationContext(), response);
                    if (user != null) {
                        PreferenceStore.setUser(getApplicationContext(), user);
                        PreferenceStore.setLoggedIn(getApplicationContext(), true);

                        // Alarms are requested before SOS numbers, and both requests are issued
                        // before MainActivity starts; this code does not wait for either callback.
                        loadAlarms(user.getId());
                        loadSosNumbers(user.getId());

                        openMainActivity();
                    } else {
                        System.out.println("User Null");
                        showLoginError();
                    }
                    dismissProgressDelayed();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    System.out.println("error Login: " + response);
                    System.out.println("error Login: " + (response != null ? response.getStatusCode() : null));

                    // This fallback text is used when the status is missing or is none of 400,
                    // 401, 403 or 404, and 400 maps to the same text. The four checks are separate
                    // ifs, but since the codes differ, at most one of them matches.
                    String error = "Đăng nhập không thành công";

                    if (response != null && response.getStatusCode() != null) {
                        if (response.getStatusCode().equals("400")) {
                            error = "Đăng nhập không thành công";
                        }
                        if (response.getStatusCode().equals("401")) {
                            error = "Tài khoản chưa kích hoạt";
                        }
                        if (response.getStatusCode().equals("403")) {
                            error = "Tài khoản đã bị khóa";
                        }
                        if (response.getStatusCode().equals("404")) {
                            error = "Số điện thoại hoặc mật khẩu không đúng";
                        }
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                        dismissProgressDelayed();
                    } else {
                        Toast.makeText(getApplicationContext(), "Đăng nhập không thành công", Toast.LENGTH_LONG).show();
                        dismissProgressDelayed();
                    }
                }
            });

        } else {
            // This branch is reached when the stored credentials are incomplete. The car has
            // already been created by this point; only the follow-up login is skipped.
            Toast.makeText(getApplicationContext(), "Thông tin đăng nhập không đúng", Toast.LENGTH_LONG).show();
            dismissProgressDelayed();
        }
    }
    private void showLoginError() {
        Toast.makeText(getApplicationContext(), "Đăng nhập không thành công!", Toast.LENGTH_LONG).show();
    }

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    private void dismissProgressDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        }, 200);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.initLocaleAndCrashHandler();
        
		setContentView(R.layout.activity_car_info);

        this.dataHelper = new CarDataHelper(getApplicationContext());
        this.userId = PreferenceStore.getUserId(getApplicationContext());
        this.deviceId = getIntent().getStringExtra("deviceId");
		this.bindViews();
	}

	/**
	 * Fields are checked in the order plate, manufacturer, model, year, and only the first empty
	 * one is reported. Nothing is sent until all four have text, and text made only of spaces
	 * passes.
	 */
	public void pressCreateCar(View v){
		if(plateInput.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Bạn chưa nhập biển số", Toast.LENGTH_SHORT).show();
		}
		else if(manufacturerInput.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Bạn chưa nhập hãng xe", Toast.LENGTH_SHORT).show();
		}
		else if(carTypeInput.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Bạn chưa nhập loại xe", Toast.LENGTH_SHORT).show();
		}
		else if(yearInput.getText().toString().isEmpty()){
			Toast.makeText(getApplicationContext(), "Bạn chưa nhập năm sản xuất", Toast.LENGTH_SHORT).show();
		}
		else{
        	// The dialog created here stays visible through the later login, which relabels it
        	// instead of making a new one.
        	progressDialog = LoadingDialog.create(this)
        							.setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
        							.setCancellable(false)
        							.setLabel("Đăng ký xe");
        	progressDialog.show();

        	// deviceId goes into the params map, while the car data goes into a JSON body; the
        	// year is sent as the typed text, not as a number.
        	HashMap<String, Object> params = new HashMap<>();
        	params.put("deviceId", deviceId);

        	HashMap<String, Object> body = new HashMap<>();
        	body.put("userId", userId);
        	body.put("bks", plateInput.getText().toString());
        	body.put("manufacturer", manufacturerInput.getText().toString());
        	body.put("model", carTypeInput.getText().toString());
        	body.put("year", yearInput.getText().toString());
        	// The body is built once and kept final so the failure callback can log exactly what
        	// was sent.
        	final JSONObject json = new JSONObject(body);

        	CarApi.createCar(this, params, json, new ResponseCallback() {
        		@Override
                public void onSuccess(ApiResponse response) {
        			Toast.makeText(getApplicationContext(), "Thêm xe thành công !", Toast.LENGTH_SHORT).show();
                    // Success does not dismiss the dialog here; loginWithSavedCredentials takes it
                    // over and dismisses it on each of its outcomes.
                    loginWithSavedCredentials();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    Log.e("CREATE_CAR", "error: " + response.getStatusCode());
                    Log.e("CREATE_CAR", "error: " + response.getMessage());
                    Log.e("CREATE_CAR", "error Body: " + json.toString());
                    Toast.makeText(getApplicationContext(), "Lỗi hệ thống. Vui lòng thử lại sau !", Toast.LENGTH_SHORT).show();
                    dismissProgressDelayed();
                }
        	});
		}
	}
}

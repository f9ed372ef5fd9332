/*
 * Shows the licence purchase choices in two tabs and sends each choice onward. Both device-bundle
 * buttons open CheckDeviceActivity, while the app-only button logs in again with the phone number,
 * country code and password held in PreferenceStore. A successful login stores the user, marks the
 * session logged in, starts loading SOS numbers and basic alarms into PreferenceStore and opens
 * MainActivity. A failed login shows a message chosen by the HTTP status, and the progress dialog
 * field is created by the login and dismissed from its callbacks.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;
import java.util.List;

import unnamed.AccountApi;
import unnamed.AlarmApi;
import unnamed.ApiResponse;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.SosApi;

public class BuyLicenseActivity extends CommonActivity {

	private LoadingDialog progressDialog;

    /**
     * Fetches the user's SOS numbers and caches them in PreferenceStore. A success without a JSON
     * body, or a failure, leaves the cached list untouched, and nothing reports the result.
     */
    private void loadSosNumbers(int userId) {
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
     * Works like loadSosNumbers but for the basic alarm list, which is stored with
     * PreferenceStore.saveAlarms; failures are ignored.
     */
    private void loadAlarms(int userId) {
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

    private void loginWithSavedCredentials() {
        String strUserName    = PreferenceStore.getPhoneNumber(this);
        String strCountryCode = PreferenceStore.getCountryCode(this);
        String strPass        = PreferenceStore.getPassword(this);

        // All three stored values must be non-null and non-empty, otherwise the method returns
        // with no dialog, request or message. The non-empty check also guarantees that
        // substring(0, 1) below has a character to read.
        if (strUserName!=null && strPass!=null && strCountryCode!=null && !strUserName.isEmpty() && !strPass.isEmpty() && !strCountryCode.isEmpty()) {
            // The country code replaces the leading zero of the local number
            if(strUserName.substring(0, 1).equals("0")){
                // Only one leading zero is dropped, and the stored country code is used unchanged,
                // including any leading "+". For example, "84" and "0123" give the username
                // "84123".
                strUserName = strUserName.substring(1,strUserName.length());
            }

            progressDialog = LoadingDialog.create(this)
                    .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                    .setCancellable(false);
            progressDialog.show();

            HashMap<String, Object> map = new HashMap<>();
            map.put("username", strCountryCode + strUserName);
            map.put("password", strPass);

            AccountApi.login(this, map, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    System.out.println("success");
                    // A null User from Parse.responseLogin is treated as a failed login even
                    // though the request itself succeeded.
                    User user = Parse.getInstance().responseLogin(getApplicationContext(), response);
                    if (user != null) {
                        PreferenceStore.setUser(getApplicationContext(), user);
                        PreferenceStore.setLoggedIn(getApplicationContext(), true);

                        // MainActivity is opened right after both requests are issued; this code
                        // does not wait for their callbacks.
                        loadSosNumbers(user.getId());
                        loadAlarms(user.getId());

                        openMainActivity();
                    } else {
                        System.out.println("User Null");
                        showLoginError();
                    }
                    // This runs on both branches, so the dialog closes 200 ms later whether or not
                    // a user was parsed.
                    dismissProgressDelayed();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    System.out.println("error Login: " + response);
                    System.out.println("error Login: " + (response != null ? response.getStatusCode() : null));

                    // This default is used when the status is missing or matches none of 400, 401,
                    // 403 and 404, and 400 maps to the same text. Statuses are compared as
                    // strings, so "404" selects its own message, and at most one of the four
                    // checks can match.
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
                        // The failure path dismisses the dialog at once instead of through
                        // dismissProgressDelayed.
                        progressDialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), "Đăng nhập không thành công", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                }
            });

        }
    }
    private void showLoginError() {
        Toast.makeText(getApplicationContext(), "Thông tin đăng nhập không đúng!", Toast.LENGTH_LONG).show();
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

    private void openCheckDeviceActivity() {
    	Intent deviceInfoIntent = new Intent(getApplicationContext(), CheckDeviceActivity.class);
		startActivity(deviceInfoIntent);
    }
    
	/**
	 * TabHost.setup() must run before addTab when the host is found by id. Two tabs are added: t1,
	 * labelled as needing no device, and t2, labelled as coming with a device. The first tab is
	 * selected, and once both exist the loop over getChildCount (2) turns each indicator's title
	 * TextView white.
	 */
	public void setupTabs(){
		TabHost tabHost = findViewById(R.id.tabhost);
        tabHost.setup();

        // Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec("t1");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Không cần thiết bị");
        tabHost.addTab(spec);

        // Tab 2
        spec = tabHost.newTabSpec("t2");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Kèm thiết bị");
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white));
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.initLocaleAndCrashHandler();

		setContentView(R.layout.activity_buy_license);
		setupTabs();

		Button buyAppDefaultBtn = findViewById(R.id.btnBuyLicenseDefault);
		buyAppDefaultBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCheckDeviceActivity();
			}
		});

		// This button acts the same as the default one and also leads to CheckDeviceActivity.
		Button buyAppHighLvlBtn = findViewById(R.id.btnBuyLicenseHightLvl);
		buyAppHighLvlBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openCheckDeviceActivity();
			}
		});

        // The app-only purchase logs in with the saved credentials; if none are stored, the press
        // has no visible effect.
        Button buyAppBtn = findViewById(R.id.btnBuyLicenseApp);
        buyAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithSavedCredentials();
            }
        });

	}
}

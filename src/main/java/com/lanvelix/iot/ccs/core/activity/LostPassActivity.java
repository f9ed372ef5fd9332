/*
 * Collects a phone number and country code, asks the account service for an activation code, and
 * on success stores the returned user and opens ActiveLostPassActivity with the code and a
 * combined username. Both the hardware back key and the on-screen back button open LoginActivity
 * instead of finishing this screen. A non-cancellable loading dialog is created on each submit and
 * dismissed in both the success and the failure callback. The stored user is what NewPassActivity
 * later reads to change the password.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.User;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.ApiResponse;
import unnamed.JsonParser;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

public class LostPassActivity extends CommonActivity {

    private CountryCodePicker countryCodePicker;
    private TextView phoneText;

    private LoadingDialog loadingDialog;
    /**
     * On each ACTION_FOUND broadcast it prints the found device's name, address and UUIDs to
     * standard output; broadcasts with any other action are ignored.
     */
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                System.out.println("SEARCH DEVICE: " + device.getName() + " - " + device.getAddress() + " UUID: " + device.getUuids());
            }
        }
    };

    private void initViews() {
        countryCodePicker = findViewById(R.id.spCountryCode);
        phoneText = findViewById(R.id.txtPhone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocaleAndCrashHandler();

        setContentView(R.layout.activity_lost_pass);
        // Must follow setContentView, because findViewById only finds views in the layout that has
        // already been inflated.
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true, so the default back handling never runs and
        // LoginActivity is started on top instead of this screen finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void pressBack(View view) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The View parameter lets the layout bind this as a click handler. An empty phone field only
     * shows a toast, and no request is sent.
     */
    public void pressSudmit(View view) {
        String phoneNumberString = phoneText.getText().toString();
        String countryCode = countryCodePicker.getSelectedCountryCode();
        if (phoneNumberString.isEmpty()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.inputPhone), Toast.LENGTH_SHORT).show();
        } else {
            // Only one leading zero is removed: "0912345678" becomes "912345678", while "00912"
            // becomes "0912".
            String firstChars = phoneNumberString.substring(0, 1);
            if (firstChars.equals("0")) {
                phoneNumberString = phoneNumberString.substring(1, phoneNumberString.length());
            }
            // A leading plus is stripped, so "+84" is sent as "84"; a code without a plus is sent
            // unchanged.
            firstChars = countryCode.substring(0, 1);
            if (firstChars.equals("+")) {
                countryCode = countryCode.substring(1, countryCode.length());
            }
            HashMap<String, Object> paramRequestBody = new HashMap<>();
            paramRequestBody.put("phoneNumber", phoneNumberString);
            paramRequestBody.put("countryCode", countryCode);

            // The dialog is not cancellable, so the user cannot tap past it while the request is
            // pending. The field is replaced on every submit.
            loadingDialog = LoadingDialog.create(LostPassActivity.this)
                    .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                    .setCancellable(false);
            loadingDialog.show();

            AccountApi.requestActiveCode(getApplicationContext(), paramRequestBody, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Dismissed first, so the dialog also closes when the body is null and nothing
                    // else happens.
                    loadingDialog.dismiss();
                    JSONObject jsonObject = response.getJsonObject();
                    if (jsonObject != null) {
                        // The parsed user is saved so that later screens can read its id, country
                        // code and phone number.
                        User user = new JsonParser().fromJson(jsonObject.toString(), User.class);
                        PreferenceStore.setUser(getApplicationContext(), user);
                        Intent intent = new Intent(LostPassActivity.this, ActiveLostPassActivity.class);
                        intent.putExtra("activeCode", user.getCodeActive());
                        // Built from the server's values, not from the typed text. For example,
                        // country code "84" and phone "912345678" give "84912345678".
                        intent.putExtra("username", user.getCountryCode() + user.getPhoneNumber());
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(ApiResponse response) {
                    System.out.println("error Login: " + response);
                    System.out.println("error Login: " + (response != null ? response.getStatusCode() : null));
                    // This default is shown when the response or its status is null, or when the
                    // status matches none of the checks below. Statuses are compared as strings,
                    // and since the four codes differ, at most one override applies.
                    String dontHaveCode = getResources().getString(R.string.dontHaveCode);
                    if (response != null && response.getStatusCode() != null) {
                        if (response.getStatusCode().equals("400")) {
                            dontHaveCode = getResources().getString(R.string.sendInPertime);
                        }
                        if (response.getStatusCode().equals("401")) {
                            dontHaveCode = getResources().getString(R.string.accountBlock);
                        }
                        if (response.getStatusCode().equals("404")) {
                            dontHaveCode = getResources().getString(R.string.accountNotExt);
                        }
                        if (response.getStatusCode().equals("409")) {
                            dontHaveCode = getResources().getString(R.string.accountNotActive);
                        }
                        Toast.makeText(getApplicationContext(), dontHaveCode, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), dontHaveCode, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                    }
                }
            });

        }
    }
}

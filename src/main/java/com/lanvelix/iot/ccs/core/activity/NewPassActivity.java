/*
 * Lets a user coming from the lost-password flow pick a new password, sends its MD5 hash to the
 * account service, then logs in with that hash and routes to MainActivity after a license check.
 * Control runs from btnChangePass to the changePassword callback, then loginWithNewPass, then
 * navigateAfterLogin, and sometimes on to a car-list fetch. The single loadingDialog created in
 * btnChangePass is shared and relabelled along this chain. currentUser starts as the user saved by
 * LostPassActivity, takes the new hash, and is then replaced by the parsed login response.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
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
import unnamed.JsonParser;
import unnamed.LicenseApi;
import unnamed.LoadingDialog;
import unnamed.Md5Hasher;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.ShortConstants;
import unnamed.SosApi;

public class NewPassActivity extends CommonActivity {
    private String userId;

    private EditText newPassEdit;
    private EditText reNewPassEdit;
    private CheckBox showPassCheckBox;
    private User currentUser;
    private JsonParser jsonParser;
    private LoadingDialog loadingDialog;

    /**
     * Fire-and-forget: it saves the parsed alarm list if the body is present and ignores failures.
     * Navigation does not wait for it.
     */
    private void fetchAlarmList(int accountId) {
        HashMap<String, Object> paramRequestBody = new HashMap<>();
        paramRequestBody.put("userId", accountId);

        AlarmApi.getAlarmBasicList(getApplicationContext(), paramRequestBody, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getJsonObject() != null) {
                    List<AlarmBasic> alarmBasicList = Parse.getInstance().alarmBasicList(response);
                    PreferenceStore.saveAlarms(getApplicationContext(), alarmBasicList);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
    }

    /**
     * Same pattern as fetchAlarmList: it saves the SOS numbers on a non-null body and ignores
     * failures.
     */
    private void fetchSosNumbers(int userId) {
        HashMap<String, Object> paramRequestBody = new HashMap<>();
        paramRequestBody.put("userId", userId);
        SosApi.getSosNumberList(getApplicationContext(), paramRequestBody, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getJsonObject() != null) {
                    List<SOSNumber> sosNumbers = Parse.getInstance().sosNumberList(response);
                    PreferenceStore.saveSosNumbers(getApplicationContext(), sosNumbers);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
            }
        });
    }

    private void initViews() {
        newPassEdit = findViewById(R.id.txtNewPass);
        reNewPassEdit = findViewById(R.id.txtReNewPass);
        showPassCheckBox = findViewById(R.id.showPass);
        jsonParser = new JsonParser();
    }

    /**
     * Requires btnChangePass to have set loadingDialog and currentUser. The username is the
     * country code followed by the phone number, and the password is the MD5 hash placed on
     * currentUser by the changePassword success callback.
     */
    private void loginWithNewPass() {
        loadingDialog.setLabel(getResources().getString(R.string.lbLogin));
        HashMap<String, Object> paramRequestBody = new HashMap<>();
        paramRequestBody.put("username", currentUser.getCountryCode() + currentUser.getPhoneNumber());
        paramRequestBody.put("password", currentUser.getPassword());

        AccountApi.login(this, paramRequestBody, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                System.out.println("success");
                // responseLogin yields null when the response cannot be turned into a user, which
                // leads to the "account not found" branch.
                currentUser = Parse.getInstance().responseLogin(getApplicationContext(), response);
                if (currentUser != null) {
                    PreferenceStore.setUser(getApplicationContext(), currentUser);
                    PreferenceStore.setUserId(getApplicationContext(), String.valueOf(currentUser.getId()));
                    // Both fetches start in parallel and are not awaited, so navigateAfterLogin
                    // runs at once.
                    fetchSosNumbers(currentUser.getId());
                    fetchAlarmList(currentUser.getId());
                    navigateAfterLogin();
                } else {
                    System.out.println("User Null");
                    showAccountNotFound();
                    hideLoadingDelayed();
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                System.out.println("error Login: " + response);
                System.out.println("error Login: " + (response != null ? response.getStatusCode() : null));
                // The mapping differs from LostPassActivity: here 401 means not active and 403
                // means blocked. 400 keeps the default message, and any other or missing status
                // shows the default too.
                String messageLogin = getResources().getString(R.string.loginFailed);
                if (response != null && response.getStatusCode() != null) {
                    if (response.getStatusCode().equals("400")) {
                        messageLogin = getResources().getString(R.string.loginFailed);
                    }
                    if (response.getStatusCode().equals("401")) {
                        messageLogin = getResources().getString(R.string.accountNotActive);
                    }
                    if (response.getStatusCode().equals("403")) {
                        messageLogin = getResources().getString(R.string.accountBlock);
                    }
                    if (response.getStatusCode().equals("404")) {
                        messageLogin = getResources().getString(R.string.accountNotTrue);
                    }
                    Toast.makeText(getApplicationContext(), messageLogin, Toast.LENGTH_LONG).show();
                    // Dismissal is delayed by 200 ms through hideLoadingDelayed, so the toast
                    // shows before the dialog closes.
                    hideLoadingDelayed();
                } else {
                    Toast.makeText(getApplicationContext(), messageLogin, Toast.LENGTH_LONG).show();
                    hideLoadingDelayed();
                }

            }
        });
    }


    private void showAccountNotFound() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.accountNotTrue), Toast.LENGTH_LONG).show();
    }

    /**
     * Routing rules. No license body opens plain MainActivity. A license of type 1 with status
     * ShortConstants.ONE goes on to the car-list check. Type 1 with any other status adds
     * "license"=true. Any other type opens plain MainActivity. On failure, a null response or
     * status opens plain MainActivity, a 404 adds "license"=true, and any other code only
     * dismisses the dialog and keeps the user here.
     */
    private void navigateAfterLogin (){
        final Intent intent = new Intent(NewPassActivity.this, MainActivity.class);
        loadingDialog.show();
        LicenseApi.checkUserLicense(String.valueOf(currentUser.getId()), getApplicationContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject jsonObject = response.getJsonObject();
                if (jsonObject == null) {
                    loadingDialog.dismiss();
                    startActivity(intent);
                    return;
                }
                PacketLisence packetLisence = jsonParser.fromJson(jsonObject.toString(), PacketLisence.class);
                // For example, type 1 with status ONE fetches cars, type 1 with status 0 opens
                // MainActivity with "license", and type 2 opens MainActivity directly.
                if (packetLisence.getLicenseType() == 1) {
                    if (packetLisence.getLicenseStatus() == ShortConstants.ONE) {
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("accountId", currentUser.getId());
                        // The car list decides the "device" extra: an empty list or a null body
                        // sets it to true, a non-empty list leaves it unset, and a failure opens
                        // MainActivity without it.
                        CarApi.getCarList(getApplicationContext(), param, null, new ResponseCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                JSONObject jsonObject = response.getJsonObject();
                                loadingDialog.dismiss();
                                System.out.println("check device view Json : " + jsonObject);
                                if (jsonObject != null) {
                                    List carList = Parse.getInstance().carList(response);
                                    System.out.println("check device : " + carList.size());
                                    if (carList.size() == 0) {
                                        intent.putExtra("device", true);
                                        loadingDialog.dismiss();
                                        startActivity(intent);
                                    } else {
                                        loadingDialog.dismiss();
                                        startActivity(intent);
                                    }
                                } else {
                                    intent.putExtra("device", true);
                                    loadingDialog.dismiss();
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onFailure(ApiResponse response) {
                                loadingDialog.dismiss();
                                startActivity(intent);
                            }
                        });
                    } else {
                        intent.putExtra("license", true);
                        startActivity(intent);
                    }
                } else {
                    loadingDialog.dismiss();
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                if (response == null || response.getStatusCode() == null) {
                    startActivity(intent);
                    return;
                }
                // Any non-404 status falls through, so no activity is started and the user stays
                // on this screen with the dialog already dismissed.
                if (response.getStatusCode().equals("404")) {
                    intent.putExtra("license", true);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's looper, so the dismiss runs on that thread 200
     * ms later.
     */
    private void hideLoadingDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocaleAndCrashHandler();

        setContentView(R.layout.activity_new_pass);

        userId = PreferenceStore.getUserId(getApplicationContext());
        initViews();
        // TYPE_CLASS_TEXT alone shows the typed characters, and adding
        // TYPE_TEXT_VARIATION_PASSWORD masks them again. Both fields are toggled together.
        showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPassEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    reNewPassEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    newPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    reNewPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    /**
     * Length is checked before equality. "abc12" (5 chars) fails the length check, while "abc123"
     * with "abc124" fails the match check.
     */
    public void btnChangePass(View view) {
        if (newPassEdit.getText().toString().length() < 6) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pass6char), Toast.LENGTH_SHORT).show();
        } else if (!newPassEdit.getText().toString().equals(reNewPassEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.rePassNotTrue), Toast.LENGTH_SHORT).show();
        } else {

            loadingDialog = LoadingDialog.create(this)
                    .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
            loadingDialog.show();
            // Only the MD5 hash leaves the device. It is final so the callback can store it on
            // currentUser.
            final String hashedPass = Md5Hasher.md5(newPassEdit.getText().toString());
            // This is the user saved by LostPassActivity, and its id becomes the accountId of the
            // request.
            currentUser = PreferenceStore.getUser(getApplicationContext());
            HashMap<String, Object> paramRequestBody = new HashMap<>();
            paramRequestBody.put("accountId", currentUser.getId());
            paramRequestBody.put("newPass", hashedPass);
            AccountApi.changePassword(getApplicationContext(), paramRequestBody, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The hash must be set before loginWithNewPass, which sends currentUser's
                    // password as the login password.
                    currentUser.setPassword(hashedPass);
                    loginWithNewPass();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    // A failed change closes the dialog without any message, and the user stays on
                    // the form.
                    hideLoadingDelayed();
                }
            });

        }
    }


    public void pressBack(View view) {
        Intent intent = new Intent(getApplicationContext(), ActiveLostPassActivity.class);
        startActivity(intent);
    }
}

/*
 * Runs at launch as the welcome screen. When a saved session exists and the network is up,
 * onCreate signs in again with stored credentials; otherwise the user is left with buttons to open
 * registration or login. A successful sign-in stores the user, starts background loads of SOS
 * numbers and alarm settings, then asks the license service about the user. For license type 1
 * whose status matches ShortConstants.ONE it also fetches the car list, and it opens MainActivity
 * with optional "license" or "device" flags. The user field set by login and the jsonParser set in
 * onCreate must both exist before navigateToMain runs.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.ShortConstants;
import unnamed.SosApi;

public class WelcomeActivity extends CommonActivity {
    /**
     * Spinner shared by login, navigateToMain and hideProgressDelayed; it is created only inside
     * login, so the other two rely on login having run first.
     */
    private LoadingDialog progressDialog;
    /**
     * Set from the login response and read by navigateToMain for the user id; stays null until a
     * login succeeds.
     */
    private User user;
    /**
     * Created in onCreate; navigateToMain uses it to map the license response onto PacketLisence.
     */
    private JsonParser jsonParser;
    /**
     * Fire-and-forget: the result is written to PreferenceStore and nothing waits on it, so
     * MainActivity may open before the list is saved. A response without a JSON object, or a
     * failure, leaves the stored numbers unchanged.
     */
    private void loadSosNumbers(int userId) {
        final HashMap<String, Object> param = new HashMap<>();
        param.put("userId", userId);
        SosApi.getSosNumberList(getApplicationContext(), param, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse data) {
                if (data.getJsonObject() != null) {
                    List<SOSNumber> sosNumbers = Parse.getInstance().sosNumberList(data);
                    PreferenceStore.saveSosNumbers(getApplicationContext(), sosNumbers);
                }
            }

            @Override
            public void onFailure(ApiResponse data) {
            }
        });
    }

    /**
     * Same pattern as loadSosNumbers for alarm settings: saved only when the response carries a
     * JSON object, and failures are ignored.
     */
    private void loadAlarmBasics(int userId) {
        final HashMap<String, Object> param = new HashMap<>();
        param.put("userId", userId);
        AlarmApi.getAlarmBasicList(getApplicationContext(), param, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse data) {
                if (data.getJsonObject() != null) {
                    List<AlarmBasic> alarmBasics = Parse.getInstance().alarmBasicList(data);
                    PreferenceStore.saveAlarms(getApplicationContext(), alarmBasics);
                }
            }

            @Override
            public void onFailure(ApiResponse data) {

            }
        });
    }

    /**
     * Does nothing unless all three stored values are non-null and non-empty. One leading "0" is
     * dropped from the phone number and one leading "+" from the country code before they are
     * joined, so "+12" and "0345" send username "12345".
     */
    private void login() {
        String username = PreferenceStore.getPhoneNumber(getApplicationContext());
        String countryCode = PreferenceStore.getCountryCode(getApplicationContext());
        String password = PreferenceStore.getPassword(getApplicationContext());
        if (username != null && password != null && countryCode != null && !username.isEmpty() && !password.isEmpty() && !countryCode.isEmpty()) {
            if (username.substring(0, 1).equals("0")) {
                username = username.substring(1, username.length());
            }
            if (countryCode.substring(0, 1).equals("+")) {
                countryCode = countryCode.substring(1, countryCode.length());
            }

            // setCancellable(false) keeps back presses from dismissing the spinner; it is closed
            // by hideProgressDelayed, by navigateToMain's callbacks or by the else branch below.
            progressDialog = LoadingDialog.create(this).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false).setLabel(getResources().getString(R.string.lbLogin));
            progressDialog.show();

            final HashMap<String, Object> param = new HashMap<>();
            param.put("username", countryCode + username);
            param.put("password", password);
            // Checked again after stripping. A stored number of just "0" becomes empty here, and
            // then no request is sent and the dialog is dismissed.
            if (!username.isEmpty() && !password.isEmpty()) {
                AccountApi.login(this, param, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse data) {
                        System.out.println("success");
                        // A null result leads to the loginParamNotFound message instead of
                        // navigation, and the user stays on this screen.
                        user = Parse.getInstance().responseLogin(getApplicationContext(), data);

                        if (user != null) {
                            PreferenceStore.setUser(getApplicationContext(), user);
                            // These two loads and navigateToMain all run at the same time;
                            // navigateToMain does not wait for either load.
                            loadSosNumbers(user.getId());
                            loadAlarmBasics(user.getId());
                            navigateToMain();
                        } else {
                            System.out.println("User Null");
                            showLoginParamNotFound();
                        }
                        // Runs once navigateToMain has only started its request, so the spinner it
                        // reshows is dismissed about 200 ms later whether or not the license check
                        // is done.
                        hideProgressDelayed();
                    }

                    @Override
                    public void onFailure(ApiResponse data) {
                        System.out.println("error Login: "+data);
                        System.out.println("error Login: "+(data != null ? data.getStatusCode() : null));
                        String loginFailed = getResources().getString(R.string.loginFailed);
                        // Runs on every failure, whatever the status code, before the message is
                        // chosen.
                        PreferenceStore.clearAll(getApplicationContext());
                        // Status codes map to messages: 400 or any unlisted code keeps
                        // loginFailed, 401 gives accountNotActive, 403 accountBlock and 404
                        // accountNotTrue. With no status at all the default loginFailed is shown.
                        if(data!=null && data.getStatusCode()!=null){
                            if (data.getStatusCode().equals("400")) {
                                loginFailed = getResources().getString(R.string.loginFailed);
                            }
                            if (data.getStatusCode().equals("401")) {
                                loginFailed = getResources().getString(R.string.accountNotActive);
                            }
                            if (data.getStatusCode().equals("403")) {
                                loginFailed = getResources().getString(R.string.accountBlock);
                            }
                            if (data.getStatusCode().equals("404")) {
                                loginFailed = getResources().getString(R.string.accountNotTrue);
                            }
                            Toast.makeText(getApplicationContext(), loginFailed, Toast.LENGTH_LONG).show();
                            hideProgressDelayed();
                        }else{
                            Toast.makeText(getApplicationContext(), loginFailed, Toast.LENGTH_LONG).show();
                            hideProgressDelayed();

                        }

                    }
                });
            } else {
                progressDialog.dismiss();
            }
        }

    }
    private void showLoginParamNotFound() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginParamNotFound), Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses the extras MainActivity gets from the license check. Type 1 with status
     * ShortConstants.ONE also loads cars and adds "device"=true when the car list is empty or the
     * car response has no JSON. A status other than ONE adds "license"=true. Another license type,
     * a license response without JSON, or a failure without a status opens MainActivity with no
     * extras. A 404 failure adds "license"=true; any other failure status keeps the user on this
     * screen.
     */
    private void navigateToMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        // Reshows the spinner, which requires login to have created progressDialog first.
        progressDialog.show();
        LicenseApi.checkUserLicense(String.valueOf(user.getId()), getApplicationContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse data) {
                JSONObject job = data.getJsonObject();
                if(job==null){
                    progressDialog.dismiss();
                    startActivity(intent);
                    return;
                }
                System.out.println("PACKET USER: " + job.toString());

                // The JSON is turned back into a string and parsed by jsonParser into
                // PacketLisence.
                PacketLisence packetLisence = jsonParser.fromJson(job.toString(), PacketLisence.class);
                // Only license type 1 goes on to the status check; every other type opens
                // MainActivity directly.
                if(packetLisence.getLicenseType().shortValue()==(short)1){
                    if(packetLisence.getLicenseStatus() == ShortConstants.ONE){
                        final HashMap<String, Object> param = new HashMap<>();
                        param.put("accountId", user.getId());
                        CarApi.getCarList(getApplicationContext(), param, null, new ResponseCallback() {
                            @Override
                            public void onSuccess(ApiResponse data2) {
                                JSONObject job2 = data2.getJsonObject();
                                progressDialog.dismiss();
                                System.out.println("check device view Json : " + job2);
                                if (job2 != null) {
                                    List carList = Parse.getInstance().carList(data2);
                                    System.out.println("check device : " + carList.size());
                                    // An account with no cars gets "device"=true. For example, an
                                    // empty list from carList sets the flag, while a list of three
                                    // cars does not.
                                    if(carList.size()==0){
                                        intent.putExtra("device", true);
                                        progressDialog.dismiss();
                                        startActivity(intent);
                                    }else{
                                        progressDialog.dismiss();
                                        startActivity(intent);
                                    }

                                } else {
                                    intent.putExtra("device", true);

                                    progressDialog.dismiss();
                                    startActivity(intent);
                                }
                            }
                            @Override
                            public void onFailure(ApiResponse data2) {
                                progressDialog.dismiss();
                                startActivity(intent);
                            }
                        });

                    }else{
                        // This branch does not dismiss the spinner itself; that is left to the
                        // delayed dismissal posted from login.
                        intent.putExtra("license", true);
                        startActivity(intent);

                    }
                }else{
                    progressDialog.dismiss();
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(ApiResponse data) {
                progressDialog.dismiss();
                // A missing response or status is handled like a plain success and opens
                // MainActivity with no flags.
                if(data==null || data.getStatusCode()==null){

                    startActivity(intent);
                    return;

                }
                // Only 404 navigates, with "license"=true; other codes dismiss the spinner and
                // remain on this screen.
                if(data.getStatusCode().equals("404")){
                    intent.putExtra("license", true);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * new Handler() binds to the Looper of the calling thread, and the shared dialog is dismissed
     * on it 200 ms later.
     */
    private void hideProgressDelayed() {
        final Handler hideProgressHandler = new Handler();
        hideProgressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initLocaleAndCrashHandler();
        // Stores "0" for the start-service flag on every launch, before any login attempt.
        PreferenceStore.setStartService(getApplicationContext(),"0");
        setContentView(R.layout.activity_welcome);
        jsonParser = new JsonParser();
        System.out.println("check Login: "+PreferenceStore.isLoggedIn(this) );
        // Automatic sign-in happens only with both a saved session and a network connection. When
        // offline, checkInternet is shown in either case and the screen waits for the buttons.
        if (PreferenceStore.isLoggedIn(this)) {
            if (isNetworkConnected()) {
                login();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
            }

        } else {
            if(!isNetworkConnected()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
            }
        }
        // The buttons are wired whatever path was taken above, so they remain usable when the user
        // is not logged in or is offline.
        Button btnGoReg = findViewById(R.id.btnGoReg);
        btnGoReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });

        TextView btnGoLogin = findViewById(R.id.btnGoLogin);
        btnGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));

            }
        });
    }
    /**
     * Back opens IntroActivity with firstRun set to true and returns true, so the default back
     * handling does not run; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                PreferenceStore.setFirstRun(getApplicationContext(),true);
                startActivity(new Intent(WelcomeActivity.this, IntroActivity.class));
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Performs the same action as the back key, as a click handler; v is not read.
     */
    public void pressBack(View v) {
        PreferenceStore.setFirstRun(getApplicationContext(),true);
        startActivity(new Intent(WelcomeActivity.this, IntroActivity.class));
    }
}

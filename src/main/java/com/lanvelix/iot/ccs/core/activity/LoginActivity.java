/*
 * Handles manual sign-in. pressLogin checks the inputs, builds the username from the country code
 * and phone, passes the password through Md5Hasher.md5 and posts the login. On success it stores
 * the user and then either opens account activation, or marks the session logged in, starts
 * background alarm and SOS fetches, saves the credentials and runs the same license and car-list
 * check as LoadActivity to choose MainActivity's extras. The back key and the back button return
 * to the intro at page index 2 and set the first-run flag, so the next launch also starts with the
 * intro.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.lanvelix.iot.ccs.core.model.User;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.ApiResponse;
import unnamed.AlarmApi;
import unnamed.CarApi;
import unnamed.JsonParser;
import unnamed.LicenseApi;
import unnamed.LoadingDialog;
import unnamed.Md5Hasher;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.ShortConstants;
import unnamed.SosApi;

public class LoginActivity extends CommonActivity  {

    /**
     * The three input fields are bound in initViews; the press handlers read them.
     */
    CountryCodePicker countryPicker;
    EditText phoneInput;
    EditText passwordInput;
    /**
     * Used by openMain to parse the license response into a PacketLisence.
     */
    private JsonParser jsonMapper;
    /**
     * Non-cancellable spinner, created in initViews. It is shown during the login request and the
     * license check.
     */
    private LoadingDialog loadingDialog;
    /**
     * Set by the login success callback. openMain reads its id, so it runs only after that.
     */
    private User user;



    /**
     * Saves the values LoadActivity reads for automatic sign-in. pass is the output of
     * Md5Hasher.md5, and the user id is stored as a string. openMain starts only after these are
     * saved.
     */
    private void saveSession (User user, String phone, String pass, String countryCode) {
        PreferenceStore.setPhoneNumber(getApplicationContext(), phone);
        PreferenceStore.setPassword(getApplicationContext(), pass);
        PreferenceStore.setCountryCode(getApplicationContext(), countryCode);
        PreferenceStore.setUserId(getApplicationContext(), String.valueOf(user.getId()));

        openMain();

    }

   /**
    * Fetches the user's basic alarms and stores them through PreferenceStore when the response has
    * a JSON object. Failures are ignored and nothing waits on this call.
    */
   private void loadAlarms(final int userId) {


        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);

        AlarmApi.getAlarmBasicList(getApplicationContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                if(response.getJsonObject() != null){
                    List<AlarmBasic> models = Parse.getInstance().alarmBasicList(response);
                    PreferenceStore.saveAlarms(getApplicationContext(), models);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });
    }

    /**
     * Fetches and stores the SOS numbers in the same fire-and-forget way as loadAlarms.
     */
    private void loadSosNumbers(final int userId){

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);

        SosApi.getSosNumberList(getApplicationContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if(response.getJsonObject() != null){
                    List<SOSNumber> model = Parse.getInstance().sosNumberList(response);
                    PreferenceStore.saveSosNumbers(getApplicationContext(), model);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {

            }
        });

    }


    private void hideLoadingDelayed() {

        // A no-argument Handler posts to the calling thread's looper. Here that is the thread of
        // the login callback, and the dialog is dismissed 200 ms later.
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                loadingDialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 200);
    }

    /**
     * Shows the spinner and picks MainActivity's extras exactly as LoadActivity.checkLicense does.
     * Type 1 with status ONE queries the car list and adds "device"=true for no cars or no car
     * data. Type 1 with another status adds "license"=true. Anything else opens plainly. Each path
     * that opens MainActivity also finishes this screen.
     */
    private void openMain(){

        final Intent intent = new Intent(LoginActivity.this, MainActivity.class);

        loadingDialog.show();

        LicenseApi.checkUserLicense(String.valueOf(user.getId()), getApplicationContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                JSONObject json_str = response.getJsonObject();

                if (json_str == null) {
                    loadingDialog.dismiss();
                    startActivity(intent);
                    finish();
                    return;
                }

                System.out.println("PACKET USER: "+ json_str.toString());

                PacketLisence model = jsonMapper.fromJson(json_str.toString(), PacketLisence.class);

                // shortValue() means getLicenseType returns a boxed number, and it is compared
                // with 1.
                if(model.getLicenseType().shortValue() == 1) {

                    if(model.getLicenseStatus() == ShortConstants.ONE) {

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("accountId", user.getId());

                        CarApi.getCarList(getApplicationContext(), params, null, new ResponseCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {

                                JSONObject jsonView = response.getJsonObject();

                                loadingDialog.dismiss();

                                System.out.println("check device view Json : "+ jsonView);

                                if(jsonView != null) {
                                    List listCar = Parse.getInstance().carList(response);

                                    System.out.println("check device : "+listCar.size());

                                    if(listCar.size() == 0) {

                                        intent.putExtra("device", true);
                                        loadingDialog.dismiss();
                                        startActivity(intent);
                                        finish();


                                    } else{
                                        loadingDialog.dismiss();
                                        startActivity(intent);
                                        finish();
                                    }
                                } else{
                                    intent.putExtra("device", true);
                                    loadingDialog.dismiss();
                                    startActivity(intent);
                                    finish();
                                }

                            }

                            @Override
                            public void onFailure(ApiResponse response) {
                                loadingDialog.dismiss();
                                startActivity(intent);
                                finish();
                            }
                        });

                    } else{
                        intent.putExtra("license", true);
                        startActivity(intent);
                        finish();
                    }

                } else {
                    loadingDialog.dismiss();
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();

                if (response == null || response.getStatusCode() == null){
                    startActivity(intent);
                    finish();
                    return;
                }

                if(response.getStatusCode().equals("404")) {
                    intent.putExtra("license", true);
                    startActivity(intent);
                    finish();
                }

            }
        });


    }

    /**
     * Must run before any press handler, since those handlers use these fields and the dialog.
     */
    public void initViews(){

        phoneInput = findViewById(R.id.txtLoginPhone);
        passwordInput = findViewById(R.id.txtLoginPass);

        countryPicker = findViewById(R.id.spCountryCode);

        // Built once here and reused by pressLogin and openMain.
        loadingDialog = LoadingDialog.create(LoginActivity.this)
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);

        jsonMapper = new JsonParser();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLocaleAndCrashHandler();
        setContentView(R.layout.activity_login);

        //  START INIT VIEWS   ---------------------------------
        initViews();


        // Stores "0" under the start-service preference each time this screen is created.
        PreferenceStore.setStartService(getApplicationContext(), "0");

    }


    /**
     * Returning true skips the default back handling, so this activity is not finished and stays
     * beneath the intro. pressBack, by contrast, finishes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Setting first run to true makes LoadActivity's routeNext open the intro on the next
            // launch.
            PreferenceStore.setFirstRun(getApplicationContext(), true);
            Intent intent = new Intent(this, IntroActivity.class);
            intent.putExtra("back",true);
            startActivity(intent);
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;


    }


    public void pressBack(View view) {

        PreferenceStore.setFirstRun(getApplicationContext(), true);
        Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
        intent.putExtra("back",true);
        startActivity(intent);
        finish();

    }

    /**
     * Empty phone or password only shows a toast. Otherwise it sends the login, and the callbacks
     * choose activation, the main flow or an error message.
     */
    public void pressLogin(View view) {

        String phone = phoneInput.getText().toString();
        String pass =  passwordInput.getText().toString();
        String countryCode = countryPicker.getSelectedCountryCode();

        if (phone.isEmpty()) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.inputPhone) , Toast.LENGTH_SHORT).show();

        }else if (pass.isEmpty()){

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.inputTextPass) , Toast.LENGTH_SHORT).show();

        } else {

            // Uses the same normalisation LoadActivity applies to saved credentials. "+1" and
            // "0555" give the username "1555", and the stored parts rebuild the same value later.
            if (phone.substring(0, 1).equals("0")) {
                phone = phone.substring(1, phone.length());
            }

            if (countryCode.substring(0, 1).equals("+")) {
                countryCode = countryCode.substring(1, countryCode.length());
            }

            loadingDialog.show();

            // The Md5Hasher.md5 result, not the typed text, is what gets sent and later saved.
            // LoadActivity resends it exactly as stored.
            pass = Md5Hasher.md5(pass);

            HashMap params = new HashMap<>();
            params.put("username", countryCode + phone);
            params.put("password", pass);

            // Final copies so the anonymous callback can read the normalised values.
            final String finalPhone = phone;
            final String finalCountryCode = countryCode;
            final String finalPass = pass;

            AccountApi.login(getApplicationContext(), params, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {

                    loadingDialog.dismiss();


                    System.out.println("Login Success");
                    System.out.println("Login user: " + response.getJsonObject().toString());

                    user = Parse.getInstance().responseLogin(getApplicationContext(),response);

                    if (user != null) {

                        PreferenceStore.setUser(getApplicationContext(), user);

                        // Status 0 opens activation with the code and username. This screen is not
                        // finished, and the spinner is dismissed again 200 ms later.
                        if (user.getStatus() == 0) {
                            System.out.println("STATUS: "+user.getStatus());
                            final Intent intent = new Intent(LoginActivity.this, ActiveNewAccount.class);
                            intent.putExtra("activeCode", user.getCodeActive());
                            intent.putExtra("username", user.getCountryCode() + user.getPhoneNumber());
                            startActivity(intent);
                            hideLoadingDelayed();

                        } else {

                            // The logged-in flag is set before saveSession, so LoadActivity takes
                            // the saved-login path on the next launch.
                            PreferenceStore.setLoggedIn(getApplicationContext(), true);

                            System.out.println("Pass Login");
                            loadAlarms(user.getId());
                            loadSosNumbers(user.getId());
                            saveSession(user,finalPhone, finalPass, finalCountryCode);
                        }

                    } else {
                        System.out.println("User Null");
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.loginParamNotFound),Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(ApiResponse response) {

                    loadingDialog.dismiss();

                    System.out.println("error Login: " + response);
                    System.out.println("error Login: " + (response != null ? response.getStatusCode() : null));

                    // Default message. Status codes other than the four checked below keep it.
                    String msgNotify = getResources().getString(R.string.loginFailed);

                    if( response == null || response.getStatusCode() == null ) {

                        Toast.makeText(getApplicationContext(), msgNotify,Toast.LENGTH_LONG).show();

                    } else{

                        // The status code is compared as a string. Each match replaces the
                        // message, and at most one can match.
                        if( response.getStatusCode().equals("400")){
                            msgNotify = getResources().getString(R.string.loginFailed);
                        }
                        if( response.getStatusCode().equals("401")){
                            msgNotify = getResources().getString(R.string.accountNotActive);
                        }
                        if( response.getStatusCode().equals("403")){
                            msgNotify = getResources().getString(R.string.accountBlock);
                        }
                        if( response.getStatusCode().equals("404")){
                            msgNotify = getResources().getString(R.string.loginParamNotFound);
                        }

                        Toast.makeText(getApplicationContext(), msgNotify,Toast.LENGTH_LONG).show();

                    }

                }
            });

        }

    }


    /**
     * Opens password recovery and finishes this screen.
     */
    public void pressLostPass(View view) {
        startActivity(new Intent(getApplicationContext(), LostPassActivity.class));
        finish();
    }

    /**
     * Opens registration and finishes this screen.
     */
    public void pressRegister(View view) {
        startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
        finish();
    }
}

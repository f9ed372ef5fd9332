/*
 * Decides where the app goes at launch. onCreate calls checkInternet. With a connection,
 * checkVersion compares the server's latest version with the installed one and may offer an update
 * before routeNext runs. routeNext sends a first run to the intro, a saved login through an
 * automatic sign-in, and anyone else to the login screen. The automatic sign-in stores the user,
 * starts background fetches of SOS numbers and alarms, and then either opens account activation or
 * checks the license and car list to choose MainActivity's extras. Each screen opened here
 * finishes this activity.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.lanvelix.iot.ccs.core.model.User;
import com.lanvelix.iot.ccs.core.model.Version;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.AlarmApi;
import unnamed.ApiResponse;
import unnamed.CarApi;
import unnamed.JsonParser;
import unnamed.LicenseApi;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;
import unnamed.ShortConstants;
import unnamed.SosApi;
import unnamed.VersionApi;

public class LoadActivity extends CommonActivity {

    /**
     * Created in onCreate before any request is sent, so it is ready when checkLicense's callback
     * parses the license.
     */
    private JsonParser jsonMapper;
    /**
     * Set only by the saved-login success callback. checkLicense and openActiveAccount read it, so
     * they must run after that callback.
     */
    private User user;
    /**
     * Held as a field so the button listeners built in showUpdateDialog can dismiss it.
     */
    private Dialog dialog;



    /**
     * Fetches the user's basic alarm list and stores it through PreferenceStore. A failure, or a
     * response without a JSON object, stores nothing. Nothing waits on this call, so navigation
     * can go ahead before it returns.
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
     * Starts the chosen screen and finishes this one, so pressing back there does not return to
     * the loading screen.
     */
    private void launchIntent(Intent intent){

        startActivity(intent);
        finish();


    }

    /**
     * Fetches the SOS number list in the same fire-and-forget way as loadAlarms. It stores the
     * list only when the response carries a JSON object.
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


    private void checkInternet() {

        // The dialog cannot be dismissed without pressing OK, and OK still calls routeNext, so
        // only the version check is skipped. With a network, routeNext runs later from
        // checkVersion's callbacks.
        if (!isNetworkConnected()) {

            new AlertDialog.Builder(this)
                    .setTitle("Internet")
                    .setMessage(getResources().getString(R.string.checkInternet))
                    .setCancelable(false)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {

                            routeNext();

                        }
                    })
                    .show();
        } else {
           checkVersion();
        }

    }

    private void  routeNext(){
        // The first-run flag is cleared before the intro opens. The next launch therefore skips
        // the intro unless the flag is set to true again, as the login screen's back actions do.
        if (PreferenceStore.isFirstRun(getApplicationContext())) {
            PreferenceStore.setFirstRun(getApplicationContext(), false);
            openIntro();
        } else {

            if (PreferenceStore.isLoggedIn(getApplicationContext())) {
                loginSaved();
            } else {
               openLogin();
            }

        }
    }

    /**
     * Signs in with the stored credentials. The stored password is the value LoginActivity already
     * passed through Md5Hasher.md5, so it is sent as stored, with no second call to Md5Hasher. If
     * any stored value is null or empty, no request is made and no screen is opened.
     */
    private void loginSaved() {

        String phone = PreferenceStore.getPhoneNumber(getApplicationContext());
        String countryCode = PreferenceStore.getCountryCode(getApplicationContext());
        String pass = PreferenceStore.getPassword(getApplicationContext());

        if ( phone != null && pass != null && countryCode!= null) {

            if ( phone.isEmpty() || pass.isEmpty() || countryCode.isEmpty()) {


            } else {

                // Builds a single username: a leading "0" is dropped from the phone and a leading
                // "+" from the country code. For example, "+1" and "0555" give "1555".
                if (phone.substring(0, 1).equals("0")) {
                    phone = phone.substring(1, phone.length());
                }

                if (countryCode.substring(0, 1).equals("+")) {
                    countryCode = countryCode.substring(1, countryCode.length());
                }


                HashMap params = new HashMap<>();
                params.put("username", countryCode + phone);
                params.put("password", pass);

                // Stripping can empty the phone. A stored phone of "0" becomes "", which leads to
                // the login screen instead of a request.
                if (!phone.isEmpty() && !pass.isEmpty()) {

                    AccountApi.login(this, params, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            user = Parse.getInstance().responseLogin(getApplicationContext(), response);
                            PreferenceStore.setUser(getApplicationContext(), user);
                            // Both fetches run in the background and are not awaited. They start
                            // even when the account turns out to be inactive.
                            loadSosNumbers(user.getId());
                            loadAlarms(user.getId());

                            // Status 0 goes to activation with the activation code and the
                            // username. This happens before the logged-in flag is set and without
                            // a license check.
                            if (user.getStatus() == 0) {
                                openActiveAccount();
                                return;
                            }

                            PreferenceStore.setLoggedIn(getApplicationContext(), true);
                            checkLicense();

                        }

                        @Override
                        public void onFailure(ApiResponse response) {
                            // A rejected saved login calls clearLogin and then falls back to
                            // manual login.
                            PreferenceStore.clearLogin(getApplicationContext());
                            openLogin();
                        }
                    });

                } else {
                    openLogin();
                }

            }

        }


    }


    /**
     * Chooses MainActivity's extras from the license. Type 1 with status ONE fetches the car list
     * and adds "device"=true when there are no cars or no car data. Type 1 with any other status
     * adds "license"=true. Any other type, or a response with no JSON object, opens MainActivity
     * with no extra.
     */
    private void checkLicense(){

        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        LicenseApi.checkUserLicense(String.valueOf(user.getId()), getApplicationContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                JSONObject json_str = response.getJsonObject();

                if (json_str == null) {
                    launchIntent(intent);
                    return;
                }

                // Uses the mapper created in onCreate to turn the response text into a
                // PacketLisence.
                PacketLisence model = jsonMapper.fromJson(json_str.toString(), PacketLisence.class);

                if(model.getLicenseType().shortValue() == 1) {

                    if(model.getLicenseStatus() == ShortConstants.ONE) {

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("accountId", user.getId());

                        CarApi.getCarList(getApplicationContext(), params, null, new ResponseCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {

                                if(response.getJsonObject() != null){
                                    List listCar = Parse.getInstance().carList(response);

                                    System.out.println("check device : "+listCar.size());

                                    // An empty car list and a missing JSON object are treated the
                                    // same way: both set "device"=true.
                                    if(listCar.size() == 0) {

                                        intent.putExtra("device", true);

                                        launchIntent(intent);

                                    } else{
                                        launchIntent(intent);
                                    }
                                } else{
                                    intent.putExtra("device", true);
                                    launchIntent(intent);
                                }

                            }

                            @Override
                            public void onFailure(ApiResponse response) {
                                // A failed car request still opens MainActivity, without the
                                // "device" extra.
                                launchIntent(intent);
                            }
                        });

                    } else{
                        intent.putExtra("license", true);

                        launchIntent(intent);
                    }

                } else {
                    launchIntent(intent);
                }

            }

            @Override
            public void onFailure(ApiResponse response) {

                // A failure with no response or no status code opens MainActivity with no extra.
                // Only "404" adds "license"=true; any other code opens no screen.
                if (response == null || response.getStatusCode() == null){
                    launchIntent(intent);
                    return;
                }

                if(response.getStatusCode().equals("404")) {
                    intent.putExtra("license", true);

                    launchIntent(intent);

                }

            }
        });


    }


    /**
     * Fetches the latest published version. A failed request, a missing body or an exception
     * during the comparison all continue to routeNext, so version checking never blocks launch.
     */
    private void checkVersion() {

        VersionApi.getLatestVersion(getApplicationContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                JSONObject obj = response.getJsonObject();

                if(obj!= null) {

                    Version version = new JsonParser().fromJson(obj.toString(), Version.class);

                    String versionName = null;
                    try {

                        versionName = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionName;


                        // This is an exact string comparison. Any difference shows the update
                        // dialog, whether the server reports "1.3" against an installed "1.2.5" or
                        // a value older than the installed one.
                        if (!version.getVersion().equals(versionName)) {
                            showUpdateDialog();
                        } else{
                            routeNext();
                        }

                    } catch (Exception e){
                        // Catches a failed package lookup and also a null version from the server,
                        // since both happen inside the try.
                        routeNext();
                    }
                    

                } else {
                    routeNext();
                }

            }

            @Override
            public void onFailure(ApiResponse response) {
                routeNext();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load);
        // Must be assigned before checkInternet, because its callbacks can lead to checkLicense,
        // which uses this mapper.
        jsonMapper = new JsonParser();

        initLocaleAndCrashHandler();

        // Everything after this point happens in request callbacks or dialog buttons, so onCreate
        // returns before any navigation.
        checkInternet();

      }

    private void openIntro() {
        Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
        startActivity(intent);
        finish();
    }

    private void openLogin() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void openActiveAccount() {

        Intent intent = new Intent(getApplicationContext(), ActiveNewAccount.class);
        intent.putExtra("activeCode", user.getCodeActive());
        intent.putExtra("username", user.getCountryCode() + user.getPhoneNumber());
        startActivity(intent);
        finish();
    }

    /**
     * Shows a titleless, non-cancellable confirm dialog with a transparent window background. "No"
     * dismisses it and continues routing. "Yes" opens the store listing and finishes this activity
     * without routing.
     */
    private void showUpdateDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView confirmText = dialog.findViewById(R.id.textConfirm);
        confirmText.setText(getResources().getString(R.string.confirmUpdateApp));

        Button btnCancelOption = dialog.findViewById(R.id.btnConfirmNo);
        btnCancelOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                routeNext();

            }
        });


        Button btnOkOption = dialog.findViewById(R.id.btnConfirmYes);
        btnOkOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

                // Finishing here ends the launch flow: neither the intro, the login nor the main
                // screen is opened.
                finish();

            }

        });

        dialog.show();
    }

}

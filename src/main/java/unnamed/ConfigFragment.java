/*
 * Builds a settings screen that edits two groups of values. One group is four vehicle alarms
 * (speed, RPM, fuel, voltage), each with a threshold and an on/off box, plus four SOS phone
 * numbers, each with a country picker; these are read from and written to the server through
 * AlarmApi and SosApi. The other group is local preferences (language, a fix parameter, two
 * sleep-mode switches, a GPS prompt switch), kept in PreferenceStore. onCreateView builds the
 * tabs, binds views, starts both server loads, fills the local settings and then attaches
 * listeners. Alarm and SOS edits go through one shared dialog and one shared loading dialog. After
 * a successful save, the server's answer or the sent values are copied into PreferenceStore, so
 * later change checks compare against what the server last accepted.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ConfigFragment extends BaseFragment {

    /**
     * Returned by saveSosNumber whenever it sends a request. It starts true and nothing in this
     * class assigns it again.
     */
    boolean changed = true;
    protected View rootView;
    private Switch gpsSwitch;
    private Switch drivingSwitch;
    private Switch normalSwitch;

    /**
     * Sleep-mode flags under the keys "driving" and "normal". loadSettings fills the map, and each
     * switch listener puts its own key and then writes the whole map back, so both flags are
     * always stored together.
     */
    private Map<String, Boolean> modeMap;

    private CheckBox speedCheckBox;
    private CheckBox fuelCheckBox;
    private CheckBox rpmCheckBox;
    private CheckBox voltageCheckBox;

    private TextView termView;

    private EditText emergencyPhoneEdit;
    private CountryCodePicker emergencyCountryPicker;

    private EditText policePhoneEdit;
    private CountryCodePicker policeCountryPicker;

    private EditText hospitalPhoneEdit;
    private CountryCodePicker hospitalCountryPicker;

    private EditText cskhPhoneEdit;
    private CountryCodePicker cskhCountryPicker;

    private Spinner languageSpinner;

    private EditText speedEdit;
    private EditText fuelEdit;
    private EditText rpmEdit;
    private EditText voltageEdit;
    private EditText fixParamEdit;

    /**
     * A single dialog reused by the alarm editor and the SOS editor. Each show sets its title,
     * text and both button listeners again, replacing whatever the previous editor left on them.
     */
    private Dialog editDialog;
    private InputMethodManager inputMethodManager;

    private TabHost tabHost;

    private JsonParser jsonParser;
    private LoadingDialog loadingDialog;
    private String userId;


    /**
     * Null until loadSosNumbers receives an entry with the matching phoneType. While one is null,
     * showSosEditDialog shows an error toast instead of the editor.
     */
    private SOSNumber sosEmergency;
    private SOSNumber sosPolice;
    private SOSNumber sosHospital;
    private SOSNumber sosCare;

    /**
     * Server ids of the four SOS entries, sent as "id" by saveSosNumber. They stay 0 until
     * loadSosNumbers fills them.
     */
    private int sosEmergencyId;
    private int sosPoliceId;
    private int sosHospitalId;
    private int sosCareId;

    /**
     * Must run before either editor opens, because both look up the title, text field and buttons
     * inside editDialog. Because it is not cancelable, only the two buttons can close it.
     */
    private void initDialog() {
        editDialog = new Dialog(getContext());
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_input);
        editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        editDialog.setCancelable(false);
    }

    /**
     * Skips the call when the activity has no navigation view.
     */
    private void checkNavItem(NavigationView navView, int itemId) {
        if (navView != null) navView.setCheckedItem(itemId);
    }

    /**
     * The type codes are 1 speed, 2 RPM, 3 fuel and 4 voltage, the same codes saveAlarm sends to
     * the server. Any other code leaves the title empty.
     */
    private void showAlarmEditDialog(final EditText targetEdit, AlarmBasic alarmBasic, final int type) {

        String titleStr = "";

        switch (type) {
            case 1:
                titleStr = getResources().getString(R.string.alarmSpeed);
                break;
            case 2:
                titleStr = getResources().getString(R.string.alarmRPM);
                break;
            case 3:
                titleStr = getResources().getString(R.string.alarmFuel);
                break;
            case 4:
                titleStr = getResources().getString(R.string.alarmVoltage);
                break;
        }

        TextView textTitle = editDialog.findViewById(R.id.title);
        textTitle.setText(titleStr);

        final EditText confirmEdit = editDialog.findViewById(R.id.textConfirm);
        // Restricts the keyboard to digits, since the value becomes the alarm threshold.
        confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        confirmEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type at once. Each button hides it again
        // before closing the dialog.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Pre-fills the value stored after the last successful save, not the current text of
        // targetEdit.
        confirmEdit.setText(alarmBasic.getValue());
        // Places the caret after the pre-filled text so typing appends to it.
        confirmEdit.setSelection(confirmEdit.getText().length());

        Button btnNo = editDialog.findViewById(R.id.btnConfirmNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(confirmEdit.getWindowToken(), 0);
                editDialog.dismiss();
            }
        });

        Button btnYes = editDialog.findViewById(R.id.btnConfirmYes);
        // The dialog closes and the request starts before the server answers. targetEdit shows the
        // typed text at once, even if the save later fails. Empty text is still shown as empty,
        // although saveAlarm sends it as "0".
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(confirmEdit.getWindowToken(), 0);
                editDialog.dismiss();
                saveAlarm(confirmEdit.getText().toString(), type);
                targetEdit.setText(confirmEdit.getText().toString());
            }
        });

        editDialog.show();
    }

    /**
     * The type codes are 1 emergency (callFire title), 2 police, 3 hospital and 4 care, matching
     * the phoneType values used by loadSosNumbers and saveSosNumber.
     */
    private void showSosEditDialog(final CountryCodePicker countryPicker,
                                   final EditText targetEdit, final int type) {

        System.out.println("TYPE SOS: " + type);


        String titleStr = "";
        SOSNumber sosNumber = null;

        switch (type) {
            case 1:
                titleStr = getResources().getString(R.string.callFire);
                sosNumber = sosEmergency;
                break;
            case 2:
                titleStr = getResources().getString(R.string.callPolice);
                sosNumber = sosPolice;
                break;
            case 3:
                titleStr = getResources().getString(R.string.callHospital);
                sosNumber = sosHospital;
                break;
            case 4:
                titleStr = getResources().getString(R.string.callSOS);
                sosNumber = sosCare;
                break;
        }
        // sosNumber is null when the list has not arrived yet, failed to load, or had no entry for
        // this type.
        if (sosNumber == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.loadSOSErr), Toast.LENGTH_SHORT).show();
        } else {
            System.out.println("SOS Detail: " + sosNumber.getId());

            TextView textTitle = editDialog.findViewById(R.id.title);
            textTitle.setText(titleStr);

            final EditText confirmEdit = editDialog.findViewById(R.id.textConfirm);
            confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmEdit.requestFocus();
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            // Pre-fills the number as the server last returned it, or as updated by a successful
            // saveSosNumber.
            confirmEdit.setText(sosNumber.getPhoneNumber());
            confirmEdit.setSelection(confirmEdit.getText().length());

            Button btnNo = editDialog.findViewById(R.id.btnConfirmNo);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(confirmEdit.getWindowToken(), 0);
                    editDialog.dismiss();
                }
            });

            Button btnYes = editDialog.findViewById(R.id.btnConfirmYes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(confirmEdit.getWindowToken(), 0);

                    // Sends the picker's code with its plus sign and the raw typed text.
                    // targetEdit changes only when saveSosNumber reports that a request was sent.
                    // If the number is unchanged, nothing is sent and the field is left as it was.
                    // The dialog closes in both cases.
                    if (saveSosNumber(countryPicker.getSelectedCountryCodeWithPlus(), confirmEdit.getText().toString(),
                            type)) {
                        targetEdit.setText(confirmEdit.getText().toString());

                    }
                    editDialog.dismiss();
                }
            });

            editDialog.show();
        }
    }

    /**
     * Waits 1000 ms on a Handler bound to the calling thread's looper, then sets the toolbar
     * title, applies the optional arguments and adds the fragment. The nav_account item is checked
     * for every fragment opened this way, including the home fragment opened from onResume.
     */
    private void openFragmentDelayed(final BaseFragment fragment, final String title,
                                     final Bundle bundle) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
                Toolbar toolBar = getActivity().findViewById(R.id.toolbar);
                TextView toolbarTitle = toolBar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(title);
                if (bundle != null) fragment.setArguments(bundle);
                checkNavItem(navigationView, R.id.nav_account);
                FragmentHelper.addFragment(getFragmentManager(), fragment);
            }
        }, 1000);
    }

    /**
     * Looks up the stored AlarmBasic for the type to get its server id and reads the on/off state
     * from the matching checkbox. Example: type 1 with speedCheckBox checked and text "120" sends
     * id = stored speed id, type 1, status 1, value "120" and the userId.
     */
    private void saveAlarm(String value, int type) {
        int status = 0;
        // Empty text is sent as the threshold "0".
        if (value.equals(null) || value.equals("")) {
            value = "0";
        }
        System.out.println("Config value: " + value);
        AlarmBasic alarmBasic = null;
        switch (type) {
            case 1:
                alarmBasic = PreferenceStore.getSpeedAlarm(getContext());
                status = speedCheckBox.isChecked() ? 1 : 0;
                break;
            case 2:
                alarmBasic = PreferenceStore.getRpmAlarm(getContext());
                status = rpmCheckBox.isChecked() ? 1 : 0;
                break;
            case 3:
                alarmBasic = PreferenceStore.getFuelAlarm(getContext());
                status = fuelCheckBox.isChecked() ? 1 : 0;
                break;
            case 4:
                alarmBasic = PreferenceStore.getVoltageAlarm(getContext());
                status = voltageCheckBox.isChecked() ? 1 : 0;
                break;
        }
        // Both callbacks dismiss the loading dialog, so it does not stay on screen after either
        // outcome.
        loadingDialog.show();
        Map<String, Object> map = new HashMap<>();
        map.put("id", alarmBasic.getId());
        map.put("type", type);
        map.put("status", status);
        map.put("value", value);
        map.put("userId", userId);
        JSONObject jsonObject = new JSONObject(map);
        AlarmApi.updateAlarmBasic(getContext(), null, jsonObject, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                Toast.makeText(rootView.getContext(), getResources().getString(R.string.updateSS), Toast.LENGTH_SHORT).show();
                // The response is parsed and stored as the new alarm for its type, so the checkbox
                // listeners compare against the server's status from then on. A null response only
                // shows the toast and leaves the stored alarm unchanged.
                if (response != null) {
                    AlarmBasic result = jsonParser.fromJson(response.getJsonObject().toString(), AlarmBasic.class);
                    switch (type) {
                        case 1:
                            PreferenceStore.setSpeedAlarm(getContext(), result);
                            break;
                        case 2:
                            PreferenceStore.setRpmAlarm(getContext(), result);
                            break;
                        case 3:
                            PreferenceStore.setFuelAlarm(getContext(), result);
                            break;
                        case 4:
                            PreferenceStore.setVoltageAlarm(getContext(), result);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(rootView.getContext(), getResources().getString(R.string.updateErr), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
    }


    /**
     * Pushes one SOS number to the server when it differs from the stored one. On success, both
     * the store and the in-memory SOSNumber, when one was loaded, get the stripped code and number.
     */
    private boolean saveSosNumber(final String countryCode, final String sosNumber, final int phoneType) {

        // result stays false when the stored number already matches, so no request is sent and
        // callers leave their fields alone.
        boolean result = false;

        String oldData = "";
        int sosId = 0;

        switch (phoneType) {
            case 1:
                oldData = PreferenceStore.getSosEmergency(getContext());
                sosId = sosEmergencyId;
                break;
            case 2:
                oldData = PreferenceStore.getSosPolice(getContext());
                sosId = sosPoliceId;
                break;
            case 3:
                oldData = PreferenceStore.getSosHelp(getContext());
                sosId = sosHospitalId;
                break;
            case 4:
                oldData = PreferenceStore.getSosCare(getContext());
                sosId = sosCareId;
                break;
        }

        // The stored value is compared with its plus sign added back. Example: stored
        // "84912345678" against picker "+84" and text "912345678" gives "+84912345678" on both
        // sides, so nothing is sent. Typing "0912345678" makes them differ.
        if (!("+" + oldData).equals(countryCode + sosNumber)) {

            System.out.println("Old: +" + oldData);
            System.out.println("New: " + countryCode + sosNumber);

            String _sosNumber = sosNumber;
            String _countryCode = countryCode;

            // Removes one leading zero from the number, e.g. "0912345678" becomes "912345678". A
            // second zero would be kept.
            if (_sosNumber != null) {
                if (_sosNumber.length() > 0) {
                    if (_sosNumber.substring(0, 1).equals("0")) {
                        _sosNumber = _sosNumber.substring(1, _sosNumber.length());
                    }
                }
            }

            // Removes the plus from the country code, e.g. "+84" becomes "84", since the server
            // and the store take the code without it.
            if (_countryCode.length() > 0) {
                if (_countryCode.substring(0, 1).equals("+")) {
                    _countryCode = _countryCode.substring(1, _countryCode.length());
                }
            }

            loadingDialog.show();
            Map<String, Object> map = new HashMap<>();
            map.put("id", sosId);
            map.put("userId", userId);
            map.put("phoneType", phoneType);
            map.put("phoneNumber", _sosNumber);
            map.put("countryCode", _countryCode);

            JSONObject jsonObject = new JSONObject(map);

            // Final copies let the callback store exactly the stripped values that were sent.
            final String finalCountryCode = _countryCode;
            final String finalSosNumber = _sosNumber;
            SosApi.updateSosNumber(getContext(), null, jsonObject, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    loadingDialog.dismiss();
                    Toast.makeText(rootView.getContext(), getResources().getString(R.string.updateSS), Toast.LENGTH_SHORT).show();
                    // Writes the sent values to the store and to the loaded SOSNumber, so the next
                    // comparison and the next editor pre-fill see the new number without reloading
                    // the list.
                    switch (phoneType) {
                        case 1:
                            PreferenceStore.setSosEmergency(getContext(), finalCountryCode, finalSosNumber);
                            if (sosEmergency != null) {
                                sosEmergency.setPhoneNumber(finalSosNumber);
                                sosEmergency.setCountryCode(finalCountryCode);
                            }
                            break;
                        case 2:
                            PreferenceStore.setSosPolice(getContext(), finalCountryCode, finalSosNumber);
                            if (sosPolice != null) {
                                sosPolice.setPhoneNumber(finalSosNumber);
                                sosPolice.setCountryCode(finalCountryCode);
                            }
                            break;
                        case 3:
                            PreferenceStore.setSosHelp(getContext(), finalCountryCode, finalSosNumber);
                            if (sosHospital != null) {
                                sosHospital.setPhoneNumber(finalSosNumber);
                                sosHospital.setCountryCode(finalCountryCode);
                            }
                            break;
                        case 4:
                            PreferenceStore.setSosCare(getContext(), finalCountryCode, finalSosNumber);
                            if (sosCare != null) {
                                sosCare.setPhoneNumber(finalSosNumber);
                                sosCare.setCountryCode(finalCountryCode);
                            }
                            break;
                    }
                }

                @Override
                public void onFailure(ApiResponse response) {
                    loadingDialog.dismiss();
                    Toast.makeText(rootView.getContext(), getResources().getString(R.string.updateErr), Toast.LENGTH_SHORT).show();
                }
            });

            // The method returns as soon as the request is queued, before the server answers. A
            // true result therefore means a request was sent, not that it succeeded.
            result = changed;
        }
        return result;
    }

    /**
     * Runs in onCreateView before the switch listeners are attached, so these setChecked calls
     * restore the stored state without writing it back or changing the keep-screen-on flag.
     */
    private void loadSettings() {
        fixParamEdit.setText(PreferenceStore.getFixFaram(getContext()));
        modeMap = PreferenceStore.getSleepMode(getContext());
        drivingSwitch.setChecked(modeMap.get("driving"));
        normalSwitch.setChecked(modeMap.get("normal"));
        gpsSwitch.setChecked(PreferenceStore.getAskGps(getContext()));
    }

    /**
     * Uses three AppUtils maps together: labels feed the adapter, display names keyed by the
     * stored language code give the starting position, and languageNames maps a chosen label back
     * to its language code.
     */
    private void setupLanguageSpinner() {

        final HashMap<String, String> languageNames = AppUtils.getLanguageNames();

        ArrayAdapter languageAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, AppUtils.getLanguageLabels());
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // getPosition returns -1 when the stored code has no display name in the adapter's labels.
        int pos = languageAdapter.getPosition(AppUtils.getLanguageDisplayNames().get(PreferenceStore.getLanguage(getContext())));
        languageSpinner.setSelection(pos);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Configuration config = getResources().getConfiguration();
                String key = languageNames.get(parent.getItemAtPosition(position).toString());

                // Returns early when the chosen language is already stored. This also covers the
                // selection callback the spinner delivers for its initial position, so opening the
                // screen does not restart the app.
                if (PreferenceStore.getLanguage(getContext()).equals(key)) return;

                // On API levels below 17 the selection is ignored, and neither the locale nor the
                // stored language changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(new Locale(key));
                    getResources().updateConfiguration(config, null);
                    PreferenceStore.setLanguage(getContext(), key);
                    Toast.makeText(getContext(), R.string.MsgChangeLanguage, Toast.LENGTH_SHORT).show();
                    // Starts MainActivity again so its screens are rebuilt with the new locale.
                    startActivity(new Intent(getContext(), MainActivity.class));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Each entry in the list fills the id, text field, country picker and SOSNumber for its
     * phoneType. A later entry with the same type replaces an earlier one, and types other than 1
     * to 4 are skipped. The country code is parsed as an integer for the picker, e.g. "84".
     */
    private void loadSosNumbers() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        SosApi.getSosNumberList(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getJsonObject() != null) {
                    List<SOSNumber> listNumbersSos = Parse.getInstance().sosNumberList(response);
                    for (SOSNumber ns : listNumbersSos) {
                        switch (ns.getPhoneType()) {
                            case 1:
                                sosEmergencyId = ns.getId();
                                emergencyPhoneEdit.setText(ns.getPhoneNumber());
                                emergencyCountryPicker.setCountryForPhoneCode(Integer.valueOf(ns.getCountryCode()));
                                sosEmergency = ns;
                                break;
                            case 2:
                                sosPoliceId = ns.getId();
                                policePhoneEdit.setText(ns.getPhoneNumber());
                                policeCountryPicker.setCountryForPhoneCode(Integer.valueOf(ns.getCountryCode()));
                                sosPolice = ns;
                                break;
                            case 3:
                                sosHospitalId = ns.getId();
                                hospitalPhoneEdit.setText(ns.getPhoneNumber());
                                hospitalCountryPicker.setCountryForPhoneCode(Integer.valueOf(ns.getCountryCode()));
                                sosHospital = ns;
                                break;
                            case 4:
                                sosCareId = ns.getId();
                                cskhPhoneEdit.setText(ns.getPhoneNumber());
                                cskhCountryPicker.setCountryForPhoneCode(Integer.valueOf(ns.getCountryCode()));
                                sosCare = ns;
                                break;
                        }
                    }
                }
                // Set in both callbacks, so the combined loading check can finish whether this
                // load succeeds or fails.
                sosLoaded = true;
                finishLoadIfReady();


            }

            @Override
            public void onFailure(ApiResponse response) {
                sosLoaded = true;
                finishLoadIfReady();
                Toast.makeText(getContext(), getResources().getString(R.string.loadSOSErr), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Completion flags for the two startup loads. finishLoadIfReady dismisses the loading dialog
     * only when both are true.
     */
    boolean sosLoaded = false;
    boolean alarmsLoaded = false;

    private void finishLoadIfReady() {
        if (sosLoaded && alarmsLoaded) dismissLoadingDelayed();
    }

    /**
     * Shows the loading dialog and fills each threshold field and on/off box from the server list,
     * by the same type codes as saveAlarm. The list is not copied into PreferenceStore; stored
     * alarms change only through saveAlarm.
     */
    private void loadAlarmBasics() {
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        AlarmApi.getAlarmBasicList(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Dismisses the dialog directly, whatever state finishLoadIfReady is in.
                loadingDialog.dismiss();
                if (response.getJsonObject() != null) {
                    List<AlarmBasic> list = Parse.getInstance().alarmBasicList(response);
                    for (AlarmBasic ab : list) {
                        int type = ab.getType();
                        int status = ab.getStatus();
                        switch (type) {
                            case 1:
                                speedEdit.setText(ab.getValue());
                                // A status of 1 means on and any other value off. The checkbox
                                // listener is already attached when this callback runs, and it
                                // sends a save only if the new state differs from the stored one.
                                speedCheckBox.setChecked(status == 1);
                                break;
                            case 2:
                                rpmEdit.setText(ab.getValue());
                                rpmCheckBox.setChecked(status == 1);
                                break;
                            case 3:
                                fuelEdit.setText(ab.getValue());
                                fuelCheckBox.setChecked(status == 1);
                                break;
                            case 4:
                                voltageEdit.setText(ab.getValue());
                                voltageCheckBox.setChecked(status == 1);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.loadAlarmBasic), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dismisses the loading dialog 200 ms later on the calling thread's looper.
     */
    private void dismissLoadingDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadingDialog.dismiss();

            }
        }, 200);
    }


    /**
     * Must run before the loads, the settings fill and the listener setup, since all of them use
     * these fields. It also creates jsonParser, which saveAlarm needs to read the server's answer.
     */
    private void bindViews() {

        emergencyCountryPicker = rootView.findViewById(R.id.subError);
        emergencyPhoneEdit = rootView.findViewById(R.id.error);

        policeCountryPicker = rootView.findViewById(R.id.subPolice);
        policePhoneEdit = rootView.findViewById(R.id.police);

        hospitalCountryPicker = rootView.findViewById(R.id.subHospital);
        hospitalPhoneEdit = rootView.findViewById(R.id.hospital);

        cskhCountryPicker = rootView.findViewById(R.id.subCSKH);
        cskhPhoneEdit = rootView.findViewById(R.id.cskh);

        languageSpinner = rootView.findViewById(R.id.spLangguage);

        speedEdit = rootView.findViewById(R.id.alarm_speed);
        fuelEdit = rootView.findViewById(R.id.alarm_fule);
        rpmEdit = rootView.findViewById(R.id.alarm_rpm);
        voltageEdit = rootView.findViewById(R.id.alarm_voltage);

        speedCheckBox = rootView.findViewById(R.id.cbSpeed);
        fuelCheckBox = rootView.findViewById(R.id.cbFuel);
        rpmCheckBox = rootView.findViewById(R.id.cbRPM);
        voltageCheckBox = rootView.findViewById(R.id.cbVoltage);

        fixParamEdit = rootView.findViewById(R.id.fixParam);

        drivingSwitch = rootView.findViewById(R.id.swDriving);
        normalSwitch = rootView.findViewById(R.id.swNormal);
        gpsSwitch = rootView.findViewById(R.id.askGPS);

        termView = rootView.findViewById(R.id.term);

        jsonParser = new JsonParser();
    }

    /**
     * Adds two tabs whose content comes from the tab1 and tab2 views in the layout. Every tab
     * title starts in the normal menu color and the first is then made white. After any tab
     * change, all titles are reset and only the current one gets the content color.
     */
    private void setupTabs() {
        tabHost = rootView.findViewById(R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("t1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getResources().getString(R.string.basic));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("t2");
        spec.setContent(R.id.tab2);
        spec.setIndicator(getResources().getString(R.string.drivingMode));
        tabHost.addTab(spec);

        //Style các tab
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = tabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.mainmenu_text_normal));
        }

        // Starts on the first tab, the one whose title is set white below.
        tabHost.setCurrentTab(0);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    TextView tv = tabHost.getTabWidget().getChildAt(i)
                            .findViewById(android.R.id.title);
                    tv.setTextColor(getResources().getColor(R.color.mainmenu_text_normal));
                }
                TextView tv = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
                        .findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.content));
            }
        });

        final TextView firstTabTitle = tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        firstTabTitle.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read once per view creation. Every request body and query from this screen carries this
        // id.
        userId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_config, container, false);

        // setupTabs does not use the loading dialog or bound fields, so it can run first.
        // loadAlarmBasics must run after the loading dialog exists, because it shows it.
        setupTabs();
        loadingDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
        bindViews();
        loadAlarmBasics();
        loadSosNumbers();
        setupLanguageSpinner();
        loadSettings();

        initDialog();

        // The listener saves only when the new state differs from the stored status. Setting the
        // box to the state it already has in the store, for example when the loaded list arrives,
        // sends nothing. A speed toggle sends the current text of speedEdit with type 1.
        speedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmBasic basic = PreferenceStore.getSpeedAlarm(getContext());
                int status = isChecked ? 1 : 0;
                if (basic.getStatus() != status) {
                    saveAlarm(speedEdit.getText().toString(), 1);
                }
            }
        });

        // Fuel is type 3 in saveAlarm, not 2. The order of the four listeners does not follow the
        // type codes.
        fuelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmBasic basic = PreferenceStore.getFuelAlarm(getContext());
                int status = isChecked ? 1 : 0;
                if (basic.getStatus() != status) {
                    saveAlarm(fuelEdit.getText().toString(), 3);
                }
            }
        });

        // RPM is type 2 in saveAlarm.
        rpmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmBasic basic = PreferenceStore.getRpmAlarm(getContext());
                int status = isChecked ? 1 : 0;
                if (basic.getStatus() != status) {
                    saveAlarm(rpmEdit.getText().toString(), 2);
                }
            }
        });

        // Voltage is type 4 and uses the same change check as the others.
        voltageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmBasic basic = PreferenceStore.getVoltageAlarm(getContext());
                int status = isChecked ? 1 : 0;
                if (basic.getStatus() != status) {
                    saveAlarm(voltageEdit.getText().toString(), 4);
                }
            }
        });

        // Each threshold field is used as a button that opens the shared editor, pre-filled from
        // the stored alarm of the same type.
        speedEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmBasic alarmBasic = PreferenceStore.getSpeedAlarm(getContext());
                showAlarmEditDialog(speedEdit, alarmBasic, 1);

            }
        });
        rpmEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmBasic alarmBasic = PreferenceStore.getRpmAlarm(getContext());
                showAlarmEditDialog(rpmEdit, alarmBasic, 2);
            }
        });
        fuelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmBasic alarmBasic = PreferenceStore.getFuelAlarm(getContext());
                showAlarmEditDialog(fuelEdit, alarmBasic, 3);
            }
        });
        voltageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmBasic alarmBasic = PreferenceStore.getVoltageAlarm(getContext());
                showAlarmEditDialog(voltageEdit, alarmBasic, 4);
            }
        });

        // Changing the country saves at once with the field's current text. saveSosNumber sends
        // nothing if the code and number still match the stored value. The result is not used
        // here.
        emergencyCountryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                saveSosNumber(emergencyCountryPicker.getSelectedCountryCodeWithPlus(), emergencyPhoneEdit.getText().toString(),
                        1);
            }
        });
        // Tapping the number opens the shared editor for type 1.
        emergencyPhoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSosEditDialog(emergencyCountryPicker, emergencyPhoneEdit, 1);
            }
        });

        // Works like the emergency picker but with phoneType 2.
        policeCountryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                saveSosNumber(policeCountryPicker.getSelectedCountryCodeWithPlus(), policePhoneEdit.getText().toString(),
                        2);
            }
        });
        policePhoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSosEditDialog(policeCountryPicker, policePhoneEdit, 2);
            }
        });

        hospitalCountryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // When a request was sent, the code with its plus sign and the raw text are
                // written to the store right away. The success callback later replaces them with
                // the stripped values.
                if (saveSosNumber(hospitalCountryPicker.getSelectedCountryCodeWithPlus(), hospitalPhoneEdit.getText().toString(),
                        3)) {

                    PreferenceStore.setSosHelp(getContext(), hospitalCountryPicker.getSelectedCountryCodeWithPlus(),
                            hospitalPhoneEdit.getText().toString());
                }
            }
        });
        // Opens the shared editor for the hospital number, type 3.
        hospitalPhoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSosEditDialog(hospitalCountryPicker, hospitalPhoneEdit, 3);
            }
        });

        cskhCountryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Works like the hospital picker with phoneType 4, including the immediate store
                // write.
                if (saveSosNumber(cskhCountryPicker.getSelectedCountryCodeWithPlus(), cskhPhoneEdit.getText().toString(),
                        4)) {
                    PreferenceStore.setSosCare(getContext(), cskhCountryPicker.getSelectedCountryCodeWithPlus(),
                            cskhPhoneEdit.getText().toString());
                }
            }
        });
        cskhPhoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSosEditDialog(cskhCountryPicker, cskhPhoneEdit, 4);
            }
        });

        // Saved only in PreferenceStore, and only when the field loses focus. An empty field is
        // saved as "1".
        fixParamEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String value = "1";
                    if (!fixParamEdit.getText().toString().isEmpty()) {
                        value = fixParamEdit.getText().toString();
                    }
                    System.out.println("value: " + value);
                    PreferenceStore.setFixFaram(getContext(), value);
                }
            }
        });

        // Writes the whole modeMap, which loadSettings loaded, so the "normal" flag is saved along
        // with it.
        drivingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                modeMap.put("driving", isEnabled);
                PreferenceStore.setSleepMode(getContext(), modeMap);
            }
        });

        // Besides storing the flag, this adds or clears the keep-screen-on flag on the activity
        // window at once.
        normalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                modeMap.put("normal", isEnabled);
                if (isEnabled) getActivity().getWindow()
                        .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                PreferenceStore.setSleepMode(getContext(), modeMap);
            }
        });
        // Stored only locally; nothing on this screen reads it back apart from loadSettings.
        gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                PreferenceStore.setAskGps(getContext(), isEnabled);
            }
        });

        // Opens the terms screen after the same 1000 ms delay used for back navigation.
        termView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFragmentDelayed(new RuleLicenseFragment(), getResources().getString(R.string.ruleTitle), null);
            }
        });

        return rootView;
    }

    /**
     * The root view is made focusable in touch mode and given focus so its key listener receives
     * hardware keys. The back key opens HomeFragment only on release, so one press opens it once.
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    openFragmentDelayed(new HomeFragment(), getResources().getString(R.string.home), null);
                }
                // Only the back key is consumed; other keys go on to the activity.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

}

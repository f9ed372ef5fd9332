/*
 * Edits the stored user's profile. populateFields loads the user from preferences into the inputs,
 * and the birthday field opens a date picker that writes dd-MM-yyyy text. saveAccount checks the
 * email, builds a JSON body that mixes edited fields with unchanged values from the stored user,
 * and sends it with AccountApi.updateAccount. On success it saves the changed user and shows
 * AccountFragment. The Back key also returns to the account screen.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EditAccountFragment extends BaseFragment {

    protected View rootView;
    private String userId;

    /**
     * Bound in bindViews; they must be bound before populateFields or saveAccount runs.
     */
    EditText nameInput;
    EditText countryCodeInput;
    EditText phoneInput;
    EditText emailInput;
    EditText birthdayInput;
    RadioGroup sexGroup;
    RadioButton maleButton;
    RadioButton femaleButton;

    /**
     * Loaded once in populateFields; saveAccount changes it before the request result is known,
     * but it is written back to preferences only on success.
     */
    private User user;
    private LoadingDialog progressDialog;
    /**
     * Created after populateFields and used only by the date picker callback, which can run only
     * after onCreateView returns.
     */
    private SimpleDateFormat dateFormat;

    private void saveAccount() {
        // An empty email passes; a non-empty one must pass isValidEmail, otherwise a toast is
        // shown and no request is sent.
        if (!emailInput.getText().toString().isEmpty() && !AppUtils.isValidEmail(emailInput.getText().toString())) {
            Toast.makeText(getContext(), "Định dạng email không đúng", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog = LoadingDialog.create(getContext())
                    .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                    .setCancellable(false);
            progressDialog.show();

            // The checked button's label is looked up in the gender options map to get the sex
            // code; populateFields always checks one of the two buttons.
            int selectedRadioButtonId = sexGroup.getCheckedRadioButtonId();
            RadioButton selectedRadioButton = rootView.findViewById(selectedRadioButtonId);
            String sex = AppUtils.getGenderOptions().get(selectedRadioButton.getText());
            Map<String, Object> accountMap = new HashMap<>();
            accountMap.put("id", userId);
            accountMap.put("name", nameInput.getText().toString());
            accountMap.put("email", emailInput.getText().toString());
            // Phone and country code come from the stored user, not from the inputs, so changes to
            // those two fields are not sent.
            accountMap.put("phoneNumber", user.getPhoneNumber());
            accountMap.put("dayOfBirth", birthdayInput.getText().toString());
            accountMap.put("status", String.valueOf(user.getStatus()));
            accountMap.put("groupType", String.valueOf(user.getGroupType()));
            accountMap.put("countryCode", user.getCountryCode());
            accountMap.put("sex", sex);
            // Province and district are always sent as 0, while status and groupType go as
            // strings.
            accountMap.put("provinceId", 0);
            accountMap.put("districtId", 0);

            user.setName(nameInput.getText().toString());
            user.setEmail(emailInput.getText().toString());
            user.setDayOfBirth(birthdayInput.getText().toString());
            // Integer.valueOf throws unless the map gives a numeric string for the selected label.
            user.setSex(Integer.valueOf(sex));
            final JSONObject body = new JSONObject(accountMap);
            // The body is sent as JSON with null request parameters.
            AccountApi.updateAccount(getContext(), null, body, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse res) {
                    PreferenceStore.setUser(getContext(), user);
                    Toast.makeText(getContext(), getResources().getString(R.string.editSS), Toast.LENGTH_SHORT).show();
                    // The fragment switch is requested before hideProgress, and the dismissal
                    // still runs 200 ms later.
                    openAccountScreen();
                    hideProgress();
                }

                @Override
                public void onFailure(ApiResponse res) {
                    System.out.println("Body edit: " + body.toString());
                    Toast.makeText(getContext(), getResources().getString(R.string.editERR), Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            });
        }
    }

    private void bindViews(View v) {
        nameInput = v.findViewById(R.id.txtUserName);
        countryCodeInput = v.findViewById(R.id.txtUserCountryCode);
        phoneInput = v.findViewById(R.id.txtUserPhone);
        emailInput = v.findViewById(R.id.txtUserEmail);
        birthdayInput = v.findViewById(R.id.txtUserBDay);
        maleButton = v.findViewById(R.id.radioMale);
        femaleButton = v.findViewById(R.id.radioFemale);
        sexGroup = v.findViewById(R.id.radioUserSex);
    }

    private void openAccountScreen() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.account);
        FragmentHelper.addFragment(getFragmentManager(), new AccountFragment());
    }

    private void populateFields() {
        user = PreferenceStore.getUser(getContext());
        // A null name, email or birthday is shown as empty text.
        nameInput.setText(user.getName() != null ? user.getName() : "");
        // Prefixes are added for display only: country code "1" shows "+1", and phone "123456789"
        // shows "0123456789".
        countryCodeInput.setText("+" + user.getCountryCode());
        phoneInput.setText("0" + user.getPhoneNumber());
        emailInput.setText(user.getEmail() != null ? user.getEmail() : "");
        birthdayInput.setText(user.getDayOfBirth() != null ? user.getDayOfBirth() : "");
        // Sex 1 checks male; any other value, including 0, checks female.
        if (user.getSex() == 1) {
            maleButton.setChecked(true);
        } else {
            femaleButton.setChecked(true);
        }
    }

    private void hideProgress() {
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_edit_accout, container, false);
        bindViews(rootView);
        populateFields();
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        Button btnSaveAccount = rootView.findViewById(R.id.btnSaveEditAccount);
        btnSaveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });

        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current date, not on the birthday already entered.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // The picker gives a zero-based month, which is what Calendar.set
                                // expects, so no adjustment is needed.
                                calendar.set(year, month, dayOfMonth);
                                birthdayInput.setText(dateFormat.format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus lets the view receive the Back key; acting on ACTION_UP only and returning true
        // handles one press and stops default Back handling.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    openAccountScreen();
                    return true;
                }
                return false;
            }
        });
    }
}

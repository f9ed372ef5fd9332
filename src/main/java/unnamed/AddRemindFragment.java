/*
 * Form for creating a reminder for the car stored in preferences. Tapping the date and time fields
 * opens pickers that write "dd-MM-yyyy" and "H:mm:00" text into them. Submitting checks that all
 * four fields are filled, in a fixed order. It then posts a JSON body with type 1 and status 1
 * through RemindApi. Success and the Back key both lead to RemindFragment.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * rootView must be inflated before bindViews and setupPickers run, since both read views from it.
 */
public class AddRemindFragment extends BaseFragment {

    private EditText nameInput;
    private EditText dateInput;
    private EditText hoursInput;
    private EditText descriptionInput;
    private Button saveButton;
    private LoadingDialog progressDialog;
    /**
     * Created in setupPickers with Locale.US, so digits are always ASCII regardless of the device
     * language.
     */
    private SimpleDateFormat dateFormat;
    protected View rootView;

    /**
     * Needs bindViews to have run first, because it attaches listeners to dateInput and
     * hoursInput.
     */
    private void setupPickers(){
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date picker opens on today's date each time, not on the date already in the
                // field.
                Calendar mcurrentDate=Calendar.getInstance();
                int mYear;
                int mMonth;
                int mDay;
                mYear=mcurrentDate.get(Calendar.YEAR);
                mMonth=mcurrentDate.get(Calendar.MONTH);
                mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker;
                mDatePicker=new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        Calendar mcurrentDate=Calendar.getInstance();
                        // The month arrives 0-based, as Calendar expects: day 5 with month index 2
                        // is formatted as "05-03-" followed by the year.
                        mcurrentDate.set(selectedyear, selectedmonth, selectedday);

                        dateInput.setText(dateFormat.format(mcurrentDate.getTime()));
                    }
                },mYear, mMonth, mDay);
                mDatePicker.show();
            }
        });

        hoursInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the date picker, this one opens on the current time instead of any earlier
                // choice.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;

                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker pickerTime, int selectedHour, int selectedMinute) {
                        // The hour arrives as 0-23 even though the picker shows AM/PM. The time is
                        // written as "H:mm:00", so 2:05 PM is "14:05:00", the form the due checks parse.
                        hoursInput.setText(String.format(Locale.US, "%d:%02d:00", selectedHour, selectedMinute));
                    }
                }, hour, minute, false);
                mTimePicker.show();

            }
        });
    }

    /**
     * Uses the activity's support fragment manager and always retitles the toolbar first.
     */
    private void navigateTo(BaseFragment fragment, String screenTitle) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(screenTitle);
        FragmentHelper.addFragment(getActivity().getSupportFragmentManager(), fragment);
    }

    private void bindViews() {
        nameInput = rootView.findViewById(R.id.txtName);
        dateInput = rootView.findViewById(R.id.txtDate);
        hoursInput = rootView.findViewById(R.id.txtHours);
        descriptionInput = rootView.findViewById(R.id.txtDescription);
        saveButton = rootView.findViewById(R.id.btnSave);
    }


    /**
     * Only the first empty field is reported, in the order name, date, hours, description; nothing
     * is sent until all are filled. A new progress dialog is built on each valid submit.
     */
    private void pressSubmit() {
        if (nameInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputName), Toast.LENGTH_SHORT).show();
        }
        else if (dateInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputDate), Toast.LENGTH_SHORT).show();
        }
        else if ( hoursInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputHours), Toast.LENGTH_SHORT).show();
        }
        else if (descriptionInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputContent), Toast.LENGTH_SHORT).show();
        }
        else {
            progressDialog = LoadingDialog.create(getContext())
                    .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                    .setCancellable(false);
            progressDialog.show();
            Map<String, Object> createRemindparam = new HashMap<>();
            createRemindparam.put("userId", PreferenceStore.getUserId(getContext()));
            createRemindparam.put("name", nameInput.getText().toString());
            // The type and the status are both fixed at 1 for every reminder created here.
            createRemindparam.put("type", 1);
            // Date and time are joined with one space, giving "dd-MM-yyyy H:mm:ss".
            createRemindparam.put("value", dateInput.getText().toString() + " " + hoursInput.getText().toString());
            createRemindparam.put("description", descriptionInput.getText().toString());
            createRemindparam.put("status", 1);
            // A car must already be stored in preferences, because its id is read here without any
            // check.
            createRemindparam.put("carId", PreferenceStore.getCar(getContext()).getId());
            // Converts the map into a JSON body; the Integer values stay numbers rather than
            // strings.
            JSONObject params = new JSONObject(createRemindparam);
            RemindApi.createRemind(getContext(), null, params, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), getResources().getString(R.string.createRemindSS), Toast.LENGTH_SHORT).show();
                    navigateTo(new RemindFragment(), getResources().getString(R.string.remind));
                }

                @Override
                public void onFailure(ApiResponse response) {
                    // On failure the form is left filled in, so the user can resend without
                    // retyping.
                    Toast.makeText(getContext(), getResources().getString(R.string.createRemindErr), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_add_remind, container, false);
        bindViews();
        setupPickers();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressSubmit();
            }
        });
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The view needs focus to receive key events, so focus is requested here on each resume.
        AddRemindFragment.this.getView().setFocusableInTouchMode(true);
        AddRemindFragment.this.getView().requestFocus();
        AddRemindFragment.this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only a released Back key is consumed, returning to the reminder list; other keys
                // pass through.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    navigateTo(new RemindFragment(), "Công cụ");
                    return true;
                } else
                {
                    return false;
                }
            }
        });
    }
}

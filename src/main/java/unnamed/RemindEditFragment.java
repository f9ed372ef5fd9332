/*
 * Edits or deletes one remind whose id comes in the fragment arguments. loadRemind fetches it and,
 * by its type, shows either a date-and-time group with pickers or a km group. saveRemind checks
 * the visible fields and posts the update. On success it checks on a new thread whether the remind
 * is already due against the last stored car info, posting a local notification if so, while the
 * screen returns to the remind list. The remind and remindType fields that loadRemind sets decide
 * which fields saveRemind checks and sends, and a save is refused until a remind has loaded.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.CarInfo;
import com.lanvelix.iot.ccs.core.model.Remind;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class RemindEditFragment extends BaseFragment {
    private Button editButton;
    private Button deleteButton;
    private EditText nameInput;
    private EditText dateInput;
    private EditText hoursInput;
    private EditText descriptionInput;
    private EditText kmInput;
    /**
     * Delete confirmation dialog, kept in a field so its button listeners can dismiss it.
     */
    private Dialog dialog;
    private LoadingDialog progressHelper;
    /**
     * Read from the remindId argument in onCreateView and sent with the load, update and delete
     * requests.
     */
    private String remindId;
    private LinearLayout kmGroup;
    private LinearLayout timeGroup;
    /**
     * Starts at 2, the km type, and is replaced by the loaded remind's type; 1 means date and
     * time, and any other value is handled as km.
     */
    private int remindType = 2;
    /**
     * Null until loadRemind gets data; saveRemind returns early with a toast while it is null.
     */
    private Remind remind;

    protected View rootView;
    /**
     * Created by setupPickers with the dd-MM-yyyy pattern and used by the date picker callback.
     */
    private SimpleDateFormat dateFormat;

    private void showDeleteDialog() {
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        TextView confirmLabel = dialog.findViewById(R.id.textConfirm);
        // The confirm text reuses the device-delete message string.
        confirmLabel.setText(getResources().getString(R.string.confirmDeleteDevice));

        Button btnNo = dialog.findViewById(R.id.btnConfirmNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });

        Button btnConfirm = dialog.findViewById(R.id.btnConfirmYes);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts, so only deleteRemind's spinner
                // stays on screen.
                dialog.dismiss();
                deleteRemind();
            }

        });
        dialog.show();
    }

    private void showFragmentWithTitle(BaseFragment fragment, String title) {
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        // Uses the activity's support fragment manager; the title is written before the fragment
        // is added.
        FragmentHelper.addFragment(getActivity().getSupportFragmentManager(), fragment);
    }

    private void sendRemindNotification(String name){
        Intent notificationIntent = new Intent(getContext(), MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // makes each call reuse and update the same pending intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(getContext(), 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getContext());
        // setDefaults is called twice and the later call replaces the earlier, so the notification
        // uses only the default lights and sound.
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.notify))
                .setContentText(getResources().getString(R.string.startRemind) + " " + name)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                .setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // nextInt(8999) returns 0 to 8998, so ids fall in 1000 to 9998 and separate reminders
        // usually post separate notifications instead of replacing one another.
        int id = new Random().nextInt(8999) + 1000;
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Expects the date as day, month and year joined by dashes, and the time as hour then minute
     * joined by colons; a short or non-numeric field throws, which loadRemind's catch absorbs.
     */
    private void setupPickers(String date, String time) {

        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // For date fields 07, 11 and a year, day 7 is used and month field 11 becomes calendar
        // month 10.
        String[] dateArr = date.split("-");
        // A time of 14:30:00 splits into 14, 30 and 00; only hour and minute are used, so seconds
        // are dropped.
        String[] timeArr = time.split(":");
        // Calendar months are zero-based
        GregorianCalendar reqDate = new GregorianCalendar(Integer.valueOf(dateArr[2]), Integer.valueOf(dateArr[1]) - 1, Integer.valueOf(dateArr[0]), Integer.valueOf(timeArr[0]), Integer.valueOf(timeArr[1]));

        // Both pickers always open at the loaded value in reqDate, not at the last value picked.
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The current time of day stays in the calendar, but the format
                                // prints only day, month and year, so it does not show.
                                Calendar currentDate = Calendar.getInstance();
                                currentDate.set(year, monthOfYear, dayOfMonth);
                                String dateFormatResult = dateFormat.format(currentDate.getTime());
                                dateInput.setText(dateFormatResult);

                            }
                        }, reqDate.get(Calendar.YEAR), reqDate.get(Calendar.MONTH),
                        reqDate.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();
            }
        });

        hoursInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Calendar c = reqDate;
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                String minutes;
                                if (minute < 10)
                                    minutes = "0" + String.valueOf(minute);
                                else
                                    minutes = String.valueOf(minute);

                                // hourOfDay arrives as 0 to 23 even though the picker was built in
                                // 12-hour mode; minutes are padded to two digits but the hour is
                                // not, and seconds are fixed at 00, so 9 h 5 min gives 9:05:00.
                                hoursInput.setText(hourOfDay + ":" + minutes + ":00");
                            }
                        }, mHour, mMinute, false);
                timePickerDialog.show();
            }
        });
    }

    private void deleteRemind() {
        // The id and account go as request parameters with no JSON body, unlike the update, which
        // sends a body.
        progressHelper.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("remindId", remindId);
        params.put("accountId", PreferenceStore.getUserId(getContext()));

        RemindApi.deleteRemind(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressHelper.dismiss();

                // On success the list screen is put in place first, then the toast shows.
                showFragmentWithTitle(new RemindFragment(), getResources().getString(R.string.remind));
                Toast.makeText(getContext(), getResources().getString(R.string.deleteSS), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                progressHelper.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.deleteERR), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks stop at the first problem, each with its own toast: a loaded remind, then the name,
     * then date and hours for type 1 or km for any other type.
     */
    private void saveRemind() {

        // Without a loaded remind there is nothing to save.
        if (remind == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.loadRemindErr), Toast.LENGTH_SHORT).show();
            return;
        }

        if (nameInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputName), Toast.LENGTH_SHORT).show();
            return;
        }


        if (remindType == 1) {
            if (dateInput.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.inputDate), Toast.LENGTH_SHORT).show();
                return;
            }

            if (hoursInput.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.inputHours), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {

            if (kmInput.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.inputKm), Toast.LENGTH_SHORT).show();
                return;
            }

        }

        String description;

        // An empty description is sent as a single space instead of an empty string.
        if (!descriptionInput.getText().toString().isEmpty()) {
            description = descriptionInput.getText().toString();
        } else {
            description = " ";
        }

        String value;

        // Type 1 sends date and hours joined by one space, the form loadRemind splits apart again;
        // other types send the km text as typed.
        if (remindType == 1) {
            value = dateInput.getText().toString() + " " + hoursInput.getText().toString();
        } else {
            value = kmInput.getText().toString();
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("remindId", remindId);
        // The name sent is the loaded remind's stored name, not the nameInput text, which may hold
        // a localized label.
        params.put("name", remind.getName());
        params.put("value", value);
        // status is always sent as 1.
        params.put("status", 1);
        params.put("description", description);
        params.put("userId", PreferenceStore.getUserId(getContext()));

        final JSONObject body = new JSONObject(params);

        progressHelper.show();

        RemindApi.updateRemind(getContext(), null, body, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressHelper.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.editSS), Toast.LENGTH_SHORT).show();
                // The due check runs on a new thread while the list screen is shown right after;
                // it reads the last stored car info and the input fields.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CarInfo carInfo = PreferenceStore.getLastContent(getContext());
                        // getStatus is the value from the load, not from this save; a status of 0
                        // skips the check.
                        if(remind.getStatus() != 0) {
                            System.out.println("carInfo check remind: " + carInfo);
                            if (carInfo != null) {
                                HashMap<String, String> nameMap = new HashMap<>();
                                nameMap.put("remindInsurance", getResources().getString(R.string.remindInsurance));
                                nameMap.put("remindOil", getResources().getString(R.string.remindOil));
                                nameMap.put("remindMaintenance", getResources().getString(R.string.remindMaintenance));
                                nameMap.put("remindRenew", getResources().getString(R.string.remindRenew));
                                // With a stored total of 15000, a km threshold of 12000 notifies
                                // and one of 20000 does not.
                                if (remindType == 2) {
                                    // No value or "--" means the total km is unknown, so no check
                                    // is made. Otherwise both values are parsed as int, and a total
                                    // at or above the threshold notifies.
                                    if (carInfo.getTotalKm() != null && !carInfo.getTotalKm().equals("--") && Integer.parseInt(carInfo.getTotalKm()) >= Integer.parseInt(kmInput.getText().toString())) {
                                        sendRemindNotification(nameMap.get(remind.getName()));
                                    }
                                } else if (remindType == 1) {
                                    // The pattern matches the saved value with 24-hour hours and
                                    // uses the default locale and time zone; a one-digit hour such
                                    // as 9 still parses.
                                    SimpleDateFormat sdf =
                                            new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                    Date currentDate = new Date();
                                    String timeInput = dateInput.getText().toString() + " " + hoursInput.getText().toString();
                                    try {
                                        Date inputDate = sdf.parse(timeInput);
                                        // A time equal to now or already past notifies; a future
                                        // time does nothing here.
                                        if (inputDate.equals(currentDate) || currentDate.after(inputDate)) {
                                            sendRemindNotification(nameMap.get(remind.getName()));
                                        }

                                    } catch (ParseException e) {
                                        // An unparsable date or time skips the notification; the
                                        // update itself has already succeeded.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }).start();
                // Navigation does not wait for the due-check thread to finish.
                showFragmentWithTitle(new RemindFragment(), getResources().getString(R.string.remind));
            }

            @Override
            public void onFailure(ApiResponse response) {
                System.out.println("Body error: " + body.toString());
                progressHelper.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.editERR), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadRemind() {
        // Maps stored name keys to localized labels. A name not listed here is shown as it is.
        final HashMap<String, String> nameMap = new HashMap<>();
        nameMap.put("remindInsurance", getResources().getString(R.string.remindInsurance));
        nameMap.put("remindOil", getResources().getString(R.string.remindOil));
        nameMap.put("remindMaintenance", getResources().getString(R.string.remindMaintenance));
        nameMap.put("remindRenew", getResources().getString(R.string.remindRenew));

        HashMap<String, Object> params = new HashMap<>();
        params.put("accountId", PreferenceStore.getUserId(getContext()));
        params.put("remindId", remindId);
        progressHelper.show();
        RemindApi.getRemind(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressHelper.dismiss();
                final JSONObject data = response.getJsonObject();
                if (data != null) {
                    JsonParser p = new JsonParser();
                    // The response object is mapped onto Remind with the project's JsonParser; a
                    // success with no data leaves the form empty and remind null, so saving stays
                    // blocked.
                    remind = p.fromJson(data.toString(), Remind.class);
                    remindType = remind.getType();
                   if(remindType == 1)
                   {
                       timeGroup.setVisibility(View.VISIBLE);
                       kmGroup.setVisibility(View.GONE);
                       try {
                           // Only a value with exactly one space fills both fields and sets the
                           // picker listeners; any other value leaves the fields empty and tapping
                           // them opens no picker.
                           String[] arr = remind.getValue().split(" ");
                           if (arr.length == 2) {
                               dateInput.setText(arr[0]);
                               hoursInput.setText(arr[1]);

                               setupPickers(arr[0], arr[1]);
                           }
                       } catch (Exception e)
                       {
                           // A malformed value leaves the time fields as they are
                       }
                   }
                   else
                   {
                       timeGroup.setVisibility(View.GONE);
                       kmGroup.setVisibility(View.VISIBLE);
                       // Any type other than 1 shows the km group and puts the stored value in as
                       // it is.
                       kmInput.setText(remind.getValue());
                   }

                    nameInput.setText(nameMap.containsKey(remind.getName()) ? nameMap.get(remind.getName()) : remind.getName());
                    descriptionInput.setText(remind.getDescription());
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                progressHelper.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.loadRemindErr), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindViews() {
        nameInput = rootView.findViewById(R.id.txtName);
        dateInput = rootView.findViewById(R.id.txtDate);
        hoursInput = rootView.findViewById(R.id.txtHours);
        descriptionInput = rootView.findViewById(R.id.txtDescription);
        kmInput = rootView.findViewById(R.id.txtKm);
        editButton = rootView.findViewById(R.id.btnEdit);
        deleteButton = rootView.findViewById(R.id.btnDelete);
        kmGroup = rootView.findViewById(R.id.groupTypeKm);
        timeGroup = rootView.findViewById(R.id.groupTypeTime);
        // Built here because loadRemind shows it right after bindViews returns.
        progressHelper = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_remind, container, false);
        // The caller must supply arguments holding a remindId string; it is read once, here.
        remindId = getArguments().getString("remindId");
        bindViews();

        // Runs after bindViews because it uses the spinner and the form views.
        loadRemind();
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRemind();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back key returns to the remind list
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:
                            // Back returns to the list without saving; only the key-up is
                            // consumed, so the key-down goes on to default handling.
                            showFragmentWithTitle(new RemindFragment(), getResources().getString(R.string.remind));
                            return true;

                        default:

                            break;
                    }
                }

                return false;
            }
        });
    }
}

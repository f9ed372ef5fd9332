/*
 * Lists the reminders for the stored car, lets the user toggle, edit or add them, and posts a
 * local notification when an enabled reminder is due. On create it reads the car from preferences
 * and, if there is none, asks whether to connect a device; the list starts empty with its adapter
 * already attached. Each onResume clears the list and calls loadReminds, which fetches the
 * reminders for the account and car and rebuilds the adapter on the UI thread. Flipping a switch
 * sends the reminder's new status to the server. When a reminder is enabled successfully,
 * checkRemind posts a notification if a date reminder's time has passed or the last stored mileage
 * has reached a distance reminder's value.
 */
package unnamed;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.CarInfo;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.Remind;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class RemindFragment extends BaseFragment {
    protected View rootView;
    private ListView remindList;
    private Button addButton;
    private LoadingDialog loadingDialog;
    private Car car;
    private List<Remind> reminds;
    private ReminderAdapter adapter;
    /**
     * When true, the next switch change is not sent to the server; the switch listener resets the
     * flag after every change.
     */
    boolean ignoreToggle = false;

    /**
     * Not cancellable, so the user must answer. "No" hides the add button and "Yes" opens the
     * add-device screen.
     */
    private void showConfirmDeviceDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView confirmTv = dialog.findViewById(R.id.textConfirm);
        confirmTv.setText(getResources().getString(R.string.confirmConnectDevice));

        Button dialogButtonNo = dialog.findViewById(R.id.btnConfirmNo);
        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addButton.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });

        Button dialogButtonYes = dialog.findViewById(R.id.btnConfirmYes);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * position indexes the current reminds list, and enabled maps to status 1 or 0 in the request.
     */
    private void updateRemindStatus(int position, boolean enabled) {
        loadingDialog.show();
        final int newStatus;
        if (enabled) {
            newStatus = 1;
        } else {
            newStatus = 0;
        }
        final Remind remind = reminds.get(position);
        HashMap<String, Object> params = new HashMap<>();
        params.put("remindId", remind.getRemindId());
        params.put("accountId", PreferenceStore.getUserId(getContext()));
        params.put("status", newStatus);

        RemindApi.changeStatus(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                // The fragment may have been detached while the request ran, and the toast needs
                // its resources, so the callback stops once the fragment is no longer added.
                if (!isAdded()) return;
                Toast.makeText(getContext(), getResources().getString(R.string.changeStatusSS), Toast.LENGTH_SHORT).show();
                // Only enabling a reminder triggers an immediate due check; disabling it just
                // shows the toast.
                if (newStatus == 1) {
                    checkRemind(remind);
                }

            }

            @Override
            public void onFailure(ApiResponse error) {
                loadingDialog.dismiss();
                if (!isAdded()) return;
                Toast.makeText(getContext(), getResources().getString(R.string.changeStatusERR), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Type 1 reminders hold a "dd-MM-yyyy HH:mm:ss" date and are due at or after that time; a
     * parse failure is printed and skips the check. Type 2 reminders hold a distance and need the
     * stored last car content.
     */
    private void checkRemind(Remind remind) {
        CarInfo lastCarContent = PreferenceStore.getLastContent(getContext());
        if (remind.getType() == 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date currectDate = new Date();
            Date remindDate = null;
            try {
                remindDate = dateFormat.parse(remind.getValue());

                if (remindDate.equals(currectDate) || currectDate.after(remindDate)) {
                    showRemindNotification(remind.getName());
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (lastCarContent != null) {
            // No value or "--" marks a missing mileage reading and skips the check.
            if (remind.getType() == 2 && lastCarContent.getTotalKm() != null && !lastCarContent.getTotalKm().equals("--")) {
                // Both strings must be decimal integers, or parseInt throws. For example, totalKm
                // "15000" against value "12000" gives 15000 >= 12000, so a notification is posted.
                if (Integer.parseInt(lastCarContent.getTotalKm()) >= Integer.parseInt(remind.getValue()))
                    showRemindNotification(remind.getName());
            }
        }

    }

    private void showFragment(BaseFragment fragment, String fragmentTitle, Bundle data) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(fragmentTitle);

        if (data != null) {
            fragment.setArguments(data);
        }
        // Adds the fragment through the activity's support fragment manager rather than this
        // fragment's own manager.
        FragmentHelper.addFragment(getActivity().getSupportFragmentManager(), fragment);

    }

    private void showRemindNotification(String remindName) {
        System.out.println("remind.Push: " + remindName);
        Intent intent = new Intent(getContext(), MainActivity.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, every reminder notification shares one
        // PendingIntent, and each tap opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getContext())
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.notify))
                        .setContentText(getResources().getString(R.string.startRemind) + " " + remindName)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                        .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // nextInt(8999) gives 0 to 8998, so ids fall in 1000 to 9998. Separate reminders therefore
        // usually get separate notifications, though two equal ids would replace each other.
        notificationManager.notify(new Random().nextInt(8999) + 1000, builder.build());
    }

    private void loadReminds() {
        // Without a stored car nothing is requested and the list stays as onResume left it, empty
        // after the clear.
        if (car != null) {
            loadingDialog.show();
            HashMap<String, Object> params = new HashMap<>();
            params.put("accountId", PreferenceStore.getUserId(getContext()));
            params.put("carId", car.getId());

            RemindApi.getReminds(getContext(), params, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    loadingDialog.dismiss();

                    if (response.getJsonObject() != null && isAdded()) {
                        // Maps name keys to localized text; the parser takes this map along with
                        // the response when it builds the list.
                        HashMap<String, String> names = new HashMap<>();
                        names.put("remindInsurance", getResources().getString(R.string.remindInsurance));
                        names.put("remindOil", getResources().getString(R.string.remindOil));
                        names.put("remindMaintenance", getResources().getString(R.string.remindMaintenance));
                        names.put("remindRenew", getResources().getString(R.string.remindRenew));
                        reminds = Parse.getInstance().remindList(response, names);
                        if (reminds != null) {
                            // The adapter is rebuilt on the UI thread because it is attached to
                            // the ListView.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupAdapter();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(ApiResponse error) {
                    // Refreshes the adapter over the list that onResume cleared, so a failed load
                    // shows an empty list.
                    adapter.notifyDataSetChanged();
                    loadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Builds a new adapter over the current reminds list. The click and switch listeners look up
     * reminds by position at event time, so they follow whatever list the field holds then.
     */
    private void setupAdapter() {
        adapter = new ReminderAdapter(getActivity(), reminds);
        adapter.setClickListener(new ReminderAdapter.ClickListener() {
            @Override
            public void onItemClick(int position) {
                Remind remind = reminds.get(position);

                Bundle data = new Bundle();
                // The edit screen receives the reminder id as a string under "remindId".
                data.putString("remindId", String.valueOf(remind.getRemindId()));

                showFragment(new RemindEditFragment(), getResources().getString(R.string.editRemind), data);
            }
        });
        adapter.setSwitchListener(new ReminderAdapter.SwitchListener() {
            @Override
            public void onSwitchChanged(int position, boolean enabled) {

                // The flag suppresses at most one change: it is cleared whether or not the update
                // was skipped.
                if (!ignoreToggle) {
                    updateRemindStatus(position, enabled);
                }
                ignoreToggle = false;
            }
        });
        remindList.setAdapter(adapter);
    }

    private void initViews() {
        // Starts with an empty list so the adapter exists before the first load, because onResume
        // and onFailure call adapter.notifyDataSetChanged.
        reminds = new ArrayList<>();
        remindList = rootView.findViewById(R.id.list);
        remindList.setDivider(null);
        remindList.setDividerHeight(0);
        setupAdapter();

        addButton = rootView.findViewById(R.id.addRemind);

        loadingDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_remind, container, false);

        car = PreferenceStore.getCar(getContext());
        // The confirm dialog is shown, but the view is still built and returned.
        if (car == null) {
            showConfirmDeviceDialog();
        }
        initViews();
        // Set after initViews, because addButton is only bound there.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new AddRemindFragment(), getResources().getString(R.string.addRemind), null);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // reminds is non-null once initViews has run. It is cleared and the adapter refreshed so
        // old rows disappear while loadReminds fetches fresh data.
        if(reminds != null) {
            reminds.clear();
            adapter.notifyDataSetChanged();
        }
        loadReminds();
    }
}

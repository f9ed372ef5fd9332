/*
 * Serves as the main menu screen: each button or icon opens another screen or dialog and writes
 * the toolbar title, and every press vibrates first. On creation it asks for location permission,
 * starts the Bluetooth enable screen, may prompt to turn on GPS and shows ON or OFF from the
 * stored start-service flag. When a device is saved, a background thread registers a receiver for
 * DTC broadcasts, whose first list sets a status label. RunHandleDevice.readDtc is shared with
 * that receiver code: it is cleared before registration, set true as the receiver is registered,
 * and cleared on broadcasts after a list is stored.
 */
package unnamed;

import android.app.Dialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.DrivingActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.DTC;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener{
    private Button goDrivingButton;
    private Button sosButton;
    private ImageView menuInfoIcon;
    private ImageView menuLocationIcon;
    private ImageView menuTripIcon;
    private ImageView menuEngineIcon;
    private ImageView menuElectricIcon;
    private ImageView menuFuelIcon;
    private ImageView menuWarningIcon;
    private TextView totalKmText;
    private TextView statusText;
    /**
     * Go-driving confirm dialog, kept in a field so its button listeners can dismiss it.
     */
    private Dialog dialog;

    /**
     * Null until the first broadcast that carries a payload is parsed; after that the label is
     * never updated again from broadcasts.
     */
    private List<DTC> dtcList;

    /**
     * Set only when a device is saved; onDestroyView unregisters it only when it is non-null.
     */
    private DtcReceiver mMessageReceiver;

    protected View rootView;

    /**
     * The saved device is read and the receiver registered off the UI thread, so registration can
     * finish after onCreateView has returned; with no saved device no receiver is registered and
     * the DTC label is left unchanged.
     */
    private void checkDeviceAndStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (PreferenceStore.getDevice(getContext()) != null) {
                    // Cleared here; registerDtcReceiver sets it true again just before
                    // registering.
                    RunHandleDevice.readDtc = false;
                    registerDtcReceiver();
                }

            }
        }).start();
    }

    private void showFragmentWithTitle(BaseFragment fragment, String title, Bundle data) {
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        if (data != null) {
            fragment.setArguments(data);
        }

        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * Runs on every onCreateView: request code 1 asks for fine location, and the Bluetooth enable
     * screen is started right away without waiting for the permission result.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(
                getActivity(),
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);

        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    class DtcReceiver extends BroadcastReceiver {
        private DtcReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {

            // The payload is a JSON array of DTC objects under the dataDTC extra; a broadcast
            // without it changes nothing.
            String dtcJson = intent.getStringExtra("dataDTC");
            System.out.println("DTC rp: " + dtcJson);
            JsonParser p = new JsonParser();

            // Only the first list is applied; any later broadcast leaves the label alone and just
            // clears the read flag.
            if (dtcList != null) {
                RunHandleDevice.readDtc = false;
            } else if (dtcJson != null) {
                dtcList = p.fromJson(dtcJson, new TypeToken<ArrayList<DTC>>() {
                }.getType());

                // With the service flag at "1", any code in the list shows NOK and an empty list
                // shows OK, so two codes give NOK; with any other flag value the label shows --
                // whatever the list holds.
                if (PreferenceStore.getStartService(getContext()).equals("1")) {
                    if (dtcList.size() > 0) {
                        totalKmText.setText("NOK");
                    } else {
                        totalKmText.setText("OK");
                    }
                } else {
                    totalKmText.setText("--");
                }
            }
        }
    }

    private void registerDtcReceiver() {
        System.out.println("getDataService()");
        // Raised before the receiver is created; the receiver clears it again on broadcasts that
        // arrive once a list is stored.
        RunHandleDevice.readDtc = true;
        mMessageReceiver = new DtcReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("SEND_DATA_DTC");
        // From API 33 a receiver for non-system broadcasts must be registered with an export flag;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mMessageReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mMessageReceiver, mIntentFilter);
        }
    }

    private void updateConnectionStatus() {
        // Only the exact value "1" counts as on; any other stored value, including an empty one,
        // shows OFF.
        if (PreferenceStore.getStartService(getContext()).equals("1")) {
            statusText.setText("ON");
        } else {
            statusText.setText("OFF");
        }
    }

    private void bindViews() {
        goDrivingButton = rootView.findViewById(R.id.btnGoDriving);
        sosButton = rootView.findViewById(R.id.btnSOS);
        menuInfoIcon = rootView.findViewById(R.id.btnMenuThongTin);
        menuLocationIcon = rootView.findViewById(R.id.btnMenuViTri);
        menuTripIcon = rootView.findViewById(R.id.btnMenuHanhTrinh);
        menuEngineIcon = rootView.findViewById(R.id.btnMenuDongCo);
        menuElectricIcon = rootView.findViewById(R.id.btnMenuDien);
        menuFuelIcon = rootView.findViewById(R.id.btnMenuNhienLieu);
        menuWarningIcon = rootView.findViewById(R.id.btnMenuCanhBao);
        totalKmText = rootView.findViewById(R.id.totalKM);
        statusText = rootView.findViewById(R.id.statusConnect);
    }

    /**
     * Does nothing when the GPS provider is already on; otherwise Yes closes the dialog and opens
     * the system location settings, and No only closes it.
     */
    private void promptEnableGps() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            TextView confirmLabel = dialog.findViewById(R.id.textConfirm);
            confirmLabel.setText(getResources().getString(R.string.confirmTurnOnGPS));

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
                    dialog.dismiss();
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }

            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {

        // Every click, including those that only open a dialog, vibrates for 50 ms before being
        // handled.
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
        switch (v.getId()) {
            case R.id.btnGoDriving:

                // Only an exact "0" asks for confirmation; any other stored value opens
                // DrivingActivity directly.
                if (PreferenceStore.getStartService(getContext()).equals("0")) {
                    System.out.println("getStartService Home 1: " + PreferenceStore.getStartService(getContext()));
                    dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);
                    TextView confirmLabel = dialog.findViewById(R.id.textConfirm);
                    confirmLabel.setText(getResources().getString(R.string.confirmConnectDevice));

                    Button btnNo = dialog.findViewById(R.id.btnConfirmNo);
                    // No still opens DrivingActivity, just without checking for a saved device.
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), DrivingActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }

                    });

                    Button btnConfirm = dialog.findViewById(R.id.btnConfirmYes);
                    btnConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Yes with no saved device opens the add-device screen instead; with a
                            // device it opens DrivingActivity like No does.
                            if (PreferenceStore.getDevice(getContext()) == null) {
                                showFragmentWithTitle(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                                dialog.dismiss();
                            } else {
                                Intent intent = new Intent(getActivity(), DrivingActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }

                    });
                    dialog.show();
                } else {
                    System.out.println("getStartService Home 2: " + PreferenceStore.getStartService(getContext()));
                    Intent intent = new Intent(getActivity(), DrivingActivity.class);
                    startActivity(intent);
                }

                break;

            case R.id.btnMenuThongTin:
                showFragmentWithTitle(new CarStatusFragment(), getResources().getString(R.string.yourCar), null);

                break;

            case R.id.btnMenuViTri:
                showFragmentWithTitle(new LastLocationFragment(), getResources().getString(R.string.yourCar), null);


                break;

            case R.id.btnMenuHanhTrinh:

                showFragmentWithTitle(new LocationMapFragment(), getResources().getString(R.string.yourCar), null);

                break;

            case R.id.btnMenuDongCo:
                // This entry is the only one that passes arguments: type 1 for
                // NearbyPlacesFragment.
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                showFragmentWithTitle(new NearbyPlacesFragment(), getResources().getString(R.string.searchInfo), bundle);

                break;

            case R.id.btnMenuDien:
                showFragmentWithTitle(new DiagnoseFragment(), getResources().getString(R.string.diagnose), null);

                break;

            case R.id.btnMenuCanhBao:
                showFragmentWithTitle(new RemindFragment(), getResources().getString(R.string.remind), null);

                break;

            case R.id.btnMenuNhienLieu:

                showFragmentWithTitle(new ConfigFragment(), getResources().getString(R.string.config), null);

                break;

            case R.id.btnSOS:

                // SOS is shown as a dialog fragment under the tag SOS on top of this screen,
                // without changing the toolbar title.
                FragmentManager fm = getFragmentManager();
                SosInfoDialogFragment dialogFragment = new SosInfoDialogFragment ();
                dialogFragment.show(fm, "SOS");
                break;


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        // Runs before the listeners are attached, so the permission and Bluetooth prompts appear
        // each time this view is created.
        requestLocationPermission();
        goDrivingButton.setOnClickListener(this);
        sosButton.setOnClickListener(this);
        menuInfoIcon.setOnClickListener(this);
        menuLocationIcon.setOnClickListener(this);
        menuTripIcon.setOnClickListener(this);
        menuEngineIcon.setOnClickListener(this);
        menuElectricIcon.setOnClickListener(this);
        menuFuelIcon.setOnClickListener(this);
        menuWarningIcon.setOnClickListener(this);

        // The GPS prompt is only considered when the stored ask-GPS setting is true.
        boolean isAskGps = PreferenceStore.getAskGps(getContext());
        if(isAskGps)
        {
            promptEnableGps();
        }

        updateConnectionStatus();
        // Runs last, so totalKmText and statusText are already bound when the receiver may write
        // to them.
        checkDeviceAndStart();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMessageReceiver != null) {
            try {
                getActivity().unregisterReceiver(mMessageReceiver);
            } catch (IllegalArgumentException ignored) {
                // Not registered yet by checkDeviceAndStart's thread, or already unregistered
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The back key is consumed on the home screen
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of back returns true; key-down events and every other key return
                // false and go on to default handling.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_BACK:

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

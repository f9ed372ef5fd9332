/*
 * Shows one device's details taken from the fragment arguments, looks up the license plate of the
 * linked car, and lets the user delete the device after a confirm dialog. onCreateView reads the
 * arguments and the user id, starts loadCarInfo, and wires the remove button to showDeleteConfirm,
 * whose Yes button calls deleteDevice. Both network calls store a new spinner in the shared
 * progressDialog field and close it through hideProgress from their callbacks. A successful delete
 * clears the stored device, car and service flag, closes the device socket if it is connected, and
 * starts MainActivity. The Back key returns to the device list after one second.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class DeviceInfoFragment extends BaseFragment {

    /**
     * Kept as a field because the loadCarInfo callback looks up the plate TextView after
     * onCreateView has returned.
     */
    protected View rootView;

    /**
     * Read from preferences in onCreateView; it is sent as accountId in the car lookup and as
     * userId in the delete request.
     */
    private String userId;
    /**
     * Holds only the latest spinner: hideProgress dismisses whatever this field references when
     * its delay expires.
     */
    private LoadingDialog progressDialog;
    /**
     * Set to the first car returned by loadCarInfo; only its license plate is displayed.
     */
    private Car car;
    private Dialog confirmDialog;

    /**
     * Dismissal is delayed 200 ms through a Handler bound to the calling thread's Looper, so the
     * spinner stays visible briefly even on a fast response.
     */
    private void hideProgress() {
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                    }
                }, 200);
    }

    private void checkNavigationItem(NavigationView navigationView, int itemId) {
        // findViewById returns null when the activity layout has no navigation view, so the check
        // item step is skipped then.
        if (navigationView != null) {
            navigationView.setCheckedItem(itemId);
        }
    }

    /**
     * After a 1000 ms delay, resets the toolbar title to the device label, checks the account menu
     * item and adds a new DeviceListFragment; getActivity() is read when the runnable runs, not
     * when it is posted.
     */
    private void returnToDeviceList() {
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
                        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
                        toolbarTitle.setText(R.string.device);
                        checkNavigationItem(navigationView, R.id.nav_account);
                        FragmentHelper.addFragment(getFragmentManager(), new DeviceListFragment());
                    }
                }, 1000);
    }

    private void showDeleteConfirm(final String deviceId) {
        confirmDialog = new Dialog(getContext());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_confirm);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the No or Yes button closes the dialog.
        confirmDialog.setCancelable(false);

        TextView text = confirmDialog.findViewById(R.id.textConfirm);
        text.setText(getResources().getString(R.string.confirmDeleteDevice));

        Button noBtn = confirmDialog.findViewById(R.id.btnConfirmNo);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        Button yesBtn = confirmDialog.findViewById(R.id.btnConfirmYes);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before deleteDevice so that only the loading spinner is shown during
                // the request.
                confirmDialog.dismiss();
                deleteDevice(deviceId);
            }
        });
        confirmDialog.show();
    }

    /**
     * Requests the car list filtered by accountId and carId and uses only the first entry of the
     * parsed list.
     */
    private void loadCarInfo(String carId) {
        progressDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
        progressDialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("accountId", userId);
        params.put("carId", carId);

        CarApi.getCarList(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse res) {
                // A null JSON body or an empty list leaves the plate TextView as laid out;
                // hideProgress below still runs on every success path.
                if (res.getJsonObject() != null) {
                    List<Car> list = Parse.getInstance().carList(res);
                    if (list.size() > 0) {
                        car = list.get(0);
                        TextView carLicensePlate = rootView.findViewById(R.id.tvBks);
                        if (car != null) {
                            carLicensePlate.setText(car.getLicensePlate());
                        } else {
                            carLicensePlate.setText("");
                        }
                    }
                }
                hideProgress();
            }

            @Override
            public void onFailure(ApiResponse res) {
                // Failure only hides the spinner and logs the message, so the plate text is left
                // unchanged.
                hideProgress();
                System.out.println("CarInfo Error: " + res.getMessage());
            }
        });
    }

    /**
     * Sends id and userId to the delete endpoint; the success path clears local state and the
     * failure path only shows an error toast.
     */
    public void deleteDevice(final String id) {
        progressDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
        progressDialog.show();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        params.put("userId", userId);
        DeviceApi.deleteDevice(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse res) {
                Toast.makeText(getContext(), getResources().getString(R.string.deleteDeviceSS), Toast.LENGTH_SHORT).show();
                // Clear the stored device state, car, device and car info
                PreferenceStore.setStartService(getContext(), "0");
                PreferenceStore.setCar(getContext(), null);
                PreferenceStore.setDevice(getContext(), null);
                PreferenceStore.setLastContent(getContext(), null);
                try {
                    // The socket is closed, and stopAll set, only when it exists and reports
                    // connected; an IOException from close is printed and the navigation below
                    // still happens.
                    if (RunHandleDevice.socket != null) {
                        System.out.println("remove Device socket != null");
                        if (RunHandleDevice.socket.isConnected()) {
                            System.out.println("remove Device socket connected");
                            RunHandleDevice.socket.close();
                            RunHandleDevice.stopAll = true;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // MainActivity is started before hideProgress, so the spinner dismissal is
                // scheduled after the launch request.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                hideProgress();
            }

            @Override
            public void onFailure(ApiResponse res) {
                // Stored preferences and the socket are left untouched when the delete fails.
                Toast.makeText(getContext(), getResources().getString(R.string.deleteDeviceERR), Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before loadCarInfo because the car request sends it.
        userId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_device_info, container, false);
        TextView deviceName = rootView.findViewById(R.id.deviceName);
        TextView deviceSerial = rootView.findViewById(R.id.deviceSerial);
        TextView createDate = rootView.findViewById(R.id.txtCreateDate);

        // Needs arguments holding deviceName, barCode, createDate, carId and deviceId;
        // getArguments() returning null would throw here.
        deviceName.setText(getArguments().getString("deviceName"));
        deviceSerial.setText(getArguments().getString("barCode"));
        createDate.setText(AppUtils.formatDate(getArguments().getString("createDate")));
        String carId = getArguments().getString("carId");
        // Final so the remove button listener can capture it.
        final String deviceId = getArguments().getString("deviceId");

        loadCarInfo(carId);

        Button removeBtn = rootView.findViewById(R.id.btnRemoveDevice);
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(deviceId);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused to receive key events; matching only ACTION_UP
        // handles one Back press once, and returning true consumes it so the default Back handling
        // does not run.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    returnToDeviceList();
                    return true;
                }
                return false;
            }
        });
    }
}

/*
 * Shows live readings of the saved device: speed, rpm, fuel level and coolant temperature in four
 * text views, plus a growing sensor list. onCreateView inflates the layout, sets up the tabs and
 * finds the views. With no saved device it asks whether to connect one. Otherwise it fetches the
 * last stored content once, then listens for updates from either Bluetooth broadcasts or the MQTT
 * push topic, chosen by the saved connection mode. All sources go through the same parser into
 * showData, so each update overwrites the four readings.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.ContentDataPull;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.Sensor;
import com.lanvelix.iot.ccs.core.model.SubcribeMessage;
import com.lanvelix.iot.ccs.core.model.SubscribeMessageListener;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CarStatusFragment extends BaseFragment {

    /**
     * Inflated in onCreateView; setupTabs and findViews search inside it, so both must run after
     * inflation.
     */
    protected View rootView;

    private TextView tempText, fuelText, speedText, rpmText;

    private ListView infoList;

    private JsonParser parser;

    private SensorAdapter adapter;

    /**
     * Shared with SensorAdapter. addSensor appends to it and nothing here removes entries, so the
     * list grows for the view's lifetime.
     */
    private List<Sensor> sensorList = new ArrayList<>();

    private LoadingDialog loadingDialog;

    private Dialog dialog;

    private DataReceiver receiver;

    /**
     * Maps the placeholder "--" to "N/A" and otherwise appends the unit. For example, ("60", "
     * Km/h") gives "60 Km/h" and ("--", " %") gives "N/A". A null value throws, because equals is
     * called on it.
     */
    private String formatValue(String value, String symbol) {
        return !value.equals("--") ? value + symbol : "N/A";
    }

    /**
     * A null parse result is ignored, so the previous readings stay on screen. rpm is shown
     * without a unit.
     */
    private void showData(ContentDataPull data) {
        if (data != null) {
            speedText.setText(formatValue(data.getSpeed(), " Km/h"));
            rpmText.setText(formatValue(data.getRpm(), ""));
            fuelText.setText(formatValue(data.getFuelLevel(), " %"));
            tempText.setText(formatValue(data.getEngineCoolantTemperature(), " °C"));
        }
    }

    /**
     * Relies on findViews having created the adapter first.
     */
    private void addSensor(Sensor s) {
        if (sensorList != null) {
            sensorList.add(s);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the toolbar title and the arguments before handing the fragment to FragmentHelper. The
     * hosting activity must have a toolbar containing toolbar_title.
     */
    private void openFragment(BaseFragment fragment, String title, Bundle data) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView texttitle = toolbar.findViewById(R.id.toolbar_title);
        texttitle.setText(title);
        if (data != null) {
            fragment.setArguments(data);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * The dialog cannot be cancelled and is closed by a timer after 3000 ms, whether or not any
     * data arrived. The Handler binds to the calling thread's Looper, which here is the UI thread
     * from onCreateView.
     */
    private void showLoading() {
        loadingDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel(getResources().getString(R.string.loadDataDevice));
        loadingDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 3000);
    }

    /**
     * Shown only when no device is saved. Yes opens AddDeviceFragment with the connectDevice
     * title. No just closes the dialog, and back or outside taps do nothing because of
     * setCancelable(false).
     */
    private void showConfirmDialog() {
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textAlert = dialog.findViewById(R.id.textConfirm);
        textAlert.setText(getResources().getString(R.string.confirmConnectDevice));

        Button btnNo = dialog.findViewById(R.id.btnConfirmNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnYes = dialog.findViewById(R.id.btnConfirmYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFragment(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void loadLastData() {
        Device device = PreferenceStore.getDevice(getContext());
        User user = PreferenceStore.getUser(getContext());
        // When a device is saved, the user must also be saved, since user.getId() is called
        // without a check.
        if (device == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.dontConnectDevice), Toast.LENGTH_SHORT).show();
        } else {
            // The map is passed as the headerParams of getLastContent with a null JSON body, so
            // userId and deviceId travel in that argument.
            HashMap<String, Object> body = new HashMap<>();
            body.put("userId", user.getId());
            body.put("deviceId", device.getDeviceId());

            DeviceApi.getLastContent(getContext(), body, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse rp) {
                    JSONObject json = rp.getJsonObject();
                    // A null object means the body was empty or not a JSON object, and it gets the
                    // same error toast as a failure.
                    if (json == null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                    } else {
                        System.out.println("Data last content: " + json.toString());
                        // Converted back to text because the parser takes strings, the same form
                        // that the push and broadcast paths supply.
                        ContentDataPull data = parser.fromJson(json.toString(), ContentDataPull.class);
                        showData(data);
                    }
                }

                @Override
                public void onFailure(ApiResponse rp) {
                    Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                    System.out.println("Data last content error: " + rp.getMessage());
                    System.out.println("Data last content error: " + rp.getStatusCode());
                }
            });
        }
    }

    private void subscribeToPush() {
        Device device = PreferenceStore.getDevice(getContext());
        if (device != null) {
            SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", device.getDeviceId(), new SubscribeMessageListener() {
                @Override
                public void onSubscribe(String topic, final String content) {
                    // The listener runs off the UI thread, so parsing and view updates are posted
                    // to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("push: " + content);
                            ContentDataPull data = parser.fromJson(content, ContentDataPull.class);
                            if (data != null) {
                                showData(data);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sets the static RunHandleDevice.readSensor flag before registering for both SEND_DATA and
     * SEND_DATA_SENSOR. onDestroyView unregisters this same receiver.
     */
    private void registerDataReceiver() {
        RunHandleDevice.readSensor = true;
        receiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SEND_DATA");
        filter.addAction("SEND_DATA_SENSOR");

        getActivity().registerReceiver(receiver, filter);
    }

    private void findViews() {
        tempText = rootView.findViewById(R.id.tempStatus);
        fuelText = rootView.findViewById(R.id.fuelStatus);
        speedText = rootView.findViewById(R.id.speed);
        rpmText = rootView.findViewById(R.id.rpm);

        infoList = rootView.findViewById(R.id.listInfo);
        infoList.setDivider(null);
        infoList.setDividerHeight(0);
        adapter = new SensorAdapter(getActivity(), sensorList);
        infoList.setAdapter(adapter);

        // Every data path uses the parser, so findViews must run before any request, subscription
        // or receiver starts.
        parser = new JsonParser();
    }

    public void setupTabs() {
        TabHost tabHost = rootView.findViewById(R.id.tabhost);
        // setup() is required before addTab when the TabHost comes from a layout.
        tabHost.setup();

        TabHost.TabSpec tab1 = tabHost.newTabSpec("t1");

        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getResources().getString(R.string.important));

        tabHost.addTab(tab1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("t2");
        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getResources().getString(R.string.hightLvl));
        tabHost.addTab(tab2);

        // Runs after both tabs exist and turns each indicator's built-in title white.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.white));
        }

        tabHost.setCurrentTab(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info_machine, container, false);
        // Tabs, views, adapter and parser must all exist before loadLastData or a live source can
        // deliver data.
        setupTabs();
        findViews();
        Device device = PreferenceStore.getDevice(getContext());
        if (device == null) {
            showConfirmDialog();
        } else {
            loadLastData();

            boolean isBluetooth = PreferenceStore.getConnectBluetooth(getContext());

            // Exactly one live source is started: Bluetooth broadcasts or MQTT push, never both.
            if (isBluetooth) {
                registerDataReceiver();
            } else {
                subscribeToPush();
            }

            showLoading();
        }

        System.out.println("DEVICE INFO: " + device);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // receiver stays null in push mode, so only the Bluetooth path unregisters. The
        // IllegalArgumentException thrown for a receiver that is not registered is swallowed.
        if (receiver != null) {
            try {
                getActivity().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered
            }
        }
    }

    /**
     * An inner class so it can reach the fragment's parser, showData and addSensor. It runs on the
     * main thread, so it updates views directly.
     */
    class DataReceiver extends BroadcastReceiver {

        private DataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast may carry dataOBD, dataSensor or both, and each part is handled
            // independently.
            String s = intent.getStringExtra("dataOBD");
            System.out.println("DataService rp: " + s);
            ContentDataPull data = parser.fromJson(s, ContentDataPull.class);
            if (data != null) {
                showData(data);
            }

            String dataSensor = intent.getStringExtra("dataSensor");
            System.out.println("DATA SENSOR: " + dataSensor);
            // A sensor row is appended for every broadcast that carries dataSensor, including
            // repeats.
            if (dataSensor != null) {
                Sensor sensor = parser.fromJson(dataSensor, Sensor.class);
                addSensor(sensor);
            }
        }
    }
}

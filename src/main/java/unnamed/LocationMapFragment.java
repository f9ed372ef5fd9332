/*
 * Shows a connected vehicle's live position on a map, fed either by broadcast intents carrying OBD
 * data or by a message subscription for the stored device. Both sources only parse JSON into
 * ContentDataPull and update the shared currentLocation and speed fields; nothing is drawn at that
 * point. A Handler runnable started in onResume reads those fields every refreshInterval ms and
 * redraws the status text, icon, marker and camera. The data source is chosen once in onCreateView
 * from stored preferences, and the map, handler and receiver are released in onPause and
 * onDestroy.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.ContentDataPull;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.SubcribeMessage;
import com.lanvelix.iot.ccs.core.model.SubscribeMessageListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationMapFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Stays null until the first update parses; updateStatusView treats null as offline and
     * non-null as online.
     */
    private LatLng currentLocation;
    LatLng defaultLocation;
    /**
     * Kept as the received text and shown with a " Km/h" suffix.
     */
    private String speed;
    private JsonParser jsonParser;
    /**
     * Assigned only in onMapReady, so the online branch of updateStatusView depends on the map
     * having loaded.
     */
    private GoogleMap googleMap;
    MapView mapView;
    Handler handler = new Handler();
    Runnable refreshRunnable;
    /**
     * Delay in milliseconds between redraws: 3000 means the first redraw comes 3 s after onResume,
     * then every 3 s.
     */
    int refreshInterval = 3000;

    private Button locationButton, liveTrackingButton, deviceButton, infoButton;
    private TextView addressText,timeText;
    private ImageView statusImage;

    protected View rootView;
    /**
     * Created only on the Bluetooth branch; onDestroy checks it for null before unregistering.
     */
    private DataReceiver receiver;

    /**
     * Asks the user to connect a device when none is stored. The dialog cannot be dismissed by
     * back or an outside tap, so one of its two buttons must close it.
     */
    private void showConnectDialog(){
        final Dialog confirmDialog = new Dialog(getContext());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_confirm);

        Window window = confirmDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setCancelable(false);

        TextView confirmText = confirmDialog.findViewById(R.id.textConfirm);
        confirmText.setText(getResources().getString(R.string.confirmConnectDevice));

        Button confirmNoButton = confirmDialog.findViewById(R.id.btnConfirmNo);
        confirmNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        Button confirmYesButton = confirmDialog.findViewById(R.id.btnConfirmYes);
        confirmYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the add-device screen first, then closes the dialog.
                showFragment(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * If either coordinate fails to parse, the exception is swallowed and the previous location
     * and speed stay in place. A valid pair replaces currentLocation, and the next timed refresh
     * shows it.
     */
    private void updateFromPull(ContentDataPull contentDataPull){
        try {
            currentLocation = new LatLng(Double.valueOf(contentDataPull.getLat()), Double.valueOf(contentDataPull.getLon()));
            speed = contentDataPull.getSpeed();
        }
        catch (Exception e){

        }
    }

    /**
     * Sets the shared toolbar title, attaches arguments only when a bundle is given, then passes
     * the fragment to FragmentHelper.
     */
    private void showFragment(BaseFragment fragment, String title, Bundle bundle){
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        if (bundle != null){
            fragment.setArguments(bundle);
        }
        FragmentHelper.addFragment(getFragmentManager(),fragment);
    }

    private void setListeners(){
        locationButton.setOnClickListener(this);
        liveTrackingButton.setOnClickListener(this);
        deviceButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void findViews(){
        addressText = rootView.findViewById(R.id.tvAddress);
        timeText = rootView.findViewById(R.id.timeLocation);
        statusImage = rootView.findViewById(R.id.imgStatus);
        mapView = rootView.findViewById(R.id.mapView);
        locationButton = rootView.findViewById(R.id.btnLocation);
        liveTrackingButton = rootView.findViewById(R.id.btnLiveTrachking);
        deviceButton = rootView.findViewById(R.id.btnDevice);
        infoButton = rootView.findViewById(R.id.btnInfo);
    }

    /**
     * Subscribes to the device topic built from "/SCPCloud/DEVICE/" and the stored device id. When
     * no device is stored, it shows a toast and starts MainActivity.
     */
    private void subscribeDevice(){
        Device device = PreferenceStore.getDevice(getContext());
        if(device == null){
            Toast.makeText(getContext(), getResources().getString(R.string.dontConnectDevice),Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getContext(), MainActivity.class));
        }
        SubcribeMessage.getInstance().subscribeDeviceAccount("/SCPCloud/DEVICE/", device.getDeviceId(), new SubscribeMessageListener() {
            @Override
            public void onSubscribe(String topic, final String message) {
                Activity activity = getActivity();
                // The callback can arrive after the fragment has detached; with no activity the
                // message is dropped.
                if (activity == null) return;
                // Moves parsing and the field update onto the UI thread, which is also where the
                // refresh runnable reads these fields.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("push: " + message);
                        ContentDataPull contentDataPull = jsonParser.fromJson(message, ContentDataPull.class);
                        // A null parse result leaves the previous location in place.
                        if(contentDataPull != null){
                            updateFromPull(contentDataPull);
                        }

                    }
                });
            }
        });
    }

    /**
     * Called only by the refresh runnable. With no location, it shows the offline text, colour and
     * grey icon. Otherwise, it shows the speed and replaces every map marker with one car marker
     * at the current position.
     */
    private void updateStatusView(){
        if (currentLocation==null){
            timeText.setText(getResources().getString(R.string.offline));
            timeText.setTextColor(getResources().getColor(R.color.text_phone));
            statusImage.setImageResource(R.drawable.uconnect_grey);
        } else {
            timeText.setText(getResources().getString(R.string.online));
            timeText.setTextColor(getResources().getColor(R.color.green));
            addressText.setText(speed + " Km/h");
            statusImage.setImageResource(R.drawable.uconnect_online);
            // Clearing first keeps a single marker; without it, each refresh would add another
            // marker.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .icon(BitmapDescriptorFactory.fromBitmap(loadCarIcon())));
            // Zoom 17 follows the car closely, compared with zoom 12 for the initial default view.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLocation)
                    .zoom(17)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Listens for "SEND_DATA" broadcasts; DataReceiver reads the payload from them.
     */
    private void registerDataReceiver() {
        receiver = new DataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SEND_DATA");

        getActivity().registerReceiver(receiver,filter);
    }

    /**
     * Scales the car drawable to 150×150 px. Passing false skips bilinear filtering.
     */
    private Bitmap loadCarIcon(){
        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.uconnect);
        Bitmap b=bitmapdraw.getBitmap();

        return Bitmap.createScaledBitmap(b, 150, 150, false);
    }

    /**
     * Opens the matching screen. Location and Device both use the yourCar title, and any other id,
     * including live tracking, does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnLocation:
                showFragment(new LastLocationFragment(), getResources().getString(R.string.yourCar), null);
                break;
            case R.id.btnInfo:
                showFragment(new CarStatusFragment(), getResources().getString(R.string.carInfo), null);
                break;
            case R.id.btnDevice:
                showFragment(new DeviceListFragment(), getResources().getString(R.string.yourCar), null);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: findViews must fill the view fields before listeners are set and before
     * MapView receives its lifecycle calls. The data source is chosen only after the map request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location_real_time, container, false);
        jsonParser = new JsonParser();
        defaultLocation = new LatLng(21.0095415, 105.5373624);
        findViews();
        setListeners();
        mapView.onCreate(savedInstanceState);
        // MapView needs its lifecycle forwarded; resuming here lets the map draw before the
        // fragment's own onResume.
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loads the map asynchronously and centres on defaultLocation at zoom 12. Until this runs,
        // googleMap is null.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(defaultLocation)
                        .zoom(12)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        // With no stored device, the connect dialog is shown and no data source is set up, so the
        // view stays offline.
        if (PreferenceStore.getDevice(getContext()) == null) {
            showConnectDialog();
        }
        else {
            // Bluetooth mode takes data from local broadcasts; otherwise it comes from the device
            // subscription.
            if(PreferenceStore.getConnectBluetooth(getContext())) {
                registerDataReceiver();
            } else {
                subscribeDevice();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further redraws so the runnable no longer touches views of a destroyed fragment.
        handler.removeCallbacks(refreshRunnable);
        // Null when the subscription branch was used, because nothing was registered then.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending redraw; onResume builds and posts a fresh runnable, so only one
        // redraw chain runs at a time.
        handler.removeCallbacks(refreshRunnable);
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Redraws the status and marker every refreshInterval ms until paused
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateStatusView();
                // Reposts itself, so redraws continue until removeCallbacks in onPause or
                // onDestroy.
                handler.postDelayed(refreshRunnable, refreshInterval);
            }
        };
        handler.postDelayed(refreshRunnable, refreshInterval);

        // The root view must be focusable and focused to receive key events through the key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacting only on ACTION_UP handles one back press once instead of on both down
                // and up. Back then opens MainActivity instead of popping this fragment.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    Intent upIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(upIntent);
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Handles "SEND_DATA" broadcasts. A receiver registered on the activity runs onReceive on the
     * main thread, so unlike the subscription path it needs no runOnUiThread.
     */
    class DataReceiver extends BroadcastReceiver {

        private DataReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("dataOBD");
            System.out.println("DataService rp: " + data);
            // Parses the "dataOBD" extra; a null result leaves the last location in place.
            ContentDataPull contentDataPull = jsonParser.fromJson(data, ContentDataPull.class);
            if(contentDataPull != null){
                updateFromPull(contentDataPull);
            }

        }
    }
}

/*
 * Shows the last reported position of the stored device on an embedded map, along with a
 * reverse-geocoded address and a time stamp, and offers buttons that open other screens.
 * onCreateView inflates the layout, finds the views and starts the map on a fixed default point.
 * It then either asks the user to connect a device, when none is stored, or requests the last
 * content from the server. The response fills the address and time texts, and a second map
 * callback drops a marker and moves the camera to the device. The fragment forwards its lifecycle
 * to the MapView and sends the back key to MainActivity.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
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
import com.lanvelix.iot.ccs.core.model.ContentDataPull;
import com.lanvelix.iot.ccs.core.model.Device;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LastLocationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated layout; findViews and initMap search it, so it must be set before either runs.
     */
    protected View rootView;

    /**
     * Camera target used when the map first becomes ready, before any device position is known.
     */
    LatLng defaultLocation;

    MapView mapView;

    /**
     * Set only inside the first map-ready callback, so it stays null until the map has loaded.
     */
    private GoogleMap map;

    private Geocoder geocoder;

    /**
     * Result of the last reverse-geocoding call; it holds at most one address because the lookup
     * asks for one.
     */
    private List<Address> addresses;

    /**
     * Read from PreferenceStore in onCreateView and sent as the request's user id.
     */
    private String userId;

    private TextView addressText, timeText;

    private JsonParser parser;

    private Button locationButton, liveTrackingButton, deviceButton, infoButton;

    private Dialog dialog;

    /**
     * The dialog cannot be cancelled, so its two buttons are the only ways to close it; Yes opens
     * the add-device screen before dismissing.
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

    private void initMap(Bundle savedInstanceState) {
        mapView = rootView.findViewById(R.id.mapView);
        // The MapView needs its onCreate before getMapAsync can deliver a map; it is resumed at
        // once so it starts drawing while the fragment is still being created.
        mapView.onCreate(savedInstanceState);

        mapView.onResume();

        // An initialization failure is only printed, and the async map request below still goes
        // ahead.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Keeps the map in the field and zooms to level 17 on the default point; the
                // device marker is added later through a separate callback.
                map = googleMap;
                CameraPosition target = CameraPosition.builder().target(defaultLocation).zoom(17).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
            }
        });
    }

    /**
     * Used by the navigation buttons and the confirm dialog: the toolbar title in the host
     * activity changes before the new fragment is added, and arguments are attached only when a
     * bundle is given.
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

    private void setClickListeners() {
        locationButton.setOnClickListener(this);
        liveTrackingButton.setOnClickListener(this);
        deviceButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
    }

    private void findViews() {
        // The parser is created here, so findViews must run before loadLastLocation, whose
        // callback uses it along with the text views.
        parser = new JsonParser();
        addressText = rootView.findViewById(R.id.tvAddress);
        timeText = rootView.findViewById(R.id.timeLocation);
        locationButton = rootView.findViewById(R.id.btnLocation);
        liveTrackingButton = rootView.findViewById(R.id.btnLiveTrachking);
        deviceButton = rootView.findViewById(R.id.btnDevice);
        infoButton = rootView.findViewById(R.id.btnInfo);
    }

    private void loadLastLocation() {
        // The device is read again here rather than passed in, so the request uses the device
        // stored at that moment; with none stored, only a toast is shown.
        Device device = PreferenceStore.getDevice(getContext());
        if (device == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.dontConnectDevice), Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, Object> body = new HashMap<>();
            body.put("userId", userId);
            body.put("deviceId", device.getDeviceId());

            DeviceApi.getLastContent(getContext(), body, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse rp) {
                    // The reply can arrive after the fragment was detached, when getContext and
                    // getResources are no longer usable, so it is dropped.
                    if (!isAdded()) return;
                    JSONObject json = rp.getJsonObject();
                    if (json == null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                    } else {
                        System.out.println("Data last content: " + json.toString());
                        ContentDataPull data = parser.fromJson(json.toString(), ContentDataPull.class);

                        // The shown time is the phone's current clock, not a time from the
                        // response. HOUR runs from 0 to 11, so 00:05 gives hours 0 and shows
                        // "12:05 AM", while 13:07 gives hours 1 and shows "1:07 PM".
                        Calendar calendar = Calendar.getInstance();
                        int hours = calendar.get(Calendar.HOUR);
                        int minutes = calendar.get(Calendar.MINUTE);
                        String amPm = calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
                        timeText.setText((hours == 0 ? 12 : hours) + ":" + String.format("%02d", minutes) + " " + amPm);

                        geocoder = new Geocoder(getContext(), Locale.getDefault());
                        try {
                            addresses = geocoder.getFromLocation(Double.valueOf(data.getLat()), Double.valueOf(data.getLon()), 1);
                            if (!addresses.isEmpty()) {
                                String address = addresses.get(0).getAddressLine(0);
                                String subAddress = addresses.get(0).getAddressLine(1) != null ? ", " + addresses.get(0).getAddressLine(1) : "";
                                String city = addresses.get(0).getLocality() != null ? ", " + addresses.get(0).getLocality() : "";

                                addressText.setText(address + subAddress + city);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        final LatLng deviceLocation = new LatLng(Double.valueOf(data.getLat()), Double.valueOf(data.getLon()));
                        // The bitmap is built here, before the map callback, and captured as final
                        // for it.
                        final Bitmap markerIcon = createMarkerIcon();
                        // The answer may come before the map is ready, so the marker waits for it.
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {
                                // Each successful load adds one more marker; markers from earlier
                                // loads stay on the map.
                                map.addMarker(new MarkerOptions().position(deviceLocation)
                                        .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));

                                CameraPosition target = CameraPosition.builder().target(deviceLocation).zoom(17).build();
                                map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
                            }
                        });
                    }
                }

                @Override
                public void onFailure(ApiResponse rp) {
                    // Same detach check as in onSuccess; the message and status code are only
                    // printed.
                    if (!isAdded()) return;
                    Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                    System.out.println("Data last content error: " + rp.getMessage());
                    System.out.println("Data last content error: " + rp.getStatusCode());
                }
            });
        }
    }

    private Bitmap createMarkerIcon() {
        // Takes the bitmap of the marker drawable and scales it to 150 by 150 pixels without
        // filtering; the cast requires the drawable to be a BitmapDrawable.
        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.uconnect);
        Bitmap b = bitmapdraw.getBitmap();

        return Bitmap.createScaledBitmap(b, 150, 150, false);
    }

    @Override
    public void onClick(View view) {
        // Ids other than these three, including the location button's, fall through with no
        // action.
        switch (view.getId()) {
            case R.id.btnLiveTrachking:
                openFragment(new LocationMapFragment(), getResources().getString(R.string.liveTrachking), null);
                break;

            case R.id.btnInfo:
                openFragment(new CarStatusFragment(), getResources().getString(R.string.carInfo), null);
                break;

            case R.id.btnDevice:
                openFragment(new DeviceListFragment(), getResources().getString(R.string.device), null);
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: rootView and userId must exist before findViews, initMap and
        // loadLastLocation use them.
        rootView = inflater.inflate(R.layout.fragment_last_location, container, false);
        userId = PreferenceStore.getUserId(getContext());
        defaultLocation = new LatLng(21.0095415, 105.5373624);
        findViews();
        initMap(savedInstanceState);

        // With no stored device, the dialog offers to connect one instead of requesting data;
        // loadLastLocation repeats this check itself.
        Device device = PreferenceStore.getDevice(getContext());
        if (device == null) {
            showConfirmDialog();
        } else {
            loadLastLocation();
        }

        setClickListeners();
        return rootView;
    }

    /**
     * The MapView does not follow the fragment's lifecycle by itself, so onDestroy, onLowMemory,
     * onPause and onResume each pass the event on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // The root view takes focus so that its key listener receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the release of the back key starts MainActivity and is consumed; the press
                // returns false and passes on to other handlers.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Intent target = new Intent(getActivity(), MainActivity.class);
                    startActivity(target);
                    handled = true;
                }
                return handled;
            }
        });
    }
}

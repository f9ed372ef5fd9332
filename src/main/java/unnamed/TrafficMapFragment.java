/*
 * Shows a night-styled Google map of traffic locations near the device and draws directions to
 * them. When the map is ready it clears old markers and requests locations from TrafficApi around
 * the device's first location fix, retrying every two seconds until a fix exists; every later
 * camera idle repeats the request around the map centre. Each response is parsed, filtered against
 * "lat,lon" keys already seen, has its text fields decrypted through RsaAssetDecryptor, and
 * becomes icon markers added one every 20 ms. Tapping a marker's info window asks DirectionsLoader
 * for a route from the current fix, and its callbacks clear old routes, draw polylines and fill
 * the details panel. The root view, map, location lists and marker list are static, so every
 * instance of the fragment shares them.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.LocationListRadius;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.SCPLocation;
import com.lanvelix.iot.ccs.core.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrafficMapFragment extends BaseFragment implements
        NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback, DirectionsCallback
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private final static int APP_PERMISSION_REQUEST_CODE = 1;

    static View mainView;
    /**
     * Static, so shared by every instance; assigned in onMapReady and then read by the camera,
     * marker, traffic and route handlers.
     */
    private static GoogleMap map;
    private static List<SCPLocation> locations;
    private static LocationListRadius locationList;
    private static Context context;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest device fix, written by locationListener; it stays null until the first fix, and while
     * null loadTraffic keeps retrying and info window taps request no directions.
     */
    private LatLng currentLatLng;

    private TextView detailsLabel;
    private PlaceAutocompleteFragment autocompleteFragment;

    /**
     * Markers currently drawn for traffic locations; filled by the delayed tasks in addMarkers and
     * emptied by clearMarkers.
     */
    private static List<Marker> markers = new ArrayList<>();
    private MapView mapView;
    private boolean permissionDenied = false;
    private List<Polyline> routePolylines = new ArrayList<>();
    private List<Marker> trafficMarkers = new ArrayList<>();
    private List<Marker> routeMarkers = new ArrayList<>();
    /**
     * "lat,lon" keys of every location accepted since onCreateView last ran; handleTrafficResponse
     * skips any location whose key is already here.
     */
    private ArrayList<String> routeAddresses;
    private LocationListener locationListener;
    private RelativeLayout infoWindowLayout;
    private RelativeLayout closeLayout;
    private List<SCPLocation> filteredLocations;
    private List<SCPLocation> displayedLocations;
    /**
     * Read from the "type" argument (default 1); sent as "type" in every traffic request, and the
     * value 1 makes markers use board names as titles.
     */
    private int trafficType;
    /**
     * Stays null until the first fix, and the location listener animates the camera only while it
     * is null.
     */
    private Double lastLatitude = null;
    private Double lastLongitude = null;
    /**
     * Marker whose info window is open; onMarkerClick uses it to toggle the selection and tear
     * down the previous route.
     */
    Marker selectedMarker = null;

    private User user;

    /**
     * Decodes the drawable at full size and scales it to exactly width by height without
     * filtering, so the aspect ratio is not kept; drawLocationMarkers asks for 95 by 117.
     */
    public Bitmap loadScaledBitmap(int drawableId, int width, int height) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), drawableId);
        return Bitmap.createScaledBitmap(b, width, height, false);
    }

    private void requestDirections(LatLng start, LatLng end) {
        // The directions language comes from the stored preference.
        new DirectionsLoader(this, start, end, PreferenceStore.getLanguage(context)).load();
    }

    /**
     * Each option is posted with a delay of its index times 20 ms, so markers appear one after
     * another; for ten options the adds run at 0, 20, ... 180 ms. Each added marker goes into the
     * static markers list so clearMarkers can remove it later. A null list adds nothing.
     */
    private void addMarkers(final List<MarkerOptions> markerList) {
        if (markerList != null) {
            int i = 0;
            final Handler handler = new Handler();
            for (final MarkerOptions options : markerList) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markers.add(map.addMarker(options));
                    }
                }, i * 20);
                i++;
            }
        }
    }

    private void loadTraffic(Integer trafficType) {
        // Without a fix the method re-posts itself after 2000 ms, passing the trafficType field
        // rather than the argument, and repeats every two seconds until the location listener sets
        // currentLatLng.
        if (currentLatLng == null) {
            System.out.println("reload");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTraffic(TrafficMapFragment.this.trafficType);
                }
            }, 2000);
        } else {
            // Routes drawn earlier are removed from the map before the new request; the list
            // itself keeps the removed polylines.
            if (routePolylines != null) {
                for (Polyline line : routePolylines) {
                    line.remove();
                }
            }
            // Parameters carry the device fix, not the camera centre, a fixed status list
            // "0,1,2,3" and the traffic type.
            HashMap<String, Object> map = new HashMap<String, Object>();
            LatLng latLngCenter = TrafficMapFragment.map.getCameraPosition().target;
            map.put("lat", currentLatLng.latitude);
            map.put("lon", currentLatLng.longitude);
            map.put("statusList", "0,1,2,3");
            map.put("type", trafficType);
            System.out.println("TRAFFIC RQ Type: " + trafficType);
            // The request runs on a new thread; a failure is ignored, so the map keeps whatever
            // markers it already has.
            new Thread() {
                @Override
                public void run() {
                    TrafficApi.request(context, map, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(ApiResponse result) {
                            System.out.println("TRAFFIC LIST LOCATION: " + result.getJsonObject());
                            handleTrafficResponse(result);
                        }

                        @Override
                        public void onFailure(ApiResponse result) {

                        }
                    });
                }
            }.start();
        }
    }

    /**
     * displayedLocations is emptied first, so only locations new in this response get drawn, while
     * markers from earlier responses stay on the map.
     */
    private void handleTrafficResponse(ApiResponse result) {
        try {
            locationList = Parse.getInstance().responseLocationListRadius(context, result);
            displayedLocations.clear();
            for (SCPLocation location : locationList.getList()) {
                boolean valid = true;
                // The key is built from the latitude and longitude strings as the response gives
                // them, so the same point written differently counts as a new location.
                if (routeAddresses.contains(location.getLat() + "," + location.getLon()))
                    valid = false;
                if (valid) {
                    routeAddresses.add(location.getLat() + "," + location.getLon());
                    String temp;
                    // Each of the four text fields is decrypted only when non-null, using the same
                    // key asset and password, and the decrypted text replaces the stored value.
                    if (location.getBoardName() != null) {
                        temp = location.getBoardName();
                        temp = RsaAssetDecryptor.decryptAsset(getActivity().getAssets(), "client1.key", "KEY_PASSWORD_PLACEHOLDER", temp);
                        location.setBoardName(temp);
                    }
                    if (location.getAddress() != null) {
                        temp = location.getAddress();
                        temp = RsaAssetDecryptor.decryptAsset(getActivity().getAssets(), "client1.key", "KEY_PASSWORD_PLACEHOLDER", temp);
                        location.setAddress(temp);
                    }
                    if (location.getDetail() != null) {
                        temp = location.getDetail();
                        temp = RsaAssetDecryptor.decryptAsset(getActivity().getAssets(), "client1.key", "KEY_PASSWORD_PLACEHOLDER", temp);
                        location.setDetail(temp);
                    }
                    if (location.getName() != null) {
                        temp = location.getName();
                        temp = RsaAssetDecryptor.decryptAsset(getActivity().getAssets(), "client1.key", "KEY_PASSWORD_PLACEHOLDER", temp);
                        location.setName(temp);
                    }
                    displayedLocations.add(location);
                }
            }
            // locations keeps the full parsed list, including skipped duplicates, whereas drawing
            // uses only displayedLocations.
            locations = locationList.getList();
            drawLocationMarkers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are looked up in the static mainView; the close button hides the details panel and
     * removes drawn route polylines.
     */
    private void bindViews() {
        mapView = mainView.findViewById(R.id.mapView);
        detailsLabel = mainView.findViewById(R.id.detailsLabel);
        infoWindowLayout = mainView.findViewById(R.id.infoRL);
        closeLayout = mainView.findViewById(R.id.close);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoWindowLayout.setVisibility(View.GONE);
                if (routePolylines != null) {
                    for (Polyline line : routePolylines) {
                        line.remove();
                    }
                }
            }
        });
    }

    /**
     * When the permission is missing it asks for it and returns; onRequestPermissionsResult calls
     * back in once granted, and that second call turns the layer on. Nothing happens if the map is
     * not ready yet.
     */
    private void enableMyLocation() {
        // Request the permission if it is missing, otherwise enable the my location layer

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, APP_PERMISSION_REQUEST_CODE);
            return;
        } else {
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Removes every drawn marker from the map and empties the marker list and the three location
     * lists; it runs from onMapReady just before the first traffic load.
     */
    private void clearMarkers() {
        if (markers != null) {
            for (Marker m : markers) {
                m.remove();
            }
        }
        if (markers != null)
            markers.clear();
        if (locations != null)
            locations.clear();
        if (filteredLocations != null)
            filteredLocations.clear();
        if (displayedLocations != null)
            displayedLocations.clear();
    }

    /**
     * Skips null locations and those without an icon; the icon's drawable id comes from
     * SignRegistry.SignTable.getIconId as a string and is parsed to an int, and the position is
     * parsed from the latitude and longitude strings.
     */
    private void drawLocationMarkers() {
        try {
            List<MarkerOptions> markerOptionsList = new ArrayList<>();
            System.out.println("Count Add:" + displayedLocations.size());
            for (SCPLocation location : displayedLocations) {
                if (location != null && location.getIcon() != null) {
                    String title = location.getName();
                    if (trafficType == 1) {
                        title = location.getBoardName();
                    }
                    String address = "";
                    if (location.getAddress() != null)
                        address = location.getAddress();
                    MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(location.getLat()), Double.parseDouble(location.getLon())))
                            .icon(BitmapDescriptorFactory
                                    .fromBitmap(loadScaledBitmap(Integer.parseInt(SignRegistry.SignTable.getIconId(location.getIcon())), 95, 117)));
                    options.title(title);
                    options.snippet(address);
                    markerOptionsList.add(options);
                }
            }
            addMarkers(markerOptionsList);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when availability is SUCCESS; otherwise it shows the Play services error
     * dialog and returns false.
     */
    private boolean checkPlayServices() {
        boolean state = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            state = true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0).show();
        }
        return state;
    }

    /**
     * Runs before a directions load starts; removes the previous route's markers and polylines
     * from the map, and onRoutesReceived then replaces the lists.
     */
    @Override
    public void onLoadStart() {
        // delete markers of the previous routes
        if (trafficMarkers != null) {
            for (Marker marker : trafficMarkers) {
                marker.remove();
            }
        }
        if (routeMarkers != null) {
            for (Marker marker : routeMarkers) {
                marker.remove();
            }
        }
        // delete polylines of the previous routes
        if (routePolylines != null) {
            for (Polyline line : routePolylines) {
                line.remove();
            }
        }

    }

    /**
     * Replaces the route lists, shows the details panel and draws each route as a geodesic
     * polyline of width 10 in the text_phone colour.
     */
    @Override
    public void onRoutesReceived(List<Route> routes) {
        PolylineOptions polyOptions;

        // Reset routes
        routePolylines = new ArrayList<>();
        trafficMarkers = new ArrayList<>();
        routeMarkers = new ArrayList<>();
        infoWindowLayout.setVisibility(View.VISIBLE);
        // Traverse all routes
        for (Route route : routes) {
            List<String> groupSteps = route.steps;
            System.out.println("TRAFFIC stepSize: " + groupSteps.size());
            // Steps are joined with no separator and rendered as HTML; with several routes the
            // label ends up showing the last route that has any steps.
            if (groupSteps.size() > 0) {
                String stepsStr = "";
                for (String temp : groupSteps) {
                    stepsStr += temp;
                }
                detailsLabel.setText(Html.fromHtml(stepsStr));
            }
            polyOptions = new PolylineOptions().geodesic(true)
                    .color(getResources().getColor(R.color.text_phone)).width(10);
            // Get all points within the route
            for (int i = 0; i < route.points.size(); i++) {
                polyOptions.add(route.points.get(i));
            }
            // Draw polyline of the route ( one route )
            routePolylines.add(map.addPolyline(polyOptions));
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Unlike loadTraffic this centres the request on the camera target, so panning or searching
     * loads locations around the new view; drawn routes are left in place.
     */
    @Override
    public void onCameraIdle() {
        LatLng latLngCenter = map.getCameraPosition().target;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("lat", latLngCenter.latitude);
        map.put("lon", latLngCenter.longitude);
        map.put("statusList", "0,1,2,3");
        map.put("type", trafficType);
        new Thread() {
            @Override
            public void run() {
                TrafficApi.request(context, map, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        handleTrafficResponse(result);
                    }

                    @Override
                    public void onFailure(ApiResponse result) {

                    }
                });
            }
        }.start();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
    }

    /**
     * Needs Play services and either fine or coarse permission; it zooms to the last known
     * location at level 15, then requests updates, which the listener stops after its first fix.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (checkPlayServices()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //Last location
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastLocation != null) {
                    try {
                        CameraUpdate cameraUpdate = CameraUpdateFactory
                                .newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                                        15);
                        map.animateCamera(cameraUpdate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(context, "onConnectionFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Toast.makeText(context, "onConnectionSuspended", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate and return the layout
        if (mainView == null || mainView.getContext() != getActivity()) {
            // The view is inflated once per activity (its search fragment belongs to the activity).
            // Later calls reuse the same static view, while the per-view lists below are recreated
            // each time.
            mainView = inflater.inflate(R.layout.fragment_traffic, container,
                    false);
        }
        if (mainView.getParent() != null) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
        context = this.getContext();
        // Traffic condition variables
        routeAddresses = new ArrayList<>();
        displayedLocations = new ArrayList<>();
        locationList = null;
        user = PreferenceStore.getUser(context);
        trafficType = getArguments().getInt("type", 1);
        bindViews();
        // The MapView's lifecycle is driven directly here rather than forwarded from the
        // fragment's own callbacks.
        mapView.onCreate(null);
        mapView.onResume();
        // If the setting cannot be read the value stays 0, which equals LOCATION_MODE_OFF, so the
        // prompt is shown.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // The dialog cannot be cancelled: "no" only dismisses it, "yes" dismisses it and opens the
        // system location settings.
        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            TextView textConfirm = dialog.findViewById(R.id.textConfirm);
            textConfirm.setText(this.getResources().getString(R.string.confirmTurnOnGPS));
            Button btnNo = dialog.findViewById(R.id.btnConfirmNo);
            Button btnYes = dialog.findViewById(R.id.btnConfirmYes);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Open the system location settings
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
        /* Find Autocomplete Search Bar*/
        autocompleteFragment = (PlaceAutocompleteFragment)
                getActivity().getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

        // The autocomplete fragment belongs to the activity's fragment manager and is found by id;
        // its input text is set white and its clear button hidden.
        EditText editText = autocompleteFragment.getView().findViewById(R.id.place_autocomplete_search_input);
        editText.setTextColor(getResources().getColor(R.color.white));
        ImageButton clearButton = autocompleteFragment.getView().findViewById(R.id.place_autocomplete_clear_button);
        clearButton.setVisibility(View.INVISIBLE);

        AutocompleteFilter autoFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(2)
                .build();
        autocompleteFragment.setFilter(autoFilter);
        // Choosing a place only animates the camera to it at zoom 15; the camera idle that follows
        // loads traffic around it.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {

            @Override
            public void onPlaceSelected(Place place) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(place.getLatLng(),
                        15);
                if (cameraUpdate != null) {
                    map.animateCamera(cameraUpdate);
                }
            }

            @Override
            public void onError(Status status) {
            }
        });
        // Stores the fix, animates the camera only on the very first fix, then removes its own
        // updates, so each client connection yields a single fix.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                System.out.println("Test: " + location.getLatitude() + " - " + location.getLongitude());
                try {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    currentLatLng = latLng;
                    if (lastLatitude == null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                        if (cameraUpdate != null) {
                            map.animateCamera(cameraUpdate);
                        }
                    }
                    lastLatitude = location.getLatitude();
                    lastLongitude = location.getLongitude();
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        };
        // High accuracy with 1 ms intervals asks for a fix as soon as possible; the client is only
        // built here and is connected in onResume.
        try {
            // Create the LocationRequest object
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(1);
            locationRequest.setFastestInterval(1);
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // onMapReady runs later, asynchronously, and starts the first traffic load.
        mapView.getMapAsync(TrafficMapFragment.this);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Acts only while the client is still connected; onStop normally has disconnected it
        // already.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            googleApiClient.disconnect();
        }
        System.out.println("Framgent Cricle: Destroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Loading the Google Directions
        LatLng destination = marker.getPosition();
        // The origin is the device fix and the destination the tapped marker's position.
        LatLng origin = currentLatLng;
        // Before the first fix there is no origin, so no directions are requested.
        if (origin != null) {
            requestDirections(origin, destination);
        }
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // The map is stored in the static field before any listener is registered, since the
        // callbacks read it from there.
        map = gMap;

        map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        map.setOnMarkerClickListener(TrafficMapFragment.this);
        map.setOnMyLocationButtonClickListener(TrafficMapFragment.this);
        map.setOnCameraMoveStartedListener(TrafficMapFragment.this);
        map.setOnInfoWindowClickListener(TrafficMapFragment.this);
        map.setOnInfoWindowCloseListener(TrafficMapFragment.this);
        map.setOnCameraIdleListener(TrafficMapFragment.this);
        enableMyLocation();
        map.setBuildingsEnabled(false);
        map.setIndoorEnabled(false);
        map.setTrafficEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = map.setMapStyle(MapStyleOptions
                    .loadRawResourceStyle(context, R.raw.mapstyle_night));

            if (!success) {
                System.out.println("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            System.out.println("Can't find style. Error: " + e.getMessage());
        }

        if (map != null) {
            clearMarkers();
            loadTraffic(trafficType);
        }
    }

    /**
     * A tap hides the previous info window and details panel and removes routes; tapping the same
     * marker again only deselects it. Returning false lets the map's default handling run as well,
     * which centres the camera and opens the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
            infoWindowLayout.setVisibility(View.GONE);
            if (routePolylines != null) {
                for (Polyline line : routePolylines) {
                    line.remove();
                }
            }
            if (selectedMarker.equals(marker)) {
                selectedMarker = null;
                return false;
            }
        }

        marker.showInfoWindow();
        selectedMarker = marker;

        return false;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != APP_PERMISSION_REQUEST_CODE) {
            return;
        }
        if (SearchUtil.containsWithZeroFlag(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Records the refusal; the my location layer stays off.
            permissionDenied = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (googleApiClient != null) {
            // Connecting on every resume makes onConnected request a fresh single fix each time
            // the fragment returns.
            googleApiClient.connect();
        }
        // The view must be focusable and focused for the key listener to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // On back release the toolbar title is reset before leaving. Only the back key is
                // consumed; other keys go on to the activity.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                    TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
                    toolbarTitle.setText(TrafficMapFragment.this.getResources().getString(R.string.searchInfo));
                    getActivity().onBackPressed();
                }
                // True for both the down and up events of the back key, so the down event is
                // consumed as well.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Location updates stop and the client disconnects on stop; onResume connects it again.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            googleApiClient.disconnect();
        }
    }

    /**
     * One view is inflated once and reused for every marker, with its texts overwritten on each
     * call.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        CustomInfoWindowAdapter() {
            infoView = getActivity().getLayoutInflater()
                    .inflate(R.layout.custom_info_contents, null);
        }

        /**
         * A non-null view here replaces the whole info window frame, so getInfoContents is not
         * consulted.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            // getting values from selected marker
            // get the title
            TextView titleView = infoView.findViewById(R.id.title);
            titleView.setText(marker.getTitle());
            // get the description
            TextView snippetView = infoView.findViewById(R.id.snippet);
            snippetView.setText(marker.getSnippet());
            // return the customized view
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }


}

/*
 * Tests the map screens reached from the drawer menu: last location, live tracking, the
 * nearby-places grid and the traffic-sign map. They run under Robolectric with the local backend,
 * an MQTT broker and a shadowed Geocoder. setUp signs in and opens MainActivity with START_SERVICE
 * "1". When a screen needs a device, a test stores one with a fresh id, opens the screen through
 * openMenu by group and child index, and reads the shown fragment, its views and its GoogleMap.
 * Geocoder results come from a static list on GeocoderShadow that is not reset between tests.
 * Several tests leave a screen before its answers arrive and check that nothing stays behind.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.custom.DynamicGridView;
import com.lanvelix.iot.ccs.core.model.Device;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config puts GeocoderShadow in place for every test, so Geocoder calls made inside the app
 * reach it.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = MapsTest.GeocoderShadow.class)
public class MapsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** Android's Geocoder answers every look-up with the addresses set here (Robolectric's lacks the name search). */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Shared by every test in the run and never reset here, so a test that depends on
         * geocoding sets it first.
         */
        static List<Address> found = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        TestSupport.signIn(context);
        // "1" marks a selected car, so the screens take the path that expects one.
        PreferenceStore.setStartService(context, "1");
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        TestSupport.settle();
    }

    private String storeDevice() {
        // nanoTime makes each device id new, so backend content and MQTT topics from one test do
        // not reach another.
        String deviceId = "MAP" + System.nanoTime();
        // The stored device carries only its id.
        PreferenceStore.setDevice(context, new Gson().fromJson("{\"deviceId\":\"" + deviceId + "\"}", Device.class));
        return deviceId;
    }

    /** Taps a child entry of the drawer menu. */
    private void openMenu(int group, int child) throws Exception {
        ExpandableListView menu = main.findViewById(R.id.exp_able_lv);
        menu.expandGroup(group);
        // The group is expanded first so its children have rows in the list, and the packed child
        // position is turned into the flat position the click needs.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        TestSupport.settle();
    }

    /** Opens the screen as the drawer menu does, without letting its requests answer yet. */
    private void openAtOnce(BaseFragment screen) {
        // No settle follows, so the screen's requests are still pending when the test acts.
        FragmentHelper.addFragment(main.getSupportFragmentManager(), screen);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Whether the shown screen keeps a volume key from the activity. */
    private boolean keepsVolumeKey() {
        // dispatchKeyEvent returns true when some view in the screen handles the key.
        return shown().getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private GoogleMap map() throws Exception {
        // getMapAsync answers through a callback, so a one-element array carries the map out of
        // the lambda; it stays null if the callback has not run after settling.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) shown().getView().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        TestSupport.settle();
        return map[0];
    }

    private static void assertAt(double lat, double lon, LatLng at) {
        // Coordinates must match within 1e-6 degrees, which allows for floating-point rounding.
        assertEquals(lat, at.latitude, 1e-6);
        assertEquals(lon, at.longitude, 1e-6);
    }

    private static Address address(double lat, double lon, String line) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lon);
        a.setAddressLine(0, line);
        // The shown address joins the line and the locality, giving for example "12 Hang Bac,
        // Hanoi".
        a.setLocality("Hanoi");
        return a;
    }

    @Test
    public void lastLocationShowsTheDevicesLastContentAndOpensTheCarScreens() throws Exception {
        String deviceId = storeDevice();
        // The backend's last content for the device gives the marker position and the camera
        // target, while the shadow geocoder gives the address text.
        BackendServer.get().contents.put(deviceId, JsonParser.parseString(
                "{\"deviceid\":\"" + deviceId + "\",\"lat\":\"21.0281\",\"lon\":\"105.852\",\"speed\":\"42\","
                + "\"rpm\":\"1500\",\"fuelLevel\":\"60\",\"engineCoolantTemperature\":\"88\"}").getAsJsonObject());
        GeocoderShadow.found = Arrays.asList(address(21.0281, 105.852, "12 Hang Bac"));
        openMenu(2, 0);
        assertEquals(1, map().getMarkers().size());
        assertAt(21.0281, 105.852, map().getMarkers().get(0).getPosition());
        assertAt(21.0281, 105.852, map().getCameraPosition().target);
        assertEquals("12 Hang Bac, Hanoi", text(R.id.tvAddress));
        // The time is expected in 12-hour form without a leading zero, such as 9:05 AM or 12:40
        // PM.
        assertTrue(text(R.id.timeLocation), text(R.id.timeLocation).matches("(1[0-2]|[1-9]):[0-5]\\d [AP]M"));

        // Each row holds a button id, the screen class the button must open and the string
        // resource of the toolbar title; popping after each row returns to the last-location
        // screen.
        Object[][] buttons = {{R.id.btnLiveTrachking, LocationMapFragment.class, R.string.liveTrachking},
                {R.id.btnDevice, DeviceListFragment.class, R.string.device}, {R.id.btnInfo, CarStatusFragment.class, R.string.carInfo}};
        for (Object[] b : buttons) {
            Fragment from = shown();
            from.getView().findViewById((Integer) b[0]).performClick();
            TestSupport.settle();
            assertEquals(b[1], shown().getClass());
            assertEquals(context.getString((Integer) b[2]), title());
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void lastLocationWithoutContentOrDevice() throws Exception {
        storeDevice();
        openMenu(2, 0);
        // With a device but no stored content, the screen toasts an error and shows no marker.
        assertEquals(context.getString(R.string.getDataError), ShadowToast.getTextOfLatestToast());
        assertEquals(0, map().getMarkers().size());

        main.getSupportFragmentManager().popBackStackImmediate();
        // Without a stored device the screen asks to connect one, and Yes opens the add-device
        // screen.
        PreferenceStore.setDevice(context, null);
        openMenu(2, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.confirmConnectDevice), ((TextView) dialog.findViewById(R.id.textConfirm)).getText().toString());
        dialog.findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
        assertEquals(AddDeviceFragment.class, shown().getClass());
        assertEquals(context.getString(R.string.connectDevice), title());
    }

    @Test
    public void lastLocationLeftBeforeItsAnswer() throws Exception {
        storeDevice();
        // The screen is left before any request answers; settling afterwards lets the late answers
        // arrive, and they must not bring the screen back.
        openAtOnce(new LastLocationFragment());
        main.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.settle();
        assertFalse(shown() instanceof LastLocationFragment);
    }

    @Test
    public void liveTrackingLeftBeforeItsFirstRefreshStopsAndLetsGoOfTheAdapterData() throws Exception {
        storeDevice();
        // With Bluetooth on, live tracking reads its data from SEND_DATA broadcasts.
        PreferenceStore.setConnectBluetooth(context, true);
        openAtOnce(new LocationMapFragment());
        main.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.settle();
        // No DataReceiver of the live-tracking screen may stay registered once the screen is left.
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SEND_DATA"))) {
            assertFalse(r instanceof LocationMapFragment.DataReceiver);
        }
    }

    @Test
    public void liveTrackingFollowsTheAdapterServiceAndMqtt() throws Exception {
        storeDevice();
        PreferenceStore.setConnectBluetooth(context, true);
        openMenu(2, 1);
        // Offline is shown until the first data arrives.
        assertEquals(context.getString(R.string.offline), text(R.id.timeLocation));
        // Delivers position and speed in a SEND_DATA broadcast, as the adapter service would; the
        // screen then turns online, shows the speed with its unit and moves the marker.
        context.sendBroadcast(new Intent("SEND_DATA").putExtra("dataOBD", "{\"lat\":\"21.03\",\"lon\":\"105.85\",\"speed\":\"40\"}"));
        TestSupport.settle();
        assertEquals(context.getString(R.string.online), text(R.id.timeLocation));
        assertEquals("40 Km/h", text(R.id.tvAddress));
        assertAt(21.03, 105.85, map().getMarkers().get(0).getPosition());

        main.getSupportFragmentManager().popBackStackImmediate();
        String deviceId = storeDevice();
        PreferenceStore.setConnectBluetooth(context, false);
        openMenu(2, 1);
        // A separate client with the device's id publishes at QoS 0 with the retained flag set, so
        // the broker keeps the message for a subscriber that connects later.
        MqttClient device = new MqttClient("tcp://mqtt.example:1883", deviceId, new MemoryPersistence());
        device.connect();
        device.publish("/SCPCloud/DEVICE/" + deviceId, "{\"lat\":\"21.04\",\"lon\":\"105.86\",\"speed\":\"55\"}".getBytes("UTF-8"), 0, true);
        device.disconnect();
        // Settles up to 20 times until the MQTT message has reached the screen.
        for (int i = 0; i < 20 && !text(R.id.tvAddress).equals("55 Km/h"); i++) {
            TestSupport.settle();
        }
        assertEquals(context.getString(R.string.online), text(R.id.timeLocation));
        assertEquals("55 Km/h", text(R.id.tvAddress));
        // The MQTT update moves the single marker instead of adding another.
        assertEquals(1, map().getMarkers().size());
        assertAt(21.04, 105.86, map().getMarkers().get(0).getPosition());
    }

    private static void touch(View view, int action, View at) {
        // Aims at the centre of the given child; its left and top are relative to the grid, which
        // matches the coordinates the grid's own touch events use.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static List<Object> keys(DynamicGridView grid) {
        List<Object> keys = new ArrayList<>();
        // The adapter's items are the category keys in their shown order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            keys.add(grid.getAdapter().getItem(i));
        }
        return keys;
    }

    private DynamicGridView grid() {
        return shown().getView().findViewById(R.id.dynamicGrid);
    }

    private void tap(String key) throws Exception {
        // indexOf gives -1 for a key that is not in the grid.
        int at = keys(grid()).indexOf(key);
        grid().performItemClick(null, at, 0);
        TestSupport.settle();
    }

    @Test
    public void placesGridKeepsItsOrderAndOpensEachCategory() throws Exception {
        openMenu(1, 0);
        assertFalse(keepsVolumeKey());
        DynamicGridView grid = grid();
        assertEquals(Arrays.asList("trafficLeft", "fuelStoreLeft", "motel", "restaurant", "coffe", "airport", "superMarket",
                "pharmacy", "school", "hospital", "packing", "atm", "store", "duongCam", "tacDuong"), keys(grid));
        assertEquals(context.getString(R.string.fuelStoreLeft), ((TextView) grid.getChildAt(1).findViewById(R.id.txtMenu)).getText().toString());
        // Presses on the first cell and settles, then moves to the third cell and releases there.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        TestSupport.settle();
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        TestSupport.settle();
        List<Object> order = keys(grid);
        // The dragged first key lands in third place and the two keys after it shift forward.
        assertEquals(Arrays.asList("fuelStoreLeft", "motel", "trafficLeft"), order.subList(0, 3));
        assertEquals(context.getString(R.string.trafficLeft), ((TextView) grid.getChildAt(2).findViewById(R.id.txtMenu)).getText().toString());

        main.getSupportFragmentManager().popBackStackImmediate();
        openMenu(1, 0);
        // After reopening, the dragged order is kept.
        assertEquals(order, keys(grid()));
        tap("restaurant");
        assertEquals(TrafficMapFragment.class, shown().getClass());
        // The traffic map receives the category number in its "type" argument, which is 5 for
        // restaurant.
        assertEquals(5, shown().getArguments().getInt("type"));
        assertEquals(context.getString(R.string.restaurant), title());

        main.getSupportFragmentManager().popBackStackImmediate();
        // These two categories only show a notice dialog; after it is dismissed the grid screen is
        // still shown.
        for (String key : new String[]{"duongCam", "tacDuong"}) {
            tap(key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(context.getString(R.string.msgLocationSoon), ((TextView) dialog.findViewById(R.id.textConfirm)).getText().toString());
            dialog.findViewById(R.id.btnConfirmOK).performClick();
        }
        assertEquals(NearbyPlacesFragment.class, shown().getClass());
    }

    @Test
    public void trafficMapShowsSignsNearbyWithRoutesAndSearch() throws Exception {
        // Location permission and an enabled GPS provider let the map follow the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMenu(1, 1);
        assertFalse(keepsVolumeKey());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.0285);
        here.setLongitude(105.8542);
        shadowOf(locationManager).simulateLocation(here);
        TestSupport.settle();
        GoogleMap map = map();
        // The fix at 21.0285, 105.8542 brings four markers.
        assertEquals(4, map.getMarkers().size());
        Marker sign = null;
        // Picks the marker with this title; if several match, the last one wins.
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals("Cấm đi ngược chiều")) sign = m;
        }
        assertEquals("Hàng Bạc, Hoàn Kiếm", sign.getSnippet());
        // The icon's bitmap traces back to the drawable sign_02.
        assertEquals(R.drawable.sign_02, shadowOf(shadowOf(sign.getIcon()).getCreatedFromBitmap()).getCreatedFromResId());

        map.clickMarker(sign);
        assertEquals("Cấm đi ngược chiều", ((TextView) map.getInfoWindow().findViewById(R.id.title)).getText().toString());
        // Tapping the info window draws a route from the current fix to the sign at 21.0281,
        // 105.852 and shows the directions panel.
        map.clickInfoWindow();
        TestSupport.settle();
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertAt(21.0285, 105.8542, route.get(0));
        assertAt(21.0281, 105.852, route.get(route.size() - 1));
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.infoRL).getVisibility());
        assertTrue(text(R.id.detailsLabel).startsWith("Head "));
        // Closing the panel clears the route and hides the panel.
        shown().getView().findViewById(R.id.close).performClick();
        assertEquals(0, map.getPolylines().size());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.infoRL).getVisibility());

        // The search goes through the shadow geocoder, so the camera moves to the address set here
        // and a fifth marker appears.
        GeocoderShadow.found = Arrays.asList(address(10.7769, 106.7009, "Ho Chi Minh City"));
        EditText search = main.findViewById(R.id.place_autocomplete_search_input);
        search.setText("Ho Chi Minh City");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.settle();
        assertAt(10.7769, 106.7009, map.getCameraPosition().target);
        assertEquals(5, map.getMarkers().size());
        // Moving the camera back near the signs must not add them again.
        map.dragCamera(new LatLng(21.0285, 105.8542));
        TestSupport.settle();
        assertEquals(5, map.getMarkers().size());
    }

    @Test
    public void aSignTappedBeforeTheFirstLocationFixDrawsNoRoute() throws Exception {
        // No permission or location fix is given here; dragging the camera alone loads the signs.
        openMenu(1, 1);
        GoogleMap map = map();
        map.dragCamera(new LatLng(21.0285, 105.8542));
        TestSupport.settle();
        Marker sign = null;
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals("Cấm đi ngược chiều")) sign = m;
        }
        map.clickMarker(sign);
        map.clickInfoWindow();
        TestSupport.settle();
        // Without a fix there is no start point, so no route is drawn and the panel stays hidden.
        assertEquals(0, map.getPolylines().size());
        assertEquals(View.GONE, shown().getView().findViewById(R.id.infoRL).getVisibility());
    }

    @Test
    public void aSecondTrafficMapOpensOverTheFirstWithOnlyItsOwnMarkers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(21.0285);
        here.setLongitude(105.8542);
        openMenu(1, 1);
        shadowOf(locationManager).simulateLocation(here);
        TestSupport.settle();
        assertEquals(4, map().getMarkers().size());

        // The places grid opens over the sign map, and the atm category opens a second traffic
        // map.
        openMenu(1, 0);
        tap("atm");
        shadowOf(locationManager).simulateLocation(here);
        TestSupport.settle();
        assertEquals(TrafficMapFragment.class, shown().getClass());
        assertEquals(context.getString(R.string.atm), title());
        List<String> titles = new ArrayList<>();
        for (Marker m : map().getMarkers()) {
            titles.add(m.getTitle());
        }
        // After a new fix only the ATM marker is shown, and none of the first map's signs.
        assertEquals(Arrays.asList("ATM Hồ Gươm"), titles);
    }
}

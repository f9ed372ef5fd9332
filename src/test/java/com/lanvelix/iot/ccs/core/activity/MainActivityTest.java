/*
 * Robolectric tests of the main screen: drawer navigation and titles, logout, the car selector
 * with its Bluetooth adapter connection, the home icons, SOS dialing and the start extras. Before
 * each test a user is signed in against BackendServer and the start-service flag is set to "0", so
 * no adapter counts as running. Helpers sit between the tests and the UI. tapMenu turns group and
 * child indexes into the flat positions the drawer's ExpandableListView clicks on. started drains
 * the queue of started activities, and until polls in real time. newCar registers an adapter and a
 * car through DeviceApi and CarApi, the same way the app's own screens do.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import obd.ObdAdapter;
import unnamed.AccountFragment;
import unnamed.AddDeviceFragment;
import unnamed.CarApi;
import unnamed.CarStatusFragment;
import unnamed.CarListFragment;
import unnamed.CheckDeviceFragment;
import unnamed.ConfigFragment;
import unnamed.DeviceApi;
import unnamed.DeviceListFragment;
import unnamed.DiagnoseFragment;
import unnamed.FeedbackFragment;
import unnamed.HomeFragment;
import unnamed.LastLocationFragment;
import unnamed.LocationMapFragment;
import unnamed.NearbyPlacesFragment;
import unnamed.PackageFragment;
import unnamed.PreferenceStore;
import unnamed.RemindFragment;
import unnamed.TrafficMapFragment;
import unnamed.TransactionHistoryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * Application context shared by preferences, resources and shadow lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Signed-in account whose id the backend calls and cars are tied to.
     */
    private User user;

    @Before
    public void signIn() throws Exception {
        BackendServer.start();
        user = TestSupport.signIn(context);
        // "0" means no adapter service is running. goDrivingAsksToConnectWhileNoAdapterRuns relies
        // on this to get the connect question, and sets "1" later to skip it.
        PreferenceStore.setStartService(context, "0");
    }

    private MainActivity start(Intent intent) throws Exception {
        // Each call builds a fresh MainActivity. theStartExtrasOpenTheirPagesOrResetTheService
        // calls it three times with different extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.settle();
        return main;
    }

    /** Taps the drawer entry (group, child; child -1 for a plain group), expanding its group first. */
    private void tapMenu(MainActivity main, int group, int child) throws Exception {
        ExpandableListView menu = main.findViewById(R.id.exp_able_lv);
        // performItemClick works on flat positions, which shift as groups open. For example, if
        // only group 2 is open and has four children, group 3 sits at flat position 7, not 3.
        int groupAt = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // With the default handling a group click toggles it, so an already open group is not
        // clicked again; doing so would close it and remove the child's position.
        if (child >= 0 && !menu.isGroupExpanded(group)) {
            menu.performItemClick(null, groupAt, group);
        }
        // A child of -1 means the group row itself is the entry.
        int at = child < 0 ? groupAt : menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        menu.performItemClick(null, at, 0);
        TestSupport.settle();
    }

    private static Fragment shown(MainActivity main) {
        // The page shown is whatever fragment currently fills the content_main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The last activity the screen started (the others are dropped). */
    private static Intent started(MainActivity main) {
        Intent last = shadowOf(main).getNextStartedActivity();
        // The empty loop only drains the queue. The next call then sees only activities started
        // after this one, and gets null if nothing new was started.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return last;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. On timeout it returns without failing, so the
        // following assertions report the problem.
        for (int i = 0; !done.getAsBoolean() && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** An adapter registered on the backend (as AddDeviceFragment does; none for a null MAC) and its car (as CarCreateFragment does). */
    private int newCar(String adapterMac, String plate) throws Exception {
        // A null MAC leaves the device id empty, so the car is created with no adapter. Otherwise
        // the id is taken from the first entry of the returned "list".
        String device = adapterMac == null ? "" : TestSupport.call(cb -> DeviceApi.addDevice(context, TestSupport.params("accountId",
                user.getId(), "deviceId", adapterMac, "barCode", plate), null, cb)).getJsonObject().getJSONArray("list").getJSONObject(0).getString("id");
        // The plate doubles as the model, so the selector shows names like "Toyota 30A-22222".
        JSONObject car = new JSONObject(TestSupport.params("userId", user.getId(), "manufacturer", "Toyota", "model", plate,
                "licensePlate", plate, "year", "2020"));
        // Returns the new car's backend id, which the tests compare with the car stored by the
        // selector.
        return TestSupport.call(cb -> CarApi.createCar(context, TestSupport.params("deviceId", device), car, cb))
                .getJsonObject().getInt("id");
    }

    @Test
    public void everyDrawerEntryOpensItsScreenWithItsTitle() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        // Each row is {group, child, expected fragment, expected title}; a child of -1 is a plain
        // group. Home is tapped last, so the run ends back on the start page.
        Object[][] entries = {
                {1, 0, NearbyPlacesFragment.class, R.string.searchInfo},
                {1, 1, TrafficMapFragment.class, R.string.trafficLeft},
                {2, 0, LastLocationFragment.class, R.string.yourCar},
                {2, 1, LocationMapFragment.class, R.string.yourCar},
                {2, 2, DeviceListFragment.class, R.string.yourCar},
                {2, 3, CarStatusFragment.class, R.string.car},
                {3, -1, DiagnoseFragment.class, R.string.diagnose},
                {4, -1, RemindFragment.class, R.string.remind},
                {5, 0, AccountFragment.class, R.string.account},
                {5, 1, PackageFragment.class, R.string.buyLicenseAccount},
                {5, 2, TransactionHistoryFragment.class, R.string.transactionHistory},
                {5, 3, FeedbackFragment.class, R.string.feedback},
                {6, -1, ConfigFragment.class, R.string.config},
                {0, -1, HomeFragment.class, R.string.home},
        };
        for (Object[] e : entries) {
            tapMenu(main, (Integer) e[0], (Integer) e[1]);
            assertEquals(e[2], shown(main).getClass());
            assertEquals(context.getString((Integer) e[3]), title(main));
        }
        // Moves off the home page first, so the home button has something to replace.
        tapMenu(main, 2, 0);
        main.findViewById(R.id.imgHome).performClick();
        TestSupport.settle();
        assertEquals(HomeFragment.class, shown(main).getClass());
        // Only one fragment remains in the manager, so going home does not leave earlier pages
        // stacked behind it.
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        assertEquals(context.getString(R.string.home), title(main));
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        // Group 5 child 4 is the entry after the four account pages in the table above; it asks
        // for confirmation before logging out.
        tapMenu(main, 5, 4);
        assertEquals(context.getString(R.string.confirmLogout), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textConfirm));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        // Confirming clears the stored user, the logged-in flag and the password together.
        assertNull(PreferenceStore.getUser(context));
        assertFalse(PreferenceStore.isLoggedIn(context));
        assertNull(PreferenceStore.getPassword(context));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCarSelectorPicksACarAndConnectsItsAdapter() throws Exception {
        // The first car's adapter uses a MAC the Bluetooth shadow never bonds. The second uses
        // ObdAdapter.ADDRESS without colons, the form the backend stores.
        newCar("AABBCCDDEEFF", "30A-11111");
        int second = newCar(ObdAdapter.ADDRESS.replace(":", ""), "30A-22222");
        ObdAdapter adapter = ObdAdapter.install();
        // Adds a bonded device with no name, so the selector's scan of bonded devices must cope
        // with a missing name.
        bondNamelessDevice();
        MainActivity main = start(new Intent(context, MainActivity.class));
        // the first car's adapter is not bonded here
        assertEquals(context.getString(R.string.needConnectBT), ShadowToast.getTextOfLatestToast());
        // statusConnect on the home page mirrors whether an adapter service is running.
        assertEquals("OFF", text(shown(main).getView(), R.id.statusConnect));

        View header = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
        header.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        ListView cars = main.findViewById(R.id.listCarMenu);
        assertEquals(View.VISIBLE, cars.getVisibility());
        // Three rows: the two cars plus a last entry that opens the car list page, as the click at
        // position 2 shows below.
        assertEquals(3, cars.getAdapter().getCount());
        cars.performItemClick(null, 1, 1);
        assertEquals("Toyota 30A-22222", text(header, R.id.txt_car_name));
        assertEquals("30A-22222", text(header, R.id.txt_license_plate));
        // Picking a car stores it right away, before any adapter connection exists.
        assertEquals(second, PreferenceStore.getCar(context).getId());
        // Waits until the stored device belongs to the second car. A find broadcast sent earlier
        // could otherwise be matched against the first car's device.
        until(() -> PreferenceStore.getDevice(context) != null && PreferenceStore.getDevice(context).getCarId() == second);
        adapter.broadcastFound(main);
        TestSupport.settle();
        TestSupport.settle();
        // Exactly one service start is expected: RunHandleDevice, given the colon form of the
        // address. The null check right after proves there was no second start.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RunHandleDevice.class.getName(), service.getComponent().getClassName());
        assertEquals(ObdAdapter.ADDRESS, service.getStringExtra("address"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(context.getString(R.string.selectedCar), ShadowToast.getTextOfLatestToast());
        // "1" marks the adapter service as started, which also turns the home status to ON.
        assertEquals("1", PreferenceStore.getStartService(context));
        assertEquals("ON", text(shown(main).getView(), R.id.statusConnect));

        // one tap opens the list again after a pick; the first car's adapter is not bonded
        header.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        assertEquals(View.VISIBLE, cars.getVisibility());
        // Switching to the first car, whose adapter is not bonded, drops the connection status
        // back to OFF.
        cars.performItemClick(null, 0, 0);
        TestSupport.settle();
        assertEquals("OFF", text(shown(main).getView(), R.id.statusConnect));
        // the second car again, its adapter now out of reach: the earlier find does not count
        header.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        cars.performItemClick(null, 1, 1);
        TestSupport.settle();
        TestSupport.settle();
        Dialog retry = ShadowDialog.getLatestDialog();
        // The retry question is built from two strings: dontSearchOBD + ". " + reTry + "?".
        assertEquals(context.getString(R.string.dontSearchOBD) + ". " + context.getString(R.string.reTry) + "?",
                text(retry.getWindow().getDecorView(), R.id.textConfirm));
        // A failed search resets the service flag to "0".
        assertEquals("0", PreferenceStore.getStartService(context));
        assertEquals("OFF", text(shown(main).getView(), R.id.statusConnect));
        // Declining the retry leaves the screen as it is, so the selector can be used again.
        retry.findViewById(R.id.btnConfirmNo).performClick();

        header.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        assertEquals(View.VISIBLE, cars.getVisibility());
        // Position 2 is the entry after the two cars, which opens CarListFragment under the car
        // title.
        cars.performItemClick(null, 2, 2);
        TestSupport.settle();
        assertEquals(CarListFragment.class, shown(main).getClass());
        assertEquals(context.getString(R.string.car), title(main));
        // the first car again, picked from the car list page
        header.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        // needConnectBT was already shown at start, so the toast is cleared to prove this pick
        // shows it again.
        ShadowToast.reset();
        cars.performItemClick(null, 0, 0);
        TestSupport.settle();
        assertEquals(context.getString(R.string.needConnectBT), ShadowToast.getTextOfLatestToast());
    }

    /** A paired device whose name is not known yet. */
    static void bondNamelessDevice() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Copies the current bonded set and adds to it, so devices bonded earlier stay bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(bluetooth.getBondedDevices());
        bonded.add(bluetooth.getRemoteDevice("11:22:33:44:55:66"));
        shadowOf(bluetooth).setBondedDevices(bonded);
    }

    @Test
    public void aCarWithoutAdapterClosesTheConnectingDialog() throws Exception {
        // A car with no adapter registered, so the app has nothing to connect to.
        newCar(null, "30A-33333");
        start(new Intent(context, MainActivity.class));
        ArrayList<View> connecting = new ArrayList<>();
        // Looks only at dialogs still showing and collects any view whose text is connectCar. Zero
        // matches means the connecting dialog was closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().findViewsWithText(connecting, context.getString(R.string.connectCar), View.FIND_VIEWS_WITH_TEXT);
            }
        }
        assertEquals(0, connecting.size());
    }

    @Test
    public void homeShowsTheConnectionAndItsIconsOpenTheirScreens() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        // With the flag at "0", the home page starts out showing OFF.
        HomeFragment home = (HomeFragment) shown(main);
        assertEquals("OFF", text(home.getView(), R.id.statusConnect));
        // Each row is {icon id, expected fragment, expected title}.
        Object[][] icons = {
                {R.id.btnMenuThongTin, CarStatusFragment.class, R.string.yourCar},
                {R.id.btnMenuViTri, LastLocationFragment.class, R.string.yourCar},
                {R.id.btnMenuHanhTrinh, LocationMapFragment.class, R.string.yourCar},
                {R.id.btnMenuDongCo, NearbyPlacesFragment.class, R.string.searchInfo},
                {R.id.btnMenuDien, DiagnoseFragment.class, R.string.diagnose},
                {R.id.btnMenuCanhBao, RemindFragment.class, R.string.remind},
                {R.id.btnMenuNhienLieu, ConfigFragment.class, R.string.config},
        };
        for (Object[] icon : icons) {
            // The clicks go through the first HomeFragment's view, kept from before the first
            // replacement.
            home.getView().findViewById((Integer) icon[0]).performClick();
            TestSupport.settle();
            assertEquals(icon[1], shown(main).getClass());
            assertEquals(context.getString((Integer) icon[2]), title(main));
        }
    }

    @Test
    public void goDrivingAsksToConnectWhileNoAdapterRuns() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        View home = shown(main).getView();
        home.findViewById(R.id.btnGoDriving).performClick();
        assertEquals(context.getString(R.string.confirmConnectDevice), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textConfirm));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmNo).performClick();
        // "No" still opens driving, just without connecting first.
        assertEquals(DrivingActivity.class.getName(), started(main).getComponent().getClassName());
        home.findViewById(R.id.btnGoDriving).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
        // "Yes" sends the user to the page for adding an adapter instead.
        assertEquals(AddDeviceFragment.class, shown(main).getClass());
        assertEquals(context.getString(R.string.connectDevice), title(main));

        // With the service flag at "1", the adapter counts as running and no question is asked.
        PreferenceStore.setStartService(context, "1");
        home.findViewById(R.id.btnGoDriving).performClick();
        assertEquals(DrivingActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void sosShowsTheStoredNumbersAndATapDials() throws Exception {
        // Each number is stored as country code plus number; the SOS page shows "+" + code +
        // number, here "+84113".
        PreferenceStore.setSosPolice(context, "84", "113");
        PreferenceStore.setSosHelp(context, "84", "115");
        MainActivity main = start(new Intent(context, MainActivity.class));
        shown(main).getView().findViewById(R.id.btnSOS).performClick();
        TestSupport.settle();
        // The SOS page is found by its "SOS" tag, not in the content_main container.
        View sos = main.getSupportFragmentManager().findFragmentByTag("SOS").getView();
        assertEquals("+84113", text(sos, R.id.txtPhonePolice));
        assertEquals("+84115", text(sos, R.id.txtPhoneHospital));
        // No fire number was stored, so its row is empty and tapping it starts nothing.
        assertEquals("", text(sos, R.id.txtPhoneFire));
        // Drains activities started earlier, so each null check below only sees the tap before it.
        started(main);
        sos.findViewById(R.id.callPhoneFire).performClick();
        assertNull(started(main));
        sos.findViewById(R.id.callPhonePolice).performClick();
        assertNull(started(main)); // not before the call permission is granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        sos.findViewById(R.id.callPhonePolice).performClick();
        Intent call = started(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent dials the same "+"-prefixed number the page shows.
        assertEquals("tel:+84113", call.getDataString());
    }

    @Test
    public void theStartExtrasOpenTheirPagesOrResetTheService() throws Exception {
        // The "device" extra opens the check page for the adapter, titled connectDevice.
        MainActivity main = start(new Intent(context, MainActivity.class).putExtra("device", true));
        assertEquals(CheckDeviceFragment.class, shown(main).getClass());
        assertEquals(context.getString(R.string.connectDevice), title(main));
        shown(main).getView().findViewById(R.id.btCheckReg).performClick();
        TestSupport.settle();
        assertEquals(AddDeviceFragment.class, shown(main).getClass());

        // The "license" extra opens the package page with firstUse set, titled buyLicense instead
        // of buyLicenseAccount.
        main = start(new Intent(context, MainActivity.class).putExtra("license", true));
        assertEquals(PackageFragment.class, shown(main).getClass());
        assertTrue(shown(main).getArguments().getBoolean("firstUse"));
        assertEquals(context.getString(R.string.buyLicense), title(main));

        PreferenceStore.setStartService(context, "1");
        // The "crashApp" extra resets a running flag of "1" back to "0". With no car on the
        // account, the noCar toast follows and the status stays OFF.
        main = start(new Intent(context, MainActivity.class).putExtra("crashApp", true));
        assertEquals("0", PreferenceStore.getStartService(context));
        assertEquals(context.getString(R.string.noCar), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", text(shown(main).getView(), R.id.statusConnect));
    }
}

/*
 * Drives the app's diagnose and car-info screens under Robolectric, against a local backend and a
 * simulated OBD adapter. The tests check what each screen shows from stored trouble codes, from
 * backend content, from the device service's live values and over MQTT. Each test signs in,
 * installs the adapter and opens MainActivity with or without a registered device. It may then
 * start RunHandleDevice as the car selector would, and it taps menu buttons and polls the views.
 * Tests wait through await, which keeps draining the main looper, and teardown raises
 * RunHandleDevice's static stop flag.
 */
package unnamed;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import obd.ObdAdapter;

import static com.lanvelix.iot.ccs.TestSupport.call;
import static com.lanvelix.iot.ccs.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DiagnoseAndCarInfoTest {
    /**
     * The device id is the adapter's address with its colons removed, so the registered device and
     * the service's carID extra both name the same simulated adapter.
     */
    private static final String DEVICE_ID = ObdAdapter.ADDRESS.replace(":", "");
    private final Application app = RuntimeEnvironment.getApplication();
    private ObdAdapter adapter;
    private User user;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        user = TestSupport.signIn(app);
        adapter = ObdAdapter.install();
    }

    @After
    public void stopService() throws Exception {
        // The service reads this static flag; the short sleep gives its threads time to see it
        // before the next test starts a new backend and adapter.
        RunHandleDevice.stopAll = true;
        Thread.sleep(300);
    }

    /**
     * Polls up to 1500 rounds, each draining queued main-thread work and then sleeping 20 ms, so a
     * condition gets roughly 30 seconds; a condition still false after that fails the test through
     * the final assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity after a car was selected (START_SERVICE "1"), with the account's adapter stored, or none. */
    private void openMain(boolean withAdapter) throws Exception {
        // "1" marks that a car was selected; with "0" and no stored device the screens take their
        // no-adapter path.
        PreferenceStore.setStartService(app, withAdapter ? "1" : "0");
        if (withAdapter) {
            // Registers the device with the backend under a barcode made unique by nanoTime, so
            // repeated registrations never collide, then stores the first device parsed from the
            // reply.
            PreferenceStore.setDevice(app, Parse.getInstance().deviceList(call(cb -> DeviceApi.addDevice(app,
                    params("accountId", user.getId(), "deviceId", DEVICE_ID, "barCode", "BC" + System.nanoTime()), null, cb))).get(0));
        }
        // setup() takes the activity through create, start and resume; settling then lets its
        // first requests answer.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        TestSupport.settle();
    }

    /** The service as MainActivity's car selector starts it. */
    private void startService() {
        // startCommand(0, 1) hands the intent to the service once with start id 1, as a single
        // start request would.
        Robolectric.buildService(RunHandleDevice.class, new Intent(app, RunHandleDevice.class)
                .putExtra("address", ObdAdapter.ADDRESS).putExtra("carID", DEVICE_ID)).create().startCommand(0, 1);
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        // Taps a view on the fragment in content_main and then settles, so top() afterwards
        // returns the screen the tap led to.
        top().getView().findViewById(id).performClick();
        TestSupport.settle();
    }

    /** The list's rows as "view1|view2|..." texts, header rows left out. */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Starting at the header count skips header rows; with ids code and content, a row reads
        // "P0133|" followed by its description, and with no ids each row is an empty string that
        // still counts.
        for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(text(row, id));
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void diagnoseListsTheStoredCodes() throws Exception {
        List<String> codes = Arrays.asList("P0133", "P0300", "P0420", "U0100");
        // Codes put on the adapter before the service starts are what it reports as stored trouble
        // codes.
        adapter.troubleCodes.addAll(codes);
        openMain(true);
        startService();
        View home = top().getView();
        // The home screen's totalKM field shows "NOK" once stored codes have been read; the test
        // without codes waits for "OK" instead.
        await(() -> "NOK".equals(text(home, R.id.totalKM)));
        Thread.sleep(1000); // the user reads the home screen; its receiver ends the service's reading of codes
        shadowOf(Looper.getMainLooper()).idle();

        tap(R.id.btnMenuDien);
        View diagnose = top().getView();
        // The status text stays empty until the diagnose screen has its answer.
        await(() -> !text(diagnose, R.id.textStatus).isEmpty());
        assertEquals(app.getString(R.string.diagnoseErr), text(diagnose, R.id.textStatus));
        Properties descriptions = new Properties();
        // Descriptions come from the app's own DTCs.properties asset, so the expected rows follow
        // that file.
        descriptions.load(app.getAssets().open("DTCs.properties"));
        List<String> expected = new ArrayList<>();
        for (String code : codes) expected.add(code + "|" + descriptions.getProperty(code));
        // Rows must match the stored codes in their given order, each paired with its description.
        assertEquals(expected, rows(diagnose.findViewById(R.id.listDTC), R.id.code, R.id.content));
    }

    @Test
    public void diagnoseWithoutCodesIsOk() throws Exception {
        openMain(true);
        startService();
        View home = top().getView();
        await(() -> "OK".equals(text(home, R.id.totalKM)));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        tap(R.id.btnMenuDien);
        View diagnose = top().getView();
        await(() -> !text(diagnose, R.id.textStatus).isEmpty());
        assertEquals(app.getString(R.string.diagnoseOK), text(diagnose, R.id.textStatus));
        // Only the row count is checked; an empty list means no codes.
        assertEquals(0, rows(diagnose.findViewById(R.id.listDTC)).size());
    }

    @Test
    public void screensLeftEarlyKeepNoReceiver() throws Exception {
        openMain(true);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler(); // the app's: restart and exit
        // Crashes on any thread are collected instead of ending the run, and the finally block
        // puts the previous handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Each screen is opened and left at once, before its requests or progress finish.
            for (int button : new int[]{R.id.btnMenuDien, R.id.btnMenuThongTin}) {
                tap(button);
                main.getSupportFragmentManager().popBackStackImmediate();
            }
            main.findViewById(R.id.imgHome).performClick(); // a new home screen
            Thread.sleep(6000); // past the diagnose screen's progress
            TestSupport.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(given);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        List<Class<?>> receivers = new ArrayList<>();
        // Gathers the classes of every receiver still registered for the three actions; only the
        // home screen's DtcReceiver may remain, so the screens that were left must have
        // unregistered theirs.
        for (String action : new String[]{"SEND_DATA_DTC", "SEND_DATA", "SEND_DATA_SENSOR"}) {
            for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(action))) {
                receivers.add(receiver.getClass());
            }
        }
        assertEquals(Arrays.asList(HomeFragment.DtcReceiver.class), receivers);
    }

    @Test
    public void withoutAdapterBothScreensAskToConnect() throws Exception {
        openMain(false);
        for (int button : new int[]{R.id.btnMenuDien, R.id.btnMenuThongTin}) {
            tap(button);
            // Without a stored device both menu buttons open a dialog asking to connect one, and
            // Yes leads to AddDeviceFragment.
            assertEquals(app.getString(R.string.confirmConnectDevice), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textConfirm));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
            TestSupport.settle();
            assertTrue(top() instanceof AddDeviceFragment);
            main.getSupportFragmentManager().popBackStackImmediate();
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void carInfoShowsLastContentThenLiveValuesAndSensors() throws Exception {
        openMain(true);
        // Content stored on the backend before the screen opens is what the screen shows first;
        // Gson's parser accepts the single-quoted JSON.
        BackendServer.get().contents.put(DEVICE_ID, JsonParser.parseString(
                "{'rpm':'1500','speed':'40','fuelLevel':'--','engineCoolantTemperature':'88'}").getAsJsonObject());
        tap(R.id.btnMenuThongTin);
        View info = top().getView();
        // A "--" value is shown as "N/A", and speed and temperature get their units.
        assertEquals(Arrays.asList("40 Km/h", "1500", "N/A", "88 °C"), Arrays.asList(text(info, R.id.speed),
                text(info, R.id.rpm), text(info, R.id.fuelStatus), text(info, R.id.tempStatus)));

        // Set before the service starts, so its readings carry these values.
        adapter.rpm = 2500;
        adapter.speed = 63;
        startService();
        // Waits until both the live speed and the Engine RPM sensor row are shown.
        await(() -> "63 Km/h".equals(text(info, R.id.speed)) && rows(info.findViewById(R.id.listInfo), R.id.nameInfo).contains("Engine RPM"));
        // Fuel and temperature are not set by this test, so "50 %" and "90 °C" come from the
        // adapter's own readings and replace the backend's "N/A" and "88 °C".
        assertEquals(Arrays.asList("2500", "50 %", "90 °C"), Arrays.asList(text(info, R.id.rpm),
                text(info, R.id.fuelStatus), text(info, R.id.tempStatus)));
        assertTrue(rows(info.findViewById(R.id.listInfo), R.id.nameInfo, R.id.valueInfo).contains("Engine RPM|2500 rpm"));
        // Rows naming supported-PID sets must be kept out of the sensor list.
        for (String name : rows(info.findViewById(R.id.listInfo), R.id.nameInfo)) {
            assertFalse(name, name.startsWith("PIDs supported"));
        }
    }

    @Test
    public void carInfoOverMqttWhenNotOnBluetooth() throws Exception {
        openMain(true);
        // With Bluetooth switched off in the preferences, the live values must still reach the
        // info screen.
        PreferenceStore.setConnectBluetooth(app, false);
        tap(R.id.btnMenuThongTin);
        adapter.rpm = 3100;
        adapter.speed = 71;
        startService(); // the adapter's service on the phone in the car publishes the live values
        View info = top().getView();
        await(() -> "71 Km/h".equals(text(info, R.id.speed)));
        assertEquals("3100", text(info, R.id.rpm));
    }
}

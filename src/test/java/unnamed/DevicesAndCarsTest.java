/*
 * Drives adding an OBD adapter, creating its car, and the device and car lists inside
 * MainActivity, checking backend records, stored preferences, started services and toasts. Before
 * each test the backend is started and a user signed in; open then builds MainActivity, with the
 * device extra true for the first-use "register your device" page. ObdAdapter.install supplies a
 * bonded Bluetooth adapter. register scans a barcode, taps register and only then calls
 * broadcastFound, so the search the tap started is the one that finds the adapter. The list tests
 * instead create the adapter and car through the APIs in carWithAdapter. click settles after each
 * tap; where a test must see a state mid-way, it calls performClick without settling.
 */
package unnamed;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import backend.BackendServer;
import obd.ObdAdapter;

import static com.lanvelix.iot.ccs.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DevicesAndCarsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private User user;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        user = TestSupport.signIn(context);
        PreferenceStore.setStartService(context, "0"); // as LoginActivity leaves it
    }

    private void open(boolean firstUse) throws Exception {
        // The device extra being true opens the first-use page; false opens the normal start
        // screen used by the list tests.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("device", firstUse)).setup().get();
        TestSupport.settle();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // Settling after the tap means the next screen, toast or backend change is in place before
        // the test reads it.
        top().getView().findViewById(id).performClick();
        TestSupport.settle();
    }

    private String toast() {
        // Only the latest toast is read, so each check must follow the action that should show it.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** First start after registering: the "register your device" page, then the add-adapter screen. */
    private AddDeviceFragment openAddDevice() throws Exception {
        open(true);
        click(R.id.btCheckReg);
        return (AddDeviceFragment) top();
    }

    /** Scans the barcode and registers the bonded adapter that discovery finds. */
    private void register(AddDeviceFragment screen, ObdAdapter adapter, String barCode) throws Exception {
        // A ZXing Result with only text and format, as the scanner would deliver it, fills the
        // barcode field.
        screen.handleResult(new Result(barCode, null, null, BarcodeFormat.CODE_128));
        top().getView().findViewById(R.id.btnRegisterDevice).performClick();
        // The find is broadcast after the tap, while the search started by that tap is running.
        adapter.broadcastFound(activity);
        TestSupport.settle();
    }

    private JsonObject adapterOnBackend() {
        // The first backend device whose userId is this user's, or null. A device registered for
        // account "0" never matches.
        return BackendServer.get().devices.values().stream()
                .filter(d -> d.get("userId").getAsString().equals(String.valueOf(user.getId()))).findFirst().orElse(null);
    }

    @Test
    public void addAdapterOnFirstStart() throws Exception {
        ObdAdapter adapter = ObdAdapter.install();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter(); // another bonded device, its name not known
        // Two bonded devices, so registration must pick the adapter out of them.
        shadowOf(bluetooth).setBondedDevices(new HashSet<>(Arrays.asList(bluetooth.getRemoteDevice("11:22:33:44:55:66"), adapter.device)));
        AddDeviceFragment screen = openAddDevice();
        // Reaching the add screen without a licence shows the dontInfoLicense toast.
        assertEquals(context.getString(R.string.dontInfoLicense), toast());

        String barCode = "BC" + System.nanoTime();
        screen.handleResult(new Result(barCode, null, null, BarcodeFormat.CODE_128));
        assertEquals(barCode, text(R.id.codeScan));
        register(screen, adapter, barCode);

        JsonObject device = adapterOnBackend();
        assertEquals(barCode, device.get("barCode").getAsString());
        // The backend device id is the adapter's Bluetooth address without colons, so an address
        // like AA:BB becomes AABB.
        assertEquals(ObdAdapter.ADDRESS.replace(":", ""), device.get("deviceId").getAsString());
        assertEquals(device.get("id").getAsLong(), (long) PreferenceStore.getDevice(context).getId());
        // The service started by registration is RunHandleDevice. It gets the address with colons
        // as address and the same colon-free id as carID.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RunHandleDevice.class.getName(), service.getComponent().getClassName());
        assertEquals(ObdAdapter.ADDRESS, service.getStringExtra("address"));
        assertEquals(ObdAdapter.ADDRESS.replace(":", ""), service.getStringExtra("carID"));
        // After registration the app moves on to creating the car.
        assertTrue(top() instanceof CarCreateFragment);
    }

    @Test
    public void addAdapterRefusals() throws Exception {
        ObdAdapter adapter = ObdAdapter.install();
        AddDeviceFragment screen = openAddDevice();
        // Tapping register with no barcode scanned gives inputBarCode.
        click(R.id.btnRegisterDevice);
        assertEquals(context.getString(R.string.inputBarCode), toast());

        String used = "BC" + System.nanoTime();
        // The barcode is first taken by a device on account "0" through the API. The screen's
        // attempt with it must then give barcodeFailed and leave nothing for this user.
        TestSupport.call(cb -> DeviceApi.addDevice(context, params("accountId", "0", "deviceId", "0", "barCode", used), null, cb));
        register(screen, adapter, used);
        assertEquals(context.getString(R.string.barcodeFailed), toast());
        assertNull(adapterOnBackend());
        // a second scan with the adapter out of range: the earlier find does not count
        screen.handleResult(new Result("BC" + System.nanoTime(), null, null, BarcodeFormat.CODE_128));
        // No broadcast follows this tap, so the search ends empty with dontSearchOBD.
        click(R.id.btnRegisterDevice);
        assertEquals(context.getString(R.string.dontSearchOBD), toast());
        assertNull(adapterOnBackend());

        // Entry 22 is group 2, child 2, the device list. Its add button shows the same licence
        // toast and stays on the list.
        drawer(22);
        click(R.id.goAddDevice);
        assertEquals(context.getString(R.string.dontInfoLicense), toast());
        assertTrue(top() instanceof DeviceListFragment);
    }

    @Test
    public void leaveDuringTheSearch() throws Exception {
        ObdAdapter.install();
        AddDeviceFragment screen = openAddDevice();
        screen.handleResult(new Result("BC" + System.nanoTime(), null, null, BarcodeFormat.CODE_128));
        top().getView().findViewById(R.id.btnRegisterDevice).performClick();
        // The add screen is popped right after the search starts and before any find. Settling
        // afterwards must not register a device.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.settle(); // past the end of the search
        assertNull(adapterOnBackend());
    }

    @Test
    public void createTheCar() throws Exception {
        ObdAdapter adapter = ObdAdapter.install();
        register(openAddDevice(), adapter, "BC" + System.nanoTime());
        // Kept to look up the carId that the backend device gets once the car is saved.
        int deviceId = adapterOnBackend().get("id").getAsInt();
        // The car form's view is held once. The checks below keep using it while click re-reads
        // the top fragment.
        View form = top().getView();
        click(R.id.btnRegisterCar);
        // An empty form is refused first for the manufacturer.
        assertEquals(context.getString(R.string.inputManu), toast());
        Spinner models = form.findViewById(R.id.txtCarModel);
        ((Spinner) form.findViewById(R.id.txtManufacture)).setSelection(1);
        // Picking manufacturer 1 reloads the models. This runs main-looper tasks one at a time, at
        // most 100, until the model spinner's adapter is dropped. The tap then comes before the
        // new models arrive, so the model is still missing.
        for (int i = 0; i < 100 && models.getAdapter() != null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        form.findViewById(R.id.btnRegisterCar).performClick(); // the models are still on their way
        assertEquals(context.getString(R.string.inputModel), toast());
        // Manufacturer first, because the models listed depend on it; select settles after each
        // choice so the next list is filled.
        select(form, R.id.txtManufacture, "Toyota");
        select(form, R.id.txtCarModel, "Vios");
        select(form, R.id.txtCarBodyType, "Sedan");
        click(R.id.btnRegisterCar);
        // With the spinners set, the checks go on to the licence plate and then the year, one
        // toast each.
        assertEquals(context.getString(R.string.inputCodeCar), toast());
        ((EditText) form.findViewById(R.id.txtBienSo)).setText("30A-12345");
        click(R.id.btnRegisterCar);
        assertEquals(context.getString(R.string.inputYearCar), toast());
        ((EditText) form.findViewById(R.id.txtYear)).setText("2018");
        click(R.id.btnRegisterCar);

        // Saving gives the backend device a carId, and that car holds the plate typed in.
        int carId = BackendServer.get().devices.get(deviceId).get("carId").getAsInt();
        assertEquals("30A-12345", BackendServer.get().cars.get(carId).get("licensePlate").getAsString());
        assertEquals(carId, (int) PreferenceStore.getCar(context).getId());
        // The drawer header shows manufacturer and model joined by a space, and the plate.
        assertEquals("Toyota Vios", header(R.id.txt_car_name));
        assertEquals("30A-12345", header(R.id.txt_license_plate));
        // Creating the car makes exactly four reminders for it.
        assertEquals(4, BackendServer.get().reminds.values().stream().filter(r -> r.get("carId").getAsInt() == carId).count());
        // MainActivity is started again once the car is saved.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devices() throws Exception {
        int deviceId = carWithAdapter();
        open(false);
        drawer(22);
        DeviceListFragment list = (DeviceListFragment) top();
        ListView rows = list.getView().findViewById(R.id.list);
        assertEquals(1, rows.getCount());
        // With one adapter listed, the add button is INVISIBLE.
        assertEquals(View.INVISIBLE, list.getView().findViewById(R.id.goAddDevice).getVisibility());
        list.getView().findViewById(R.id.btnLocation).performClick();
        // Each row button opens a screen. idle runs the main looper's pending tasks, and list
        // keeps its own view, so the next button is still reached after the top fragment changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof LastLocationFragment);
        list.getView().findViewById(R.id.btnLiveTrachking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof LocationMapFragment);
        list.getView().findViewById(R.id.btnInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top() instanceof CarStatusFragment);

        // The row view is built from the list's adapter and passed to performItemClick. Tapping it
        // opens the device details, which show the car's plate.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        TestSupport.settle();
        assertTrue(top() instanceof DeviceInfoFragment);
        assertEquals("30A-12345", text(R.id.tvBks));
        click(R.id.btnRemoveDevice);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.confirmDeleteDevice), ((TextView) ask.findViewById(R.id.textConfirm)).getText().toString());
        // Confirming removal deletes the device on the backend and clears both the stored device
        // and the stored car.
        ask.findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
        assertEquals(context.getString(R.string.deleteDeviceSS), toast());
        assertNull(BackendServer.get().devices.get(deviceId));
        assertNull(PreferenceStore.getDevice(context));
        assertNull(PreferenceStore.getCar(context));
    }

    @Test
    public void cars() throws Exception {
        carWithAdapter();
        open(false);
        // The car button opens the car menu, and its last entry opens the car list.
        activity.findViewById(R.id.btnSelectCar).performClick();
        TestSupport.settle();
        ListView menu = activity.findViewById(R.id.listCarMenu);
        menu.performItemClick(null, menu.getCount() - 1, 0);
        TestSupport.settle();
        ListView cars = top().getView().findViewById(R.id.listCar);
        assertEquals(1, cars.getCount());
        cars.performItemClick(null, 0, 0);
        TestSupport.settle();
        assertTrue(top() instanceof CarInfoFragment);
        // The car details name the adapter as "OBD-II " followed by the device id given in
        // carWithAdapter.
        assertEquals("OBD-II 001DA568988B", text(R.id.deviceName));
    }

    /** A drawer entry, as a tap on it: group * 10 + child. */
    private void drawer(int position) throws Exception {
        ExpandableListView menu = activity.findViewById(R.id.exp_able_lv);
        // The group is expanded first, because flat positions count only visible children. For 22
        // this is group 2, child 2, and getFlatListPosition turns the packed position into the row
        // index to click.
        menu.expandGroup(position / 10);
        menu.performItemClick(null, menu.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(position / 10, position % 10)), 0);
        TestSupport.settle();
    }

    private void select(View form, int id, String name) throws Exception {
        Spinner spinner = form.findViewById(id);
        int i = 0;
        while (!name.equals(spinner.getItemAtPosition(i))) i++; // fails when the backend's list is not in the spinner
        // Settling after the selection lets lists that depend on it, such as the models, load
        // before the next select.
        spinner.setSelection(i);
        TestSupport.settle();
    }

    private String header(int id) {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Reads a field of the first header view of the navigation drawer.
        return ((TextView) drawer.getHeaderView(0).findViewById(id)).getText().toString();
    }

    /** An adapter and its car on the backend, as the add-adapter and car screens leave them. */
    private int carWithAdapter() throws Exception {
        String account = String.valueOf(user.getId());
        // Adds the adapter for this user through the API, then creates the car on the device id
        // parsed from that answer. Returns the backend device id.
        ApiResponse added = TestSupport.call(cb -> DeviceApi.addDevice(context, params("accountId", account,
                "deviceId", "001DA568988B", "barCode", "BC" + System.nanoTime()), null, cb));
        int deviceId = Parse.getInstance().deviceList(added).get(0).getId();
        TestSupport.call(cb -> CarApi.createCar(context, params("deviceId", String.valueOf(deviceId)), new JSONObject(params("userId",
                account, "manufacturerId", 1, "carModelId", 1, "carBodyTypeId", 1, "licensePlate", "30A-12345", "year", "2018")), cb));
        return deviceId;
    }
}

/*
 * Tests the registration screens that come before the dashboards: the licence purchase with its
 * two tabs, the device check, the QR code scan that binds an adapter to the account, and the car
 * information form. Each test runs against a BackendServer started before it. Navigation is
 * checked with AccountScreensTest's click and next, and nextOf is used where the scan screen also
 * starts other intents. The scan tests install an ObdAdapter to take part in discovery, and
 * results are checked in the backend's devices and cars maps.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import obd.ObdAdapter;
import unnamed.DeviceApi;

import static com.lanvelix.iot.ccs.TestSupport.settle;
import static com.lanvelix.iot.ccs.core.activity.AccountScreensTest.click;
import static com.lanvelix.iot.ccs.core.activity.AccountScreensTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The older registration screens: buy licence, device check, device scan, car info. */
@RunWith(AppTestRunner.class)
public class DeviceRegistrationScreensTest {
    /**
     * The Robolectric application, used for strings, login helpers and broadcasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        BackendServer.start();
    }

    private static Intent nextOf(Activity activity, Class<?> screen) {
        // Drains started intents until one names the screen; the others, including intents without
        // a component, are discarded, so each start can be asked for only once.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError("not started: " + screen.getName());
    }

    @Test
    public void buyLicenceShowsTwoTabsItsDeviceButtonsOpenTheDeviceCheckAndTheAppButtonLogsIn() throws Exception {
        // A saved login is needed for the app button, which logs in and opens MainActivity.
        LoadActivityTest.savedLogin(context, TestSupport.PASSWORD);
        BuyLicenseActivity buy = Robolectric.buildActivity(BuyLicenseActivity.class).setup().get();
        TabWidget tabs = ((TabHost) buy.findViewById(R.id.tabhost)).getTabWidget();
        // The tab titles are compared as literal text.
        assertEquals("Không cần thiết bị", ((TextView) tabs.getChildAt(0).findViewById(android.R.id.title)).getText().toString());
        assertEquals("Kèm thiết bị", ((TextView) tabs.getChildAt(1).findViewById(android.R.id.title)).getText().toString());
        // Both device licence buttons lead to the device check.
        buy.findViewById(R.id.btnBuyLicenseDefault).performClick();
        next(buy, CheckDeviceActivity.class);
        buy.findViewById(R.id.btnBuyLicenseHightLvl).performClick();
        next(buy, CheckDeviceActivity.class);
        buy.findViewById(R.id.btnBuyLicenseApp).performClick();
        settle();
        next(buy, MainActivity.class);
    }

    @Test
    public void checkDeviceOpensTheScanOrGoesBackToRegister() {
        CheckDeviceActivity check = Robolectric.buildActivity(CheckDeviceActivity.class).setup().get();
        check.findViewById(R.id.btCheckReg).performClick();
        next(check, ScanRegDeviceActivity.class);
        check.findViewById(R.id.lbBack).performClick();
        next(check, RegisterActivity.class);
    }

    @Test
    public void aScannedCodeBindsTheFoundAdapterAndOpensTheCarInfo() throws Exception {
        User user = TestSupport.signIn(context);
        // An adapter that broadcastFound below reports as discovered.
        ObdAdapter adapter = ObdAdapter.install();
        // Adds a bonded device without a name next to the adapter.
        MainActivityTest.bondNamelessDevice();
        ScanRegDeviceActivity scan = Robolectric.buildActivity(ScanRegDeviceActivity.class).setup().get();
        String code = "CCS" + TestSupport.newPhone();
        // Fed straight to the scanner's result callback; the code field must then show it.
        scan.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        assertEquals(code, ((EditText) scan.findViewById(R.id.codeScan)).getText().toString());
        // Clears the starts made while opening, so the check below sees only what the submit
        // starts.
        shadowOf(scan).clearNextStartedActivities();
        click(scan, R.string.lbl_submit);
        assertNull(shadowOf(scan).getNextStartedActivity()); // Bluetooth is on: no prompt
        // The discovery broadcast reports the adapter, and settle lets the device registration
        // reach the backend.
        adapter.broadcastFound(context);
        settle();
        // Once the device is found, no ACTION_FOUND receiver belonging to the scan screen may
        // remain registered.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND))) {
            assertNotEquals(ScanRegDeviceActivity.class, receiver.getClass().getEnclosingClass());
        }
        // nextOf skips any other intents started on the way.
        Intent carInfo = nextOf(scan, CarInfoActivity.class);
        JsonObject device = BackendServer.get().devices.get(Integer.valueOf(carInfo.getStringExtra("deviceId")));
        assertEquals(code, device.get("barCode").getAsString());
        // The backend device id is the adapter's Bluetooth address without colons.
        assertEquals(ObdAdapter.ADDRESS.replace(":", ""), device.get("deviceId").getAsString());
        assertEquals(user.getId(), device.get("userId").getAsInt());
    }

    @Test
    public void registeringADeviceNeedsACodeABondedAdapterAndItsDiscovery() throws Exception {
        TestSupport.signIn(context);
        ScanRegDeviceActivity scan = Robolectric.buildActivity(ScanRegDeviceActivity.class).setup().get();
        // No code entered: refused with the inputCode message.
        click(scan, R.string.lbl_submit);
        assertEquals(context.getString(R.string.inputCode), ShadowToast.getTextOfLatestToast());
        ((EditText) scan.findViewById(R.id.codeScan)).setText("CCS" + TestSupport.newPhone());
        click(scan, R.string.lbl_submit);
        // A code, but no adapter installed yet.
        assertEquals(context.getString(R.string.dontConnectDevice), ShadowToast.getTextOfLatestToast());
        settle();
        // With the adapter installed but no discovery broadcast, the submit ends with the
        // not-found message.
        ObdAdapter.install();
        click(scan, R.string.lbl_submit);
        settle();
        assertEquals(context.getString(R.string.dontSearchOBD), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carInfoNeedsPlateMakerTypeAndYearThenCreatesTheCarAndLogsIntoMain() throws Exception {
        User user = LoadActivityTest.savedLogin(context, TestSupport.PASSWORD);
        // Creates a device directly and reads its id from the first item of the response's list.
        String deviceId = TestSupport.call(cb -> DeviceApi.addDevice(context, TestSupport.params("accountId", user.getId(),
                "deviceId", "001DA568988B", "barCode", "CCS" + TestSupport.newPhone()), null, cb))
                .getJsonObject().getJSONArray("list").getJSONObject(0).getString("id");
        CarInfoActivity car = Robolectric.buildActivity(CarInfoActivity.class,
                new Intent(context, CarInfoActivity.class).putExtra("deviceId", deviceId)).setup().get();
        // Each pair holds the message shown when a field is missing and the value then typed into
        // it.
        String[][] fields = {{"Bạn chưa nhập biển số", "30A-12345"}, {"Bạn chưa nhập hãng xe", "Toyota"},
                {"Bạn chưa nhập loại xe", "Vios"}, {"Bạn chưa nhập năm sản xuất", "2018"}};
        int[] ids = {R.id.txtCarCode, R.id.txtManu, R.id.txtCarType, R.id.txtYear};
        for (int i = 0; i < ids.length; i++) {
            // Each save reports the first empty field in the order plate, maker, type, year; once
            // it is filled, the next save moves on to the following field.
            click(car, R.string.lbl_save);
            assertEquals(fields[i][0], ShadowToast.getTextOfLatestToast());
            ((EditText) car.findViewById(ids[i])).setText(fields[i][1]);
        }
        // With all four fields filled, the car is created and the screen opens MainActivity.
        click(car, R.string.lbl_save);
        settle();
        next(car, MainActivity.class);
        JsonObject device = BackendServer.get().devices.get(Integer.valueOf(deviceId));
        // The new car is found through the carId now set on the device.
        JsonObject created = BackendServer.get().cars.get(device.get("carId").getAsInt());
        assertEquals("30A-12345", created.get("licensePlate").getAsString());
        assertEquals("Toyota", created.getAsJsonObject("manufacture").get("manufactureName").getAsString());
        assertEquals(user.getId(), created.get("userId").getAsInt());
    }
}

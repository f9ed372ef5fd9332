/*
 * Calls the app's Api classes directly against the backend server under Robolectric and reads the
 * answers through Parse or JsonParser, the way the screens read them. Each request goes through
 * TestSupport.call, which hands the lambda a callback cb and returns the resulting ApiResponse.
 * Ids flow from one call to the next: a new user, then the device added for it, the car created on
 * that device, and reminders, content, orders and history for that user and car. The backend is
 * started before every test, and each test makes its own user from a fresh phone number, so tests
 * do not see each other's records. Status codes are compared as strings.
 */
package unnamed;

import android.content.Context;

import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.ContentDataPull;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.PacketOrder;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.Remind;
import com.lanvelix.iot.ccs.core.model.SCPLocation;
import com.lanvelix.iot.ccs.core.model.TransactionHistory;
import com.lanvelix.iot.ccs.core.model.URL;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvelix.iot.ccs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanvelix.iot.ccs.TestSupport.call;
import static com.lanvelix.iot.ccs.TestSupport.newPhone;
import static com.lanvelix.iot.ccs.TestSupport.newUser;
import static com.lanvelix.iot.ccs.TestSupport.params;
import static com.lanvelix.iot.ccs.TestSupport.register;

/** The Api classes through RequestHelper against the backend stand-in, read as the screens read them. */
@RunWith(AppTestRunner.class)
public class ApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared Parse singleton, the same one the screens use.
     */
    private final Parse parse = Parse.getInstance();

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
    }

    @Test
    public void registerActivateAndLogInGiveTheUser() throws Exception {
        String phone = newPhone();
        User user = newUser(phone);
        // A non-zero id and status show that newUser both registered and activated the account.
        assertNotEquals(0, user.getId());
        assertNotEquals(0, user.getStatus());
        // Registering the same phone again answers 409. A login with a wrong password answers 400;
        // the username is 84 followed by the phone number.
        assertEquals("409", register(phone).getStatusCode());
        assertEquals("400", call(cb -> AccountApi.login(context, params("username", "84" + phone, "password", Md5Hasher.md5("wrong")), null, cb)).getStatusCode());
    }

    @Test
    public void registeredDeviceCarAndReminderAreListed() throws Exception {
        User user = newUser(newPhone());
        // Fixed prefix plus four digits cut from a fresh phone number, so each run registers a
        // different device id; the substring needs a number of at least nine characters.
        String mac = "00112233" + newPhone().substring(5, 9);
        Device device = parse.deviceList(call(cb -> DeviceApi.addDevice(context, params("accountId", user.getId(), "deviceId", mac, "barCode", "B" + mac), null, cb))).get(0);
        assertEquals(mac, device.getDeviceId());
        JSONObject carBody = new JSONObject(params("userId", user.getId(), "manufacturerId", 1, "carModelId", 1, "carBodyTypeId", 1, "licensePlate", "29A-12345", "year", "2018"));
        call(cb -> CarApi.createCar(context, params("deviceId", String.valueOf(device.getId())), carBody, cb));
        Car car = parse.carList(call(cb -> CarApi.getCarList(context, params("accountId", user.getId()), null, cb))).get(0);
        assertEquals("29A-12345", car.getLicensePlate());
        assertEquals(car.getId(), parse.deviceList(call(cb -> DeviceApi.getDevices(context, params("userId", user.getId()), null, cb))).get(0).getCarId());

        JSONObject remindBody = new JSONObject(params("userId", user.getId(), "name", "remindOil", "type", 2, "value", "10000", "description", "", "status", 0, "carId", car.getId()));
        call(cb -> RemindApi.createRemind(context, null, remindBody, cb));
        // remindList maps each reminder's stored name key to a display name through this map, so
        // the key "remindOil" is read back as "Oil".
        HashMap<String, String> names = new HashMap<>();
        names.put("remindOil", "Oil");
        Remind remind = parse.remindList(call(cb -> RemindApi.getReminds(context, params("accountId", user.getId(), "carId", car.getId()), null, cb)), names).get(0);
        assertEquals("Oil", remind.getName());

        // The pushed content is keyed by the device's mac. getLastContent returns it, and
        // ContentDataPull reads speed back as the string "42".
        String content = "{\"deviceid\":\"" + mac + "\",\"speed\":\"42\",\"lat\":\"21.0281\",\"lon\":\"105.852\"}";
        call(cb -> ContentApi.pushContent(String.valueOf(user.getId()), context, params("deviceId", mac, "content", content), null, cb));
        ApiResponse last = call(cb -> DeviceApi.getLastContent(context, params("userId", user.getId(), "deviceId", mac), null, cb));
        assertEquals("42", new JsonParser().fromJson(last.getJsonObject().toString(), ContentDataPull.class).getSpeed());
    }

    @Test
    public void anOrderStaysUnpaid() throws Exception {
        User user = newUser(newPhone());
        String id = String.valueOf(user.getId());
        JSONObject orderBody = new JSONObject(params("userId", user.getId(), "packetLisenceId", 1, "status", 0, "total", 500000, "currencyType", 1, "paymentType", 1));
        // The order answer is read into PacketOrder, and both the order code and id must be set.
        PacketOrder order = new JsonParser().fromJson(call(cb -> LicenseApi.createPacketOrder(context, null, orderBody, cb)).getJsonObject().toString(), PacketOrder.class);
        assertTrue(order.getOrderCode() != null && order.getId() != null);
        ApiResponse pay = call(cb -> ApiClient.requestPaymentUrl(context, params("userId", user.getId(), "packetLisenceId", 1, "packetOrderId", order.getId()), null, cb));
        // The payment answer's list holds JSON strings, and the first one is read as a URL object.
        assertTrue(new JsonParser().fromJson(pay.getJsonObject().getJSONArray("list").getString(0), URL.class).getUrl().startsWith("http"));
        HashMap<String, String> dates = new HashMap<>();
        // Dates in day, month, year form, a range wide enough to include the order just made.
        dates.put("fromDate", "01012000");
        dates.put("toDate", "31122099");
        List<TransactionHistory> history = parse.transactionHistories(call(cb -> TransactionApi.requestHistory(id, context, dates, null, cb)));
        // The order's transaction is still ShortConstants.ZERO, because the payment URL is never
        // opened.
        assertEquals(ShortConstants.ZERO, history.get(0).getStatus());
        JSONObject feedback = new JSONObject(params("userId", user.getId(), "type", 1, "title", "t", "content", "c"));
        assertEquals("200", call(cb -> FeedbackApi.sendFeedback(context, null, feedback, cb)).getStatusCode());
    }

    @Test
    public void locationsNearAPointDecryptToTheirNames() throws Exception {
        // Locations around one point, asking for all four status values.
        ApiResponse near = call(cb -> TrafficApi.request(context, params("lat", 21.0281, "lon", 105.852, "statusList", "0,1,2,3", "type", 1), null, cb));
        List<String> boardNames = new ArrayList<>();
        for (SCPLocation location : parse.responseLocationListRadius(context, near).getList()) {
            // Board names arrive encrypted and are decrypted with RsaAssetDecryptor using the
            // client1.key asset, as the map screens do.
            boardNames.add(RsaAssetDecryptor.decryptAsset(context.getAssets(), "client1.key", "KEY_PASSWORD_PLACEHOLDER", location.getBoardName()));
        }
        assertTrue(boardNames.toString(), boardNames.contains("Cấm đi ngược chiều"));
    }

    @Test
    public void noConnectionStillAnswersOnTheMainLooper() throws Exception {
        // Nothing listens at this address, so no connection is made. The callback still gets a
        // response, with status "-1" and no JSON object.
        ApiResponse answer = call(cb -> RequestHelper.requestList(context, "http://api.example:1/engine", null, null, cb));
        assertEquals("-1", answer.getStatusCode());
        assertNull(answer.getJsonObject());
    }
}

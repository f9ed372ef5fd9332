/*
 * Walks the licence purchase flow that MainActivity opens when it is started with the "license"
 * extra, against the local backend. The flow covers the packet choice, the price summary, the
 * customer form, each payment type and the order history. The helpers chain screens: start opens
 * the packet page, and click taps a view and returns whichever fragment then sits in content_main.
 * confirm reaches the basic packet's price summary, and pay fills the customer form and confirms a
 * payment type. Orders are read back from the backend's order map, and each purchase test ends by
 * checking that the newest order is at status 0 and that the licence check still answers 404.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.IntroActivity;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.User;

import java.lang.reflect.Method;
import java.util.Date;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.lanvelix.iot.ccs.TestSupport.text;
import static com.lanvelix.iot.ccs.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a licence from the page the app opens when the licence is refused, and the transaction history. */
@RunWith(AppTestRunner.class)
public class LicencePurchaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private User user;

    @Before
    public void signedInWithoutLicence() throws Exception {
        // Each test gets a freshly started backend and a signed-in user holding no licence.
        BackendServer.start();
        user = TestSupport.signIn(context);
    }

    private Fragment start() throws Exception {
        // The returned fragment is the first screen in content_main after the activity has
        // settled.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("license", true)).setup().get();
        return top();
    }

    private Fragment top() throws Exception {
        // Settling first lets pending requests and fragment transactions finish, so the fragment
        // found is the one the last action led to.
        TestSupport.settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private String s(int id) {
        return context.getString(id);
    }

    private Fragment click(Fragment f, int id) throws Exception {
        f.getView().findViewById(id).performClick();
        return top();
    }

    private void pick(Fragment f, int spinner, int position) throws Exception {
        ((Spinner) f.getView().findViewById(spinner)).setSelection(position);
        TestSupport.settle();
    }

    private Fragment confirm() throws Exception {
        Fragment packets = start();
        // The packet is selected before its own button is pressed.
        click(packets, R.id.packetBasic);
        return click(packets, R.id.packetBasicBtn);
    }

    /** Fills the customer form, picks the payment type and confirms: the screen the order leads to. */
    private Fragment pay(Fragment confirm, int payType) throws Exception {
        Fragment customer = click(confirm, R.id.btnNextBuy);
        type(customer, R.id.fullname, "Tran Van A");
        type(customer, R.id.email, "a.tran@example.com");
        type(customer, R.id.address, "5 Hang Bac");
        // Province, district and ward are picked in this order, each followed by settling so the
        // next list can load.
        pick(customer, R.id.province, 1);
        pick(customer, R.id.district, 1);
        pick(customer, R.id.ward, 1);
        customer.getView().findViewById(R.id.countryCode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // United States (+1)
        Fragment payment = click(customer, R.id.saveInfo);
        // payType is the id of a payment option such as lbPayStore, radioOnline or lbNapas.
        click(payment, payType);
        return click(payment, R.id.btnConfirm);
    }

    /**
     * Returns the last order the backend's map yields while iterating, or null when there are
     * none.
     */
    private JsonObject lastOrder() {
        JsonObject last = null;
        for (JsonObject o : BackendServer.get().orders.values()) last = o;
        return last;
    }

    private void licenceStillRefused() throws Exception {
        // Status 0 on the newest order, plus a 404 from the licence check, means the purchase left
        // the user without a licence.
        assertEquals(0, lastOrder().get("status").getAsInt());
        assertEquals("404", TestSupport.call(cb -> LicenseApi.checkUserLicense(String.valueOf(user.getId()), context, null, null, cb)).getStatusCode());
    }

    @Test
    public void basicPacketPaidAtTheStoreGivesTheOrderCode() throws Exception {
        Fragment confirm = confirm();
        // Amounts are formatted with thousands separators and a VND suffix; the licence price line
        // ends in "/ ".
        assertEquals("300,000 VND / ", text(confirm, R.id.priceLicense));
        assertEquals("90,000 VND", text(confirm, R.id.discount));
        assertEquals("90,000 VND", text(confirm, R.id.vat));
        assertEquals(s(R.string.vat) + " (10%)", text(confirm, R.id.vatLable));
        assertEquals("1,230,000 VND", text(confirm, R.id.totalPrice));
        assertEquals("365 " + s(R.string.date), text(confirm, R.id.licenseTime));
        Fragment success = pay(confirm, R.id.lbPayStore);
        assertTrue(success instanceof PaySuccessFragment);
        JsonObject order = lastOrder();
        // The success screen shows the order code the backend created.
        assertEquals(order.get("orderCode").getAsString(), text(success, R.id.txtOrderCode));
        assertEquals(1, order.get("paymentType").getAsInt());
        assertEquals(1230000, order.get("total").getAsLong());
        assertEquals(1, order.get("wardId").getAsInt());
        // The stored phone is the picked country code 1 followed by the user's number.
        assertEquals("1" + user.getPhoneNumber(), order.get("mobilePhone").getAsString());
        licenceStillRefused();
        click(success, R.id.btnNext);
        // IntroActivity is the only activity started, since the next read returns null.
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bankTransferShowsTheBankAccounts() throws Exception {
        Fragment bank = pay(confirm(), R.id.radioOnline);
        assertTrue(bank instanceof BankAccountFragment);
        assertEquals(lastOrder().get("orderCode").getAsString(), text(bank, R.id.orderCode));
        ListView banks = bank.getView().findViewById(R.id.listBank);
        // Two accounts are listed; index 1 is the second of them.
        assertEquals(2, banks.getAdapter().getCount());
        View row = banks.getAdapter().getView(1, null, banks);
        assertEquals("Example Bank", ((TextView) row.findViewById(R.id.bankName)).getText().toString());
        assertEquals("1903000000002", ((TextView) row.findViewById(R.id.bankCode)).getText().toString());
        licenceStillRefused();
    }

    @Test
    public void cardGatewayOpensThePaymentPage() throws Exception {
        pay(confirm(), R.id.lbNapas);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The card gateway opens through an ACTION_VIEW intent whose URL begins with the gateway
        // address and the order code, and the order is saved with payment type 3.
        assertTrue(browser.getDataString().startsWith("http://payment.example/pay?orderCode=" + lastOrder().get("orderCode").getAsString()));
        assertEquals(3, lastOrder().get("paymentType").getAsInt());
        licenceStillRefused();
    }

    @Test
    public void customerInfoChecksEachField() throws Exception {
        Fragment customer = click(confirm(), R.id.btnNextBuy);
        // Each step sets one field, saves, and expects the toast naming the first field still
        // missing or wrong; an empty phone asks for the phone, and a malformed email asks for the
        // right format.
        String[][] steps = {{"fullname", "", s(R.string.inputName)}, {"fullname", "Tran Van A", s(R.string.inputEmail)},
                {"phonenumber", "", s(R.string.inputPhone)}, {"phonenumber", "912345678", s(R.string.inputEmail)},
                {"email", "a.tran@", s(R.string.inputEmailFormat)}, {"email", "a.tran@example.com", s(R.string.inputAddress)},
                {"address", "5 Hang Bac", s(R.string.inputCity)}};
        for (String[] step : steps) {
            // Field ids are looked up from their resource names.
            type(customer, context.getResources().getIdentifier(step[0], "id", context.getPackageName()), step[1]);
            click(customer, R.id.saveInfo);
            assertEquals(step[2], ShadowToast.getTextOfLatestToast());
        }
        pick(customer, R.id.province, 1);
        click(customer, R.id.saveInfo);
        assertEquals(s(R.string.inputDistrict), ShadowToast.getTextOfLatestToast());
        pick(customer, R.id.district, 1);
        // With a province and a district picked but no ward, saving keeps the form open and asks
        // for the ward.
        assertTrue(click(customer, R.id.saveInfo) instanceof CustomerInfoFragment);
        assertEquals(s(R.string.inputWard), ShadowToast.getTextOfLatestToast());
        ((Spinner) customer.getView().findViewById(R.id.province)).setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle(); // the district list is loading
        assertTrue(click(customer, R.id.saveInfo) instanceof CustomerInfoFragment);
        assertEquals(s(R.string.inputCity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freePacketIsBoughtAtOnce() throws Exception {
        // Makes the first packet free for this test only; the finally block sets its price back to
        // 500000 even when an assertion fails.
        JsonObject app = BackendServer.get().data.getAsJsonArray("packets").get(0).getAsJsonObject();
        app.addProperty("licensePrice", 0);
        try {
            Fragment packets = start();
            assertEquals("Basic packet with device", text(packets, R.id.nameBasic));
            assertEquals("900,000 VND", text(packets, R.id.priceDeviceBasic));
            // With a zero licence price the application packet costs "0 VND".
            assertEquals("0 VND", text(packets, R.id.priceServiceApp));
            click(packets, R.id.packetApplication);
            click(packets, R.id.packetApplicationBtn);
        } finally {
            app.addProperty("licensePrice", 500000);
        }
        Dialog done = ShadowDialog.getLatestDialog();
        // A free packet is ordered at once, without the customer form, and a dialog reports the
        // success.
        assertEquals(s(R.string.buyLicenseSS), ((TextView) done.findViewById(R.id.textConfirm)).getText().toString());
        assertEquals(1, lastOrder().get("packetLisenceId").getAsInt());
        assertEquals(user.getId(), lastOrder().get("userId").getAsInt());
        done.findViewById(R.id.btnConfirmOK).performClick();
        // Confirming the dialog starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        licenceStillRefused();
    }

    @Test
    public void historyListsTheOrdersOfTheLastYear() throws Exception {
        // Creates an order for packet 2 with a device amount of 900000, then one for packet 1
        // without; id copies the loop variable because a lambda captures only effectively final
        // locals.
        for (int packet = 2; packet >= 1; packet--) {
            int id = packet;
            TestSupport.call(cb -> LicenseApi.createPacketOrder(context, null, new JSONObject(TestSupport.params(
                    "userId", user.getId(), "packetLisenceId", id, "deviceAmount", id == 2 ? 900000 : 0)), cb));
        }
        // Moves the last order's creation date 400 days back; 400 × 86,400,000 ms is
        // 34,560,000,000, beyond int range, hence the long literal.
        lastOrder().add("createDate", new Gson().toJsonTree(new Date(System.currentTimeMillis() - 400L * 86400000L)));
        start();
        // onMenuItemSelected is private, so it is reached by reflection through its boxed Integer
        // parameter.
        Method select = MainActivity.class.getDeclaredMethod("onMenuItemSelected", Integer.class);
        select.setAccessible(true);
        select.invoke(activity, 52);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate(); // left before the answer comes
        select.invoke(activity, 52);
        // top() settles first, so the second selection's answer has arrived.
        Fragment history = top();
        ListView list = history.getView().findViewById(R.id.listHistory);
        // The adapter count includes the one header, so 2 means a single order row; the order
        // dated 400 days back is left out.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is that single order row, whose texts show the packet name, the unpaid status
        // and the device-purchase type.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Basic packet with device", ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(s(R.string.sttNotPay), ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals(s(R.string.typeBuyDevicePk), ((TextView) row.findViewById(R.id.type)).getText().toString());
    }
}

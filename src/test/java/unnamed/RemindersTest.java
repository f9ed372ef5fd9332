/*
 * UI tests that drive MainActivity's Reminders screen in Robolectric against the local
 * BackendServer, reading results both from the list's row views and from the server's reminds map.
 * Each test signs in, may register and store a car, and seeds reminders through RemindApi. It then
 * opens the list from the drawer and acts on its rows, switches and forms. addRemind reads the car
 * stored by signIn, so signIn with withCar true must come first. The helpers share the controller,
 * activity and user fields that signIn and openReminders fill in.
 */
package unnamed;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.CarInfo;
import com.lanvelix.iot.ccs.core.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static com.lanvelix.iot.ccs.TestSupport.call;
import static com.lanvelix.iot.ccs.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause, stop and restart the same activity instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by signIn; remind() matches reminders against this user's id.
     */
    private User user;

    @Before
    public void setUp() {
        // Runs before every test so each API call and screen load has a server to answer it.
        BackendServer.start();
    }

    /** A signed-in user (in the given language), with a car registered and stored as the car screen does, when withCar. */
    private void signIn(String language, boolean withCar) throws Exception {
        user = TestSupport.signIn(app);
        PreferenceStore.setLanguage(app, language);
        if (withCar) {
            JSONObject body = new JSONObject(params("userId", user.getId(), "bks", "30A-12345", "manufacturer", "Toyota", "model", "Vios", "year", "2018"));
            // The device id is empty here; the returned car JSON is parsed into Car and stored,
            // and addRemind and the add form later read its id.
            ApiResponse car = call(cb -> CarApi.createCar(app, params("deviceId", ""), body, cb));
            PreferenceStore.setCar(app, new JsonParser().fromJson(car.getJsonObject().toString(), Car.class));
        }
    }

    /** Adds a reminder of the stored car as CarCreateFragment adds its default ones. */
    private void addRemind(String name, int type, String value, int status) throws Exception {
        // Status 1 shows as a checked switch and 0 as unchecked; type 1 values hold a date and
        // time and type 2 values a kilometre count, matching the field groups the edit form shows
        // for each.
        JSONObject body = new JSONObject(params("userId", String.valueOf(user.getId()), "description", "", "status", status,
                "carId", PreferenceStore.getCar(app).getId(), "name", name, "type", type, "value", value));
        // The response is not checked; tests read the created record back through remind().
        call(cb -> RemindApi.createRemind(app, null, body, cb));
    }

    /** Starts MainActivity as the login does (the licence is refused) and opens the drawer's Reminders entry. */
    private Fragment openReminders() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist for the
        // drawer click.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("license", true)).setup();
        activity = controller.get();
        TestSupport.settle();
        ((ExpandableListView) activity.findViewById(R.id.exp_able_lv)).performItemClick(null, 4, 4);
        // The click above uses drawer position 4; SettingsTest uses 6 for Settings.
        TestSupport.settle();
        return shown();
    }

    private Fragment shown() {
        // Whatever fragment fills content_main at this moment; tests call it again after each
        // navigation because the screen changes.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * Returns only the rows the ListView has laid out, that is the visible ones, not every
     * reminder in its adapter; the scrolling test relies on this.
     */
    private List<View> rows() {
        ListView list = shown().getView().findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The user's reminder of that name on the backend stand-in, or null. */
    private JsonObject remind(String name) {
        // Matches by stored name and by userId compared as strings, returning the first hit; since
        // values() is a live view of the map, a test can delete a server record through it.
        for (JsonObject r : BackendServer.get().reminds.values()) {
            if (name.equals(r.get("name").getAsString()) && r.get("userId").getAsString().equals(String.valueOf(user.getId()))) return r;
        }
        return null;
    }

    /** The row's switch. */
    private Switch toggle(View row) {
        // Assumes the switch is the row's second child, so a change to the row layout breaks every
        // switch check.
        return (Switch) ((ViewGroup) row).getChildAt(1);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String name(View row) {
        // Reads the shown name, which is the translated label: the stored "remindInsurance"
        // appears as "Insurance" in English.
        return text(row, R.id.remindName);
    }

    @Test
    public void listShowsTheCarsRemindersInTheAppLanguageWithTheirState() throws Exception {
        // Rows keep creation order, names follow the vi language set at sign-in, and each switch
        // mirrors its reminder's status, 1 on and 0 off.
        signIn("vi", true);
        addRemind("remindInsurance", 1, "01-01-2030 08:00:00", 1);
        addRemind("remindOil", 2, "3000", 0);
        Fragment screen = openReminders();
        assertTrue(screen instanceof RemindFragment);
        List<View> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("Bảo hiểm", name(rows.get(0)));
        assertTrue(toggle(rows.get(0)).isChecked());
        assertEquals("Thay dầu", name(rows.get(1)));
        assertFalse(toggle(rows.get(1)).isChecked());
    }

    @Test
    public void theListReloadsWhenTheAppComesBack() throws Exception {
        signIn("en", true);
        addRemind("remindInsurance", 1, "01-01-2030 08:00:00", 1);
        addRemind("remindOil", 2, "3000", 0);
        openReminders();
        // Leaving and returning through the lifecycle is expected to clear and refetch the list
        // rather than keep the old rows.
        controller.pause().stop();
        controller.restart().start().resume();
        View window = activity.getWindow().getDecorView(); // the frame drawn on return, before the list answers
        // Measuring and laying out the window by hand at its current size makes the ListView build
        // its children now, so the row count reflects that first frame without settling.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
        // Empty before settling, then two rows after it, with the English label.
        assertEquals(0, rows().size());
        TestSupport.settle();
        assertEquals(2, rows().size());
        assertEquals("Insurance", name(rows().get(0)));
    }

    @Test
    public void leavingTheListBeforeItLoads() throws Exception {
        signIn("en", true);
        addRemind("remindOil", 2, "3000", 0);
        // The fragment is added directly rather than through the drawer so it can be popped before
        // its reminder request is answered.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("license", true)).setup().get();
        TestSupport.settle();
        FragmentHelper.addFragment(activity.getSupportFragmentManager(), new RemindFragment()); // as the drawer's Reminders entry does
        // Commits the add at once so shown() can see the new fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown() instanceof RemindFragment);
        // Pops before settling, so any answer to the list's load arrives after the screen is gone;
        // the test passes if that late answer throws nothing and the list is not shown.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.settle();
        assertFalse(shown() instanceof RemindFragment);
    }

    @Test
    public void withoutACarTheListAsksToConnectADevice() throws Exception {
        // With no car stored, opening the list shows a confirm dialog, and its Yes button leads to
        // AddDeviceFragment.
        signIn("en", false);
        openReminders();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's content view holds the textConfirm label with the message.
        assertEquals(app.getString(R.string.confirmConnectDevice), text(ask.findViewById(android.R.id.content), R.id.textConfirm));
        ask.findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
        assertTrue(shown() instanceof AddDeviceFragment);
    }

    @Test
    public void switchingADueReminderOnChangesItsStatusAndNotifies() throws Exception {
        signIn("en", true);
        // Both reminders start off; turning insurance on must set status 1, show the
        // changeStatusSS toast and post one notification whose text is startRemind followed by the
        // label.
        addRemind("remindInsurance", 1, "01-01-2020 08:00:00", 0);
        addRemind("remindOil", 2, "3000", 0);
        openReminders();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        toggle(rows().get(0)).setChecked(true);
        TestSupport.settle();
        assertEquals(1, remind("remindInsurance").get("status").getAsInt());
        assertEquals(app.getString(R.string.changeStatusSS), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.startRemind) + " Insurance",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The status still changes here, but the notification count must stay at one.
        toggle(rows().get(1)).setChecked(true); // no reading of the car's kilometres yet
        TestSupport.settle();
        assertEquals(1, remind("remindOil").get("status").getAsInt());
        assertEquals(1, shadowOf(notifications).size());
        // Switching off first is needed because a switch fires its change listener only when its
        // checked state changes.
        toggle(rows().get(1)).setChecked(false);
        TestSupport.settle();
        assertEquals(0, remind("remindOil").get("status").getAsInt());
        CarInfo last = new CarInfo();
        last.setTotalKm("3000");
        // A stored total of 3000 equals the reminder's value of 3000, and switching it on now
        // posts a second notification.
        PreferenceStore.setLastContent(app, last);
        toggle(rows().get(1)).setChecked(true);
        TestSupport.settle();
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void aSwitchOnAScrolledRowChangesOnlyItsOwnReminder() throws Exception {
        signIn("en", true);
        // Fifteen kilometre reminders, values 1000 to 1014, with status i % 2: even numbers off,
        // odd on, so a recycled row carrying the wrong switch state shows up.
        for (int i = 0; i < 15; i++) {
            addRemind("Check " + i, 2, String.valueOf(1000 + i), i % 2);
        }
        openReminders();
        ListView list = shown().getView().findViewById(R.id.list);
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(60); // rows that leave the screen are reused for the ones that come in
        }
        TestSupport.settle();
        List<View> rows = rows();
        // Fewer laid-out rows than reminders proves some views were reused; each visible switch
        // must still match its own reminder, which the failure message names.
        assertTrue(rows.size() < 15);
        for (View row : rows) {
            assertEquals(name(row), remind(name(row)).get("status").getAsInt() == 1, toggle(row).isChecked());
        }
        View last = rows.get(rows.size() - 1);
        // The list ends at the last reminder, which has status 0 since 14 is even.
        assertEquals("Check 14", name(last));
        toggle(last).setChecked(true);
        TestSupport.settle();
        for (int i = 0; i < 15; i++) {
            // Only Check 14 flips to 1; for example Check 13 stays 1 and Check 12 stays 0, so the
            // change reaches only that reminder.
            assertEquals("Check " + i, i == 14 ? 1 : i % 2, remind("Check " + i).get("status").getAsInt());
        }
    }

    @Test
    public void addingAReminderNeedsEachFieldThenListsIt() throws Exception {
        signIn("en", true);
        openReminders();
        shown().getView().findViewById(R.id.addRemind).performClick();
        TestSupport.settle();
        View form = shown().getView();
        // Saving an incomplete form reports the first missing field; each loop pass expects the
        // next message, then fills the field it asked for.
        int[] messages = {R.string.inputName, R.string.inputDate, R.string.inputHours, R.string.inputContent};
        for (int field = 0; field < 4; field++) {
            form.findViewById(R.id.btnSave).performClick();
            assertEquals(app.getString(messages[field]), ShadowToast.getTextOfLatestToast());
            if (field == 0) ((TextView) form.findViewById(R.id.txtName)).setText("Tyres");
            if (field == 1) {
                form.findViewById(R.id.txtDate).performClick();
                DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePicker months start at 0, so 0 picks January.
                date.updateDate(2020, 0, 15);
                date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            if (field == 2) {
                form.findViewById(R.id.txtHours).performClick();
                TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
                time.updateTime(8, 5);
                time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            if (field == 3) ((TextView) form.findViewById(R.id.txtDescription)).setText("winter tyres");
            // Runs work posted to the main looper by the dialog clicks before the next save reads
            // the form.
            shadowOf(Looper.getMainLooper()).idle();
        }
        form.findViewById(R.id.btnSave).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.createRemindSS), ShadowToast.getTextOfLatestToast());
        JsonObject created = remind("Tyres");
        // The date part is zero-padded but the hour is not, so 8:05 picked in the dialog is stored
        // as 8:05:00.
        assertEquals("15-01-2020 8:05:00", created.get("value").getAsString());
        assertEquals(PreferenceStore.getCar(app).getId(), created.get("carId").getAsInt());
        // After a successful create the screen returns to the list, where the new reminder is the
        // only row.
        assertTrue(shown() instanceof RemindFragment);
        assertEquals("Tyres", name(rows().get(0)));
        rows().get(0).performClick();
        TestSupport.settle();
        assertEquals("Tyres", text(shown().getView(), R.id.txtName));
        // The edit form splits the stored value and keeps the unpadded hour.
        assertEquals("8:05:00", text(shown().getView(), R.id.txtHours));
    }

    @Test
    public void editingSavesDateAndKilometreRemindersAndDeleteAsksFirst() throws Exception {
        signIn("en", true);
        addRemind("remindInsurance", 1, "01-01-2030 08:00:00", 1);
        addRemind("remindOil", 2, "3000", 1);
        openReminders();
        // A date reminder opens RemindEditFragment with its value split into date and hours, and
        // the kilometre group hidden.
        rows().get(0).performClick();
        TestSupport.settle();
        View form = shown().getView();
        assertTrue(shown() instanceof RemindEditFragment);
        assertEquals("Insurance", text(form, R.id.txtName));
        assertEquals("01-01-2030", text(form, R.id.txtDate));
        assertEquals("08:00:00", text(form, R.id.txtHours));
        assertEquals(View.GONE, form.findViewById(R.id.groupTypeKm).getVisibility());
        ((TextView) form.findViewById(R.id.txtDescription)).setText("renew online");
        form.findViewById(R.id.btnEdit).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.editSS), ShadowToast.getTextOfLatestToast());
        assertEquals("renew online", remind("remindInsurance").get("description").getAsString());
        assertTrue(shown() instanceof RemindFragment);

        rows().get(1).performClick();
        TestSupport.settle();
        form = shown().getView();
        // A kilometre reminder shows the kilometre group and hides the time group instead.
        assertEquals(View.VISIBLE, form.findViewById(R.id.groupTypeKm).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.groupTypeTime).getVisibility());
        assertEquals("3000", text(form, R.id.txtKm));
        ((TextView) form.findViewById(R.id.txtKm)).setText("4500");
        form.findViewById(R.id.btnEdit).performClick();
        TestSupport.settle();
        assertEquals("4500", remind("remindOil").get("value").getAsString());

        rows().get(1).performClick();
        TestSupport.settle();
        shown().getView().findViewById(R.id.btnDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirmDeleteDevice), text(ask.findViewById(android.R.id.content), R.id.textConfirm));
        // The delete confirm reuses the confirmDeleteDevice message; No leaves the record, as the
        // unchanged 4500 shows.
        ask.findViewById(R.id.btnConfirmNo).performClick();
        TestSupport.settle();
        assertEquals("4500", remind("remindOil").get("value").getAsString());
        shown().getView().findViewById(R.id.btnDelete).performClick();
        // Yes removes the record, and the list drops to the one remaining row.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.deleteSS), ShadowToast.getTextOfLatestToast());
        assertEquals(null, remind("remindOil"));
        assertEquals(1, rows().size());
    }

    @Test
    public void aReminderGoneFromTheServerIsNotSaved() throws Exception {
        signIn("en", true);
        addRemind("remindOil", 2, "3000", 1);
        openReminders();
        // Removes the record after the list has loaded, so the row still shows but opening and
        // saving it reach a server that no longer has it.
        BackendServer.get().reminds.values().remove(remind("remindOil"));
        rows().get(0).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.loadRemindErr), ShadowToast.getTextOfLatestToast());
        View form = shown().getView();
        ((TextView) form.findViewById(R.id.txtName)).setText("Oil");
        ((TextView) form.findViewById(R.id.txtKm)).setText("4500");
        // The save shows the same loadRemindErr toast, and the form stays open instead of
        // returning to the list.
        form.findViewById(R.id.btnEdit).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.loadRemindErr), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof RemindEditFragment);
    }
}

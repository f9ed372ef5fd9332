/*
 * Robolectric UI tests of the Settings screen, ConfigFragment, opened from MainActivity's drawer
 * after the sign-in state is stored. Each test changes a setting through the screen's views. It
 * then checks the toast, the user's record in the BackendServer maps found by owned, and the value
 * kept in PreferenceStore. Text fields change through enter, which answers the input dialog the
 * field opens. openSettings fills the activity and user fields that shown and owned read, so it
 * must run first.
 */
package unnamed;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

import static com.lanvelix.iot.ccs.TestSupport.call;
import static com.lanvelix.iot.ccs.TestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private User user;

    @Before
    public void setUp() {
        BackendServer.start();
    }

    /** Signs in (storing the service flag, alarms and SOS numbers as LoginActivity does), starts MainActivity as the login does
     *  (the licence is refused) and opens the drawer's Settings entry. */
    private View openSettings(String language) throws Exception {
        user = TestSupport.signIn(app);
        PreferenceStore.setLanguage(app, language);
        PreferenceStore.setStartService(app, "0");
        // Both lists are fetched with this user's id and stored before the activity starts.
        PreferenceStore.saveAlarms(app, Parse.getInstance().alarmBasicList(
                call(cb -> AlarmApi.getAlarmBasicList(app, params("userId", user.getId()), null, cb))));
        PreferenceStore.saveSosNumbers(app, Parse.getInstance().sosNumberList(
                call(cb -> SosApi.getSosNumberList(app, params("userId", user.getId()), null, cb))));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("license", true)).setup().get();
        TestSupport.settle();
        ((ExpandableListView) activity.findViewById(R.id.exp_able_lv)).performItemClick(null, 6, 6);
        // The click above uses drawer position 6; the assertion below confirms it opened
        // ConfigFragment.
        TestSupport.settle();
        assertTrue(shown() instanceof ConfigFragment);
        return shown().getView();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the field, types the value in the input dialog and confirms. */
    private void enter(View screen, int field, String value) throws Exception {
        screen.findViewById(field).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.textConfirm)).setText(value);
        // The typed value is set directly on the dialog's textConfirm view, not through key
        // events.
        input.findViewById(R.id.btnConfirmYes).performClick();
        TestSupport.settle();
    }

    /**
     * Returns the first item in a server map that the signed-in user owns and whose key field
     * equals value, or null; tests use type for alarms and phoneType for SOS numbers.
     */
    private JsonObject owned(Map<Integer, JsonObject> items, String key, int value) {
        for (JsonObject o : items.values()) {
            if (o.get("userId").getAsInt() == user.getId() && o.get(key).getAsInt() == value) return o;
        }
        return null;
    }

    @Test
    public void alarmThresholdsLoadAndChangesAreSavedAndStored() throws Exception {
        View screen = openSettings("en");
        // Expected values for the signed-in user's alarms; the voltage box starts checked.
        assertEquals("80", text(screen, R.id.alarm_speed));
        assertEquals("4000", text(screen, R.id.alarm_rpm));
        assertEquals("10", text(screen, R.id.alarm_fule));
        assertEquals("11", text(screen, R.id.alarm_voltage));
        assertTrue(((CheckBox) screen.findViewById(R.id.cbVoltage)).isChecked());
        enter(screen, R.id.alarm_speed, "100");
        assertEquals(app.getString(R.string.updateSS), ShadowToast.getTextOfLatestToast());
        // Speed is the alarm record of type 1; the new value reaches the server, the stored speed
        // alarm and the field itself.
        assertEquals("100", owned(BackendServer.get().alarms, "type", 1).get("value").getAsString());
        assertEquals("100", PreferenceStore.getSpeedAlarm(app).getValue());
        assertEquals("100", text(screen, R.id.alarm_speed));
        ((CheckBox) screen.findViewById(R.id.cbFuel)).setChecked(false);
        TestSupport.settle();
        // Unchecking the fuel box (type 3) sets status 0 on the server and in storage but leaves
        // the stored threshold at 10.
        assertEquals(0, owned(BackendServer.get().alarms, "type", 3).get("status").getAsInt());
        assertEquals(0, PreferenceStore.getFuelAlarm(app).getStatus());
        assertEquals("10", PreferenceStore.getFuelAlarm(app).getValue());
    }

    @Test
    public void sosNumbersLoadWithCountryCodesAndChangesAreSavedAndStored() throws Exception {
        View screen = openSettings("en");
        assertEquals("112", text(screen, R.id.error));
        assertEquals("113", text(screen, R.id.police));
        assertEquals("115", text(screen, R.id.hospital));
        assertEquals("114", text(screen, R.id.cskh));
        // Each number has a sub field showing its country code, here +84 for the error number.
        assertEquals("+84", text(screen, R.id.subError));
        enter(screen, R.id.police, "0699");
        assertEquals(app.getString(R.string.updateSS), ShadowToast.getTextOfLatestToast());
        // The entered "0699" is saved on the server as "699" with the leading zero dropped, and
        // stored as "84699": the country code without the plus sign, then the number.
        assertEquals("699", owned(BackendServer.get().sos, "phoneType", 2).get("phoneNumber").getAsString());
        assertEquals("84699", PreferenceStore.getSosPolice(app));
        screen.findViewById(R.id.subHospital).performClick();
        // Item 1 of the country list gives code 1, so the hospital number 115 is stored as "1115"
        // while the error number keeps "84112".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.settle();
        JsonObject hospital = owned(BackendServer.get().sos, "phoneType", 3);
        assertEquals("1", hospital.get("countryCode").getAsString());
        assertEquals("115", hospital.get("phoneNumber").getAsString());
        // The hospital number is read back by getSosHelp and the error number by getSosEmergency.
        assertEquals("1115", PreferenceStore.getSosHelp(app));
        assertEquals("84112", PreferenceStore.getSosEmergency(app));
        // type 1 is the fire brigade and type 4 support, as the SOS screen names them
        screen.findViewById(R.id.error).performClick();
        // Tapping a number field opens a call dialog whose title names the service.
        assertEquals(app.getString(R.string.callFire), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
        screen.findViewById(R.id.cskh).performClick();
        assertEquals(app.getString(R.string.callSOS), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void drivingModeSwitchesAndFixParameterAreStored() throws Exception {
        View screen = openSettings("en");
        ((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTab(1);
        ((Switch) screen.findViewById(R.id.swDriving)).setChecked(false);
        ((Switch) screen.findViewById(R.id.swNormal)).setChecked(false);
        ((Switch) screen.findViewById(R.id.askGPS)).setChecked(false);
        // The switches sit on the second tab, selected above; each is stored as soon as it
        // changes, with no settle in between.
        assertFalse(PreferenceStore.getSleepMode(app).get("driving"));
        assertFalse(PreferenceStore.getSleepMode(app).get("normal"));
        assertFalse(PreferenceStore.getAskGps(app));
        // With both sleep-mode switches off, the window has no keep-screen-on flag; turning normal
        // back on adds it.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((Switch) screen.findViewById(R.id.swNormal)).setChecked(true);
        assertTrue(PreferenceStore.getSleepMode(app).get("normal"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        TextView fix = screen.findViewById(R.id.fixParam);
        fix.requestFocus();
        fix.setText("1.5");
        // The fix value is checked only after focus leaves the field.
        fix.clearFocus();
        assertEquals("1.5", PreferenceStore.getFixFaram(app));
    }

    @Test
    public void choosingVietnameseStoresItAndRestartsMainActivityInIt() throws Exception {
        View screen = openSettings("en");
        ((Spinner) screen.findViewById(R.id.spLangguage)).setSelection(1);
        TestSupport.settle();
        // Position 1 of the language spinner is stored as "vi", and MainActivity asks to start
        // itself again.
        assertEquals("vi", PreferenceStore.getLanguage(app));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // A new activity built from that intent shows the toolbar in Vietnamese.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestSupport.settle();
        assertEquals("Trang chủ", ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void termsShowInTheAppLanguageAndBackReturnsToSettings() throws Exception {
        View screen = openSettings("vi");
        screen.findViewById(R.id.term).performClick();
        TestSupport.settle();
        assertTrue(shown() instanceof RuleLicenseFragment);
        // The toolbar title and content follow the vi language set before the screen opened.
        assertEquals("Điều khoản sử dụng", text(activity.findViewById(R.id.toolbar), R.id.toolbar_title));
        assertTrue(text(shown().getView(), R.id.content).contains("Cảnh báo an toàn cho xe"));
        // Both key down and key up are sent, since the activity acts on back only when the up
        // follows a matching down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.settle();
        assertTrue(shown() instanceof ConfigFragment);
        // Back returns to ConfigFragment and restores its toolbar title.
        assertEquals("Cài đặt", text(activity.findViewById(R.id.toolbar), R.id.toolbar_title));
    }
}

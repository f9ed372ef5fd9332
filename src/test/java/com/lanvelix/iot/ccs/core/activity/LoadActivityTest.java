/*
 * Robolectric tests of where the launcher screen, LoadActivity, sends the user. Each test sets up
 * backend data or saved preferences, then launches LoadActivity with the package's launch intent.
 * It then checks the next activity started and what ended up in PreferenceStore.
 * BackendServer.start() runs before every test. savedLogin stores a signed-in user with the hashed
 * password and first run turned off, so the launch tries the saved login instead of showing the
 * intro. The version test changes the shared backend data and restores it in a finally block.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import unnamed.Md5Hasher;
import unnamed.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LoadActivityTest {
    /**
     * Application context used for preferences, string resources and system services in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Runs before each test, so every launch has a backend to answer its requests.
        BackendServer.start();
    }

    private LoadActivity start() throws Exception {
        // The intent the home screen would send, so LoadActivity starts the way it does for a real
        // launch rather than through an explicit component.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume; TestSupport.settle() then
        // runs before the asserts read what the launch did.
        LoadActivity splash = Robolectric.buildActivity(LoadActivity.class, launch).setup().get();
        TestSupport.settle();
        return splash;
    }

    /** A login saved as LoginActivity saves it (the password's MD5), after the intro was seen. */
    static User savedLogin(Context context, String password) throws Exception {
        // The password is stored as its MD5 digest, the same form LoginActivity stores. With a
        // wrong plain password, as in aFailedSavedLoginIsClearedAndOpensTheLogin, the stored
        // digest no longer matches the account.
        User user = TestSupport.signIn(context);
        PreferenceStore.setPassword(context, Md5Hasher.md5(password));
        PreferenceStore.setFirstRun(context, false);
        return user;
    }

    @Test
    public void firstStartOfTheLauncherReachesTheIntro() throws Exception {
        LoadActivity splash = start();
        // Nothing was saved beforehand, so the first-run path is taken.
        assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheInternetDialogOkGoesOn() throws Exception {
        // A null active network means no connection, which makes LoadActivity show the
        // checkInternet dialog instead of going straight on.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoadActivity splash = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.checkInternet), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click posts its work to the main looper; idle() runs that work before the next
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherServerVersionAsksForTheUpdateAndNoGoesOn() throws Exception {
        JsonObject data = BackendServer.get().data;
        String version = data.get("version").getAsString();
        // Appending ".1" makes the server version differ from the app's. For example, "2.3"
        // becomes "2.3.1".
        data.addProperty("version", version + ".1");
        try {
            LoadActivity splash = start();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(context.getString(R.string.confirmUpdateApp), ((TextView) dialog.findViewById(R.id.textConfirm)).getText().toString());
            // No activity may start while the update question is still open.
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.findViewById(R.id.btnConfirmNo).performClick();
            assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Puts the original version back, even when an assertion fails, so later tests see the
            // unchanged backend.
            data.addProperty("version", version);
        }
    }

    @Test
    public void aSavedLoginLogsInStoresSosAndAlarmsAndOpensTheBuyLicencePage() throws Exception {
        User user = savedLogin(context, TestSupport.PASSWORD);
        BackendServer backend = BackendServer.get();
        for (JsonObject o : backend.sos.values()) {
            // Only this user's phoneType 2 entries are changed; the assertion below reads the
            // number back as the police SOS number.
            if (o.get("userId").getAsInt() == user.getId() && o.get("phoneType").getAsInt() == 2) {
                o.addProperty("phoneNumber", "1130");
                // With an empty country code, the expected stored value is the bare "1130" with no
                // prefix.
                o.addProperty("countryCode", ""); // a number kept without its country code
            }
        }
        for (JsonObject o : backend.alarms.values()) {
            // Type 1 alarms of this user are read back below through getSpeedAlarm.
            if (o.get("userId").getAsInt() == user.getId() && o.get("type").getAsInt() == 1) o.addProperty("value", "95");
        }
        LoadActivity splash = start();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity turns this extra into the PackageFragment page opened with firstUse.
        assertTrue(main.getBooleanExtra("license", false));
        assertEquals("1130", PreferenceStore.getSosPolice(context));
        assertEquals("95", PreferenceStore.getSpeedAlarm(context).getValue());
        // LoadActivity finishes itself after handing over, so Back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSavedLoginOfAnInactiveAccountOpensOnlyTheActivation() throws Exception {
        User user = savedLogin(context, TestSupport.PASSWORD);
        // Status 0 on the backend account marks it as not yet activated.
        BackendServer.get().accounts.get(user.getId()).addProperty("status", 0);
        LoadActivity splash = start();
        assertEquals(ActiveNewAccount.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The second null proves the activation screen was the only activity started, with no
        // MainActivity after it.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aFailedSavedLoginIsClearedAndOpensTheLogin() throws Exception {
        savedLogin(context, "not the password");
        LoadActivity splash = start();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A failed auto-login clears the logged-in flag and the stored digest, so the next launch
        // does not retry it.
        assertFalse(PreferenceStore.isLoggedIn(context));
        assertNull(PreferenceStore.getPassword(context));
    }
}

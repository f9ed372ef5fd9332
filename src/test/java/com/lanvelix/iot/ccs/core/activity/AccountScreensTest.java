/*
 * Drives the account screens under Robolectric against an in-process BackendServer that is started
 * before every test. Each test checks which screen an action starts, which toast it shows and what
 * the backend's account record holds afterwards. Tests reach the UI through click, which finds a
 * shown view by its label text, and type, which sets a field directly. next pops the next started
 * activity and asserts its class, and account finds the backend record for a bare phone number.
 * Steps that reach the backend are followed by settle before anything is checked.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import unnamed.AccountApi;
import unnamed.Md5Hasher;
import unnamed.PreferenceStore;

import static com.lanvelix.iot.ccs.TestSupport.params;
import static com.lanvelix.iot.ccs.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intro, register, activate, new password, log in, forgotten password and the welcome screen. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {
    /**
     * The Robolectric application, used for string lookups and by the API helpers that need a
     * Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Runs before each test, so every test can rely on a running backend; tests keep their
        // records apart by taking a fresh number from TestSupport.newPhone.
        BackendServer.start();
    }

    /** Clicks the shown view with this text, as the user taps it (layout buttons have onClick handlers, no ids). */
    static void click(Activity activity, int text) {
        // Searches the whole window, so a label that appears twice resolves to the first shown
        // match in depth-first order.
        View found = find(activity.getWindow().getDecorView(), activity.getString(text));
        if (found == null) throw new AssertionError("no view " + activity.getString(text));
        found.performClick();
        // Idling the main looper runs whatever the click posted, so a toast raised without a
        // backend call can be asserted at once; backend replies still need settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first visible TextView, buttons included, whose text equals the
     * string; it returns null when none matches, and click turns that into an AssertionError.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static Intent next(Activity activity, Class<?> screen) {
        // Each call consumes one started intent, so two calls in a row check two starts in order;
        // with nothing started the intent is null and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Sets the text at once, with no key events, so only what the screen reads on submit is
     * exercised.
     */
    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void assertToast(int text) {
        // Only the latest toast is compared, so a step that shows no toast leaves the previous one
        // in place.
        assertEquals(context.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static JsonObject account(String phone) {
        // Matches phoneNumber against the number as newPhone returned it, without the leading 0 or
        // the country code that the screens add; throws when no account has it.
        for (JsonObject a : BackendServer.get().accounts.values()) {
            if (a.get("phoneNumber").getAsString().equals(phone)) return a;
        }
        throw new AssertionError("no account " + phone);
    }

    @Test
    public void theIntroGoesNextAndBackAndItsLastPageOpensLoginOrRegister() {
        // setup() takes the activity through create, start and resume, so its layout and listeners
        // are live.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager);
        intro.findViewById(R.id.btnNextIntro).performClick();
        intro.findViewById(R.id.btnNextIntro).performClick();
        intro.findViewById(R.id.btnBackIntro).performClick();
        // Next twice and back once leaves page 1; one more next reaches page 2, the last page,
        // whose login and register buttons are tested after it.
        assertEquals(1, pager.getCurrentItem());
        intro.findViewById(R.id.btnNextIntro).performClick();
        assertEquals(2, pager.getCurrentItem());
        intro.findViewById(R.id.btnGoLogin).performClick();
        next(intro, LoginActivity.class);
        intro.findViewById(R.id.btnGoReg).performClick();
        next(intro, RegisterActivity.class);
    }

    @Test
    public void registeringAPhoneOpensItsActivationOnceAndThenSaysItExists() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String phone = TestSupport.newPhone();
        // The leading 0 is typed as a user would; the expected username below shows it is dropped
        // and the chosen country code put in front.
        type(register, R.id.txtPhone, "0" + phone);
        register.findViewById(R.id.spCountryCode).performClick();
        // Item 1 of the country code dialog gives the prefix 1, so the username becomes "1" +
        // phone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(register, R.string.lbl_register);
        settle();
        Intent activate = next(register, ActiveNewAccount.class);
        assertEquals("1" + phone, activate.getStringExtra("username"));
        assertEquals(account(phone).get("codeActive").getAsString(), activate.getStringExtra("activeCode"));
        // Registering the same number again must not open activation again but report that the
        // account exists.
        click(register, R.string.lbl_register);
        settle();
        assertToast(R.string.accountExt);
        // Calls the result handler directly with request code 321 and the backend's code, as the
        // activation screen's result would arrive; the account then has status 1 and the device
        // check opens.
        register.onActivityResult(321, Activity.RESULT_OK, new Intent().putExtra("code", account(phone).get("codeActive").getAsString()));
        settle();
        assertToast(R.string.activeSuccess);
        next(register, CheckDeviceActivity.class);
        assertEquals(1, account(phone).get("status").getAsInt());
    }

    @Test
    public void activationResendsTheCodeRefusesAWrongOrEmptyOneAndOpensTheNewPassword() throws Exception {
        String phone = TestSupport.newPhone();
        // Registered but not activated, so the code is still valid when passed in the screen's
        // intent.
        String code = TestSupport.register(phone).getJsonObject().getString("codeActive");
        ActiveNewAccount activate = Robolectric.buildActivity(ActiveNewAccount.class, new Intent(context, ActiveNewAccount.class)
                .putExtra("activeCode", code).putExtra("username", "84" + phone)).setup().get();
        EditText field = activate.findViewById(R.id.txtActiveCode);
        // The screen fills the field from the activeCode extra.
        assertEquals(code, field.getText().toString());
        activate.findViewById(R.id.resentActiveCode).performClick();
        settle();
        assertToast(R.string.sendCodeSuccess);
        // Resending changes the backend's code, and the field must show the new one.
        code = account(phone).get("codeActive").getAsString();
        assertEquals(code, field.getText().toString());
        field.setText("");
        // An empty field is refused before any request, so no settle is needed before the toast
        // check.
        click(activate, R.string.lbl_submit);
        assertToast(R.string.inputCode);
        // Appending a digit gives a code the backend rejects.
        field.setText(code + "9");
        click(activate, R.string.lbl_submit);
        settle();
        assertToast(R.string.activeFailed);
        field.setText(code);
        click(activate, R.string.lbl_submit);
        settle();
        next(activate, NewPassActivity.class);
        assertEquals(1, account(phone).get("status").getAsInt());
    }

    @Test
    public void aNewPasswordNeedsSixEqualCharactersThenChangesAndLogsIn() throws Exception {
        String phone = TestSupport.newPhone();
        // Builds the User from the register response as the login does and saves it, so the new
        // password screen acts for this account.
        User user = Parse.getInstance().responseLogin(context, TestSupport.register(phone));
        PreferenceStore.setUser(context, user);
        // Activates the account through the API directly, without the activation screen.
        TestSupport.call(cb -> AccountApi.activateAccount(context, params("username", "84" + phone, "codeActive", user.getCodeActive()), null, cb));
        NewPassActivity newPass = Robolectric.buildActivity(NewPassActivity.class).setup().get();
        // Five characters is one short of the six-character minimum.
        type(newPass, R.id.txtNewPass, "12345");
        type(newPass, R.id.txtReNewPass, "12345");
        click(newPass, R.string.lbl_save);
        assertToast(R.string.pass6char);
        // Long enough, but different from the repeated entry.
        type(newPass, R.id.txtNewPass, "secret2");
        type(newPass, R.id.txtReNewPass, "secret3");
        click(newPass, R.string.lbl_save);
        assertToast(R.string.rePassNotTrue);
        type(newPass, R.id.txtReNewPass, "secret2");
        click(newPass, R.string.lbl_save);
        settle();
        // The backend keeps the MD5 of the password, so the check compares hashes.
        assertEquals(Md5Hasher.md5("secret2"), account(phone).get("password").getAsString());
        assertTrue(next(newPass, MainActivity.class).getBooleanExtra("license", false));
    }

    @Test
    public void loggingInOpensTheBuyLicencePageAndTheNextSplashLogsInByItself() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.newUser(phone);
        // No login saved yet, so the splash screen leads to the intro.
        LoadActivity splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
        settle();
        next(splash, IntroActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txtLoginPhone, "0" + phone);
        type(login, R.id.txtLoginPass, TestSupport.PASSWORD);
        click(login, R.string.lbl_login);
        settle();
        assertTrue(next(login, MainActivity.class).getBooleanExtra("license", false));
        // The successful login was saved, so a fresh splash screen logs in without input.
        splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
        settle();
        assertTrue(next(splash, MainActivity.class).getBooleanExtra("license", false));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPasswordAndSendsAnInactiveAccountToActivation() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.newUser(phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both fields empty: the phone is checked first.
        click(login, R.string.lbl_login);
        assertToast(R.string.inputPhone);
        // Typed without a leading 0 this time.
        type(login, R.id.txtLoginPhone, phone);
        click(login, R.string.lbl_login);
        assertToast(R.string.inputTextPass);
        type(login, R.id.txtLoginPass, "wrong1");
        click(login, R.string.lbl_login);
        settle();
        assertToast(R.string.loginFailed);
        // Registered but never activated: login must lead to activation with the current code and
        // the username prefixed with 84. The password field still holds wrong1 from the step
        // before.
        String inactive = TestSupport.newPhone();
        TestSupport.register(inactive);
        type(login, R.id.txtLoginPhone, inactive);
        click(login, R.string.lbl_login);
        settle();
        Intent activate = next(login, ActiveNewAccount.class);
        assertEquals(account(inactive).get("codeActive").getAsString(), activate.getStringExtra("activeCode"));
        assertEquals("84" + inactive, activate.getStringExtra("username"));
    }

    @Test
    public void aForgottenPasswordIsResetByCodeAndTheNewOneLogsIn() throws Exception {
        String phone = TestSupport.newPhone();
        TestSupport.newUser(phone);
        LostPassActivity lost = Robolectric.buildActivity(LostPassActivity.class).setup().get();
        type(lost, R.id.txtPhone, "0" + phone);
        click(lost, R.string.lbl_submit);
        settle();
        // The verification screen is built from the intent the lost password screen started, so it
        // receives the same extras.
        ActiveLostPassActivity verify = Robolectric.buildActivity(ActiveLostPassActivity.class, next(lost, ActiveLostPassActivity.class)).setup().get();
        // The code field arrives filled with the backend's current code, so submitting it
        // unchanged is enough.
        assertEquals(account(phone).get("codeActive").getAsString(), ((EditText) verify.findViewById(R.id.txtActiveCode)).getText().toString());
        click(verify, R.string.lbl_submit);
        settle();
        // Likewise the new password screen is built from the verification screen's intent.
        NewPassActivity newPass = Robolectric.buildActivity(NewPassActivity.class, next(verify, NewPassActivity.class)).setup().get();
        type(newPass, R.id.txtNewPass, "secret9");
        type(newPass, R.id.txtReNewPass, "secret9");
        click(newPass, R.string.lbl_save);
        settle();
        assertEquals(Md5Hasher.md5("secret9"), account(phone).get("password").getAsString());
        next(newPass, MainActivity.class);
    }

    @Test
    public void aForgottenPasswordOfAnUnknownPhoneSaysSo() throws Exception {
        LostPassActivity lost = Robolectric.buildActivity(LostPassActivity.class).setup().get();
        // A fresh number that no account has.
        type(lost, R.id.txtPhone, TestSupport.newPhone());
        click(lost, R.string.lbl_submit);
        settle();
        assertToast(R.string.accountNotExt);
    }

    @Test
    public void welcomeOpensRegisterAndLoginAndLogsASavedLoginIntoMain() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnGoReg).performClick();
        next(welcome, RegisterActivity.class);
        welcome.findViewById(R.id.btnGoLogin).performClick();
        next(welcome, LoginActivity.class);
        // Saves a login for a new user as LoadActivityTest does, so a second welcome screen logs
        // in by itself.
        LoadActivityTest.savedLogin(context, TestSupport.PASSWORD);
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        settle();
        assertTrue(next(welcome, MainActivity.class).getBooleanExtra("license", false));
    }
}

/*
 * Drives the account screens of a signed-in user inside MainActivity under Robolectric and checks
 * what each action leaves on the backend server, in PreferenceStore and on screen. Before each
 * test the backend is started, a user is signed in, and MainActivity is built with the license
 * extra. Drawer entries are run through MainActivity's onMenuItemSelected, called by reflection,
 * and the fragment in content_main is read after TestSupport.settle. Entry 50 opens the account
 * screen, which leads by its buttons to edit-account and change-password; entry 53 opens feedback.
 * Refused input is checked by the latest toast and by backend fields that stay unchanged.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.TestSupport;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.User;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static com.lanvelix.iot.ccs.TestSupport.text;
import static com.lanvelix.iot.ccs.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Account, edit account, change password and feedback, opened from MainActivity's drawer entries. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private User user;

    @Before
    public void signedIn() throws Exception {
        BackendServer.start();
        user = TestSupport.signIn(context);
        PreferenceStore.setStartService(context, "0"); // as LoginActivity stores a login
        // The stand-in refuses the licence, so the app opens MainActivity on the buy-licence page.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("license", true)).setup().get();
        TestSupport.settle();
    }

    /** Runs a drawer entry (group * 10 + child) as a tap on it does, and returns the screen on top. */
    private Fragment menu(int position) throws Exception {
        // The lookup needs the boxed Integer parameter type; invoke autoboxes the int argument,
        // and setAccessible lets the call reach the method whatever its access.
        Method select = MainActivity.class.getDeclaredMethod("onMenuItemSelected", Integer.class);
        select.setAccessible(true);
        // For example, 50 is group 5, child 0 (account) and 53 is group 5, child 3 (feedback).
        select.invoke(activity, position);
        return top();
    }

    private Fragment top() throws Exception {
        TestSupport.settle();
        // Returns null if nothing is in the content container yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private String s(int id) {
        return context.getString(id);
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    private JsonObject account() {
        // The record is fetched again on each call, so every assertion sees the backend after the
        // latest request rather than a copy taken earlier.
        return BackendServer.get().accounts.get(user.getId());
    }

    @Test
    public void accountShowsTheStoredUserWithoutLicence() throws Exception {
        Fragment account = menu(50);
        assertTrue(account instanceof AccountFragment);
        // The phone is shown as +84 followed by the stored number.
        assertEquals("+84" + user.getPhoneNumber(), text(account, R.id.userDetailPhone));
        assertEquals(s(R.string.male), text(account, R.id.userDetailSex));
        assertEquals(s(R.string.registerTypePer), text(account, R.id.userDetailGroupType));
        // For this user, who has no licence package, the package row stays GONE rather than empty.
        assertEquals(View.GONE, account.getView().findViewById(R.id.packetUser).getVisibility());
    }

    @Test
    public void editAccountUpdatesBackendAndStoredUser() throws Exception {
        click(menu(50), R.id.goEditAccount);
        Fragment edit = top();
        type(edit, R.id.txtUserName, "Tran Van A");
        type(edit, R.id.txtUserEmail, "a.tran@example.com");
        click(edit, R.id.txtUserBDay);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's date reach the form before the save button reads it.
        TestSupport.settle();
        click(edit, R.id.radioFemale);
        click(edit, R.id.btnSaveEditAccount);
        Fragment account = top();
        assertEquals(s(R.string.editSS), ShadowToast.getTextOfLatestToast());
        assertEquals("Tran Van A", account().get("name").getAsString());
        assertEquals("a.tran@example.com", account().get("email").getAsString());
        assertEquals("17-05-1990", account().get("dayOfBirth").getAsString());
        // Choosing radioFemale stores sex as "2" on the backend.
        assertEquals("2", account().get("sex").getAsString());
        // The stored user is updated too, not only the backend record.
        assertEquals("Tran Van A", PreferenceStore.getUser(context).getName());
        assertEquals("17-05-1990", text(account, R.id.userDetailBirthday));
        assertEquals(s(R.string.female), text(account, R.id.userDetailSex));
    }

    @Test
    public void editAccountSavesWithoutEmailOrWithAnEmailOfAnyDomain() throws Exception {
        // One empty email and one with upper case, a hyphen and several domain levels; both must
        // be accepted. Each round starts from the drawer again, because a successful save returns
        // to the account screen.
        for (String email : new String[] {"", "b.tran@Mail-2.example.com.vn"}) {
            click(menu(50), R.id.goEditAccount);
            Fragment edit = top();
            type(edit, R.id.txtUserEmail, email);
            click(edit, R.id.btnSaveEditAccount);
            assertTrue(top() instanceof AccountFragment);
            // An empty email is sent and stored as "", not dropped from the record.
            assertEquals(email, account().get("email").getAsString());
        }
    }

    @Test
    public void changePasswordChangesBackendAndStoredPassword() throws Exception {
        click(menu(50), R.id.goChangePass);
        Fragment change = top();
        type(change, R.id.txtOldPass, TestSupport.PASSWORD);
        type(change, R.id.txtNewPass, "newpass1");
        type(change, R.id.txtReNewPass, "newpass1");
        click(change, R.id.btnChangePass);
        assertTrue(top() instanceof AccountFragment);
        assertEquals(s(R.string.changePassSS), ShadowToast.getTextOfLatestToast());
        // The password is kept as its Md5Hasher.md5 digest in three places: the backend account,
        // the stored user and the separately stored password.
        assertEquals(Md5Hasher.md5("newpass1"), account().get("password").getAsString());
        assertEquals(Md5Hasher.md5("newpass1"), PreferenceStore.getUser(context).getPassword());
        assertEquals(Md5Hasher.md5("newpass1"), PreferenceStore.getPassword(context));
    }

    @Test
    public void badInputIsRefusedAndNothingChanges() throws Exception {
        click(menu(50), R.id.goEditAccount);
        Fragment edit = top();
        type(edit, R.id.txtUserEmail, "not-an-email");
        click(edit, R.id.btnSaveEditAccount);
        // An invalid email keeps the edit screen open with some toast. The record's email stays
        // absent or JSON null, as it was for the newly signed-in user.
        assertTrue(top() instanceof EditAccountFragment);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(!account().has("email") || account().get("email").isJsonNull());

        String password = account().get("password").getAsString();
        click(menu(50), R.id.goChangePass);
        Fragment change = top();
        // Each row is old password, new password, repeat and expected toast: a wrong old password,
        // a new one under six characters ("short" has five), and a mismatched repeat. A refusal
        // does not leave the screen, so the same fragment serves every row.
        String[][] cases = {{"wrong1", "newpass1", "newpass1", s(R.string.oldPassErr)},
                {TestSupport.PASSWORD, "short", "short", s(R.string.pass6char)},
                {TestSupport.PASSWORD, "newpass1", "newpass2", s(R.string.rePassNotTrue)}};
        for (String[] c : cases) {
            type(change, R.id.txtOldPass, c[0]);
            type(change, R.id.txtNewPass, c[1]);
            type(change, R.id.txtReNewPass, c[2]);
            click(change, R.id.btnChangePass);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(password, account().get("password").getAsString());
    }

    @Test
    public void feedbackNeedsTitleAndContentIsSentAndReturnsHome() throws Exception {
        // Compared by count, not by emptiness, so feedback already held by the backend does not
        // matter.
        int sentBefore = BackendServer.get().feedback.size();
        Fragment feedback = menu(53);
        type(feedback, R.id.txtContent, "The map is slow");
        click(feedback, R.id.btnSend);
        assertEquals(s(R.string.inputTitle), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.txtTitle, "Maps");
        // Title now set but content cleared, which must give the content toast. Neither refused
        // send reaches the backend.
        type(feedback, R.id.txtContent, "");
        click(feedback, R.id.btnSend);
        assertEquals(s(R.string.inputContent), ShadowToast.getTextOfLatestToast());
        assertEquals(sentBefore, BackendServer.get().feedback.size());

        type(feedback, R.id.txtContent, "The map is slow");
        click(feedback, R.id.btnSend);
        TestSupport.settle();
        // The newest entry is the last one in the backend's list.
        JsonObject sent = BackendServer.get().feedback.get(BackendServer.get().feedback.size() - 1);
        assertEquals("Maps", sent.get("title").getAsString());
        assertEquals(user.getId(), sent.get("userId").getAsInt());
        // The thanks dialog's confirm text is checked, and its OK button leads to the home screen.
        android.app.Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.sendFeedBackSuccess), ((TextView) thanks.findViewById(R.id.textConfirm)).getText().toString());
        thanks.findViewById(R.id.btnConfirmOK).performClick();
        assertTrue(top() instanceof HomeFragment);
    }
}

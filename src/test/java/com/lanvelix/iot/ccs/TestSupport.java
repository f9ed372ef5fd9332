package com.lanvelix.iot.ccs;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.ApiResponse;
import unnamed.Md5Hasher;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for the screens and the network, and accounts on the backend stand-in. */
public final class TestSupport {
    public static final String PASSWORD = "secret1";

    private TestSupport() {
    }

    /** Lets the main looper (with its delayed posts) and the background HTTP calls run until the screen is quiet. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
    }

    /** The text of a view on a fragment's screen. */
    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Types into a field of a fragment's screen. */
    public static void type(Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    /** A new active account, stored in the preferences as LoginActivity stores a login
     * (with the adapter service marked stopped, as LoginActivity marks it). */
    public static User signIn(Context context) throws Exception {
        String phone = newPhone();
        User user = newUser(phone);
        PreferenceStore.setUser(context, user);
        PreferenceStore.setUserId(context, String.valueOf(user.getId()));
        PreferenceStore.setPhoneNumber(context, phone);
        PreferenceStore.setCountryCode(context, "84");
        PreferenceStore.setPassword(context, Md5Hasher.md5(PASSWORD));
        PreferenceStore.setLanguage(context, "en");
        PreferenceStore.setLoggedIn(context, true);
        PreferenceStore.setStartService(context, "0");
        return user;
    }

    /** Registers, activates, sets a password and logs in, as the register, activate and new-password screens do. */
    public static User newUser(String phone) throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        User registered = Parse.getInstance().responseLogin(context, register(phone));
        call(cb -> AccountApi.activateAccount(context, params("username", "84" + phone, "codeActive", registered.getCodeActive()), null, cb));
        call(cb -> AccountApi.changePassword(context, params("accountId", registered.getId(), "newPass", Md5Hasher.md5(PASSWORD)), null, cb));
        return Parse.getInstance().responseLogin(context, call(cb -> AccountApi.login(context, params("username", "84" + phone, "password", Md5Hasher.md5(PASSWORD)), null, cb)));
    }

    public static ApiResponse register(String phone) throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        JSONObject body = new JSONObject(params("phoneNumber", phone, "countryCode", "84", "accountType", "1", "status", "0", "accountParent", "1", "groupType", "-1", "sex", "1"));
        return call(cb -> AccountApi.register(context, null, body, cb));
    }

    public static String newPhone() {
        return String.valueOf(900000000L + System.nanoTime() % 99999999L);
    }

    public static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Makes the call, then lets the network and the main looper run until a callback has the answer. */
    public static ApiResponse call(Consumer<ResponseCallback> api) throws InterruptedException {
        final ApiResponse[] answer = new ApiResponse[1];
        api.accept(new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(ApiResponse result) {
                answer[0] = result;
            }
        });
        for (int i = 0; answer[0] == null && i < 1500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }
}

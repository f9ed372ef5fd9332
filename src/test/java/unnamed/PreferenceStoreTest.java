/*
 * Checks, in the Robolectric application context, that the first-run flag reads true until it is
 * set false, and that clearLogin both clears the logged-in flag and removes the stored password
 * hash.
 */
package unnamed;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvelix.iot.ccs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void introShowsOnceAndClearLoginEndsTheSavedLogin() {
        // Holds only while nothing has yet set the first-run flag in this context.
        assertTrue(PreferenceStore.isFirstRun(context));
        PreferenceStore.setFirstRun(context, false);
        assertFalse(PreferenceStore.isFirstRun(context));
        PreferenceStore.setLoggedIn(context, true);
        PreferenceStore.setPassword(context, Md5Hasher.md5("secret1"));
        PreferenceStore.clearLogin(context);
        assertFalse(PreferenceStore.isLoggedIn(context));
        assertNull(PreferenceStore.getPassword(context));
    }
}

package unnamed;

import android.content.Context;

import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvelix.iot.ccs.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void objectsRoundTripThroughGson() {
        assertTrue(PreferenceStore.getSleepMode(context).get("normal"));
        PreferenceStore.setUser(context, new JsonParser().fromJson("{\"id\":7,\"phoneNumber\":\"912345678\",\"sex\":1}", User.class));
        assertEquals(7, PreferenceStore.getUser(context).getId());
        PreferenceStore.saveAlarms(context, Collections.singletonList(new JsonParser().fromJson("{\"type\":2,\"value\":\"4000\"}", AlarmBasic.class)));
        assertEquals("4000", PreferenceStore.getRpmAlarm(context).getValue());
        Map<String, Boolean> sleepMode = new HashMap<>();
        sleepMode.put("driving", false);
        PreferenceStore.setSleepMode(context, sleepMode);
        assertFalse(PreferenceStore.getSleepMode(context).get("driving"));
    }

    @Test
    public void introShowsOnceAndClearLoginEndsTheSavedLogin() {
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

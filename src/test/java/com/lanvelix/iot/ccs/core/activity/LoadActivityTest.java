package com.lanvelix.iot.ccs.core.activity;

import android.content.Context;
import android.content.Intent;

import com.lanvelix.iot.ccs.AppTestRunner;
import com.lanvelix.iot.ccs.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LoadActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        BackendServer.start();
    }

    @Test
    public void firstStartOfTheLauncherReachesTheIntro() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        LoadActivity splash = Robolectric.buildActivity(LoadActivity.class, launch).setup().get();
        TestSupport.settle();
        assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}

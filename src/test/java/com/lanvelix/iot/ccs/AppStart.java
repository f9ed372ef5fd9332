/*
 * Drives the walk with Robolectric. Each intent names the next activity class, which is built
 * through setup(), settled, scanned for visible text by collectText and drawn by save. The walk
 * ends at the tenth screen or once an activity starts nothing.
 */
package com.lanvelix.iot.ccs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import obd.ObdAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: Android's part under Robolectric and no more. Starts the backend stand-in and the OBD adapter
 * stand-in (a bonded adapter), launches the manifest's launcher activity, follows the activities it starts, prints each
 * screen's visible text and saves a PNG of it in target/start. Run: mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        ObdAdapter.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File dir = new File("target/start");
        dir.mkdirs();
        // Stops after ten screens, or earlier when the last activity started none, since
        // getNextStartedActivity then returns null.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and being made visible, so
            // its views exist and can be drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            TestSupport.settle();
            // The latest dialog may belong to an earlier screen, so it counts only while it is
            // still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(activity.getWindow().getDecorView(), text);
            // Dialog text follows the activity's after a dialog marker; for example, an activity
            // [A] with a dialog [B] prints [A] | dialog: [B].
            if (view != activity.getWindow().getDecorView()) {
                collectText(view, text.append(" | dialog:"));
            }
            System.out.println("Screen " + screen + ": " + type.getSimpleName() + text);
            // The PNG shows only the activity window, never the dialog.
            save(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    static void collectText(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees add
        // nothing.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are skipped; a TextView reading OK adds " [OK]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void save(View view, File file) throws Exception {
        // A view not yet laid out has zero size, so the bitmap falls back to 480 by 800.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

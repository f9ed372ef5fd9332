/*
 * Gives screens two shared helpers: one fixes the app language and installs a process-wide crash
 * handler, the other reports whether a network is connected. The language is chosen once from the
 * device locale, kept only if it is in the supported codes and otherwise set to English, then
 * stored. Every later call reuses the stored code and pushes it into the resource configuration.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

import unnamed.AppUtils;
import unnamed.PreferenceStore;

/**
 * Support all common function app
 */
public class CommonActivity extends AppCompatActivity {


    /**
     * Init global Locale
     */
    protected void initLocaleAndCrashHandler() {
        //If selected language not exist, set default language to English
        if (PreferenceStore.getLanguage(getApplicationContext()) == null) {
            String language = Locale.getDefault().getLanguage();
            if (!AppUtils.getLanguageCodes().contains(language)) {
                // Example: a device language missing from the supported list is stored as "en", so
                // later calls find a stored value and skip this block.
                language = "en";
            }
            PreferenceStore.setLanguage(getApplicationContext(), language);
        }

        // Init Locale language for the application
        Configuration config = getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On versions below API 17 this step is skipped, and the resources keep their existing
            // locale.
            config.setLocale(new Locale(PreferenceStore.getLanguage(getApplicationContext())));
            getResources().updateConfiguration(config, null);
        }

        /*Define crash and restart app*/
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                //Restart Main activity
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                intent.putExtra("crashApp", true);
                startActivity(intent);
                System.exit(0);
            }
        });
    }


    /**
     * Check Internet connection
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Returns false both when there is no active network and when one exists but is not
        // connected.
        return ni != null && ni.isConnected();
    }

}

/*
 * Shows the device check screen and routes its buttons: the register button opens the
 * device-registration scanner and the back button returns to the registration screen. Language and
 * crash handling are set up from the shared base before the layout is inflated.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;

public class CheckDeviceActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the inflated layout is resolved with the stored language
        // already applied to the resource configuration.
        initLocaleAndCrashHandler();
        setContentView(R.layout.activity_check_device);

        Button btReg = findViewById(R.id.btCheckReg);
        btReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ScanRegDeviceActivity.class));
            }
        });

        TextView btTrail = findViewById(R.id.tvGoTrail);
        btTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button btBack = findViewById(R.id.lbBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));

            }
        });
    }

}

/*
 * Shows the welcome pages in a ViewPager filled by WelcomePagerAdapter, with back and next buttons
 * that each move one page. When started with the "back" extra set to true, as the login screen
 * does, it opens directly on page index 2.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.lanvelix.iot.ccs.R;

import unnamed.WelcomePagerAdapter;

public class IntroActivity extends CommonActivity{

      /**
       * Kept as a field so the two click listeners can read and change the current page.
       */
      ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so it runs before the layout is inflated.
        initLocaleAndCrashHandler();

        setContentView(R.layout.activity_intro);

        WelcomePagerAdapter padapter = new WelcomePagerAdapter(this);

         pager = findViewById(R.id.viewPager);
        pager.setAdapter(padapter);

        boolean back = getIntent().getBooleanExtra("back", false);

        if(back){
            // Index 2 is the third page. ViewPager clamps an index past the last page to the last
            // page.
            pager.setCurrentItem(2);
            System.out.println("BACK BACK");
        }

        Button btnBackIntro = findViewById(R.id.btnBackIntro);

        btnBackIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ViewPager clamps out-of-range indices, so pressing back on page 0 asks for -1
                // and stays on page 0.
                pager.setCurrentItem(pager.getCurrentItem() -1);

            }
        });

        Button btnNextIntro = findViewById(R.id.btnNextIntro);


        btnNextIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the last page this asks for one past the end, and the clamp keeps the pager
                // where it is.
                pager.setCurrentItem(pager.getCurrentItem() +1);

            }
        });

    }

}

/*
 * Builds a three-page welcome pager: two info pages and a last page whose buttons open the login
 * and register screens. Each page view is inflated on demand, added to the pager and returned as
 * its own key. isViewFromObject checks that key by identity, and destroyItem removes it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.LoginActivity;
import com.lanvelix.iot.ccs.core.activity.RegisterActivity;

public class WelcomePagerAdapter extends PagerAdapter {
    /**
     * Used to start the login and register activities from the last page's buttons.
     */
    Context context;

    public WelcomePagerAdapter(Context context){
        this.context = context;
    }

    // Page count
    @Override
    public int getCount() {
        return 3;
    }

    // Whether the page view belongs to the given key object
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    // Creates the page for the given position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stays -1 only for positions outside 0 to 2, which the page count of 3 keeps the pager
        // from requesting.
        int id = -1;
        switch (position){
            case 0:
                id = R.layout.info_1;
                break;
            case 1:
                id = R.layout.info_2;
                break;
            case 2:
                id = R.layout.activity_welcome;
                break;
        }
        View v = inflater.inflate(id, container, false);
        // Only the last page has the two buttons, so listeners are attached just there.
        if(position == 2){
            TextView textView = (TextView) v.findViewById(R.id.btnGoLogin);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    System.out.println("BACK BACK click");
                }
            });

            Button reg = (Button) v.findViewById(R.id.btnGoReg);
            reg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, RegisterActivity.class));
                }
            });
        }

        ((ViewPager) container).addView(v, 0);
        // Returning the view itself as the key is what lets isViewFromObject compare with ==.
        return v;
    }

    // Removes the page for the given position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }
}

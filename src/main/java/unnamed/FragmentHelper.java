/*
 * Keeps a static list of added fragments so they can be removed together. addFragment records a
 * non-null fragment and commits an add into R.id.content_main with a back-stack entry.
 * removeAllFragments commits one remove per recorded fragment, then empties the list. The list is
 * static, so it is shared by every caller.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import com.lanvelix.iot.ccs.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentHelper {

    private static List<BaseFragment> fragments = new ArrayList<>();

    public static void removeAllFragments(FragmentManager fragmentManager) {
        System.out.println("Remove Fragment:" + fragments.size());
        if (fragments.size() > 0) {
            for (BaseFragment fragment : fragments) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            fragments.clear();
        }

    }

    public static void addFragment(FragmentManager fragmentManager, final BaseFragment baseFragment) {
        if (baseFragment != null) {
            fragments.add(baseFragment);
            fragmentManager.beginTransaction().add(R.id.content_main, baseFragment).addToBackStack(null).commit();
        }
    }
}

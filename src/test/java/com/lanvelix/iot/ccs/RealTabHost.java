package com.lanvelix.iot.ccs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (registered in robolectric.properties): Robolectric's own TabHost shadow looks for the
 * tabs among the activity's views, where a fragment's view being created is not yet.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}

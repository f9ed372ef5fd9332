// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps): nothing to set up here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0; // ConnectionResult.SUCCESS
    }
}

package unnamed;

import android.content.Context;

/**
 * Car data helper; CarInfoActivity only constructs it.
 */
public class CarDataHelper {

    public CarDataHelper(Context context) {
    }
}

package unnamed;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog screens.
 */
public class BaseDialogFragment extends DialogFragment {
}

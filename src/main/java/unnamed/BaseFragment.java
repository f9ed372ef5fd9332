package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens shown in MainActivity's content_main.
 */
public class BaseFragment extends Fragment {
}

/*
 * Shows a check screen whose one button leads on to AddDeviceFragment, with the toolbar title set
 * to the add-device string. navigateTo sets the toolbar title, attaches optional arguments and
 * adds the fragment right away. While the screen is resumed, its view takes focus and sends
 * back-key releases to HomeFragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;

public class CheckDeviceFragment extends BaseFragment {
    protected View rootView;
    private Button checkRegButton;

    /**
     * The click listener is attached here, so bindViews must run after rootView has been inflated.
     */
    private void bindViews() {
        checkRegButton = rootView.findViewById(R.id.btCheckReg);
        checkRegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getResources().getString(R.string.addDevice);
                BaseFragment fragment = new AddDeviceFragment();
                navigateTo(fragment, title, null);
            }
        });
    }

    private void navigateTo(final BaseFragment fragment, final String title, final Bundle bundle) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_check_device, container, false);
        bindViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both branches return true, so the back press and every other key are consumed
                // here; only the back release navigates.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    String title = getResources().getString(R.string.home);
                    BaseFragment fragment = new HomeFragment();
                    navigateTo(fragment, title, null);
                    return true;
                }
                return true;
            }
        });
    }
}

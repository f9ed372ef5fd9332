/*
 * Shows the code of a just-created package order and takes the user back to the intro screen.
 * onCreateView first opens the optional "url" argument in an outside viewer. It then inflates the
 * layout, binds the views and parses the "packetOrder" JSON argument; the parsed order's code
 * fills the text view. If "packetOrder" is absent it also adds the package screen, and the
 * firstUse flag swaps the action bar for the in-layout title. The next button and the back key
 * both run returnToIntro, which closes the shared device socket, clears stored preferences and
 * restarts the intro activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.IntroActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.PacketOrder;

import java.io.IOException;

public class PaySuccessFragment extends BaseFragment {
    protected View rootView;
    private TextView orderCodeText;
    private Button nextButton;
    private PacketOrder packetOrder;
    private RelativeLayout titleLayout;

    /**
     * Needs rootView to be inflated already, so onCreateView calls it only after inflate and
     * before any use of orderCodeText or titleLayout.
     */
    private void initViews() {

        orderCodeText = rootView.findViewById(R.id.txtOrderCode);
        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnToIntro();
            }

        });
        titleLayout = rootView.findViewById(R.id.titleFragment);
    }

    /**
     * Sets the activity toolbar title before adding the fragment. Arguments are attached only for
     * a non-null bundle, so passing null leaves the new fragment's arguments unset.
     */
    private void showFragment(BaseFragment fragment, String fragmentTitle, Bundle data) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setText(fragmentTitle);

        if (data != null) {
            fragment.setArguments(data);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);

    }

    /**
     * Only navigates and does not stop the caller, so onCreateView goes on and still returns its
     * own view after a null value.
     */
    private void openAccountIfNull(String value) {
        if (value == null) {
            openAccountPage();
        }
    }

    private void returnToIntro() {

        // Close the device socket
        try {
            // The socket is static and shared through RunHandleDevice. It is closed only when it
            // is non-null and connected, and stopAll is raised only in that case, so an
            // unconnected socket leaves stopAll as it was.
            if (RunHandleDevice.socket != null) {
                System.out.println("remove Device socket != null");
                if (RunHandleDevice.socket.isConnected()) {
                    System.out.println("remove Device socket connected");
                    RunHandleDevice.socket.close();
                    RunHandleDevice.stopAll = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Return to Intro
        Intent intent = new Intent(getContext(), IntroActivity.class);
        // CLEAR_TOP finishes any activities above an existing IntroActivity in the task instead of
        // stacking a new copy over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("back", true);

        // Preferences are cleared before the intro activity starts, so it sees an empty store.
        PreferenceStore.clearAll(getContext());
        startActivity(intent);
    }

    private void openAccountPage() {
        Bundle data = new Bundle();
        // Carries the firstUse flag forward so the package screen keeps the first-use layout.
        if (getArguments() != null && getArguments().getBoolean("firstUse", false)) {
            data.putBoolean("firstUse", true);
        }
        showFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The url is launched as an ACTION_VIEW intent while the view is still being created,
        // before the layout is inflated.
        if (getArguments().getString("url") != null) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getArguments().getString("url")));
            startActivity(i);
        }

        rootView = inflater.inflate(R.layout.fragment_pay_success, container, false);

        // May be null; the null case is handled by openAccountIfNull below.
        String packetOrderStr = getArguments().getString("packetOrder");

        initViews();

        JsonParser jsonparser = new JsonParser();
        // A null or unparseable string gives a null order, and the guard then leaves the order
        // code text unchanged.
        packetOrder = jsonparser.fromJson(packetOrderStr, PacketOrder.class);
        if (packetOrder != null) {
            orderCodeText.setText(packetOrder.getOrderCode());
        }

        openAccountIfNull(packetOrderStr);


        // On first use the support action bar is hidden and the layout's own title bar is shown in
        // its place.
        if (getArguments() != null && getArguments().getBoolean("firstUse", false)) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            titleLayout.setVisibility(View.VISIBLE);
        }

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
                // Only the release of the back key returns to intro, but both branches return
                // true, so every key event reaching this view is consumed.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    returnToIntro();
                    return true;
                }

                return true;
            }
        });
    }
}

/*
 * Shows the signed-in user's profile from PreferenceStore and, when the license check returns a
 * JSON object, the user's package name and end date. onCreateView reads the stored user id,
 * inflates and binds the views, fills the profile, then starts the license request on a separate
 * thread. Two buttons, and the back key handled in onResume, all go through switchFragment, which
 * retitles the activity toolbar and adds the next fragment.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.User;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment {
    protected View rootView;
    /**
     * Stored user id read in onCreateView and sent as the token of the license check.
     */
    private String token;
    TextView nameText;
    TextView phoneText;
    TextView emailText;
    TextView groupTypeText;
    TextView birthdayText;
    TextView sexText;

    TextView packetNameText;
    TextView packetEndDateText;
    /**
     * Made visible only in loadLicense, after a license object has been parsed.
     */
    LinearLayout packetLayout;


    /**
     * On success with a non-null JSON object, the license is parsed into PacketLisence and shown.
     * A null object or a failure leaves the package section as inflated.
     */
    private void loadLicense() {
        LicenseApi.checkUserLicense(token, getContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                JSONObject object = apiResponse.getJsonObject();
                if (object != null) {
                    PacketLisence packetLisence = new JsonParser().fromJson(object.toString(), PacketLisence.class);
                    packetLayout.setVisibility(View.VISIBLE);
                    packetNameText.setText(packetLisence.getLicenseName());
                    packetEndDateText.setText(packetLisence.getEndDate());
                }
            }

            @Override
            public void onFailure(ApiResponse apiResponse) {

            }
        });
    }

    /**
     * Must run before populateUser and the license callback, since both write through these
     * fields.
     */
    private void bindViews(View view) {
        nameText = view.findViewById(R.id.userDetailName);
        phoneText = view.findViewById(R.id.userDetailPhone);
        emailText = view.findViewById(R.id.userDetailEmail);
        groupTypeText = view.findViewById(R.id.userDetailGroupType);
        birthdayText = view.findViewById(R.id.userDetailBirthday);
        sexText = view.findViewById(R.id.userDetailSex);
        packetNameText = view.findViewById(R.id.packetName);
        packetEndDateText = view.findViewById(R.id.packetEndDate);
        packetLayout = view.findViewById(R.id.packetUser);
    }

    /**
     * Needs the fragment attached, because both the toolbar and the fragment manager come from the
     * host activity. The title is set before the new fragment is added.
     */
    private void switchFragment(BaseFragment fragment, String title){
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * A null stored user leaves every field as inflated. Null name, email or birthday shows as
     * empty text. Phone is "+" plus country code plus number, so 84 and 912345678 give
     * "+84912345678". Account type 1 picks the personal label and any other value the group label;
     * sex 1 picks male and any other value female.
     */
    private void populateUser() {
        User user =  PreferenceStore.getUser(getContext());
        if(user != null){
            System.out.println("GETNAME: "+ user.getName());
            nameText.setText(user.getName() != null ? user.getName() : "");
            phoneText.setText("+" + user.getCountryCode() + user.getPhoneNumber());
            emailText.setText(user.getEmail() != null ? user.getEmail() : "");
            groupTypeText.setText(user.getAccountType() == 1 ? getResources().getString(R.string.registerTypePer) : getResources().getString(R.string.registerTypeGroup));
            birthdayText.setText(user.getDayOfBirth() != null ? user.getDayOfBirth() : "");
            sexText.setText(user.getSex() == 1 ? getResources().getString(R.string.male) : getResources().getString(R.string.female));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first, because the license request started below uses it.
        token = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        bindViews(rootView);
        populateUser();
        // The license request is started on a new thread, so onCreateView returns without waiting
        // for it.
        Thread packetThread = new Thread(new Runnable() {
            public void run() {
                loadLicense();
            }
        });
        packetThread.start();
        Button goEditAccount = rootView.findViewById(R.id.goEditAccount);
        goEditAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(new EditAccountFragment(), getResources().getString(R.string.editAccount));

            }
        });
        Button goChangePass = rootView.findViewById(R.id.goChangePass);
        goChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(new ChangePasswordFragment(), getResources().getString(R.string.btnChangePass));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused, or key events never reach the listener set
        // below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of back is acted on, so one press switches once. Returning true
                // consumes it; every other key returns false and is handled as usual.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    switchFragment(new HomeFragment(), getResources().getString(R.string.home));
                    return true;
                }

                return false;
            }
        } );
    }
}

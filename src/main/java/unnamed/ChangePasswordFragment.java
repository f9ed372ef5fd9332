/*
 * Lets the signed-in user change the account password after local checks. changePassword hashes
 * the typed old password with Md5Hasher and compares it with the hash held in the stored User. It
 * then requires a new password of at least six characters, typed the same way twice, and only then
 * sends the hashed new password to the account API. On success the stored User and the stored
 * password are both set to that hash, and the screen returns to AccountFragment, which the back
 * key also does.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;

public class ChangePasswordFragment extends BaseFragment {
    protected View rootView;
    EditText oldPassEdit;
    EditText newPassEdit;
    EditText reNewPassEdit;
    /**
     * Read once in onCreateView; its password field holds a hash that changePassword compares
     * against and rewrites on success.
     */
    private User user;
    private String userId;
    private LoadingDialog loadingDialog;

    private void loadUser() {
        user = PreferenceStore.getUser(getContext());
    }

    private void bindViews(View layout) {
        oldPassEdit = layout.findViewById(R.id.txtOldPass);
        newPassEdit = layout.findViewById(R.id.txtNewPass);
        reNewPassEdit = layout.findViewById(R.id.txtReNewPass);
    }

    private void dismissLoadingDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 200);
    }

    /**
     * The checks run in order and stop at the first one that fails, each with its own toast. For
     * example, a new password "abc12" typed identically twice still fails, because 5 < 6.
     */
    private void changePassword() {
        String hashedOldPass = Md5Hasher.md5(oldPassEdit.getText().toString());
        if (!hashedOldPass.equals(user.getPassword())) {
            Toast.makeText(getContext(), getResources().getString(R.string.oldPassErr), Toast.LENGTH_SHORT).show();
        } else if (newPassEdit.getText().toString().length() < 6) {
            Toast.makeText(getContext(), getResources().getString(R.string.pass6char), Toast.LENGTH_SHORT).show();
        } else if (!newPassEdit.getText().toString().equals(reNewPassEdit.getText().toString())) {
            Toast.makeText(getContext(), getResources().getString(R.string.rePassNotTrue), Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
            loadingDialog.show();
            HashMap<String, Object> params = new HashMap<>();
            // The account id sent is the stored user id read in onCreateView.
            params.put("accountId", userId);
            params.put("newPass", Md5Hasher.md5(newPassEdit.getText().toString()));
            AccountApi.changePassword(getContext(), params, null, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The new password is read from the field again when the response arrives, so
                    // the stored hash follows the field's text at that moment.
                    user.setPassword(Md5Hasher.md5(newPassEdit.getText().toString()));
                    PreferenceStore.setUser(getContext(), user);
                    PreferenceStore.setPassword(getContext(), Md5Hasher.md5(newPassEdit.getText().toString()));
                    navigateToAccount();
                    Toast.makeText(getContext(), getResources().getString(R.string.changePassSS), Toast.LENGTH_SHORT).show();
                    dismissLoadingDelayed();
                }

                @Override
                public void onFailure(ApiResponse response) {
                    dismissLoadingDelayed();
                    Toast.makeText(getContext(), getResources().getString(R.string.changePassErr), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Switches at once, with no delay, and sets the toolbar title from the account string
     * resource.
     */
    private void navigateToAccount() {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.account);
        FragmentHelper.addFragment(getFragmentManager(), new AccountFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        userId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_change_pass, container, false);
        loadUser();
        bindViews(rootView);
        Button changePassBtn = rootView.findViewById(R.id.btnChangePass);
        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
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
                // A back-key release returns to AccountFragment; other events return false and
                // pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    navigateToAccount();
                    return true;
                }
                return false;
            }
        });
    }

}

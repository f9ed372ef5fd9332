/*
 * Collects a feedback title and body and posts them, with the stored user's id, through
 * FeedbackApi. onCreateView loads the user, then binds the views and the send listener, so a press
 * can read both. A press checks both fields, shows a blocking spinner and sends the request. On
 * success an alert appears whose OK button puts the home screen in place; on failure a toast
 * appears.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;

import org.json.JSONObject;

public class FeedbackFragment extends BaseFragment{
    private EditText titleInput;
    private EditText contentInput;
    private Button sendButton;
    /**
     * Spinner for the send request; it is built non-cancellable, so it stays up until one of the
     * two response callbacks dismisses it.
     */
    private LoadingDialog progressHelper;
    /**
     * Loaded from PreferenceStore in onCreateView; sendFeedback reads its id when building the
     * request.
     */
    private User user;


    protected View rootView;

    private void bindViews() {
        titleInput = rootView.findViewById(R.id.txtTitle);
        contentInput = rootView.findViewById(R.id.txtContent);
        sendButton = rootView.findViewById(R.id.btnSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        // Created here but shown only by sendFeedback; both the success and the failure path
        // dismiss it.
        progressHelper = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
    }

    /**
     * Writes the title into the activity toolbar before the fragment is added; arguments are
     * attached only when data is non-null.
     */
    private void showFragmentWithTitle(BaseFragment fragment, String title, Bundle data) {
        TextView toolbarTitle = getActivity().findViewById(R.id.toolbar).findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);

        if(data != null)
        {
            fragment.setArguments(data);
        }

        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    private void sendFeedback() {
        // The checks run in order and stop at the first empty field, so an empty title hides an
        // empty body; text made only of spaces counts as filled.
        if (titleInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputTitle), Toast.LENGTH_SHORT).show();

            return;
        }

        if (contentInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputContent), Toast.LENGTH_SHORT).show();

            return;
        }


        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", user.getId());
        // type is always 1 for requests sent from this screen.
        params.put("type", 1);
        params.put("title", titleInput.getText().toString());
        params.put("content", contentInput.getText().toString());

        JSONObject body = new JSONObject(params);
        progressHelper.show();
        FeedbackApi.sendFeedback(getContext(), null, body, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressHelper.dismiss();

                final Dialog alertDialog = new Dialog(getContext());
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.setContentView(R.layout.dialog_alert);
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The alert cannot be cancelled, so the OK button is the only way out, and it also
                // leaves this screen.
                alertDialog.setCancelable(false);
                TextView confirmLabel = alertDialog.findViewById(R.id.textConfirm);
                confirmLabel.setText(getResources().getString(R.string.sendFeedBackSuccess));

                Button btnOk = alertDialog.findViewById(R.id.btnConfirmOK);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Home is put in place and titled first, then the dialog is dismissed.
                        showFragmentWithTitle(new HomeFragment(), getResources().getString(R.string.home), null);
                        alertDialog.dismiss();
                    }

                });
                alertDialog.show();

            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(getContext(), getResources().getString(R.string.sendFeedBackErr), Toast.LENGTH_SHORT).show();
                progressHelper.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_feeback, container, false);
        // Read before bindViews, so the user is set before the send listener exists.
        user = PreferenceStore.getUser(getContext());
        bindViews();
        return rootView;
    }

}

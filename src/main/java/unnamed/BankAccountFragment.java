/*
 * Shows the order code of a package purchase together with the list of bank accounts to pay into.
 * The caller must supply the order as JSON under "packetOrder". The optional "firstUse" flag hides
 * the action bar and shows a title inside the layout instead. The back button and the Back key
 * both call backToIntro.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.IntroActivity;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.BankAccount;
import com.lanvelix.iot.ccs.core.model.PacketOrder;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.io.IOException;
import java.util.List;

public class BankAccountFragment extends BaseFragment {
    private View rootView;
    private TextView orderCodeText;
    private ListView bankList;
    private Button backButton;
    private LoadingDialog progressDialog;
    /**
     * Filled only after the bank list request succeeds with a non-null body.
     */
    List<BankAccount> bankAccounts;
    private PacketOrder packetOrder;
    private RelativeLayout titleLayout;

    /**
     * The label is set before the dialog is shown, so it reads as loading banks. A null body and a
     * failed request both end in the same error toast.
     */
    private void loadBankAccounts() {
        progressDialog.setLabel(getResources().getString(R.string.loadBank)).show();
        BankAccountApi.getBankAccountList(getContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressDialog.dismiss();
                if (response.getJsonObject() == null) {
                    Toast.makeText(getContext(), getResources().getString(R.string.loadBankErr), Toast.LENGTH_SHORT).show();
                } else {
                    bankAccounts = Parse.getInstance().bankAccounts(response);
                    BankAccountAdapter adapter = new BankAccountAdapter(getActivity(), bankAccounts);
                    bankList.setAdapter(adapter);
                }

            }

            @Override
            public void onFailure(ApiResponse response) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.loadBankErr), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Also creates the progress dialog, so it must run before loadBankAccounts. Dividers are set
     * to null with zero height so list rows sit flush.
     */
    private void bindViews() {
        bankList = rootView.findViewById(R.id.listBank);
        orderCodeText = rootView.findViewById(R.id.orderCode);
        backButton = rootView.findViewById(R.id.backHome);
        progressDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
        bankList.setDivider(null);
        bankList.setDividerHeight(0);
        titleLayout = rootView.findViewById(R.id.titleFragment);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToIntro();
            }
        });
    }
    /**
     * Closes an open device socket and sets stopAll, then clears all preferences. IntroActivity is
     * started with CLEAR_TOP and back=true, once after clearAll.
     */
    private void backToIntro(){
        try {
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
        Intent intent = new Intent(getContext(), IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("back", true);
        PreferenceStore.clearAll(getContext());
        startActivity(intent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bank_account, container, false);
        bindViews();
        loadBankAccounts();

        // Arguments are read here before the null check below, so this screen needs arguments with
        // "packetOrder"; only "firstUse" is optional and defaults to false.
        String packetJson = getArguments().getString("packetOrder");
        packetOrder = new JsonParser().fromJson(packetJson, PacketOrder.class);
        orderCodeText.setText(packetOrder.getOrderCode());
        if(getArguments() != null && getArguments().getBoolean("firstUse", false)){
            // Assumes the host is an AppCompatActivity with a support action bar.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().hide();
            titleLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        BankAccountFragment.this.getView().setFocusableInTouchMode(true);
        BankAccountFragment.this.getView().requestFocus();
        // Both branches return true, so this view consumes every key event that reaches it; only a
        // released Back key does anything.
        BankAccountFragment.this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
                    backToIntro();
                    return true;
                } else
                {
                    return true;
                }
            }
        });
    }
}

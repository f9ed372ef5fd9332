/*
 * Lists license packets from LicenseApi and lets the user buy the application packet (type 0) or
 * the basic packet (type 1). loadPackets fills the name and price views and stores appPacket and
 * basicPacket, which the later checks use. Tapping a section shows or hides its buy button.
 * Tapping a buy button asks the server for the user's current license, then opens
 * ConfirmLicenseFragment, submits a free order directly, or shows a notice in the one reusable
 * alert dialog. A "firstUse" argument hides the action bar, is passed on to the confirm screen,
 * and makes back clear stored preferences and return to login.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.LoginActivity;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PackageFragment extends BaseFragment implements View.OnClickListener{

    protected View rootView;

    /**
     * Buy buttons whose visibility toggleSection switches when the matching section layout is
     * tapped.
     */
    private Button basicPacketButton, appPacketButton, vipPacketButton, mediaPacketButton;
    private LinearLayout basicPacketLayout,appPacketLayout,vipPacketLayout,mediaPacketLayout;
    private TextView basicNameText, appNameText,basicDevicePriceText, appServicePriceText, basicServicePriceText;
    private RelativeLayout titleLayout;
    private JsonParser jsonParser;
    private LoadingDialog loadingDialog;
    private User user;
    private List<PacketLisence> packetList;
    /**
     * Filled by loadPackets from the fetched list. They stay null until that request succeeds with
     * a packet of each type.
     */
    private PacketLisence basicPacket,appPacket;
    /**
     * One alert dialog shared by every outcome; each caller sets its text and replaces okButton's
     * listener before showing it.
     */
    private Dialog confirmDialog;
    private Button okButton;

    /**
     * Builds the shared alert once: no title, transparent window background, and not cancelable,
     * so only okButton closes it.
     */
    private void setupConfirmDialog(){
        confirmDialog = new Dialog(getContext());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.dialog_alert);

        Window window = confirmDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setCancelable(false);

        okButton = (Button) confirmDialog.findViewById(R.id.btnConfirmOK);
    }

    // The layout's tag ("hide"/"show") tracks whether its button is visible
    private void toggleSection(LinearLayout layout, Button toggleButton){
        if (layout.getTag().toString().equals("hide")){
            toggleButton.setVisibility(View.VISIBLE);
            layout.setTag("show");
        } else {
            toggleButton.setVisibility(View.GONE);
            layout.setTag("hide");
        }
    }

    /**
     * Serialises the packet to JSON under "packetLisence" and passes the switchPacket flag.
     * "firstUse" is copied only when this fragment received it as true.
     */
    private void openConfirmLicense(PacketLisence packetLisence,Boolean switchPacket){
        String packetString = jsonParser.toJson(packetLisence);
        Bundle bundle = new Bundle();
        bundle.putString("packetLisence", packetString);
        bundle.putBoolean("switchPacket", switchPacket);
        if (getArguments()!=null && getArguments().getBoolean("firstUse",false)){
            bundle.putBoolean("firstUse",true);
        }
        showFragment(new ConfirmLicenseFragment(), getResources().getString(R.string.confirmLicense), bundle);
    }

    /**
     * Unlike the map screen's version, this also shows the support action bar again, which undoes
     * the hide applied in first-use mode.
     */
    private void showFragment(BaseFragment fragment, String title, Bundle bundle){
        Toolbar toolbar = (Toolbar)getActivity().findViewById(R.id.toolbar);
        TextView titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleView.setText(title);
        if (bundle != null){
            fragment.setArguments(bundle);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        FragmentHelper.addFragment(getFragmentManager(),fragment);
    }

    /**
     * Changes only the message text; the dialog's button action is set separately by each caller.
     */
    private void setDialogText(String text){
        TextView confirmText = (TextView) confirmDialog.findViewById(R.id.textConfirm);
        confirmText.setText(text);
    }

    /**
     * Builds the order body from the user and packet, sending the packet's license price as
     * serviceAmount. A price of exactly 0 adds status 1 and submits at once; any other price opens
     * the confirm screen with switchPacket false instead.
     */
    private void purchasePacket(final PacketLisence packetLisence){
        HashMap<String, Object> paramBody = new HashMap<>();
        paramBody.put("userId",user.getId());
        paramBody.put("name",null);
        paramBody.put("address",null);
        paramBody.put("wardId",0);
        paramBody.put("mobilePhone",user.getCountryCode()+user.getPhoneNumber());
        paramBody.put("phoneBackup",null);
        paramBody.put("email", null);
        paramBody.put("packetLisenceId", packetLisence.getId());
        paramBody.put("billingAddressId",0);
        paramBody.put("shippingCharges",0);
        paramBody.put("currencyType",1);
        paramBody.put("discount",0);
        paramBody.put("vat", 0);
        paramBody.put("total", 0);
        paramBody.put("paymentType",0);
        paramBody.put("bankAccountId", 0);
        paramBody.put("note",null);
        paramBody.put("countNumber",0);
        paramBody.put("serviceAmount",packetLisence.getLicensePrice());
        paramBody.put("deviceAmount",0);
        paramBody.put("tranferPacket",false);
        // For example, a free packet goes straight to submitPurchase, while a packet priced 100000
        // goes to ConfirmLicenseFragment.
        if (packetLisence.getLicensePrice() == 0){
            paramBody.put("status",1);
            submitPurchase(paramBody);
        }
        else {
            openConfirmLicense(packetLisence, false);
        }
    }

    /**
     * Keeps the loading dialog up until the order request answers. On success, OK opens
     * MainActivity; on failure, OK only closes the alert.
     */
    private void submitPurchase(HashMap<String,Object> paramBody){
        final JSONObject body = new JSONObject(paramBody);
        loadingDialog.show();
        LicenseApi.createPacketOrder(getContext(),null,body, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                setDialogText(getResources().getString(R.string.buyLicenseSS));
                // The listener is replaced here, so OK's action depends on the last outcome shown.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getContext(), MainActivity.class));
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                System.out.println("BUY LICENSE body:" + body);
                setDialogText(getResources().getString(R.string.buyLicenseERR));
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }
        });
    }

    private void findViews(){
        basicPacketLayout = (LinearLayout) rootView.findViewById(R.id.packetBasic);
        appPacketLayout = (LinearLayout) rootView.findViewById(R.id.packetApplication);
        vipPacketLayout = (LinearLayout) rootView.findViewById(R.id.packetVIP);
        mediaPacketLayout = (LinearLayout) rootView.findViewById(R.id.packetMedia);
        basicPacketButton = (Button) rootView.findViewById(R.id.packetBasicBtn);
        appPacketButton = (Button) rootView.findViewById(R.id.packetApplicationBtn);
        vipPacketButton = (Button) rootView.findViewById(R.id.packetVIPBtn);
        mediaPacketButton = (Button) rootView.findViewById(R.id.packetMediaBtn);
        basicNameText = (TextView) rootView.findViewById(R.id.nameBasic);
        appNameText = (TextView) rootView.findViewById(R.id.nameApp);
        basicDevicePriceText = (TextView) rootView.findViewById(R.id.priceDeviceBasic);
        appServicePriceText = (TextView) rootView.findViewById(R.id.priceServiceApp);
        basicServicePriceText = (TextView) rootView.findViewById(R.id.priceServiceBasic);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.titleFragment);
        loadingDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        jsonParser = new JsonParser();
    }

    /**
     * Fetches all license packets and fills the name and price views. Type 0 sets the application
     * name and service price; type 1 sets the basic name, device price and service price. With
     * several packets of the same type, the last one in the list wins, because each iteration
     * overwrites the stored packet and the views. Packets of other types are ignored.
     */
    private void loadPackets(){
        loadingDialog.show();
        LicenseApi.getPacketLicenses(getContext(),null,null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                JSONObject data = response.getJsonObject();
                // A success response without a JSON object is treated as a load error.
                if(data == null){
                    Toast.makeText(getContext(),getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                }else {
                    System.out.println("PACKET DEVICE: " + data.toString());
                    packetList = Parse.getInstance().packetLisences(response);
                    for (PacketLisence item : packetList){
                        if (item.getLicenseType() == 0) {
                            // The "vi" language shows the local license name; every other language
                            // uses the English name.
                            if (PreferenceStore.getLanguage(getContext()).equals("vi"))
                                appNameText.setText(item.getLicenseName());
                            else
                                appNameText.setText(item.getNameEn());
                            appPacket = item;
                            // Prices go through AppUtils.formatNumber and get a " VND" suffix.
                            appServicePriceText.setText(AppUtils.formatNumber(String.valueOf(item.getLicensePrice())) + " VND");
                        }
                        if (item.getLicenseType() == 1) {
                            basicPacket = item;
                            if (PreferenceStore.getLanguage(getContext()).equals("vi")) {
                                basicNameText.setText(item.getLicenseName());
                            }
                            else {
                                basicNameText.setText(item.getNameEn());
                            }
                            basicDevicePriceText.setText(AppUtils.formatNumber(String.valueOf(item.getDevicePrice())) + " VND");
                            basicServicePriceText.setText(AppUtils.formatNumber(String.valueOf(item.getLicensePrice())) + " VND");
                        }
                    }
                }
            }
            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(),getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindClickListeners(){
        basicPacketLayout.setOnClickListener(this);
        appPacketLayout.setOnClickListener(this);
        vipPacketLayout.setOnClickListener(this);
        mediaPacketLayout.setOnClickListener(this);
        basicPacketButton.setOnClickListener(this);
        appPacketButton.setOnClickListener(this);
        vipPacketButton.setOnClickListener(this);
        mediaPacketButton.setOnClickListener(this);
    }

    /**
     * Checks the user's current license before buying basic. If it is a basic license with status
     * ZERO, the confirm screen opens without switching. If it is basic with any other status, the
     * alert names the license. If it is another type, the confirm screen opens with switchPacket
     * true. Uses basicPacket from loadPackets.
     */
    private void checkBasicPacket(){
        loadingDialog.show();
        LicenseApi.checkUserLicense(String.valueOf(user.getId()),getContext(),null,null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                JSONObject data = response.getJsonObject();
                // A success response without data only dismisses the loading dialog and shows
                // nothing.
                if (data != null) {
                    System.out.println("PACKET CHECK: " + data.toString());
                    PacketLisence packetLisence = jsonParser.fromJson(data.toString(), PacketLisence.class);
                    if (packetLisence.getLicenseType() == 1){
                        if (packetLisence.getLicenseStatus() == ShortConstants.ZERO){
                            openConfirmLicense(basicPacket,false);
                        }
                        else {
                            String content;
                            if (PreferenceStore.getLanguage(getContext()).equals("vi"))
                                 content = getResources().getString(R.string.buyLicenseName) + " " + packetLisence.getLicenseName();
                            else
                                 content = getResources().getString(R.string.buyLicenseName) + " " + packetLisence.getNameEn() +
                                         " " + getResources().getString(R.string.packet);
                            setDialogText(content);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                }
                            });
                            confirmDialog.show();
                        }
                    } else {
                        openConfirmLicense(basicPacket,true);
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                // A null response shows a load error. Any other failure, for example no license
                // found, goes to the confirm screen as a new purchase.
                if (response == null) {
                    Toast.makeText(getContext(),getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                }
                else {
                    openConfirmLicense(basicPacket,false);
                }
            }
        });
    }

    /**
     * Like checkBasicPacket, but it ignores the license type. Status ZERO buys appPacket through
     * purchasePacket, so a free application packet is ordered without a confirm screen; any other
     * status shows the license-name alert.
     */
    private void checkAppPacket(){
        loadingDialog.show();
        LicenseApi.checkUserLicense(String.valueOf(user.getId()), getContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                JSONObject data = response.getJsonObject();
                if (data != null) {
                    System.out.println("PACKET CHECK: " + data.toString());
                    PacketLisence packetLisence = jsonParser.fromJson(data.toString(), PacketLisence.class);
                    if (packetLisence.getLicenseStatus() == ShortConstants.ZERO) {
                        purchasePacket(appPacket);
                    } else {
                        String content;
                        if (PreferenceStore.getLanguage(getContext()).equals("vi"))
                            content = getResources().getString(R.string.buyLicenseName) + " " + packetLisence.getLicenseName();
                        else
                            content = getResources().getString(R.string.buyLicenseName) + " " + packetLisence.getNameEn() +
                                    " " + getResources().getString(R.string.packet);
                        setDialogText(content);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDialog.dismiss();
                            }
                        });
                        confirmDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                if (response == null) {
                    Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                } else {
                    // Only a "404" status, read as the user having no license, leads to a
                    // purchase. Other failures only dismiss the loading dialog.
                    if (response.getStatusCode().equals("404")) {
                        purchasePacket(appPacket);
                    }
                }
            }
        });
    }

    /**
     * Section taps only toggle buttons. Only the basic and application buy buttons start a check;
     * the VIP and media buttons reach the default case.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.packetBasic:
                toggleSection(basicPacketLayout,basicPacketButton);
                break;
            case R.id.packetApplication:
                toggleSection(appPacketLayout,appPacketButton);
                break;
            case R.id.packetVIP:
                toggleSection(vipPacketLayout,vipPacketButton);
                break;
            case R.id.packetMedia:
                toggleSection(mediaPacketLayout,mediaPacketButton);
                break;
            case R.id.packetBasicBtn:
                checkBasicPacket();
                break;
            case R.id.packetApplicationBtn:
                checkAppPacket();
                break;
            default:
                break;
        }
    }

    /**
     * user must be loaded before any click handler runs, and findViews must run before loadPackets
     * because it creates loadingDialog and jsonParser.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_package, container, false);
        user = PreferenceStore.getUser(getContext());
        findViews();
        setupConfirmDialog();
        loadPackets();
        bindClickListeners();
        // First-use mode swaps the activity's action bar for the fragment's own title layout.
        if (getArguments()!=null && getArguments().getBoolean("firstUse",false)){
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            titleLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view has to be focusable and focused for the key listener to receive back
        // presses.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is handled on ACTION_UP only, so one press acts once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (getArguments() != null){
                        // In first use, back logs out: stored preferences are cleared and
                        // LoginActivity starts with CLEAR_TOP, which drops activities above it.
                        // Otherwise, back shows HomeFragment.
                        if (getArguments().getBoolean("firstUse",false)) {
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PreferenceStore.clearAll(getContext());
                            startActivity(intent);
                        }
                        else
                            showFragment(new HomeFragment(), getResources().getString(R.string.home), null);
                    }
                    else{
                        showFragment(new HomeFragment(), getResources().getString(R.string.home), null);
                    }
                    return true;
                }
                return false;
            }
        });

    }
}

/*
 * Lets the user pick one of three payment types for a license package, creates the order on the
 * server and routes to the next screen by type. onCreateView reads the license, promotion, total
 * price and order-request JSON from the arguments and opens the package screen for each one that
 * is null. It then parses the order JSON into paymentParams, which becomes the body of the
 * create-order request. Tapping a row or a radio button calls selectPayType, which checks one
 * radio and records payType; confirm writes that type into paymentParams and calls createOrder. On
 * success, type 1 shows the success screen and type 2 the bank account screen; type 3 first
 * fetches a payment URL from the server, then shows the success screen, which opens that URL.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.PacketOrder;
import com.lanvelix.iot.ccs.core.model.URL;
import com.lanvelix.iot.ccs.core.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFragment extends BaseFragment {
    protected View rootView;
    private User currentUser;
    private RadioButton storeRadio, onlineRadio, napasRadio;
    private RelativeLayout payStoreLayout, onlineLayout, napasLayout;
    private PacketLisence license;
    /**
     * 0 means nothing chosen yet. 1 comes from storeRadio, 2 from onlineRadio and 3 from
     * napasRadio, and confirmPayment and createOrder branch on these values.
     */
    private int payType = 0;
    private Button confirmButton;
    /**
     * onCreateView replaces this map with the parsed "order" argument, so the empty map only
     * matters before then. confirmPayment adds "paymentType" to it.
     */
    private HashMap<String, Object> paymentParams = new HashMap<>();
    /**
     * Set from the create-order response. submitNapasPayment refuses to run while it is null.
     */
    private PacketOrder order;
    private JsonParser jsonParser;
    private LoadingDialog loadingDialog;
    private URL paymentUrl;
    private RelativeLayout titleLayout;

    /**
     * Appends packetName, total and code as query parameters, in that order. Values are inserted
     * as given: submitNapasPayment passes an already URL-encoded packetName, and a missing key
     * would be appended as the text null.
     */
    private String buildSuccessUrl(HashMap<String, String> params) {
        String url = "http://payment.example/orderSuccess?";
        url = url + "packetName=" + params.get("packetName") + "&total=" + params.get("total") + "&code=" + params.get("code");
        return url;
    }

    private void initViews() {
        // Not cancellable, so the spinner stays until a request callback dismisses it. Every
        // success and failure path below calls dismiss.
        loadingDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        storeRadio = rootView.findViewById(R.id.radioPayStore);
        onlineRadio = rootView.findViewById(R.id.radioOnline);
        napasRadio = rootView.findViewById(R.id.radioNapas);

        payStoreLayout = rootView.findViewById(R.id.lbPayStore);
        onlineLayout = rootView.findViewById(R.id.lbOnline);
        napasLayout = rootView.findViewById(R.id.lbNapas);

        // Tapping a whole row has the same effect as checking its radio button.
        payStoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPayType(onlineRadio, napasRadio, storeRadio, 1);
            }
        });

        onlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPayType(storeRadio, napasRadio, onlineRadio, 2);
            }
        });

        napasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPayType(storeRadio, onlineRadio, napasRadio, 3);
            }
        });

        confirmButton = rootView.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives a 50 ms vibration as feedback before the order request starts.
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                confirmPayment();
            }
        });

        // These listeners do not loop. selectPayType unchecks the other two radios, whose
        // listeners then get isChecked false and do nothing, and re-checking the current radio
        // causes no further change event.
        storeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectPayType(onlineRadio, napasRadio, storeRadio, 1);
                }
            }
        });

        onlineRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectPayType(storeRadio, napasRadio, onlineRadio, 2);
                }
            }
        });

        napasRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selectPayType(storeRadio, onlineRadio, napasRadio, 3);
                }
            }
        });

        titleLayout = rootView.findViewById(R.id.titleFragment);
    }

    /**
     * Runs only for payment type 3, after createOrder has stored the order. It builds the request
     * that asks the server for a payment URL and passes the fetched URL on to the success screen
     * inside data.
     */
    private void submitNapasPayment(final Bundle data) {
        if (order == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.createOrderErr), Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        try {
            // The license name is UTF-8 URL-encoded here because buildSuccessUrl inserts values
            // without encoding them.
            params.put("packetName", URLEncoder.encode(license.getLicenseName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("total", AppUtils.formatNumber(String.valueOf(order.getTotal())));
        params.put("code", order.getOrderCode());
        final HashMap<String, Object> payParams = new HashMap<>();
        payParams.put("userId", currentUser.getId());
        payParams.put("packetLisenceId", license.getId());
        payParams.put("packetOrderId", order.getId());
        payParams.put("vpc_BackURL", "http://payment.example/");
        payParams.put("urlFailed", "http://payment.example/orderFailed");
        payParams.put("urlSuccess", buildSuccessUrl(params));
        // The currency value is the display name looked up by the license's currency key in
        // AppUtils' currency map.
        payParams.put("vpc_Currency", AppUtils.getCurrencyNames().get(license.getCurrency()));

        loadingDialog.setLabel(getResources().getString(R.string.moveNapas)).show();
        ApiClient.requestPaymentUrl(getContext(), payParams, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();

                JSONObject json = response.getJsonObject();

                if (json == null) {
                    Toast.makeText(getContext(), getResources().getString(R.string.moveNapasERR), Toast.LENGTH_SHORT).show();
                } else {

                    // Reset before parsing so a URL from an earlier response cannot be reused if
                    // this one has none.
                    paymentUrl = null;
                    try {
                        // getJSONArray throws when "list" is missing or is not an array. The catch
                        // then leaves paymentUrl null, so no screen change follows.
                        JSONArray urls = json.getJSONArray("list");

                        if (urls != null) {

                            if (urls.length() > 0) {
                                // Every entry is parsed, but each overwrites paymentUrl, so only
                                // the last one is kept. An empty list leaves it null.
                                for (int i = 0; i < urls.length(); i++) {
                                    String urlString = urls.getString(i);

                                    paymentUrl = jsonParser.fromJson(urlString, URL.class);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (paymentUrl != null) {
                        // data already holds "packetOrder" and, when set, "firstUse" from
                        // createOrder. Adding "url" makes PaySuccessFragment open the payment page
                        // when it is created.
                        data.putString("url", paymentUrl.getUrl());
                        showFragment(new PaySuccessFragment(), getResources().getString(R.string.success), data);
                    }

                }
            }

            @Override
            public void onFailure(ApiResponse error) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.moveNapasERR), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unchecks the two given radios, checks current and records type. For example, tapping the
     * online row passes storeRadio, napasRadio, onlineRadio and 2.
     */
    private void selectPayType(RadioButton other1, RadioButton other2, RadioButton current, int type) {
        other1.setChecked(false);
        other2.setChecked(false);
        current.setChecked(true);
        payType = type;
    }

    /**
     * Same navigation helper as in the other screens: sets the toolbar title, attaches data if
     * non-null and adds the fragment through getFragmentManager.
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

    private void openAccountIfNull(String value) {
        if (value == null) {
            openAccountPage();
        }
    }

    /**
     * With no type chosen it only shows a toast. Otherwise it writes "paymentType" with the same
     * number as payType, overwriting any earlier value, so a confirm after switching types sends
     * the newest choice.
     */
    private void confirmPayment() {
        if (payType == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.choosePayType), Toast.LENGTH_SHORT).show();
        } else {
            switch (payType) {
                case 1:
                    paymentParams.put("paymentType", 1);
                    createOrder();
                    break;
                case 2:
                    paymentParams.put("paymentType", 2);
                    createOrder();
                    break;
                case 3:
                    paymentParams.put("paymentType", 3);
                    createOrder();
                    break;
            }
        }
    }

    private void createOrder() {
        // The JSON body is built from paymentParams at call time, so it includes the paymentType
        // just written.
        final JSONObject body = new JSONObject(paymentParams);
        System.out.println("PACKETORDER SS Body: " + body);
        loadingDialog.setLabel(getResources().getString(R.string.buyLicense)).show();
        LicenseApi.createPacketOrder(getContext(), null, body, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                JSONObject json = response.getJsonObject();

                if (json != null) {
                    Bundle data = new Bundle();

                    // The whole response JSON is passed on as the "packetOrder" string that
                    // PaySuccessFragment parses.
                    data.putString("packetOrder", json.toString());
                    if (getArguments() != null && getArguments().getBoolean("firstUse", false)) {
                        data.putBoolean("firstUse", true);
                    }

                    // Parsed before the type dispatch because the type 3 path reads order in
                    // submitNapasPayment.
                    order = jsonParser.fromJson(json.toString(), PacketOrder.class);


                    if (payType == 1) {
                        showFragment(new PaySuccessFragment(), getResources().getString(R.string.success), data);
                    }

                    if (payType == 2) {
                        showFragment(new BankAccountFragment(), getResources().getString(R.string.bank), data);
                    }

                    if (payType == 3) {
                        submitNapasPayment(data);
                    }
                }

            }

            @Override
            public void onFailure(ApiResponse error) {
                System.out.println("PACKETORDER Error Body: " + body.toString());
                loadingDialog.dismiss();

                Toast.makeText(getContext(), getResources().getString(R.string.buyLicenseERR), Toast.LENGTH_SHORT).show();
                // After a failed order the user is sent back to the package screen, keeping
                // firstUse if it was set.
                openAccountPage();
            }
        });
    }

    private void openAccountPage() {
        Bundle data = new Bundle();
        if (getArguments() != null && getArguments().getBoolean("firstUse", false)) {
            data.putBoolean("firstUse", true);
        }
        showFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false);

        currentUser = PreferenceStore.getUser(getContext());
        jsonParser = new JsonParser();

        // The argument key is spelled "packetLisence", matching the key used when these arguments
        // are built.
        String packetLicenseStr = getArguments().getString("packetLisence");

        openAccountIfNull(packetLicenseStr);

        String promotion = getArguments().getString("promotion");
        openAccountIfNull(promotion);

        String totalPrice = String.valueOf(Long.valueOf(getArguments().getLong("totalPrice")));
        openAccountIfNull(totalPrice);

        String orderStr = getArguments().getString("order");
        openAccountIfNull(orderStr);

        // The parsed type is taken from the current map's class, so paymentParams becomes a
        // HashMap of the order JSON's fields.
        paymentParams = jsonParser.fromJson(orderStr, paymentParams.getClass());
        license = jsonParser.fromJson(packetLicenseStr, PacketLisence.class);
        // Runs after parsing; initViews only binds views and listeners and does not read license
        // or paymentParams.
        initViews();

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
                // Back on release returns to the package screen, passing firstUse when it is set
                // and no arguments otherwise. Every key event is consumed, since all paths return
                // true.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getArguments() != null) {
                        if (getArguments().getBoolean("firstUse", false)) {
                            Bundle data = new Bundle();
                            data.putBoolean("firstUse", true);
                            showFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), data);
                            return true;
                        }
                    }
                    showFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), null);
                    return true;
                }
                return true;
            }
        });

    }
}

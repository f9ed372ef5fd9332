/*
 * Shows the price breakdown for a chosen license package and passes the result on to the
 * customer-info step. onCreateView decodes the package from the packetLisence JSON argument, binds
 * the views and prints the device and license prices. loadPromotion then fetches the user's
 * promotion, fills shipping, discount and VAT, and has updateTotalPrice compute the total.
 * pressNext serializes the package and promotion back to JSON and forwards them, with the total
 * and the switchPacket flag, to CustomerInfoFragment. The firstUse flag is carried forward on each
 * way out; when set, it hides the action bar and shows the in-layout title instead.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Promotion;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConfirmLicenseFragment extends BaseFragment {
    protected View rootView;
    private TextView devicePriceView;
    private TextView licensePriceView;
    private TextView licenseTimeView;
    private TextView shippingView;
    private TextView discountView;
    private TextView vatView;
    private TextView vatLabelView;
    private TextView totalPriceView;
    private Button nextButton;
    /**
     * Decoded once from the arguments; all of the price math reads the device and license prices
     * from it.
     */
    private PacketLisence packetLicense;
    private JsonParser jsonParser;
    /**
     * Null until loadPromotion succeeds; updateTotalPrice and pressNext both read it.
     */
    private Promotion promotion;
    private Spinner deviceCountSpinner;
    private User user;
    private boolean switchPacket;
    /**
     * Boxed, and null until updateTotalPrice runs; pressNext unboxes it into the bundle.
     */
    private Long totalPrice;
    private RelativeLayout titleLayout;
    private LoadingDialog loadingDialog;

    /**
     * Returns to PackageFragment, passing only firstUse when the incoming arguments had it set; a
     * bundle is attached even when it is empty.
     */
    private void backToLicenseAccount() {
        String title = getResources().getString(R.string.buyLicenseAccount);
        BaseFragment fragment = new PackageFragment();
        Bundle bundle = new Bundle();
        if (getArguments() != null) {
            boolean firstUse = getArguments().getBoolean("firstUse", false);
            if (firstUse)
                bundle.putBoolean("firstUse", true);
        }
        navigateTo(fragment, title, bundle);
    }

    private void navigateTo(final BaseFragment fragment, final String title, final Bundle bundle) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * Total = license price + device price + shipping + VAT − discount, in long arithmetic, so
     * percentages round toward zero. A percentage discount and the VAT are both taken from the
     * device price alone. Example: device 1000, license 500, shipping 50, VAT 10 and a 20 percent
     * discount give VAT 100 and discount 200, so the total is 500 + 1000 + 50 + 100 − 200 = 1450.
     */
    private void updateTotalPrice() {
        Long discount;

        // Any discount type other than DISCOUNT_TYPE_AMOUNT is treated as a percentage.
        if (promotion.getDiscountType() == ShortConstants.DISCOUNT_TYPE_AMOUNT) {
            discount = promotion.getDiscount();
        } else {
            discount = packetLicense.getDevicePrice() * promotion.getDiscount() / 100;
        }

        Long vat = packetLicense.getDevicePrice() * promotion.getVat() / 100;
        totalPrice = packetLicense.getLicensePrice() + packetLicense.getDevicePrice() + promotion.getShippingCharge() + vat - discount;
        // The total's currency label comes from the package's currency, while the promotion rows
        // use the promotion's currency type.
        totalPriceView.setText(AppUtils.formatNumber(String.valueOf(totalPrice)) + " " + AppUtils.getCurrencyNames().get(packetLicense.getCurrency()));
    }

    private void showPrices() {
        devicePriceView.setText(AppUtils.formatNumber(String.valueOf(packetLicense.getDevicePrice())) + " " +
            AppUtils.getCurrencyNames().get(packetLicense.getCurrency()));
        licensePriceView.setText(AppUtils.formatNumber(String.valueOf(packetLicense.getLicensePrice())) + " " +
            AppUtils.getCurrencyNames().get(packetLicense.getCurrency()) + " / ");
        licenseTimeView.setText(AppUtils.formatNumber(String.valueOf(packetLicense.getLicenseTime())) + " "
            + getResources().getString(R.string.date));


        // The device-count spinner offers only the value 1; nothing in this fragment reads its
        // selection.
        List<String> deviceCount = new ArrayList<String>();
        deviceCount.add("1");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_text_right, deviceCount);
        adapter.setDropDownViewResource(R.layout.spinner_text_right);
        deviceCountSpinner.setAdapter(adapter);
    }

    private void loadPromotion() {
        // loadingDialog is created in bindViews, so this must run after it.
        loadingDialog.show();
        PromotionApi.getPromotion(user.getId(), getContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                JSONObject jsonObject = response.getJsonObject();
                if (jsonObject != null) {
                    // A response without a JSON body leaves promotion null and totalPrice unset,
                    // with the dialog already dismissed.
                    promotion = jsonParser.fromJson(jsonObject.toString(), Promotion.class);
                    shippingView.setText(AppUtils.formatNumber(String.valueOf(promotion.getShippingCharge())) + " " + AppUtils.getCurrencyNames().get(promotion.getCurrencyType()));
                    if (promotion.getDiscountType() == ShortConstants.DISCOUNT_TYPE_AMOUNT) {
                        discountView.setText(AppUtils.formatNumber(String.valueOf(promotion.getDiscount())) + " " + AppUtils.getCurrencyNames().get(promotion.getCurrencyType()));
                    } else {
                        // This is the same discount formula as in updateTotalPrice, repeated here
                        // for display, so the shown discount and the total must be changed
                        // together.
                        Long priceDiscount = packetLicense.getDevicePrice() * promotion.getDiscount() / 100;
                        System.out.println("priceDiscount: " + priceDiscount);
                        discountView.setText(AppUtils.formatNumber(String.valueOf(priceDiscount)) + " " + AppUtils.getCurrencyNames().get(promotion.getCurrencyType()));
                    }

                    Long vat = packetLicense.getDevicePrice() * promotion.getVat() / 100;
                    vatView.setText(AppUtils.formatNumber(String.valueOf(vat)) + " " + AppUtils.getCurrencyNames().get(promotion.getCurrencyType()));
                    // The label is the vat string followed by the raw rate in parentheses, for
                    // example "(10%)" when getVat returns 10.
                    vatLabelView.setText(getResources().getString(R.string.vat) + " (" + promotion.getVat() + "%)");
                    updateTotalPrice();
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                loadingDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.buyLicenseERR), Toast.LENGTH_SHORT).show();
                // A failed promotion request sends the user back to the package list.
                backToLicenseAccount();
            }
        });
    }

    private void bindViews() {
        // The dialog is built here, before loadPromotion shows it.
        loadingDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        devicePriceView = (TextView) rootView.findViewById(R.id.priceDevice);
        licensePriceView = (TextView) rootView.findViewById(R.id.priceLicense);
        licenseTimeView = (TextView) rootView.findViewById(R.id.licenseTime);
        shippingView = (TextView) rootView.findViewById(R.id.priceShip);
        discountView = (TextView) rootView.findViewById(R.id.discount);
        vatView = (TextView) rootView.findViewById(R.id.vat);
        vatLabelView = (TextView) rootView.findViewById(R.id.vatLable);
        totalPriceView = (TextView) rootView.findViewById(R.id.totalPrice);
        nextButton = (Button) rootView.findViewById(R.id.btnNextBuy);
        deviceCountSpinner = (Spinner) rootView.findViewById(R.id.countDevice);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives a 50 ms vibration as tap feedback before moving on.
                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                pressNext();
            }
        });
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.titleFragment);
    }

    private void pressNext() {
        // The package and promotion travel as JSON strings under the keys packetLisence and
        // promotion.
        String packetLicenseString = jsonParser.toJson(packetLicense);
        String promotionString = jsonParser.toJson(promotion);
        String title = getResources().getString(R.string.customerInfo);
        BaseFragment fragment = new CustomerInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("packetLisence", packetLicenseString);
        bundle.putString("promotion", promotionString);
        bundle.putLong("totalPrice", totalPrice);
        bundle.putBoolean("switchPacket", switchPacket);
        if (getArguments() != null) {
            boolean firstUse = getArguments().getBoolean("firstUse", false);
            if (firstUse)
                bundle.putBoolean("firstUse", true);
        }
        navigateTo(fragment, title, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_confirm_license, container, false);
        // getArguments() is dereferenced here without a check, so the fragment must be created
        // with arguments.
        String packetLicenseString = getArguments().getString("packetLisence");
        if (packetLicenseString == null) {
            backToLicenseAccount();
        }
        Boolean switchPacketCheck = getArguments().getBoolean("switchPacket");
        if (switchPacketCheck == null) {
            backToLicenseAccount();
        }

        jsonParser = new JsonParser();
        user = PreferenceStore.getUser(getContext());
        packetLicense = jsonParser.fromJson(packetLicenseString, PacketLisence.class);
        // Defaults to false when the key is absent.
        switchPacket = getArguments().getBoolean("switchPacket");
        bindViews();

        if (getArguments() != null) {
            boolean firstUse = getArguments().getBoolean("firstUse", false);
            if (firstUse) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                titleLayout.setVisibility(View.VISIBLE);
            }
        }
        showPrices();
        loadPromotion();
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
                // A back-key release returns to PackageFragment, keeping firstUse; the listener
                // returns true for every key event, so none pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    String title = getResources().getString(R.string.buyLicenseAccount);
                    BaseFragment fragment = new PackageFragment();
                    if (getArguments() != null) {
                        boolean firstUse = getArguments().getBoolean("firstUse", false);
                        if (firstUse) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("firstUse", true);
                            navigateTo(fragment, title, bundle);
                        } else {
                            navigateTo(fragment, title, null);
                        }
                    } else {
                        navigateTo(fragment, title, null);
                    }
                }
                return true;
            }
        });
    }
}

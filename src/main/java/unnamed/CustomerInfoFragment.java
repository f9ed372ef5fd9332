/*
 * Collects a buyer's contact and delivery details for a license package, then passes them to the
 * payment screen along with the package, promotion and price it was given. onCreateView decodes
 * the JSON arguments, reads the stored user and builds the loading dialog. It then calls bindViews
 * to prefill fields and loadLocations to fill the spinners. That order matters because
 * loadLocations uses the spinners and dialog made earlier. Province, district and ward spinners
 * form a cascade: each selection clears the lower spinners and fetches the next level by id. Id
 * maps keyed by display name turn spinner text back into server ids, and submitOrder reads them to
 * validate the choice and build the order JSON.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.District;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.Promotion;
import com.lanvelix.iot.ccs.core.model.Province;
import com.lanvelix.iot.ccs.core.model.User;
import com.lanvelix.iot.ccs.core.model.Ward;
import com.hbb20.CountryCodePicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerInfoFragment extends BaseFragment {
    private EditText fullNameEdit, remarkEdit, phoneEdit, emailEdit, addressEdit;
    private Spinner countrySpinner, provinceSpinner, districtSpinner, wardSpinner;
    private CountryCodePicker countryCodePicker;
    private Button saveButton;
    private RelativeLayout  titleLayout;

    /**
     * Package, promotion, price and transfer flag all come from the arguments in onCreateView and
     * are only read again when submitOrder builds the order and the payment arguments.
     */
    private PacketLisence packetLicense;
    private Promotion promotion;
    private Long totalPrice;
    private JsonParser jsonMapper;
    private LoadingDialog progressDialog;
    private User user;
    private boolean transferPacket;
    private HashMap<String, Long> countryCodes = new HashMap<>();
    private List<Province> provinces;
    /**
     * Maps each displayed province name to its server id, with the placeholder mapped to 0. Each
     * successful load adds to it and nothing clears it, so names from earlier loads stay and a
     * repeated name keeps the id put last.
     */
    private HashMap<String, Long> provinceIds = new HashMap<>();
    private List<District> districts;
    /**
     * Same role as provinceIds for districts. Entries from every province loaded so far stay here,
     * but lookups only use the name the district spinner currently shows.
     */
    private HashMap<String, Long> districtIds = new HashMap<>();
    private List<Ward> wards;
    private HashMap<String, Long> wardIds = new HashMap<>();
    protected View rootView;



    /**
     * Goes back to the package list. It carries firstUse forward only when this fragment was
     * opened with it set true. It is the fallback when an argument or a location list cannot be
     * obtained.
     */
    private void navigateToBuyLicense() {
        Bundle args = new Bundle();
        if(getArguments()!=null && getArguments().getBoolean("firstUse", false)){
            args.putBoolean("firstUse", true);
        }
        openFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), args);
    }

    /**
     * Sets the activity toolbar title before adding the fragment, so the fragment must be attached
     * and the toolbar must contain toolbar_title. A null args leaves the new fragment's arguments
     * unset.
     */
    private void openFragment(BaseFragment fragment, String fragmentName, Bundle args) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView toolbarText = toolbar.findViewById(R.id.toolbar_title);
        toolbarText.setText(fragmentName);
        if(args != null){
            fragment.setArguments(args);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * Starts navigation on null but returns normally, so the caller keeps running its next steps.
     */
    private void navigateIfMissing(String argument) {
        if(argument == null){
            navigateToBuyLicense();
        }
    }

    private void loadLocations(){
        List<String> countries = new ArrayList<>();
        // The country list is fixed to one entry, whose calling code 84 is stored in countryCodes.
        countries.add("Việt Nam");
        countryCodes.put("Việt Nam", 84l);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, countries);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        // The dialog is shown before the request and dismissed in both callbacks. A failure also
        // sends the user back to the package list.
        progressDialog.setLabel(getResources().getString(R.string.loadListProvince)).show();
        ProvinceApi.getProvinces(String.valueOf(user.getId()), getContext(), null, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                progressDialog.dismiss();
                // A response without a JSON body leaves the province spinner with no adapter.
                // submitOrder then looks up the text "null", finds no id and asks for a city.
                if(response.getJsonObject() != null) {
                    provinces = Parse.getInstance().provinceList(response);
                    List<String> provinceList = new ArrayList<>();

                    // The placeholder entry maps to id 0, meaning "nothing chosen"
                    provinceList.add(getResources().getString(R.string.city));
                    provinceIds.put(getResources().getString(R.string.city), 0l);
                    // Each province adds one spinner row and one map entry, so row n matches
                    // provinces index n-1 after the placeholder at row 0.
                    for (Province province : provinces
                            ) {
                        provinceList.add(province.getName());
                        provinceIds.put(province.getName(), province.getId());
                    }

                    ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(getContext(),
                            android.R.layout.simple_spinner_item, provinceList);
                    provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    provinceSpinner.setAdapter(provinceAdapter);
                }

            }

            @Override
            public void onFailure(ApiResponse response) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.loadListProvinceFailed), Toast.LENGTH_SHORT).show();
                navigateToBuyLicense();
            }
        });

        // Registered right after the request starts, before any adapter exists. Any selection,
        // including the placeholder row, fetches districts for the chosen id, so choosing the
        // placeholder sends provinceId 0.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing both lower spinners first stops a district or ward left over from the
                // previous province from being submitted with the new one.
                districtSpinner.setAdapter(null);
                wardSpinner.setAdapter(null);
                String provinceName = parent.getItemAtPosition(position).toString();
                Long provinceId = provinceIds.get(provinceName);

                HashMap<String, Object> params = new HashMap<>();
                params.put("provinceId", provinceId);

                progressDialog.setLabel(getResources().getString(R.string.loadListDistrictId)).show();
                // As with provinces, a failed district load shows a toast and leaves the screen
                // for the package list.
                DistrictApi.getDistricts(String.valueOf(user.getId()), getContext(), params, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        progressDialog.dismiss();
                        if(response.getJsonObject() != null) {
                            districts = Parse.getInstance().districtList(response);
                            List<String> districtList = new ArrayList<>();

                            districtList.add(getResources().getString(R.string.district));
                            districtIds.put(getResources().getString(R.string.district), 0l);
                            // Placeholder row first, mapped to 0, then one row per district with
                            // its name mapped to its id.
                            for (District district : districts
                                    ) {
                                districtList.add(district.getName());
                                districtIds.put(district.getName(), district.getId());
                            }
                            ArrayAdapter<String> districtAdapter = new ArrayAdapter<>(getContext(),
                                    android.R.layout.simple_spinner_item, districtList);
                            districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            districtSpinner.setAdapter(districtAdapter);
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.loadListDistrictIdFailed), Toast.LENGTH_SHORT).show();
                        navigateToBuyLicense();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same cascade one level down: a district choice clears only the ward spinner and fetches
        // wards by districtId. The placeholder row sends 0.
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                wardSpinner.setAdapter(null);
                String districtName = parent.getItemAtPosition(position).toString();
                Long districtId = districtIds.get(districtName);

                HashMap<String, Object> params = new HashMap<>();
                params.put("districtId", districtId);

                progressDialog.setLabel(getResources().getString(R.string.loadListWardId)).show();
                WardApi.getWards(String.valueOf(user.getId()), getContext(), params, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        progressDialog.dismiss();
                        if(response.getJsonObject() != null) {
                            wards = Parse.getInstance().wardList(response);
                            List<String> wardList = new ArrayList<>();

                            wardList.add(getResources().getString(R.string.ward));
                            // The ward placeholder maps to 0 like the others, and submitOrder
                            // rejects 0 as no ward chosen.
                            wardIds.put(getResources().getString(R.string.ward), 0l);
                            for (Ward ward : wards
                                    ) {
                                wardList.add(ward.getName());
                                wardIds.put(ward.getName(), ward.getId());
                            }
                            ArrayAdapter<String> wardAdapter = new ArrayAdapter<>(getContext(),
                                    android.R.layout.simple_spinner_item, wardList);
                            wardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            wardSpinner.setAdapter(wardAdapter);
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.loadListWardIdFailed), Toast.LENGTH_SHORT).show();
                        navigateToBuyLicense();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Finds every view in rootView and prefills name, phone, calling code and email from the
     * stored user, so rootView and user must be set first. Integer.valueOf throws
     * NumberFormatException when the stored country code is not a whole number, for example "84"
     * gives 84 while "VN" or null throws.
     */
    private void bindViews(){

        fullNameEdit = rootView.findViewById(R.id.fullname);
        fullNameEdit.setText(user.getName());

        phoneEdit = rootView.findViewById(R.id.phonenumber);
        phoneEdit.setText(user.getPhoneNumber());

        countryCodePicker = rootView.findViewById(R.id.countryCode);
        countryCodePicker.setCountryForPhoneCode(Integer.valueOf(user.getCountryCode()));

        emailEdit = rootView.findViewById(R.id.email);
        emailEdit.setText(user.getEmail());

        countrySpinner = rootView.findViewById(R.id.country);
        provinceSpinner = rootView.findViewById(R.id.province);
        districtSpinner = rootView.findViewById(R.id.district);
        wardSpinner = rootView.findViewById(R.id.ward);

        addressEdit = rootView.findViewById(R.id.address);
        remarkEdit = rootView.findViewById(R.id.remark);
        saveButton = rootView.findViewById(R.id.saveInfo);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A 50 ms vibration gives touch feedback before validation runs, whether or not
                // the order goes through.
                Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE) ;
                vibe.vibrate(50);
                submitOrder();
            }
        });
        titleLayout = rootView.findViewById(R.id.titleFragment);
    }

    /**
     * Checks the inputs in a fixed order and shows a toast for the first failure only: name,
     * phone, email present, email format, address, then province, district and ward ids. Only when
     * all of them pass does it build the order map and open PaymentFragment; nothing is sent to
     * the server here.
     */
    private void submitOrder(){
        if(fullNameEdit.getText().toString().isEmpty()){
            Toast.makeText(getContext(), getResources().getString(R.string.inputName), Toast.LENGTH_SHORT).show();
        }else if(phoneEdit.getText().toString().isEmpty()){
            Toast.makeText(getContext(), getResources().getString(R.string.inputPhone), Toast.LENGTH_SHORT).show();
        }else if(emailEdit.getText().toString().isEmpty()){
            Toast.makeText(getContext(), getResources().getString(R.string.inputEmail), Toast.LENGTH_SHORT).show();
        }else if(!AppUtils.isValidEmail(emailEdit.getText().toString())){
            Toast.makeText(getContext(), getResources().getString(R.string.inputEmailFormat), Toast.LENGTH_SHORT).show();
        }else if(addressEdit.getText().toString().isEmpty()){
            Toast.makeText(getContext(), getResources().getString(R.string.inputAddress), Toast.LENGTH_SHORT).show();
        }else{
            // getSelectedItem is null when a spinner has no adapter. String.valueOf turns that
            // into the text "null", which has no map entry unless a place carries that name, so
            // the id comes back null.
            Long provinceId = provinceIds.get(String.valueOf(provinceSpinner.getSelectedItem()));
            Long districtId = districtIds.get(String.valueOf(districtSpinner.getSelectedItem()));
            Long wardId = wardIds.get(String.valueOf(wardSpinner.getSelectedItem()));
            // The Long is unboxed for this comparison. Placeholder entries carry 0, so 0 means
            // nothing was chosen; a list still loading or left empty has no id.
            if(provinceId == null || provinceId == 0){
                Toast.makeText(getContext(), getResources().getString(R.string.inputCity), Toast.LENGTH_SHORT).show();
            }else if(districtId == null || districtId == 0){
                Toast.makeText(getContext(), getResources().getString(R.string.inputDistrict), Toast.LENGTH_SHORT).show();
            }else if(wardId == null || wardId==0){
                Toast.makeText(getContext(), getResources().getString(R.string.inputWard), Toast.LENGTH_SHORT).show();
            }else {
                // The order carries only the ward id; province and district are checked above but
                // not sent.
                HashMap<String, Object> params = new HashMap<>();
                params.put("userId", user.getId());
                params.put("name", fullNameEdit.getText().toString());
                params.put("address", addressEdit.getText().toString());
                params.put("wardId", wardId);
                // The picker's calling code is joined to the typed number with no separator, for
                // example code 84 and "123456789" give "84123456789".
                params.put("mobilePhone", countryCodePicker.getSelectedCountryCode() + phoneEdit.getText().toString());
                params.put("email", emailEdit.getText().toString());
                params.put("status", 0);
                params.put("packetLisenceId", packetLicense.getId());
                params.put("shippingCharges", promotion.getShippingCharge());
                params.put("currencyType", packetLicense.getCurrency());
                params.put("discount", promotion.getDiscount());
                params.put("vat", promotion.getVat());
                params.put("total", totalPrice);
                params.put("note", remarkEdit.getText().toString());
                params.put("countNumber", 1);
                params.put("serviceAmount",packetLicense.getLicensePrice());
                params.put("deviceAmount",packetLicense.getDevicePrice());
                // Carries the switchPacket argument read in onCreateView, stored under the key
                // tranferPacket.
                params.put("tranferPacket",transferPacket);
                String packetLisenceStr = jsonMapper.toJson(packetLicense);
                String promotionStr = jsonMapper.toJson(promotion);
                String orderStr = jsonMapper.toJson(params);
                // PaymentFragment receives the package and promotion in the same JSON form this
                // fragment was given, plus the price and the serialized order map.
                Bundle args = new Bundle();
                args.putString("packetLisence", packetLisenceStr);
                args.putString("promotion", promotionStr);
                args.putLong("totalPrice", totalPrice);
                args.putString("order", orderStr);
                if(getArguments() != null && getArguments().getBoolean("firstUse", false)){
                    args.putBoolean("firstUse", true);
                }
                openFragment(new PaymentFragment(), getResources().getString(R.string.paymentType), args);
            }
        }
    }

    /**
     * Requires a non-null arguments bundle, which is read directly for the package, promotion and
     * price before any null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_customer_info, container, false);
        String packetLisenceStr = getArguments().getString("packetLisence");
        navigateIfMissing(packetLisenceStr);
        String promotionStr = getArguments().getString("promotion");
        navigateIfMissing(promotionStr);
        totalPrice = getArguments().getLong("totalPrice");
        navigateIfMissing(String.valueOf(totalPrice));
        // Read from the key switchPacket; false when absent.
        transferPacket = getArguments().getBoolean("switchPacket",false);
        jsonMapper = new JsonParser();

        // Both objects are rebuilt from the JSON strings the previous screen passed in.
        // submitOrder later reads their prices, currency, shipping, discount and VAT.
        packetLicense = jsonMapper.fromJson(packetLisenceStr, PacketLisence.class);
        promotion = jsonMapper.fromJson(promotionStr, Promotion.class);
        user = PreferenceStore.getUser(getContext());

        // Not cancellable, so the user cannot close it while a location request runs; each
        // request's callbacks dismiss it.
        progressDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);

        bindViews();

        // On first use the activity's action bar is hidden and the fragment's own title layout is
        // shown in its place.
        if(getArguments() != null && getArguments().getBoolean("firstUse", false)){
            AppCompatActivity ca = (AppCompatActivity) getActivity();
            ca.getSupportActionBar().hide();
            titleLayout.setVisibility(View.VISIBLE);
        }

        loadLocations();

        return rootView;
    }

    /**
     * The root view takes focus so it receives key events. The listener returns true for every
     * key, so no key event on this view passes on. Back, on release, reopens the package list and
     * keeps firstUse when it was set.
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if(getArguments()!=null) {
                        if (getArguments().getBoolean("firstUse", false)) {
                            Bundle args = new Bundle();
                            args.putBoolean("firstUse", true);
                            openFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), args);
                            return true;
                        } else {
                            openFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), null);
                            return true;
                        }
                    }else{
                        openFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount), null);
                        return true;
                    }
                }
                return true;
            }
        });
    }
}

/*
 * Shows the signed-in user's devices in a list, and its buttons lead to location, tracking, status
 * and license screens. onCreateView reads the stored user id and user, binds views before
 * attaching listeners, creates the loading dialog and then calls loadDevices. loadDevices fills
 * the list from the server and hides the add button once any device exists. Tapping a row passes
 * that device's fields to the detail screen, picked by position in the same list the adapter was
 * built from. The add button first checks the user's license, then either opens the add-device
 * screen or asks whether to buy a license.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.PacketLisence;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DeviceListFragment extends BaseFragment implements View.OnClickListener {
    protected View rootView;
    private ListView deviceList;
    private Button addDeviceButton, locationButton, liveTrackingButton, deviceButton, infoButton;

    /**
     * Read from stored preferences in onCreateView and sent as the userId filter when listing
     * devices.
     */
    private String userId;
    private LoadingDialog progressDialog;
    /**
     * Set only by a successful load that has a JSON body. openDeviceDetail indexes it by row
     * position, so it must be the same list the adapter shows.
     */
    private List<Device> devices;
    private DeviceListAdapter deviceAdapter;
    private User user;

    private JsonParser jsonMapper;

    /**
     * Sets the activity toolbar title, then adds the fragment; a null args leaves the new
     * fragment's arguments unset.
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
     * Must run after bindViews, since the button fields are null until then.
     */
    private void bindClickListeners(){
        locationButton.setOnClickListener(this);
        liveTrackingButton.setOnClickListener(this);
        deviceButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
    }

    private void bindViews(){
        deviceList = rootView.findViewById(R.id.list);
        addDeviceButton = rootView.findViewById(R.id.goAddDevice);
        locationButton = rootView.findViewById(R.id.btnLocation);
        liveTrackingButton = rootView.findViewById(R.id.btnLiveTrachking);
        deviceButton = rootView.findViewById(R.id.btnDevice);
        infoButton = rootView.findViewById(R.id.btnInfo);
        // The JSON parser is created here, so the license check in onClick depends on bindViews
        // having run.
        jsonMapper=new JsonParser();
    }

    /**
     * Posts the dismissal to the Looper of the calling thread, so the dialog stays up 200 ms after
     * a result arrives.
     */
    private void dismissProgressDelayed(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 200);
    }

    /**
     * A success without a JSON body leaves the previous adapter and devices in place. Every path
     * closes the dialog through dismissProgressDelayed.
     */
    public void loadDevices(){
        progressDialog.show();
        HashMap<String, Object> options  = new HashMap<>();
        options.put("userId", userId);
        DeviceApi.getDevices(getContext(),options, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if(response.getJsonObject() != null) {
                    devices = Parse.getInstance().deviceList(response);
                    deviceAdapter = new DeviceListAdapter(getActivity(), devices);
                    deviceList.setAdapter(deviceAdapter);

                    // The add button is only ever hidden here, never shown again. An empty list
                    // keeps it visible, and INVISIBLE keeps its layout space.
                    if(devices.size() >0){
                        addDeviceButton.setVisibility(View.INVISIBLE);
                    }
                }

                dismissProgressDelayed();
            }

            @Override
            public void onFailure(ApiResponse response) {
                String message = getResources().getString(R.string.getDataError);
                // Both branches show the same generic message. The server message, when present,
                // only goes to standard output.
                if(response != null && response.getMessage() != null){
                    System.out.println("DeviceFragment list error: " + response.getMessage());
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    dismissProgressDelayed();
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    dismissProgressDelayed();
                }
            }
        });
    }

    /**
     * deviceIndex is the tapped row and must lie within devices. String.valueOf turns a null
     * object field into the text "null", while createDate is passed as it is.
     */
    public void openDeviceDetail(int deviceIndex){
        Device device = devices.get(deviceIndex);
        Bundle args = new Bundle();
        args.putString("deviceId", String.valueOf(device.getId()));
        args.putString("deviceType", String.valueOf(device.getDeviceType()));
        args.putString("deviceName", String.valueOf(device.getName()));
        args.putString("barCode", String.valueOf(device.getBarCode()));
        args.putString("createDate", device.getActiveDate());
        args.putString("carId", String.valueOf(device.getCarId()));

        openFragment(new DeviceInfoFragment(), getResources().getString(R.string.device), args);
    }

    /**
     * The dialog must exist before loadDevices runs, since that call shows it at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        userId= PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_device, container, false);
        user =  PreferenceStore.getUser(getContext());
        bindViews();
        bindClickListeners();
        progressDialog = LoadingDialog.create(getContext()).setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        // A null divider with height 0 removes the separators between rows.
        deviceList.setDivider(null);
        deviceList.setDividerHeight(0);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDeviceDetail(position);
            }
        });
        loadDevices();

        return rootView;
    }
    /**
     * Back on release goes to the home screen. The listener returns true for every key, so all key
     * events on this view stop here.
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
                    openFragment(new HomeFragment(), getResources().getString(R.string.home),null);
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Checks the user's license before the add-device screen opens; each callback closes
            // the dialog as soon as it runs.
            case R.id.goAddDevice:
                progressDialog.show();
                LicenseApi.checkUserLicense(String.valueOf(user.getId()), getContext(), null, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        progressDialog.dismiss();
                        JSONObject obj = response.getJsonObject();
                        if(obj == null){
                            Toast.makeText(getContext(),getResources().getString(R.string.dontInfoLicense),Toast.LENGTH_LONG).show();
                        }else {
                            System.out.println("PACKET CHECK: "+obj.toString());
                            PacketLisence packet = jsonMapper.fromJson(obj.toString(), PacketLisence.class);
                            // Adding a device needs a license of type 1 whose status is not ZERO
                            boolean nextToPageAddDevice=true;
                            // For example, type 1 with status ZERO shows the buy-license dialog,
                            // and type 2 shows it whatever the status.
                            if(packet.getLicenseType()!=1){
                                nextToPageAddDevice = false;
                            }else if(packet.getLicenseStatus() == ShortConstants.ZERO){
                                nextToPageAddDevice = false;
                            }
                            if(nextToPageAddDevice) {
                                openFragment(new AddDeviceFragment(), getResources().getString(R.string.connectDevice), null);
                            }else{
                                // The confirm dialog cannot be cancelled, so the user must choose:
                                // No goes home and Yes goes to the package list. Each opens its
                                // screen before dismissing the dialog.
                                final Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_confirm);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                        Color.TRANSPARENT));
                                dialog.setCancelable(false);
                                TextView textTitle = (TextView) dialog.findViewById(R.id.textConfirm);
                                textTitle.setText(getResources().getString(R.string.needBuyLicense));
                                Button btnNo = (Button) dialog.findViewById(R.id.btnConfirmNo);
                                btnNo.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        openFragment(new HomeFragment(), getResources().getString(R.string.home),null);
                                        dialog.dismiss();
                                    }
                                });
                                Button btnYes = (Button) dialog.findViewById(R.id.btnConfirmYes);
                                btnYes.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        openFragment(new PackageFragment(), getResources().getString(R.string.buyLicenseAccount),null);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(),getResources().getString(R.string.dontInfoLicense),Toast.LENGTH_LONG).show();
                    }
                });
                break;
            // The location, live-tracking and status buttons each open their screen with the same
            // toolbar title and no arguments.
            case R.id.btnLocation:
                openFragment(new LastLocationFragment(), getResources().getString(R.string.yourCar), null);
                break;
            case R.id.btnLiveTrachking:
                openFragment(new LocationMapFragment(), getResources().getString(R.string.yourCar), null);
                break;
            case R.id.btnInfo:
                openFragment(new CarStatusFragment(), getResources().getString(R.string.yourCar), null);
                break;
        }
    }
}

/*
 * Shows one car's details from the fragment arguments and then fetches the device linked to that
 * car. onCreateView fills the text fields straight from the argument bundle. It then builds a
 * request keyed by the stored user id plus either a device id or a car id, and hands it to
 * loadDevice. loadDevice shows a blocking spinner and calls the device API; on success it writes
 * the first returned device's name and id into the deviceName view. Both outcomes end in
 * dismissLoadingDelayed, which relies on loadingDialog having been created first.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CarInfoFragment extends BaseFragment {
    protected View rootView;
    private TextView createDate;
    private TextView carName;
    private TextView carManu;
    private TextView carYear;
    private TextView carCreate;
    /**
     * Holds the last parsed device list; only element 0 is ever displayed.
     */
    private List<Device> devices;
    private String userId;
    private LoadingDialog loadingDialog;

    private void bindViews() {
        createDate = rootView.findViewById(R.id.createDate);
        carName = rootView.findViewById(R.id.carName);
        carManu = rootView.findViewById(R.id.carManu);
        carYear = rootView.findViewById(R.id.carYear);
        carCreate = rootView.findViewById(R.id.carCreate);
    }

    private void loadDevice(HashMap<String, Object> params) {
        loadingDialog = LoadingDialog.create(getContext())
            .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
            .setCancellable(false);
        loadingDialog.show();
        DeviceApi.getDevices(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject jsonObject = response.getJsonObject();
                if (jsonObject != null) {
                    // A null JSON body skips parsing entirely but still reaches the dismiss below.
                    devices = Parse.getInstance().deviceList(response);
                    // An empty list leaves the deviceName view with whatever text the layout gives
                    // it.
                    if (devices.size() > 0) {
                        // Looked up here rather than in bindViews, so it is resolved only when a
                        // device actually arrives.
                        TextView deviceNames = rootView.findViewById(R.id.deviceName);
                        deviceNames.setText(devices.get(0).getName() + " " + devices.get(0).getDeviceId());
                    }
                }
                dismissLoadingDelayed();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(getContext(), getResources().getString(R.string.getDataError), Toast.LENGTH_SHORT).show();
                dismissLoadingDelayed();
            }
        });
    }

    /**
     * Dismisses 200 ms later through a Handler bound to the Looper of the thread that calls this,
     * so the spinner stays up briefly after the result is shown.
     */
    private void dismissLoadingDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_car_info, container, false);
        userId = PreferenceStore.getUserId(getContext());
        bindViews();
        // Every field here reads getArguments(), so the fragment must be created with a Bundle;
        // createDate is formatted by AppUtils.formatDate for both date views.
        createDate.setText(AppUtils.formatDate(getArguments().getString("createDate")));
        carName.setText(getArguments().getString("manufacturer") + " " + getArguments().getString("model") + " "
            + getArguments().getString("bks"));
        carManu.setText(getArguments().getString("manufacturer"));
        carYear.setText(getArguments().getString("year"));
        carCreate.setText(AppUtils.formatDate(getArguments().getString("createDate")));
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // A deviceId argument takes precedence: when present the request filters by "id",
        // otherwise by "carId", so only one of the two keys is sent.
        if (getArguments().getString("deviceId") == null){
            params.put("carId", getArguments().getString("carId"));
        }else{
            params.put("id", getArguments().getString("deviceId"));

        }
        loadDevice(params);
        return rootView;
    }
}

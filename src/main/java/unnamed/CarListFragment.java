/*
 * Lists the cars of the signed-in account and opens a detail screen for the tapped car.
 * onCreateView wires the list's click handler and calls loadCars, which requests the car list with
 * the stored user id as accountId. A response with a JSON body fills the list adapter; one without
 * clears the drawer header and may close the shared device socket. Tapping a row copies that car's
 * fields into a Bundle, and navigateTo swaps in a CarInfoFragment after a one-second delay; the
 * back key returns to HomeFragment the same way. The cars field links the two paths: openCarInfo
 * indexes the list that the last successful load stored.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CarListFragment extends BaseFragment {
    protected View rootView;
    /**
     * Set only by a successful loadCars; openCarInfo indexes it by list position, so it must stay
     * in the same order as the adapter.
     */
    private List<Car> cars;
    private ListView carListView;
    private CarListAdapter carAdapter;
    private String accountId;
    private LoadingDialog loadingDialog;

    private void setNavigationChecked(NavigationView navigationView, int id) {
        if (navigationView != null) {
            navigationView.setCheckedItem(id);
        }
    }

    /**
     * The switch runs after a 1000 ms delay, so getActivity() and the views are looked up inside
     * the runnable when the delay ends. The drawer is marked on nav_account whatever the target
     * fragment is.
     */
    private void navigateTo(final BaseFragment fragment, final String title, final Bundle bundle) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
                Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText(title);
                // A null bundle leaves the fragment's existing arguments untouched.
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                setNavigationChecked(navigationView, R.id.nav_account);
                FragmentHelper.addFragment(getFragmentManager(), fragment);
            }
        }, 1000);
    }

    // Clears the drawer header and closes the open device connection
    private void resetDrawerHeader() {
        NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
        View header = navigationView.getHeaderView(0);
        final TextView carName = header.findViewById(R.id.txt_car_name);
        final TextView licensePlate = header.findViewById(R.id.txt_license_plate);
        carName.setText("");
        licensePlate.setText("");
        // The header text is cleared on the calling thread first; the preference write and the
        // blocking socket close then run on a separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.setStartService(getContext(), "0");
                try {
                    // socket and stopAll are static fields of RunHandleDevice. stopAll is raised
                    // only when a connected socket was closed without an IOException.
                    if (RunHandleDevice.socket != null && RunHandleDevice.socket.isConnected()) {
                        RunHandleDevice.socket.close();
                        RunHandleDevice.stopAll = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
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
     * Each call creates a new dialog and replaces loadingDialog, so a pending delayed dismiss
     * closes whichever dialog is current when its 200 ms run out.
     */
    public void loadCars() {
        loadingDialog = LoadingDialog.create(getContext())
            .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
            .setCancellable(false);
        loadingDialog.show();
        HashMap<String, Object> params = new HashMap<>();
        params.put("accountId", accountId);
        CarApi.getCarList(getContext(), params, null, new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject jsonObject = response.getJsonObject();
                System.out.println("resultDeviceList: " + jsonObject);
                // A response without a JSON body counts as no car data: the list keeps its
                // previous adapter and resetDrawerHeader runs instead.
                if (jsonObject!= null){
                    System.out.println("resultDeviceList: " + jsonObject.toString());
                    cars = Parse.getInstance().carList(response);
                    // A fresh adapter is built on every load rather than updating the old one, so
                    // cars and the displayed rows hold the same list.
                    carAdapter = new CarListAdapter(getActivity(), cars);
                    carListView.setAdapter(carAdapter);
                    System.out.println("adapter: " + carAdapter.getCount());

                }
                else {
                    resetDrawerHeader();
                }

                dismissLoadingDelayed();
            }

            @Override
            public void onFailure(ApiResponse response) {
                Toast.makeText(getContext(), getResources().getString(R.string.loadCarErr), Toast.LENGTH_SHORT).show();
                dismissLoadingDelayed();
            }
        });
    }

    /**
     * These Bundle keys are the ones CarInfoFragment reads. No deviceId is put, so that screen
     * queries devices by carId. The license plate goes under bks, which CarInfoFragment appends to
     * the car name.
     */
    public void openCarInfo(int position) {
        Car car = cars.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("carId", String.valueOf(car.getId()));
        bundle.putString("manufacturer", car.getManufacture().getManufactureName());
        bundle.putString("createDate", car.getCreateDate());
        bundle.putString("bks", car.getLicensePlate());
        bundle.putString("year", car.getYear());
        bundle.putString("model", car.getModel().getCarModelName());

        BaseFragment fragment = new CarInfoFragment();
        // The title is the manufacturer name, a space, then the model name, for example "A B" for
        // manufacturer A and model B.
        String title = car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName();
        navigateTo(fragment, title, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        accountId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_car, container, false);
        carListView = rootView.findViewById(R.id.listCar);
        carListView.setDivider(null);
        carListView.setDividerHeight(0);
        carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openCarInfo(position);
            }
        });
        loadCars();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused to receive key events through its OnKeyListener;
        // both are set again on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled and consumed; the press and all
                // other keys return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    String title = getResources().getString(R.string.home);
                    BaseFragment fragment = new HomeFragment();
                    navigateTo(fragment, title, null);
                    return true;
                }
                return false;
            }
        });
    }
}

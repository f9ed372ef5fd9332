/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose expandable menu and car list
 * decide which fragment fills the content area, and the steps that link the chosen car to a paired
 * Bluetooth adapter. Picking a car ends in connectCar, which closes any open RunHandleDevice
 * socket, fetches the car's devices, keeps the first one and checks it against bonded adapters
 * named OBD or VLINK. It then starts discovery. obdReceiver matches a found address to the stored
 * device id and connectObd starts the RunHandleDevice service, while waitForObdDevice decides the
 * outcome ten seconds later from deviceAddress. The methods share loadingDialog, deviceAddress,
 * obdMacAddress and carList, plus the "0"/"1" start-service flag in PreferenceStore, which
 * selectCar() reads to decide whether to connect at all.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.RunHandleDevice;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.GroupExpanable;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import unnamed.AccountFragment;
import unnamed.ApiResponse;
import unnamed.BaseFragment;
import unnamed.CarApi;
import unnamed.CarStatusFragment;
import unnamed.CarListAdapter;
import unnamed.CarListFragment;
import unnamed.CheckDeviceFragment;
import unnamed.ConfigFragment;
import unnamed.DelayedTask;
import unnamed.DeviceApi;
import unnamed.DeviceListFragment;
import unnamed.DiagnoseFragment;
import unnamed.ExpandableMenuAdapter;
import unnamed.FeedbackFragment;
import unnamed.FragmentHelper;
import unnamed.HomeFragment;
import unnamed.LastLocationFragment;
import unnamed.LoadingDialog;
import unnamed.LocationMapFragment;
import unnamed.NearbyPlacesFragment;
import unnamed.PackageFragment;
import unnamed.PreferenceStore;
import unnamed.RemindFragment;
import unnamed.ResponseCallback;
import unnamed.TrafficMapFragment;
import unnamed.TransactionHistoryFragment;

/**
 * Views are looked up by hand in onCreate and setupMenuList; only navigationView is filled through
 * ButterKnife, and onCreate looks the same view up again into a local variable.
 */
public class MainActivity extends CommonActivity {

    private Toolbar toolbar;
    TextView toolbarTitle;
    ImageView imgHome;

    TextView txtCarName;
    TextView txtLicensePlate;
    ListView listCarMenu;
    Button btnSelectCar;
    private CarListAdapter carListAdapter;
    /**
     * Assigned by ButterKnife.bind in onCreate, which runs before any other view lookup.
     */
    @BindView(R.id.navigation_view)
    NavigationView navigationView;
    ExpandableMenuAdapter menuAdapter;
    DrawerLayout drawerLayout;
    ExpandableListView expandableListView;

    private LoadingDialog loadingDialog;
    /**
     * Built by buildMenuData; the index of each group is the first digit of the menu position
     * codes that onMenuItemSelected routes.
     */
    List<GroupExpanable> groupList;
    /**
     * Keyed by the GroupExpanable instances in groupList; the four groups without children all map
     * to the same empty list.
     */
    HashMap<GroupExpanable, List<String>> childMap;
    /**
     * Filled by loadCarList with the parsed cars plus one blank Car at the end, which
     * onCarItemSelected treats as the entry that opens CarListFragment.
     */
    private List<Car> carList;
    private String accountId;


    /**
     * Addresses of bonded adapters whose name contains OBD or VLINK, stored without colons so they
     * compare with device ids; "00:11:22:33:44:55" is kept as "001122334455".
     */
    private List<String> obdAddresses;
    /**
     * Only the "normal" key is read, in onCreate, to decide whether the screen stays on.
     */
    private Map<String, Boolean> settings;
    private List<Car> tempCarList;
    /**
     * Colon form of the matched adapter's address; null means no match yet. connectCar clears it,
     * obdReceiver sets it and waitForObdDevice reads it after the ten second wait.
     */
    private String deviceAddress;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Colon-free form of the connected adapter's address, set in onDeviceFound and passed to the
     * service under the key "carID".
     */
    private String obdMacAddress;
    /**
     * Gives both lists a value before any callback can read them; loadBondedObdDevices later
     * replaces obdAddresses with a fresh list.
     */
    public MainActivity() {
        obdAddresses = new ArrayList<>();
        tempCarList = new ArrayList<>();
    }

    /**
     * Reacts only to ACTION_FOUND broadcasts. It strips the colons from the found address and
     * compares it with the id of the device stored by connectCar, so a stored id "001122334455"
     * matches a found "00:11:22:33:44:55".
     */
    private final BroadcastReceiver obdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Device device = PreferenceStore.getDevice(getApplicationContext());
                // With no stored device, which is the case before connectCar has stored one, every
                // found device is ignored.
                if (device != null && device.getDeviceId().equals(btDevice.getAddress().replaceAll(":", "").trim())) {
                    // Must be set before connectObd, which builds the remote device from this
                    // address and passes it to the service.
                    deviceAddress = btDevice.getAddress();
                    loadingDialog.setDetailsLabel(getResources().getString(R.string.connectOBD));
                    connectObd();
                }
            }
        }
    };

    /**
     * Posts with zero delay on the handler of the calling thread, so drawer and menu setup run
     * after onCreate has returned and the layout is in place.
     */
    private void scheduleSetup() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupDrawer();
                setupMenuList();
            }
        }, 0);
    }

    /**
     * The toggle links the toolbar's navigation icon to the drawer; it needs the toolbar field,
     * which onCreate assigns before scheduleSetup posts this work.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Brings the toolbar icon in line with whether the drawer is currently open or closed.
        drawerToggle.syncState();
    }

    private void showHomePage() {
        toolbarTitle.setText(R.string.home);
        showFragment(new HomeFragment());
    }

    private void setupMenuList() {
        // buildMenuData must run before the adapter is created, because the adapter is given
        // groupList and childMap.
        expandableListView = findViewById(R.id.exp_able_lv);
        buildMenuData();
        menuAdapter = new ExpandableMenuAdapter(this, groupList, childMap);
        expandableListView.setAdapter(menuAdapter);

        // Groups whose expand flag is false (Home, Diagnose, Remind, Config) act as plain items:
        // their index goes straight to selectMenuPosition and returning true stops the list from
        // trying to expand them. Expandable groups return false, so the list expands them and no
        // page changes; tapping Diagnose gives selectMenuPosition(3) and so DiagnoseFragment.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (!groupList.get(groupPosition).getExpand()) {
                    drawerLayout.closeDrawers();
                    selectMenuPosition(groupPosition);
                    return true;
                } else {
                    return false;
                }
            }
        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Group 2, child 3 gives 23, which showCarSubPage maps to CarStatusFragment. The cases
            // in the sub-page switches must follow the child order built in buildMenuData.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child items are encoded as group * 10 + child
                selectMenuPosition(groupPosition * 10 + childPosition);
                drawerLayout.closeDrawers();
                // Returning false leaves the list's default child-click handling in place after
                // the page has been queued.
                return false;
            }
        });
    }

    /**
     * Uses the shared confirm layout; the dialog cannot be cancelled, so only the two buttons
     * close it.
     */
    private void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        final TextView textConfirm = dialog.findViewById(R.id.textConfirm);
        textConfirm.setText(getResources().getString(R.string.confirmLogout));

        final Button btnConfirmNo = dialog.findViewById(R.id.btnConfirmNo);
        btnConfirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button btnConfirmYes = dialog.findViewById(R.id.btnConfirmYes);
        btnConfirmYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before logout starts LoginActivity.
                dialog.dismiss();
                logout();
            }
        });
        dialog.show();
    }

    /**
     * The socket is the static one held by RunHandleDevice; setting stopAll only when it was
     * connected and closed here. An IOException from close is printed and logout still goes on,
     * clearing the stored preferences and opening LoginActivity with CLEAR_TOP.
     */
    private void logout() {
        try {
            if (RunHandleDevice.socket != null) {
                if (RunHandleDevice.socket.isConnected()) {
                    RunHandleDevice.socket.close();
                    RunHandleDevice.stopAll = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PreferenceStore.clearAll(getApplicationContext());
        startActivity(intent);
    }

    /**
     * The order of groupList fixes group indexes 0 to 6, and the order of each child list fixes
     * the second digit of the code. Account is group 5 and Logout is its fifth child (index 4), so
     * tapping it yields 54, which showAccountSubPage turns into the logout dialog.
     */
    private void buildMenuData() {
        groupList = new ArrayList<>();
        childMap = new HashMap<>();

        groupList.add(new GroupExpanable(getResources().getString(R.string.home), false));
        groupList.add(new GroupExpanable(getResources().getString(R.string.searchInfo), true));
        groupList.add(new GroupExpanable(getResources().getString(R.string.yourCar), true));
        groupList.add(new GroupExpanable(getResources().getString(R.string.diagnose), false));
        groupList.add(new GroupExpanable(getResources().getString(R.string.remind), false));
        groupList.add(new GroupExpanable(getResources().getString(R.string.account), true));
        groupList.add(new GroupExpanable(getResources().getString(R.string.config), false));

        // Although declared first, this list belongs to group 2 (yourCar); searchItems belongs to
        // group 1.
        List<String> carItems = new ArrayList<>();
        carItems.add(getResources().getString(R.string.location));
        carItems.add(getResources().getString(R.string.liveTrachking));
        carItems.add(getResources().getString(R.string.device));
        carItems.add(getResources().getString(R.string.carInfo));

        List<String> searchItems = new ArrayList<>();
        searchItems.add(getResources().getString(R.string.pointOfInterest));
        searchItems.add(getResources().getString(R.string.trafficLeft));

        List<String> accountItems = new ArrayList<>();
        accountItems.add(getResources().getString(R.string.accountInfo));
        accountItems.add(getResources().getString(R.string.buyLicenseAccount));
        accountItems.add(getResources().getString(R.string.payHistory));
        accountItems.add(getResources().getString(R.string.feedback));
        accountItems.add(getResources().getString(R.string.btnLogout));

        // One empty list is shared by groups 0, 3, 4 and 6.
        List<String> dataEmpty = new ArrayList<>();
        dataEmpty.clear();

        childMap.put(groupList.get(0), dataEmpty);
        childMap.put(groupList.get(1), searchItems);
        childMap.put(groupList.get(2), carItems);
        childMap.put(groupList.get(3), dataEmpty);
        childMap.put(groupList.get(4), dataEmpty);
        childMap.put(groupList.get(5), accountItems);
        childMap.put(groupList.get(6), dataEmpty);
    }

    /**
     * Starts the car-to-adapter link. It sets the start flag to "0" and clears deviceAddress so a
     * match from an earlier attempt cannot count, closes any connected service socket, then shows
     * a non-cancellable loading dialog that the later steps either update or dismiss.
     */
    private void connectCar(Integer carId) {
        PreferenceStore.setStartService(getApplicationContext(), "0");
        deviceAddress = null;
        try {
            if (RunHandleDevice.socket != null) {
                if (RunHandleDevice.socket.isConnected()) {
                    RunHandleDevice.socket.close();
                    RunHandleDevice.stopAll = true;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        loadingDialog = LoadingDialog.create(MainActivity.this)
            .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false)
            .setLabel(getResources().getString(R.string.connectCar)).setDetailsLabel(getResources().getString(R.string.loading));

        loadingDialog.show();

        HashMap<String, Object> listParam = new HashMap<>(0);
        // The account id travels under the key "userId" in this request, while the car requests
        // use "accountId".
        listParam.put("userId", accountId);
        listParam.put("carId", carId);

        DeviceApi.getDevices(getApplicationContext(), listParam, null, new ResponseCallback() {
            @Override public void onSuccess(ApiResponse response) {
                // An empty parsed list, or a null JSON body, only dismisses the dialog; nothing is
                // stored and no discovery starts.
                if (response.getJsonObject() != null && !Parse.getInstance().deviceList(response).isEmpty()) {
                    List<Device> devices = Parse.getInstance().deviceList(response);
                    if (devices.size() > 0) {
                        // Only the first device of the car is used and stored; obdReceiver and
                        // waitForObdDevice later read it back through PreferenceStore.getDevice.
                        Device device = devices.get(0);
                        PreferenceStore.setDevice(getApplicationContext(), device);
                        loadBondedObdDevices();
                        Boolean check = false;
                        // The loop has no break; the flag only records whether any bonded address
                        // equals the device id, so duplicate addresses make no difference.
                        for (String address : obdAddresses) {
                            if (address.equals(device.getDeviceId())) {
                                check = true;
                            }
                        }

                        // If the device is bonded, the dialog stays open for the discovery step;
                        // if not, it is closed and the home page's status is set to OFF.
                        if (check) {
                            startObdDiscovery();
                        } else {
                            loadingDialog.dismiss();
                            showObdNotConnected();
                        }
                    }
                } else {
                    loadingDialog.dismiss();
                }
            }
            @Override public void onFailure(ApiResponse response) {
                // A failed request shows a toast and closes the dialog, leaving the start flag at
                // "0" as set above.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.notconnectObdCar), Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * A null fragment is skipped; otherwise the fragment is handed to FragmentHelper.addFragment
     * with the support fragment manager.
     */
    private void showFragment(BaseFragment fragment) {
        if (fragment != null) {
            FragmentHelper.addFragment(getSupportFragmentManager(), fragment);
        }
    }

    /**
     * Two switches split the code. Values 0 to 6 match the first switch, and their value divided
     * by 10 is 0, which the second switch ignores. Child codes miss the first switch and are
     * routed by their tens digit: for 52, 52 / 10 = 5 leads to showAccountSubPage(52) and
     * TransactionHistoryFragment. Cases 1, 2 and 5 only set a title, because their groups expand
     * instead of calling selectMenuPosition.
     */
    private void onMenuItemSelected(Integer position) {

        hideKeyboard();
        switch (position) {
            case 0:
                toolbarTitle.setText(R.string.home);
                showFragment(new HomeFragment());
                break;
            case 1:
                toolbarTitle.setText(R.string.searchInfo);
                break;
            case 2:
                toolbarTitle.setText(R.string.yourCar);
                break;
            case 3:
                toolbarTitle.setText(R.string.diagnose);
                showFragment(new DiagnoseFragment());
                break;
            case 4:
                toolbarTitle.setText(R.string.remind);
                showFragment(new RemindFragment());
                break;
            case 5:
                toolbarTitle.setText(R.string.account);
                break;
            case 6:
                toolbarTitle.setText(R.string.config);
                showFragment(new ConfigFragment());
                break;
        }

        switch (position / 10) {
            case 1:
                showSearchSubPage(position);
                break;
            case 2:
                showCarSubPage(position);
                break;
            case 5:
                showAccountSubPage(position);
                break;
        }
    }

    /**
     * Asks for the account's cars filtered by carId, stores the first parsed car and writes its
     * manufacturer and model name plus its plate into the drawer header. A failed request blanks
     * both header fields.
     */
    private void loadCarDetails(int carId) {
        HashMap<String, Object> listParam = new HashMap<>(0);
        listParam.put("accountId", accountId);
        listParam.put("carId", carId);

        CarApi.getCarList(getApplicationContext(), listParam, null, new ResponseCallback() {
            @Override public void onSuccess(ApiResponse response) {
                if (response.getJsonObject() != null) {
                    Car car = Parse.getInstance().carList(response).get(0);
                    PreferenceStore.setCar(getApplicationContext(), car);
                    txtCarName.setText(car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName());
                    txtLicensePlate.setText(car.getLicensePlate());
                }
            }
            @Override public void onFailure(ApiResponse response) {
                clearCarInfo();
            }
        });
    }

    /**
     * The last row is the blank Car that loadCarList appends. With three real cars the list holds
     * four, so position 3 gives 4 == 3 + 1 and opens CarListFragment. Any other row stores that
     * car, fills the header and runs connectCar.
     */
    private void onCarItemSelected(int position) {
        hideCarMenu();
        drawerLayout.closeDrawers();
        if (carList.size() == position + 1) {
            toolbarTitle.setText(R.string.car);
            showFragment(new CarListFragment());
        } else {
            Car car = carList.get(position);
            txtCarName.setText(car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName());
            txtLicensePlate.setText(car.getLicensePlate());
            toolbarTitle.setText(R.string.home);
            PreferenceStore.setCar(getApplicationContext(), car);
            connectCar(car.getId());
        }
    }

    /**
     * Every menu selection, whether from a group or a child, takes this path through runMenuTask.
     */
    private void selectMenuPosition(int position) {
        runMenuTask(position);
    }

    private void runMenuTask(int position) {
        // The position goes through DelayedTask with 600 and comes back in onResult before any
        // page changes.
        DelayedTask delayedTask = new DelayedTask(600);
        delayedTask.execute(position);
        delayedTask.setListener(new DelayedTask.OnResultListener() {
            @Override
            public void onResult(Integer result) {
                onMenuItemSelected(result);
            }
        });
    }

    /**
     * Codes 20 to 23 follow carItems: location, live tracking, device, car info. The first three
     * keep the yourCar title, while car info uses the car title.
     */
    private void showCarSubPage(int position) {
        hideKeyboard();
        switch (position) {
            case 20:
                toolbarTitle.setText(R.string.yourCar);
                showFragment(new LastLocationFragment());
                break;
            case 21:
                toolbarTitle.setText(R.string.yourCar);
                showFragment(new LocationMapFragment());
                break;
            case 22:
                toolbarTitle.setText(R.string.yourCar);
                showFragment(new DeviceListFragment());
                break;
            case 23:
                toolbarTitle.setText(R.string.car);
                showFragment(new CarStatusFragment());
                break;

        }
    }

    /**
     * Codes 10 and 11 follow searchItems; the traffic page receives a Bundle with "type" set to 1.
     */
    private void showSearchSubPage(int position) {
        hideKeyboard();
        switch (position) {
            case 10:
                toolbarTitle.setText(R.string.searchInfo);
                showFragment(new NearbyPlacesFragment());
                break;
            case 11:
                toolbarTitle.setText(R.string.trafficLeft);
                Bundle bundle2 = new Bundle();
                TrafficMapFragment trafficMapFragment = new TrafficMapFragment();
                bundle2.putInt("type", 1);
                trafficMapFragment.setArguments(bundle2);
                showFragment(trafficMapFragment);
                break;
        }
    }

    /**
     * Codes 50 to 54 follow accountItems; 54 opens the logout confirmation and leaves the title
     * unchanged.
     */
    private void showAccountSubPage(int position) {
        hideKeyboard();
        switch (position) {
            case 50:
                toolbarTitle.setText(R.string.account);
                showFragment(new AccountFragment());
                break;
            case 51:
                toolbarTitle.setText(R.string.buyLicenseAccount);
                showFragment(new PackageFragment());
                break;
            case 52:
                toolbarTitle.setText(R.string.transactionHistory);
                showFragment(new TransactionHistoryFragment());
                break;
            case 53:
                toolbarTitle.setText(R.string.feedback);
                showFragment(new FeedbackFragment());
                break;
            case 54:
                showLogoutDialog();
                break;
        }
    }

    /**
     * When no view has focus, a new View is created so the call still has a view to take a window
     * token from.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //hides the keyboard if it is shown
        View view = MainActivity.this.getCurrentFocus();
        if (view == null) {
            view = new View(MainActivity.this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Used by selectCar() when no car is stored. The loop calls setCar only while getCar returns
     * null, so it stores the first car of the list. connectCar then runs with the stored car's id
     * and builds its own loading dialog after this one is dismissed.
     */
    private void loadCarsAndConnect() {
        loadingDialog.setLabel(getResources().getString(R.string.loadCar));
        loadingDialog.show();

        HashMap<String, Object> listParam = new HashMap<>(0);
        listParam.put("accountId", accountId);

        // loadingDialog must already exist; onCreate creates it before selectCar() can reach this
        // method.
        CarApi.getCarList(this, listParam, null, new ResponseCallback() {
            @Override public void onSuccess(ApiResponse response) {
                JSONObject object = response.getJsonObject();
                loadingDialog.dismiss();
                if (object != null && !Parse.getInstance().carList(response).isEmpty()) {
                    for (Car car : Parse.getInstance().carList(response)) {
                        if (PreferenceStore.getCar(getApplicationContext()) == null) {
                            PreferenceStore.setCar(getApplicationContext(), car);
                        }
                    }
                    Car car = PreferenceStore.getCar(getApplicationContext());
                    connectCar(car.getId());
                } else {
                    // With no cars, nothing is stored and no connection is tried; only a toast is
                    // shown.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noCar), Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(ApiResponse response) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.loadCarErr), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Runs only after connectCar found the device among bonded adapters. It keeps the loading
     * dialog open, starts discovery so obdReceiver can see ACTION_FOUND broadcasts, and starts the
     * ten second wait.
     */
    private void startObdDiscovery() {
        loadingDialog.setDetailsLabel(getResources().getString(R.string.searchOBD));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // onResume has registered the receiver already; it is registered afresh here, so each found
        // device is handled once.
        unregisterReceiver(obdReceiver);
        registerReceiver(obdReceiver, filter);
        waitForObdDevice();
    }

    /**
     * The result is judged only after 10000 ms, even when obdReceiver matched earlier. With no
     * match, the flag stays "0" and the user is offered a retry. With a match, connection is
     * marked true, the header is refreshed from the stored device's car id and the selection is
     * completed.
     */
    private void waitForObdDevice() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
                if (deviceAddress == null) {
                    PreferenceStore.setStartService(getApplicationContext(), "0");
                    showRetryConnectDialog();
                } else {
                    Device device = PreferenceStore.getDevice(getApplicationContext());
                    PreferenceStore.setConnectBluetooth(getApplicationContext(), true);
                    if (device != null) {
                        loadCarDetails(device.getCarId());
                    }
                    onCarSelectedDone();
                }

            }
        }, 10000);
    }

    /**
     * The car is read when the dialog is built, so Yes reconnects to that car's id. No closes the
     * dialog and leaves the start flag at "0".
     */
    private void showRetryConnectDialog() {
        final Car car = PreferenceStore.getCar(getApplicationContext());
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        final TextView textConfirm = dialog.findViewById(R.id.textConfirm);
        textConfirm.setText(getResources().getString(R.string.dontSearchOBD) + ". " + getResources().getString(R.string.reTry) + "?");

        final Button btnConfirmNo = dialog.findViewById(R.id.btnConfirmNo);
        btnConfirmNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button btnConfirmYes = dialog.findViewById(R.id.btnConfirmYes);
        btnConfirmYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                connectCar(car.getId());
            }
        });
        dialog.show();

    }

    /**
     * Reached only after a match, from waitForObdDevice; it sets the start flag and shows the home
     * page.
     */
    private void onCarSelectedDone() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.selectedCar), Toast.LENGTH_SHORT).show();
        saveLoginDate();
        showHomePage();
    }

    /**
     * Sets the start flag to "1", which makes selectCar() do nothing. The date is compared as a
     * yyyy-MM-dd string, so only the first call on a new calendar day sets push content to true
     * and stores the new date; later calls that day change only the flag.
     */
    private void saveLoginDate() {
        PreferenceStore.setStartService(getApplicationContext(), "1");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateandTime = simpleDateFormat.format(new Date());
        if (!currentDateandTime.equals(PreferenceStore.getDate(getApplicationContext()))) {
            PreferenceStore.setPushContent(getApplicationContext(), true);
            PreferenceStore.setDate(getApplicationContext(), currentDateandTime);
        }
    }

    private void clearCarInfo() {
        txtCarName.setText("");
        txtLicensePlate.setText("");
    }

    /**
     * Acts only when the start flag is "0", which onCreate sets for the crashApp extra and which
     * onDestroy and failed attempts also set. A stored car stops the RunHandleDevice service and
     * reconnects to that car; otherwise the account's cars are loaded first.
     */
    private void selectCar() {
        if (PreferenceStore.getStartService(getApplicationContext()).equals("0")) {
            if (PreferenceStore.getCar(getApplicationContext()) != null) {
                Car car = PreferenceStore.getCar(getApplicationContext());
                stopService(new Intent(getApplicationContext(), RunHandleDevice.class));
                connectCar(car.getId());
            } else {
                loadCarsAndConnect();
            }
        }
    }

    /**
     * Called by obdReceiver after deviceAddress is set. It assigns bluetoothAdapter, which
     * onDeviceFound needs for cancelDiscovery, and records the colon-free address before the
     * worker thread reads obdMacAddress.
     */
    private void connectObd() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.startDiscovery();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        onDeviceFound(device);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                // This wait blocks the worker thread, not the UI thread, until isNetworkConnected
                // returns true; each pass posts another toast to the UI thread.
                while (!isNetworkConnected()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Network unavaliable", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
                // The service receives the colon-free address as "carID" and the colon form as
                // "address".
                Bundle bd = new Bundle();
                bd.putString("carID", obdMacAddress);
                bd.putString("address", deviceAddress);
                // A failure to start the service is printed and not reported to the user.
                try {
                    Intent mIntent = new Intent(getApplicationContext(), RunHandleDevice.class);
                    mIntent.putExtras(bd);
                    startService(mIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Rebuilds obdAddresses from scratch on each call. Names are upper-cased, so "vLink" also
     * matches; a device with no name counts as an empty name and is skipped. Discovery is
     * cancelled before returning, so startObdDiscovery later starts it afresh.
     */
    private void loadBondedObdDevices() {
        obdAddresses = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothAdapter.startDiscovery();
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName() == null ? "" : device.getName().toUpperCase();
                if (name.contains("OBD") || name.contains("VLINK")) {
                    obdAddresses.add(device.getAddress().replaceAll(":", "").trim());
                }

            }
        }

        mBluetoothAdapter.cancelDiscovery();
    }

    private void showObdNotConnected() {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.needConnectBT), Toast.LENGTH_SHORT).show();
        // The page currently in the content_main container, cast to BaseFragment.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Only the home page has the views statusConnect and totalKM.
        if (fragment instanceof HomeFragment) {
            TextView txtStatusConnect = fragment.getView().findViewById(R.id.statusConnect);
            txtStatusConnect.setText("OFF");
            TextView totalKM = fragment.getView().findViewById(R.id.totalKM);
            totalKM.setText("--");
        }
    }

    /**
     * The "hide" tag is what selectCar(View) reads to decide that the next click opens the list.
     * The icon is only swapped on Jelly Bean and later, where View.setBackground exists.
     */
    private void hideCarMenu() {
        listCarMenu.setVisibility(View.GONE);
        btnSelectCar.setTag("hide");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btnSelectCar.setBackground(getResources().getDrawable(R.drawable.show));
        }
    }

    /**
     * Creates a fresh dialog without a label. On success, the list is the parsed cars plus one
     * blank Car. A null JSON body also drops the device link and leaves a list that holds only the
     * blank Car, whose row opens CarListFragment. The dialog closes 200 ms after either outcome.
     */
    private void loadCarList() {
        loadingDialog = LoadingDialog.create(this)
            .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        loadingDialog.show();

        HashMap<String, Object> listParam = new HashMap<>(0);
        listParam.put("accountId", accountId);

        CarApi.getCarList(this, listParam, null, new ResponseCallback() {
            @Override public void onSuccess(ApiResponse response) {
                Car createCar = new Car();
                tempCarList = new ArrayList<>();
                if (response.getJsonObject() != null) {
                    carList = Parse.getInstance().carList(response);
                    carList.add(createCar);
                    carListAdapter = new CarListAdapter(MainActivity.this, carList);
                    listCarMenu.setAdapter(carListAdapter);
                } else {
                    // Clears the header and releases the service socket, because the account has
                    // no cars to keep it for.
                    disconnectObd();
                    carList = new ArrayList<>();
                    carList.add(createCar);
                    carListAdapter = new CarListAdapter(MainActivity.this, carList);
                    listCarMenu.setAdapter(carListAdapter);
                }
                hideLoadingDelayed();
            }
            @Override public void onFailure(ApiResponse response) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.notLoadCar), Toast.LENGTH_SHORT).show();
                hideLoadingDelayed();
            }
        });
    }

    /**
     * The header is cleared on the calling thread, while the flag update and the socket close run
     * on a worker thread so a slow close does not hold up the UI.
     */
    private void disconnectObd() {
        txtCarName.setText("");
        txtLicensePlate.setText("");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.setStartService(getApplicationContext(), "0");
                try {
                    if (RunHandleDevice.socket != null) {
                        if (RunHandleDevice.socket.isConnected()) {
                            RunHandleDevice.socket.close();
                            RunHandleDevice.stopAll = true;
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Dismisses whichever dialog loadingDialog refers to when the 200 ms have passed.
     */
    private void hideLoadingDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 200);
    }

    /**
     * Needs bluetoothAdapter to be assigned first, as connectObd does; it stores the address
     * without colons and stops discovery once the adapter is in hand.
     */
    public void onDeviceFound(BluetoothDevice device) {
        obdMacAddress = device.getAddress().replaceAll(":", "").trim();
        bluetoothAdapter.cancelDiscovery();
        Log.d("", "OUTPUT succes");
    }

    /**
     * The order of steps matters: the crashApp reset and loadingDialog must come before
     * selectCar(), and toolbarTitle must be assigned before the license and device branches set
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initLocaleAndCrashHandler();

        if (getIntent() != null) {
            // After a crash restart the start flag is set to "0", so selectCar() below reconnects
            // instead of skipping.
            if (getIntent().getBooleanExtra("crashApp", false)) {
                PreferenceStore.setStartService(getApplicationContext(), "0");
            }
        }

        // The keep-screen-on flag follows the "normal" entry of the stored sleep-mode settings.
        settings = PreferenceStore.getSleepMode(getApplicationContext());
        loadingDialog = LoadingDialog.create(this)
            .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE).setCancellable(false);
        if (settings.get("normal")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // This id is the account parameter of every car and device request in this activity.
        accountId = PreferenceStore.getUserId(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
            toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            imgHome = toolbar.findViewById(R.id.imgHome);
            // The home icon removes all fragments through FragmentHelper before adding a new
            // HomeFragment.
            imgHome.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    FragmentHelper.removeAllFragments(getSupportFragmentManager());
                    hideKeyboard();
                    toolbarTitle.setText(R.string.home);
                    showFragment(new HomeFragment());
                }
            });
        }

        NavigationView nav = findViewById(R.id.navigation_view);

        // Header view 0 of the drawer holds the car name, the licence plate and the button that
        // toggles the car list.
        View view = nav.getHeaderView(0);
        txtCarName = view.findViewById(R.id.txt_car_name);
        txtLicensePlate = view.findViewById(R.id.txt_license_plate);
        btnSelectCar = view.findViewById(R.id.btnSelectCar);

        setSupportActionBar(toolbar);
        scheduleSetup();

        listCarMenu = findViewById(R.id.listCarMenu);
        listCarMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCarItemSelected(position);
            }
        });
        // When a car is already stored, its details are fetched again to fill the header.
        if (PreferenceStore.getCar(getApplicationContext()) != null) {
            loadCarDetails(PreferenceStore.getCar(getApplicationContext()).getId());
        }

        // The intent extras choose the first page: "license" takes precedence over "device", and
        // only when neither is set does the activity try to connect a car and show home.
        boolean checkLicense = getIntent().getBooleanExtra("license", false);
        boolean checkDevice = getIntent().getBooleanExtra("device", false);
        if (checkLicense) {
            toolbarTitle.setText(R.string.buyLicense);
            Bundle bundle1 = new Bundle();
            bundle1.putBoolean("firstUse", true);
            PackageFragment packageFragment = new PackageFragment();
            packageFragment.setArguments(bundle1);
            showFragment(packageFragment);
        } else if (checkDevice) {
            toolbarTitle.setText(R.string.connectDevice);
            showFragment(new CheckDeviceFragment());
        } else {
            selectCar();
            showHomePage();
        }
    }

    /**
     * The receiver field is final and always set, so the check always passes. The start flag is
     * reset to "0" and the stored user, device, car and connection flags are cleared.
     */
    @Override
    protected void onDestroy() {
        if (obdReceiver != null) {
            unregisterReceiver(obdReceiver);
        }
        PreferenceStore.setStartService(getApplicationContext(), "0");
        PreferenceStore.setUser(getApplicationContext(), null);
        PreferenceStore.setDevice(getApplicationContext(), null);
        PreferenceStore.setCar(getApplicationContext(), null);
        PreferenceStore.setConnectBluetooth(getApplicationContext(), false);
        PreferenceStore.setConnectDevice(getApplicationContext(), false);
        PreferenceStore.setConnectBluetooth(getApplicationContext(), false);
        super.onDestroy();
    }

    /**
     * The receiver is registered for ACTION_FOUND on each resume; startObdDiscovery unregisters it
     * before registering again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(obdReceiver, filter);
    }

    /**
     * Toggles the drawer's car list by the view's tag: "hide" loads the cars, shows the list and
     * switches the tag to "show"; any other tag hides the list again.
     */
    public void selectCar(View view) {
        if (view.getTag().toString().equals("hide")) {
            loadCarList();
            listCarMenu.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                btnSelectCar.setBackground(getResources().getDrawable(R.drawable.hide));
            }
            view.setTag("show");
        } else {
            hideCarMenu();
            view.setTag("hide");
        }
    }
}

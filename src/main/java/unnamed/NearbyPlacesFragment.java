/*
 * Shows a grid of nearby-place categories that the user can reorder, and opens a map screen for
 * the chosen category. setupGrid takes the key order from PreferenceStore or from a built-in list
 * of fifteen keys, pairs each key with an icon and a localized label, and hands them to the
 * adapter. A tap turns the item's key into an integer type, passed to TrafficMapFragment under
 * "type"; two keys show a coming-soon dialog instead. A long press starts the grid's edit mode,
 * and the back key either ends edit mode or returns home.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.custom.DynamicGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class NearbyPlacesFragment extends BaseFragment {

    protected View rootView;

    /**
     * Found in findViews; setupGrid and setListeners both use it, so findViews must run first.
     */
    private DynamicGridView gridView;

    /**
     * Holds the dialog most recently shown; its OK listener dismisses it through this field.
     */
    private Dialog dialog;

    /**
     * Built in setupGrid and read in onCategorySelected for the toolbar title, so setupGrid must
     * fill it before any tap.
     */
    private HashMap<String, String> labels;

    private void setListeners() {
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {

            }

            @Override
            public void onDragStarted(int position) {

            }
        });

        // Returning true consumes the long press, so the item click listener does not also fire
        // for it.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                gridView.startEditMode(position);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item's toString is taken as the key and matched in onCategorySelected.
                onCategorySelected(adapterView.getAdapter().getItem(position).toString());
            }
        });
    }

    /**
     * For example, "coffe" calls this with 4 and its label, so TrafficMapFragment gets a bundle
     * with type 4 and the toolbar shows that label.
     */
    private void openCategory(int type, String title) {
        Bundle data = new Bundle();
        data.putInt("type", type);
        openFragment(new TrafficMapFragment(), title, data);
    }

    /**
     * Sets the host activity's toolbar title before adding the fragment; arguments are set only
     * for a non-null bundle.
     */
    private void openFragment(BaseFragment fragment, String title, Bundle data) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView texttitle = toolbar.findViewById(R.id.toolbar_title);
        texttitle.setText(title);
        if (data != null) {
            fragment.setArguments(data);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }

    /**
     * The checks are separate ifs, but a key can equal only one literal, so at most one branch
     * runs, and a key outside the list does nothing. The type numbers do not follow the default
     * grid order: "restaurant" gives 5 and "coffe" 4, "packing" 13 and "atm" 12.
     */
    private void onCategorySelected(String key) {
        if (key.equals("trafficLeft")) {
            openCategory(1, labels.get(key));
        }

        if (key.equals("fuelStoreLeft")) {
            openCategory(2, labels.get(key));
        }

        if (key.equals("motel")) {
            openCategory(3, labels.get(key));
        }

        if (key.equals("restaurant")) {
            openCategory(5, labels.get(key));
        }

        if (key.equals("coffe")) {
            openCategory(4, labels.get(key));
        }

        if (key.equals("airport")) {
            openCategory(6, labels.get(key));
        }

        if (key.equals("superMarket")) {
            openCategory(8, labels.get(key));
        }

        if (key.equals("pharmacy")) {
            openCategory(9, labels.get(key));
        }

        if (key.equals("school")) {
            openCategory(10, labels.get(key));
        }

        if (key.equals("hospital")) {
            openCategory(11, labels.get(key));
        }

        if (key.equals("packing")) {
            openCategory(13, labels.get(key));
        }

        if (key.equals("atm")) {
            openCategory(12, labels.get(key));
        }

        if (key.equals("store")) {
            openCategory(7, labels.get(key));
        }

        // These two keys open no map and only show the coming-soon dialog.
        if (key.equals("duongCam")) {
            showComingSoonDialog();
        }

        if (key.equals("tacDuong")) {
            showComingSoonDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it.
     */
    private void showComingSoonDialog() {
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);

        TextView textAlert = dialog.findViewById(R.id.textConfirm);
        textAlert.setText(getResources().getString(R.string.msgLocationSoon));

        Button btnOK = dialog.findViewById(R.id.btnConfirmOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void findViews() {
        gridView = rootView.findViewById(R.id.dynamicGrid);
    }

    private void setupGrid() {
        // A stored order, when present, replaces the default list completely; getLocationPosition
        // is called twice, once to test and once to read.
        ArrayList<String> keys = null;
        if (PreferenceStore.getLocationPosition(getContext()) != null) {
            keys = PreferenceStore.getLocationPosition(getContext());
        } else {
            // Default order of the fifteen keys, used when nothing is stored.
            keys = new ArrayList<String>();
            keys.add("trafficLeft");
            keys.add("fuelStoreLeft");
            keys.add("motel");
            keys.add("restaurant");
            keys.add("coffe");
            keys.add("airport");
            keys.add("superMarket");
            keys.add("pharmacy");
            keys.add("school");
            keys.add("hospital");
            keys.add("packing");
            keys.add("atm");
            keys.add("store");
            keys.add("duongCam");
            keys.add("tacDuong");
        }

        // Icons and labels are keyed by the same fifteen keys; a key missing from these maps gets
        // null from get.
        HashMap<String, Integer> resources = new HashMap<String, Integer>();
        resources.put("trafficLeft", R.mipmap.icon_menu_location_traffic);
        resources.put("fuelStoreLeft", R.mipmap.icon_menu_location_fuel);
        resources.put("motel", R.mipmap.icon_menu_location_hotel);
        resources.put("restaurant", R.mipmap.icon_menu_location_restaurant);
        resources.put("coffe", R.mipmap.icon_menu_location_cofe);
        resources.put("airport", R.mipmap.icon_menu_location_airport);
        resources.put("superMarket", R.mipmap.icon_menu_location_shopping);
        resources.put("pharmacy", R.mipmap.icon_menu_location_pharmacy);
        resources.put("school", R.mipmap.icon_menu_location_school);
        resources.put("hospital", R.mipmap.icon_menu_location_hospital);
        resources.put("packing", R.mipmap.icon_menu_location_packing);
        resources.put("atm", R.mipmap.icon_menu_location_atm);
        resources.put("store", R.mipmap.icon_menu_location_store);
        resources.put("duongCam", R.mipmap.icon_menu_location_duong_cam);
        resources.put("tacDuong", R.mipmap.icon_menu_location_tac_duong);

        // Kept in a field, unlike resources, because onCategorySelected needs the labels after
        // setup.
        labels = new HashMap<String, String>();
        labels.put("trafficLeft", getResources().getString(R.string.trafficLeft));
        labels.put("fuelStoreLeft", getResources().getString(R.string.fuelStoreLeft));
        labels.put("motel", getResources().getString(R.string.motel));
        labels.put("restaurant", getResources().getString(R.string.restaurant));
        labels.put("coffe", getResources().getString(R.string.coffe));
        labels.put("airport", getResources().getString(R.string.airport));
        labels.put("superMarket", getResources().getString(R.string.superMarket));
        labels.put("pharmacy", getResources().getString(R.string.pharmacy));
        labels.put("school", getResources().getString(R.string.school));
        labels.put("hospital", getResources().getString(R.string.hospital));
        labels.put("packing", getResources().getString(R.string.packing));
        labels.put("atm", getResources().getString(R.string.atm));
        labels.put("store", getResources().getString(R.string.store));
        labels.put("duongCam", getResources().getString(R.string.duongCam));
        labels.put("tacDuong", getResources().getString(R.string.tacDuong));


        MenuAdapter adapter = new MenuAdapter(getContext(), keys, resources, 3, labels);
        gridView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews must run before the other two calls because both use gridView.
        rootView = inflater.inflate(R.layout.fragment_info_traffic, container, false);
        findViews();
        setupGrid();
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus lets the root view's key listener receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release acts: in edit mode it ends editing, otherwise it opens
                // HomeFragment with the home title.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (gridView.isEditMode()) {
                        gridView.stopEditMode();
                    } else {
                        openFragment(new HomeFragment(), getResources().getString(R.string.home), null);
                    }
                }
                // Both the press and the release of the back key are reported as handled, so the
                // default back action never runs while this view has focus.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }
}

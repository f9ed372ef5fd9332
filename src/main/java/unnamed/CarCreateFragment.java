/*
 * Lets the user register a car by picking a manufacturer, model and body type from three chained
 * spinners and typing a licence plate and year, then sends the car to the server. loadManufactures
 * fills the first spinner and installs the selection listeners. Each choice then clears the
 * spinners below it and fetches the next list using the ids chosen so far. Display names are
 * turned back into ids through three name-to-id maps, where each placeholder row maps to 0.
 * registerCar checks the form, creates the car, saves it in preferences, updates the navigation
 * header, posts four default reminders and opens MainActivity.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.activity.MainActivity;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.CarBodyType;
import com.lanvelix.iot.ccs.core.model.CarModel;
import com.lanvelix.iot.ccs.core.model.Manufacture;
import com.lanvelix.iot.ccs.core.model.Parse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CarCreateFragment extends BaseFragment {
    /**
     * The plate and year are sent exactly as typed; only emptiness is checked before submission.
     */
    EditText plateInput;
    EditText yearInput;
    Button registerButton;
    protected View rootView;
    private Spinner manufactureSpinner;
    private Spinner modelSpinner;
    private Spinner bodyTypeSpinner;
    /**
     * These hold the lists parsed from the latest lookups, while registerCar works only from the
     * spinner text and the id maps.
     */
    private List<Manufacture> manufactures ;
    private List<CarModel> carModels;
    private List<CarBodyType> carBodyTypes;
    /**
     * One dialog reference is shared by every request. Each new request overwrites it, and each
     * callback dismisses whatever dialog the field holds when that callback runs.
     */
    private LoadingDialog loadingDialog;
    private JsonParser jsonParser;
    /**
     * Read from PreferenceStore in onCreateView, then sent with every lookup request and in the
     * create body.
     */
    private String userId;
    /**
     * selectedManufactureId is kept so the model listener can send the chosen manufacturer with
     * the body type request. Both are null until the first selection.
     */
    private Long selectedManufactureId, selectedModelId;
    /**
     * Stays null unless the fragment arguments carry a deviceId. It goes into the request
     * parameters of the create call, not into the body.
     */
    private String deviceId = null;
    /**
     * These maps turn a spinner's displayed name back into its server id. Each placeholder string
     * maps to 0, which registerCar treats as nothing chosen. If two items share a name, the later
     * id wins. Entries from earlier loads are never removed.
     */
    private HashMap<String, Long> manufactureIds = new HashMap<>();
    private HashMap<String, Long> modelIds = new HashMap<>();
    private HashMap<String, Long> bodyTypeIds = new HashMap<>();

    // Creates the default reminders for a newly registered car.
    private void addDefaultReminders(Car car) {
        // Reminders of type 1 take this timestamp as their value, formatted with the device's
        // default locale and time zone.
        String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        // The same map serves all four reminders. The shared keys are set once, and only name,
        // type and value change between calls.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", PreferenceStore.getUserId(getContext()));
        params.put("description", "");
        params.put("status", 0);
        params.put("carId", car.getId());

        params.put("name", "remindInsurance");
        params.put("type", 1);
        params.put("value", date);
        // addReminder copies the map into a JSONObject before it returns, so the puts that follow
        // do not change a reminder already queued.
        addReminder(params);

        params.put("name", "remindOil");
        params.put("type", 2);
        // Type 2 reminders carry a number written as text instead of a date.
        params.put("value", "3000");
        addReminder(params);

        params.put("name", "remindMaintenance");
        params.put("type", 2);
        params.put("value", "10000");
        addReminder(params);

        params.put("name", "remindRenew");
        params.put("type", 1);
        params.put("value", date);
        addReminder(params);
    }

    /**
     * Builds the body on the calling thread, then sends it from a new thread and ignores both
     * outcomes. The four calls run independently, so the server may receive them in any order.
     */
    private void addReminder(HashMap<String, Object> params) {
        final JSONObject body = new JSONObject(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemindApi.createRemind(CarCreateFragment.this.getContext(), null, body, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) { }

                    @Override
                    public void onFailure(ApiResponse response) { }
                });
            }
        }).start();
    }

    /**
     * Shows a non-cancellable dialog while the manufacturer list loads. The cascade listeners are
     * installed as soon as the request starts, without waiting for its reply.
     */
    private void loadManufactures() {
        loadingDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setLabel(getResources().getString(R.string.loadManufacture));
        loadingDialog.show();
        ManufactureRequest.getManufactures(userId, getContext(), null, null , new ResponseCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                loadingDialog.dismiss();
                // A success with no JSON body leaves the spinner without an adapter. Its selected
                // item is then null, which registerCar reads as 0.
                if(response.getJsonObject() != null) {
                    manufactures = Parse.getInstance().manufactureList(response);
                    List<String> list = new ArrayList<String>();
                    // The placeholder goes in at position 0, so it is the row the spinner shows
                    // first.
                    list.add(getResources().getString(R.string.seletcManufacture));
                    manufactureIds.put(getResources().getString(R.string.seletcManufacture), 0L);
                    for(Manufacture manufacture : manufactures) {
                        // The server name Other is swapped for the localized label before it
                        // enters both the list and the map, so map keys always match the displayed
                        // text.
                        if(manufacture.getManufactureName().equals("Other")){
                            manufacture.setManufactureName(getResources().getString(R.string.other));
                        }
                        list.add(manufacture.getManufactureName());
                        manufactureIds.put(manufacture.getManufactureName(), manufacture.getManufactureId());
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    manufactureSpinner.setAdapter(dataAdapter);
                }
            }

            @Override
            public void onFailure(ApiResponse response) {
                // Only this lookup tells the user about a failure; the model and body type lookups
                // just close the dialog.
                loadingDialog.dismiss();
                Toast.makeText(getContext(), getResources().getString(R.string.loadManufactureErr), Toast.LENGTH_LONG).show();
            }
        });
        manufactureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Both lower spinners are cleared first, so a model or body type from the previous
                // manufacturer cannot be submitted. Their selected items stay null until the new
                // lists arrive.
                modelSpinner.setAdapter(null);
                bodyTypeSpinner.setAdapter(null);
                String manufactureName = adapterView.getItemAtPosition(position).toString();
                // Picking the placeholder gives id 0, and that 0 is still sent as manufactureId in
                // the model request.
                selectedManufactureId = manufactureIds.get(manufactureName);
                HashMap<String, Object> requestParams = new HashMap<>();
                requestParams.put("manufactureId", selectedManufactureId);
                // Each selection creates a new dialog and stores it in the shared field, replacing
                // the reference to any dialog still showing.
                loadingDialog = LoadingDialog.create(getContext())
                        .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setLabel(getResources().getString(R.string.loadModel));
                loadingDialog.show();

                CarModelApi.getCarModel(userId, getContext(), requestParams, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        loadingDialog.dismiss();
                        if (response.getJsonObject() != null) {
                            carModels = Parse.getInstance().carModelList(response);
                            List<String> list = new ArrayList<String>();
                            list.add(getResources().getString(R.string.seletcModel));
                            // Same pattern as the manufacturer list: placeholder with id 0 at
                            // position 0, then each model with Other localized.
                            modelIds.put(getResources().getString(R.string.seletcModel), 0L);
                            for (CarModel carModel : carModels) {
                                if(carModel.getCarModelName().equals("Other")){
                                    carModel.setCarModelName(getResources().getString(R.string.other));

                                }
                                list.add(carModel.getCarModelName());
                                modelIds.put(carModel.getCarModelName(), carModel.getCarModelId());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            modelSpinner.setAdapter(dataAdapter);
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        loadingDialog.dismiss();
                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the body type spinner is reset here. The manufacturer choice stays, and its
                // id from selectedManufactureId is sent together with the model id.
                bodyTypeSpinner.setAdapter(null);
                String modelName = adapterView.getItemAtPosition(position).toString();
                System.out.println("name Model: "+ modelName);
                selectedModelId = modelIds.get(modelName);
                HashMap<String, Object> requestParams = new HashMap<>();
                requestParams.put("manufactureId", selectedManufactureId);
                requestParams.put("carModelId", selectedModelId);
                loadingDialog = LoadingDialog.create(getContext())
                        .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setLabel(getResources().getString(R.string.loadBody));
                loadingDialog.show();
                CarBodyTypeApi.getCarBodyType(userId, getContext(), requestParams, null, new ResponseCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        loadingDialog.dismiss();
                        JSONObject object  = response.getJsonObject();
                        System.out.println("ListBody: " + object);
                        if(object != null){
                            carBodyTypes = Parse.getInstance().carBodyTypeList(response);
                            List<String> list = new ArrayList<String>();
                            list.add(getResources().getString(R.string.seletcBody));
                            // Same pattern again: placeholder with id 0, then each body type with
                            // its name as the map key.
                            bodyTypeIds.put(getResources().getString(R.string.seletcBody), 0L);
                            for(CarBodyType carBodyType : carBodyTypes){
                                if(carBodyType.getCarBodyTypeName().equals("Other")){
                                    carBodyType.setCarBodyTypeName(getResources().getString(R.string.other));
                                }
                                list.add(carBodyType.getCarBodyTypeName());
                                bodyTypeIds.put(carBodyType.getCarBodyTypeName(), carBodyType.getCarBodyTypeId());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, list);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            bodyTypeSpinner.setAdapter(dataAdapter);
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        System.out.println("ListBody null ");
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Schedules the dismissal 200 ms later on the calling thread's looper. The field is read when
     * the delay runs out, not when the dismissal is scheduled.
     */
    private void dismissLoadingDelayed() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 200);
    }
    /**
     * Must run after rootView is inflated and before the click listener or any loader touches
     * these views, since all of them use these references.
     */
    private void bindViews() {
        manufactureSpinner = rootView.findViewById(R.id.txtManufacture);
        modelSpinner = rootView.findViewById(R.id.txtCarModel);
        bodyTypeSpinner = rootView.findViewById(R.id.txtCarBodyType);
        plateInput = rootView.findViewById(R.id.txtBienSo);
        yearInput = rootView.findViewById(R.id.txtYear);
        registerButton = rootView.findViewById(R.id.btnRegisterCar);
    }


    public void registerCar(){
        // Each id comes from the text currently shown in its spinner. A spinner without an adapter
        // (its lookup pending or failed) counts as nothing chosen, like its placeholder row.
        Long manufactureId = manufactureSpinner.getSelectedItem() == null ? 0L : manufactureIds.get(manufactureSpinner.getSelectedItem().toString());
        Long carModelId = modelSpinner.getSelectedItem() == null ? 0L : modelIds.get(modelSpinner.getSelectedItem().toString());
        Long carBodyTypeId = bodyTypeSpinner.getSelectedItem() == null ? 0L : bodyTypeIds.get(bodyTypeSpinner.getSelectedItem().toString());

        // Checks run in form order and stop at the first failure, so only one toast shows. For
        // example, with a manufacturer and model chosen but the body type still on its
        // placeholder, only inputBody is reported.
        if(manufactureId == 0){
            Toast.makeText(getContext(), getResources().getString(R.string.inputManu), Toast.LENGTH_SHORT).show();
        }else if(carModelId == 0){
            Toast.makeText(getContext(), getResources().getString(R.string.inputModel), Toast.LENGTH_SHORT).show();
        }else if(carBodyTypeId ==0){
            Toast.makeText(getContext(), getResources().getString(R.string.inputBody), Toast.LENGTH_SHORT).show();
        }else if(plateInput.getText().toString().isEmpty()) {
            Toast.makeText(getContext(), getResources().getString(R.string.inputCodeCar), Toast.LENGTH_SHORT).show();
        }else if(yearInput.getText().toString().isEmpty()){
            Toast.makeText(getContext(), getResources().getString(R.string.inputYearCar), Toast.LENGTH_SHORT).show();
        }else {
        // The create dialog has no label, unlike the three lookup dialogs.
        loadingDialog = LoadingDialog.create(getContext())
                .setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
                .setCancellable(false);
        loadingDialog.show();
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("deviceId", deviceId);

            HashMap<String, Object> params = new HashMap<>();
            // The body key is manufacturerId, and year is sent as the typed string rather than as
            // a number.
            params.put("userId", userId);
            params.put("manufacturerId", manufactureId);
            params.put("carModelId", carModelId);
            params.put("carBodyTypeId", carBodyTypeId);
            params.put("licensePlate", plateInput.getText().toString());
            params.put("year", yearInput.getText().toString());
            // body is final so the failure callback can log exactly what was sent.
            final JSONObject body = new JSONObject(params);
            CarApi.createCar(getContext(), requestParams, body, new ResponseCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The success toast appears even when the response has no JSON; in that case
                    // nothing is saved and this screen stays open.
                    Toast.makeText(getContext(), getResources().getString(R.string.connectDeviceComplete), Toast.LENGTH_SHORT).show();
                    dismissLoadingDelayed();
                    JSONObject res = response.getJsonObject();
                    if (res != null) {
                        System.out.println("Add car success: " + res.toString());
                        // The response JSON is mapped to a Car. The header update below reads its
                        // manufacture and model objects.
                        Car car = new JsonParser().fromJson(res.toString(), Car.class);
                        System.out.println("Hearder Save: " + res.toString());
                        // The car and the logged-in flag are stored before the header changes and
                        // before MainActivity starts.
                        PreferenceStore.setCar(getContext(), car);
                        PreferenceStore.setLoggedIn(getContext(),true);
                        NavigationView navigationView = getActivity().findViewById(R.id.navigation_view);
                        View headerView = navigationView.getHeaderView(0);
                        TextView carName = headerView.findViewById(R.id.txt_car_name);
                        TextView licensePlate = headerView.findViewById(R.id.txt_license_plate);
                        System.out.println("Hearder Save: " + carName );
                        // The header shows the manufacturer and model names joined by one space.
                        carName.setText(car.getManufacture().getManufactureName() + " " + car.getModel().getCarModelName());
                        licensePlate.setText(car.getLicensePlate());
                        // Reminders need the id the server gave the car, so they can only be
                        // created after the create response is parsed.
                        addDefaultReminders(car);
                        CarCreateFragment.this.startActivity(new Intent(getContext(),MainActivity.class));
                    }
                }

                @Override
                public void onFailure(ApiResponse response) {
                    // Logs the message, status code and sent body, then shows the error toast and
                    // closes the dialog after the same 200 ms delay as on success.
                    Log.e("CREATE_CAR", "error: " + response.getMessage());
                    Log.e("CREATE_CAR", "error: " + response.getStatusCode());
                    Log.e("CREATE_CAR", "error Body: " + body.toString());
                    Toast.makeText(getContext(), getResources().getString(R.string.connectDeviceERR), Toast.LENGTH_SHORT).show();
                    dismissLoadingDelayed();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // userId is read before loadManufactures runs, because the first request sends it.
        userId = PreferenceStore.getUserId(getContext());
        rootView = inflater.inflate(R.layout.fragment_add_car,container,false);
        jsonParser = new JsonParser();
        // The fragment expects an arguments bundle; only the deviceId entry in it is optional.
        if(getArguments().getString("deviceId") != null) {
            deviceId = getArguments().getString("deviceId");
        }
        bindViews();
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarCreateFragment.this.registerCar();
            }
        });
        // Starts the cascade. The view is returned while the manufacturer request is still
        // pending.
        loadManufactures();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable in touch mode and hold focus, or the key listener set
        // below gets no events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is never consumed here.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    // Other keys are not consumed either, so every key event passes on to the
                    // normal handling.
                    return false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

/*
 * Turns the JSON inside an ApiResponse into model objects for the app. Most list methods follow
 * one pattern: read a named array from the response object, send each element's JSON text to
 * JsonParser.fromJson as the target class, and collect the results in order. Each returns an empty
 * list when the array is present but empty, and null when reading the array raises JSONException,
 * for example when the key is missing. Callers therefore have to handle both results. The instance
 * has no fields of its own, so one shared instance serves every caller.
 */
package com.lanvelix.iot.ccs.core.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResponse;
import unnamed.JsonParser;
import unnamed.PreferenceStore;

public class Parse {

    /**
     * Created eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static Parse instance = new Parse();

    private Parse() {

    }

    public static Parse getInstance() {
        return instance;
    }

    /**
     * Reads the array under "listAlarmBasic", unlike most methods here, which read "list". A
     * response whose array sits under another key ends in the catch block and returns null.
     */
    public List<AlarmBasic> alarmBasicList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<AlarmBasic> listResult = new ArrayList<>();
        try {
            // getJSONArray throws JSONException when the key is missing or its value is not an
            // array. That sends control to the catch block.
            JSONArray jsonArray = json.getJSONArray("listAlarmBasic");
            // With an empty array the loop is skipped and the method returns the empty ArrayList
            // created above, not null.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getString(i) gives the element as JSON text, which fromJson maps onto the
                    // class. Any exception other than JSONException thrown here is not caught and
                    // reaches the caller.
                    AlarmBasic alarmBasic = jsonParser.fromJson(
                            jsonArray.getString(i), AlarmBasic.class);
                    listResult.add(alarmBasic);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Replaces any partly filled list with null, so callers never get a partial result
            // after a JSONException. For example, if element 3 of 5 fails, the whole call returns
            // null.
            listResult = null;
        }
        return listResult;
    }

    /**
     * Same pattern under the "list" key, giving BankAccount objects in array order.
     */
    public List<BankAccount> bankAccounts(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<BankAccount> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    BankAccount object = jsonParser.fromJson(
                            jsonArray.getString(i), BankAccount.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<CarBodyType> carBodyTypeList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<CarBodyType> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    CarBodyType object = jsonParser.fromJson(
                            jsonArray.getString(i), CarBodyType.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<Car> carList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Car> listResult = new ArrayList<>();
        try {
            // Reads "listCar" rather than "list", so this method cannot take the responses handled
            // by the "list" readers.
            JSONArray jsonArray = json.getJSONArray("listCar");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Car car = jsonParser.fromJson(
                            jsonArray.getString(i), Car.class);
                    listResult.add(car);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<CarModel> carModelList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<CarModel> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    CarModel object = jsonParser.fromJson(
                            jsonArray.getString(i), CarModel.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<Device> deviceList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Device> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Device object = jsonParser.fromJson(
                            jsonArray.getString(i), Device.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<District> districtList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<District> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    District object = jsonParser.fromJson(
                            jsonArray.getString(i), District.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }


    public List<Manufacture> manufactureList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Manufacture> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Manufacture object = jsonParser.fromJson(
                            jsonArray.getString(i), Manufacture.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<PacketLisence> packetLisences(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<PacketLisence> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    PacketLisence object = jsonParser.fromJson(
                            jsonArray.getString(i), PacketLisence.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    public List<Province> provinceList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Province> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Province object = jsonParser.fromJson(
                            jsonArray.getString(i), Province.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    /**
     * Like the other "list" readers, but it renames each Remind through the names map. names must
     * be non-null whenever the array has elements, because it is used on every element.
     */
    public List<Remind> remindList(ApiResponse response, HashMap<String, String> names) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Remind> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Remind remind = jsonParser.fromJson(
                            jsonArray.getString(i), Remind.class);
                    // A name found as a key is replaced by its mapped value, and unknown names
                    // stay as they are. For example, with names {"a" -> "Alpha"}, a remind named
                    // "a" becomes "Alpha" and one named "b" stays "b".
                    if (names.containsKey(remind.getName())) remind.setName(names.get(remind.getName()));

                    listResult.add(remind);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    /**
     * Maps the whole response object, not a nested array, onto LocationList. There is no
     * try/catch, so this method does not return null from a JSONException the way the list readers
     * do.
     */
    public LocationList responseLocationList(Context context,
                                             ApiResponse response) {
        JSONObject json = response.getJsonObject();
        return new JsonParser().fromJson(json.toString(),
                LocationList.class);
    }

    /**
     * Same whole-object mapping as responseLocationList, but onto LocationListRadius.
     */
    public LocationListRadius responseLocationListRadius(Context context,
                                                         ApiResponse response) {
        JSONObject json = response.getJsonObject();
        return new JsonParser().fromJson(json.toString(),
                LocationListRadius.class);
    }

    /**
     * Maps the whole response onto User and, as a side effect, writes the user id to
     * PreferenceStore. The order is fixed: parse, log, then store the id.
     */
    public User responseLogin(Context context, ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        System.out.println("Data Login: " + json.toString());
        User user = jsonParser.fromJson(json.toString(), User.class);
        System.out.println("user encode: " + jsonParser.toJson(user));
        // api login lưu user ID
        if (user.getId() != 0) {
            // Runs only for a nonzero id, so a response that gives id 0 leaves any stored id in
            // place. The id is stored as its decimal string, so id 42 is saved as "42".
            PreferenceStore.setUserId(context, String.valueOf(user.getId()));
        }
        return user;
    }

    /**
     * Reads the "listSos" key, giving SOSNumber objects in array order, or null on JSONException.
     */
    public List<SOSNumber> sosNumberList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<SOSNumber> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("listSos");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    SOSNumber sosNumber = jsonParser.fromJson(
                            jsonArray.getString(i), SOSNumber.class);
                    listResult.add(sosNumber);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    /**
     * Same "list" pattern, giving TransactionHistory objects.
     */
    public List<TransactionHistory> transactionHistories(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<TransactionHistory> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    TransactionHistory object = jsonParser.fromJson(
                            jsonArray.getString(i), TransactionHistory.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }

    /**
     * Same "list" pattern, giving Ward objects, or an empty list for an empty array.
     */
    public List<Ward> wardList(ApiResponse response) {
        JSONObject json = response.getJsonObject();
        JsonParser jsonParser = new JsonParser();
        List<Ward> listResult = new ArrayList<>();
        try {
            JSONArray jsonArray = json.getJSONArray("list");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Ward object = jsonParser.fromJson(
                            jsonArray.getString(i), Ward.class);
                    listResult.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            listResult = null;
        }
        return listResult;
    }
}

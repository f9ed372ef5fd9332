/*
 * Keeps app settings and cached server objects in one private SharedPreferences file, through
 * static setters and getters that each use a fixed key. Objects such as the user, device, car,
 * alarms and last car info are stored as Gson JSON strings and parsed back on read, while flags
 * are stored as booleans. Every access reopens the same file and stores it in the shared static
 * field, and every write uses apply, so callers see new values at once while the disk write
 * happens in the background. Batch helpers route SOS numbers and alarms to their keys by a numeric
 * type, and clearAll resets the session-related keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvelix.iot.ccs.core.model.AlarmBasic;
import com.lanvelix.iot.ccs.core.model.Car;
import com.lanvelix.iot.ccs.core.model.CarInfo;
import com.lanvelix.iot.ccs.core.model.Device;
import com.lanvelix.iot.ccs.core.model.SOSNumber;
import com.lanvelix.iot.ccs.core.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferenceStore {
    /**
     * Reassigned to the same file on every read and write before it is used, so no call depends on
     * an earlier one having opened it.
     */
    public static SharedPreferences preferences = null;

    /**
     * A null user is stored as the JSON text null, which getUser parses back to null.
     */
    public static void setUser(Context context, User user) {
        Gson g = new Gson();
        String jsonObj = g.toJson(user);
        System.out.println("SAVE USER: " + jsonObj);
        putString(context, jsonObj, "USER");
    }

    public static void setUserId(Context context, String userId) {
        putString(context, userId, "USER_ID");
    }

    public static void setPassword(Context context, String passWd) {
        putString(context, passWd, "PASSWORD");
    }

    public static void setLanguage(Context context, String lang) {
        putString(context, lang, "LANGUAGE");
    }

    public static void setDate(Context context, String date) {
        putString(context, date, "DATE");
    }

    public static void setFixFaram(Context context, String fixFaram) {
        putString(context, fixFaram, "FIX_FARAM");
    }

    public static void setDevice(Context context, Device device) {
        Gson g = new Gson();
        String jsonObj = g.toJson(device);
        System.out.println("APPSHARE setDevice: " + jsonObj);
        putString(context, jsonObj, "DEVICE");
    }

    public static void setCar(Context context, Car car) {
        Gson g = new Gson();
        String jsonObj = g.toJson(car);
        putString(context, jsonObj, "CAR");
    }

    public static void setStartService(Context context, String value) {
        putString(context, value, "START_SERVICE");
    }

    /**
     * Elements are written as Gson JSON. getLocationPosition reads them back as strings, so
     * non-string elements come back in their JSON text form.
     */
    public static void setLocationPosition(Context context, ArrayList<Object> listPosition) {
        Gson g = new Gson();
        String jsonObj = g.toJson(listPosition);
        putString(context, jsonObj, "LOCATION_POSITION");
    }

    /**
     * The stored flag is read by isLoggedIn, which defaults to false when it was never written.
     */
    public static void setLoggedIn(Context context, boolean value) {
        preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LOGGED_IN", value);
        editor.apply();
    }

    public static void setConnectBluetooth(Context context, Boolean value) {
        putBoolean(context, value, "CONNECT_BLUETOOTH");
    }

    public static void setFirstRun(Context context, Boolean value) {
        putBoolean(context, value, "FIRST_RUN");
    }

    public static void setPushContent(Context context, Boolean value) {
        putBoolean(context, value, "PUSH_CONTENT");
    }

    public static void setAskGps(Context context, Boolean value) {
        putBoolean(context, value, "ASK_GPS");
    }

    public static void setConnectDevice(Context context, Boolean value) {
        putBoolean(context, value, "CONNECT_DEVICE");
    }

    /**
     * Stored as a JSON object string. getSleepMode parses it back with the generic map type.
     */
    public static void setSleepMode(Context context, Map<String, Boolean> sleepMode) {
        String value = new Gson().toJson(sleepMode);

        putString(context, value, "SLEEP_MODE");
    }

    public static void setLastContent(Context context, CarInfo carInfo) {
        putCarInfo(context, "LAST_CONTENT", carInfo);
    }

    /**
     * Stores a single digit string instead of the two parts, so the parts cannot be split back.
     * For example, "+1" and "0123" are stored as "1123" by joinPhone.
     */
    public static void setSosEmergency(Context context, String countryCode, String phone) {
        String value = joinPhone(countryCode, phone);
        putString(context, value, "SOS_EMERGENCY");
    }

    public static void setSosPolice(Context context, String countryCode, String phone) {
        String value = joinPhone(countryCode, phone);
        putString(context, value, "SOS_POLICE");
    }

    public static void setSosHelp(Context context, String countryCode, String phone) {
        String value = joinPhone(countryCode, phone);
        putString(context, value, "SOS_HELP");
    }

    public static void setSosCare(Context context, String countryCode, String phone) {
        String value = joinPhone(countryCode, phone);

        putString(context, value, "SOS_CARE");
    }

    public static void setCountryCode(Context context, String value) {
        putString(context, value, "COUNTRY_CODE");
    }

    public static void setPhoneNumber(Context context, String value) {
        putString(context, value, "PHONE_NUMBER");
    }

    public static String getUserId(Context context) {
        User user = getUser(context);
        // Prefers the id inside the stored user object. Only when no user is stored does it fall
        // back to the separate USER_ID key, which may be null.
        return user != null ? String.valueOf(user.getId()) : getString(context, "USER_ID", null);
    }

    public static Device getDevice(Context context) {
        Gson g = new Gson();
        String jsonStr = getString(context, "DEVICE", null);
        System.out.println("APPSHARE getDevice: " + jsonStr);

        // Gson returns null for a missing key and for the stored JSON null, so callers get null
        // before any device is saved and after clearAll.
        return g.fromJson(jsonStr, Device.class);
    }

    public static Car getCar(Context context) {
        Gson g = new Gson();
        String jsonStr = getString(context, "CAR", null);

        return g.fromJson(jsonStr, Car.class);
    }

    public static ArrayList<String> getLocationPosition(Context context) {
        Gson g = new Gson();
        String jsonStr = getString(context, "LOCATION_POSITION", null);
        ArrayList<String> lst = null;
        // Returns null, not an empty list, when nothing was stored. A parse failure is only
        // printed and yields the elements read so far, possibly none.
        if (jsonStr != null) {
            lst = new ArrayList<String>();
            try {
                JSONArray jArr = new JSONArray(jsonStr);
                for (int i = 0; i < jArr.length(); i++) {
                    lst.add(jArr.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lst;
    }

    /**
     * Any exception while opening the file is logged and reported as not logged in.
     */
    public static boolean isLoggedIn(Context context) {
        boolean retval = false;

        try {
            preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                retval = preferences.getBoolean("LOGGED_IN", false);
            }
        } catch (Exception e) {
            Log.e("SharedPreferences", e.getMessage());
        }

        return retval;
    }

    /** After a failed saved login: not logged in and no stored password, so the next start does not retry it. */
    public static void clearLogin(Context context) {
        setLoggedIn(context, false);
        setPassword(context, null);
    }

    public static String getPassword(Context context) {
        return getString(context, "PASSWORD", null);
    }

    public static String getLanguage(Context context) {
        return getString(context, "LANGUAGE", null);
    }

    public static String getDate(Context context) {
        // Defaults differ by key: the date defaults to an empty string, the fix value to "1", and
        // language and password to null.
        return getString(context, "DATE", "");
    }

    public static String getFixFaram(Context context) {
        return getString(context, "FIX_FARAM", "1");
    }

    public static String getStartService(Context context) {
        System.out.println("STARTSERVICE get: " + getString(context, "START_SERVICE", null));
        return getString(context, "START_SERVICE", null);
    }

    /**
     * A missing key (null) and a stored JSON null both parse to a null user.
     */
    public static User getUser(Context context) {
        String str = getString(context, "USER", null);
        return new Gson().fromJson(str, User.class);
    }

    public static Boolean isFirstRun(Context context) {
        // When never written, the first-run, Bluetooth and GPS-prompt flags default to true, and
        // push content defaults to false.
        return getBooleanPref(context, "FIRST_RUN", true);
    }

    public static Boolean getPushContent(Context context) {
        return getBooleanPref(context, "PUSH_CONTENT", false);
    }

    public static Boolean getConnectBluetooth(Context context) {
        return getBooleanPref(context, "CONNECT_BLUETOOTH", true);
    }

    public static Boolean getAskGps(Context context) {
        return getBooleanPref(context, "ASK_GPS", true);
    }

    public static CarInfo getLastContent(Context context) {
        return getCarInfo(context, "LAST_CONTENT");
    }

    public static String getSosEmergency(Context context) {
        return getString(context, "SOS_EMERGENCY", "");
    }

    public static String getSosPolice(Context context) {
        return getString(context, "SOS_POLICE", "");
    }

    public static String getSosHelp(Context context) {
        return getString(context, "SOS_HELP", "");
    }

    public static String getSosCare(Context context) {
        return getString(context, "SOS_CARE", "");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Boolean> getSleepMode(Context context) {
        Map<String, Boolean> result = new HashMap<>();
        Gson gson = new Gson();

        // When unset, both the driving and normal modes default to on, in the same JSON shape that
        // setSleepMode writes.
        String value = getString(context, "SLEEP_MODE", "{\"driving\":true,\"normal\":true}");

        System.out.println("SLEEP :" + value);

        // The anonymous TypeToken subclass captures the full generic map type, which a plain class
        // literal cannot express.
        Type type = new TypeToken<Map<String, Boolean>>() {
        }.getType();
        result = (Map<String, Boolean>) gson.fromJson(value, type);
        return result;
    }

    public static String getCountryCode(Context context) {
        return getString(context, "COUNTRY_CODE", null);
    }

    public static String getPhoneNumber(Context context) {
        return getString(context, "PHONE_NUMBER", null);
    }

    public static void saveSosNumbers(Context context, List<SOSNumber> listSos) {
        if (!listSos.isEmpty()) {
            for (SOSNumber sosN : listSos) {
                // Phone types 1 to 4 map to emergency, police, help and care. Other types are
                // ignored, and a later entry of the same type overwrites an earlier one.
                switch (sosN.getPhoneType()) {
                    case 1:
                        PreferenceStore.setSosEmergency(context, sosN.getCountryCode(), sosN.getPhoneNumber());
                        break;
                    case 2:
                        PreferenceStore.setSosPolice(context, sosN.getCountryCode(), sosN.getPhoneNumber());
                        break;
                    case 3:
                        PreferenceStore.setSosHelp(context, sosN.getCountryCode(), sosN.getPhoneNumber());
                        break;
                    case 4:
                        PreferenceStore.setSosCare(context, sosN.getCountryCode(), sosN.getPhoneNumber());
                        break;
                }
            }
        }
    }

    public static void saveAlarms(Context context, List<AlarmBasic> listAlarm) {
        Gson g = new Gson();
        System.out.println("GET LIST ALARM: " + g.toJson(listAlarm));
        if (!listAlarm.isEmpty()) {
            for (AlarmBasic alarm : listAlarm) {
                // Alarm types 1 to 4 go to the speed, rpm, fuel and voltage keys. Other types are
                // skipped, and for a repeated type the last alarm in the list wins.
                switch (alarm.getType()) {
                    case 1:
                        PreferenceStore.setSpeedAlarm(context, alarm);
                        break;
                    case 2:
                        PreferenceStore.setRpmAlarm(context, alarm);
                        break;
                    case 3:
                        PreferenceStore.setFuelAlarm(context, alarm);
                        break;
                    case 4:
                        PreferenceStore.setVoltageAlarm(context, alarm);
                        break;
                }
            }
        }
    }

    public static void setSpeedAlarm(Context context, AlarmBasic alarmBasic) {
        putAlarm(context, "ALARM_SPEED_OBJECT", alarmBasic);
    }

    public static void setRpmAlarm(Context context, AlarmBasic alarmBasic) {
        putAlarm(context, "ALARM_RPM_OBJECT", alarmBasic);
    }

    public static void setFuelAlarm(Context context, AlarmBasic alarmBasic) {
        putAlarm(context, "ALARM_FULE_OBJECT", alarmBasic);
    }

    public static void setVoltageAlarm(Context context, AlarmBasic alarmBasic) {
        putAlarm(context, "ALARM_VOLTAGE_OBJECT", alarmBasic);
    }

    /**
     * Each alarm getter returns a default-constructed AlarmBasic, not null, when its key was never
     * saved (see getAlarm).
     */
    public static AlarmBasic getSpeedAlarm(Context context) {
        return getAlarm(context, "ALARM_SPEED_OBJECT");
    }

    public static AlarmBasic getRpmAlarm(Context context) {
        return getAlarm(context, "ALARM_RPM_OBJECT");
    }

    public static AlarmBasic getFuelAlarm(Context context) {
        return getAlarm(context, "ALARM_FULE_OBJECT");
    }

    public static AlarmBasic getVoltageAlarm(Context context) {
        return getAlarm(context, "ALARM_VOLTAGE_OBJECT");
    }


    /**
     * Resets only the keys below. Language, fix value, SOS numbers, alarms, sleep mode, first-run
     * and GPS flags, country code, phone number and location positions are kept.
     */
    public static void clearAll(Context context) {
        setUser(context, null);

        setUserId(context, null);
        setPassword(context, null);
        setLoggedIn(context, false);
        // START_SERVICE becomes "0" rather than null, so getStartService returns "0" after a
        // reset.
        setStartService(context, "0");
        setDevice(context, null);
        setCar(context, null);
        setConnectBluetooth(context, false);
        setDate(context, "");
        setPushContent(context, false);
        setConnectDevice(context, false);
        // Stores the JSON text null. getLastContent then parses that to null, because the stored
        // value replaces its default object.
        setLastContent(context, null);
    }

    private static String getString(Context context, String key, String defaultValue) {
        // Returns "" only if opening the file or reading the key throws, for example when the key
        // holds a non-string value. Otherwise it returns the stored value or the given default.
        String retval = "";

        try {
            preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);

            if (preferences != null) {
                retval = preferences.getString(key, defaultValue);
            }
        } catch (Exception e) {
            Log.e("SharedPreferences", e.getMessage());
        }

        return retval;
    }

    private static void putString(Context context, String value, String key) {
        preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);

        // apply updates the in-memory values immediately and writes to disk in the background, so
        // a read right after this sees the new value.
        editor.apply();
    }

    private static Boolean getBooleanPref(Context context, String key, Boolean defaultValue) {
        // As in getString, this starting value is returned only when reading throws. A normal read
        // returns the stored flag or the given default.
        Boolean retval = true;

        try {
            preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);
            if (preferences != null) {
                retval = preferences.getBoolean(key, defaultValue);
            }
        } catch (Exception e) {
            Log.e("SharedPreferences", e.getMessage());
        }

        return retval;
    }

    private static void putBoolean(Context context, Boolean value, String key) {
        preferences = context.getSharedPreferences("CCSSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The Boolean is unboxed here, so callers must not pass null.
        editor.putBoolean(key, value);

        editor.apply();
    }

    private static void putAlarm(Context context, String key, AlarmBasic value) {
        Gson g = new Gson();
        String obj = g.toJson(value);

        putString(context, obj, key);
    }

    private static AlarmBasic getAlarm(Context context, String key) {
        Gson g = new Gson();
        // Serialising a fresh AlarmBasic as the default means a missing key parses to a default
        // object rather than to null.
        AlarmBasic defVal = new AlarmBasic();
        String objStr = g.toJson(defVal);
        String jsonStr = getString(context, key, objStr);

        return g.fromJson(jsonStr, AlarmBasic.class);
    }

    private static void putCarInfo(Context context, String key, CarInfo value) {
        Gson g = new Gson();
        String obj = g.toJson(value);

        putString(context, obj, key);
    }

    private static CarInfo getCarInfo(Context context, String key) {
        Gson g = new Gson();
        // Uses the same default scheme as getAlarm: an unset key yields a default CarInfo, but an
        // explicitly stored null yields null.
        CarInfo defVal = new CarInfo();
        String objStr = g.toJson(defVal);
        String jsonStr = getString(context, key, objStr);

        return g.fromJson(jsonStr, CarInfo.class);
    }

    // Drops a leading '+' from the country code and a leading '0' from the number
    private static String joinPhone(String countryCode, String phone) {
        // A null country code counts as empty.
        String first = countryCode != null ? countryCode : "", second = phone, retval = "";

        // Only one leading character is removed from each part, so "++1" becomes "+1" and "00123"
        // becomes "0123".
        if (first.length() > 0 && first.substring(0, 1).equals("+")) {
            first = first.substring(1, first.length());
        }

        if (second != null && second.length() > 0 && second.substring(0, 1).equals("0")) {
            second = second.substring(1, second.length());
        }

        retval += first;
        retval += second;

        return retval;
    }

}

/*
 * Wraps two car requests around RequestHelper. getCarList sends a list request to CAR_LIST, and
 * createCar sends a detail request to CAR; both pass the caller's arguments through unchanged.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class CarApi {

    public static void getCarList(Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.CAR_LIST, headerParams, jsonObject, responseCallback);
    }

    public static void createCar(Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDetail(context, ApiUrls.CAR, headerParams, jsonObject, responseCallback);
    }
}

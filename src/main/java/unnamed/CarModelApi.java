/*
 * Requests car models as a list, with the id string appended to LIST_CAR_MODEL directly after its
 * trailing hyphen.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class CarModelApi {
    public static void getCarModel(String id, Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.LIST_CAR_MODEL+id, headerParams, jsonObject, responseCallback);
    }
}

/*
 * Builds the URL as DISTRICT_LIST followed directly by userId, with no separator added, so any
 * separator must already end DISTRICT_LIST.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class DistrictApi {
    public static void getDistricts(String userId, Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.DISTRICT_LIST + userId, headerParams, jsonObject, responseCallback);
    }
}

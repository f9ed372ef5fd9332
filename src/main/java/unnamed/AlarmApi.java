/*
 * Sends alarm-basic requests by passing the caller's context, header map, JSON body and callback
 * unchanged to RequestHelper: a list request to ALARM_BASIC_LIST and a single request to
 * ALARM_BASIC.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class AlarmApi {
    public static void getAlarmBasicList(Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.ALARM_BASIC_LIST, headerParams, jsonObject, responseCallback);
    }

    public static void updateAlarmBasic(Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback){
        RequestHelper.requestSingle(context,ApiUrls.ALARM_BASIC, headerParams, jsonObject, responseCallback);
    }
}

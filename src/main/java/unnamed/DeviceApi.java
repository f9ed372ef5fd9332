/*
 * Static wrappers that send device requests through RequestHelper. Each picks one endpoint and
 * request kind: a list request for devices, a post to register a bar code, a delete for a device,
 * and a detail request for the latest content. All other arguments pass through unchanged.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class DeviceApi {
    public static void getDevices(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.DEVICE_LIST, headerParams, jsonObject, responseCallback);
    }

    public static void addDevice(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.REGISTER_BARCODE, headerParams, jsonObject, responseCallback);
    }

    public static void deleteDevice(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDelete(context, ApiUrls.DEVICE, headerParams, jsonObject, responseCallback);
    }

    /**
     * CarStatusFragment calls this with a map of userId and deviceId as headerParams and a null
     * JSON body.
     */
    public static void getLastContent(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestDetail(context, ApiUrls.DEVICE_LATEST_CONTENT, headerParams, jsonObject, responseCallback);
    }
}

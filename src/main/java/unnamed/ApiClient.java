/*
 * A single static call that posts a JSON body to PAYMENT_CREATE through RequestHelper and reports
 * the result to the callback.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class ApiClient {
    public static void requestPaymentUrl(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.PAYMENT_CREATE, headerParams, jsonObject, responseCallback);
    }
}

/*
 * Static wrappers that send account requests through RequestHelper. Each passes the context,
 * headers, JSON body and callback on unchanged and chooses only the endpoint and request kind.
 * Every call is a POST except updateAccount, which targets the same ACCOUNT endpoint as register
 * but goes through requestUpdate. The endpoint alone therefore does not tell those two apart.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class AccountApi {
    public static void login(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.LOGIN, headerParams, jsonObject, responseCallback);
    }

    public static void register(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.ACCOUNT, headerParams, jsonObject, responseCallback);
    }

    public static void activateAccount(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.ACTIVE, headerParams, jsonObject, responseCallback);
    }

    public static void resendActiveCode(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.SEND_ACTIVE_AGAIN, headerParams, jsonObject, responseCallback);
    }

    /**
     * Posts to FORGOT_PASSWORD, not to ACTIVE or SEND_ACTIVE_AGAIN. What this call does is decided
     * by that endpoint, not by the method name.
     */
    public static void requestActiveCode(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.FORGOT_PASSWORD, headerParams, jsonObject, responseCallback);
    }

    public static void changePassword(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestPost(context, ApiUrls.UPDATE_PASSWORD, headerParams, jsonObject, responseCallback);
    }

    /**
     * Shares ACCOUNT with register; only the request kind differs.
     */
    public static void updateAccount(Context context, Map<String, ?> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestUpdate(context, ApiUrls.ACCOUNT, headerParams, jsonObject, responseCallback);
    }
}

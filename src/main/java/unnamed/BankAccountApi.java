/*
 * Requests the bank account list by passing the caller's context, headers, JSON body and callback
 * to RequestHelper.requestList with BANK_ACCOUNT_LIST.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class BankAccountApi {
    public static void getBankAccountList(Context context, HashMap<String, Object> headerParams, JSONObject jsonObject, ResponseCallback responseCallback) {
        RequestHelper.requestList(context, ApiUrls.BANK_ACCOUNT_LIST, headerParams, jsonObject, responseCallback);
    }
}

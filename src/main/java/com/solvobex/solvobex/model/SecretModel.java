/*
 * Fetches the privacy agreement text with a GET request and reads its "content" field. An empty or
 * missing field (optString returns "") is sent to the handler as the bare error, and any other
 * text is sent as a String through sendSuccessMessage.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.connection.MobileWebApi;

import org.json.JSONException;
import org.json.JSONObject;

public class SecretModel {

    /** 获取隐私协议 */
    private static final String FETCH_SECRET_URL =
            "http://api.portal.example/service/api/?func=passport&act=privacy&format=jsonp";

    public static void fetchSecretContent(Context context, Handler handler) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.GET, FETCH_SECRET_URL, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        String content = response.optString("content");
                        if (content.isEmpty()) {
                            MobileWebApi.sendErrorMessage(handler);
                        } else {
                            MobileWebApi.sendSuccessMessage(handler, content);
                        }
                    }
                });
    }
}

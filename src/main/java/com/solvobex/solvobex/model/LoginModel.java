/*
 * Sends login and logout requests through MobileWebApi and reports each outcome to the caller's
 * Handler. login posts the form fields and, when the reply has no "msg" key, builds a UserItem
 * whose token is what logout later puts into its URL. logout succeeds only when the reply's "msg"
 * reads as true. Each call creates its own MobileWebApi and the class keeps no state.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
    private static final String USER_LOGIN_URL =
            "http://api.solvobex.com/service/api/?func=passport&act=login&format=jsonp";


    /** 登陆*/
    public static void login(Context context, Handler handler, HashMap<String, String> nameValuePairs) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, USER_LOGIN_URL, nameValuePairs, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {
                        // Here any "msg" key means failure, whatever its value, and the user
                        // fields are read only from a reply without it. Missing fields become
                        // empty strings through optString.
                        if(data.has("msg")){
                            MobileWebApi.sendErrorMessage(handler);
                        }
                        else{
                            UserItem item = new UserItem();
                            item.userid = data.optString("userid");
                            item.avatarUrl = data.optString("avatar");
                            item.name = data.optString("username");
                            item.blogid = data.optString("blogid");
                            item.gender = data.optString("gender");
                            // This token is the value logout expects as its argument.
                            item.token = data.optString("token");

                            MobileWebApi.sendSuccessMessage(handler,item);
                        }
                    }
                });
    }


    /** 退出*/
    private static final String USER_LOGOUT_URL =
            "http://api.solvobex.com/service/api/?func=passport&act=logout&format=jsonp&token=%s";
    public static void logout(Context context, Handler handler, String token) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // token fills the only placeholder; for example, token "abc" ends the URL with
        // "&token=abc".
        String url = String.format(USER_LOGOUT_URL, token);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {
                        if(data.has("msg")){
                            // optBoolean accepts true or the string "true". Any other value, or a
                            // reply without "msg", ends in the error message, which is the
                            // opposite reading of "msg" from the one login uses.
                            boolean result = data.optBoolean("msg");
                            if(result == true){
                                MobileWebApi.sendSuccessMessage(handler);
                            }
                            else{
                                MobileWebApi.sendErrorMessage(handler);
                            }
                        }
                        else{
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });
    }
}

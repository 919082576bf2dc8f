/*
 * Posts comments to three endpoints: a general comment, a forum reply and a blog reply. Each
 * method POSTs the caller's parameter map through a new MobileWebApi bound to the caller's
 * Handler. All three read the response the same way: "msg" must be present, and a nonzero value
 * signals success with no payload, while 0 or a missing field signals an error. They differ only
 * in target URL.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentModel {

    /**
     * Unlike the forum and blog URLs below, this one carries no func parameter, only
     * act=addcomment.
     */
    private static final String SEND_COMMENT_URL = "http://api.portal.example/service/api/?act=addcomment&format=jsonp";
    private static final String SEND_FORUM_REPLY_URL = "http://api.portal.example/service/api/?func=bbs&act=reply&format=jsonp";
    private static final String SEND_BLOG_REPLY_URL = "http://api.portal.example/service/api/?func=blog&act=reply&format=jsonp";

    /**
     * General comment. The parameter keys are passed through unchanged, so the caller must supply
     * whatever the endpoint expects.
     */
    public static void sendComment(Context context, Handler handler, HashMap<String, String> params) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, SEND_COMMENT_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        if (response.has("msg")) {

                            // optInt gives 0 for a non-numeric msg, so such a value counts as a
                            // failure.
                            int msg = response.optInt("msg");
                            if (msg == 0) {
                                MobileWebApi.sendErrorMessage(handler);
                            } else {
                                MobileWebApi.sendSuccessMessage(handler);
                            }

                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                }
        );
    }

    /**
     * Forum reply. The response handling is the same as in sendComment; only the endpoint differs.
     */
    public static void sendForumComment(Context context, Handler handler, HashMap<String, String> params) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, SEND_FORUM_REPLY_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        if (response.has("msg")) {

                            // A nonzero msg leads to sendSuccessMessage with no payload, so the
                            // handler learns only that the post succeeded.
                            int msg = response.optInt("msg");
                            if (msg == 0) {
                                MobileWebApi.sendErrorMessage(handler);
                            } else {
                                MobileWebApi.sendSuccessMessage(handler);
                            }

                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                }
        );

    }

    /**
     * Blog reply. This is the same flow again, aimed at the blog reply endpoint.
     */
    public static void sendBlogComment(Context context, Handler handler, HashMap<String, String> params) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, SEND_BLOG_REPLY_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        if (response.has("msg")) {

                            int msg = response.optInt("msg");
                            if (msg == 0) {
                                MobileWebApi.sendErrorMessage(handler);
                            } else {
                                MobileWebApi.sendSuccessMessage(handler);
                            }

                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                }
        );

    }


}

/*
 * Requests the current user's private messages (悄悄话) from the portal and sends a new one,
 * reporting results through the caller's Handler. The list and detail requests put the userid and
 * token of WXCityApplication's current user into the URL, so a current user must be set before
 * either is called. Both requests turn each JSON message into a MessageItem through the shared
 * parseMessage. Sending is a POST of the caller's params, with the result reported only as success
 * or error.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.WXCityApplication;
import com.solvobex.solvobex.bean.MessageItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {

    /** 获取悄悄话列表，type为unread或inbox */
    private static final String FETCH_MESSAGES_URL =
            "http://api.portal.example/service/api/?func=message&act=list&type=%s&page=%d&userid=%s&token=%s&format=jsonp";

    /** 获取悄悄话详情 */
    private static final String FETCH_MESSAGE_DETAIL_URL =
            "http://api.portal.example/service/api/?func=message&act=view&postid=%s&userid=%s&token=%s&format=jsonp";

    /** 发送悄悄话 */
    private static final String SEND_MESSAGE_URL =
            "http://api.portal.example/service/api/?func=message&act=send&format=jsonp";

    /** 获取当前用户的悄悄话 */
    public static void fetchMessages(Context context, Handler handler, int page, String type) {
        MobileWebApi api = new MobileWebApi(context, handler);
        UserItem user = WXCityApplication.getInstance().currentUser();
        // The placeholders are filled in order (type, page as an integer, userid, token); for
        // example, "inbox" and 2 give type=inbox&page=2.
        String url = String.format(FETCH_MESSAGES_URL, type, page, user.userid, user.token);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        // A missing "list" gives the bare error, while an empty list is still a
                        // success with an empty ArrayList.
                        JSONArray array = response.optJSONArray("list");
                        if (array != null) {
                            // The unread count is a single top-level number, copied into every
                            // item of the page.
                            int unread = response.optInt("unread");
                            ArrayList<MessageItem> items = new ArrayList<>();
                            for (int i = 0; i != array.length(); i++) {
                                MessageItem item = parseMessage(array.optJSONObject(i));
                                item.unreadSize = unread;
                                items.add(item);
                            }
                            // Only hasmore equal to 1 gives POST_RETURN_HAS_MORE; 0, any other
                            // value or a missing key (optInt returns 0) give POST_RETURN_NO_MORE.
                            // The status travels as the third argument of the success message.
                            int status = response.optInt("hasmore") == 1 ? Constants.POST_RETURN_HAS_MORE : Constants.POST_RETURN_NO_MORE;
                            MobileWebApi.sendSuccessMessage(handler, items, status);
                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });
    }

    /** 获取悄悄话详情 */
    public static void fetchMessageDetail(Context context, Handler handler, String postId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        UserItem user = WXCityApplication.getInstance().currentUser();
        String url = String.format(FETCH_MESSAGE_DETAIL_URL, postId, user.userid, user.token);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        // The detail response is the message object itself, recognised by the
                        // presence of a "postid" key.
                        if (response.has("postid")) {
                            MobileWebApi.sendSuccessMessage(handler, parseMessage(response));
                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });
    }

    /** 发送悄悄话 */
    public static void sendMessage(Context context, Handler handler, HashMap<String, String> params) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // The send URL carries no user or token, so everything the server needs must come in
        // params, which go as the POST body.
        api.requestJSONObject(Request.Method.POST, SEND_MESSAGE_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        // A "msg" of 0, or a missing "msg" (optInt gives 0), counts as failure;
                        // any other number is success, sent with no payload.
                        if (response.optInt("msg") == 0) {
                            MobileWebApi.sendErrorMessage(handler);
                        } else {
                            MobileWebApi.sendSuccessMessage(handler);
                        }
                    }
                });
    }

    /**
     * Used by both the list and the detail response; unreadSize is left for the list code to set.
     */
    private static MessageItem parseMessage(JSONObject obj) {
        MessageItem item = new MessageItem();
        item.postid = obj.optString("postid");
        item.dateline = obj.optString("dateline");
        item.userid = obj.optString("userid");
        item.reply = obj.optString("reply");
        item.username = obj.optString("username");
        item.touserid = obj.optString("touserid");
        item.view = obj.optString("view");
        item.flag = obj.optString("flag");
        // The message text comes from the server's "msgbody" field.
        item.content = obj.optString("msgbody");
        item.title = obj.optString("title");
        return item;
    }
}

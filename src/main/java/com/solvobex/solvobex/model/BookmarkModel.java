/*
 * Adds, deletes and lists bookmarks by POSTing the caller's parameter map to three endpoints, each
 * through a new MobileWebApi bound to the caller's Handler. Add and delete use the same response
 * rule: the response must contain "msg", msg 0 means error, and any other value means success with
 * no payload. The listing call turns the "list" array into BookmarkItem objects and sends them as
 * the success payload. The methods keep no state between calls.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.bean.BookmarkItem;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkModel {

    private static final String ADD_BOOKMARK_URL = "http://api.portal.example/service/api/?func=bookmark&act=add&format=jsonp";
    private static final String DELETE_BOOKMARK_URL = "http://api.portal.example/service/api/?func=bookmark&act=delete&format=jsonp";
    private static final String FETCH_BOOKMARK_URL = "http://api.portal.example/service/api/?func=bookmark&act=index&format=jsonp";


    /**
     * Sends params as a POST body to the add endpoint. The keys it expects are set by the server.
     */
    public static void addBookmark(Context context, Handler handler,HashMap<String, String> params) {


        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, ADD_BOOKMARK_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        if (response.has("msg")) {

                            // optInt falls back to 0 when "msg" is not numeric. So a non-numeric
                            // msg is reported as an error, the same as an explicit 0.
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
     * Same flow and msg rule as addBookmark, but aimed at the delete endpoint.
     */
    public static void deleteBookmark(Context context, Handler handler,HashMap<String, String> params) {

        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, DELETE_BOOKMARK_URL, params, null,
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

    /**
     * Fetching also uses POST, so the caller's params travel in the request body.
     */
    public static void fetchBookmarks(Context context, Handler handler,HashMap<String, String> params) {

        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, FETCH_BOOKMARK_URL, params, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        // Only the presence of "list" is checked before the array is read.
                        if (response.has("list")) {

                            JSONArray array = response.optJSONArray("list");
                            ArrayList<BookmarkItem> items = new ArrayList<>();

                            // An empty list is sent as a success with an empty ArrayList, not as
                            // an error.
                            for (int i = 0; i != array.length(); i++) {
                                JSONObject bobj = array.optJSONObject(i);
                                BookmarkItem item = new BookmarkItem();
                                // The server's field names are capitalized here ("ID", "Name",
                                // "URL", "ModifyDate"), unlike the lowercase names in BlogModel.
                                // ModifyDate fills item.date.
                                item.id = bobj.optString("ID");
                                item.name = bobj.optString("Name");
                                item.url = bobj.optString("URL");
                                item.date = bobj.optString("ModifyDate");
                                items.add(item);
                            }
                            MobileWebApi.sendSuccessMessage(handler, items);

                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                }
        );

    }

}

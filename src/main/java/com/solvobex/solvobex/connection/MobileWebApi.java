/*
 * Sends HTTP requests through the application's shared Volley queue and hands each reply back to
 * the UI as a Handler Message. requestJSONObject and requestJSONArray wrap the caller's listener
 * in a BodyParser that turns the raw string body into the matching JSON type, and request builds,
 * tags and queues the StringRequest. A listener reports its own outcome with the static send
 * helpers. A transport error, or any exception thrown while parsing or inside the listener,
 * becomes an error message on the Handler given to the constructor. Receivers tell the outcomes
 * apart by arg1: SUCCESS or 0.
 */
package com.solvobex.solvobex.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solvobex.solvobex.WXCityApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有接口请求的入口：用Volley发出请求，结果通过Handler以Message送回界面
 */
public class MobileWebApi {

    /**
     * Value put in Message.arg1 on success; error messages leave arg1 at its default 0, so
     * receivers compare arg1 against this.
     */
    public static final int SUCCESS = 1;

    /**
     * Handler that gets the error message when a request fails or its body cannot be handled.
     */
    private final Handler mHandler;

    public MobileWebApi(Context context, Handler handler) {
        mHandler = handler;
    }

    public void requestJSONObject(int method, String url, HashMap<String, String> params, Object tag,
                                  final JSONObjectResponseListener listener) {
        // The body becomes a JSONObject before the listener runs, so a body that is not a JSON
        // object throws JSONException and is reported as an error by request.
        request(method, url, params, tag, new BodyParser() {
            @Override
            public void parse(String body, long time) throws Exception {
                listener.onResponse(new JSONObject(body), time);
            }
        });
    }

    public void requestJSONArray(int method, String url, HashMap<String, String> params, Object tag,
                                 final JSONArrayResponseListener listener) {
        request(method, url, params, tag, new BodyParser() {
            @Override
            public void parse(String body, long time) throws Exception {
                listener.onResponse(new JSONArray(body), time);
            }
        });
    }

    private void request(int method, String url, final HashMap<String, String> params, Object tag,
                         final BodyParser parser) {
        // The response callback passes the arrival time in milliseconds along with the body. Any
        // Exception from parsing or from the listener, including ServerResponseException, is
        // caught and turned into an error message on mHandler.
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    parser.parse(response, System.currentTimeMillis());
                } catch (Exception e) {
                    sendErrorMessage(mHandler);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendErrorMessage(mHandler);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads this map when it builds the request body, and the map is held by
                // reference, so it must not change before the request is sent.
                return params;
            }
        };
        // The tag lets the queue cancel this request together with others sharing it, for example
        // when a screen closes.
        request.setTag(tag);
        WXCityApplication.getInstance().getRequestQueue().add(request);
    }

    public static void sendSuccessMessage(Handler handler) {
        sendSuccessMessage(handler, null);
    }

    public static void sendSuccessMessage(Handler handler, Object obj) {
        sendSuccessMessage(handler, obj, 0);
    }

    /** status为是否还有更多，见Constants.POST_RETURN_HAS_MORE */
    public static void sendSuccessMessage(Handler handler, Object obj, int status) {
        // arg2 carries the caller's status (0 from the shorter overloads) and obj carries the
        // payload, which may be null.
        Message msg = handler.obtainMessage();
        msg.arg1 = SUCCESS;
        msg.arg2 = status;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    public static void sendErrorMessage(Handler handler) {
        // An empty message: what and arg1 stay 0, which receivers read as failure.
        handler.sendMessage(handler.obtainMessage());
    }

    public static void sendErrorMessage(Handler handler, int code) {
        // The code travels in msg.obj as a boxed Integer, while what and arg1 are both 0.
        handler.sendMessage(handler.obtainMessage(0, code));
    }

    /**
     * Lets request share one pair of Volley callbacks while each public method chooses how the
     * body is parsed; time is the wall-clock milliseconds at which the reply arrived.
     */
    private interface BodyParser {
        void parse(String body, long time) throws Exception;
    }

    /**
     * Callers subclass this for object replies; the handler field holds the Handler the subclass
     * posts its own result to.
     */
    public static abstract class JSONObjectResponseListener {
        protected final Handler handler;

        public JSONObjectResponseListener(Handler handler) {
            this.handler = handler;
        }

        public abstract void onResponse(JSONObject response, long currentTime) throws ServerResponseException, JSONException;
    }

    public static abstract class JSONArrayResponseListener {
        protected final Handler handler;

        public JSONArrayResponseListener(Handler handler) {
            this.handler = handler;
        }

        public abstract void onResponse(JSONArray response, long currentTime) throws ServerResponseException, JSONException;
    }

    /** 服务器返回了错误的结果 */
    public static class ServerResponseException extends Exception {
    }
}

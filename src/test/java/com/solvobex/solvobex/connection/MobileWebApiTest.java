/*
 * Checks MobileWebApi's error path. A request for the forum category action reaches a listener
 * whose onResponse throws ServerResponseException. The Message delivered to the handler must then
 * carry an arg1 other than SUCCESS and a null obj. Screen.into supplies the Handler that fills the
 * one-slot array, and Screen.answer reads that message back.
 */
package com.solvobex.solvobex.connection;

import static com.solvobex.solvobex.Screen.answer;
import static com.solvobex.solvobex.Screen.into;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Message;

import com.solvobex.solvobex.PortalStub;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileWebApiTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    @Test
    public void aListenerThatThrowsReportsAnError() {
        Message[] box = new Message[1];
        Handler handler = into(box);
        new MobileWebApi(RuntimeEnvironment.getApplication(), handler).requestJSONObject(0,
                "http://api.portal.example/service/api/?func=bbs&act=category&format=jsonp", null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long currentTime) throws MobileWebApi.ServerResponseException {
                        throw new MobileWebApi.ServerResponseException();
                    }
                });
        // answer returns the message the handler stored in box, so the asserts run on what the
        // failed request reported.
        Message msg = answer(box);
        assertNotEquals(MobileWebApi.SUCCESS, msg.arg1);
        assertNull(msg.obj);
    }
}

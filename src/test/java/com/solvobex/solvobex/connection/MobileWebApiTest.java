package com.solvobex.solvobex.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvobex.solvobex.PortalStub;
import com.solvobex.solvobex.bean.ForumSectionItem;
import com.solvobex.solvobex.model.ForumModel;
import com.solvobex.solvobex.model.NewsModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileWebApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @BeforeClass
    public static void startStandIn() throws Exception {
        PortalStub.start();
    }

    @AfterClass
    public static void stopStandIn() {
        PortalStub.stop();
    }

    private Message answer() {
        PortalStub.await(() -> !messages.isEmpty());
        return messages.get(0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void forumSectionsReachTheHandlerParsed() {
        ForumModel.fetchSections(context, handler);
        Message msg = answer();
        assertEquals(MobileWebApi.SUCCESS, msg.arg1);
        ArrayList<ForumSectionItem> sections = (ArrayList<ForumSectionItem>) msg.obj;
        assertEquals("城市生活", sections.get(0).sectionName);
        assertEquals("11", sections.get(0).categories.get(0).subid);
        assertEquals("推荐", sections.get(sections.size() - 1).sectionName);
    }

    @Test
    public void anEmptyPageReportsItsCodeInObj() {
        NewsModel.fetchMoreNewsList(context, handler, "local", "101");
        Message msg = answer();
        assertNotEquals(MobileWebApi.SUCCESS, msg.arg1);
        assertEquals(3, msg.obj);
    }

    @Test
    public void aListenerThatThrowsReportsAnError() {
        new MobileWebApi(context, handler).requestJSONObject(0,
                "http://api.portal.example/service/api/?func=bbs&act=category&format=jsonp", null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long currentTime) throws MobileWebApi.ServerResponseException {
                        throw new MobileWebApi.ServerResponseException();
                    }
                });
        Message msg = answer();
        assertNotEquals(MobileWebApi.SUCCESS, msg.arg1);
        assertNull(msg.obj);
    }

    @Test
    public void anUnreachableServerReportsAnError() {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            ForumModel.fetchSections(context, handler);
            assertNotEquals(MobileWebApi.SUCCESS, answer().arg1);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}

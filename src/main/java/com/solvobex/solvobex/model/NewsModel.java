/*
 * Fetches the portal's news data (channels, article lists, article detail, comments, picture news
 * and video news) and hands the parsed result to the caller's Handler. Each public method builds a
 * GET URL, creates its own MobileWebApi for the given context and handler, and passes an anonymous
 * listener that copies JSON fields into bean objects. The listener then calls either
 * sendSuccessMessage with the beans or sendErrorMessage. The paged calls add the last shown id
 * through withLastId. An empty page is reported as an error carrying
 * Constants.POST_RETURN_NO_DATAS, while a missing or empty result elsewhere gets the bare error.
 * No state is kept between calls.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.NewsPicItem;
import com.solvobex.solvobex.bean.NewsVideoItem;
import com.solvobex.solvobex.bean.PostDetailItem;
import com.solvobex.solvobex.bean.PostItem;
import com.solvobex.solvobex.bean.TitleItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsModel {

    /** 获取新闻栏目 */
    private static final String FETCH_NEWS_TYPE_URL =
            "http://api.portal.example/service/api/?func=news&act=channel&format=jsonp";

    /** 获取新闻列表 */
    private static final String FETCH_NEWS_LIST_URL =
            "http://api.portal.example/service/api/?func=news&act=list&channel=%s&format=jsonp";

    /** 获取新闻详情 */
    private static final String FETCH_NEWS_DETAIL_URL =
            "http://api.portal.example/service/api/?func=news&act=view&postid=%s&channel=%s&format=jsonp";

    /** 获取新闻评论 */
    private static final String FETCH_NEWS_COMMENTS_URL =
            "http://api.portal.example/service/api/?func=news&act=comment&postid=%s&channel=%s&format=jsonp";

    /** 获取图片新闻 */
    private static final String FETCH_PIC_NEWS_URL =
            "http://api.portal.example/service/api/?func=news&act=pic&format=jsonp";

    /** 获取视频新闻 */
    private static final String FETCH_VIDEO_NEWS_URL =
            "http://api.portal.example/service/api/?func=news&act=video&format=jsonp";

    /** 翻页时带上当前最后一条的id */
    private static String withLastId(String url, String lastId) {
        // A null or empty lastId returns the URL unchanged, which is how the first page is
        // requested; lastId "123" appends "&lastid=123". The id goes in as given, without URL
        // encoding.
        return TextUtils.isEmpty(lastId) ? url : url + "&lastid=" + lastId;
    }

    /** 获取新闻栏目 */
    public static void fetchNewsType(Context context, Handler handler) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // Channels come back as a plain JSON array with one object per channel.
        api.requestJSONArray(Request.Method.GET, FETCH_NEWS_TYPE_URL, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        ArrayList<TitleItem> items = new ArrayList<>();
                        // Every array element adds one item, so items ends up empty only when the
                        // server sent an empty array.
                        for (int i = 0; i != response.length(); i++) {
                            JSONObject obj = response.optJSONObject(i);
                            TitleItem item = new TitleItem();
                            // optString yields "" for a missing key, so a channel without a name
                            // or code still becomes an item.
                            item.name = obj.optString("name");
                            item.channel = obj.optString("channel");
                            items.add(item);
                        }
                        // Unlike the paged lists, an empty channel list gets the bare error with
                        // no POST_RETURN_NO_DATAS code.
                        if (items.isEmpty()) {
                            MobileWebApi.sendErrorMessage(handler);
                        } else {
                            MobileWebApi.sendSuccessMessage(handler, items);
                        }
                    }
                });
    }

    /** 获取新闻列表的第一页 */
    public static void fetchNewsList(Context context, Handler handler, String type) {
        // A null lastId makes withLastId leave the list URL as is, so this asks for the newest
        // page.
        fetchMoreNewsList(context, handler, type, null);
    }

    /** 获取lastId之后的新闻 */
    public static void fetchMoreNewsList(Context context, Handler handler, String type, String lastId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // The type fills the channel= placeholder, and the paging parameter is appended after
        // format=jsonp.
        String url = withLastId(String.format(FETCH_NEWS_LIST_URL, type), lastId);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        if (response.length() > 0) {
                            ArrayList<PostItem> items = new ArrayList<>();
                            for (int i = 0; i != response.length(); i++) {
                                JSONObject obj = response.optJSONObject(i);
                                PostItem item = new PostItem();
                                item.postId = obj.optString("postid");
                                item.title = obj.optString("title");
                                item.dateline = obj.optString("dateline");
                                // The item's count is taken from the server's "view" field.
                                item.count = obj.optString("view");
                                // Posts without an "images" array, or with an empty one, keep
                                // whatever images and type PostItem starts with.
                                JSONArray imgs = obj.optJSONArray("images");
                                if (imgs != null && imgs.length() > 0) {
                                    item.images = new ArrayList<>();
                                    for (int j = 0; j != imgs.length(); j++) {
                                        item.images.add(imgs.optString(j));
                                    }
                                    // Three or more images give type 1, and one or two give type
                                    // 0; for example, 3 images give 1 and 2 images give 0.
                                    item.type = (item.images.size() > 2) ? 1 : 0;
                                }
                                items.add(item);
                            }
                            // The whole page is sent as a single ArrayList in one message.
                            MobileWebApi.sendSuccessMessage(handler, items);
                        } else {
                            // No rows means the page past the last one (or nothing at all),
                            // reported as an error with POST_RETURN_NO_DATAS rather than the bare
                            // error.
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                });
    }

    /** 获取新闻详情 */
    public static void fetchNewsDetail(Context context, Handler handler, String postId, String channel) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // The arguments fill the placeholders in order: postId first, then channel.
        String url = String.format(FETCH_NEWS_DETAIL_URL, postId, channel);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        // The article sits under a "main" object; without it the bare error is
                        // sent.
                        JSONObject obj = response.optJSONObject("main");
                        if (obj != null) {
                            PostDetailItem item = new PostDetailItem();
                            item.postid = obj.optString("postid");
                            item.basecode = obj.optString("basecode");
                            item.title = obj.optString("title");
                            // author comes from "source", datetime from "dateline", replyCount
                            // from "comments" and content from "msgbody".
                            item.author = obj.optString("source");
                            item.datetime = obj.optString("dateline");
                            item.count = obj.optString("view");
                            item.replyCount = obj.optString("comments");
                            item.content = obj.optString("msgbody");
                            item.url = obj.optString("url");
                            // A single PostDetailItem is sent, not a list.
                            MobileWebApi.sendSuccessMessage(handler, item);
                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });
    }

    /** 获取新闻评论，lastId为空时取第一页 */
    public static void fetchNewsComments(Context context, Handler handler, String postId, String channel, String lastId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // The same paging as the news list: a null or empty lastId asks for the first page of
        // comments.
        String url = withLastId(String.format(FETCH_NEWS_COMMENTS_URL, postId, channel), lastId);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        if (response.length() > 0) {
                            ArrayList<CommentItem> items = new ArrayList<>();
                            for (int i = 0; i != response.length(); i++) {
                                JSONObject obj = response.optJSONObject(i);
                                CommentItem item = new CommentItem();
                                item.postid = obj.optString("postid");
                                item.username = obj.optString("username");
                                // The avatar URL is read from "userphoto" and the comment text
                                // from "msgbody".
                                item.avatarUrl = obj.optString("userphoto");
                                item.dateline = obj.optString("dateline");
                                item.content = obj.optString("msgbody");
                                items.add(item);
                            }
                            MobileWebApi.sendSuccessMessage(handler, items);
                        } else {
                            // Running out of comments is reported the same way as running out of
                            // news.
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                });
    }

    /** 获取图片新闻 */
    public static void fetchPicNews(Context context, Handler handler, String lastId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // Picture news takes no channel, so only the paging parameter changes the URL.
        api.requestJSONArray(Request.Method.GET, withLastId(FETCH_PIC_NEWS_URL, lastId), null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        if (response.length() > 0) {
                            ArrayList<NewsPicItem> items = new ArrayList<>();
                            for (int i = 0; i != response.length(); i++) {
                                JSONObject obj = response.optJSONObject(i);
                                NewsPicItem item = new NewsPicItem();
                                item.id = obj.optString("id");
                                item.postid = obj.optString("postid");
                                item.datetime = obj.optString("datetime");
                                item.img = obj.optString("img");
                                item.title = obj.optString("title");
                                item.link = obj.optString("link");
                                // The picture height is kept as the server's string and is not
                                // parsed to a number.
                                item.pic_height = obj.optString("pic_height");
                                item.comment = obj.optString("comment");
                                items.add(item);
                            }
                            MobileWebApi.sendSuccessMessage(handler, items);
                        } else {
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                });
    }

    /** 获取视频新闻 */
    public static void fetchNewsVideos(Context context, Handler handler, String lastId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // Video news pages like picture news, with no channel.
        api.requestJSONArray(Request.Method.GET, withLastId(FETCH_VIDEO_NEWS_URL, lastId), null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws MobileWebApi.ServerResponseException, JSONException {
                        if (response.length() > 0) {
                            ArrayList<NewsVideoItem> items = new ArrayList<>();
                            for (int i = 0; i != response.length(); i++) {
                                JSONObject obj = response.optJSONObject(i);
                                NewsVideoItem item = new NewsVideoItem();
                                item.id = obj.optString("id");
                                item.postid = obj.optString("postid");
                                item.img = obj.optString("img");
                                item.title = obj.optString("title");
                                item.link = obj.optString("link");
                                item.comment = obj.optString("comment");
                                item.view = obj.optString("view");
                                // The video length is kept as the raw string from "video_length".
                                item.video_length = obj.optString("video_length");
                                items.add(item);
                            }
                            MobileWebApi.sendSuccessMessage(handler, items);
                        } else {
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                });
    }
}

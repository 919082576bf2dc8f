/*
 * Static fetchers for blog data from a remote JSON service. Each one fills a URL template with the
 * caller's arguments and issues a GET through a new MobileWebApi bound to the caller's Handler.
 * Its response listener turns the JSON into bean objects. Results reach the caller only through
 * that Handler: sendSuccessMessage carries the parsed item or list, and sendErrorMessage signals
 * that the expected data was missing. The methods share no state, and each returns once the
 * request is issued.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.solvobex.solvobex.bean.BlogMineCategoryItem;
import com.solvobex.solvobex.bean.BlogPostDetailItem;
import com.solvobex.solvobex.bean.BlogPostItem;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogModel {

    /**
     * pagenum is fixed at 10 in the template, and %d takes startIndex. For example, startIndex 20
     * gives fromn=20.
     */
    private static final String FETCH_BLOGS_URL = "http://api.portal.example/service/api/?func=blog&act=index&version=2&format=jsonp&pagenum=10&fromn=%d";

    /**
     * The two %s slots take postId and then dateline, in that order.
     */
    private static final String FETCH_BLOGS_DETAIL_URL =
            "http://api.portal.example/service/api/?func=blog&act=view&id=%s&dateline=%s&version=2&format=jsonp";

    private static final String FETCH_BLOG_OWNER_INFO_URL = "http://api.portal.example/service/api/?func=blog&act=blogger&userid=%s&format=jsonp";

    private static final String FETCH_BLOG_COMMENTS_URL = "http://api.portal.example/service/api/?func=blog&act=latestreplies&blogid=%s&format=jsonp";

    /**
     * The three %s slots take userid, pageNum and catid, in that order. pageNum is inserted as a
     * string, unchanged.
     */
    private static final String FETCH_BLOG_DOCS_URL = "http://api.portal.example/service/api/?func=blog&act=list&userid=%s&version=2&pagenum=%s&catid=%s&format=jsonp";

    private static final String FETCH_BLOG_CATEGORIES_URL =
            "http://api.portal.example/service/api/?func=blog&act=usercate&userid=%s&version=2&format=jsonp";


    /**
     * Loads a page of blog posts starting at startIndex. Success sends a list of BlogPostItem.
     */
    public static void fetchBlogs(Context context, Handler handler, int startIndex) {

        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOGS_URL, startIndex);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified) throws JSONException, MobileWebApi.ServerResponseException {
                        // A null or empty array is reported as an error carrying
                        // POST_RETURN_NO_DATAS, never as an empty success list.
                        if (response != null && response.length() > 0) {
                            ArrayList<BlogPostItem> items = new ArrayList<>();
                            for (int i = 0; i != response.length(); i++) {
                                JSONObject elementData = response.optJSONObject(i);

                                BlogPostItem item = new BlogPostItem();
                                // optString returns an empty string instead of throwing when a
                                // field is missing, so an incomplete post still becomes an item.
                                item.userid = elementData.optString("userid");
                                item.postId = elementData.optString("postid");
                                item.title = elementData.optString("title");
                                item.date = elementData.optString("date");
                                item.dateline = elementData.optString("dateline");
                                item.username = elementData.optString("username");
                                item.blogid = elementData.optString("blogid");
                                item.msg = elementData.optString("msg");
                                JSONArray imgs = elementData.optJSONArray("images");
                                // images is assigned only when the array exists and has at least
                                // one entry. Otherwise images and type are left untouched.
                                if (imgs != null) {
                                    if (imgs.length() > 0) {
                                        item.images = new ArrayList<>();
                                        for (int j = 0; j != imgs.length(); j++) {
                                            String img = imgs.optString(j);
                                            item.images.add(img);
                                        }
                                        // type is 1 when there are more than two images, otherwise
                                        // 0. For example, 3 images give 1, and 1 or 2 images give
                                        // 0.
                                        item.type = (item.images.size() > 2) ? 1 : 0;
                                    }
                                }
                                items.add(item);
                            }
                            MobileWebApi.sendSuccessMessage(handler, items);
                        } else {
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                }
        );
    }


    /**
     * Loads one post with its comments. Success sends a single BlogPostDetailItem.
     */
    public static void fetchBlogDetail(Context context, Handler handler, String postId, String dateline) {
        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOGS_DETAIL_URL, postId, dateline);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified)
                            throws MobileWebApi.ServerResponseException, JSONException {

                        // The post sits under "blog". If that key is absent or not an object, the
                        // call ends with an error and no item.
                        JSONObject elementData = response.optJSONObject("blog");
                        if (elementData != null) {
                            BlogPostDetailItem item = new BlogPostDetailItem();
                            item.postid = elementData.optString("postid");
                            item.title = elementData.optString("title");
                            // Several fields are renamed here: "comments" becomes replyCount,
                            // "view" becomes count, "dateline" becomes datetime and "msgbody"
                            // becomes content.
                            item.replyCount = elementData.optString("comments");
                            item.author = elementData.optString("username");
                            item.datetime = elementData.optString("dateline");
                            item.blogid = elementData.optString("blogid");
                            item.count = elementData.optString("view");
                            item.userid = elementData.optString("userid");
                            item.avatarUrl = elementData.optString("userphoto");
                            item.content = elementData.optString("msgbody");
                            item.url = elementData.optString("url");

                            // The comments array is read from the top-level response, next to
                            // "blog" and not inside it. If it is absent or empty, item.comments is
                            // never assigned.
                            JSONArray commentsArray = response.optJSONArray("comment");
                            if (commentsArray != null) {
                                if (commentsArray.length() > 0) {
                                    item.comments = new ArrayList<>();
                                    for (int i = 0; i != commentsArray.length(); i++) {
                                        JSONObject cobj = commentsArray.optJSONObject(i);
                                        CommentItem citem = new CommentItem();
                                        citem.postid = cobj.optString("postid");
                                        citem.replyCount = cobj.optString("comments");
                                        citem.username = cobj.optString("username");
                                        citem.dateline = cobj.optString("dateline");
                                        citem.avatarUrl = cobj.optString("userphoto");
                                        citem.content = cobj.optString("msgbody");
                                        item.comments.add(citem);
                                    }

                                }
                            }
                            MobileWebApi.sendSuccessMessage(handler, item);
                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }

                });
    }

    /**
     * Loads a blogger's profile. Success sends a UserItem.
     */
    public static void fetchBlogOwnerInfo(Context context, Handler handler, String userid) {
        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOG_OWNER_INFO_URL, userid);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject response, long lastModified)
                            throws MobileWebApi.ServerResponseException, JSONException {
                        // The presence of "username" alone decides success. Every other field is
                        // read with optString, which tolerates gaps.
                        if (response.has("username")) {
                            UserItem item = new UserItem();
                            item.userid = response.optString("userid");
                            item.avatarUrl = response.optString("userphoto");
                            item.name = response.optString("username");
                            item.blogName = response.optString("bloggertitle");
                            item.blogid = response.optString("blogid");
                            item.brief = response.optString("description");
                            item.totalView = response.optString("totalview");
                            MobileWebApi.sendSuccessMessage(handler, item);

                        } else {
                            MobileWebApi.sendErrorMessage(handler);
                        }

                    }
                });

    }

    /**
     * Loads the latest replies for a blog. Success sends a list of CommentItem.
     */
    public static void fetchBlogComments(Context context, Handler handler, String blogid) {
        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOG_COMMENTS_URL, blogid);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified)
                            throws MobileWebApi.ServerResponseException, JSONException {
                        // Unlike fetchBlogs, this method has no emptiness check: an empty array is
                        // sent as an empty success list.
                        ArrayList<CommentItem> items = new ArrayList<>();
                        for (int i = 0; i != response.length(); i++) {
                            CommentItem  citem = new CommentItem();
                            JSONObject cobj = response.optJSONObject(i);
                            citem.postid = cobj.optString("postid");
                            citem.avatarUrl = "";
                            citem.username = cobj.optString("username");
                            citem.dateline = cobj.optString("dateline");
                            citem.content = cobj.optString("msgbody");
                            items.add(citem);
                        }
                        MobileWebApi.sendSuccessMessage(handler, items);

                    }
                });
    }

    /**
     * Loads one page of a user's posts in a category. This path reads the view count, the comment
     * count and catid, but never images, so images and type are left untouched.
     */
    public static void fetchBlogDocs(Context context, Handler handler, String userid, String pageNum, String catid) {
        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOG_DOCS_URL, userid, pageNum, catid);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified)
                            throws MobileWebApi.ServerResponseException, JSONException {
                        ArrayList<BlogPostItem> items = new ArrayList<>();
                        for (int i = 0; i != response.length(); i++) {
                            BlogPostItem  item = new BlogPostItem();
                            JSONObject cobj = response.optJSONObject(i);
                            item.userid = cobj.optString("userid");
                            item.postId = cobj.optString("postid");
                            item.username = cobj.optString("username");
                            item.title = cobj.optString("title");
                            item.date = cobj.optString("date");
                            item.dateline = cobj.optString("dateline");
                            item.count = cobj.optString("view");
                            item.commentCount = cobj.optString("comments");
                            item.catid = cobj.optString("catid");
                            items.add(item);
                        }
                        MobileWebApi.sendSuccessMessage(handler, items);

                    }
                });

    }

    /**
     * Loads a user's blog categories, grouped into rows of two for a two-column display.
     */
    public static void fetchBlogCategories(Context context, Handler handler, String userid) {
        MobileWebApi api = new MobileWebApi(context, handler);

        String url = String.format(FETCH_BLOG_CATEGORIES_URL, userid);
        api.requestJSONArray(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONArrayResponseListener(handler) {
                    @Override
                    public void onResponse(JSONArray response, long lastModified)
                            throws MobileWebApi.ServerResponseException, JSONException {
                        ArrayList<BlogMineCategoryItem> items = new ArrayList<>();

                        // The index steps by two, so each BlogMineCategoryItem holds a pair. For
                        // example, 5 categories give rows [0,1], [2,3] and [4], which is three
                        // rows with one item in the last.
                        for (int i = 0; i < response.length(); i += 2) {
                            BlogMineCategoryItem item = new BlogMineCategoryItem();
                            item.items = new ArrayList<>();

                            // first column
                            JSONObject cobj = response.optJSONObject(i);
                            BlogMineCategoryItem.BlogCategoryItem firstCategory = new BlogMineCategoryItem.BlogCategoryItem();
                            firstCategory.count = cobj.optString("n");
                            firstCategory.catid = cobj.optString("catid");
                            firstCategory.title = cobj.optString("category");
                            item.items.add(firstCategory);

                            // second column
                            if ((i + 1) < response.length()) {
                                JSONObject ccobj = response.optJSONObject(i + 1);
                                BlogMineCategoryItem.BlogCategoryItem secondCategory = new BlogMineCategoryItem.BlogCategoryItem();
                                secondCategory.count = ccobj.optString("n");
                                secondCategory.catid = ccobj.optString("catid");
                                secondCategory.title = ccobj.optString("category");
                                item.items.add(secondCategory);
                            }
                            items.add(item);
                        }

                        MobileWebApi.sendSuccessMessage(handler, items);

                    }

                });
    }

}

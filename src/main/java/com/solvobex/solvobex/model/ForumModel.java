/*
 * Wraps the forum endpoints of the remote API. Each public static method creates its own
 * MobileWebApi tied to the caller's Handler and issues one request. An anonymous
 * JSONObjectResponseListener then turns the JSON reply into bean objects. Results never come back
 * as return values: the listeners finish by calling MobileWebApi.sendSuccessMessage or
 * sendErrorMessage on that Handler, so callers must read the outcome from the messages it
 * receives. The class keeps no state beyond its URL constants, so the methods can be called in any
 * order. fetchPosts and fetchPostDetail take subid and postid strings of the kind the other
 * parsers store in their items.
 */
package com.solvobex.solvobex.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.solvobex.solvobex.bean.CommentItem;
import com.solvobex.solvobex.bean.ForumPostDetailItem;
import com.solvobex.solvobex.bean.ForumPostItem;
import com.solvobex.solvobex.bean.ForumSectionItem;
import com.solvobex.solvobex.bean.RelatedPostItem;
import com.solvobex.solvobex.common.Constants;
import com.solvobex.solvobex.connection.MobileWebApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumModel {
    /** 获取频道列表 */
    private static final String FETCH_FORUM_SECTIONS_URL =
            "http://api.solvobex.com/service/api/?func=bbs&act=category&format=jsonp";

    /** 获取首页 */
    private static final String FETCH_FORUM_INDEX_URL =
            "http://api.solvobex.com/service/api/?func=bbs&act=index&version=2&format=jsonp";

    /** 获取帖子列表 */
    private static final String FETCH_FORUM_POST_URL =
            "http://api.solvobex.com/service/api/?func=bbs&act=list&version=2&format=jsonp&subid=%s&lastid=%s";

    /** 获取频道列表 */
    public static void fetchSections(Context context, Handler handler) {
        // The same handler goes to both the MobileWebApi and the listener; the parsing code below
        // reports through the listener's copy.
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.GET, FETCH_FORUM_SECTIONS_URL, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {

                        // Each top-level key holds one section object. The key itself is never
                        // used, and the final order comes only from the later sort on "index".
                        Iterator<String> keys = data.keys();
                        // sections stays null when the reply has no keys at all. The null-or-empty
                        // check before sending covers that case and also the case where every
                        // section was skipped.
                        ArrayList<ForumSectionItem> sections = null;
                        if(keys.hasNext()){
                            sections = new ArrayList<ForumSectionItem>();
                        }

                        while(keys.hasNext()){
                            String key = keys.next();
                            JSONObject obj = data.optJSONObject(key);

                            // Sections whose "list" is missing or empty are skipped entirely, so
                            // the handler never receives a section without categories.
                            JSONArray vArray = obj.optJSONArray("list");
                            if(vArray != null && vArray.length() > 0){
                                ForumSectionItem sectionItem = new ForumSectionItem();
                                sectionItem.sectionName = obj.optString("name");
                                sectionItem.categories = new ArrayList<ForumSectionItem.ForumCategoryItem>();

                                for(int i=0; i!=vArray.length(); i++){
                                    JSONObject oObj = vArray.optJSONObject(i);
                                    ForumSectionItem.ForumCategoryItem cItem = new ForumSectionItem.ForumCategoryItem();
                                    cItem.subid = oObj.optString("subid");
                                    cItem.title = oObj.optString("title");
                                    // optBoolean gives false when "display" is absent, so a
                                    // category without the flag is treated as not displayed.
                                    cItem.display = oObj.optBoolean("display");

                                    sectionItem.categories.add(cItem);
                                }

                                // optInt gives 0 when "index" is missing, so such sections sort
                                // ahead of any with positive indexes.
                                sectionItem.index = obj.optInt("index");
                                sections.add(sectionItem);
                            }
                        }

                        if(sections == null || sections.isEmpty()){
                            MobileWebApi.sendErrorMessage(handler);
                        }
                        else{

                            // Sorts ascending by index. For example, sections with indexes 3, 1
                            // and 2 come out in the order 1, 2, 3.
                            Collections.sort(sections,new Comparator<ForumSectionItem>() {
                                @Override
                                public int compare(ForumSectionItem lhs, ForumSectionItem rhs) {
                                    return (lhs.index-rhs.index);
                                }
                            });

                            //add 推荐
                            ForumSectionItem ritem = new ForumSectionItem();
                            // The recommendation entry is appended after sorting, so it always
                            // sits last. It gets only a name: this code assigns it no categories
                            // and no index.
                            ritem.sectionName = "推荐";
                            sections.add(ritem);

                            // The payload is the sorted ArrayList<ForumSectionItem>, with the
                            // extra entry at its end.
                            MobileWebApi.sendSuccessMessage(handler, sections);
                        }
                    }
                });
    }

    /** 获取论坛首页 */
    public static void fetchIndexPosts(Context context, Handler handler) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.GET, FETCH_FORUM_INDEX_URL, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {

                        // One reply carries three ranking lists: day, week and month. Each
                        // non-empty list becomes an inner list, added in that order.
                        JSONArray dayArray = data.optJSONArray("daylist");
                        JSONArray weekArray = data.optJSONArray("weeklist");
                        JSONArray monthArray = data.optJSONArray("monthlist");

                        // Positions in items are not fixed per period. If "daylist" is missing or
                        // empty, index 0 holds the week posts and index 1 the month posts, so a
                        // receiver cannot tell the period from the index alone.
                        ArrayList<ArrayList<ForumPostItem>> items = new ArrayList<ArrayList<ForumPostItem>>();
                        if (dayArray != null && dayArray.length() > 0) {
                            ArrayList<ForumPostItem> dayItems = new ArrayList<ForumPostItem>();
                            for (int i = 0; i != dayArray.length(); i++) {
                                JSONObject dayObj = dayArray.optJSONObject(i);
                                ForumPostItem dayItem = new ForumPostItem();
                                // The same eight fields are copied in each of the three blocks. A
                                // field added or renamed in one block must be changed in the other
                                // two as well.
                                dayItem.id = dayObj.optString("ID");
                                dayItem.subid = dayObj.optString("subid");
                                dayItem.postid = dayObj.optString("postid");
                                dayItem.title = dayObj.optString("title");
                                dayItem.username = dayObj.optString("username");
                                dayItem.view = dayObj.optString("view");
                                dayItem.dateline = dayObj.optString("dateline");
                                dayItem.user_cid = dayObj.optString("user_cid");

                                dayItems.add(dayItem);
                            }
                            items.add(dayItems);
                        }

                        if (weekArray != null && weekArray.length() > 0) {
                            ArrayList<ForumPostItem> weekItems = new ArrayList<ForumPostItem>();
                            for (int i = 0; i != weekArray.length(); i++) {
                                JSONObject weekObj = weekArray.optJSONObject(i);
                                ForumPostItem weekItem = new ForumPostItem();
                                weekItem.id = weekObj.optString("ID");
                                weekItem.subid = weekObj.optString("subid");
                                weekItem.postid = weekObj.optString("postid");
                                weekItem.title = weekObj.optString("title");
                                weekItem.username = weekObj.optString("username");
                                weekItem.view = weekObj.optString("view");
                                weekItem.dateline = weekObj.optString("dateline");
                                weekItem.user_cid = weekObj.optString("user_cid");

                                weekItems.add(weekItem);
                            }
                            items.add(weekItems);
                        }

                        if (monthArray != null && monthArray.length() > 0) {
                            ArrayList<ForumPostItem> monthItems = new ArrayList<ForumPostItem>();
                            for (int i = 0; i != monthArray.length(); i++) {
                                JSONObject monthObj = monthArray.optJSONObject(i);
                                ForumPostItem monthItem = new ForumPostItem();
                                monthItem.id = monthObj.optString("ID");
                                monthItem.subid = monthObj.optString("subid");
                                monthItem.postid = monthObj.optString("postid");
                                monthItem.title = monthObj.optString("title");
                                monthItem.username = monthObj.optString("username");
                                monthItem.view = monthObj.optString("view");
                                monthItem.dateline = monthObj.optString("dateline");
                                monthItem.user_cid = monthObj.optString("user_cid");

                                monthItems.add(monthItem);
                            }
                            items.add(monthItems);
                        }

                        // items is created above, so this branch is taken only when all three
                        // arrays were missing or empty.
                        if (items == null || items.isEmpty()) {
                            MobileWebApi.sendErrorMessage(handler);
                        } else {
                            MobileWebApi.sendSuccessMessage(handler, items);
                        }
                    }
                });
    }

    /** 获取帖子列表 */
    public static void fetchPosts(Context context, Handler handler, String subid, String lastid, String type) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // subid and lastid fill the two %s placeholders in that order. For example, subid "12" and
        // lastid "0" end the URL with "&subid=12&lastid=0".
        String url = String.format(FETCH_FORUM_POST_URL,subid,lastid);

        // type is appended only when it is neither null nor "". For example, type "hot" adds
        // "&type=hot", while an empty type leaves the default listing.
        if(!TextUtils.isEmpty(type)){
            url+="&type=";
            url+=type;
        }
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {
                        int hasmore = data.optInt("hasmore");
                        JSONArray dataArray = data.optJSONArray("data");
                        // A missing or empty "data" array is reported with
                        // Constants.POST_RETURN_NO_DATAS rather than the plain error call, giving
                        // the receiver a distinct code for a page with no posts.
                        if(dataArray != null && dataArray.length() > 0){
                            ArrayList<ForumPostItem> items = new ArrayList<ForumPostItem>();

                            for (int i = 0; i != dataArray.length(); i++) {
                                JSONObject postObj = dataArray.optJSONObject(i);
                                ForumPostItem postItem = new ForumPostItem();

                                // Unlike the index parser, this one fills basecode and threadcode
                                // but leaves id and user_cid unset.
                                postItem.postid = postObj.optString("postid");
                                postItem.subid = postObj.optString("subid");
                                postItem.basecode = postObj.optString("basecode");
                                postItem.threadcode = postObj.optString("threadcode");
                                postItem.title = postObj.optString("title");
                                postItem.username = postObj.optString("username");
                                postItem.dateline = postObj.optString("dateline");
                                // The list endpoint names the read count "num", while the index
                                // endpoint calls it "view"; both end up in ForumPostItem.view.
                                postItem.view = postObj.optString("num");

                                items.add(postItem);
                            }

                            MobileWebApi.sendSuccessMessage(handler, items);
                        }
                        else{
                            MobileWebApi.sendErrorMessage(handler, Constants.POST_RETURN_NO_DATAS);
                        }
                    }
                });
    }

    /** 获取帖子详情*/
    private static final String FETCH_POST_DETAIL_URL =
            "http://api.solvobex.com/service/api/?func=bbs&act=view&subid=%s&postid=%s&format=jsonp";
    public static void fetchPostDetail(Context context, Handler handler, String subId, String postId) {
        MobileWebApi api = new MobileWebApi(context, handler);
        // subId and postId fill the two placeholders in that order. subId is also reused below for
        // the neighbouring posts.
        String url = String.format(FETCH_POST_DETAIL_URL,subId,postId);
        api.requestJSONObject(Request.Method.GET, url, null, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {

                        // The post itself sits under "main". Every field of the detail item is
                        // read from this object, so the reply must contain it.
                        JSONObject dObj = data.optJSONObject("main");

                        ForumPostDetailItem item = new ForumPostDetailItem();
                        item.postid = dObj.optString("postid");
                        item.title = dObj.optString("title");
                        item.author = dObj.optString("username");
                        item.datetime = dObj.optString("dateline");
                        item.content = dObj.optString("msgbody");
                        item.replyCount = dObj.optString("countreply");
                        item.basecode = dObj.optString("basecode");
                        // "countread" goes into count and "countreply" into replyCount. Both stay
                        // strings, exactly as the server sent them.
                        item.count = dObj.optString("countread");
                        item.url = dObj.optString("url");

                        JSONArray cArray = data.optJSONArray("list");
                        if(cArray != null && cArray.length() > 0){
                            // comments is created only when "list" has entries. For a post without
                            // replies it is left as ForumPostDetailItem initialises it, so
                            // receivers should check it before iterating.
                            item.comments = new ArrayList<CommentItem>();

                            for(int i=0; i!=cArray.length(); i++){
                                CommentItem citem = new CommentItem();

                                JSONObject cObj = cArray.optJSONObject(i);
                                citem.postid = cObj.optString("postid");
                                citem.username = cObj.optString("username");
                                citem.avatarUrl = cObj.optString("userface");
                                citem.dateline = cObj.optString("dateline");
                                // A comment's text is taken from its "title" field; no separate
                                // body field is read.
                                String content = cObj.optString("title");
                                citem.content = content;
                                citem.replyCount = cObj.optString("countreply");

                                item.comments.add(citem);
                            }
                        }

                        // Neighbouring posts are added previous first, then next, so with both
                        // present relates holds [previous, next]. With only one, that one sits at
                        // index 0; with neither, this code never creates relates.
                        JSONObject preObj = data.optJSONObject("previous_post");
                        if(preObj != null){
                            item.relates = new ArrayList<RelatedPostItem>();
                            RelatedPostItem ritem = new RelatedPostItem();
                            ritem.postid = preObj.optString("postid");
                            ritem.title = preObj.optString("title");
                            // The neighbour objects are not read for a subid. Each instead gets
                            // the requested subId, so it can be passed back into fetchPostDetail
                            // with the same category.
                            ritem.subid = subId;
                            item.relates.add(ritem);
                        }

                        JSONObject nextObj = data.optJSONObject("next_post");
                        if(nextObj != null){
                            // The list is created here only if the previous-post block did not
                            // already create it, which keeps the next post after the previous one.
                            if(item.relates == null){
                                item.relates = new ArrayList<RelatedPostItem>();
                            }
                            RelatedPostItem ritem = new RelatedPostItem();
                            ritem.postid = nextObj.optString("postid");
                            ritem.title = nextObj.optString("title");
                            ritem.subid = subId;
                            item.relates.add(ritem);
                        }

                        MobileWebApi.sendSuccessMessage(handler, item);
                    }
                });
    }

    private static final String FORUM_NEW_POST_URL =
            "http://api.solvobex.com//service/api/?func=bbs&act=add&format=jsonp";
    /**
     * map is sent as the request parameters of a POST. From the reply, only "msg" is examined.
     */
    public static void sendForumPost(Context context, Handler handler, HashMap<String,String> map) {
        MobileWebApi api = new MobileWebApi(context, handler);
        api.requestJSONObject(Request.Method.POST, FORUM_NEW_POST_URL, map, null,
                new MobileWebApi.JSONObjectResponseListener(handler) {
                    @Override
                    public void onResponse(JSONObject data, long currentTime) throws MobileWebApi.ServerResponseException, JSONException {
                        // A missing "msg" and a "msg" of 0 both count as failure, while any other
                        // integer, such as 1, counts as success. optInt also yields 0 for a
                        // non-numeric value, so such a reply ends as failure too.
                        if(data.has("msg")){
                            int msg = data.optInt("msg");
                            if(msg == 0){
                                MobileWebApi.sendErrorMessage(handler);
                            }
                            else{
                                // Success is sent without a payload; the new post's data is not
                                // parsed from the reply.
                                MobileWebApi.sendSuccessMessage(handler);
                            }
                        }
                        else{
                            MobileWebApi.sendErrorMessage(handler);
                        }
                    }
                });
    }
}

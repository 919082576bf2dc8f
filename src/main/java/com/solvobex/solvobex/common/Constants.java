/*
 * Shared constants: three integer result codes for loading posts, string key constants grouped by
 * news, blog, blog document and profile, message and forum detail, two request codes, and three
 * fling thresholds. Of these, BlogModel uses only POST_RETURN_NO_DATAS.
 */
package com.solvobex.solvobex.common;

public class Constants {

    /**
     * The three result codes are distinct and run from 1 to 3. BlogModel.fetchBlogs passes
     * POST_RETURN_NO_DATAS (3) to sendErrorMessage when the server returns a null or empty array;
     * the other BlogModel error paths pass no code.
     */
    public static final int POST_RETURN_HAS_MORE = 1;
    public static final int POST_RETURN_NO_MORE = 2;
    public static final int POST_RETURN_NO_DATAS = 3;

    /**
     * Every string key in this class has a distinct value, including near pairs such as the blog
     * date and dateline keys. Keep any new key distinct from all the others.
     */
    public static final String NEWS_DETAIL_POST_ID = "WXC_News_detail_postid";
    public static final String NEWS_DETAIL_POST_DATE = "WXC_News_detail_date";
    public static final String NEWS_DETAIL_POST_CHANNEL = "WXC_News_detail_post_channel";
    public static final String NEWS_DETAIL_POST_BASECODE = "WXC_News_detail_post_basecode";
    public static final String NEWS_DETAIL_POST_TITLE = "WXC_News_detail_title";
    public static final String NEWS_DETAIL_POST_SOURCE = "WXC_News_detail_source";
    public static final String NEWS_DETAIL_POST_COMMENT_COUNT = "WXC_News_detail_comment_count";

    public static final String BLOG_DETAIL_POST_ID              = "WXC_Blog_detail_postid";
    public static final String BLOG_DETAIL_BLOG_ID              = "WXC_Blog_detail_blogid";
    public static final String BLOG_DETAIL_POST_SOURCE          = "WXC_Blog_detail_source";
    public static final String BLOG_DETAIL_POST_TITLE           = "WXC_Blog_detail_title";
    public static final String BLOG_DETAIL_POST_DATE            = "WXC_Blog_detail_post_date";
    public static final String BLOG_DETAIL_POST_DATELINE        = "WXC_Blog_detail_post_dateline";
    public static final String BLOG_DETAIL_POST_READ_COUNT      = "WXC_Blog_detail_read_count";
    public static final String BLOG_DETAIL_POST_USERID          = "WXC_Blog_detail_userid";

    /**
     * Blog document and profile keys, kept apart from the blog detail keys above.
     */
    public static final String BLOG_DOC_USER_ID = "WXC_Blog_doc_userid";
    public static final String BLOG_DOC_COUNT = "WXC_Blog_doc_count";
    public static final String BLOG_PROFILE_AVATAR = "WXC_Blog_profile_avatar";
    public static final String BLOG_PROFILE_NAME = "WXC_Blog_profile_name";
    public static final String BLOG_DOC_CATID = "WXC_Blog_doc_catid";

    public static final String MESSAGE_DETAIL_POST_ID = "WXC_Message_detail_postid";

    /**
     * FORUM_DETAIL_POST_SUBID and FORUM_POST_SUBID are separate keys with different values, so
     * they cannot be swapped for each other.
     */
    public static final String FORUM_DETAIL_POST_ID = "WXC_Forum_detail_postid";
    public static final String FORUM_DETAIL_POST_SUBID = "WXC_Forum_detail_post_subid";
    public static final String FORUM_POST_SUBID                  = "WXC_Forum_post_subid";
    public static final String FORUM_POST_CATEGORY_TITLE         = "WXC_Forum_post_category_title";


    /**
     * The two request codes differ by one. Keep them distinct so a result can be matched to the
     * code that started it.
     */
    public static final int REQUEST_CODE_LOGIN = 4113;
    public static final int REQUEST_CODE_COMMENT = 4114;

    /**
     * The horizontal distance threshold (250) is larger than the vertical one (100). The minimum
     * velocity is a separate limit of 200.
     */
    public static final int FLING_VERTICAL_DISTANCE     = 100;
    public static final int FLING_HORIZONTAL_DISTANCE  = 250;
    public static final int FLING_VELOCITY_MIN = 200;

}

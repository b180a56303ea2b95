package qsbk.app.ye.network;

public class UrlConstants {
    public static final String PROTOCOL = "https://";
    /**
     * Has no trailing slash; each path below supplies its own leading slash.
     */
    public static final String DOMAIN = PROTOCOL + "api.videoapp.example";

    // 1. 基础协议
    public static final String UPDATE = DOMAIN + "/api/v1/version";
    public static final String SIGNUP = DOMAIN + "/api/v1/user/signup";
    public static final String SIGNIN = DOMAIN + "/api/v1/user/signin";
    /**
     * Template that takes the user id; unlike SIGNIN, it names the user in the path, which ends in
     * /token.
     */
    public static final String LOGIN_BY_USERID = DOMAIN + "/api/v1/user/%1$s/token";
    /**
     * Same path as VIDEO_PLAY_COUNT_STATISTICS further down, so both names reach one endpoint.
     */
    public static final String PALYTIMES_VALIDATION = DOMAIN + "/api/v1/pic/mystatistics";

    // 3. 用户相关
    public static final String USER_INFO = DOMAIN + "/api/v1/user/%1$s";
    public static final String USER_EDIT = DOMAIN + "/api/v1/user/modify";
    public static final String GET_CODE = DOMAIN + "/api/v1/user/phone/getcode";
    public static final String MOBILE_INFO_COMPLETE = DOMAIN + "/api/v1/user/phone/update";
    public static final String MOBILE_SIGNUP = DOMAIN + "/api/v1/user/phone/signup";
    public static final String MOBILE_SIGNIN = DOMAIN + "/api/v1/user/phone/signin";
    public static final String MOBILE_FORGET_PWD = DOMAIN + "/api/v1/user/phone/retrieve";
    public static final String LOGOUT = DOMAIN + "/api/v1/user/logout";
    public static final String BIND_ACCOUNT = DOMAIN + "/api/v1/user/bind";

    // 4. 3rd
    public static final String SPEED_TEST = DOMAIN + "/api/v1/config/speed/test";
    /**
     * The three upload entries share the upload prefix and differ only in the last segment: video,
     * head or tag.
     */
    public static final String UPLOAD_VIDEO_TOKEN = DOMAIN + "/api/v1/upload/video";
    public static final String UPLOAD_HEAD_TOKEN = DOMAIN + "/api/v1/upload/head";
    public static final String UPLOAD_CHANNEL_COVER_TOKEN = DOMAIN + "/api/v1/upload/tag";
    public static final String HTTPDNS = DOMAIN +"/api/v1/config/httpdns";

    // 5. 基础
    public static final String CITY_LIST = DOMAIN + "/api/v1/init/citylist";
    public static final String USER_SEARCH = DOMAIN + "/api/v1/user/search";

    // 6. 推送
    public final static String BIND_PUSH_TOEKN = DOMAIN + "/api/v1/push/bind";
    public final static String BIND_PUSH_USER_BIND = DOMAIN + "/api/v1/push/user/bind";
    public final static String UNBIND_PUSH_TOEKN = DOMAIN + "/api/v1/push/unbind";

    // 7. 订阅标签
    public final static String USER_CHANNEL = DOMAIN + "/api/v1/tag/userlist";
    public final static String CHANNEL = DOMAIN + "/api/v1/tag/get";
    public final static String FOLLOW_CHANNEL = DOMAIN + "/api/v1/tag/follow";
    public final static String UNFOLLOW_CHANNEL = DOMAIN + "/api/v1/tag/unfollow";
    public final static String CHANNEL_SEARCH = DOMAIN + "/api/v1/tag/search";
    public final static String CHANNEL_CREATE = DOMAIN + "/api/v1/tag/add";
    public final static String CHANNEL_DETAIL = DOMAIN + "/api/v1/tag/detail";
    public final static String CHANNEL_MODIFY = DOMAIN + "/api/v1/tag/modify";
    public final static String HIDE_CHANNEL_VIDOE = DOMAIN + "/api/v1/tag/hide";

    // 8. 视频相关
    public final static String VIDEO_DETAIL = DOMAIN + "/api/v1/pic/%1$s";
    /**
     * Takes the video id, as VIDEO_DETAIL does; delete, report and forward differ only in the
     * segment after the id.
     */
    public final static String DELETE_VIDOE = DOMAIN + "/api/v1/pic/%1$s/delete";
    public final static String REPORT_VIDOE = DOMAIN + "/api/v1/pic/%1$s/report";
    public final static String VIDEO_PLAY_COUNT_STATISTICS = DOMAIN + "/api/v1/pic/mystatistics";
    public final static String SHARE_REPORT = DOMAIN + "/api/v1/pic/%1$s/forward";

    // 9. 喜欢
    public final static String LIKE = DOMAIN + "/api/v1/pic/%1$s/like";
    /**
     * Pairs with LIKE; both take the video id as %1$s.
     */
    public final static String UNLIKE = DOMAIN + "/api/v1/pic/%1$s/unlike";

    // 10. 消息
    public final static String MESSAGES = DOMAIN + "/api/v1/notice/get_list";

    // 11. 评论
    public final static String COMMENTS = DOMAIN + "/api/v1/pic/%1$s/comment/list";
    /**
     * Takes the same video id as COMMENTS, so one id serves both listing and adding comments.
     */
    public final static String COMMENT = DOMAIN + "/api/v1/pic/%1$s/comment/add";

    // 12. feed
    public final static String HOT = DOMAIN + "/api/v1/feed/hot";
    /**
     * Feed endpoints have no placeholder, so paging must travel as request parameters rather than
     * in the path.
     */
    public final static String FOLLOW = DOMAIN + "/api/v1/feed/follow";
    public final static String NEARBY = DOMAIN + "/api/v1/feed/nearby";

    //用户视频列表API
    public final static String USER_VIDEO = DOMAIN + "/api/v1/user/%1$s/pic";

    //关注相关API
    public final static String USER_FOLLOW_LIST = DOMAIN + "/api/v1/user/%1$s/followlist";
    /**
     * Like USER_FOLLOW_LIST, takes one user id; the two lists differ only in the followlist versus
     * followedlist segment.
     */
    public final static String USER_FOLLOWED_LIST = DOMAIN + "/api/v1/user/%1$s/followedlist";
    public final static String USER_FOLLOW = DOMAIN + "/api/v1/user/%1$s/follow";
    public final static String USER_UNFOLLOW = DOMAIN + "/api/v1/user/%1$s/unfollow";
}

/*
 * Builds the request address for each platform server endpoint as a string, with no network access
 * and no state of its own. Each static method joins one of five base constants from AppConstants
 * to a fixed path with String.format, then appends any query parameters taken from its arguments.
 * The result therefore depends only on those arguments and the constants, apart from
 * topicDetailInfoUrl, which also reads the logged-in user id. Only the explore and dating keyword
 * searches URL-encode a value; every other string argument is inserted exactly as given. The
 * nested Size type carries the width and height for sized image addresses.
 */
package com.jalritec.api;

import android.graphics.Rect;
import android.text.TextUtils;

import com.jalritec.config.AppConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 平台服务器接口
 */
public class PFInterface {
    /**
     * Login, register, binding and the plain user lookup are built on PLATFORM_ACCOUNT_BASE_URL
     * rather than PLATFORM_SERVER_BASE_URL. The pattern is a bare %s%s and every path starts with
     * a slash, so a base constant that ended in a slash would produce a double slash.
     */
    public static String loginAccountUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/login");
        return urlStr;
    }

    /**
     * Each login variant differs from loginAccountUrl only by an extra path segment under /login,
     * such as /login/phone. No credentials go into the address, so nothing here needs encoding.
     */
    public static String loginPhoneUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/login/phone");
        return urlStr;
    }

    public static String loginQQUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/login/qq");
        return urlStr;
    }

    public static String loginSinaUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/login/sina");
        return urlStr;
    }

    /**
     * The register builders follow the same shape under /register. None of them take arguments, so
     * the returned string is the same on every call as long as the base constant does not change.
     */
    public static String registAccountUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/register");
        return urlStr;
    }

    public static String registPhoneUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/register/phone");
        return urlStr;
    }

    public static String registSinaUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/register/sina");
        return urlStr;
    }

    public static String registWeixinUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/login/weixin");
        return urlStr;
    }

    /**
     * The binding builders put the bound channel in the last path segment, for example
     * /binding/email, and add no query string.
     */
    public static String bindingPhoneUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/binding/phone");
        return urlStr;
    }

    public static String bindingEmailUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/binding/email");
        return urlStr;
    }

    public static String bindingSinaUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/binding/sina");
        return urlStr;
    }

    /**
     * This is the one user address on the account base; the profile and property lookups below use
     * the server base. A userId of 7 yields the account base followed by /user?userId=7.
     */
    public static String userInfoUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_ACCOUNT_BASE_URL, "/user", userId);
        return urlStr;
    }

    /**
     * The id is rendered with %d, so zero and negative values pass through unchanged, for example
     * -1 becomes userId=-1. No range check is made here.
     */
    public static String userProfileUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/user/profile", userId);
        return urlStr;
    }

    public static String userPropertyUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/user/property", userId);
        return urlStr;
    }

    /**
     * The modify builders return the bare endpoint with no query string. Nothing about the user or
     * the change being made is encoded in the address itself.
     */
    public static String userModifyPropertyUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/user/modifyproperty");
        return urlStr;
    }

    public static String userModifyProfileUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/user/modifyprofile");
        return urlStr;
    }

    public static String userModifyLocationUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/user/modifylocation");
        return urlStr;
    }

    /**
     * The endpoint has no arguments, so any receipt or purchase data has to be supplied by the
     * caller outside this address.
     */
    public static String iapVerifyUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/iap/verify");
        return urlStr;
    }

    /**
     * The Alipay coin trade, item payment and concert payment addresses use the same final
     * segments as the wxpay builders further down, under a different prefix. For example,
     * itemtrade2 appears under both /alipay and /wxpay.
     */
    public static String alipayCoinTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/alipay/itemtrade2");
        return urlStr;
    }

    public static String alipayItemTradePayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/alipay/itemtradepay");
        return urlStr;
    }

    public static String alipayConcertTradePayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/alipay/concerttradepay");
        return urlStr;
    }

    /**
     * Delegates to the Rect overload with an all-zero rectangle, so both size numbers come out as
     * 0. An attId of 42 gives the attachment base followed by /attachment?id=42&size=0x0.
     */
    public static String attachmentDownloadUrl(int attId) {
        return attachmentDownloadUrl(attId, new Rect(0, 0, 0, 0));
    }

    /**
     * Takes the id as a String and inserts it unencoded through %s, whereas
     * attachmentDownloadUrlWithNoSize takes an int. Neither of them sends a size parameter.
     */
    public static String attachmentDownloadUrlNoSize(String attId) {
        String urlString = String.format("%s%s?id=%s", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/attachment",
                attId);
        return urlString;
    }

    public static String attachmentDownloadUrlWithNoSize(int attId) {
        String urlString = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/attachment",
                attId);
        return urlString;
    }

    /**
     * size must be non-null, because its fields are read while the format arguments are evaluated.
     * A null Rect throws NullPointerException before any string is built.
     */
    public static String attachmentDownloadUrl(int attId, Rect size) {
        String urlString = String.format("%s%s?id=%d&size=%dx%d", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL,
                "/attachment", attId, size.right, size.top);
        return urlString;
    }

    /**
     * Uses the /img path rather than /attachment and reads the width first, then the height, from
     * Size. new Size(200, 100) therefore yields size=200x100 after the id.
     */
    public static String imageAttachmentUrl(int attId, Size imageSize) {
        String urlString = String.format("%s%s?id=%d&size=%dx%d", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/img",
                attId, imageSize.getW(), imageSize.getH());
        return urlString;
    }

    /**
     * String-id variant of the sized image address. The id goes in as given, so it must already be
     * fit to place in a query string.
     */
    public static String imageAttachmentUrl(String attId, Size imageSize) {
        String urlString = String.format("%s%s?id=%s&size=%dx%d", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/img",
                attId, imageSize.getW(), imageSize.getH());
        return urlString;
    }

    /**
     * Leaves the size parameter out entirely, unlike the two imageAttachmentUrl overloads that
     * take a Size and always append one.
     */
    public static String imageAttachmentUrl(String attId) {
        String urlString = String.format("%s%s?id=%s", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/img", attId);
        return urlString;
    }

    /**
     * Built on the attachment base, alongside the attachment and image addresses, rather than on
     * the main server base.
     */
    public static String qiniuCallBackUrl() {
        String urlString = String.format("%s%s", AppConstants.PLATFORM_SERVER_ATTACHMENT_URL, "/qiniu/callback");
        return urlString;
    }

    /**
     * The call apply and accept actions carry no query. Only callPermissionUrl names the two users
     * involved.
     */
    public static String callApplyUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/call/apply");
        return urlStr;
    }

    public static String callAcceptUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/call/accept");
        return urlStr;
    }

    /**
     * The two ids go into the query in argument order. A userId of 3 and a toUserId of 9 give
     * /call/permission?userId=3&toUserId=9.
     */
    public static String callPermissionUrl(int userId, int toUserId) {
        String urlStr = String.format("%s%s?userId=%d&toUserId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/call/permission", userId, toUserId);
        return urlStr;
    }

    /**
     * The circle id is sent under the generic id parameter, the same name the topic, music and
     * concert detail builders use for their own ids.
     */
    public static String circleDetailInfoUrl(int circleId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/circle", circleId);
        return urlStr;
    }

    /**
     * The query order differs from the argument order: tag is written before userId even though
     * userId is the first argument. With userId 5, tag 2, page 0, size 20 and time 0, the query
     * reads tag=2&userId=5&page=0&size=20&time=0.
     */
    public static String circleListUserFollowUrl(int userId, int tag, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?tag=%d&userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/circle/followed", tag, userId, pageIndex, size, time);
        return urlStr;
    }

    public static String circlePublishTopicUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/circle/topic");
        return urlStr;
    }

    /**
     * Most paged lists in this class share the page, size and time trio, all written with %d. time
     * is a long here, so large values are printed in full.
     */
    public static String circleTopicListUrl(int circleId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/circle/topics", circleId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * visitorId is the second argument but the first query parameter, ahead of page. Callers
     * passing positionally must keep the Java argument order, not the query order.
     */
    public static String exploreNewestUrl(int pageIndex, int visitorId, int size, long time) {
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/newest", visitorId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Same shape and argument order as exploreNewestUrl; only the /explore/hot path differs.
     */
    public static String exploreHotUrl(int pageIndex, int visitorId, int size, long time) {
        String urlStr = String.format("%s%s?visitor=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/explore/hot", visitorId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Builds the address with the URL-encoded keyword first, then overwrites it with a
     * keyword-free version when TextUtils.isEmpty reports the keyword empty. An empty keyword
     * therefore drops the parameter instead of sending keyword= with nothing after it. Coordinates
     * use %f, which prints six decimals, so a longitude of 116.4 becomes longitude=116.400000.
     */
    public static String exploreUsersUrl(int pageIndex, int size, long time, int gender, String keyword, double longitude, double latitude) {
        String urlStr = null;
        try {
            // URLEncoder.encode with UTF-8 turns spaces into plus signs and escapes non-ASCII
            // bytes as percent sequences. The text piano lesson, for example, is sent as
            // piano+lesson.
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/users", pageIndex, size, time, gender, URLEncoder.encode(keyword, "UTF-8"), longitude, latitude);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run. If it
            // did, urlStr would keep its null value unless the keyword is empty.
            e.printStackTrace();
        }
        // This check runs after the encoded attempt. Whenever keyword is empty, the keyword-free
        // string replaces whatever the try block produced.
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/users", pageIndex, size, time, gender, longitude, latitude);
        }
        return urlStr;
    }

    /**
     * Same two-step build as exploreUsersUrl, against /explore/teachers: the address with the
     * encoded keyword comes first and is replaced by a keyword-free query when keyword is empty.
     */
    public static String exploreTeachersUrl(int pageIndex, int size, long time, int gender, String keyword, double longitude, double latitude) {
        String urlStr = null;
        try {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&keyword=%s&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/teachers", pageIndex, size, time, gender, URLEncoder.encode(keyword, "UTF-8"), longitude, latitude);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&gender=%d&longitude=%f&latitude=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/teachers", pageIndex, size, time, gender, longitude, latitude);
        }
        return urlStr;
    }

    /**
     * Unlike the users and teachers searches, there is no gender parameter, and the coordinates
     * are sent as lon and lat rather than longitude and latitude.
     */
    public static String exploreCoursesUrl(int pageIndex, int size, long time, String keyword, double longitude, double latitude) {
        String urlStr = null;
        try {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&keyword=%s&lon=%f&lat=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/courses", pageIndex, size, time,
                    URLEncoder.encode(keyword, "UTF-8"), longitude, latitude);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // As in the other explore searches, an empty keyword makes the second format win. The
        // query then ends at lat with no keyword parameter.
        if (TextUtils.isEmpty(keyword)) {
            urlStr = String.format("%s%s?page=%d&size=%d&time=%d&lon=%f&lat=%f",
                    AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/courses", pageIndex, size, time, longitude, latitude);
        }
        return urlStr;
    }

    /**
     * Fixed address with no paging or filter values.
     */
    public static String exploreMenusUrl() {
        return String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/menus");
    }

    /**
     * styles is inserted verbatim after styles=. A value containing & or = would split into
     * further parameters, so callers must pass it already in query-safe form.
     */
    public static String exploreCommendUrl(String styles) {
        return String.format("%s%s?styles=%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/commend", styles);
    }

    /**
     * The five friendship list addresses share one query shape, userId then page, size and time,
     * and differ only in the final path segment: contacts, friends, followed, fans or blacklist.
     */
    public static String friendshipContactsUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/contacts", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String friendshipUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/friends", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String friendshipFollowedUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/followed", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String friendshipFansUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/fans", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String friendshipBlacklistUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/friendship/blacklist", userId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * The follow, unfollow, black and unblack actions take no arguments. The address names only
     * the action, not the users involved.
     */
    public static String friendshipFollowUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/friendship/follow");
        return urlStr;
    }

    public static String friendshipUnFollowUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/friendship/unfollow");
        return urlStr;
    }

    public static String friendshipBlackUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/friendship/black");
        return urlStr;
    }

    public static String friendshipUnBlackUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/friendship/unblack");
        return urlStr;
    }

    /**
     * Takes a size but no page or time, so this list cannot be paged through the address.
     */
    public static String giftListUrl(int userId, int size) {
        String urlStr = String.format("%s%s?userId=%d&size=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/gift", userId, size);
        return urlStr;
    }

    /**
     * The flower, present, presentmusic and randompresentmusic actions all return bare paths under
     * /gift.
     */
    public static String giftFlowerUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/gift/flower");
        return urlStr;
    }

    /**
     * The summary is keyed by userId alone. A userId of 12 gives /gift/summary?userId=12.
     */
    public static String giftSummaryUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/gift/summary", userId);
        return urlStr;
    }

    public static String giftPresentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/gift/present");
        return urlStr;
    }

    public static String giftPresentMusicUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/gift/presentmusic");
        return urlStr;
    }

    public static String giftRandomPresentMusicUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/gift/randompresentmusic");
        return urlStr;
    }

    /**
     * Maps the boolean to a number for isRedeem: true gives isRedeem=1 and false gives isRedeem=0.
     */
    public static String itemVipInfoUrl(boolean isRedeem) {
        String urlStr = String.format("%s%s?isRedeem=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/vip", !isRedeem ? 0 : 1);
        return urlStr;
    }

    public static String itemCoinInfoUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/item/coin");
        return urlStr;
    }

    /**
     * Chooses between two endpoints. A type equal to cash in any letter case, such as CASH, goes
     * to /item/cash with no query; any other value goes to /item/redeem with type attached. type
     * must be non-null, because equalsIgnoreCase is called on it directly.
     */
    public static String itemRedeemUrl(String type) {
        String urlStr = null;
        if (type.equalsIgnoreCase("cash")) {
            urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/item/cash");
        } else {
            urlStr = String.format("%s%s?type=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                    "/item/redeem", type);
        }
        return urlStr;
    }

    /**
     * Unlike itemRedeemUrl, no value of type is treated specially: every value lands unencoded in
     * the type parameter.
     */
    public static String itemRealityRedeemUrl(String type) {
        String urlStr = String.format("%s%s?type=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/realityredeem", type);
        return urlStr;
    }

    /**
     * time is an int in the item list builders, unlike the long used by most other paged lists
     * here, so callers holding a long must narrow it first.
     */
    public static String itemVirtualUrl(int page, int size, int time) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/virtual", page, size, time);
        return urlStr;
    }

    /**
     * Puts a fixed isRedeem=1 ahead of the paging values and appends redeems unencoded at the end.
     * Page 0, size 10, time 0 and redeems abc give isRedeem=1&page=0&size=10&time=0&redeems=abc.
     */
    public static String itemVirtualUrl(int page, int size, int time, String redeems) {
        String urlStr = String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/virtual", page, size, time, redeems);
        return urlStr;
    }

    /**
     * Same query shape as the redeeming itemVirtualUrl overload, against /item/reality.
     */
    public static String itemRealityUrl(int page, int size, int time, String redeems) {
        String urlStr = String.format("%s%s?isRedeem=1&page=%d&size=%d&time=%d&redeems=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item/reality", page, size, time, redeems);
        return urlStr;
    }

    /**
     * Paging only, with no redeem flag, matching the three-argument itemVirtualUrl apart from the
     * path.
     */
    public static String itemHotUrl(int page, int size, int time) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/item/hot",
                page, size, time);
        return urlStr;
    }

    /**
     * The item id is sent as id on the bare /item path.
     */
    public static String itemDetailUrl(int itemId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/item", itemId);
        return urlStr;
    }

    /**
     * messageId fills the id parameter. An id of 4 with page 1, size 20 and time 0 gives
     * id=4&page=1&size=20&time=0.
     */
    public static String messageListUrl(int messageId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/message", messageId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * The userId argument is sent under the parameter name id, not userId.
     */
    public static String messageBadgeUrl(int userId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/message/badge", userId);
        return urlStr;
    }

    /**
     * Sends only the music id. The two-argument overload adds visitor after it.
     */
    public static String musicDetailInfoUrl(int musicId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/music", musicId);
        return urlStr;
    }

    /**
     * visitor follows id in the query. Apart from that, the path and id are the same as in the
     * one-argument overload.
     */
    public static String musicDetailInfoUrl(int musicId, int visitor) {
        String urlStr = String.format("%s%s?id=%d&visitor=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/music", musicId,
                visitor);
        return urlStr;
    }

    /**
     * The save, comment, like and reward actions under /music are bare paths with no query.
     */
    public static String musicSaveUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/music/save");
        return urlStr;
    }

    public static String musicCommentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/music/comment");
        return urlStr;
    }

    public static String musicLikeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/music/like");
        return urlStr;
    }

    /**
     * Same id, page, size and time shape as the other comment lists, with the music id as id.
     */
    public static String musicCommentListUrl(int musicId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/comments", musicId, pageIndex, size, time);
        return urlStr;
    }

    public static String musicRewardUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/music/reward");
        return urlStr;
    }

    /**
     * tradeNo is inserted with %s and no encoding, so it must contain only characters valid in a
     * query value.
     */
    public static String orderStatus(String tradeNo) {
        String urlStr = String.format("%s%s?tradeNo=%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/order/status", tradeNo);
        return urlStr;
    }

    /**
     * The id goes to /pay_trade/status, a different path from orderStatus, and is also inserted
     * unencoded.
     */
    public static String payTradeStatus(String id) {
        String urlStr = String.format("%s%s?id=%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/pay_trade/status", id);
        return urlStr;
    }

    public static String payCancel() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/pay/cancel");
        return urlStr;
    }

    /**
     * The user whose topics are listed is sent as id, not userId, followed by the usual paging
     * trio.
     */
    public static String personalTopicListUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/personal/topics", userId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Same shape as personalTopicListUrl, against /personal/commentTopics.
     */
    public static String personalCommentTopicListUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/personal/commentTopics", userId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Both users are sent, userId as id and visitorId as visitor, ahead of the paging values.
     */
    public static String personalMusicListUrl(int userId, int visitorId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&visitor=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/personal/musics", userId, visitorId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * imVersion uses %.1f, which keeps one decimal place, so a value of 3 prints as 3.0. bid, bvrs
     * and osType are inserted without encoding.
     */
    public static String sysConfigUrl(int userId, String bid, String bvrs, String osType, float imversion) {
        String urlStr = String.format("%s%s?userId=%d&bid=%s&bvrs=%s&os=%s&imVersion=%.1f",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/sys/config", userId, bid, bvrs, osType, imversion);
        return urlStr;
    }

    /**
     * Overload without userId or imVersion: only bid, bvrs and os are sent, in that order.
     */
    public static String sysConfigUrl(String bid, String bvrs, String osType) {
        String urlStr = String.format("%s%s?bid=%s&bvrs=%s&os=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/sys/config", bid, bvrs, osType);
        return urlStr;
    }

    /**
     * The visitor value is not an argument. It comes from
     * AccountInfoManager.sharedManager().loginUserId() each time this runs, so the result depends
     * on whoever is logged in at the moment of the call.
     */
    public static String topicDetailInfoUrl(int topicId) {
        String urlStr = String.format("%s%s?id=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/talk", topicId, AccountInfoManager.sharedManager().loginUserId());
        return urlStr;
    }

    /**
     * The comment, like and unlike actions under /talk are bare paths.
     */
    public static String topicCommentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/talk/comment");
        return urlStr;
    }

    public static String topicLikeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/talk/like");
        return urlStr;
    }

    public static String topicUnLikeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/talk/unlike");
        return urlStr;
    }

    /**
     * The comment list and the like-user list for a topic both use the id, page, size and time
     * shape, with the topic id as id.
     */
    public static String topicCommentListUrl(int topicId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/talk/comments", topicId, pageIndex, size, time);
        return urlStr;
    }

    public static String topicLikeUserListUrl(int topicId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/talk/likeusers", topicId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * The task list and task records builders send only userId. taskExecuteUrl sends nothing.
     */
    public static String taskListUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/task", userId);
        return urlStr;
    }

    public static String taskRecordsUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/task/records", userId);
        return urlStr;
    }

    public static String taskExecuteUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/task/execute");
        return urlStr;
    }

    /**
     * teacherSummary and teacherCourses key on userId, not on a teacher id parameter.
     */
    public static String teacherSummary(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/summary", userId);
        return urlStr;
    }

    /**
     * pageNum, pageSize and lastTime are written to the page, size and time parameters in that
     * order.
     */
    public static String teacherCourses(int userId, int pageNum, int pageSize, long lastTime) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/courses", userId, pageNum, pageSize, lastTime);
        return urlStr;
    }

    public static String teachModifyScheduleUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/modifyschedule");
        return urlStr;
    }

    /**
     * The course id is sent as id for both the detail and the destroy address.
     */
    public static String courseInfo(int courseId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/course", courseId);
        return urlStr;
    }

    /**
     * The save path takes no id, so which course is saved is not part of the address.
     */
    public static String courseSave() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course/save");
        return urlStr;
    }

    public static String courseDestroy(int courseId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/course/destroy", courseId);
        return urlStr;
    }

    /**
     * wxpay counterparts of the Alipay trade addresses, with matching final segments.
     */
    public static String weixinPayCoinTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/wxpay/itemtrade2");
        return urlStr;
    }

    public static String weixinPayItemTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/wxpay/itemtradepay");
        return urlStr;
    }

    public static String weixinPayConcertTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/wxpay/concerttradepay");
        return urlStr;
    }

    /**
     * The IM pull and config builders both send the user as userId on paths under /im.
     */
    public static String impullUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/im/pull", userId);
        return urlStr;
    }

    public static String imConfigUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/im/config", userId);
        return urlStr;
    }

    /**
     * phone is inserted raw. A leading plus sign would be read as a space by form-style query
     * decoding unless the caller encodes it first.
     */
    public static String checkCodeUrl(String phone) {
        String urlStr = String.format("%s%s?phone=%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/phone/checkcode", phone);
        return urlStr;
    }

    /**
     * musicWebUrl, musicAppUrl, devicePianoUrl and accountForgetpwd are the only builders on
     * PLATFORM_MUSIC_WEB_SERVER. Here the id is a String inserted as given.
     */
    public static String musicWebUrl(String musicId) {
        String urlStr = String.format("%s%s?id=%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/music", musicId);
        return urlStr;
    }

    public static String musicAppUrl(String appId) {
        String urlStr = String.format("%s%s?id=%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/app", appId);
        return urlStr;
    }

    /**
     * The push token upload endpoint takes no arguments, so the token is not part of the address.
     */
    public static String tokenUploadUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/apns/tokenupload");
        return urlStr;
    }

    /**
     * Sends userId as a query parameter on /teacher/certification.
     */
    public static String teacherCertificationUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/certification", userId);
        return urlStr;
    }

    public static String teacherApplyUrl(int userId) {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/apply");
        return urlStr;
    }

    /**
     * Bare /teacher/modifylocation path, parallel to userModifyLocationUrl on /user.
     */
    public static String teacherModifyLocationUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/teacher/modifylocation");
        return urlStr;
    }
    /**
     * Fixed /item/rmb address with no query.
     */
    public static String itemRmbUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/item/rmb");
        return urlStr;
    }

    /**
     * The cash info, trades and records builders all key on userId. The two list builders add the
     * page, size and time trio.
     */
    public static String cashInfoUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/cash/info",
                userId);
        return urlStr;
    }

    public static String cashTradeUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/trades", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String cashApplyUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/apply");
        return urlStr;
    }

    public static String cashRecordsUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/cash/records", userId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Same userId and paging shape as cashTradeUrl, under /coin/trades.
     */
    public static String coinTradeUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/coin/trades", userId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Starts from the keyword-free address and replaces it only when keywords is non-empty, the
     * reverse of the explore searches. If encoding fails, the keyword-free address is kept.
     * keywords must be non-null, because isEmpty is called on it directly. The floats print with
     * six decimals, so a range of 5 becomes range=5.000000.
     */
    public static String datingTeacherUrl(String keywords, float lon, float lat, float range) {
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/teachers", lon, lat, range);
        if (!keywords.isEmpty()) {
            try {
                urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&keywords=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                        "/dating/teachers", lon, lat, range, URLEncoder.encode(keywords, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return urlStr;
    }

    /**
     * list is the only integer here and comes last. datingConcertsListUrl fixes it at 1.
     */
    public static String datingConcertsUrl(float lon, float lat, float range, int list) {
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&list=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/concerts", lon, lat, range, list);
        return urlStr;
    }

    /**
     * Coordinates and range only, each printed with %f, so lat 30.25 becomes lat=30.250000.
     */
    public static String datingUsersUrl(float lon, float lat, float range) {
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/dating/users", lon, lat, range);
        return urlStr;
    }

    /**
     * Concert trade records follow the userId, page, size and time shape used by the cash lists.
     */
    public static String concertTradeRecordsUrl(int userId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?userId=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/records", userId, pageIndex, size, time);
        return urlStr;
    }

    public static String concertTradeOrderUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/order2");
        return urlStr;
    }

    public static String concertTradeOrder2Url() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/concert_trade/order2");
        return urlStr;
    }

    /**
     * Bare /concert_trade/service path.
     */
    public static String concertTradeServiceUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/concert_trade/service");
        return urlStr;
    }

    /**
     * Follows the same pattern as datingTeacherUrl: userId is always sent, and keywords is
     * URL-encoded and appended only when it is non-empty. keywords must be non-null.
     */
    public static String datingTeacherCourses(int userId, String keywords) {
        String urlStr = String.format("%s%s?userId=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/dating/courses", userId);
        if (!keywords.isEmpty()) {
            try {
                urlStr = String.format("%s%s?userId=%d&keywords=%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/dating/courses", userId, URLEncoder.encode(keywords, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return urlStr;
    }

    /**
     * The arguments arrive as lon, lat, userId, but the query puts userId first. With lon 120.5,
     * lat 30.25 and userId 8, the query reads userId=8&lon=120.500000&lat=30.250000.
     */
    public static String datingSearchRecommendUrl(float lon, float lat, int userId) {
        String urlStr = String.format("%s%s?userId=%d&lon=%f&lat=%f", AppConstants.PLATFORM_SERVER_BASE_URL, "/dating/searchrecommend", userId, lon, lat);
        return urlStr;
    }

    /**
     * Takes double coordinates and a float range and always sends list=1, giving the same query
     * shape as datingConcertsUrl called with a list value of 1.
     */
    public static String datingConcertsListUrl(double lon, double lat, float range) {
        String urlStr = String.format("%s%s?lon=%f&lat=%f&range=%f&list=1", AppConstants.PLATFORM_SERVER_BASE_URL, "/dating/concerts", lon, lat, range);
        return urlStr;
    }

    /**
     * The course trade actions, order, remark, accept, pay, grade, renewal and cancel, are bare
     * paths. Only courseTradeOrderInfo carries an id.
     */
    public static String courseTradeOrderUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/order");
        return urlStr;
    }

    /**
     * The order id is sent as id on the bare /course_trade path.
     */
    public static String courseTradeOrderInfo(int orderId) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade", orderId);
        return urlStr;
    }

    public static String courseTradeRemarkUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/remark");
        return urlStr;
    }

    public static String courseTradeAcceptUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/accept");
        return urlStr;
    }

    public static String courseTradePayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/pay");
        return urlStr;
    }

    public static String courseTradeGradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/grade");
        return urlStr;
    }

    public static String courseTradeRenewalUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/renewal");
        return urlStr;
    }

    public static String courseTradeCancelUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/course_trade/cancel");
        return urlStr;
    }

    /**
     * The explore, store and popup ad addresses carry no query. Only adsPostUrl adds a postId.
     */
    public static String adsExploreUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/explore");
        return urlStr;
    }

    public static String adsStoreUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/store");
        return urlStr;
    }

    /**
     * The post id is sent as postId, not id, which sets this apart from the classroom and post
     * builders below.
     */
    public static String adsPostUrl(int postId) {
        String urlStr = String.format("%s%s?postId=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/post", postId);
        return urlStr;
    }

    public static String adsPopupUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/ad/popup");
        return urlStr;
    }

    /**
     * Both concertUrl and concertTradeUrl send their single id as id, on /concert and
     * /concert_trade respectively.
     */
    public static String concertUrl(int cid) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/concert", cid);
        return urlStr;
    }

    public static String concertTradeUrl(int oid) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/concert_trade", oid);
        return urlStr;
    }

    /**
     * The trades and trades2 lists take the same arguments and differ only in the path segment.
     */
    public static String concertTradesUrl(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/trades", cid, pageIndex, size, time);
        return urlStr;
    }

    public static String concertTrades2Url(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/trades2", cid, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Cash payment for a concert trade takes no arguments.
     */
    public static String concertTradeCashPayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert_trade/cashpay");
        return urlStr;
    }

    /**
     * Support users for a concert use the id, page, size and time shape.
     */
    public static String concertSupportusersUrl(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/supportusers", cid, pageIndex, size, time);
        return urlStr;
    }

    /**
     * visitor comes last, after the paging values, unlike exploreNewestUrl, where it comes first.
     */
    public static String classroomCommendUrl(int page, int size, long time, int visitor) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/classroom/commend", page, size, time, visitor);
        return urlStr;
    }

    /**
     * The classroom detail is served from /post, with the string id inserted as given and the
     * visitor id after it.
     */
    public static String classroomDetailUrl(String classroomId, int visitor) {
        String urlStr = String.format("%s%s?id=%s&visitor=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post", classroomId, visitor);
        return urlStr;
    }

    /**
     * The comment list and the like-user list for a post share the id, page, size and time shape
     * and differ only in path.
     */
    public static String classroomCommentsUrl(int postId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/comments", postId, pageIndex, size, time);
        return urlStr;
    }

    public static String classroomLikesUrl(int postId, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/likeusers", postId, pageIndex, size, time);
        return urlStr;
    }

    /**
     * The post comment and like actions are bare paths.
     */
    public static String classroomCommentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/comment");
        return urlStr;
    }

    public static String classroomLikeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/post/like");
        return urlStr;
    }

    /**
     * The item trade actions, order, cancel, refund, received, cashpay and coinpay, all sit under
     * /item_trade without a query.
     */
    public static String itemTradeOrderUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/order");
        return urlStr;
    }

    /**
     * Requests the bare /item_trade resource with the string id inserted unencoded.
     */
    public static String tradeOrderStatusUrl(String id) {
        String urlStr = String.format("%s%s?id=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade", id);
        return urlStr;
    }

    public static String cancelTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/cancel");
        return urlStr;
    }

    public static String refundTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/refund");
        return urlStr;
    }

    public static String receivedTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/received");
        return urlStr;
    }

    public static String tradePayCashUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/cashpay");
        return urlStr;
    }

    public static String tradePayCoinUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/item_trade/coinpay");
        return urlStr;
    }

    /**
     * Bare /music/share path.
     */
    public static String musicShareUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/music/share");
        return urlStr;
    }

    /**
     * Concert comments use the id, page, size and time shape shared with the other comment lists.
     */
    public static String concertCommentsUrl(int id, int page, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/comments", id, page, size, time);
        return urlStr;
    }

    public static String concertCommentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/concert/comment");
        return urlStr;
    }

    /**
     * Sends the same bid, bvrs and os trio as the short sysConfigUrl overload, all unencoded.
     */
    public static String locationCitiesUrl(String bid, String bvrs, String os) {
        String urlStr = String.format("%s%s?bid=%s&bvrs=%s&os=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/location/cities", bid, bvrs, os);
        return urlStr;
    }

    /**
     * The paging values are fixed in the string as page=0, size=50 and time=0, so a caller cannot
     * ask for a later page or a different count.
     */
    public static String toneAllUrl() {
        String urlStr = String.format("%s%s?page=0&size=50&time=0",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/tone/all");
        return urlStr;
    }

    /**
     * The group id is sent as id. groupMemberUrl uses the same parameter name on /group/members.
     */
    public static String groupUrl(int gid) {
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group", gid);
        return urlStr;
    }

    /**
     * The single argument is sent under userId, whereas groupUrl and groupMemberUrl send theirs as
     * id.
     */
    public static String groupAllUrl(int gid) {
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/all", gid);
        return urlStr;
    }

    public static String groupMemberUrl(int gid) {
        String urlStr = String.format("%s%s?id=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/members", gid);
        return urlStr;
    }

    /**
     * The modify and addnotice group actions are bare paths with no group id in the address.
     */
    public static String groupModifyUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/modify");
        return urlStr;
    }

    public static String groupNoticeAddUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/group/addnotice");
        return urlStr;
    }

    /**
     * Sends userId on /invite. The redeem action takes no arguments.
     */
    public static String inviteUrl(int userId) {
        String urlStr = String.format("%s%s?userId=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/invite", userId);
        return urlStr;
    }

    public static String inviteRedeemUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/invite/redeem");
        return urlStr;
    }

    /**
     * Built on the music web server base rather than the main server base.
     */
    public static String devicePianoUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER, "/device/piano");
        return urlStr;
    }

    /**
     * os is inserted raw into the /lxq/apps query.
     */
    public static String lxqtUrl(String os) {
        String urlStr = String.format("%s%s?os=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/lxq/apps", os);
        return urlStr;
    }

    /**
     * The whole query comes from param, appended after a question mark with no encoding. A param
     * of a=1&b=2 yields the open base followed by /oauth?a=1&b=2, and an empty param leaves a
     * trailing question mark. This is the only builder on PLATFORM_OPEN_BASE_URL.
     */
    public static String openAuthUrl(String param) {
        String urlStr = String.format("%s%s?%s", AppConstants.PLATFORM_OPEN_BASE_URL,
                "/oauth", param);
        return urlStr;
    }

    /**
     * bid and sign are both inserted unencoded, so a sign containing plus, slash or equals signs
     * reaches the query unchanged.
     */
    public static String appVerifySignUrl(String bid, String sign) {
        String urlStr = String.format("%s%s?bid=%s&sign=%s",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/app/signverify", bid, sign);
        return urlStr;
    }

    /**
     * Sends the literal text sign as the sign value instead of taking one from the caller.
     */
    public static String appVerifySignUrl(String bid) {
        String urlStr = String.format("%s%s?bid=%s&sign=sign",
                AppConstants.PLATFORM_SERVER_BASE_URL, "/app/signverify", bid);
        return urlStr;
    }

    /**
     * The forgot-password page is on the music web server base, unlike userModifyPasswordUrl
     * below, which uses the main server base.
     */
    public static String accountForgetpwd() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_MUSIC_WEB_SERVER,
                "/account/forgetpwd");
        return urlStr;
    }

    public static String userModifyPasswordUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/user/changepwd");
        return urlStr;
    }

    /**
     * An id of exactly 0 delegates to the overload without id, so the query then has no id
     * parameter at all. Any other value, including a negative one, is sent as id ahead of the
     * paging values.
     */
    public static String topicTalksUrl(int id, int page, int size, long time, int uid) {
        if (id == 0)
            return topicTalksUrl(page, size, time, uid);
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/talks", id, page, size, time, uid);
        return urlStr;
    }

    /**
     * Same query as the five-argument overload minus the leading id. page 2, size 10, time 0 and
     * uid 6 give page=2&size=10&time=0&visitor=6.
     */
    public static String topicTalksUrl(int page, int size, long time, int uid) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/talks", page, size, time, uid);
        return urlStr;
    }

    /**
     * Paging only, with no visitor, unlike topicTalksUrl.
     */
    public static String topicCommendUrl(int page, int size, long time) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/commend", page, size, time);
        return urlStr;
    }

    public static String topicTalkUrl() {
        String urlStr = String.format("%s%s",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/topic/talk");
        return urlStr;
    }

    /**
     * The visitor comes from uid and is placed after the paging values.
     */
    public static String weikeRecordsUrl(int page, int size, long time, int uid) {
        String urlStr = String.format("%s%s?page=%d&size=%d&time=%d&visitor=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/records", page, size, time, uid);
        return urlStr;
    }

    /**
     * Returns the formatted string directly; the query shape matches topicCommendUrl.
     */
    public static String exploreWeikesUrl(int pageIndex, int size, long time) {
        return String.format("%s%s?page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/explore/weikes", pageIndex, size, time);
    }

    /**
     * The single id is sent as id on the bare /weike path.
     */
    public static String weiketUrl(int cid) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/weike", cid);
        return urlStr;
    }

    /**
     * The order and cashpay actions for weike trades are bare paths.
     */
    public static String weikeTradeOrderUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/order");
        return urlStr;
    }

    public static String weikeTradeCashPayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/cashpay");
        return urlStr;
    }

    /**
     * groupId is a String inserted unencoded under the id parameter.
     */
    public static String weikeTradeCheckGroupPayUrl(String groupId) {
        String urlStr = String.format("%s%s?id=%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike_trade/checkgroup", groupId);
        return urlStr;
    }

    /**
     * The order id is sent as id on the bare /weike_trade path.
     */
    public static String weikeTradeUrl(int oid) {
        String urlStr = String.format("%s%s?id=%d", AppConstants.PLATFORM_SERVER_BASE_URL, "/weike_trade", oid);
        return urlStr;
    }

    /**
     * The id, page, size and time shape is shared with concertTradesUrl.
     */
    public static String weikeTrades2Url(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/trades", cid, pageIndex, size, time);
        return urlStr;
    }

    /**
     * Weike comments use the same shape as the concert and music comment lists.
     */
    public static String weikeCommentsUrl(int id, int page, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d",
                AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/comments", id, page, size, time);
        return urlStr;
    }

    public static String weikeCommentUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/comment");
        return urlStr;
    }

    /**
     * Support users for a weike, paralleling concertSupportusersUrl.
     */
    public static String weikeSupportusersUrl(int cid, int pageIndex, int size, long time) {
        String urlStr = String.format("%s%s?id=%d&page=%d&size=%d&time=%d", AppConstants.PLATFORM_SERVER_BASE_URL,
                "/weike/supportusers", cid, pageIndex, size, time);
        return urlStr;
    }

    /**
     * The Alipay weike payment uses the /alipay prefix, parallel to weixinPayWeikeTradeUrl under
     * /wxpay.
     */
    public static String alipayWeikeTradePayUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/alipay/weiketradepay");
        return urlStr;
    }

    public static String weixinPayWeikeTradeUrl() {
        String urlStr = String.format("%s%s", AppConstants.PLATFORM_SERVER_BASE_URL, "/wxpay/weiketradepay");

        return urlStr;
    }

    /**
     * Width and height holder read by the sized imageAttachmentUrl overloads. The constructor
     * stores its arguments as given, with no check for zero or negative values.
     */
    public static class Size {
        /**
         * The fields are package-private and not final, so code in com.jalritec.api can read or
         * change them directly without the getters.
         */
        int w;
        int h;

        public Size(int width, int height) {
            this.w = width;
            this.h = height;
        }

        /**
         * The height is the second number after size= in image addresses.
         */
        public int getH() {
            return h;
        }

        /**
         * The width is the first number after size= in image addresses.
         */
        public int getW() {
            return w;
        }
    }
}

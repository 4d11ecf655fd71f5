package com.syviria.dreambook.constant;

/**
 * Server endpoints. Every address is built from one base host, read from the system property
 * "dreambook.host" (e.g. http://127.0.0.1:8080) and falling back to the app's own API host. Names
 * ending in "/", "=" or "?" are prefixes the callers append an id or a query to; names holding
 * "%s" are String.format templates. Encoded ids (Base64) are sent as they are, so they may hold
 * "+", "/" and "=".
 */
public class URLS {

    private static final String DEFAULT_HOST = "https://api.example";

    /** The base host: the "dreambook.host" setting, or the app's own host. No trailing "/". */
    public static final String HOST = host(DEFAULT_HOST);

    /**
     * The host to use in place of a fixed host named in the code (stats, SOAP services, IP
     * look-ups, payment, update): the "dreambook.host" setting when it is set, else codeHost.
     */
    public static String host(String codeHost) {
        String setting = System.getProperty("dreambook.host");
        return setting == null || setting.length() == 0 ? codeHost : stripSlash(setting);
    }

    private static String stripSlash(String host) {
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /** base of the API; callers append /core/my/coin/read/add and /core/app/version/check */
    public static final String BASIC_URL = HOST;

    /** + /login/mobile, /login/email, /login/tpos, /register/mobile, /check/mobile, /update/pwd, /update/sex, /update/user/password/id, /mxb/all, /account/show/{userId} */
    public static final String USER_URL = HOST + "/core/user";

    /** SOAP: UserLogin, ForgotPassword, DataCollection and the calls AccountApi.invokeService/invokeOldService name */
    public static final String OLD_URL = HOST + "/soap/UserService.asmx";

    /** SOAP: AccountApi.invokeActivateService */
    public static final String ACTIVATE = HOST + "/soap/ActivateService.asmx";

    /** SOAP: PurchaseHistory_Add */
    public static final String MY_URL = HOST + "/soap/PurchaseService.asmx";

    /** SOAP: UploadAppScreenshots */
    public static final String AVATAR_URL = HOST + "/soap/ScreenshotService.asmx";

    /** SOAP: BookScanning */
    public static final String GET_CATEGORIES_BY_TAG = HOST + "/soap/BookService.asmx";

    /** SOAP base; callers append /default.asmx */
    public static final String SEARCH_URL = HOST + "/soap/search";

    /** POST */
    public static final String ACTIVATE_BOOK = HOST + "/core/activation/book";

    /** GET + /{code}/status[?bgid={bookGuid}] */
    public static final String ACTIVATE_STATUS_CHECK = HOST + "/core/activation/code";

    /** POST */
    public static final String CHANNEL_BINDING = HOST + "/core/activation/channel";

    /** POST */
    public static final String GET_EXTERNAL_ACTIVATE_BOOK = HOST + "/core/activation/external";

    /** GET + ?cid={id} */
    public static final String CUSTOMIZATION = HOST + "/core/activation/customization";

    /** web page + device_id=…&book_guid=… */
    public static final String ACTIVATE_URL = HOST + "/web/activate/index.html?";

    /** web page + device_id=…&book_guid=… */
    public static final String ACTIVATE_SATETY_URL = HOST + "/web/activate/safety.html?";

    /** web page + &bgid=…&bname=… */
    public static final String ACTIVATE_PAGE = HOST + "/web/activate/uniform.html?os=android";

    /** POST */
    public static final String ADD_DOWNLOAD_RECORD = HOST + "/core/book/download/record";

    /** POST */
    public static final String DOWNLOADED_LOG = HOST + "/core/book/downloaded";

    /** POST */
    public static final String DOWNLOAD_LOGS = HOST + "/core/book/download/logs";

    /** GET + {bookGuid}: file list of a book */
    public static final String GET_NEW_DOWNLOAD_LIST = HOST + "/core/book/download/list/";

    /** GET + {bookGuid} */
    public static final String GET_BOOK_DOWNLOAD_BEFORE = HOST + "/core/book/download/before/";

    /** GET + {bookGuid} */
    public static final String GET_BOOK_DETAIL = HOST + "/core/book/detail/";

    /** GET + /{bookGuid} */
    public static final String GET_BOOK_EXTENSION_INFO = HOST + "/core/book/extension";

    /** GET + {bookGuid} */
    public static final String GET_BOOK_PURCHASE_MODE = HOST + "/core/book/purchase/mode/";

    /** GET + {bookGuid} */
    public static final String GET_BOOK_TIMES = HOST + "/core/book/times/";

    /** POST */
    public static final String GET_BOOK_FROM_BARCODE = HOST + "/core/book/barcode";

    /** GET + {planeId} */
    public static final String GET_PREVIEW_BOOK_FROM_PLANAR_BARCODE = HOST + "/core/book/planar/";

    /** GET + ?bookGuid= */
    public static final String GET_RECOMMEND_BOOK_LIST = HOST + "/core/book/recommend";

    /** GET + /{tagId}?page=&rows= */
    public static final String GET_BOOKS_BY_TAGID = HOST + "/core/book/tag";

    /** GET + ?id= */
    public static final String GET_BOOK_CATEGORY = HOST + "/core/book/category";

    /** GET + ?id=&page= */
    public static final String GET_BOOK_INFOS = HOST + "/core/book/infos";

    /** GET + ?bookGuid= */
    public static final String PUBLISHER_INFO_URL = HOST + "/core/book/publisher";

    /** POST */
    public static final String PURCHASE_BOOK = HOST + "/core/book/purchase";

    /** POST */
    public static final String CHECK_BOOK_STATUS = HOST + "/core/book/status";

    /** DELETE + {bookGuid}/{markerId} */
    public static final String BOOK_DELETE_PAGE_URL = HOST + "/core/book/page/";

    /** GET + {appType}&publishingID= */
    public static final String GETTAGLIST = HOST + "/core/bookstore/tags?appType=";

    /** GET + {id} */
    public static final String GET_BANNER_LIST = HOST + "/core/bookstore/banner/";

    /** String.format(id) + ?rows=&page=&search=&param=&region=&topNums=&uid=… */
    public static final String GET_CATEGORY_DATA = HOST + "/core/bookstore/category/%s";

    /** GET + {topicId}?uid=&deviceId=&rows=&page=… */
    public static final String GET_FLOOR_BOOKS = HOST + "/core/bookstore/floor/";

    /** POST */
    public static final String COLLECT_ADD = HOST + "/core/collect/add";

    /** POST */
    public static final String COLLECT_CANCEL = HOST + "/core/collect/cancel";

    /** GET */
    public static final String ADVERT_URL = HOST + "/core/bookstore/advert";

    /** GET + ?rows=&page= */
    public static final String ALL_SPECIAL_TOPIC_URL = HOST + "/core/topic/special";

    /** GET + /{id} (topic) or /{id}/books?rows=&page= (its books) */
    public static final String SPECIAL_TOPIC_BOOK_URL = HOST + "/core/topic/special";

    /** GET + ?keyWord=&page=[&region=] */
    public static final String NEW_SEARCH_HOME = HOST + "/core/search";

    /** GET + ?q= */
    public static final String GET_SEARCH_LEAD = HOST + "/core/search/lead";

    /** GET + /{bookGuid}/list?page=&rows= */
    public static final String BOOK_COMMENT_LIST = HOST + "/core/comment/book";

    /** POST */
    public static final String GET_COMMENT = HOST + "/core/comment/list";

    /** POST */
    public static final String COMMENT_BOOK_MOBILE = HOST + "/core/comment/add";

    /** POST */
    public static final String COMMENT_COMMENT_DELETE = HOST + "/core/comment/delete";

    /** POST */
    public static final String COMMENT_MY_COMMENT = HOST + "/core/comment/mine";

    /** POST */
    public static final String PRAISE_BOOK_COMMENT = HOST + "/core/comment/like";

    /** POST */
    public static final String CANCEL_PRAISE_BOOK_COMMENT = HOST + "/core/comment/unlike";

    /** POST */
    public static final String COMMENT_REPLY_MOBILE = HOST + "/core/comment/reply/add";

    /** POST */
    public static final String COMMENT_REPLY_DELETE = HOST + "/core/comment/reply/delete";

    /** GET + /{messageId} */
    public static final String COMMENT_REPLY_INFO = HOST + "/core/comment/reply/info";

    /** GET + /{commentId} */
    public static final String COMMENT_REPLY_LIST = HOST + "/core/comment/reply/list";

    /** POST */
    public static final String COMMENT_REPLY_MESSAGE = HOST + "/core/comment/reply/message";

    /** POST */
    public static final String COMMENT_REPLY_REPORT = HOST + "/core/comment/reply/report";

    /** POST */
    public static final String INFORM_BOOK = HOST + "/core/inform/book";

    /** GET */
    public static final String GET_INFORM = HOST + "/core/inform/reasons";

    /** GET + ?user_id=&device_id=&request_message_type=[&clientTime=] */
    public static final String MESSAGE_NOTICE_LIST = HOST + "/core/message/notice/list";

    /** POST */
    public static final String MESSAGE_NOTICE_COMMENT_DELETE = HOST + "/core/message/notice/comment/delete";

    /** POST */
    public static final String MESSAGE_NOTICE_PRAISE = HOST + "/core/message/notice/like";

    /** POST */
    public static final String MESSAGE_NOTICE_PRAISE_CANCEL = HOST + "/core/message/notice/unlike";

    /** GET + /{userId}/{messageId} */
    public static final String MESSAGE_NOTICE_PRAISE_CHECK = HOST + "/core/message/notice/like/check";

    /** POST */
    public static final String MESSAGE_NOTICE_REPLY = HOST + "/core/message/notice/reply";

    /** POST */
    public static final String MESSAGE_NOTICE_REPLY_DELETE = HOST + "/core/message/notice/reply/delete";

    /** POST */
    public static final String REPLY_MESSAGE = HOST + "/core/message/reply";

    /** POST */
    public static final String HANDLE_MESSAGE = HOST + "/core/message/handle";

    /** GET + ?user_id=&device_id= or /{page}?user_id=&device_id= */
    public static final String PRIVATE_LETTER_LIST = HOST + "/core/letter/list";

    /** GET + ?messageListId=&pageNo=&pageSize= */
    public static final String PRIVATE_LETTER_CONTENT_PAGE = HOST + "/core/letter/content";

    /** POST + /{Base64 id} (the id may itself hold "/") */
    public static final String PRIVATE_LETTER_CONTENT_DELETE = HOST + "/core/letter/content/delete";

    /** POST */
    public static final String PRIVATE_LETTER_DELETE = HOST + "/core/letter/delete";

    /** POST */
    public static final String PRIVATE_LETTER_REPLY = HOST + "/core/letter/reply";

    /** POST */
    public static final String SHARE_IMAGE_TO_LETTER = HOST + "/core/letter/share/image";

    /** POST */
    public static final String UPDATE_UNREAD_COUNT = HOST + "/core/letter/unread/update";

    /** GET + ?u= */
    public static final String FRIEND_LIST = HOST + "/core/letter/friends";

    /** GET + {uid}&type=&pageNo=&pageSize= */
    public static final String GET_PRAISE = HOST + "/core/praise/list?userId=";

    /** GET + ?userId=&type= */
    public static final String GET_UNREAD = HOST + "/core/praise/unread";

    /** GET + {Base64 uid} */
    public static final String GET_USER_INFO = HOST + "/core/user/info?uid=";

    /** GET + {Base64 uid} */
    public static final String GET_MY_GRADE = HOST + "/core/user/grade?uid=";

    /** GET */
    public static final String GET_GRADE = HOST + "/core/grade/list";

    /** POST */
    public static final String CHANGE_GRADE = HOST + "/core/user/update/grade";

    /** POST */
    public static final String CHANGE_AVATAR_ICON = HOST + "/core/user/update/icon";

    /** POST */
    public static final String SAVE_AGE = HOST + "/core/user/update/age";

    /** POST: the child's sex, age range and grade */
    public static final String CHANGE_SEX_AGE_GRADE = HOST + "/core/user/update/profile";

    /** POST */
    public static final String CHECK_PASSWORD = HOST + "/core/user/check/pwd";

    /** POST */
    public static final String BIND_LOGIN = HOST + "/core/user/bind";

    /** POST */
    public static final String UNBIND = HOST + "/core/user/unbind";

    /** POST */
    public static final String FIRST_LOGIN = HOST + "/core/user/login/first";

    /** POST */
    public static final String LOGIN_LOG = HOST + "/core/user/login/log";

    /** POST */
    public static final String BIND_DEVICE = HOST + "/core/device/bind";

    /** GET */
    public static final String GET_ALL_LABELS = HOST + "/core/label/all";

    /** GET */
    public static final String GET_MY_LABEL = HOST + "/core/label/mine";

    /** POST */
    public static final String HANDLE_LABELS = HOST + "/core/label/handle";

    /** GET */
    public static final String GET_ALL_ATTENTION = HOST + "/core/attention/all";

    /** GET + {userId} */
    public static final String GET_MY_ATTENTION = HOST + "/core/attention/mine/";

    /** POST */
    public static final String GET_REST_MXB = HOST + "/core/mxb/rest";

    /** GET + {userId}&deviceId=&currentTime= */
    public static final String GET_COIN_WAY = HOST + "/core/coin/way?uid=";

    /** GET */
    public static final String GET_GIFT_COIN_NUM = HOST + "/core/coin/gift";

    /** GET */
    public static final String COIN_XMZ_LIST = HOST + "/core/coin/price/list";

    /** GET */
    public static final String COIN_MXZ_LIST = HOST + "/core/coin/exchange/list";

    /** POST */
    public static final String COIN_CHANGE_MXZ_LIST = HOST + "/core/coin/exchange";

    /** GET + {Base64 uid} */
    public static final String RECHARGE_BILL_LIST = HOST + "/core/coin/bill?uid=";

    /** GET + ?user=&list_id= */
    public static final String MXZ_RODER_NUM = HOST + "/core/coin/order";

    /** GET + ?user=&list_id= */
    public static final String COIN_ALIPAY_ORDER = HOST + "/pay/alipay/order";

    /** POST */
    public static final String WECHAT_GET_SIGN_ORDER = HOST + "/pay/wechat/order";

    /** POST */
    public static final String WECHAT_GET_SIGN_PAY = HOST + "/pay/wechat/sign";

    /** POST */
    public static final String SIGN = HOST + "/core/sign";

    /** GET + ?userId=&deviceId= */
    public static final String GET_SIGN_DAYS = HOST + "/core/sign/days";

    /** POST */
    public static final String FEEDBACK = HOST + "/core/feedback";

    /** (only named in a log line) */
    public static final String FIRST_INSTALL = HOST + "/core/app/install";

    /** POST */
    public static final String STATISTIC_INSTALL = HOST + "/core/statistic/install";

    /** POST */
    public static final String STATISTIC_SHARE = HOST + "/core/statistic/share";

    /** GET + ?deviceId= ; answers plain text */
    public static final String IP_AND_POSITION = HOST + "/core/ip/position";

    /** GET */
    public static final String MAGIC_LAMP_URL = HOST + "/core/magic/lamp";

    /** POST */
    public static final String GET_SHARE_CONTENT = HOST + "/core/share/content";

    /** POST */
    public static final String SHARE_TO_FRIENDS = HOST + "/core/share/friends";

    /** POST */
    public static final String SHARE_TO_CIRCLE = HOST + "/core/share/circle";

    /** POST */
    public static final String GET_INVITE_CONTENT = HOST + "/core/invite/content";

    /** POST */
    public static final String INVITE_CHECK_MONEY = HOST + "/core/invite/check";

    /** GET + {qaId} or {qaId}/list?accuracy= */
    public static final String EXAM = HOST + "/core/exam/";

    /** GET + {bookGuid}&uid= */
    public static final String GET_KNOWLEDGE_TREE_INFO = HOST + "/core/knowledge/tree?bookGuid=";

    /** GET + {bookGuid} */
    public static final String GET_RANK_INFO = HOST + "/core/knowledge/rank/";

    /** GET + ?uid= */
    public static final String KNOWLEDGE_TEST_COUNT = HOST + "/core/knowledge/test/count";

    /** POST */
    public static final String KNOWLEDGE_TEST_RECORD = HOST + "/core/knowledge/test/record";

    /** POST */
    public static final String KNOWLEDGE_TEST_DELETE_RECORD = HOST + "/core/knowledge/test/record/delete";

    /** GET + {Base64 uid} */
    public static final String GET_DIYBOOK_LIST = HOST + "/core/diy/list?uid=";

    /** GET + {qr code text} */
    public static final String GET_DIYBOOK_BY_QR = HOST + "/core/diy/qr/";

    /** GET + /{bookGuid}/{size} */
    public static final String GET_DIY_BASE_INFO = HOST + "/core/diy/base";

    /** POST */
    public static final String DIY_UPLOAD_COIN = HOST + "/core/diy/upload/coin";

    /** POST */
    public static final String DIY_UPLOAD_CANCEL_COIN = HOST + "/core/diy/upload/cancel";

    /** POST */
    public static final String DELETE_DIYBOOK = HOST + "/core/diy/delete";

    /** POST */
    public static final String UNLOAD_DIYBOOK = HOST + "/core/diy/unload";

    /** POST multipart upload of a packed DIY book (BookUploader) */
    public static final String UPLOAD_FILE = HOST + "/core/diy/upload/file";

    /** String.format(Base64 uid, imageType); GET */
    public static final String QINIU_UPLOADTOKEN = HOST + "/core/upload/token?uid=%s&type=%s";

    /** GET + {enc uid}&rows= */
    public static final String GET_DYNAMIC_LIST = HOST + "/dynamic/list?uid=";

    /** GET + {enc uid}&timestamp=&rows= */
    public static final String LOAD_MORE_DYNAMIC = HOST + "/dynamic/more?uid=";

    /** GET + {enc uid}&timestamp= */
    public static final String REFRESH_DYNAMIC_COUNT = HOST + "/dynamic/refresh/count?uid=";

    /** GET + {enc uid}&rows= */
    public static final String GET_MT_DYNAMIC_LIST = HOST + "/dynamic/mine?uid=";

    /** GET + {enc uid}&timestamp=&rows= */
    public static final String LOAD_MORE_MY_DYNAMIC = HOST + "/dynamic/mine/more?uid=";

    /** GET + {enc uid}&timestamp= */
    public static final String MY_REFRESH_DYNAMIC_COUNT = HOST + "/dynamic/mine/refresh/count?uid=";

    /** String.format(sortType) + {enc uid}&timestamp=… */
    public static final String LOAD_MORE_TOPIC_DYNAMIC = HOST + "/dynamic/topic/%s/more?uid=";

    /** String.format(sortType) + {enc uid}&timestamp=… */
    public static final String REFRESH_TOPIC_DYNAMIC = HOST + "/dynamic/topic/%s/refresh?uid=";

    /** GET + ?name= or ?topicId=&name= */
    public static final String GET_SORT_DYNAMIC = HOST + "/dynamic/sort";

    /** String.format(dynamicId) + {enc uid}; DELETE */
    public static final String DELETE_DYNAMIC = HOST + "/dynamic/%s?uid=";

    /** DELETE + {enc uid}&tuid={enc uid} */
    public static final String NOT_INTEREST_USER_DYNAMIC = HOST + "/dynamic/uninterested?uid=";

    /** POST */
    public static final String DYNAMIC_PRAISE_URL = HOST + "/dynamic/like";

    /** DELETE + {dynamicId}/unlike?uid= */
    public static final String CANCEL_DYNAMIC_PRAISE_URL = HOST + "/dynamic/";

    /** GET + {dynamicId}/praises?uid=&page=&rows= */
    public static final String GET_DYNAMIC_PRAISE_LIST = HOST + "/dynamic/";

    /** POST */
    public static final String FORWARD_DYNAMIC_URL = HOST + "/dynamic/forward";

    /** POST */
    public static final String PUBLISH_DYNAMIC_URL = HOST + "/dynamic/publish";

    /** POST */
    public static final String INFORM_DYNAMIC = HOST + "/dynamic/inform";

    /** String.format(dynamicId, Base64 comment id); DELETE */
    public static final String DELETE_DYNAMIC_COMMENT = HOST + "/dynamic/%s/comment?cid=%s";

    /** POST */
    public static final String PUBLISH_DYNAMIC_COMMENT = HOST + "/dynamic/comment/publish";

    /** POST */
    public static final String REPLY_DYNAMIC_COMMENT = HOST + "/dynamic/comment/reply";

    /** POST */
    public static final String DYNAMIC_COMMENT_PRAISE = HOST + "/dynamic/comment/like";

    /** POST */
    public static final String CANCEL_DYNAMIC_COMMENT_PRAISE = HOST + "/dynamic/comment/unlike";

    /** POST */
    public static final String INFORM_DYNAMIC_COMMENT = HOST + "/dynamic/comment/inform";

    /** GET */
    public static final String GET_RECOMMEND_TOPIC = HOST + "/dynamic/topic/recommend";

    /** GET + ?page=&rows= */
    public static final String GET_HOT_TOPIC_URL = HOST + "/dynamic/topic/hot";

    /** GET + {text} */
    public static final String QUERY_TOPIC_URL = HOST + "/dynamic/topic/query?name=";

    /** GET + ?uid=&name=… */
    public static final String GET_TOPIC_DATA_FROM_NAME_URL = HOST + "/dynamic/topic/name";

    /** POST */
    public static final String TOPIC_SHARE_STATISTICS = HOST + "/dynamic/topic/share";

    /** POST */
    public static final String GET_STAR_URL = HOST + "/dynamic/book/star";

    /** GET + ?keyWord=&page= */
    public static final String SEARCH_HOME = HOST + "/dynamic/book/search";

    /** web base; callers append /community/topic/share.html?appId=&tpid= */
    public static final String TOPIC_SHARE_URL = HOST + "/web";

    /** web page */
    public static final String AGREEMENT_WEBSITE = HOST + "/web/agreement.html";

    /** web page */
    public static final String DECLARE_WEBSITE = HOST + "/web/declare.html";

    /** web page */
    public static final String RECOMMEND_URL = HOST + "/web/recommend.html";

    /** web page */
    public static final String COIN_EARN_EXPLAIN = HOST + "/web/coin/explain.html";

    /** web page */
    public static final String PAID_STANDARD_URL = HOST + "/web/diy/paid.html";

    /** web page */
    public static final String UPLOAD_PROTOCOL_WEBSITE = HOST + "/web/diy/protocol.html";

    /** web page + {file key} */
    public static final String JYS_UPLOAD_SUCCESS = HOST + "/web/diy/uploaded.html?key=";

    /** web page + {userId} */
    public static final String INVITE_LIST = HOST + "/web/invite/list.html?uid=";

    /** web page + {invite code} */
    public static final String INVITE_WORDS = HOST + "/web/invite/words.html?code=";

    /** web page + &userid=&deviceid= */
    public static final String MY_LEVEL = HOST + "/web/level.html?os=android";

    /** web page + &user_id=&device_id=&os_type= */
    public static final String USER_COUPON_URL = HOST + "/web/coupon/index.html?os=android";

    /** web page + &user_id=&device_id=&os_type= */
    public static final String USER_CHANNEL_URL = HOST + "/web/coupon/channel.html?os=android";

    /** share link + &pageType=… or &… */
    public static final String SHARE_CONTENT_HTML = HOST + "/web/share/content.html?os=android";

    /** share link + &bookGUID=&tagID= */
    public static final String SHARE_BOOKSTORE_HTML = HOST + "/web/share/bookstore.html?os=android";

    /** share link + {file name} */
    public static final String SHARE_VIDEO = HOST + "/web/share/video.html?file=";

    /** image + {uuid key} */
    public static final String LETTER_IMAGE_URL = HOST + "/files/letter/";
}

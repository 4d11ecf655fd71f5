/*
 * Stand-in server part: everything the server keeps in memory (users, devices, purchases,
 * comments, letters, posts, DIY books, records …) and the JSON it renders from it. Callers hold
 * StandInServer.lock.
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {

    final Catalogue cat;
    final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    /** Login names of users: {Id, UserId, BindType (phone/email/qq/wx/wb), LgName, NickName, IsMain}. */
    final List<JSONObject> bindings = new ArrayList<JSONObject>();
    /** deviceId to {deviceId, userIds, logins, installs}. */
    final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> codes = new LinkedHashMap<String, JSONObject>();
    /** {deviceId, userId, code, bookGuid, time} */
    final List<JSONObject> activations = new ArrayList<JSONObject>();
    /** {userId, deviceId, bookGuid, currency, price, time} */
    final List<JSONObject> purchases = new ArrayList<JSONObject>();
    /** {userId, deviceId, bookGuid, unlockType, time} */
    final List<JSONObject> downloads = new ArrayList<JSONObject>();
    /** {userId, currency, amount, reason, time}; amount < 0 for spending. */
    final List<JSONObject> coinRecords = new ArrayList<JSONObject>();
    final List<JSONObject> orders = new ArrayList<JSONObject>();
    final List<JSONObject> comments = new ArrayList<JSONObject>();
    final List<JSONObject> replies = new ArrayList<JSONObject>();
    final List<JSONObject> notices = new ArrayList<JSONObject>();
    final List<JSONObject> noticeReplies = new ArrayList<JSONObject>();
    final List<JSONObject> letterLists = new ArrayList<JSONObject>();
    final List<JSONObject> letters = new ArrayList<JSONObject>();
    final List<JSONObject> dynamics = new ArrayList<JSONObject>();
    final List<JSONObject> dynamicComments = new ArrayList<JSONObject>();
    /** Praise given: {type ("1" notice, "2" book comment, "3" post or post comment), ownerId, userId, contentId, …}. */
    final List<JSONObject> praises = new ArrayList<JSONObject>();
    final List<JSONObject> reports = new ArrayList<JSONObject>();
    final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    final List<JSONObject> collects = new ArrayList<JSONObject>();
    final List<JSONObject> testRecords = new ArrayList<JSONObject>();
    final List<JSONObject> examRecords = new ArrayList<JSONObject>();
    final Map<String, JSONObject> diyBooks = new LinkedHashMap<String, JSONObject>();
    /** DIY book guid to the upload price (coins) that /core/diy/base last announced for it. */
    final Map<String, Integer> diyPrices = new LinkedHashMap<String, Integer>();
    /** DIY book guid to uploaded files (relative path to bytes). */
    final Map<String, Map<String, byte[]>> diyFiles = new LinkedHashMap<String, Map<String, byte[]>>();
    /** Uploaded images and videos under /files/ (key to bytes). */
    final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    /** Data-collection reports (ApiUrls behaviors) and the SOAP DataCollection calls. */
    final List<JSONObject> behaviours = new ArrayList<JSONObject>();
    /** Statistics posted by the app: installs, shares, reading time, banner clicks, logins … */
    final List<JSONObject> stats = new ArrayList<JSONObject>();
    /** Upload tokens issued (QINIU_UPLOADTOKEN) to {userId, folder}. */
    final Map<String, JSONObject> uploadTokens = new LinkedHashMap<String, JSONObject>();
    /** Partner (serial-lock) accounts for the SOAP UserLogin: account to {id, password}; a test fills it. */
    final Map<String, JSONObject> partners = new LinkedHashMap<String, JSONObject>();
    /** phone to inviter user id (no endpoint of the app fills it; a test's addInvite does). */
    final Map<String, Integer> invites = new LinkedHashMap<String, Integer>();
    /**
     * Book files (/files/book/NAME) a test has set to fail: NAME to the number of bytes after which the next
     * request that asks for a Range is cut off, or -1 while every copy is served with one byte changed (so it
     * fails its MD5 check). Read by the file route without the lock.
     */
    final Map<String, Integer> fileFaults = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    /** Book files a test has the server send slowly (StandInServer.slowFile). */
    final java.util.Set<String> slowFiles = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** DIY books whose file uploads (UPLOAD_FILE) a test has set the server to refuse. */
    final Set<String> refusedUploads = new java.util.HashSet<String>();
    /** The Range headers of the book-file requests, "NAME bytes=N-" (no lock). */
    final List<String> fileRanges = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /** "http://host:port" of the request being answered (for absolute addresses). */
    String base = "";
    private int nextId = 1;
    private int nextUserId = 10001;

    State(Catalogue cat) {
        this.cat = cat;
    }

    int id() {
        return nextId++;
    }

    // ------------------------------------------------------------------ users

    JSONObject createUser(String bindType, String login, String password, String nickName, int sex, String icon) {
        JSONObject u = new JSONObject(true);
        int id = nextUserId++;
        u.put("userId", id);
        u.put("nickName", nickName == null || nickName.isEmpty() ? "user" + id : nickName);
        u.put("pwd", password == null ? "" : password);
        u.put("sex", sex);
        u.put("icon", icon == null ? "" : icon);
        u.put("grade", 0);
        u.put("age", "");
        u.put("birthday", "");
        u.put("fullName", "");
        u.put("labels", new JSONArray());
        u.put("mxb", 0);
        u.put("mxz", 0);
        u.put("signDays", new JSONArray());
        u.put("createTime", StandInServer.now());
        users.put(id, u);
        bind(id, bindType, login, u.getString("nickName"), true);
        return u;
    }

    JSONObject bind(int userId, String type, String login, String nickName, boolean main) {
        JSONObject b = new JSONObject(true);
        b.put("Id", id());
        b.put("UserId", userId);
        b.put("BindType", type);
        b.put("LgName", login);
        b.put("NickName", nickName == null ? "" : nickName);
        b.put("IsMain", main);
        bindings.add(b);
        return b;
    }

    JSONObject binding(String type, String login) {
        for (JSONObject b : bindings) {
            if (b.getString("BindType").equalsIgnoreCase(type) && b.getString("LgName").equals(login)) {
                return b;
            }
        }
        return null;
    }

    List<JSONObject> bindingsOf(int userId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject b : bindings) {
            if (b.getIntValue("UserId") == userId) {
                JSONObject copy = b.clone();
                copy.put("IsSetPwd", users.containsKey(userId) && !users.get(userId).getString("pwd").isEmpty());
                list.add(copy);
            }
        }
        return list;
    }

    JSONObject userByLogin(String type, String login) {
        JSONObject b = binding(type, login);
        return b == null ? null : users.get(b.getIntValue("UserId"));
    }

    String mobileOf(int userId) {
        for (JSONObject b : bindings) {
            if (b.getIntValue("UserId") == userId && "phone".equals(b.getString("BindType"))) {
                return b.getString("LgName");
            }
        }
        return "";
    }

    /** The login answer: the profile fields LoginActivity reads. */
    JSONObject loginJson(JSONObject u, boolean existed) {
        int id = u.getIntValue("userId");
        JSONObject o = new JSONObject(true);
        o.put("userId", id);
        o.put("userNickName", u.getString("nickName"));
        o.put("userIcon", u.getString("icon"));
        o.put("userSex", String.valueOf(u.getIntValue("sex")));
        o.put("userGrade", u.getIntValue("grade"));
        o.put("age", u.getString("age"));
        o.put("userMobile", mobileOf(id));
        o.put("IsBindPhone", mobileOf(id).isEmpty() ? 0 : 1);
        o.put("isExists", existed ? 1 : 0);
        o.put("userAuthority", u.getIntValue("authority"));
        o.put("userPressIds", u.containsKey("pressIds") ? u.getString("pressIds") : "");
        return o;
    }

    String nameOf(int userId) {
        JSONObject u = users.get(userId);
        return u == null ? "" : u.getString("nickName");
    }

    String iconOf(int userId) {
        JSONObject u = users.get(userId);
        return u == null ? "" : u.getString("icon");
    }

    JSONObject device(String deviceId) {
        JSONObject d = devices.get(deviceId);
        if (d == null) {
            d = new JSONObject(true);
            d.put("deviceId", deviceId);
            d.put("userIds", new JSONArray());
            d.put("logins", new JSONArray());
            devices.put(deviceId, d);
        }
        return d;
    }

    // ------------------------------------------------------------------ coins

    void credit(JSONObject u, String currency, int amount, String reason) {
        u.put(currency, u.getIntValue(currency) + amount);
        JSONObject r = new JSONObject(true);
        r.put("userId", u.getIntValue("userId"));
        r.put("currency", currency);
        r.put("amount", amount);
        r.put("reason", reason);
        r.put("time", StandInServer.now());
        r.put("day", StandInServer.today());
        coinRecords.add(r);
    }

    /** Takes price from the balance; false (and nothing taken) when the balance is too low. */
    boolean debit(JSONObject u, String currency, int price, String reason) {
        if (u == null || price < 0 || u.getIntValue(currency) < price) {
            return false;
        }
        credit(u, currency, -price, reason);
        return true;
    }

    /** Coins given today for this reason. */
    int earnedToday(int userId, String reason) {
        int n = 0;
        for (JSONObject r : coinRecords) {
            if (r.getIntValue("userId") == userId && reason.equals(r.getString("reason"))
                    && StandInServer.today().equals(r.getString("day")) && r.getIntValue("amount") > 0) {
                n++;
            }
        }
        return n;
    }

    JSONObject coinWay(int wayNo) {
        return cat.find(cat.configList("coinWays"), "wayNo", wayNo);
    }

    /**
     * Gives the coins of earning way wayNo unless its daily limit is reached; returns the coins
     * given (0 when none).
     */
    int earn(JSONObject u, int wayNo) {
        JSONObject way = coinWay(wayNo);
        if (u == null || way == null) {
            return 0;
        }
        String reason = "way" + wayNo;
        if (earnedToday(u.getIntValue("userId"), reason) >= Math.max(1, way.getIntValue("limtTimes"))) {
            return 0;
        }
        int coins = way.getIntValue("baseCoin");
        credit(u, "mxb", coins, reason);
        return coins;
    }

    boolean payOrder(String orderNo) {
        for (JSONObject o : orders) {
            if (o.getString("orderNo").equals(orderNo) && !o.getBooleanValue("paid")) {
                JSONObject u = users.get(o.getIntValue("userId"));
                if (u == null) {
                    return false;
                }
                o.put("paid", true);
                credit(u, "mxz", o.getIntValue("diamonds"), "recharge " + orderNo);
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ books

    /** A catalogue book or an uploaded DIY book, or null. */
    JSONObject anyBook(String guid) {
        JSONObject b = cat.book(guid);
        return b != null ? b : diyBooks.get(guid);
    }

    boolean entitled(int userId, String deviceId, String guid) {
        JSONObject b = cat.book(guid);
        if (b == null || b.getIntValue("unlockType") == 0) {
            return true;
        }
        for (JSONObject p : purchases) {
            if (guid.equals(p.getString("bookGuid"))
                    && ((userId != 0 && p.getIntValue("userId") == userId) || deviceId.equals(p.getString("deviceId")))) {
                return true;
            }
        }
        for (JSONObject a : activations) {
            if (guid.equals(a.getString("bookGuid")) && deviceId.equals(a.getString("deviceId"))) {
                return true;
            }
        }
        return false;
    }

    int count(List<JSONObject> list, String key, Object value) {
        int n = 0;
        for (JSONObject j : list) {
            if (String.valueOf(value).equals(j.getString(key))) {
                n++;
            }
        }
        return n;
    }

    /** The book JSON of the store lists and the detail page, with live counts. */
    JSONObject bookJson(JSONObject b) {
        if (b.containsKey("bookGUID")) {
            return diyJson(b);
        }
        String guid = b.getString("guid");
        JSONObject o = new JSONObject(true);
        o.put("bookGUID", guid);
        o.put("bookId", guid);
        o.put("bookName", b.getString("name"));
        o.put("bookAuthor", b.getString("author"));
        o.put("bookDESC", b.getString("desc"));
        o.put("bookDesc", b.getString("desc"));
        o.put("bookCoverURL", base + "/files/cover/" + guid + ".png");
        o.put("bookSize", cat.files.get(guid + ".zip").length);
        o.put("bookType", b.getString("type"));
        o.put("bookReadType", b.getIntValue("readType"));
        o.put("bookCategory", b.getIntValue("category"));
        o.put("bookCreateTime", b.getString("createTime"));
        o.put("bookFileList", base + "/core/book/download/list/" + guid);
        o.put("bookUnlockType", b.getIntValue("unlockType"));
        o.put("bookLockedPage", b.getString("lockedPage"));
        o.put("deletedPageNos", "");
        o.put("bookPrice", b.getIntValue("price"));
        o.put("bookPublisherID", b.getString("publisherId"));
        o.put("bookPublisherName", b.getString("publisherName"));
        o.put("pressId", b.getString("publisherId"));
        o.put("pressName", b.getString("publisherName"));
        o.put("isNeedShowPublisherInfo", 1);
        o.put("bookSeries", b.getString("series"));
        o.put("bookMailURL", "");
        o.put("qaId", b.getIntValue("qaId"));
        o.put("isFreeByScan", b.getIntValue("freeByScan"));
        o.put("bookStar", b.getIntValue("star"));
        o.put("bookDownloadTimes", count(downloads, "bookGuid", guid));
        o.put("bookReadTimes", count(downloads, "bookGuid", guid));
        o.put("readCount", count(downloads, "bookGuid", guid));
        o.put("bookCommentCount", commentCount(guid));
        o.put("bookPraiseCount", count(collects, "bookGuid", guid));
        o.put("bookStarClickNum", count(comments, "bookGuid", guid));
        o.put("bookTagList", JSON.toJSONString(b.getJSONArray("tags")).replaceAll("[\\[\\]]", ""));
        return o;
    }

    /** The same book in the older capitalised form (SOAP and barcode answers). */
    JSONObject oldBookJson(JSONObject b) {
        JSONObject n = bookJson(b);
        JSONObject o = new JSONObject(true);
        o.put("BookGUID", n.getString("bookGUID"));
        o.put("BarCode", b.containsKey("barcode") ? b.getString("barcode") : "");
        o.put("bookIconURL", n.getString("bookCoverURL"));
        o.put("BookName", n.getString("bookName"));
        o.put("TotalSize", n.getLongValue("bookSize"));
        o.put("PressID", n.getString("pressId"));
        o.put("PressName", n.getString("pressName"));
        o.put("BookType", n.getString("bookType"));
        o.put("CreateDate", n.getString("bookCreateTime"));
        o.put("bookFileList", n.getString("bookFileList"));
        o.put("BookSeries", n.getString("bookSeries"));
        o.put("bookTagList", n.getString("bookTagList"));
        o.put("bookListID", "");
        o.put("unlockType", n.getString("bookUnlockType"));
        o.put("isFreeByScan", n.getIntValue("isFreeByScan"));
        o.put("bookLockedPage", n.getString("bookLockedPage"));
        o.put("bookPrice", n.getString("bookPrice"));
        o.put("handleType", 0);
        o.put("templateId", "1");
        return o;
    }

    /** The record of a purchased/downloaded book (DOWNLOAD_LOGS, PurchaseBook.parseJson). */
    JSONObject purchaseJson(JSONObject b, int codeId) {
        JSONObject n = bookJson(b);
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"bookGUID", "bookName", "bookCoverURL", "bookSize", "bookCreateTime",
                "bookDESC", "bookUnlockType", "bookLockedPage", "bookType"}) {
            o.put(k, n.get(k));
        }
        o.put("bookFilelistURL", n.getString("bookFileList"));
        o.put("publisherName", n.getString("bookPublisherName"));
        o.put("surplusUnlockTimes", 0);
        o.put("codeID", codeId);
        return o;
    }

    JSONObject diyJson(JSONObject d) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : d.entrySet()) {
            if (!"ownerId".equals(e.getKey())) {
                o.put(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    int commentCount(String guid) {
        int n = 0;
        for (JSONObject c : comments) {
            if (guid.equals(c.getString("bookGuid")) && c.getIntValue("commentStatus") == 0) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ messages

    JSONObject addNotice(int userId, String title, String url, String type, long dynamicId) {
        JSONObject n = new JSONObject(true);
        n.put("messageID", id());
        n.put("userId", userId);
        n.put("messageTitle", title);
        n.put("messageURL", url == null ? "" : url);
        n.put("senderName", cat.config.getString("noticeSender")); // the service, which sends every notice
        n.put("senderIcon", "");
        n.put("sendTime", StandInServer.now());
        n.put("messageType", type);
        n.put("dynamicId", String.valueOf(dynamicId));
        n.put("readBy", new JSONArray());
        n.put("praisedBy", new JSONArray());
        notices.add(n);
        return n;
    }

    JSONObject find(List<JSONObject> list, String key, Object value) {
        for (JSONObject j : list) {
            if (String.valueOf(value).equals(j.getString(key))) {
                return j;
            }
        }
        return null;
    }

    String dump() {
        JSONObject o = new JSONObject(true);
        o.put("users", users.values());
        o.put("bindings", bindings);
        o.put("devices", devices.values());
        o.put("codes", codes.values());
        o.put("activations", activations);
        o.put("purchases", purchases);
        o.put("downloads", downloads);
        o.put("coinRecords", coinRecords);
        o.put("orders", orders);
        o.put("comments", comments);
        o.put("replies", replies);
        o.put("notices", notices);
        o.put("noticeReplies", noticeReplies);
        o.put("letterLists", letterLists);
        o.put("letters", letters);
        o.put("dynamics", dynamics);
        o.put("dynamicComments", dynamicComments);
        o.put("praises", praises);
        o.put("reports", reports);
        o.put("feedbacks", feedbacks);
        o.put("collects", collects);
        o.put("testRecords", testRecords);
        o.put("examRecords", examRecords);
        o.put("diyBooks", diyBooks.values());
        o.put("uploads", uploads.keySet());
        o.put("behaviours", behaviours);
        o.put("stats", stats);
        return o.toJSONString();
    }
}

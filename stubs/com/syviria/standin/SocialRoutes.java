/*
 * Stand-in server part: book comments and replies, notices and praise, private letters, the
 * social feed (posts, topics, post comments) and reports.
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.syviria.standin.StandInServer.fail;
import static com.syviria.standin.StandInServer.ok;
import static com.syviria.standin.StoreRoutes.page;
import static com.syviria.standin.StoreRoutes.userOf;

final class SocialRoutes {

    /** Error code the app reads as "no permission" (not logged in, not the owner). */
    static final int NO_RIGHT = 600002;

    private SocialRoutes() {
    }

    static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<T>(list);
        Collections.reverse(copy);
        return copy;
    }

    // ------------------------------------------------------------------ renderers

    static JSONObject commentJson(State st, JSONObject c, int viewer) {
        JSONObject o = new JSONObject(true);
        int id = c.getIntValue("commentId");
        o.put("commentId", id);
        o.put("clientId", c.getString("clientId"));
        o.put("bookGuid", c.getString("bookGuid"));
        o.put("creatorId", c.getIntValue("creatorId"));
        o.put("creatorName", st.nameOf(c.getIntValue("creatorId")));
        o.put("creatorIcon", st.iconOf(c.getIntValue("creatorId")));
        o.put("starNum", c.getIntValue("starNum"));
        o.put("commentContent", c.getString("content"));
        o.put("createTime", c.getString("createTime"));
        o.put("commentStatus", c.getIntValue("commentStatus"));
        o.put("isPraisedComment", c.getJSONArray("praisedBy").contains(viewer));
        o.put("praisedNum", c.getJSONArray("praisedBy").size());
        JSONArray replyList = new JSONArray();
        for (JSONObject r : st.replies) {
            if (r.getIntValue("commentId") == id && r.getIntValue("replyStatus") == 0) {
                replyList.add(replyJson(st, r));
            }
        }
        o.put("replyCount", replyList.size());
        o.put("commentReplyList", replyList);
        return o;
    }

    static JSONObject replyJson(State st, JSONObject r) {
        JSONObject o = new JSONObject(true);
        o.put("replyId", r.getIntValue("replyId"));
        o.put("commentId", r.getIntValue("commentId"));
        o.put("replierId", r.getIntValue("replierId"));
        o.put("replierName", st.nameOf(r.getIntValue("replierId")));
        JSONObject old = st.find(st.replies, "replyId", r.getIntValue("replyedId"));
        o.put("oldReplierName", old == null ? "" : st.nameOf(old.getIntValue("replierId")));
        o.put("replyContent", r.getString("content"));
        o.put("createTime", r.getString("createTime"));
        o.put("replyStatus", r.getIntValue("replyStatus"));
        return o;
    }

    /** A "message" row (MyComment / Reply / CommentModel readers share these keys). */
    static JSONObject messageRow(State st, int type, int msgId, int commentId, int fromUser, int toUser, String content,
                                 String repliedContent, String time, String bookGuid, long dynamicId, int replyMessageId) {
        JSONObject o = new JSONObject(true);
        o.put("msgId", msgId);
        o.put("msgType", type);
        o.put("type", type);
        o.put("commentId", commentId);
        o.put("content", content);
        o.put("replyContent", content);
        o.put("replyedContent", repliedContent);
        o.put("replyerNickName", st.nameOf(fromUser));
        o.put("replayerID", fromUser);
        o.put("replierUserId", fromUser);
        o.put("replyedUserID", toUser);
        o.put("replyedNickName", st.nameOf(toUser));
        o.put("userIcon", st.iconOf(fromUser));
        o.put("replyTime", time);
        o.put("maxTime", time);
        o.put("status", 0);
        o.put("readStatus", 0);
        o.put("bookGUID", bookGuid);
        JSONObject b = bookGuid == null ? null : st.anyBook(bookGuid);
        o.put("bookName", b == null ? "" : st.bookJson(b).getString("bookName"));
        o.put("bookImage", b == null ? "" : st.bookJson(b).getString("bookCoverURL"));
        o.put("bookStar", b == null ? 0 : st.bookJson(b).getIntValue("bookStar"));
        o.put("dynamicId", dynamicId);
        o.put("replyMessageID", replyMessageId);
        o.put("detailUrl", st.base + "/web/comment/detail.html");
        return o;
    }

    /** Everything said to user (replies to their comments, replies, notice replies and posts). */
    static List<JSONObject> repliesTo(State st, int user, int onlyType) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : st.replies) {
            JSONObject c = st.find(st.comments, "commentId", r.getIntValue("commentId"));
            JSONObject old = st.find(st.replies, "replyId", r.getIntValue("replyedId"));
            int to = old != null ? old.getIntValue("replierId") : c == null ? 0 : c.getIntValue("creatorId");
            if (to == user && r.getIntValue("replierId") != user && r.getIntValue("replyStatus") == 0) {
                out.add(messageRow(st, old != null ? 4 : 3, r.getIntValue("replyId"), r.getIntValue("commentId"),
                        r.getIntValue("replierId"), to, r.getString("content"),
                        old != null ? old.getString("content") : c.getString("content"), r.getString("createTime"),
                        c == null ? "" : c.getString("bookGuid"), 0, r.getIntValue("replyId")));
            }
        }
        for (JSONObject r : st.noticeReplies) {
            JSONObject old = st.find(st.noticeReplies, "replyId", r.getIntValue("replyedId"));
            if (old != null && old.getIntValue("userId") == user && r.getIntValue("userId") != user) {
                JSONObject n = st.find(st.notices, "messageID", r.getIntValue("messageId")); // the row names the notice
                out.add(messageRow(st, 1, r.getIntValue("replyId"), 0, r.getIntValue("userId"), user, r.getString("content"),
                        old.getString("content"), r.getString("createTime"), "", 0, r.getIntValue("messageId"))
                        .fluentPut("noticeName", n == null ? "" : n.getString("messageTitle")));
            }
        }
        for (JSONObject dc : st.dynamicComments) {
            JSONObject d = st.find(st.dynamics, "id", dc.getLongValue("dynamicId"));
            int to = dc.getIntValue("srcUserId") != 0 ? dc.getIntValue("srcUserId") : d == null ? 0 : d.getIntValue("userId");
            if (to == user && dc.getIntValue("userId") != user) {
                out.add(messageRow(st, 6, dc.getIntValue("id"), dc.getIntValue("id"), dc.getIntValue("userId"), user,
                        dc.getString("content"), dc.getIntValue("srcId") != 0 ? dc.getString("srcContent")
                                : d == null ? "" : d.getString("contentWord"),
                        dc.getString("time"), "", dc.getLongValue("dynamicId"), 0));
            }
        }
        List<JSONObject> filtered = new ArrayList<JSONObject>();
        for (JSONObject o : out) {
            int t = o.getIntValue("msgType");
            if (onlyType == 0 || t == onlyType || (onlyType == 2 && (t == 3 || t == 4)) || (onlyType == 3 && t == 6)) {
                filtered.add(o);
            }
        }
        Collections.sort(filtered, (a, b) -> b.getString("replyTime").compareTo(a.getString("replyTime")));
        return filtered;
    }

    /** What user has written: book comments (2), book replies (3), notice replies (1), post comments (6). */
    static List<JSONObject> writtenBy(State st, int user) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject c : st.comments) {
            if (c.getIntValue("creatorId") == user && c.getIntValue("commentStatus") == 0) {
                JSONObject b = st.anyBook(c.getString("bookGuid")); // the row names the book
                out.add(messageRow(st, 2, c.getIntValue("commentId"), c.getIntValue("commentId"), user, 0, c.getString("content"),
                        b == null ? "" : st.bookJson(b).getString("bookName"), c.getString("createTime"), c.getString("bookGuid"), 0, 0));
            }
        }
        for (JSONObject r : st.replies) {
            if (r.getIntValue("replierId") == user && r.getIntValue("replyStatus") == 0) {
                JSONObject c = st.find(st.comments, "commentId", r.getIntValue("commentId"));
                out.add(messageRow(st, 3, r.getIntValue("replyId"), r.getIntValue("commentId"), user,
                        c == null ? 0 : c.getIntValue("creatorId"), r.getString("content"), c == null ? "" : c.getString("content"),
                        r.getString("createTime"), c == null ? "" : c.getString("bookGuid"), 0, 0));
            }
        }
        for (JSONObject r : st.noticeReplies) {
            if (r.getIntValue("userId") == user) {
                JSONObject n = st.find(st.notices, "messageID", r.getIntValue("messageId"));
                out.add(messageRow(st, 1, r.getIntValue("replyId"), 0, user, 0, r.getString("content"),
                        n == null ? "" : n.getString("messageTitle"), r.getString("createTime"), "", 0, r.getIntValue("messageId")));
            }
        }
        for (JSONObject dc : st.dynamicComments) {
            if (dc.getIntValue("userId") == user) {
                out.add(messageRow(st, 6, dc.getIntValue("id"), dc.getIntValue("id"), user, dc.getIntValue("srcUserId"),
                        dc.getString("content"), dc.getString("srcContent"), dc.getString("time"), "", dc.getLongValue("dynamicId"), 0));
            }
        }
        Collections.sort(out, (a, b) -> b.getString("replyTime").compareTo(a.getString("replyTime")));
        return out;
    }

    /** A conversation as viewer sees it: viewer as sender, the other party as receiver (the list shows the receiver). */
    static JSONObject letterListJson(State st, JSONObject l, int viewer) {
        int a = l.getIntValue("senderId") == viewer ? viewer : l.getIntValue("receiverId");
        int b = a == l.getIntValue("senderId") ? l.getIntValue("receiverId") : l.getIntValue("senderId");
        JSONObject o = new JSONObject(true);
        o.put("messageListID", l.getIntValue("messageListID"));
        o.put("senderId", a);
        o.put("senderName", st.nameOf(a));
        o.put("senderIcon", st.iconOf(a));
        o.put("receiverId", b);
        o.put("receiverName", st.nameOf(b));
        o.put("receiverIcon", st.iconOf(b));
        String time = "";
        String last = "";
        for (JSONObject m : st.letters) {
            if (m.getIntValue("messageListID") == l.getIntValue("messageListID")) {
                time = m.getString("replyTime");
                last = m.getString("text");
            }
        }
        o.put("lastestTime", time);
        o.put("lastestContent", last);
        return o;
    }

    static JSONObject letterList(State st, int a, int b) {
        for (JSONObject l : st.letterLists) {
            int s = l.getIntValue("senderId");
            int r = l.getIntValue("receiverId");
            if ((s == a && r == b) || (s == b && r == a)) {
                l.put("hiddenFor", new JSONArray());
                return l;
            }
        }
        JSONObject l = new JSONObject(true);
        l.put("messageListID", st.id());
        l.put("senderId", a);
        l.put("receiverId", b);
        l.put("hiddenFor", new JSONArray());
        st.letterLists.add(l);
        return l;
    }

    static JSONObject addLetter(State st, JSONObject list, int from, String type, String content) {
        JSONObject item = new JSONObject(true);
        item.put("messageType", type);
        item.put("messageContent", content);
        JSONArray items = new JSONArray();
        items.add(item);
        JSONObject m = new JSONObject(true);
        m.put("messageContentId", st.id());
        m.put("messageListID", list.getIntValue("messageListID"));
        m.put("replierID", from);
        m.put("replyContent", items.toJSONString());
        m.put("text", "image".equals(type) ? "[image]" : content);
        m.put("replyTime", StandInServer.now());
        m.put("readBy", new JSONArray());
        m.getJSONArray("readBy").add(from);
        st.letters.add(m);
        return m;
    }

    static boolean inList(JSONObject l, int user) {
        return l.getIntValue("senderId") == user || l.getIntValue("receiverId") == user;
    }

    static JSONObject dynamicJson(State st, JSONObject d, int viewer) {
        JSONObject o = new JSONObject(true);
        o.putAll(d);
        o.remove("praisedBy");
        o.put("praiseNum", d.getJSONArray("praisedBy").size());
        o.put("hasPraised", d.getJSONArray("praisedBy").contains(viewer));
        o.put("loginUserId", viewer);
        o.put("loginUserName", st.nameOf(viewer));
        o.put("loginUserLogo", st.iconOf(viewer));
        JSONArray list = new JSONArray();
        int forwards = 0;
        for (JSONObject dc : st.dynamicComments) {
            if (dc.getLongValue("dynamicId") == d.getLongValue("id")) {
                JSONObject c = new JSONObject(true);
                c.putAll(dc);
                c.remove("praisedBy");
                c.put("praiseNum", dc.getJSONArray("praisedBy").size());
                c.put("hasPraised", dc.getJSONArray("praisedBy").contains(viewer));
                list.add(c);
            }
        }
        for (JSONObject other : st.dynamics) {
            if (other.getLongValue("srcId") == d.getLongValue("id")) {
                forwards++;
            }
        }
        o.put("commentList", list);
        o.put("commentNum", list.size());
        o.put("retransmissionNum", forwards);
        JSONObject src = d.getLongValue("srcId") == 0 ? null : st.find(st.dynamics, "id", d.getLongValue("srcId"));
        o.put("srcStatus", d.getLongValue("srcId") != 0 && src == null ? 1 : 0);
        return o;
    }

    /** Posts visible to viewer, newest first (authors the viewer marked uninteresting left out). */
    static List<JSONObject> feed(State st, int viewer, int onlyUser, int topicId) {
        JSONObject u = st.users.get(viewer);
        JSONArray hidden = u == null || u.getJSONArray("hiddenAuthors") == null ? new JSONArray() : u.getJSONArray("hiddenAuthors");
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject d : newestFirst(st.dynamics)) {
            if ((onlyUser == 0 || d.getIntValue("userId") == onlyUser) && !hidden.contains(d.getIntValue("userId"))
                    && (topicId == 0 || d.getJSONArray("topicIdList").contains(topicId))) {
                out.add(dynamicJson(st, d, viewer));
            }
        }
        return out;
    }

    static List<JSONObject> olderThan(List<JSONObject> list, long time, int rows) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject d : list) {
            if ((time <= 0 || d.getLongValue("createTime") < time) && out.size() < rows) {
                out.add(d);
            }
        }
        return out;
    }

    static int newerThan(List<JSONObject> list, long time) {
        int n = 0;
        for (JSONObject d : list) {
            if (d.getLongValue("createTime") > time) {
                n++;
            }
        }
        return n;
    }

    static JSONObject feedTopic(State st, JSONObject t) {
        JSONObject o = new JSONObject(true);
        int id = t.getIntValue("id");
        o.put("id", id);
        o.put("name", t.getString("name"));
        o.put("description", t.getString("description"));
        o.put("str", t.getString("description"));
        o.put("pic", st.base + "/files/banner/feedtopic" + id + ".png");
        o.put("searchPic", st.base + "/files/banner/feedtopic" + id + ".png");
        o.put("createTime", t.getLongValue("createTime"));
        o.put("creatorId", t.getIntValue("creatorId"));
        o.put("creatorID", t.getIntValue("creatorId"));
        o.put("isRecommend", t.getIntValue("isRecommend"));
        int posts = 0;
        List<Integer> people = new ArrayList<Integer>();
        for (JSONObject d : st.dynamics) {
            if (d.getJSONArray("topicIdList").contains(id)) {
                posts++;
                if (!people.contains(d.getIntValue("userId"))) {
                    people.add(d.getIntValue("userId"));
                }
            }
        }
        o.put("publishDynamicNum", posts);
        o.put("participateUserNum", people.size());
        o.put("type", t.containsKey("bookGuid") ? 1 : 0);
        JSONObject b = t.containsKey("bookGuid") ? st.cat.book(t.getString("bookGuid")) : null;
        if (b != null) {
            JSONObject small = new JSONObject(true);
            JSONObject bj = st.bookJson(b);
            small.put("bookGUID", bj.getString("bookGUID"));
            small.put("bookCoverURL", bj.getString("bookCoverURL"));
            small.put("bookName", bj.getString("bookName"));
            small.put("bookStar", bj.getIntValue("bookStar"));
            o.put("bookSmall", small);
        }
        return o;
    }

    static JSONObject topicOfBook(State st, String guid) {
        for (Object o : st.cat.configList("feedTopics")) {
            JSONObject t = (JSONObject) o;
            if (guid.equals(t.getString("bookGuid"))) {
                return feedTopic(st, t);
            }
        }
        return null;
    }

    static JSONObject topicPage(State st, JSONObject topic, int viewer, long time, int rows, boolean newer) {
        List<JSONObject> all = feed(st, viewer, 0, topic.getIntValue("id"));
        JSONObject dyn = new JSONObject(true);
        List<JSONObject> list = newer ? all.subList(0, Math.min(rows, newerThan(all, time))) : olderThan(all, time, rows);
        dyn.put("list", list);
        dyn.put("hasNextPage", !list.isEmpty() && olderThan(all, list.get(list.size() - 1).getLongValue("createTime"), 1).size() > 0);
        JSONObject o = new JSONObject(true);
        o.put("topic", feedTopic(st, topic));
        o.put("dynamics", dyn);
        o.put("total", newer ? newerThan(all, time) : all.size());
        return o;
    }

    static JSONObject report(State st, String kind, StandInServer.Call c) {
        JSONObject r = new JSONObject(true);
        r.put("id", st.id());
        r.put("kind", kind);
        r.put("userId", userOf(c, "userId"));
        r.putAll(c.body());
        r.put("time", StandInServer.now());
        st.reports.add(r);
        return r;
    }

    static void praise(State st, String type, int owner, int user, long contentId, String name, String mine) {
        JSONObject p = new JSONObject(true);
        p.put("type", type);
        p.put("ownerId", owner);
        p.put("userId", user);
        p.put("contentId", contentId);
        p.put("contentName", name);
        p.put("myComment", mine);
        p.put("time", StandInServer.now());
        p.put("read", false);
        st.praises.add(p);
    }

    static void unpraise(State st, String type, int user, long contentId) {
        for (int i = st.praises.size() - 1; i >= 0; i--) {
            JSONObject p = st.praises.get(i);
            if (p.getString("type").equals(type) && p.getIntValue("userId") == user && p.getLongValue("contentId") == contentId) {
                st.praises.remove(i);
            }
        }
    }

    static void register(StandInServer s) {
        final State st = s.state;
        registerComments(s, st);
        registerMessages(s, st);
        registerLetters(s, st);
        registerFeed(s, st);
    }

    // ------------------------------------------------------------------ book comments

    private static void registerComments(StandInServer s, final State st) {
        s.on("GET", "/core/comment/book/*/list", c -> {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject cm : newestFirst(st.comments)) {
                if (cm.getString("bookGuid").equals(c.arg(0)) && cm.getIntValue("commentStatus") == 0) {
                    list.add(commentJson(st, cm, c.keyUser()));
                }
            }
            return ok(page(list, c.qInt("page", 1), c.qInt("rows", 14)));
        });
        s.on("POST", "/core/comment/add", c -> {
            int user = userOf(c, "BCUserId");
            String guid = c.param("BCBookGuid");
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (st.anyBook(guid) == null || c.param("BCContent").trim().isEmpty()) {
                return fail(400, "no such book or empty comment");
            }
            JSONObject cm = c.param("BCClientId").isEmpty() ? null : st.find(st.comments, "clientId", c.param("BCClientId"));
            if (cm == null) {
                cm = addBookComment(st, user, guid, c.param("BCClientId"), c.param("BCContent"), c.pInt("starNum", 0));
            }
            JSONObject o = new JSONObject(true);
            o.put("BCId", cm.getIntValue("commentId"));
            o.put("BcClientId", cm.getString("clientId"));
            o.put("BCUserId", user);
            o.put("BCContent", cm.getString("content"));
            o.put("starNum", cm.getIntValue("starNum"));
            return ok(o);
        });
        s.on("POST", "/core/comment/delete", c -> {
            JSONObject cm = st.find(st.comments, "commentId", c.pInt("bcId", -1));
            if (cm == null || cm.getIntValue("creatorId") != userOf(c, "userId")) {
                return fail(NO_RIGHT, "not your comment");
            }
            cm.put("commentStatus", 1);
            return ok(AccountRoutes.flag("bcId", cm.getIntValue("commentId")));
        });
        s.on("POST", "/core/comment/like", c -> likeComment(st, c, true));
        s.on("POST", "/core/comment/unlike", c -> likeComment(st, c, false));
        s.on("GET", "/core/comment/reply/list/*", c -> {
            JSONObject cm = st.find(st.comments, "commentId", c.arg(0));
            return cm == null || cm.getIntValue("commentStatus") != 0 ? fail(404, "comment not found")
                    : ok(commentJson(st, cm, c.keyUser()));
        });
        s.on("POST", "/core/comment/reply/add", c -> {
            int user = userOf(c, "BPCUserId");
            JSONObject cm = st.find(st.comments, "commentId", c.pInt("BPC_BCId", -1));
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (cm == null || cm.getIntValue("commentStatus") != 0 || c.param("BPCCContent").trim().isEmpty()) {
                return fail(404, "comment not found or empty reply");
            }
            JSONObject r = c.param("BPClientId").isEmpty() ? null : st.find(st.replies, "clientId", c.param("BPClientId"));
            if (r == null) {
                r = new JSONObject(true);
                r.put("replyId", st.id());
                r.put("clientId", c.param("BPClientId"));
                r.put("commentId", cm.getIntValue("commentId"));
                r.put("replierId", user);
                r.put("replyedId", c.pInt("BPCReplyedId", 0));
                r.put("content", c.param("BPCCContent"));
                r.put("createTime", stamp());
                r.put("replyStatus", 0);
                st.replies.add(r);
            }
            JSONObject o = new JSONObject(true);
            o.put("BPCId", r.getIntValue("replyId"));
            o.put("BPClientId", r.getString("clientId"));
            return ok(o);
        });
        s.on("POST", "/core/comment/reply/delete", c -> {
            int id = c.pInt("bpcId", c.pInt("replyId", c.pInt("bcId", -1)));
            JSONObject r = st.find(st.replies, "replyId", id);
            if (r == null || r.getIntValue("replierId") != userOf(c, "userId")) {
                return fail(NO_RIGHT, "not your reply");
            }
            r.put("replyStatus", 1);
            return ok(AccountRoutes.flag("bpcId", id));
        });
        s.on("GET", "/core/comment/reply/info/*", c -> {
            JSONObject n = st.find(st.notices, "messageID", c.arg(0));
            if (n == null) {
                return fail(404, "message not found");
            }
            JSONObject o = new JSONObject(true);
            o.put("praiseCount", n.getJSONArray("praisedBy").size());
            o.put("commentCount", st.count(st.noticeReplies, "messageId", n.getIntValue("messageID")));
            return ok(o);
        });
        s.on("POST", "/core/comment/reply/message", c -> {
            int user = userOf(c, "userId");
            return ok(page(repliesTo(st, user, 0), c.pInt("pageIndex", 1), 20).getJSONArray("list"));
        });
        s.on("POST", "/core/comment/reply/report", c -> ok(report(st, "reply", c)));
        s.on("POST", "/core/comment/mine", c -> {
            String before = c.param("dateTime");
            JSONArray out = new JSONArray();
            for (JSONObject m : writtenBy(st, userOf(c, "userId"))) {
                if ((before.isEmpty() || "null".equals(before) || m.getString("replyTime").compareTo(before) < 0) && out.size() < 20) {
                    out.add(m);
                }
            }
            return ok(out);
        });
        s.on("POST", "/core/comment/list", c -> {
            JSONObject p = page(repliesTo(st, userOf(c, "userId"), c.pInt("type", 0)), c.pInt("pageNo", 1), c.pInt("pageSize", 10));
            for (Object row : p.getJSONArray("list")) { // this page's rows show the user's own words as their content
                ((JSONObject) row).put("content", ((JSONObject) row).getString("replyedContent"));
            }
            JSONObject o = new JSONObject(true);
            o.put("hasNextPage", p.getBooleanValue("hasNextPage") ? 1 : 0);
            o.put("dataList", p.getJSONArray("list"));
            return ok(o);
        });
        s.on("POST", "/core/inform/book", c -> {
            if (st.anyBook(c.param("bookGUID")) == null || c.param("reportContent").trim().isEmpty()) {
                return fail(404, "no such book or empty report");
            }
            return ok(report(st, "book", c));
        });
        s.on("GET", "/core/inform/reasons", c -> ok(st.cat.configList("reportReasons")));
    }

    private static StandInServer.Reply likeComment(State st, StandInServer.Call c, boolean like) {
        int user = userOf(c, "userId");
        JSONObject cm = st.find(st.comments, "commentId", c.pInt("bcId", -1));
        if (!st.users.containsKey(user)) {
            return fail(NO_RIGHT, "please log in");
        }
        if (cm == null) {
            return fail(404, "comment not found");
        }
        JSONArray by = cm.getJSONArray("praisedBy");
        if (like && !by.contains(user)) {
            by.add(user);
            praise(st, "2", cm.getIntValue("creatorId"), user, cm.getIntValue("commentId"),
                    st.bookJson(st.anyBook(cm.getString("bookGuid"))).getString("bookName"), cm.getString("content"));
        } else if (!like && by.contains(user)) {
            by.remove((Object) user);
            unpraise(st, "2", user, cm.getIntValue("commentId"));
        }
        return ok(AccountRoutes.flag("praisedNum", by.size()));
    }

    // ------------------------------------------------------------------ notices, praise

    private static void registerMessages(StandInServer s, final State st) {
        s.on("GET", "/core/message/notice/list", c -> {
            int user = StandInServer.toInt(c.qDec("user_id"), 0);
            String type = c.qDec("request_message_type");
            String since = c.qDec("clientTime");
            JSONArray out = new JSONArray();
            for (JSONObject n : newestFirst(st.notices)) {
                int to = n.getIntValue("userId");
                if ((to == 0 || to == user) && (type.isEmpty() || type.equals(n.getString("messageType")))
                        && n.getString("sendTime").compareTo(since) >= 0) {
                    JSONObject o = n.clone();
                    o.put("readStatus", n.getJSONArray("readBy").contains(user) ? 1 : 0);
                    o.remove("readBy");
                    o.remove("praisedBy");
                    out.add(o);
                }
            }
            return ok(out);
        });
        // The app reports a user's messages handled once per user id (sent as "userID").
        s.on("POST", "/core/message/handle", c -> st.users.containsKey(c.pInt("userID", 0))
                ? StoreRoutes.stat(st, c, "messageHandled") : fail(404, "no such user"));
        s.on("POST", "/core/message/notice/like", c -> likeNotice(st, c, true));
        s.on("POST", "/core/message/notice/unlike", c -> likeNotice(st, c, false));
        s.on("GET", "/core/message/notice/like/check/*/*", c -> {
            JSONObject n = st.find(st.notices, "messageID", c.arg(1));
            return n == null ? fail(404, "message not found")
                    : ok(AccountRoutes.flag("hasPraised", n.getJSONArray("praisedBy").contains(StandInServer.toInt(c.arg(0), 0)) ? 1 : 0));
        });
        s.on("POST", "/core/message/reply", c -> {
            JSONObject n = st.find(st.notices, "messageID", c.param("messageId"));
            int user = userOf(c, "userId");
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (n == null) {
                return fail(404, "message not found");
            }
            if (c.param("replyContent").trim().isEmpty()) {
                return fail(400, "empty reply");
            }
            return ok(noticeReply(st, n.getIntValue("messageID"), user, 0, c.param("replyContent")));
        });
        s.on("POST", "/core/message/notice/reply", c -> {
            JSONObject old = st.find(st.noticeReplies, "replyId", c.param("replyId"));
            int user = userOf(c, "replyerId");
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (old == null) {
                return fail(404, "reply not found");
            }
            if (c.param("replyContent").trim().isEmpty()) {
                return fail(400, "empty reply");
            }
            return ok(noticeReply(st, old.getIntValue("messageId"), user, old.getIntValue("replyId"), c.param("replyContent")));
        });
        StandInServer.Handler deleteNoticeReply = c -> {
            JSONObject r = st.find(st.noticeReplies, "replyId", c.pInt("replyID", c.pInt("replyId", -1)));
            if (r == null || r.getIntValue("userId") != userOf(c, "userId")) {
                return fail(NO_RIGHT, "not your reply");
            }
            st.noticeReplies.remove(r);
            return ok(AccountRoutes.flag("replyId", r.getIntValue("replyId")));
        };
        s.on("POST", "/core/message/notice/comment/delete", deleteNoticeReply);
        s.on("POST", "/core/message/notice/reply/delete", deleteNoticeReply);
        s.on("GET", "/core/praise/list", c -> {
            int user = StandInServer.toInt(c.qDec("userId"), 0);
            String type = c.qDec("type");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject p : newestFirst(st.praises)) {
                if (p.getIntValue("ownerId") == user && (type.isEmpty() ? "3".equals(p.getString("type")) : type.equals(p.getString("type")))) {
                    JSONObject o = new JSONObject(true);
                    o.put("priseUserName", st.nameOf(p.getIntValue("userId")));
                    o.put("priseUserIcon", st.iconOf(p.getIntValue("userId")));
                    o.put("priseTime", p.getString("time"));
                    o.put("contentName", p.getString("contentName"));
                    o.put("contentImage", "");
                    o.put("myComment", p.getString("myComment"));
                    o.put("readStatus", p.getBooleanValue("read") ? 1 : 0);
                    o.put("dynamicUserName", st.nameOf(user));
                    o.put("contentId", p.getLongValue("contentId"));
                    list.add(o);
                    p.put("read", true);
                }
            }
            int size = StandInServer.toInt(c.qDec("pageSize"), 10);
            JSONObject pg = page(list, StandInServer.toInt(c.qDec("pageNo"), 1), size);
            JSONObject o = new JSONObject(true);
            o.put("hasNextPage", pg.getBooleanValue("hasNextPage") ? 1 : 0);
            o.put("dataList", pg.getJSONArray("list"));
            return ok(o);
        });
        s.on("GET", "/core/praise/unread", c -> {
            int user = StandInServer.toInt(c.qDec("userId"), 0);
            int[] counts = new int[4];
            for (JSONObject p : st.praises) {
                if (p.getIntValue("ownerId") == user && !p.getBooleanValue("read")) {
                    counts[StandInServer.toInt(p.getString("type"), 3)]++;
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("noticeUnreadCount", counts[1]);
            o.put("bookUnreadCount", counts[2]);
            o.put("dreamcircleUnreadCount", counts[3]);
            return ok(o);
        });
    }

    static JSONObject noticeReply(State st, int messageId, int user, int replyedId, String text) {
        JSONObject r = new JSONObject(true);
        r.put("replyId", st.id());
        r.put("messageId", messageId);
        r.put("userId", user);
        r.put("replyedId", replyedId);
        r.put("content", text);
        r.put("createTime", StandInServer.now());
        st.noticeReplies.add(r);
        return r;
    }

    private static StandInServer.Reply likeNotice(State st, StandInServer.Call c, boolean like) {
        int user = userOf(c, "userID");
        JSONObject n = st.find(st.notices, "messageID", c.param("messageID"));
        if (!st.users.containsKey(user)) {
            return fail(NO_RIGHT, "please log in");
        }
        if (n == null) {
            return fail(404, "message not found");
        }
        JSONArray by = n.getJSONArray("praisedBy");
        if (like && !by.contains(user)) {
            by.add(user);
        } else if (!like) {
            by.remove((Object) user);
        }
        return ok(AccountRoutes.flag("praiseCount", by.size()));
    }

    // ------------------------------------------------------------------ letters

    private static void registerLetters(StandInServer s, final State st) {
        StandInServer.Handler list = c -> {
            int user = StandInServer.toInt(c.qDec("user_id"), 0);
            List<JSONObject> out = new ArrayList<JSONObject>();
            for (JSONObject l : newestFirst(st.letterLists)) {
                if (inList(l, user) && !l.getJSONArray("hiddenFor").contains(user)) {
                    out.add(letterListJson(st, l, user));
                }
            }
            Collections.sort(out, (a, b) -> b.getString("lastestTime").compareTo(a.getString("lastestTime")));
            return ok(page(out, StandInServer.toInt(c.arg(0), 1), 20).getJSONArray("list"));
        };
        s.on("GET", "/core/letter/list", list);
        s.on("GET", "/core/letter/list/*", list);
        s.on("GET", "/core/letter/content", c -> {
            int listId = StandInServer.toInt(c.qDec("messageListId"), 0);
            int viewer = c.keyUser();
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject m : newestFirst(st.letters)) {
                if (m.getIntValue("messageListID") == listId) {
                    JSONObject o = new JSONObject(true);
                    o.put("messageContentId", m.getIntValue("messageContentId"));
                    o.put("replierID", m.getIntValue("replierID"));
                    o.put("replierIcon", st.iconOf(m.getIntValue("replierID")));
                    o.put("replyContent", m.getString("replyContent"));
                    o.put("replyTime", m.getString("replyTime"));
                    o.put("readStatus", m.getJSONArray("readBy").contains(viewer) ? 1 : 0);
                    rows.add(o);
                }
            }
            JSONObject p = page(rows, StandInServer.toInt(c.qDec("pageNo"), 1), StandInServer.toInt(c.qDec("pageSize"), 10));
            JSONObject o = new JSONObject(true);
            o.put("hasNextPage", p.getBooleanValue("hasNextPage") ? 1 : 0);
            o.put("dataList", p.getJSONArray("list"));
            return ok(o);
        });
        s.on("POST", "/core/letter/content/delete/**", c -> {
            JSONObject m = st.find(st.letters, "messageContentId", StandInServer.decode(c.arg(0)));
            if (m == null || m.getIntValue("replierID") != c.keyUser()) {
                return fail(NO_RIGHT, "not your letter");
            }
            st.letters.remove(m);
            return ok(AccountRoutes.flag("messageContentId", m.getIntValue("messageContentId")));
        });
        s.on("POST", "/core/letter/delete", c -> {
            JSONObject l = st.find(st.letterLists, "messageListID", c.param("messageListID"));
            if (l == null || !inList(l, c.keyUser())) {
                return fail(NO_RIGHT, "not your conversation");
            }
            l.getJSONArray("hiddenFor").add(c.keyUser());
            return ok(AccountRoutes.flag("messageListID", l.getIntValue("messageListID")));
        });
        s.on("POST", "/core/letter/reply", c -> {
            JSONObject l = st.find(st.letterLists, "messageListID", c.param("messageListID"));
            int user = userOf(c, "replierID");
            if (l == null || !inList(l, user)) {
                return fail(NO_RIGHT, "not your conversation");
            }
            if (c.param("replyContent").isEmpty()) {
                return fail(400, "empty letter");
            }
            l.put("hiddenFor", new JSONArray());
            JSONObject m = addLetter(st, l, user, c.param("replyContentType").isEmpty() ? "text" : c.param("replyContentType"), c.param("replyContent"));
            JSONObject o = new JSONObject(true);
            o.put("messageContentId", m.getIntValue("messageContentId"));
            o.put("messageListId", l.getIntValue("messageListID"));
            return ok(o);
        });
        s.on("POST", "/core/letter/share/image", c -> {
            int from = userOf(c, "senderId");
            int to = c.pInt("receiverId", 0);
            if (!st.users.containsKey(from) || !st.users.containsKey(to) || from == to) {
                return fail(NO_RIGHT, "unknown sender or receiver");
            }
            JSONObject l = letterList(st, from, to);
            JSONObject m = addLetter(st, l, from, c.param("contentType").isEmpty() ? "image" : c.param("contentType"), c.param("content"));
            JSONObject o = new JSONObject(true);
            o.put("messageContentId", m.getIntValue("messageContentId"));
            o.put("messageListId", l.getIntValue("messageListID"));
            return ok(o);
        });
        s.on("POST", "/core/letter/unread/update", c -> {
            int user = userOf(c, "userId");
            int n = 0;
            for (JSONObject m : st.letters) {
                JSONObject l = st.find(st.letterLists, "messageListID", m.getIntValue("messageListID"));
                if (l != null && inList(l, user) && !m.getJSONArray("readBy").contains(user)) {
                    m.getJSONArray("readBy").add(user);
                    n++;
                }
            }
            return ok(AccountRoutes.flag("read", n));
        });
        s.on("GET", "/core/letter/friends", c -> {
            int user = StandInServer.toInt(c.qDec("u"), 0);
            List<Integer> ids = new ArrayList<Integer>();
            for (JSONObject l : st.letterLists) {
                if (inList(l, user)) {
                    ids.add(l.getIntValue("senderId") == user ? l.getIntValue("receiverId") : l.getIntValue("senderId"));
                }
            }
            for (JSONObject r : repliesTo(st, user, 0)) {
                if (!ids.contains(r.getIntValue("replayerID"))) {
                    ids.add(r.getIntValue("replayerID"));
                }
            }
            JSONArray out = new JSONArray();
            for (int id : ids) {
                JSONObject f = new JSONObject(true);
                f.put("userId", id);
                f.put("userName", st.nameOf(id));
                f.put("userIcon", st.iconOf(id));
                out.add(f);
            }
            return ok(out);
        });
    }

    // ------------------------------------------------------------------ feed

    private static void registerFeed(StandInServer s, final State st) {
        s.on("GET", "/dynamic/list", c -> listOf(feed(st, uid(c), 0, 0), 0, c.qInt("rows", 20)));
        s.on("GET", "/dynamic/more", c -> listOf(feed(st, uid(c), 0, 0), time(c), c.qInt("rows", 20)));
        s.on("GET", "/dynamic/refresh/count", c -> ok(String.valueOf(newerThan(feed(st, uid(c), 0, 0), time(c)))));
        s.on("GET", "/dynamic/mine", c -> listOf(feed(st, uid(c), uid(c), 0), 0, c.qInt("rows", 20)));
        s.on("GET", "/dynamic/mine/more", c -> listOf(feed(st, uid(c), uid(c), 0), time(c), c.qInt("rows", 20)));
        s.on("GET", "/dynamic/mine/refresh/count", c -> ok(String.valueOf(newerThan(feed(st, uid(c), uid(c), 0), time(c)))));
        s.on("GET", "/dynamic/topic/*/more", c -> {
            JSONObject t = st.cat.find(st.cat.configList("feedTopics"), "id", c.arg(0));
            return t == null ? fail(404, "no such topic") : ok(topicPage(st, t, uid(c), time(c), c.qInt("rows", 20), false));
        });
        s.on("GET", "/dynamic/topic/*/refresh", c -> {
            JSONObject t = st.cat.find(st.cat.configList("feedTopics"), "id", c.arg(0));
            return t == null ? fail(404, "no such topic") : ok(topicPage(st, t, uid(c), time(c), c.qInt("rows", 20), true));
        });
        s.on("GET", "/dynamic/topic/name", c -> {
            JSONObject t = st.cat.find(st.cat.configList("feedTopics"), "name", c.qDec("name"));
            return t == null ? fail(404, "no such topic") : ok(topicPage(st, t, uid(c), 0, c.qInt("rows", 20), false));
        });
        s.on("GET", "/dynamic/topic/recommend", c -> {
            JSONArray out = new JSONArray();
            for (Object o : st.cat.configList("feedTopics")) {
                if (((JSONObject) o).getIntValue("isRecommend") == 1) {
                    out.add(feedTopic(st, (JSONObject) o));
                }
            }
            return out.isEmpty() ? fail(404, "no topics") : ok(out);
        });
        s.on("GET", "/dynamic/topic/hot", c -> {
            List<JSONObject> all = new ArrayList<JSONObject>();
            for (Object o : st.cat.configList("feedTopics")) {
                all.add(feedTopic(st, (JSONObject) o));
            }
            Collections.sort(all, (a, b) -> b.getIntValue("publishDynamicNum") - a.getIntValue("publishDynamicNum"));
            return ok(page(all, c.qInt("page", 1), c.qInt("rows", 10)));
        });
        s.on("GET", "/dynamic/topic/query", c -> {
            JSONArray out = new JSONArray();
            String q = c.qText("name").toLowerCase();
            for (Object o : st.cat.configList("feedTopics")) {
                if (!q.isEmpty() && ((JSONObject) o).getString("name").toLowerCase().contains(q)) {
                    out.add(feedTopic(st, (JSONObject) o));
                }
            }
            return ok(out);
        });
        s.on("POST", "/dynamic/topic/share", c -> StoreRoutes.stat(st, c, "topicShare"));
        s.on("GET", "/dynamic/sort", c -> {
            int topic = c.qInt("topicId", 0);
            List<JSONObject> all = new ArrayList<JSONObject>();
            for (JSONObject d : feed(st, c.keyUser(), 0, topic)) {
                if (d.getIntValue("isSort") != 0) { // only pinned posts: the app adds them to its list at their slots
                    all.add(d);
                }
            }
            return ok(all);
        });
        s.on("POST", "/dynamic/book/star", c -> {
            JSONArray out = new JSONArray();
            for (String g : c.param("guids").split(";")) {
                JSONObject b = st.cat.book(g.trim());
                if (b != null) {
                    JSONObject o = new JSONObject(true);
                    o.put("bookGuid", b.getString("guid"));
                    o.put("star", b.getIntValue("star"));
                    out.add(o);
                }
            }
            return ok(out);
        });
        s.on("GET", "/dynamic/book/search", c -> {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject b : st.cat.search(c.qText("keyWord"))) {
                found.add(st.bookJson(b));
            }
            return ok(page(found, c.qInt("page", 1), 10));
        });
        s.on("POST", "/dynamic/publish", c -> publish(st, c, false));
        s.on("POST", "/dynamic/forward", c -> publish(st, c, true));
        s.on("POST", "/dynamic/like", c -> {
            int user = userOf(c, "userId");
            JSONObject d = st.find(st.dynamics, "id", c.param("dynamicId"));
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (d == null) {
                return fail(404, "post not found");
            }
            if (d.getJSONArray("praisedBy").contains(user)) {
                return fail(104, "already praised");
            }
            d.getJSONArray("praisedBy").add(user);
            praise(st, "3", d.getIntValue("userId"), user, d.getLongValue("id"), d.getString("contentWord"), d.getString("contentWord"));
            return ok(AccountRoutes.flag("praiseNum", d.getJSONArray("praisedBy").size()));
        });
        s.on("DELETE", "/dynamic/uninterested", c -> {
            JSONObject u = st.users.get(StandInServer.toInt(c.qDec("uid"), 0));
            int author = StandInServer.toInt(c.qDec("tuid"), 0);
            if (u == null || !st.users.containsKey(author)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (u.getJSONArray("hiddenAuthors") == null) {
                u.put("hiddenAuthors", new JSONArray());
            }
            if (!u.getJSONArray("hiddenAuthors").contains(author)) {
                u.getJSONArray("hiddenAuthors").add(author);
            }
            return ok(u.getJSONArray("hiddenAuthors"));
        });
        s.on("DELETE", "/dynamic/*/unlike", c -> {
            int user = uid(c);
            JSONObject d = st.find(st.dynamics, "id", c.arg(0));
            if (!st.users.containsKey(user)) {
                return fail(NO_RIGHT, "please log in");
            }
            if (d == null || !d.getJSONArray("praisedBy").contains(user)) {
                return fail(104, "not praised");
            }
            d.getJSONArray("praisedBy").remove((Object) user);
            unpraise(st, "3", user, d.getLongValue("id"));
            return ok(AccountRoutes.flag("praiseNum", d.getJSONArray("praisedBy").size()));
        });
        s.on("GET", "/dynamic/*/praises", c -> {
            JSONObject d = st.find(st.dynamics, "id", c.arg(0));
            if (d == null) {
                return fail(404, "post not found");
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Object u : newestFirst(d.getJSONArray("praisedBy"))) { // a comment's praise notice has the post's id too
                int id = ((Number) u).intValue();
                JSONObject o = new JSONObject(true);
                o.put("userId", id);
                o.put("userName", st.nameOf(id));
                o.put("userLogo", st.iconOf(id));
                for (JSONObject p : st.praises) {
                    if ("3".equals(p.getString("type")) && p.getLongValue("contentId") == d.getLongValue("id") && p.getIntValue("userId") == id) {
                        o.put("createTime", p.getString("time"));
                    }
                }
                list.add(o);
            }
            return ok(page(list, c.qInt("page", 1), c.qInt("rows", 20)));
        });
        s.on("DELETE", "/dynamic/*/comment", c -> {
            JSONObject dc = st.find(st.dynamicComments, "id", StandInServer.decode(c.query("cid")));
            JSONObject d = st.find(st.dynamics, "id", c.arg(0));
            int user = c.keyUser();
            if (dc == null || (dc.getIntValue("userId") != user && (d == null || d.getIntValue("userId") != user))) {
                return fail(NO_RIGHT, "not your comment");
            }
            st.dynamicComments.remove(dc);
            return ok(AccountRoutes.flag("id", dc.getIntValue("id")));
        });
        s.on("DELETE", "/dynamic/*", c -> {
            JSONObject d = st.find(st.dynamics, "id", c.arg(0));
            if (d == null) {
                return fail(404, "post not found");
            }
            if (d.getIntValue("userId") != uid(c)) {
                return fail(NO_RIGHT, "not your post");
            }
            st.dynamics.remove(d);
            return ok(AccountRoutes.flag("id", d.getIntValue("id")));
        });
        s.on("GET", "/dynamic/*", c -> {
            JSONObject d = st.find(st.dynamics, "id", c.arg(0));
            return d == null ? fail(404, "post not found") : ok(dynamicJson(st, d, uid(c)));
        });
        s.on("POST", "/dynamic/inform", c -> st.find(st.dynamics, "id", c.param("reportId")) == null
                ? fail(404, "post not found") : ok(report(st, "post", c)));
        s.on("POST", "/dynamic/comment/inform", c -> ok(report(st, "comment", c)));
        s.on("POST", "/dynamic/comment/publish", c -> dynamicComment(st, c));
        s.on("POST", "/dynamic/comment/reply", c -> dynamicComment(st, c));
        s.on("POST", "/dynamic/comment/like", c -> likeDynamicComment(st, c, true));
        s.on("POST", "/dynamic/comment/unlike", c -> likeDynamicComment(st, c, false));
    }

    /** The viewer: the "uid" query value (codec-encoded) or the mxr-key user. */
    static int uid(StandInServer.Call c) {
        int id = StandInServer.toInt(c.qDec("uid"), 0);
        return id != 0 ? id : c.keyUser();
    }

    static long time(StandInServer.Call c) {
        try {
            return Long.parseLong(c.query("timestamp").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Up to rows posts older than time (404 when there are none, as the app expects). */
    static StandInServer.Reply listOf(List<JSONObject> all, long time, int rows) {
        List<JSONObject> list = olderThan(all, time, rows);
        if (list.isEmpty()) {
            return fail(404, "no posts");
        }
        JSONObject o = new JSONObject(true);
        o.put("list", list);
        o.put("hasNextPage", !olderThan(all, list.get(list.size() - 1).getLongValue("createTime"), 1).isEmpty());
        return ok(o);
    }

    private static StandInServer.Reply publish(State st, StandInServer.Call c, boolean forward) {
        int user = userOf(c, "userId");
        if (!st.users.containsKey(user)) {
            return fail(NO_RIGHT, "please log in");
        }
        JSONObject src = forward && c.pInt("srcId", 0) != 0 ? st.find(st.dynamics, "id", c.param("srcId")) : null;
        if (forward && c.pInt("srcId", 0) != 0 && src == null) {
            return fail(404, "post not found");
        }
        String uuid = c.param("clientUuid");
        JSONObject existing = uuid.isEmpty() ? null : st.find(st.dynamics, "clientUuid", uuid);
        if (existing != null) {
            return ok(dynamicJson(st, existing, user));
        }
        if (src == null && c.param("contentWord").trim().isEmpty() && c.param("contentPic").isEmpty() && c.param("contentBookId").isEmpty()
                && c.pInt("contentZoneId", 0) == 0) {
            return fail(400, "empty post");
        }
        JSONObject d = new JSONObject(true);
        d.put("id", (long) st.id());
        for (String k : new String[]{"contentWord", "contentBookId", "contentBookLogo", "contentBookName", "contentPic",
                "contentPicType", "clientUuid", "contentZoneName", "contentZoneCover", "retransmissionWord"}) {
            d.put(k, c.param(k));
        }
        d.put("contentBookStarlevel", c.pInt("contentBookStarlevel", 0));
        d.put("contentZoneId", c.pInt("contentZoneId", 0));
        d.put("bookContentType", c.pInt("bookContentType", !c.param("contentBookId").isEmpty() ? 1 : c.pInt("contentZoneId", 0) != 0 ? 2 : 0));
        d.put("qaId", c.pInt("qaId", 0));
        d.put("userId", user);
        d.put("userName", st.nameOf(user));
        d.put("userLogo", st.iconOf(user));
        d.put("createTime", System.currentTimeMillis());
        d.put("action", forward ? 2 : 1);
        d.put("operateType", 0);
        d.put("orderNum", 0);
        d.put("recommend", false);
        d.put("sort", 0);
        d.put("isSort", 0);
        d.put("srcId", src != null ? src.getLongValue("id") : 0);
        d.put("srcUserId", src != null ? src.getIntValue("userId") : 0);
        d.put("srcUserName", src != null ? st.nameOf(src.getIntValue("userId")) : "");
        JSONArray topicIds = new JSONArray();
        StringBuilder names = new StringBuilder();
        List<String> sent = java.util.Arrays.asList(c.param("topicIds").replaceAll("[\\[\\]\"\\s]", "").split(","));
        for (Object o : st.cat.configList("feedTopics")) { // the topics sent by id, or named "#name#" in the text
            JSONObject topic = (JSONObject) o;
            if (sent.contains(topic.getString("id")) || c.param("contentWord").contains(topic.getString("name"))) {
                topicIds.add(topic.getIntValue("id"));
                names.append(names.length() > 0 ? "," : "").append(topic.getString("name"));
            }
        }
        d.put("topicIdList", topicIds);
        d.put("topicIds", topicIds.toJSONString().replaceAll("[\\[\\]]", ""));
        d.put("topicNames", names.toString());
        d.put("praisedBy", new JSONArray());
        d.put("publisher", 10000); // the post's source: 10000 the app, 10001 the CMS
        st.dynamics.add(d);
        return ok(dynamicJson(st, d, user));
    }

    /** Stores a new book comment of user (stars kept within 0..10, two for each heart, as the app sends them). */
    static JSONObject addBookComment(State st, int user, String guid, String clientId, String text, int stars) {
        JSONObject cm = new JSONObject(true);
        cm.put("commentId", st.id());
        cm.put("clientId", clientId);
        cm.put("bookGuid", guid);
        cm.put("creatorId", user);
        cm.put("content", text);
        cm.put("starNum", Math.max(0, Math.min(10, stars)));
        cm.put("createTime", stamp());
        cm.put("commentStatus", 0);
        cm.put("praisedBy", new JSONArray());
        st.comments.add(cm);
        return cm;
    }

    private static StandInServer.Reply dynamicComment(State st, StandInServer.Call c) {
        int user = userOf(c, "userId");
        JSONObject d = st.find(st.dynamics, "id", c.param("dyId"));
        if (!st.users.containsKey(user)) {
            return fail(NO_RIGHT, "please log in");
        }
        if (d == null || c.param("content").trim().isEmpty()) {
            return fail(404, "post not found or empty comment");
        }
        JSONObject src = c.pInt("srcId", 0) == 0 ? null : st.find(st.dynamicComments, "id", c.param("srcId"));
        JSONObject dc = new JSONObject(true);
        dc.put("id", st.id());
        dc.put("dynamicId", d.getLongValue("id"));
        dc.put("userId", user);
        dc.put("userName", st.nameOf(user));
        dc.put("userLogo", st.iconOf(user));
        dc.put("content", c.param("content"));
        dc.put("createTime", System.currentTimeMillis());
        dc.put("time", StandInServer.now());
        dc.put("srcId", src == null ? 0 : src.getIntValue("id"));
        dc.put("srcUserId", src == null ? 0 : src.getIntValue("userId"));
        dc.put("srcUserName", src == null ? "" : st.nameOf(src.getIntValue("userId")));
        dc.put("srcContent", src == null ? "" : src.getString("content"));
        dc.put("praisedBy", new JSONArray());
        st.dynamicComments.add(dc);
        return ok(dc);
    }

    private static StandInServer.Reply likeDynamicComment(State st, StandInServer.Call c, boolean like) {
        int user = userOf(c, "uid");
        JSONObject dc = st.find(st.dynamicComments, "id", c.param("id"));
        if (!st.users.containsKey(user)) {
            return fail(NO_RIGHT, "please log in");
        }
        if (dc == null) {
            return fail(404, "comment not found");
        }
        JSONArray by = dc.getJSONArray("praisedBy");
        if (like && !by.contains(user)) {
            by.add(user);
            praise(st, "3", dc.getIntValue("userId"), user, dc.getLongValue("dynamicId"), "", dc.getString("content"));
        } else if (!like && by.contains(user)) {
            by.remove((Object) user);
        }
        return ok(AccountRoutes.flag("praiseNum", by.size()));
    }
}

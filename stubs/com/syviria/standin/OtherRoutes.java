/*
 * Stand-in server part: coins and payments (unpaid), statistics and sharing, invitations, IP
 * look-ups, app version, feedback, quizzes and course tests, image uploads, data collection,
 * the SOAP (.asmx) services, web pages and the recorder add-on hosts.
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.syviria.standin.StandInServer.fail;
import static com.syviria.standin.StandInServer.ok;
import static com.syviria.standin.StandInServer.soapResult;
import static com.syviria.standin.StoreRoutes.stat;
import static com.syviria.standin.StoreRoutes.userOf;

final class OtherRoutes {

    private OtherRoutes() {
    }

    static void register(StandInServer s) {
        final State st = s.state;
        final Catalogue cat = st.cat;

        // ---- start-up
        s.on("GET", "/core/ip/position", c -> {
            String device = c.query("deviceId");
            if (device.isEmpty()) {
                return StandInServer.Reply.text("false");
            }
            JSONObject d = st.device(device);
            d.put("ip", c.remote);
            d.put("positionTime", StandInServer.now());
            return StandInServer.Reply.text("true");
        });
        s.on("GET", "/core/coin/gift", c -> {
            JSONObject o = new JSONObject(true);
            for (Object w : cat.configList("coinWays")) {
                JSONObject way = (JSONObject) w;
                if (way.containsKey("key")) {
                    o.put(way.getString("key"), way.getIntValue("baseCoin"));
                }
            }
            return ok(o);
        });
        s.on("POST", "/core/statistic/install", c -> {
            if (!c.keyDevice().isEmpty()) {
                st.device(c.keyDevice()).put("installSource", c.param("sourceID"));
            }
            return stat(st, c, "install");
        });
        s.on("GET", "/core/app/version/check", c -> ok(cat.config.getJSONObject("appVersion")));

        // ---- coins
        s.on("GET", "/core/coin/way", c -> {
            JSONObject u = st.users.get(c.qInt("uid", 0));
            JSONArray ways = new JSONArray();
            for (Object w : cat.configList("coinWays")) {
                JSONObject way = ((JSONObject) w).clone();
                way.put("userLimt", u == null ? 0 : st.earnedToday(u.getIntValue("userId"), "way" + way.getIntValue("wayNo")));
                // the day of the sign-in run that today's sign-in is (or was): the app shows min(contDay, 7) * baseCoin
                way.put("contDay", u == null ? 0 : signRun(u)
                        + (u.getJSONArray("signDays").contains(StandInServer.today()) ? 0 : 1));
                way.remove("key");
                ways.add(way);
            }
            JSONObject o = new JSONObject();
            o.put("CoinWay", ways);
            return ok(o);
        });
        s.on("POST", "/core/sign", c -> {
            JSONObject u = st.users.get(userOf(c, "userId"));
            if (u == null) {
                return fail(300003, "please log in");
            }
            JSONArray days = u.getJSONArray("signDays");
            if (days.contains(StandInServer.today())) {
                return ok(JSON.toJSONString("False"));
            }
            days.add(StandInServer.today());
            st.credit(u, "mxb", Math.min(signRun(u), 7) * st.coinWay(10).getIntValue("baseCoin"), "way10");
            return ok(JSON.toJSONString("True"));
        });
        s.on("GET", "/core/sign/days", c -> {
            JSONObject u = st.users.get(StandInServer.toInt(c.qDec("userId"), 0));
            JSONObject o = new JSONObject(true);
            o.put("signState", u != null && u.getJSONArray("signDays").contains(StandInServer.today()));
            o.put("signDays", String.valueOf(u == null ? 0 : signRun(u)));
            return ok(o);
        });
        s.on("POST", "/core/mxb/rest", c -> {
            JSONObject u = st.users.get(c.keyUser());
            if (u == null) {
                return fail(300003, "please log in");
            }
            int given = 0;
            for (int i = 0; i < c.pInt("coin", 0); i++) {
                int n = st.earn(u, 11);
                if (n == 0) {
                    break;
                }
                given += n;
            }
            return ok(AccountRoutes.flag("coinNum", given));
        });
        s.on("POST", "/core/share/friends", c -> share(st, c, 9));
        s.on("POST", "/core/share/circle", c -> share(st, c, 7));
        s.on("GET", "/core/coin/price/list", c -> ok(cat.configList("rechargeList")));
        s.on("GET", "/core/coin/exchange/list", c -> ok(cat.configList("exchangeList")));
        s.on("POST", "/core/coin/exchange", c -> {
            JSONObject u = st.users.get(userOf(c, "userID"));
            JSONObject item = cat.find(cat.configList("exchangeList"), "listID", c.param("listID"));
            if (u == null || item == null) {
                return fail(300003, "please log in");
            }
            if (!st.debit(u, "mxz", item.getIntValue("MXZNumber"), "exchange " + item.getIntValue("listID"))) {
                return fail(300001, "not enough diamonds");
            }
            st.credit(u, "mxb", item.getIntValue("MXBNumber"), "exchange " + item.getIntValue("listID"));
            JSONObject o = new JSONObject(true);
            o.put("userMXBNumber", u.getIntValue("mxb"));
            o.put("userMXZNumber", u.getIntValue("mxz"));
            return ok(o);
        });
        s.on("GET", "/core/coin/bill", c -> {
            int user = StandInServer.toInt(c.qDec("uid"), 0);
            StringBuilder rows = new StringBuilder();
            for (JSONObject r : SocialRoutes.newestFirst(st.coinRecords)) {
                if (r.getIntValue("userId") == user) {
                    rows.append("<tr><td>").append(r.getString("time")).append("</td><td>").append(r.getString("currency"))
                            .append("</td><td>").append(r.getIntValue("amount")).append("</td><td>")
                            .append(escape(r.getString("reason"))).append("</td></tr>");
                }
            }
            return html("Bill", "<table>" + rows + "</table>");
        });
        s.on("GET", "/core/coin/order", c -> ok(order(st, c, "diamond")));
        s.on("GET", "/pay/alipay/order", c -> {
            JSONObject o = order(st, c, "alipay");
            if (o.containsKey("error")) {
                return fail(300007, o.getString("error"));
            }
            JSONObject r = new JSONObject(true);
            r.put("orderNo", o.getString("orderNo"));
            r.put("orderSign", "out_trade_no=" + o.getString("orderNo") + "&total_fee=" + o.getIntValue("price")
                    + "&sign=" + Catalogue.md5(o.toJSONString().getBytes(StandardCharsets.UTF_8)));
            return ok(r);
        });
        s.on("POST", "/pay/wechat/order", c -> {
            JSONObject o = new JSONObject(true);
            o.put("appId", "standin");
            o.put("mchID", "standin");
            o.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            o.put("notifyUrl", st.base + "/pay/wechat/notify");
            o.put("partnerKey", Catalogue.md5(c.raw));
            o.put("sign", Catalogue.md5((o.getString("nonceStr") + c.param("outTradeNo")).getBytes(StandardCharsets.UTF_8)));
            return ok(o);
        });
        s.on("POST", "/pay/wechat/sign", c -> {
            JSONObject o = new JSONObject(true);
            o.put("appId", "standin");
            o.put("partnerid", "standin");
            o.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
            o.put("sign", Catalogue.md5((c.param("prepayID") + c.param("timesTamp")).getBytes(StandardCharsets.UTF_8)));
            return ok(o);
        });
        s.on("POST", "/pay/unifiedorder", c -> {
            Matcher m = Pattern.compile("<out_trade_no>([^<]*)</out_trade_no>").matcher(c.text());
            String no = m.find() ? m.group(1) : "";
            JSONObject o = st.find(st.orders, "orderNo", no);
            String xml = o == null
                    ? "<xml><return_code>FAIL</return_code><return_msg>no such order</return_msg></xml>"
                    : "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code><prepay_id>wx"
                    + Catalogue.md5(no.getBytes(StandardCharsets.UTF_8)) + "</prepay_id></xml>";
            return StandInServer.Reply.bytes(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        });

        // ---- sharing, invitations, statistics
        s.on("POST", "/core/share/content", c -> {
            String tag = c.param("TagID").split(",")[0];
            JSONObject t = cat.find(cat.configList("shareTexts"), "tagId", tag);
            if (t == null) {
                t = cat.find(cat.configList("shareTexts"), "tagId", "0");
            }
            JSONObject o = new JSONObject();
            o.put("ShareContent", t.getString("text"));
            return ok(o);
        });
        s.on("POST", "/core/statistic/share", c -> stat(st, c, "share"));
        s.on("POST", "/book/readingduration", c -> stat(st, c, "readingDuration"));
        s.on("POST", "/book/sharecount", c -> stat(st, c, "shareCount"));
        s.on("POST", "/core/feedback", c -> {
            if (c.param("feedBackContent").trim().isEmpty()) {
                return fail(400, "empty feedback");
            }
            JSONObject f = new JSONObject(true);
            f.put("id", st.id());
            f.putAll(c.body());
            f.put("time", StandInServer.now());
            st.feedbacks.add(f);
            return ok("1"); // SuggestionActivity takes only the body "1" for success
        });
        s.on("POST", "/core/invite/content", c -> {
            JSONObject u = st.users.get(c.keyUser());
            if (u == null) {
                return fail(300003, "please log in");
            }
            JSONObject act = cat.config.getJSONObject("invite");
            JSONArray details = new JSONArray();
            for (Map.Entry<String, Integer> e : st.invites.entrySet()) {
                JSONObject invitee = st.userByLogin("phone", e.getKey());
                if (e.getValue() == u.getIntValue("userId") && invitee != null) {
                    JSONObject d = new JSONObject(true);
                    d.put("inviteeId", invitee.getIntValue("userId"));
                    d.put("inviteeName", invitee.getString("nickName"));
                    d.put("inviteeLogo", invitee.getString("icon"));
                    details.add(d);
                }
            }
            JSONObject inviter = new JSONObject(true);
            inviter.putAll(act);
            inviter.put("awardDesc", String.valueOf(act.getIntValue("awardPrice"))); // the amount that an invite credits
            inviter.put("userName", u.getString("nickName"));
            inviter.put("userId", u.getIntValue("userId"));
            inviter.put("logo", u.getString("icon"));
            inviter.put("sex", u.getIntValue("sex"));
            inviter.put("phone", st.mobileOf(u.getIntValue("userId")));
            inviter.put("age", StandInServer.toInt(u.getString("age"), 0));
            JSONObject o = new JSONObject(true);
            o.put("inviteeNums", details.size());
            o.put("hasShowList", !details.isEmpty());
            o.put("details", details);
            o.put("inviterModel", inviter);
            o.put("qrCode", st.base + "/web/invite/words.html?code=" + u.getIntValue("userId"));
            o.put("noListMsg", act.getString("noListMsg"));
            return ok(o);
        });
        s.on("POST", "/core/invite/check", c -> {
            Integer inviter = st.invites.get(c.param("phone"));
            JSONObject invitee = st.userByLogin("phone", c.param("phone"));
            JSONObject o = new JSONObject(true);
            boolean award = inviter != null && invitee != null && !invitee.getBooleanValue("inviteAwarded");
            if (award) {
                invitee.put("inviteAwarded", true);
                st.credit(st.users.get(inviter), "mxb", cat.config.getJSONObject("invite").getIntValue("awardPrice"), "invite");
            }
            o.put("hasAward", award);
            o.put("userType", invitee == null ? 0 : 1);
            o.put("awardType", 1);
            o.put("awardPrice", award ? cat.config.getJSONObject("invite").getIntValue("awardPrice") : 0);
            o.put("inviterName", inviter == null ? "" : st.nameOf(inviter));
            return ok(o);
        });
        s.on("GET", "/cityjson", c -> StandInServer.Reply.text("var returnCitySN = {\"cip\": \"" + c.remote
                + "\", \"cid\": \"" + (c.remote.startsWith("127.") ? "00" : "CN") + "\", \"cname\": \""
                + (c.remote.startsWith("127.") ? "loopback" : "unknown") + "\"};"));
        s.on("GET", "/service/getIpInfo.php", c -> {
            JSONObject data = new JSONObject(true);
            data.put("ip", c.query("ip").isEmpty() ? c.remote : c.query("ip"));
            data.put("country", c.remote.startsWith("127.") ? "local" : "unknown");
            data.put("region", "");
            data.put("city", "");
            data.put("isp", "");
            JSONObject o = new JSONObject(true);
            o.put("code", 0);
            o.put("data", data);
            return StandInServer.Reply.bytes(200, "application/json; charset=utf-8",
                    o.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        s.on("GET", "/ip2city.asp", c -> StandInServer.Reply.text("<html><body>[" + c.remote + "]</body></html>"));

        // ---- quizzes and course tests
        s.on("GET", "/core/exam/*", c -> {
            JSONObject exam = cat.find(cat.configList("exams"), "qaId", c.arg(0));
            return exam == null ? fail(404, "no such quiz") : ok(examJson(st, exam, c.keyUser()));
        });
        s.on("GET", "/core/exam/*/list", c -> {
            JSONObject exam = cat.find(cat.configList("exams"), "qaId", c.arg(0));
            int user = c.keyUser();
            if (exam == null || !st.users.containsKey(user)) {
                return fail(404, "no such quiz or user");
            }
            JSONObject r = new JSONObject(true);
            r.put("qaId", exam.getIntValue("qaId"));
            r.put("userId", user);
            r.put("accuracy", Math.max(0, Math.min(100, c.qInt("accuracy", 0))));
            r.put("time", StandInServer.now());
            st.examRecords.add(r);
            JSONObject o = examJson(st, exam, user);
            JSONObject p = new JSONObject(true);
            p.put("position", o.getIntValue("position"));
            p.put("userNum", o.getIntValue("userNum"));
            return ok(p);
        });
        s.on("POST", "/core/knowledge/test/record", c -> {
            int user = userOf(c, "userId");
            if (!st.users.containsKey(user) || knowledge(cat, c.param("bookGuid")) == null) {
                return fail(404, "no such user or course book");
            }
            JSONObject r = new JSONObject(true);
            r.put("id", st.id());
            r.put("userId", user);
            r.put("bookGuid", c.param("bookGuid"));
            r.put("subjectChapterId", c.pInt("subjectChapterId", 0));
            r.put("subjectSectionId", c.pInt("subjectSectionId", 0));
            r.put("questionTotalNum", c.pInt("questionTotalNum", 0));
            r.put("questionRightNum", c.pInt("questionRightNum", 0));
            r.put("time", StandInServer.now());
            st.testRecords.add(r);
            return ok(String.valueOf(r.getIntValue("id")));
        });
        s.on("POST", "/core/knowledge/test/record/delete", c -> {
            int user = userOf(c, "userId");
            int n = 0;
            for (int i = st.testRecords.size() - 1; i >= 0; i--) {
                JSONObject r = st.testRecords.get(i);
                if (r.getIntValue("userId") == user && r.getString("bookGuid").equals(c.param("bookGuid"))) {
                    st.testRecords.remove(i);
                    n++;
                }
            }
            return ok(String.valueOf(n));
        });
        s.on("GET", "/core/knowledge/test/count", c -> {
            int user = StandInServer.toInt(c.qDec("uid"), 0);
            JSONArray out = new JSONArray();
            for (Object k : cat.configList("knowledge")) {
                JSONObject kb = (JSONObject) k;
                int[] done = progress(st, kb, user);
                if (done[0] > 0) {
                    JSONObject o = new JSONObject(true);
                    o.put("bookGuid", kb.getString("bookGuid"));
                    o.put("bookName", cat.book(kb.getString("bookGuid")).getString("name"));
                    o.put("bookTotalNum", done[2]);
                    o.put("alreadyNum", done[0]);
                    o.put("rightNum", done[1]);
                    out.add(o);
                }
            }
            return ok(out.isEmpty() ? "null" : out.toJSONString());
        });
        s.on("GET", "/core/knowledge/tree", c -> {
            JSONObject kb = knowledge(cat, c.query("bookGuid"));
            int user = StandInServer.toInt(c.qDec("uid"), 0);
            if (kb == null) {
                return fail(404, "no such course book");
            }
            JSONArray chapters = new JSONArray();
            boolean open = true;
            for (Object ch : kb.getJSONArray("chapters")) {
                JSONObject chapter = (JSONObject) ch;
                JSONArray sections = new JSONArray();
                for (Object se : chapter.getJSONArray("sections")) {
                    JSONObject section = (JSONObject) se;
                    JSONObject best = bestRecord(st, user, kb.getString("bookGuid"), section.getIntValue("subjectSectionId"));
                    double rate = best == null || best.getIntValue("questionTotalNum") == 0 ? 0
                            : best.getIntValue("questionRightNum") * 1.0 / best.getIntValue("questionTotalNum");
                    JSONObject o = new JSONObject(true);
                    o.put("subjectBookId", kb.getIntValue("subjectBookId"));
                    o.put("subjectChapterId", chapter.getIntValue("subjectChapterId"));
                    o.put("subjectSectionId", section.getIntValue("subjectSectionId"));
                    o.put("subjectSectionName", section.getString("subjectSectionName"));
                    o.put("lockStatus", open ? 1 : 0);
                    o.put("questionLockStatus", open ? 1 : 0);
                    o.put("finalLockStatus", best != null ? 1 : 0);
                    o.put("correctRate", rate);
                    o.put("lockValue", section.getString("lockValue")); // the correct rate (%) that unlocks it
                    sections.add(o);
                    open = best != null;
                }
                JSONObject o = new JSONObject(true);
                o.put("subjectChapterName", chapter.getString("subjectChapterName"));
                o.put("subjectSectionInfos", sections);
                chapters.add(o);
            }
            return ok(chapters);
        });
        s.on("GET", "/core/knowledge/rank/*", c -> {
            JSONObject kb = knowledge(cat, c.arg(0));
            if (kb == null) {
                return fail(404, "no such course book");
            }
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject u : st.users.values()) {
                int[] done = progress(st, kb, u.getIntValue("userId"));
                if (done[0] > 0) {
                    JSONObject o = new JSONObject(true);
                    o.put("userId", u.getIntValue("userId"));
                    o.put("userName", u.getString("nickName"));
                    o.put("userIcon", u.getString("icon"));
                    o.put("userLevel", 1 + st.count(st.downloads, "userId", u.getIntValue("userId")) / 5);
                    o.put("finishRate", (done[0] * 100 / Math.max(1, done[2])) + "%");
                    o.put("done", done[0]);
                    rows.add(o);
                }
            }
            Collections.sort(rows, (a, b) -> b.getIntValue("done") - a.getIntValue("done"));
            return ok(rows);
        });

        // ---- uploads (qiniu form upload when the app's upload host is pointed here)
        s.on("GET", "/core/upload/token", c -> {
            int user = StandInServer.toInt(c.qDec("uid"), 0);
            if (!st.users.containsKey(user)) {
                return fail(300003, "please log in");
            }
            // qiniu's SDK uploads only with a token of its form: key:sign:base64url({scope, deadline})
            String token = "standin:" + UUID.randomUUID().toString().replace("-", "") + ":"
                    + java.util.Base64.getUrlEncoder().encodeToString(("{\"scope\":\"standin\",\"deadline\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes(StandardCharsets.UTF_8));
            JSONObject t = new JSONObject(true);
            t.put("token", token);
            t.put("userId", user);
            t.put("folder", c.query("type"));
            st.uploadTokens.put(token, t);
            JSONObject o = new JSONObject(true);
            o.put("cdnAddr", st.base + "/files");
            o.put("bucketName", "standin");
            o.put("folderName", c.query("type"));
            o.put("uploadToken", token);
            return ok(o);
        });
        s.on("POST", "/", c -> {
            Map<String, byte[]> parts = StoreRoutes.multipart(c);
            String token = StoreRoutes.text(parts.get("token"));
            String key = StoreRoutes.text(parts.get("key"));
            byte[] file = parts.get("file");
            StandInServer.Reply r;
            if (!st.uploadTokens.containsKey(token) || file == null || key.isEmpty() || key.contains("..")) {
                r = StandInServer.Reply.bytes(401, "application/json", "{\"error\":\"bad token or file\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                st.uploads.put(key, file);
                JSONObject o = new JSONObject(true);
                o.put("hash", Catalogue.md5(file));
                o.put("key", key);
                r = StandInServer.Reply.bytes(200, "application/json", o.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            r.headers.put("X-Reqid", UUID.randomUUID().toString());
            r.headers.put("X-Log", "standin");
            return r;
        });

        // ---- data collection (collection module codec)
        s.on("GET", "/base/config/client", c ->
                StandInServer.envelope(0, "", StandInServer.encodeCollection(cat.configList("clientConfig").toJSONString())));
        s.on("POST", "/datacollection/collection/behaviors", c -> {
            JSONObject report = StandInServer.parseObject(StandInServer.decodeCollection(c.text()));
            if (report.isEmpty()) {
                return StandInServer.envelope(400, "empty report", StandInServer.encodeCollection("[]"));
            }
            report.put("receivedAt", StandInServer.now());
            st.behaviours.add(report);
            return StandInServer.envelope(0, "", StandInServer.encodeCollection(AccountRoutes.flag("records", st.behaviours.size()).toJSONString()));
        });

        // ---- SOAP services: the method name picks the handler, whatever .asmx path is used
        s.on("POST", "/**", c -> {
            if (!c.path.endsWith(".asmx")) {
                return StoreRoutes.notFound();
            }
            String soapAction = c.header("SOAPAction");
            String type = c.header("Content-Type");
            String method = null;
            if (soapAction != null) {
                method = soapAction.replace("\"", "").replace("http://tempuri.org/", "");
            } else if (type != null && type.contains("action=")) {
                method = type.substring(type.indexOf("action=") + 7).replace("\"", "").replace("http://tempuri.org/", "").trim();
            }
            boolean soap12 = type != null && type.contains("soap+xml");
            List<String> params = soapParams(c.text());
            return soapCall(st, c, method == null ? "" : method, params, soap12);
        });

        // ---- add-on and whitelist hosts of the recorder SDK, guide videos, web pages
        s.on("GET", "/api/2/apps/*", c -> {
            if ("whitelist".equals(c.query("format"))) {
                return bytesJson(cat.config.getJSONObject("recorderWhitelist"));
            }
            JSONObject addon = cat.config.getJSONObject("addon");
            return bytesJson(addon);
        });
        s.on("GET", "/book/instruction/*", c -> StoreRoutes.notFound());
        s.on("GET", "/web/**", c -> {
            StringBuilder items = new StringBuilder();
            for (String pair : c.rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    items.append("<li>").append(escape(pair)).append("</li>");
                }
            }
            return html(c.arg(0), "<ul>" + items + "</ul>");
        });
    }

    // ------------------------------------------------------------------ helpers

    static StandInServer.Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
        return StandInServer.Reply.bytes(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static StandInServer.Reply bytesJson(Object o) {
        return StandInServer.Reply.bytes(200, "application/json; charset=utf-8", JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Days in a row the user has signed in, up to today (or yesterday when not yet today). */
    static int signRun(JSONObject u) {
        JSONArray days = u.getJSONArray("signDays");
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        if (!days.contains(f.format(cal.getTime()))) {
            cal.add(java.util.Calendar.DATE, -1);
        }
        int run = 0;
        while (days.contains(f.format(cal.getTime()))) {
            run++;
            cal.add(java.util.Calendar.DATE, -1);
        }
        return run;
    }

    static StandInServer.Reply share(State st, StandInServer.Call c, int wayNo) {
        JSONObject u = st.users.get(userOf(c, "userId"));
        if (u == null) {
            return fail(300003, "please log in");
        }
        int coins = st.earn(u, wayNo);
        return ok(JSON.toJSONString(coins > 0 ? "False" : "True"));
    }

    /** A recharge order for the price-list entry list_id; it stays unpaid (payOrder pays it). */
    static JSONObject order(State st, StandInServer.Call c, String channel) {
        int user = StandInServer.toInt(c.qDec("user"), 0);
        JSONObject item = st.cat.find(st.cat.configList("rechargeList"), "listId", c.qDec("list_id"));
        JSONObject o = new JSONObject(true);
        if (!st.users.containsKey(user) || item == null) {
            o.put("error", "no such user or price");
            return o;
        }
        o.put("orderNo", "SI" + System.currentTimeMillis() + st.id());
        o.put("userId", user);
        o.put("listId", item.getIntValue("listId"));
        o.put("price", item.getIntValue("coinPrice"));
        o.put("diamonds", item.getIntValue("currentCoinNum"));
        o.put("channel", channel);
        o.put("paid", false);
        o.put("time", StandInServer.now());
        st.orders.add(o);
        return o;
    }

    static JSONObject knowledge(Catalogue cat, String guid) {
        return cat.find(cat.configList("knowledge"), "bookGuid", guid);
    }

    static JSONObject bestRecord(State st, int user, String guid, int section) {
        JSONObject best = null;
        for (JSONObject r : st.testRecords) {
            if (r.getIntValue("userId") == user && r.getString("bookGuid").equals(guid) && r.getIntValue("subjectSectionId") == section
                    && (best == null || r.getIntValue("questionRightNum") > best.getIntValue("questionRightNum"))) {
                best = r;
            }
        }
        return best;
    }

    /** {sections done, right answers of the best tries, sections in the book}. */
    static int[] progress(State st, JSONObject kb, int user) {
        int[] out = new int[3];
        for (Object ch : kb.getJSONArray("chapters")) {
            for (Object se : ((JSONObject) ch).getJSONArray("sections")) {
                out[2]++;
                JSONObject best = bestRecord(st, user, kb.getString("bookGuid"), ((JSONObject) se).getIntValue("subjectSectionId"));
                if (best != null) {
                    out[0]++;
                    out[1] += best.getIntValue("questionRightNum");
                }
            }
        }
        return out;
    }

    static JSONObject examJson(State st, JSONObject exam, int user) {
        int qaId = exam.getIntValue("qaId");
        Map<Integer, Integer> best = new LinkedHashMap<Integer, Integer>();
        for (JSONObject r : st.examRecords) {
            if (r.getIntValue("qaId") == qaId) {
                Integer old = best.get(r.getIntValue("userId"));
                best.put(r.getIntValue("userId"), Math.max(old == null ? 0 : old, r.getIntValue("accuracy")));
            }
        }
        Integer mine = best.get(user);
        int position = 0;
        if (mine != null) {
            position = 1;
            for (int v : best.values()) {
                if (v > mine) {
                    position++;
                }
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("qaId", qaId);
        o.put("name", exam.getString("name"));
        o.put("coverUrl", st.base + "/files/banner/exam" + qaId + ".png");
        o.put("accuracy", String.valueOf(mine == null ? 0 : mine));
        o.put("isPartIn", mine == null ? 0 : 1);
        o.put("position", position);
        o.put("userNum", best.size());
        JSONObject b = st.cat.book(exam.getString("bookGuid"));
        if (b != null) {
            JSONObject rec = new JSONObject(true);
            rec.put("bookGuid", b.getString("guid"));
            rec.put("bookName", b.getString("name"));
            rec.put("bookDesc", b.getString("desc"));
            rec.put("bookIconUrl", st.base + "/files/cover/" + b.getString("guid") + ".png");
            rec.put("bookStar", b.getIntValue("star"));
            o.put("recommendBook", rec);
        }
        JSONArray questions = new JSONArray();
        for (Object q : exam.getJSONArray("questions")) {
            JSONObject qj = (JSONObject) q;
            JSONObject qo = new JSONObject(true);
            qo.put("questionId", qj.getIntValue("questionId"));
            qo.put("questionContent", word(qj.getString("word")));
            qo.put("analysis", qj.getString("analysis"));
            JSONArray answers = new JSONArray();
            for (Object a : qj.getJSONArray("answers")) {
                JSONObject aj = (JSONObject) a;
                JSONObject ao = new JSONObject(true);
                ao.put("answerId", aj.getIntValue("answerId"));
                ao.put("correct", aj.getIntValue("correct"));
                ao.put("answerContent", word(aj.getString("word")));
                answers.add(ao);
            }
            qo.put("answer", answers);
            questions.add(qo);
        }
        o.put("questionList", questions);
        return o;
    }

    static JSONObject word(String w) {
        JSONObject o = new JSONObject();
        o.put("word", w);
        return o;
    }

    /** The text of <param0>, <param1> … of a SOAP request, XML-unescaped. */
    static List<String> soapParams(String xml) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; ; i++) {
            Matcher m = Pattern.compile("<param" + i + ">(.*?)</param" + i + ">|<param" + i + "\\s*/>", Pattern.DOTALL).matcher(xml);
            if (!m.find()) {
                return out;
            }
            String v = m.group(1) == null ? "" : m.group(1);
            out.add(v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
        }
    }

    static StandInServer.Reply soapCall(State st, StandInServer.Call c, String method, List<String> raw, boolean soap12) {
        List<String> p = new ArrayList<String>();
        boolean encoded = !"DataCollection".equals(method);
        for (String v : raw) {
            p.add(encoded ? StandInServer.decode(v) : v);
        }
        JSONObject result;
        switch (method) {
            case "BookScanning": {
                JSONArray books = new JSONArray();
                String code = p.isEmpty() ? "" : p.get(0);
                for (JSONObject b : st.cat.books.values()) {
                    if (!code.isEmpty() && (code.equals(b.getString("barcode")) || code.equals(b.getString("guid")))) {
                        books.add(st.oldBookJson(b));
                    }
                }
                result = soapResult(books.isEmpty() ? 1 : 0, books.isEmpty() ? "no book for this code" : "", books.isEmpty() ? "" : books.toJSONString());
                break;
            }
            case "CheckBookActivatedState": {
                int user = StandInServer.toInt(p.size() > 0 ? p.get(0) : "", 0);
                String device = p.size() > 2 ? p.get(2) : "";
                String guid = p.size() > 3 ? p.get(3) : "";
                JSONArray data = new JSONArray();
                for (JSONObject a : st.activations) {
                    if (device.equals(a.getString("deviceId")) && guid.equals(a.getString("bookGuid"))) {
                        JSONObject o = new JSONObject();
                        o.put("activationCode", a.getString("code"));
                        data.add(o);
                    }
                }
                boolean bought = false;
                for (JSONObject b : st.purchases) {
                    bought |= guid.equals(b.getString("bookGuid"))
                            && ((user != 0 && b.getIntValue("userId") == user) || device.equals(b.getString("deviceId")));
                }
                boolean active = !data.isEmpty() || bought;
                result = soapResult(active ? 0 : 201000, active ? "" : "not activated", data);
                break;
            }
            case "GetHotSearchWords": {
                JSONArray words = new JSONArray();
                List<JSONObject> books = new ArrayList<JSONObject>(st.cat.books.values());
                Collections.sort(books, (a, b) -> st.count(st.downloads, "bookGuid", b.getString("guid"))
                        - st.count(st.downloads, "bookGuid", a.getString("guid")));
                for (JSONObject b : books) {
                    JSONObject w = new JSONObject();
                    w.put("keyWords", b.getString("name"));
                    words.add(w);
                }
                result = soapResult(0, "", words);
                break;
            }
            case "GetInformationByPageUrl": {
                JSONArray books = new JSONArray();
                String link = p.size() > 1 ? p.get(1) : "";
                for (JSONObject b : st.cat.books.values()) {
                    if ("2".equals(p.isEmpty() ? "" : p.get(0)) ? link.contains(b.getString("guid")) : b.getIntValue("unlockType") == 0) {
                        JSONObject o = st.oldBookJson(b);
                        o.put("MAS_FullName", b.getString("publisherName"));
                        books.add(o);
                    }
                }
                result = soapResult(0, "", books);
                break;
            }
            case "PurchaseHistory_Add": {
                JSONObject u = st.users.get(StandInServer.toInt(p.size() > 0 ? p.get(0) : "", 0));
                JSONObject b = st.cat.book(p.size() > 2 ? p.get(2) : "");
                if (u == null || b == null) {
                    result = soapResult(1, "no such user or book", new JSONArray());
                } else {
                    StandInServer.Reply r = StoreRoutes.purchase(st, u, p.size() > 1 ? p.get(1) : "", b,
                            StandInServer.toInt(p.size() > 3 ? p.get(3) : "", 0));
                    int code = r.envelope.getJSONObject("Header").getIntValue("ErrCode");
                    result = soapResult(code == 0 ? 0 : 1, r.envelope.getJSONObject("Header").getString("ErrMsg"), new JSONArray());
                }
                break;
            }
            case "UserLogin": {
                String account = p.size() > 0 ? p.get(0) : "";
                JSONObject partner = st.partners.get(account);
                if (partner == null || !partner.getString("password").equals(p.size() > 1 ? p.get(1) : "")) {
                    result = soapResult(1, "wrong account or password", new JSONArray());
                } else {
                    JSONObject o = new JSONObject(true);
                    o.put("userID", partner.getIntValue("id"));
                    o.put("userType", 1);
                    o.put("userNickName", account);
                    o.put("userIcon", "");
                    o.put("userSex", "0");
                    for (String k : new String[]{"userProvince", "userCity", "userArea", "userSchool", "userClass", "userFullName", "userAgeRange"}) {
                        o.put(k, "");
                    }
                    JSONArray data = new JSONArray();
                    data.add(o);
                    result = soapResult(0, "", data);
                }
                break;
            }
            case "ForgotPassword": {
                JSONObject u = st.userByLogin("email", p.isEmpty() ? "" : p.get(0));
                if (u != null) {
                    JSONObject mail = new JSONObject(true);
                    mail.put("kind", "passwordMail");
                    mail.put("userId", u.getIntValue("userId"));
                    mail.put("time", StandInServer.now());
                    st.stats.add(mail);
                }
                result = soapResult(u == null ? 1 : 0, u == null ? "this e-mail is not registered" : "", new JSONArray());
                break;
            }
            case "DataCollection": {
                JSONObject rec = new JSONObject(true);
                rec.put("kind", "soapDataCollection");
                rec.put("params", raw);
                rec.put("receivedAt", StandInServer.now());
                st.behaviours.add(rec);
                result = soapResult(0, "", new JSONArray());
                break;
            }
            case "UploadAppScreenshots": {
                JSONObject o = new JSONObject();
                o.put("pictureID", String.valueOf(st.id()));
                JSONArray data = new JSONArray();
                data.add(o);
                result = soapResult(0, "", data);
                break;
            }
            case "CollectBannerClickData": {
                JSONObject rec = new JSONObject(true);
                rec.put("kind", "bannerClick");
                rec.put("params", p);
                rec.put("time", StandInServer.now());
                st.stats.add(rec);
                result = soapResult(0, "", new JSONArray());
                break;
            }
            case "GuangGao": {
                JSONArray ads = new JSONArray();
                for (Object o : st.cat.list("banners")) {
                    JSONObject b = (JSONObject) o;
                    JSONObject a = new JSONObject(true);
                    a.put("ID", b.getString("id"));
                    a.put("Title", b.getString("bannerContent"));
                    a.put("Introduction", b.getString("bannerContent"));
                    a.put("Icon", st.base + "/files/banner/" + b.getString("id") + ".png");
                    a.put("BackGround", st.base + "/files/banner/" + b.getString("id") + ".png");
                    a.put("Type", b.getString("bannerType"));
                    a.put("LinkData", b.getString("bannerContent"));
                    ads.add(a);
                }
                result = new JSONObject();
                result.put("advertising", ads);
                break;
            }
            case "BookSendToEmail": {
                boolean okMail = p.size() > 1 && st.anyBook(p.get(0)) != null && p.get(1).matches("[^@\\s]+@[^@\\s]+");
                if (okMail) {
                    JSONObject mail = new JSONObject(true);
                    mail.put("kind", "bookMail");
                    mail.put("bookGuid", p.get(0));
                    mail.put("email", p.get(1));
                    mail.put("time", StandInServer.now());
                    st.stats.add(mail);
                }
                result = soapResult(okMail ? 0 : 1, okMail ? "" : "no such book or bad address", new JSONArray());
                break;
            }
            default:
                return StandInServer.Reply.bytes(500, "text/plain; charset=utf-8",
                        ("unknown SOAP method " + method).getBytes(StandardCharsets.UTF_8));
        }
        return StandInServer.soap(method, result.toJSONString(), soap12);
    }
}

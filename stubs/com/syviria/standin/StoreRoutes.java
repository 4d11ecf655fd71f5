/*
 * Stand-in server part: store, search, book detail, downloads and files, purchases, activation
 * codes, DIY books.
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.syviria.standin.StandInServer.fail;
import static com.syviria.standin.StandInServer.ok;

final class StoreRoutes {

    private StoreRoutes() {
    }

    /** One page of items: {list, total, hasNextPage, pageNum, pageSize, pages}. */
    static JSONObject page(List<?> all, int page, int rows) {
        page = Math.max(1, page);
        rows = rows <= 0 ? 20 : rows;
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * rows; i < Math.min(all.size(), page * rows); i++) {
            list.add(all.get(i));
        }
        JSONObject o = new JSONObject(true);
        o.put("list", list);
        o.put("total", all.size());
        o.put("pageNum", page);
        o.put("pageSize", rows);
        o.put("pages", (all.size() + rows - 1) / rows);
        o.put("hasNextPage", page * rows < all.size());
        return o;
    }

    /** Catalogue books (as JSON) whose category or one of whose tags is id. */
    static List<JSONObject> booksOf(State st, int id) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject b : st.cat.books.values()) {
            if (b.getIntValue("category") == id || b.getJSONArray("tags").contains(id)) {
                out.add(st.bookJson(b));
            }
        }
        return out;
    }

    static List<JSONObject> booksByGuid(State st, JSONArray guids) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Object g : guids) {
            JSONObject b = st.anyBook(String.valueOf(g));
            if (b != null) {
                out.add(st.bookJson(b));
            }
        }
        return out;
    }

    static int userOf(StandInServer.Call c, String... keys) {
        for (String k : keys) {
            if (c.pInt(k, 0) != 0) {
                return c.pInt(k, 0);
            }
        }
        return c.keyUser();
    }

    static String deviceOf(StandInServer.Call c, String... keys) {
        for (String k : keys) {
            if (!c.param(k).isEmpty()) {
                return c.param(k);
            }
        }
        return c.keyDevice();
    }

    static void register(StandInServer s) {
        final State st = s.state;
        final Catalogue cat = st.cat;

        // ---- store home and lists
        s.on("GET", "/core/bookstore/tags", c -> {
            JSONObject tags = cat.data.getJSONObject("tags");
            JSONObject out = new JSONObject(true);
            for (String side : new String[]{"Top", "Bottom"}) {
                JSONArray list = new JSONArray();
                for (Object o : tags.getJSONArray(side)) {
                    JSONObject t = ((JSONObject) o).clone();
                    JSONArray guids = new JSONArray();
                    for (JSONObject b : cat.books.values()) {
                        if (b.getJSONArray("tags").contains(t.getIntValue("tagId"))) {
                            guids.add(b.getString("guid"));
                        }
                    }
                    t.put("bookGUIDs", guids);
                    list.add(t);
                }
                out.put(side, list);
            }
            return ok(out);
        });
        s.on("GET", "/core/bookstore/banner/*", c -> {
            JSONArray out = new JSONArray();
            for (Object o : cat.list("banners")) {
                JSONObject b = (JSONObject) o;
                if (b.getIntValue("tempId") == StandInServer.toInt(c.arg(0), 1)) {
                    JSONObject j = new JSONObject(true);
                    j.put("id", b.getString("id"));
                    j.put("bannerUrl", st.base + "/files/banner/" + b.getString("id") + ".png");
                    j.put("bannerType", b.getString("bannerType"));
                    // a web banner's page is on this server
                    String content = b.getString("bannerContent");
                    j.put("bannerContent", content.startsWith("/") ? st.base + content : content);
                    out.add(j);
                }
            }
            return ok(out);
        });
        s.on("GET", "/core/bookstore/advert", c -> {
            JSONObject a = cat.data.getJSONObject("advert");
            JSONObject o = new JSONObject(true);
            o.put("id", a.getIntValue("id"));
            o.put("name", a.getString("name"));
            JSONObject value = new JSONObject(true);
            if (a.containsKey("url")) {
                // a web page (typeKey 4), a path on this server or an address
                String url = a.getString("url");
                value.put("url", url.startsWith("/") ? st.base + url : url);
                o.put("bannerUrl", st.base + "/files/banner/advert" + a.getIntValue("id") + ".png");
                o.put("typeKey", 4);
                o.put("typeValue", value.toJSONString());
                return ok(o);
            }
            JSONObject b = cat.book(a.getString("bookGuid"));
            value.put("id", b.getString("guid"));
            value.put("name", b.getString("name"));
            value.put("author", b.getString("author"));
            value.put("type", b.getIntValue("type"));
            o.put("bannerUrl", st.base + "/files/cover/" + b.getString("guid") + ".png");
            o.put("typeKey", 1);
            o.put("typeValue", value.toJSONString());
            return ok(o);
        });
        s.on("GET", "/core/bookstore/category/*", c -> {
            int tempId = StandInServer.toInt(c.arg(0), 1);
            JSONArray modules = new JSONArray();
            for (Object o : cat.list("storeModules")) {
                JSONObject m = (JSONObject) o;
                if (m.getIntValue("tempId") != tempId) {
                    continue;
                }
                JSONObject j = new JSONObject(true);
                j.putAll(m);
                JSONArray items = new JSONArray();
                if (m.getIntValue("type") == 3) {
                    // a topic module lists the special topics
                    for (Object t : cat.list("specialTopics")) {
                        JSONObject topic = topicJson(st, (JSONObject) t);
                        JSONObject it = new JSONObject(true);
                        it.put("itemKey", topic.getString("id"));
                        it.put("itemId", topic.getString("id"));
                        it.put("itemName", topic.getString("name"));
                        it.put("itemIcon", topic.getString("cover"));
                        it.put("itemDesc", topic.getString("desc"));
                        items.add(it);
                    }
                }
                // param (a category or tag a recommendation picked) narrows every book module to its books
                int param = c.qInt("param", 0);
                List<String> inParam = new ArrayList<String>();
                for (JSONObject b : booksOf(st, param)) {
                    inParam.add(b.getString("bookGUID"));
                }
                for (JSONObject b : m.getIntValue("type") == 3 ? new ArrayList<JSONObject>() : booksOf(st, m.getIntValue("source"))) {
                    if (param != 0 && !inParam.contains(b.getString("bookGUID"))) {
                        continue;
                    }
                    JSONObject it = new JSONObject(true);
                    it.put("itemKey", b.getString("bookGUID"));
                    it.put("itemId", b.getString("bookGUID"));
                    it.put("itemName", b.getString("bookName"));
                    it.put("itemIcon", b.getString("bookCoverURL"));
                    it.put("itemDesc", b.getString("bookDESC"));
                    it.put("itemType", StandInServer.toInt(b.getString("bookType"), 0));
                    it.put("itemReadTimes", b.getIntValue("bookReadTimes"));
                    it.put("itemStar", b.getIntValue("bookStar"));
                    it.put("itemUnlockType", b.getString("bookUnlockType"));
                    it.put("itemLockedPage", b.getString("bookLockedPage"));
                    items.add(it);
                }
                // the home floor shows at most topNums items (or the module's own "show"); the rest is behind "see all"
                int shown = Math.min(c.qInt("topNums", 20), m.containsKey("show") ? m.getIntValue("show") : Integer.MAX_VALUE);
                j.put("itemsNums", items.size());
                j.put("hasMore", items.size() > shown);
                while (items.size() > shown) {
                    items.remove(items.size() - 1);
                }
                j.put("userId", StandInServer.toInt(c.qDec("uid"), 0));
                j.put("items", items);
                modules.add(j);
            }
            JSONObject out = new JSONObject(true);
            out.put("list", modules);
            // the name of the recommendation picked (RECOMMEND_URL) whose template, search and param this page shows
            String recommendName = modules.isEmpty() ? "" : ((JSONObject) modules.get(0)).getString("recommendName");
            for (Object g : cat.configList("recommendGroups")) {
                for (Object d : ((JSONObject) g).getJSONArray("details")) {
                    JSONObject detail = (JSONObject) d;
                    if (detail.getIntValue("tempId") == tempId && detail.getIntValue("param") == c.qInt("param", 0)
                            && detail.getString("search").equals(c.query("search"))) {
                        recommendName = detail.getString("detailName");
                    }
                }
            }
            out.put("recommendName", recommendName);
            out.put("search", c.query("search").isEmpty() ? "normal" : c.query("search"));
            out.put("tempId", tempId);
            out.put("param", c.qInt("param", 0));
            return ok(out);
        });
        s.on("GET", "/core/book/category", c -> {
            int parent = c.qInt("id", 0);
            JSONArray out = new JSONArray();
            for (Object o : cat.list("categories")) {
                JSONObject k = (JSONObject) o;
                if (k.getIntValue("parentId") == parent) {
                    JSONObject j = k.clone();
                    java.util.Set<String> books = new java.util.HashSet<String>(); // its own books and its sub-categories'
                    for (Object o2 : cat.list("categories")) {
                        JSONObject sub = (JSONObject) o2;
                        if (sub.getIntValue("id") == k.getIntValue("id") || sub.getIntValue("parentId") == k.getIntValue("id")) {
                            for (JSONObject b : booksOf(st, sub.getIntValue("id"))) {
                                books.add(b.getString("bookGUID"));
                            }
                        }
                    }
                    j.put("bookCount", books.size());
                    j.put("icon", st.base + "/files/banner/category" + k.getIntValue("id") + ".png");
                    out.add(j);
                }
            }
            return ok(out);
        });
        s.on("GET", "/core/bookstore/floor/*", c -> {
            // a store module's id (the "all" tab) lists the books of its source, a category id its books
            JSONObject module = cat.find(cat.list("storeModules"), "moduleId", c.arg(0));
            int id = module == null ? StandInServer.toInt(c.arg(0), 0) : module.getIntValue("source");
            return ok(page(booksOf(st, id), c.qInt("page", 1), c.qInt("rows", 9)));
        });
        s.on("GET", "/core/book/infos", c -> ok(page(booksOf(st, c.qInt("id", 0)), c.qInt("page", 1), c.qInt("rows", 9))));
        s.on("GET", "/core/book/tag/*", c ->
                ok(page(booksOf(st, StandInServer.toInt(c.arg(0), 0)), c.qInt("page", 1), c.qInt("rows", 20))));
        s.on("GET", "/core/topic/special", c -> {
            List<JSONObject> topics = new ArrayList<JSONObject>();
            for (Object o : cat.list("specialTopics")) {
                topics.add(topicJson(st, (JSONObject) o));
            }
            return ok(page(topics, c.qInt("page", 1), c.qInt("rows", 10)));
        });
        s.on("GET", "/core/topic/special/*", c -> {
            JSONObject t = cat.find(cat.list("specialTopics"), "id", c.arg(0));
            return t == null ? fail(404, "no such topic") : ok(topicJson(st, t));
        });
        s.on("GET", "/core/topic/special/*/books", c -> {
            JSONObject t = cat.find(cat.list("specialTopics"), "id", c.arg(0));
            return t == null ? fail(404, "no such topic")
                    : ok(page(booksByGuid(st, t.getJSONArray("books")), c.qInt("page", 1), c.qInt("rows", 9)));
        });
        s.on("GET", "/core/search", c -> {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject b : cat.search(c.qText("keyWord"))) {
                found.add(st.bookJson(b));
            }
            JSONObject p = page(found, c.qInt("page", 1), 10);
            JSONObject o = new JSONObject(true);
            o.put("content", p.get("list"));
            o.put("last", !p.getBooleanValue("hasNextPage"));
            o.put("totalElements", found.size());
            o.put("number", p.getIntValue("pageNum"));
            return ok(o);
        });
        s.on("GET", "/core/search/lead", c -> {
            String q = c.qText("q");
            JSONArray suggestions = new JSONArray();
            for (JSONObject b : cat.search(q)) {
                JSONObject t = new JSONObject(true);
                t.put("term", b.getString("name"));
                t.put("weight", b.getIntValue("star"));
                suggestions.add(t);
            }
            JSONObject block = new JSONObject(true);
            block.put("numFound", suggestions.size());
            block.put("suggestions", suggestions);
            JSONObject byKey = new JSONObject(true);
            byKey.put(q, block);
            JSONObject suggest = new JSONObject(true);
            suggest.put("bookNameSuggester", byKey);
            JSONObject o = new JSONObject(true);
            o.put("responseHeader", StandInServer.parseObject("{\"status\":0}"));
            o.put("suggest", suggest);
            return ok(o);
        });
        s.on("GET", "/core/book/recommend", c -> {
            JSONObject b = cat.book(c.query("bookGuid"));
            return ok(b == null ? new JSONArray() : recommended(st, b));
        });
        s.on("GET", "/web/recommend.html", c -> ok(cat.configList("recommendGroups")));
        s.on("GET", "/core/magic/lamp", c -> {
            JSONObject lamp = cat.config.getJSONObject("magicLamp");
            JSONObject b = cat.book(lamp.getString("bookGuid"));
            JSONObject o = new JSONObject(true);
            o.putAll(lamp);
            o.put("bookName", b.getString("name"));
            o.put("bookCover", st.base + "/files/cover/" + b.getString("guid") + ".png");
            o.put("bookUnlockType", b.getIntValue("unlockType"));
            return ok(o);
        });

        // ---- book detail
        s.on("GET", "/core/book/detail/*", c -> {
            JSONObject b = st.anyBook(c.arg(0));
            return b == null || b.containsKey("takenDown") ? fail(404, "book not found") : ok(st.bookJson(b));
        });
        s.on("GET", "/core/book/purchase/mode/*", c -> {
            JSONObject b = cat.book(c.arg(0));
            if (b == null && st.diyBooks.containsKey(c.arg(0))) {
                b = new JSONObject();
            }
            if (b == null) {
                return fail(404, "book not found");
            }
            int unlock = b.getIntValue("unlockType");
            JSONObject o = new JSONObject(true);
            o.put("payMoney", unlock != 0 && b.getIntValue("price") > 0);
            o.put("payActivationCode", b.getBooleanValue("payActivationCode"));
            o.put("activationType", b.getBooleanValue("payActivationCode") ? 2 : 0);
            o.put("activityId", 0);
            o.put("activityType", -1);
            o.put("normalPriceType", b.getIntValue("priceType"));
            o.put("normalPrice", b.getIntValue("price"));
            o.put("discountPriceType", b.getIntValue("priceType"));
            o.put("discountPrice", b.getIntValue("price"));
            o.put("sysTime", StandInServer.now());
            o.put("endTime", "");
            return ok(o);
        });
        s.on("GET", "/core/book/extension/*", c -> {
            JSONObject b = cat.book(c.arg(0));
            if (b == null) {
                return fail(404, "book not found");
            }
            JSONArray tags = new JSONArray();
            for (Object t : b.getJSONArray("tags")) {
                JSONObject tag = findTag(cat, StandInServer.toInt(t, 0));
                if (tag != null) {
                    JSONObject j = new JSONObject(true);
                    j.put("id", tag.getIntValue("tagId"));
                    j.put("name", tag.getString("tagName"));
                    tags.add(j);
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("bookTags", tags);
            JSONObject topic = SocialRoutes.topicOfBook(st, b.getString("guid"));
            if (topic != null) {
                o.put("topicInfo", topic);
            }
            int stars = 0;
            for (JSONObject cm : st.comments) {
                if (cm.getString("bookGuid").equals(b.getString("guid")) && cm.getIntValue("creatorId") == c.keyUser()) {
                    stars = cm.getIntValue("starNum");
                }
            }
            o.put("userClickedStarsNum", stars);
            o.put("recommendBooks", recommended(st, b));
            return ok(o);
        });
        s.on("GET", "/core/book/publisher", c -> {
            JSONObject b = cat.book(c.query("bookGuid"));
            JSONObject p = b == null ? null : cat.find(cat.list("publishers"), "id", b.getString("publisherId"));
            return p == null ? fail(404, "no publisher") : ok(p);
        });
        s.on("GET", "/core/book/times/*", c -> {
            JSONObject b = cat.book(c.arg(0));
            if (b == null) {
                return fail(404, "book not found");
            }
            JSONObject o = new JSONObject(true);
            o.put("bookStopTime", b.getIntValue("stopTime"));
            o.put("bookStopDuration", b.getIntValue("stopDuration"));
            return ok(o);
        });
        s.on("GET", "/core/book/planar/*", c -> {
            JSONObject b = null;
            for (JSONObject x : cat.books.values()) {
                if (c.arg(0).equals(x.getString("previewCode")) || c.arg(0).equals(x.getString("guid"))) {
                    b = x;
                }
            }
            if (b == null) {
                return fail(404, "no such preview");
            }
            JSONObject o = resBook(st, b);
            o.put("bookModels", o.getJSONObject("bookModel").getJSONArray("fileList"));
            o.remove("bookModel");
            return ok(o);
        });
        s.on("GET", "/core/book/download/before/*", c -> {
            JSONObject b = cat.book(c.arg(0));
            return b == null ? fail(404, "book not found") : ok(resBook(st, b));
        });
        s.on("POST", "/core/book/barcode", c -> {
            JSONArray out = new JSONArray();
            for (JSONObject b : cat.books.values()) {
                if (c.param("barCode").equals(b.getString("barcode"))) {
                    JSONObject o = st.oldBookJson(b);
                    o.put("isLock", st.entitled(c.keyUser(), c.keyDevice(), b.getString("guid")) ? 0 : 1);
                    out.add(o);
                }
            }
            return ok(out);
        });
        s.on("POST", "/core/collect/add", c -> {
            String guid = c.param("bookGuid");
            if (st.anyBook(guid) == null) {
                return fail(404, "book not found");
            }
            for (JSONObject k : st.collects) {
                if (k.getString("bookGuid").equals(guid) && k.getIntValue("userId") == userOf(c, "userId")
                        && k.getString("deviceId").equals(deviceOf(c, "deviceId"))) {
                    return ok(k);
                }
            }
            JSONObject k = new JSONObject(true);
            k.put("userId", userOf(c, "userId"));
            k.put("deviceId", deviceOf(c, "deviceId"));
            k.put("bookGuid", guid);
            k.put("time", StandInServer.now());
            st.collects.add(k);
            return ok(k);
        });
        s.on("POST", "/core/collect/cancel", c -> {
            JSONArray guids = c.body().getJSONArray("bookGuids");
            int removed = 0;
            for (int i = st.collects.size() - 1; i >= 0; i--) {
                JSONObject k = st.collects.get(i);
                if (guids != null && guids.contains(k.getString("bookGuid")) && k.getIntValue("userId") == userOf(c, "userId")
                        && k.getString("deviceId").equals(deviceOf(c, "deviceId"))) {
                    st.collects.remove(i);
                    removed++;
                }
            }
            return ok(AccountRoutes.flag("removed", removed));
        });
        s.on("DELETE", "/core/book/page/*/*", c -> {
            JSONObject u = st.users.get(c.keyUser());
            if (u == null || cat.book(c.arg(0)) == null) {
                return fail(404, "no such user or book");
            }
            JSONObject pages = u.getJSONObject("deletedPages");
            if (pages == null) {
                pages = new JSONObject(true);
                u.put("deletedPages", pages);
            }
            JSONArray list = pages.getJSONArray(c.arg(0));
            if (list == null) {
                list = new JSONArray();
                pages.put(c.arg(0), list);
            }
            if (!list.contains(c.arg(1))) {
                list.add(c.arg(1));
            }
            return ok(list);
        });

        // ---- downloads
        s.on("GET", "/core/book/download/list/*", c -> {
            String guid = c.arg(0);
            JSONObject b = st.anyBook(guid);
            if (b == null) {
                return fail(404, "book not found");
            }
            byte[] zip = zipOf(st, guid);
            return ok(cat.downloadList(guid, st.base, zip, b.containsKey("name") ? b.getString("name") : b.getString("bookName")));
        });
        s.onUnlocked("GET", "/files/book/*", c -> {
            String name = c.arg(0);
            byte[] data = cat.files.get(name);
            if (data == null) {
                synchronized (s.lock) {
                    data = st.diyFiles.containsKey(name.replace(".zip", "")) ? zipOf(st, name.replace(".zip", "")) : null;
                }
            }
            if (data == null) {
                return notFound();
            }
            String range = c.header("Range");
            if (range != null) {
                st.fileRanges.add(name + " " + range);
            }
            Integer fault = st.fileFaults.get(name);
            if (fault != null && fault < 0) {
                data = data.clone();
                data[data.length / 2] ^= 0x5A;
            }
            StandInServer.Reply r = ranged(c, data, "application/zip");
            r.pause = st.slowFiles.contains(name) ? 1200 : 0;
            if (fault != null && fault >= 0 && range != null && st.fileFaults.remove(name) != null) {
                r.cutAfter = fault;
            }
            return r;
        });
        s.on("GET", "/files/cover/*", c -> {
            String guid = c.arg(0).replaceAll("\\.png.*$", "");
            JSONObject b = cat.book(guid);
            if (b == null && st.diyFiles.containsKey(guid)) {
                byte[] cover = findDiyCover(st, guid);
                return cover == null ? notFound() : ranged(c, cover, "image/png");
            }
            return b == null ? notFound() : ranged(c, Catalogue.picture(b.getString("color"), 120, 160), "image/png");
        });
        s.on("GET", "/files/banner/*", c -> ranged(c, Catalogue.picture("#" + Integer.toHexString(
                0x404040 | (c.arg(0).hashCode() & 0xbfbfbf)).substring(0, 6), 320, 120), "image/png"));
        s.on("GET", "/files/**", c -> {
            byte[] data = st.uploads.get(c.arg(0));
            return data == null ? notFound() : ranged(c, data, guessType(c.arg(0)));
        });
        s.on("POST", "/core/book/download/record", c -> {
            String guid = c.param("bookGUID");
            int userId = userOf(c, "userId");
            String device = deviceOf(c, "deviceID");
            if (st.anyBook(guid) == null) {
                return fail(404, "book not found");
            }
            if (!st.entitled(userId, device, guid)) {
                return fail(300002, "this book is not unlocked");
            }
            JSONObject d = new JSONObject(true);
            d.put("userId", userId);
            d.put("deviceId", device);
            d.put("bookGuid", guid);
            d.put("unlockType", c.pInt("unlockType", 0));
            d.put("codeID", c.pInt("codeID", 0));
            d.put("time", StandInServer.now());
            st.downloads.add(d);
            int last = 0;
            for (JSONObject a : st.activations) {
                if (guid.equals(a.getString("bookGuid")) && device.equals(a.getString("deviceId"))) {
                    JSONObject code = st.codes.get(a.getString("code"));
                    last = code.getIntValue("uses") - code.getIntValue("used");
                }
            }
            return ok(AccountRoutes.flag("lastCount", last));
        });
        s.on("POST", "/core/book/download/logs", c -> {
            int userId = userOf(c, "userID");
            String device = deviceOf(c, "deviceID");
            Map<String, JSONObject> out = new LinkedHashMap<String, JSONObject>();
            List<JSONObject> all = new ArrayList<JSONObject>(st.purchases);
            all.addAll(st.activations);
            all.addAll(st.downloads);
            for (JSONObject r : all) {
                boolean mine = (userId != 0 && r.getIntValue("userId") == userId) || device.equals(r.getString("deviceId"));
                JSONObject b = cat.book(r.getString("bookGuid"));
                if (mine && b != null && !out.containsKey(b.getString("guid"))) {
                    JSONObject code = r.containsKey("code") ? st.codes.get(r.getString("code")) : null;
                    out.put(b.getString("guid"), st.purchaseJson(b, code == null ? 0 : code.getIntValue("id")));
                }
            }
            return ok(new ArrayList<JSONObject>(out.values()));
        });
        s.on("POST", "/core/book/downloaded", c -> stat(st, c, "downloaded"));
        s.on("POST", "/core/book/status", c -> {
            JSONArray out = new JSONArray();
            for (Object o : c.bodyArray()) {
                JSONObject q = (JSONObject) o;
                JSONObject b = cat.book(q.getString("bookGuid"));
                if (b == null) {
                    continue;
                }
                JSONObject r = new JSONObject(true);
                r.put("bookGUID", b.getString("guid"));
                String local = digits(q.getString("bookLocalTime"));
                if (b.containsKey("takenDown")) {
                    r.put("bookStatus", 3);
                    r.put("deleteBookReason", b.getString("takenDown"));
                } else if (!local.isEmpty() && digits(b.getString("createTime")).compareTo(local) > 0) {
                    r.put("bookStatus", 1);
                } else {
                    r.put("bookStatus", 0);
                }
                out.add(r);
            }
            return ok(out);
        });

        // ---- purchases and coins spent on books
        s.on("POST", "/core/book/purchase", c -> {
            JSONObject b = cat.book(c.param("bookGuid"));
            JSONObject u = st.users.get(c.keyUser());
            if (b == null) {
                return fail(404, "book not found");
            }
            if (u == null) {
                return fail(300003, "please log in");
            }
            return purchase(st, u, c.keyDevice(), b, b.getIntValue("price"));
        });
        s.on("POST", "/core/my/coin/read/add", c -> {
            JSONObject u = st.users.get(c.keyUser());
            if (u == null) {
                return fail(300003, "please log in");
            }
            return ok(AccountRoutes.flag("coinNum", st.earn(u, 8)));
        });

        // ---- activation codes
        s.on("GET", "/core/activation/code/*/status", c -> activate(st, c.arg(0), c.keyUser(), c.keyDevice(), c.query("bgid"), false));
        s.on("POST", "/core/activation/book", c -> activate(st, c.param("code"), c.keyUser(), deviceOf(c, "deviceId"), c.param("bookGuid"), true));
        s.on("POST", "/core/activation/external", c -> {
            String device = deviceOf(c, "deviceId");
            Map<String, JSONObject> byCode = new LinkedHashMap<String, JSONObject>();
            for (JSONObject a : st.activations) {
                if (!device.equals(a.getString("deviceId"))) {
                    continue;
                }
                JSONObject code = st.codes.get(a.getString("code"));
                JSONObject e = byCode.get(a.getString("code"));
                if (e == null) {
                    e = new JSONObject(true);
                    e.put("codeUsedTimes", code.getIntValue("used"));
                    e.put("codeLastTimes", code.getIntValue("uses") - code.getIntValue("used"));
                    e.put("unlockBooksList", new JSONArray());
                    byCode.put(a.getString("code"), e);
                }
                e.getJSONArray("unlockBooksList").add(bookRef(st, a.getString("bookGuid")));
            }
            return ok(new ArrayList<JSONObject>(byCode.values()));
        });
        s.on("POST", "/core/activation/channel", c -> {
            JSONObject code = st.codes.get(c.param("channelCode"));
            JSONObject u = st.users.get(userOf(c, "userID"));
            if (code == null || code.getIntValue("coins") <= 0) {
                return fail(201009, "unknown channel code");
            }
            if (u == null) {
                return fail(300003, "please log in");
            }
            JSONArray usedBy = code.getJSONArray("usedBy");
            if (usedBy.contains(u.getIntValue("userId")) || code.getIntValue("used") >= code.getIntValue("uses")) {
                return fail(201007, "this channel code is used up");
            }
            usedBy.add(u.getIntValue("userId"));
            code.put("used", code.getIntValue("used") + 1);
            st.credit(u, "mxb", code.getIntValue("coins"), "channel " + code.getString("code"));
            return ok(AccountRoutes.flag("coinNum", code.getIntValue("coins")));
        });
        s.on("GET", "/core/activation/customization", c -> {
            JSONObject k = cat.find(cat.configList("customizations"), "cid", c.query("cid"));
            if (k == null) {
                k = cat.find(cat.configList("customizations"), "cid", c.qDec("cid"));
            }
            if (k == null) {
                return fail(404, "no such customization");
            }
            JSONObject content = new JSONObject(true);
            content.put("downloadBookList", String.join(",", k.getJSONArray("books").toJavaList(String.class)));
            content.put("publishIcon", StandInServer.utf8(st.base + "/files/banner/publisher" + k.getString("publishID") + ".png"));
            content.put("activationCode", "");
            content.put("publishID", k.getString("publishID"));
            content.put("tempId", k.getIntValue("tempId"));
            JSONObject o = new JSONObject();
            o.put("customizationContent", content.toJSONString());
            return ok(o);
        });

        // ---- DIY books
        s.on("GET", "/core/diy/list", c -> {
            int userId = StandInServer.toInt(c.qDec("uid"), 0);
            JSONArray out = new JSONArray();
            for (JSONObject d : st.diyBooks.values()) {
                if (d.getIntValue("ownerId") == userId && d.getBooleanValue("complete")) { // uploads in progress are the app's own
                    out.add(st.diyJson(d));
                }
            }
            return ok(out);
        });
        s.on("GET", "/core/diy/base/*/*", c -> {
            String digits = digits(c.arg(1));
            long size = digits.isEmpty() ? 0 : Long.parseLong(digits);
            int perMb = cat.config.getIntValue("diyPricePerMB");
            JSONObject o = new JSONObject(true);
            o.put("bookPrice", (int) Math.max(1, (size + (1 << 20) - 1) >> 20) * perMb);
            st.diyPrices.put(c.arg(0), o.getIntValue("bookPrice"));
            JSONObject known = st.diyBooks.get(c.arg(0));
            o.put("bookIsExists", known != null && known.getBooleanValue("complete") ? 1 : 0);
            o.put("bookTagList", cat.configList("diyTags"));
            return ok(o);
        });
        s.on("POST", "/core/diy/upload/coin", c -> {
            JSONObject u = st.users.get(userOf(c, "userID"));
            String guid = c.param("bookGUID");
            if (u == null || guid.isEmpty()) {
                return fail(300003, "please log in");
            }
            // the price this server announced for the book (/core/diy/base), not the app's usedCoinNum
            Integer price = st.diyPrices.get(guid);
            if (price == null) {
                return fail(404, "no price announced for this book");
            }
            if (!st.debit(u, "mxb", price, "diy " + guid)) {
                return fail(300001, "not enough coins");
            }
            JSONObject d = diy(st, guid, u.getIntValue("userId"));
            d.put("paid", d.getIntValue("paid") + price);
            return ok(AccountRoutes.flag("userMxb", u.getIntValue("mxb")));
        });
        s.on("POST", "/core/diy/upload/cancel", c -> {
            JSONObject u = st.users.get(userOf(c, "userID"));
            JSONObject d = st.diyBooks.get(c.param("bookGUID"));
            if (u == null || d == null || d.getIntValue("ownerId") != u.getIntValue("userId")) {
                return fail(404, "no such upload");
            }
            int paid = d.getIntValue("paid");
            if (paid > 0 && !d.getBooleanValue("complete")) {
                st.credit(u, "mxb", paid, "diy refund " + d.getString("bookGUID"));
                d.put("paid", 0);
            }
            return ok(AccountRoutes.flag("userMxb", u.getIntValue("mxb")));
        });
        s.on("POST", "/core/diy/upload/file", c -> {
            Map<String, byte[]> parts = multipart(c);
            String guid = text(parts.get("bookGuid"));
            String path = text(parts.get("path"));
            byte[] file = parts.get("file");
            JSONObject u = st.users.get(c.keyUser());
            if (u == null || guid.isEmpty() || path.isEmpty() || file == null || path.contains("..")
                    || st.refusedUploads.contains(guid)) {
                return fail(300004, "bad upload");
            }
            JSONObject d = diy(st, guid, u.getIntValue("userId"));
            if (d.getIntValue("ownerId") != u.getIntValue("userId")) {
                return fail(300005, "this book belongs to another user");
            }
            st.diyFiles.get(guid).put(path, file);
            if (path.endsWith("config.json")) {
                JSONObject info = StandInServer.parseObject(text(file));
                d.put("bookName", info.getString("bookName"));
                d.put("bookAuthor", info.getString("bookCreatorName"));
                d.put("bookDesc", info.getString("bookDESC"));
                if (info.getJSONArray("bookTagList") != null && !info.getJSONArray("bookTagList").isEmpty()) {
                    d.put("bookTagList", info.getJSONArray("bookTagList").stream().map(String::valueOf)
                            .collect(java.util.stream.Collectors.joining(",")));
                }
                d.put("complete", true);
            }
            long size = 0;
            for (byte[] f : st.diyFiles.get(guid).values()) {
                size += f.length;
            }
            d.put("bookSize", String.valueOf(size));
            return ok(AccountRoutes.flag("size", (int) size));
        });
        s.on("POST", "/core/diy/delete", c -> {
            JSONObject d = st.diyBooks.get(c.param("bookGUID"));
            if (d == null || d.getIntValue("ownerId") != userOf(c, "userID")) {
                return fail(404, "no such book");
            }
            st.diyBooks.remove(d.getString("bookGUID"));
            st.diyFiles.remove(d.getString("bookGUID"));
            return ok(AccountRoutes.flag("deleted", 1));
        });
        s.on("POST", "/core/diy/unload", c -> {
            JSONObject d = st.diyBooks.get(c.param("bookGUID"));
            if (d == null || d.getIntValue("ownerId") != userOf(c, "userID")) {
                return fail(404, "no such book");
            }
            d.put("bookStatus", 0);
            return ok(AccountRoutes.flag("bookStatus", 0));
        });
        s.on("GET", "/core/diy/qr/**", c -> {
            String qr = c.arg(0);
            for (JSONObject d : st.diyBooks.values()) {
                if (qr.contains(d.getString("bookGUID")) && d.getBooleanValue("complete")) {
                    return ok(st.diyJson(d));
                }
            }
            return fail(404, "no such book");
        });
    }

    /** The other catalogue books, those sharing b's category or a tag first. */
    static List<JSONObject> recommended(State st, JSONObject b) {
        List<JSONObject> like = new ArrayList<JSONObject>();
        List<JSONObject> rest = new ArrayList<JSONObject>();
        for (JSONObject other : st.cat.books.values()) {
            if (other != b) {
                boolean similar = other.getIntValue("category") == b.getIntValue("category")
                        || !java.util.Collections.disjoint(other.getJSONArray("tags"), b.getJSONArray("tags"));
                (similar ? like : rest).add(st.bookJson(other));
            }
        }
        like.addAll(rest);
        return like;
    }

    static JSONObject topicJson(State st, JSONObject t) {
        JSONObject o = new JSONObject(true);
        o.put("id", t.getIntValue("id"));
        o.put("name", t.getString("name"));
        o.put("desc", t.getString("description"));
        o.put("description", t.getString("description"));
        o.put("cover", st.base + "/files/banner/topic" + t.getIntValue("id") + ".png");
        return o;
    }

    static JSONObject findTag(Catalogue cat, int id) {
        JSONObject tags = cat.data.getJSONObject("tags");
        for (String side : new String[]{"Top", "Bottom"}) {
            JSONObject t = cat.find(tags.getJSONArray(side), "tagId", id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static JSONObject bookRef(State st, String guid) {
        JSONObject b = st.anyBook(guid);
        JSONObject o = new JSONObject(true);
        o.put("bookGuid", guid);
        o.put("bookName", b == null ? "" : b.containsKey("name") ? b.getString("name") : b.getString("bookName"));
        return o;
    }

    /** The download-before/preview form of a book, with its file list. */
    static JSONObject resBook(State st, JSONObject b) {
        String guid = b.getString("guid");
        JSONObject list = st.cat.downloadList(guid, st.base, st.cat.files.get(guid + ".zip"), b.getString("name"));
        JSONObject model = new JSONObject();
        model.put("fileList", list.getJSONArray("fileList"));
        JSONObject o = new JSONObject(true);
        o.put("bookGuid", guid);
        o.put("barCode", b.getString("barcode"));
        o.put("bookName", b.getString("name"));
        o.put("createDate", b.getString("createTime"));
        o.put("bookIconUrl", st.base + "/files/cover/" + guid + ".png");
        o.put("totalSize", list.getLongValue("totalSize"));
        o.put("bookType", b.getString("type"));
        o.put("publisher", b.getString("publisherId"));
        o.put("bookTagList", st.bookJson(b).getString("bookTagList"));
        o.put("bookListID", "");
        o.put("MarkersURL", st.base + "/files/book/" + guid + ".zip");
        o.put("bookModel", model);
        return o;
    }

    /** Buys book b for user u at price in the book's currency, unless already bought. */
    static StandInServer.Reply purchase(State st, JSONObject u, String device, JSONObject b, int price) {
        String guid = b.getString("guid");
        if (st.entitled(u.getIntValue("userId"), device, guid)) {
            return ok(AccountRoutes.flag("bought", 1));
        }
        String currency = b.getIntValue("priceType") == 2 ? "mxz" : "mxb";
        if (b.getIntValue("unlockType") == 0 || price < b.getIntValue("price")) {
            return fail(300006, "wrong price");
        }
        if (!st.debit(u, currency, price, "book " + guid)) {
            return fail(300001, "balance too low");
        }
        JSONObject p = new JSONObject(true);
        p.put("userId", u.getIntValue("userId"));
        p.put("deviceId", device);
        p.put("bookGuid", guid);
        p.put("currency", currency);
        p.put("price", price);
        p.put("time", StandInServer.now());
        st.purchases.add(p);
        return ok(p);
    }

    /**
     * Uses an activation code of the server's list on a device (take), or only checks it (the status
     * call the app makes before it activates). 201009: unknown code or not for this book; 201007:
     * used up; 201008: already used on this device (the books are in the body).
     */
    static StandInServer.Reply activate(State st, String codeText, int userId, String device, String bookGuid,
                                        boolean take) {
        JSONObject code = st.codes.get(codeText);
        if (code == null || code.getJSONArray("books").isEmpty()
                || (bookGuid != null && !bookGuid.isEmpty() && !code.getJSONArray("books").contains(bookGuid))) {
            return fail(201009, "this activation code is not valid");
        }
        JSONArray books = new JSONArray();
        for (Object g : code.getJSONArray("books")) {
            books.add(bookRef(st, String.valueOf(g)));
        }
        JSONObject body = new JSONObject(true);
        body.put("unlockBooksList", books);
        for (JSONObject a : st.activations) {
            if (codeText.equals(a.getString("code")) && device.equals(a.getString("deviceId"))) {
                body.put("usedTimes", code.getIntValue("used"));
                body.put("lastTimes", code.getIntValue("uses") - code.getIntValue("used"));
                return StandInServer.fail(201008, "this code is already used on this device", body);
            }
        }
        if (code.getIntValue("used") >= code.getIntValue("uses")) {
            return fail(201007, "this activation code is used up");
        }
        if (device.isEmpty()) {
            return fail(201010, "no device id");
        }
        if (!take) {
            body.put("usedTimes", code.getIntValue("used"));
            body.put("lastTimes", code.getIntValue("uses") - code.getIntValue("used"));
            return ok(body);
        }
        code.put("used", code.getIntValue("used") + 1);
        for (Object g : code.getJSONArray("books")) {
            JSONObject a = new JSONObject(true);
            a.put("deviceId", device);
            a.put("userId", userId);
            a.put("code", codeText);
            a.put("bookGuid", String.valueOf(g));
            a.put("time", StandInServer.now());
            st.activations.add(a);
        }
        body.put("usedTimes", code.getIntValue("used"));
        body.put("lastTimes", code.getIntValue("uses") - code.getIntValue("used"));
        return ok(body);
    }

    static JSONObject diy(State st, String guid, int ownerId) {
        JSONObject d = st.diyBooks.get(guid);
        if (d == null) {
            d = new JSONObject(true);
            d.put("bookGUID", guid);
            d.put("bookName", "");
            d.put("bookSize", "0");
            d.put("bookCoverURL", st.base + "/files/cover/" + guid + ".png");
            d.put("bookCreateTime", StandInServer.now());
            d.put("bookAuthor", "");
            d.put("bookDesc", "");
            d.put("bookPublisherID", "0");
            d.put("bookPublisherName", st.nameOf(ownerId));
            d.put("bookFileList", st.base + "/core/book/download/list/" + guid);
            d.put("bookListID", "");
            d.put("bookTagList", "10000");
            d.put("bookStatus", 2); // in review until publishDiyBook
            d.put("bookType", "4");
            d.put("ownerId", ownerId);
            st.diyBooks.put(guid, d);
            st.diyFiles.put(guid, new LinkedHashMap<String, byte[]>());
        }
        return d;
    }

    static byte[] findDiyCover(State st, String guid) {
        // the cover that the book's config.json names ("/UserPicture/bookCover.png"), else a page picture
        byte[] config = st.diyFiles.get(guid).get("config.json");
        String named = config == null ? "" : StandInServer.parseObject(text(config)).getString("bookCover");
        if (named != null && st.diyFiles.get(guid).containsKey(named.replaceFirst("^/", ""))) {
            return st.diyFiles.get(guid).get(named.replaceFirst("^/", ""));
        }
        for (Map.Entry<String, byte[]> e : st.diyFiles.get(guid).entrySet()) {
            if (e.getKey().startsWith("markers/") && (e.getKey().endsWith(".jpg") || e.getKey().endsWith(".png"))) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The zip of a catalogue book, or one built from the files of an uploaded DIY book. */
    static byte[] zipOf(State st, String guid) throws IOException {
        byte[] zip = st.cat.files.get(guid + ".zip");
        if (zip != null || !st.diyFiles.containsKey(guid)) {
            return zip;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> e : new java.util.TreeMap<String, byte[]>(st.diyFiles.get(guid)).entrySet()) {
            ZipEntry entry = new ZipEntry(e.getKey());
            entry.setTime(1483228800000L);
            out.putNextEntry(entry);
            out.write(e.getValue());
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    static StandInServer.Reply stat(State st, StandInServer.Call c, String kind) {
        JSONObject r = new JSONObject(true);
        r.put("kind", kind);
        r.put("userId", c.keyUser());
        r.put("deviceId", c.keyDevice());
        r.put("data", c.body());
        r.put("time", StandInServer.now());
        st.stats.add(r);
        return ok(AccountRoutes.flag("recorded", st.stats.size()));
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static StandInServer.Reply notFound() {
        return StandInServer.Reply.bytes(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static String guessType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".json") ? "application/json" : "application/octet-stream";
    }

    /** The bytes, or with "Range: bytes=n-" the rest from n (206 and Content-Range). */
    static StandInServer.Reply ranged(StandInServer.Call c, byte[] data, String type) {
        String range = c.header("Range");
        StandInServer.Reply r;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            long start = se[0].isEmpty() ? 0 : Long.parseLong(se[0].trim());
            long end = se.length > 1 && !se[1].trim().isEmpty() ? Math.min(Long.parseLong(se[1].trim()), data.length - 1) : data.length - 1;
            if (start >= data.length || start > end) {
                r = StandInServer.Reply.bytes(416, type, new byte[0]);
                r.headers.put("Content-Range", "bytes */" + data.length);
                return r;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            r = StandInServer.Reply.bytes(206, type, part);
            r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        } else {
            r = StandInServer.Reply.bytes(200, type, data);
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(StandInServer.Call c) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = c.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = c.raw;
        int pos = indexOf(raw, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(raw, boundary, headEnd);
            if (next < 0) {
                break;
            }
            String head = new String(raw, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                int dataStart = headEnd + 4;
                int dataEnd = next - 2;
                byte[] value = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(raw, dataStart, value, 0, value.length);
                parts.put(name, value);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

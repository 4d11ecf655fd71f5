/*
 * Stand-in for the app's backend (the URLS host, the ApiUrls data-collection host, the .asmx
 * services, the stats/IP/payment hosts and the book file server), for runs and tests on this
 * machine. It listens on 127.0.0.1 only, keeps its state in memory and computes every answer from
 * that state and the request. Bodies use the app's own codec classes (CryptoUtil, PayloadCodec,
 * Base642). Purchases need a balance; payments stay unpaid; activation codes work only when a
 * test has added them.
 *
 * Start: java -cp ... com.syviria.standin.StandInServer [port]   (0 or none: 8080)
 * Point the app at it with -Ddreambook.host=http://127.0.0.1:PORT
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syviria.collection.util.Base642;
import com.syviria.collection.util.PayloadCodec;
import com.syviria.dreambook.util.CryptoUtil;

import org.kobjects.base64.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One endpoint handler. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;
        final boolean locked;

        Route(String method, String pattern, Handler handler, boolean locked) {
            this.method = method;
            this.parts = pattern.substring(1).split("/", -1);
            this.handler = handler;
            this.locked = locked;
        }

        /** "*" matches one path segment, a trailing "**" the rest; captures go to call.args. */
        boolean matches(Call call) {
            if (!"*".equals(method) && !method.equals(call.method)) {
                return false;
            }
            String[] segs = call.path.substring(1).split("/", -1);
            List<String> args = new ArrayList<String>();
            for (int i = 0; i < parts.length; i++) {
                if ("**".equals(parts[i])) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = i; j < segs.length; j++) {
                        rest.append(j > i ? "/" : "").append(segs[j]);
                    }
                    args.add(rest.toString());
                    call.args = args;
                    return true;
                }
                if (i >= segs.length) {
                    return false;
                }
                if ("*".equals(parts[i])) {
                    args.add(segs[i]);
                } else if (!parts[i].equals(segs[i])) {
                    return false;
                }
            }
            if (segs.length != parts.length) {
                return false;
            }
            call.args = args;
            return true;
        }
    }

    /** An incoming request with lazy access to its decoded query, body and mxr-key identity. */
    static final class Call {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, List<String>> headers;
        final byte[] raw;
        final String remote;
        List<String> args = new ArrayList<String>();
        private JSONObject body;
        private JSONObject key;

        Call(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] raw,
             String remote) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery == null ? "" : rawQuery;
            this.headers = headers;
            this.raw = raw;
            this.remote = remote;
        }

        /** "http://host:port" as the client addressed this server. */
        String base() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1" : host);
        }

        /** The JSON array body (CHECK_BOOK_STATUS sends one). */
        JSONArray bodyArray() {
            try {
                Object o = JSON.parse(decode(text()));
                if (o instanceof JSONArray) {
                    return (JSONArray) o;
                }
            } catch (Exception ignored) {
            }
            return new JSONArray();
        }

        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        String text() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        /** Raw query value with %XX decoded but "+" kept (encoded ids are sent unescaped). */
        String query(String name) {
            String v = rawQueryValue(name);
            if (v == null) {
                return "";
            }
            try {
                return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
            } catch (Exception e) {
                return v;
            }
        }

        /** Query value decoded as a form value (URLEncoder-encoded text such as keywords). */
        String qText(String name) {
            String v = rawQueryValue(name);
            if (v == null) {
                return "";
            }
            try {
                return URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                return v;
            }
        }

        /** Query value that the client encoded with CryptoUtil. */
        String qDec(String name) {
            return decode(query(name));
        }

        int qInt(String name, int def) {
            return toInt(query(name), def);
        }

        private String rawQueryValue(String name) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                if (k.equals(name)) {
                    return eq < 0 ? "" : pair.substring(eq + 1);
                }
            }
            return null;
        }

        /** The codec-encoded JSON body (empty object when absent or not JSON). */
        JSONObject body() {
            if (body == null) {
                body = parseObject(decode(text()));
            }
            return body;
        }

        String param(String name) {
            Object v = body().get(name);
            return v == null ? "" : String.valueOf(v);
        }

        int pInt(String name, int def) {
            return toInt(param(name), def);
        }

        /** The identity JSON of the mxr-key header. */
        JSONObject key() {
            if (key == null) {
                String h = header("mxr-key");
                key = h == null ? new JSONObject() : parseObject(decode(h));
            }
            return key;
        }

        int keyUser() {
            return toInt(key().getString("userId"), 0);
        }

        String keyDevice() {
            String d = key().getString("deviceId");
            return d == null ? "" : d;
        }
    }

    /** An answer: status, content type, bytes and extra headers. */
    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] data;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        JSONObject envelope;
        /** When >= 0: the connection is dropped after this many bytes of data (a broken download). */
        int cutAfter = -1;
        /** When > 0: the second half of the data follows the first after this many ms (a slow download). */
        long pause;

        static Reply bytes(int status, String type, byte[] data) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.data = data;
            return r;
        }

        static Reply text(String text) {
            return bytes(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** Adds a top-level field beside Header and Body (a few callers read one there). */
        Reply with(String name, Object value) {
            envelope.put(name, value);
            data = envelope.toJSONString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    // ------------------------------------------------------------------ codec

    /** Codec string of text: CryptoUtil bytes with a non-zero seed, Base64 without line breaks. */
    static String encode(String text) {
        byte[] bytes;
        do {
            bytes = CryptoUtil.encryptToBytes(text, true);
        } while (bytes[0] == 0);
        return Base64.encode(bytes).replace("\r", "").replace("\n", "");
    }

    /**
     * Plain text of a codec string ("" for an empty one). The app's encoder draws seed 0 in one call of 128 and then
     * leaves the payload plain, which CryptoUtil's decoder would read as "".
     */
    static String decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        String plain = plainPayload(text.trim(), CryptoUtil.headerLength, false);
        return plain != null ? plain : CryptoUtil.decrypt(text.trim());
    }

    /** The collection module's codec (PayloadCodec + Base642). */
    static String encodeCollection(String text) {
        byte[] bytes;
        do {
            bytes = PayloadCodec.encodeBody(text, true);
        } while (bytes[0] == 0);
        return Base642.encode(bytes).replace("\r", "").replace("\n", "");
    }

    /** Reads a body of the collection module's codec; with seed 0 its encoder leaves the payload plain, after the header. */
    static String decodeCollection(String text) {
        String plain = plainPayload(text, PayloadCodec.prefixLength, true);
        return plain != null ? plain : PayloadCodec.decodeBody(text);
    }

    /** The payload after the header of a codec string whose seed byte is 0 (left plain); null for any other. */
    private static String plainPayload(String text, int header, boolean collection) {
        try {
            byte[] bytes = collection ? Base642.decode(text) : Base64.decode(text);
            if (bytes.length > header && bytes[0] == 0) {
                return new String(bytes, header, bytes.length - header, StandardCharsets.UTF_8);
            }
        } catch (RuntimeException notCodec) {
            // not Base64: the codec's own decoder answers for it
        }
        return null;
    }

    static JSONObject parseObject(String text) {
        try {
            Object o = JSON.parse(text);
            if (o instanceof JSONObject) {
                return (JSONObject) o;
            }
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    static int toInt(Object v, int def) {
        if (v == null) {
            return def;
        }
        try {
            return (int) Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // ------------------------------------------------------------------ replies

    static Reply ok(Object body) {
        return envelope(0, "", encode(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    static Reply fail(int code, String msg) {
        return envelope(code, msg, encode("{}"));
    }

    static Reply fail(int code, String msg, Object body) {
        return envelope(code, msg, encode(JSON.toJSONString(body)));
    }

    static Reply envelope(int code, String msg, Object body) {
        JSONObject header = new JSONObject();
        header.put("ErrCode", code);
        header.put("ErrMsg", msg);
        JSONObject root = new JSONObject(true);
        root.put("Header", header);
        root.put("Body", body);
        Reply r = Reply.bytes(200, "application/json; charset=utf-8",
                root.toJSONString().getBytes(StandardCharsets.UTF_8));
        r.envelope = root;
        return r;
    }

    /** A SOAP 1.1/1.2 reply whose MethodResult text is the codec string of result. */
    static Reply soap(String method, String result, boolean soap12) {
        String ns = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ns
                + "\"><soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                + encode(result) + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
        return Reply.bytes(200, (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8",
                xml.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject soapResult(int code, String message, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("HResult", code);
        o.put("ResultMessage", message);
        o.put("ResultData", data);
        return o;
    }

    // ------------------------------------------------------------------ server

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<Route>();
    /** Guards all state below; file downloads do not take it. */
    final Object lock = new Object();
    final Catalogue catalogue;
    final State state;

    private StandInServer(int port, File dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        catalogue = new Catalogue(dataDir);
        state = new State(catalogue);
        AccountRoutes.register(this);
        StoreRoutes.register(this);
        SocialRoutes.register(this);
        OtherRoutes.register(this);
        http.createContext("/", this::serve);
        http.start();
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) with the data files of
     * stubs/server-data (or the directory named by the system property standin.data).
     */
    public static StandInServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        File dir = new File(System.getProperty("standin.data", "stubs/server-data"));
        return new StandInServer(port, dir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port);
        System.out.println("Stand-in server on " + server.getHost()
                + "  (start the app with -Ddreambook.host=" + server.getHost() + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": the value for the dreambook.host setting. */
    public String getHost() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, true));
    }

    /** A route that reads only immutable data (file downloads). */
    void onUnlocked(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, false));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), raw,
                    ex.getRemoteAddress().getAddress().getHostAddress());
            reply = dispatch(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        byte[] data = reply.data == null ? new byte[0] : reply.data;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (reply.cutAfter >= 0 && !head) {
            ex.sendResponseHeaders(reply.status, 0);
            OutputStream out = ex.getResponseBody();
            out.write(data, 0, Math.min(reply.cutAfter, data.length));
            out.flush();
            throw new IOException("download cut off after " + reply.cutAfter + " bytes");
        }
        ex.sendResponseHeaders(reply.status, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data, 0, reply.pause > 0 ? data.length / 2 : data.length);
            if (reply.pause > 0) {
                out.flush();
                try {
                    Thread.sleep(reply.pause);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(data, data.length / 2, data.length - data.length / 2);
            }
            out.close();
        }
        ex.close();
    }

    private Reply dispatch(Call call) throws Exception {
        for (Route route : routes) {
            if (route.matches(call)) {
                if (!route.locked) {
                    return route.handler.handle(call);
                }
                synchronized (lock) {
                    state.base = call.base();
                    return route.handler.handle(call);
                }
            }
        }
        return Reply.bytes(404, "text/plain; charset=utf-8",
                ("no such endpoint: " + call.method + " " + call.path).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String utf8(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ test API

    /** Registers a user (as the register endpoint does); account is a phone number or an e-mail. */
    public int addUser(String account, String password, String nickName) {
        synchronized (lock) {
            return state.createUser(account.contains("@") ? "email" : "phone", account, password, nickName, 0, "")
                    .getIntValue("userId");
        }
    }

    /** Registers a user as a third-party sign-in does (login/tpos); type is qq, wx or wb, token the platform's id. */
    public int addPlatformUser(String type, String token, String nickName) {
        synchronized (lock) {
            return state.createUser(type, token, "", nickName, 0, "").getIntValue("userId");
        }
    }

    /** Adds coins (MXB) to a user's balance. */
    public void addCoins(int userId, int coins) {
        synchronized (lock) {
            JSONObject u = state.users.get(userId);
            if (u != null) {
                state.credit(u, "mxb", coins, "test");
            }
        }
    }

    /** Adds diamonds (MXZ, the recharge currency) to a user's balance. */
    public void addDiamonds(int userId, int diamonds) {
        synchronized (lock) {
            JSONObject u = state.users.get(userId);
            if (u != null) {
                state.credit(u, "mxz", diamonds, "test");
            }
        }
    }

    public int getCoins(int userId) {
        synchronized (lock) {
            JSONObject u = state.users.get(userId);
            return u == null ? 0 : u.getIntValue("mxb");
        }
    }

    public int getDiamonds(int userId) {
        synchronized (lock) {
            JSONObject u = state.users.get(userId);
            return u == null ? 0 : u.getIntValue("mxz");
        }
    }

    /** Puts an activation code in the server's list: it unlocks the books on at most uses devices. */
    public void addActivationCode(String code, int uses, String... bookGuids) {
        synchronized (lock) {
            state.codes.put(code, code(code, uses, 0, bookGuids));
        }
    }

    /** Puts a channel code in the server's list: each of at most uses users gets coins once. */
    public void addChannelCode(String code, int uses, int coins) {
        synchronized (lock) {
            state.codes.put(code, code(code, uses, coins));
        }
    }

    private JSONObject code(String code, int uses, int coins, String... bookGuids) {
        JSONObject c = new JSONObject(true);
        c.put("id", state.id());
        c.put("code", code);
        c.put("uses", uses);
        c.put("used", 0);
        c.put("coins", coins);
        c.put("usedBy", new JSONArray());
        c.put("books", new JSONArray(new ArrayList<Object>(java.util.Arrays.asList((Object[]) bookGuids))));
        return c;
    }

    /** Adds a partner account (SOAP UserLogin, for serial-locked books). */
    public void addPartnerAccount(String account, String password) {
        synchronized (lock) {
            JSONObject p = new JSONObject(true);
            p.put("id", state.id());
            p.put("password", password);
            state.partners.put(account, p);
        }
    }

    /** Records that the friend with this phone came through inviterId's invitation (the invite page's part). */
    public void addInvite(String phone, int inviterId) {
        synchronized (lock) {
            state.invites.put(phone, inviterId);
        }
    }

    /** Marks a recharge order paid: the user gets the diamonds of its price-list entry. */
    public boolean payOrder(String orderNo) {
        synchronized (lock) {
            return state.payOrder(orderNo);
        }
    }

    /** Makes a user an editor (authority 1) of the given publishers ("all" for every one), as the login tells. */
    public void makeEditor(int userId, String pressIds) {
        synchronized (lock) {
            state.users.get(userId).put("authority", 1);
            state.users.get(userId).put("pressIds", pressIds);
        }
    }

    /** Sends a system notice (message centre) to a user, or to everyone with userId 0. */
    public int sendNotice(int userId, String title, String url) {
        synchronized (lock) {
            return state.addNotice(userId, title, url, "1", 0L).getIntValue("messageID");
        }
    }

    /**
     * Makes the book file /files/book/NAME fail: with cutAfter >= 0 the next download of it that asks for a Range
     * breaks off after that many bytes; with -1 every copy has one byte changed (it fails its MD5 check) until
     * this is called with null.
     */
    public void failFile(String name, Integer cutAfter) {
        if (cutAfter == null) {
            state.fileFaults.remove(name);
        } else {
            state.fileFaults.put(name, cutAfter);
        }
    }

    /** Sends the book file /files/book/NAME slowly (true: half, then the rest 1.2 s later), as over a slow network. */
    public void slowFile(String name, boolean slow) {
        if (slow) {
            state.slowFiles.add(name);
        } else {
            state.slowFiles.remove(name);
        }
    }

    /** Makes the server refuse (true) or take again (false) the file uploads of a DIY book. */
    public void refuseUploads(String guid, boolean refuse) {
        synchronized (lock) {
            if (refuse) {
                state.refusedUploads.add(guid);
            } else {
                state.refusedUploads.remove(guid);
            }
        }
    }

    /** A copy of the DIY book the server keeps, or null. */
    public JSONObject diyBook(String guid) {
        synchronized (lock) {
            JSONObject d = state.diyBooks.get(guid);
            return d == null ? null : (JSONObject) d.clone();
        }
    }

    /** The files uploaded for a DIY book (path to bytes, in the order they came), or null. */
    public Map<String, byte[]> diyFiles(String guid) {
        synchronized (lock) {
            Map<String, byte[]> files = state.diyFiles.get(guid);
            return files == null ? null : new LinkedHashMap<String, byte[]>(files);
        }
    }

    /** Ends the review of an uploaded DIY book: it goes on sale (bookStatus 1). */
    public void publishDiyBook(String guid) {
        synchronized (lock) {
            state.diyBooks.get(guid).put("bookStatus", 1);
        }
    }

    /** Puts a DIY book of ownerId on the server as a finished upload of these files (path to bytes) leaves it. */
    public void addDiyBook(String guid, int ownerId, String name, Map<String, byte[]> files) {
        synchronized (lock) {
            JSONObject d = StoreRoutes.diy(state, guid, ownerId);
            d.put("bookName", name);
            d.put("complete", true);
            state.diyFiles.get(guid).putAll(files);
        }
    }

    /** Publishes a new version of a catalogue book (its createTime); returns the time it had. */
    public String updateBook(String guid, String createTime) {
        synchronized (lock) {
            JSONObject b = catalogue.book(guid);
            String old = b.getString("createTime");
            b.put("createTime", createTime);
            return old;
        }
    }

    /** Changes fields of a catalogue book as its publisher does (e.g. {"type":"105","tags":[12]}); a new tag joins the store's list. */
    public void editBook(String guid, String fields) {
        synchronized (lock) {
            JSONObject b = catalogue.book(guid);
            b.putAll(JSON.parseObject(fields));
            JSONObject tags = catalogue.data.getJSONObject("tags");
            for (Object id : b.getJSONArray("tags")) {
                if (catalogue.find(tags.getJSONArray("Top"), "tagId", id) == null
                        && catalogue.find(tags.getJSONArray("Bottom"), "tagId", id) == null) {
                    tags.getJSONArray("Bottom").add(new JSONObject(true).fluentPut("tagId", id).fluentPut("tagName", "Tag " + id));
                }
            }
        }
    }

    /**
     * Sets the store's ad of the day, e.g. {"id":2,"name":"…","url":"/web/…"} for a web page or {…,"bookGuid":"…"}
     * for a book; returns the ad it replaces.
     */
    public String setAdvert(String advert) {
        synchronized (lock) {
            String old = catalogue.data.getJSONObject("advert").toJSONString();
            catalogue.data.put("advert", JSON.parseObject(advert));
            return old;
        }
    }

    /** Takes a catalogue book down with the reason the app shows (null puts it back). */
    public void takeDownBook(String guid, String reason) {
        synchronized (lock) {
            if (reason == null) {
                catalogue.book(guid).remove("takenDown");
            } else {
                catalogue.book(guid).put("takenDown", reason);
            }
        }
    }

    /** The Range headers that downloads of book files sent, as "NAME bytes=N-". */
    public List<String> getFileRanges() {
        return new ArrayList<String>(state.fileRanges);
    }

    /** Sends a private letter (text) from one user to another, as the sender's app does; returns the conversation id. */
    public int sendLetter(int fromUserId, int toUserId, String text) {
        synchronized (lock) {
            JSONObject list = SocialRoutes.letterList(state, fromUserId, toUserId);
            SocialRoutes.addLetter(state, list, fromUserId, "text", text);
            return list.getIntValue("messageListID");
        }
    }

    /** Another user praises a book comment, as that user's app does; the comment's author gets the praise. */
    public void praiseComment(int userId, int commentId) {
        synchronized (lock) {
            JSONObject cm = state.find(state.comments, "commentId", commentId);
            if (cm != null && !cm.getJSONArray("praisedBy").contains(userId)) {
                cm.getJSONArray("praisedBy").add(userId);
                SocialRoutes.praise(state, "2", cm.getIntValue("creatorId"), userId, commentId,
                        state.bookJson(state.anyBook(cm.getString("bookGuid"))).getString("bookName"), cm.getString("content"));
            }
        }
    }

    /** A user comments on a book, as that user's app does; returns the comment's id. */
    public int addBookComment(int userId, String guid, String text, int stars) {
        synchronized (lock) {
            return SocialRoutes.addBookComment(state, userId, guid, "", text, stars).getIntValue("commentId");
        }
    }

    /** Another user replies to a book comment, as that user's app does; returns the reply's id. */
    public int replyToComment(int userId, int commentId, String text) {
        synchronized (lock) {
            JSONObject r = new JSONObject(true);
            r.put("replyId", state.id());
            r.put("clientId", "");
            r.put("commentId", commentId);
            r.put("replierId", userId);
            r.put("replyedId", 0);
            r.put("content", text);
            r.put("createTime", SocialRoutes.stamp());
            r.put("replyStatus", 0);
            state.replies.add(r);
            return r.getIntValue("replyId");
        }
    }

    /** Another user replies to a user's comment on a notice, as that user's app does; returns the reply's id. */
    public int replyToNoticeReply(int userId, int replyId, String text) {
        synchronized (lock) {
            JSONObject old = state.find(state.noticeReplies, "replyId", replyId);
            return SocialRoutes.noticeReply(state, old.getIntValue("messageId"), userId, replyId, text).getIntValue("replyId");
        }
    }

    /**
     * Publishes an app version for the version check; with an apk it is served under /files/app/ and the check
     * names it as the download path, without one the path is empty.
     */
    public void publishAppVersion(String version, String desc, byte[] apk) {
        synchronized (lock) {
            String key = "app/dreambook-" + version + ".apk";
            if (apk != null) {
                state.uploads.put(key, apk);
            }
            JSONObject v = catalogue.config.getJSONObject("appVersion");
            v.put("version", version);
            v.put("desc", desc);
            v.put("path", apk == null ? "" : getHost() + "/files/" + key);
        }
    }

    /** Snapshot (JSON text) of everything the server holds, for a test's assertions. */
    public String dump() {
        synchronized (lock) {
            return state.dump();
        }
    }

    /** Sets the behaviour collection rule the client config answers: "0" uploads at once, else minutes between uploads. */
    public void setCollectionRule(String minutes) {
        synchronized (lock) {
            catalogue.config.getJSONArray("clientConfig").getJSONObject(0).put("configValue", minutes);
        }
    }

    /** Behaviour records collected so far (copies). */
    public List<JSONObject> getBehaviours() {
        synchronized (lock) {
            return new ArrayList<JSONObject>(state.behaviours);
        }
    }

    /** The user registered with this phone/e-mail (copy), or null. */
    public JSONObject findUser(String account) {
        synchronized (lock) {
            JSONObject u = state.userByLogin(account.contains("@") ? "email" : "phone", account);
            return u == null ? null : u.clone();
        }
    }
}

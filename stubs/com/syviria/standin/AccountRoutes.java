/*
 * Stand-in server part: accounts, devices and profiles (USER_URL, BIND_*, FIRST_LOGIN, labels,
 * grades, age, avatar).
 */
package com.syviria.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static com.syviria.standin.StandInServer.fail;
import static com.syviria.standin.StandInServer.ok;

final class AccountRoutes {

    private AccountRoutes() {
    }

    /** The user named by the first body key present, else the mxr-key user; null if unknown. */
    static JSONObject user(State st, StandInServer.Call c, String... keys) {
        for (String k : keys) {
            int id = c.pInt(k, 0);
            if (id != 0) {
                return st.users.get(id);
            }
        }
        return st.users.get(c.keyUser());
    }

    static JSONObject flag(String name, int value) {
        JSONObject o = new JSONObject();
        o.put(name, value);
        return o;
    }

    /** All labels as {attentionId, attentionName} (the children of the label groups). */
    static JSONArray allLabels(State st) {
        JSONArray all = new JSONArray();
        for (Object g : st.cat.configList("labels")) {
            all.addAll(((JSONObject) g).getJSONArray("childrenAttentionList"));
        }
        return all;
    }

    static JSONArray labelsOf(State st, JSONObject u, String idKey) {
        JSONArray out = new JSONArray();
        if (u == null) {
            return out;
        }
        for (Object o : allLabels(st)) {
            JSONObject l = (JSONObject) o;
            if (u.getJSONArray("labels").contains(l.getIntValue("attentionId"))) {
                JSONObject j = new JSONObject(true);
                j.put(idKey, l.getIntValue("attentionId"));
                j.put("attentionName", l.getString("attentionName"));
                out.add(j);
            }
        }
        return out;
    }

    static void register(StandInServer s) {
        final State st = s.state;

        // ---- log in, register, passwords
        s.on("POST", "/core/user/login/mobile", c -> login(st, "phone", c.param("mobile"), c.param("pwd")));
        s.on("POST", "/core/user/login/email", c -> login(st, "email", c.param("email"), c.param("pwd")));
        s.on("POST", "/core/user/login/tpos", c -> {
            String type = c.param("source").toLowerCase();
            String token = c.param("userToken");
            if (token.isEmpty() || !(type.equals("qq") || type.equals("wx") || type.equals("wb"))) {
                return fail(100101, "unknown account");
            }
            JSONObject u = st.userByLogin(type, token);
            boolean existed = u != null;
            if (u == null) {
                u = st.createUser(type, token, "", c.param("nickName"), c.pInt("sex", 0), c.param("icon"));
            }
            return ok(st.loginJson(u, existed));
        });
        s.on("POST", "/core/user/register/mobile", c -> {
            String mobile = c.param("mobile");
            if (mobile.isEmpty() || c.param("password").isEmpty()) {
                return fail(100201, "mobile and password are required");
            }
            if (st.binding("phone", mobile) != null) {
                return fail(100202, "this number is registered already");
            }
            JSONObject u = st.createUser("phone", mobile, c.param("password"), c.param("nickName"), 0, "");
            return ok(st.loginJson(u, false));
        });
        s.on("POST", "/core/user/check/mobile", c -> ok(flag("isExists", st.binding("phone", c.param("mobile")) != null ? 1 : 0)));
        s.on("POST", "/core/user/update/pwd", c -> {
            JSONObject u = st.userByLogin("phone", c.param("mobile"));
            if (u == null) {
                return fail(100203, "this number is not registered");
            }
            if (c.param("pwd").isEmpty()) {
                return fail(100204, "empty password");
            }
            u.put("pwd", c.param("pwd"));
            return ok(flag("userId", u.getIntValue("userId")));
        });
        s.on("POST", "/core/user/update/user/password/id", c -> {
            JSONObject u = user(st, c, "userID");
            if (u == null || c.param("userNewPassword").isEmpty()) {
                return fail(100205, "no such user");
            }
            u.put("pwd", c.param("userNewPassword"));
            return ok(flag("userId", u.getIntValue("userId")));
        });
        s.on("POST", "/core/user/check/pwd", c -> {
            JSONObject u = user(st, c, "userID");
            return ok(flag("isExisted", u != null && u.getString("pwd").equals(c.param("userPassword")) ? 1 : 0));
        });

        // ---- linked accounts
        s.on("GET", "/core/user/account/show/*", c -> {
            int id = StandInServer.toInt(c.arg(0), 0);
            if (!st.users.containsKey(id)) {
                return fail(100206, "no such user");
            }
            return ok(st.bindingsOf(id));
        });
        s.on("POST", "/core/user/bind", c -> {
            JSONObject u = user(st, c, "UserId");
            String type = c.param("BindType").toLowerCase();
            String login = c.param("LgName");
            if (u == null || login.isEmpty() || type.isEmpty()) {
                return fail(100301, "missing account");
            }
            JSONObject other = st.binding(type, login);
            if (other != null && other.getIntValue("UserId") != u.getIntValue("userId")) {
                return fail(100302, "this account is bound to another user");
            }
            for (JSONObject b : st.bindings) {
                if (b.getIntValue("UserId") == u.getIntValue("userId") && b.getString("BindType").equals(type)) {
                    b.put("LgName", login);
                    b.put("NickName", c.param("NickName").isEmpty() ? b.getString("NickName") : c.param("NickName"));
                    return ok(b);
                }
            }
            String nick = c.param("NickName").isEmpty() ? u.getString("nickName") : c.param("NickName");
            return ok(st.bind(u.getIntValue("userId"), type, login, nick, false));
        });
        s.on("POST", "/core/user/unbind", c -> {
            JSONObject b = st.find(st.bindings, "Id", c.pInt("Id", -1));
            if (b == null || b.getBooleanValue("IsMain") || st.bindingsOf(b.getIntValue("UserId")).size() < 2) {
                return ok(JSON.toJSONString("NO"));
            }
            st.bindings.remove(b);
            return ok(JSON.toJSONString("OK"));
        });

        // ---- devices and logins
        s.on("POST", "/core/device/bind", c -> {
            String deviceId = c.param("deviceId");
            if (deviceId.isEmpty()) {
                return fail(100401, "no device id");
            }
            JSONArray ids = st.device(deviceId).getJSONArray("userIds");
            int userId = c.pInt("userId", 0);
            if (!ids.contains(userId)) {
                ids.add(userId);
            }
            return ok(st.device(deviceId));
        });
        s.on("POST", "/core/user/login/first", c -> {
            JSONObject u = user(st, c, "userId");
            if (u == null) {
                return fail(100206, "no such user");
            }
            JSONObject d = st.device(c.param("deviceId"));
            boolean first = !d.containsKey("firstLogin");
            if (first) {
                d.put("firstLogin", u.getIntValue("userId"));
            }
            return ok(flag("isFirstLogin", first ? 1 : 0));
        });
        s.on("POST", "/core/user/login/log", c -> {
            JSONObject entry = new JSONObject(true);
            entry.put("userId", c.param("userId"));
            entry.put("time", StandInServer.now());
            st.device(c.param("deviceId").isEmpty() ? c.keyDevice() : c.param("deviceId")).getJSONArray("logins").add(entry);
            return ok(entry);
        });

        // ---- profile
        s.on("GET", "/core/user/mxb/all", c -> {
            JSONObject u = st.users.get(c.keyUser());
            return u == null ? fail(100206, "not logged in") : ok(flag("userMxb", u.getIntValue("mxb")));
        });
        s.on("GET", "/core/user/info", c -> {
            JSONObject u = st.users.get(StandInServer.toInt(c.qDec("uid"), 0));
            if (u == null) {
                return fail(100206, "no such user");
            }
            JSONObject o = new JSONObject(true);
            o.put("userId", u.getIntValue("userId"));
            o.put("userNickName", u.getString("nickName"));
            o.put("userIcon", u.getString("icon"));
            o.put("userMXZ", u.getIntValue("mxz"));
            o.put("userMxb", u.getIntValue("mxb"));
            return ok(o);
        });
        s.on("GET", "/core/user/grade", c -> {
            JSONObject u = st.users.get(StandInServer.toInt(c.qDec("uid"), 0));
            if (u == null) {
                return fail(100206, "no such user");
            }
            int id = u.getIntValue("userId");
            JSONObject o = new JSONObject(true);
            o.put("userID", id);
            o.put("userGrade", u.getIntValue("grade"));
            o.put("userFullName", u.getString("fullName"));
            o.put("userNickName", u.getString("nickName"));
            o.put("userIcon", u.getString("icon"));
            o.put("userSex", u.getIntValue("sex"));
            o.put("userBirthday", u.getString("birthday"));
            o.put("userPhone", st.mobileOf(id));
            o.put("attention", labelsOf(st, u, "attentionId").toJSONString());
            return ok(o).with("userLevel", 1 + st.count(st.downloads, "userId", id) / 5);
        });
        s.on("GET", "/core/grade/list", c -> ok(st.cat.configList("grades")));
        s.on("POST", "/core/user/update/grade", c -> {
            JSONObject u = user(st, c, "userID");
            if (u == null || st.cat.find(st.cat.configList("grades"), "gradeID", c.pInt("gradeID", -1)) == null) {
                return fail(100501, "no such user or grade");
            }
            u.put("grade", c.pInt("gradeID", 0));
            return ok(flag("gradeID", u.getIntValue("grade")));
        });
        s.on("POST", "/core/user/update/sex", c -> {
            JSONObject u = user(st, c, "userId");
            int sex = c.pInt("sex", -1);
            if (u == null || sex < 0 || sex > 2) {
                return fail(100502, "no such user or sex");
            }
            u.put("sex", sex);
            return ok(flag("sex", sex));
        });
        s.on("POST", "/core/user/update/nickname", c -> {
            JSONObject u = user(st, c, "userId");
            String name = c.param("nickName").trim();
            if (u == null || name.isEmpty()) {
                return fail(100503, "no such user or empty name");
            }
            for (JSONObject other : st.users.values()) {
                if (other != u && name.equals(other.getString("nickName"))) {
                    return fail(100504, "this nickname is taken");
                }
            }
            u.put("nickName", name);
            return ok(flag("userId", u.getIntValue("userId")));
        });
        s.on("POST", "/core/user/update/age", c -> {
            JSONObject u = user(st, c);
            if (u == null || c.pInt("age", -1) < 0) {
                return fail(100505, "no such user or age");
            }
            u.put("age", String.valueOf(c.pInt("age", 0)));
            return ok(flag("age", c.pInt("age", 0)));
        });
        s.on("POST", "/core/user/update/icon", c -> {
            JSONObject u = user(st, c);
            if (u == null || c.param("logo").isEmpty()) {
                return fail(100506, "no such user or picture");
            }
            String logo = c.param("logo");
            String icon = st.base + "/files/avatar/" + logo;
            for (String key : st.uploads.keySet()) {
                if (key.equals(logo) || key.endsWith("/" + logo)) {
                    icon = st.base + "/files/" + key;
                }
            }
            u.put("icon", logo.startsWith("http") ? logo : icon);
            JSONObject o = new JSONObject();
            o.put("userIcon", u.getString("icon"));
            return ok(o);
        });

        // ---- labels ("attentions")
        s.on("GET", "/core/label/all", c -> ok(st.cat.configList("labels")));
        s.on("GET", "/core/label/mine", c -> ok(labelsOf(st, st.users.get(c.keyUser()), "attentionId")));
        s.on("GET", "/core/attention/all", c -> {
            JSONArray out = new JSONArray();
            for (Object o : allLabels(st)) {
                JSONObject j = new JSONObject(true);
                j.put("attentionID", ((JSONObject) o).getIntValue("attentionId"));
                j.put("attentionName", ((JSONObject) o).getString("attentionName"));
                out.add(j);
            }
            return ok(out);
        });
        s.on("GET", "/core/attention/mine/*", c ->
                ok(labelsOf(st, st.users.get(StandInServer.toInt(c.arg(0), 0)), "attentionID")));
        s.on("POST", "/core/label/handle", c -> {
            JSONObject u = user(st, c);
            JSONArray wanted = c.body().getJSONArray("attentionList");
            if (u == null || wanted == null) {
                return fail(100601, "no such user or list");
            }
            JSONArray kept = new JSONArray();
            for (Object o : allLabels(st)) {
                int id = ((JSONObject) o).getIntValue("attentionId");
                if (wanted.contains(id)) {
                    kept.add(id);
                }
            }
            u.put("labels", kept);
            return ok(labelsOf(st, u, "attentionId"));
        });
    }

    private static StandInServer.Reply login(State st, String type, String account, String pwd) {
        JSONObject u = st.userByLogin(type, account);
        if (u == null) {
            return fail(100102, "this account is not registered");
        }
        if (u.getString("pwd").isEmpty() || !u.getString("pwd").equals(pwd)) {
            return fail(100103, "wrong password");
        }
        return ok(st.loginJson(u, true));
    }
}

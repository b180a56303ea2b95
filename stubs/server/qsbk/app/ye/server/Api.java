// Part of the replacement server (stubs/server): its in-memory state, seeded from
// stubs/server-data.json, and a handler per operation group. Every answer is computed from the state
// and the request; errors follow the app's err/err_msg/renew_token convention (HTTP 200, JSON object).
package qsbk.app.ye.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Api {
    static final String MEDIA = "http://media.ye.example", API_HOST = "api.ye.example";
    static final int PAGE = 10;
    static final long RENEW_MS = 7L * 24 * 3600 * 1000;

    /** The data file; the state types below use its keys as field names (ago = minutes before start). */
    static final class Data {
        Map<String, Object> version;
        List<User> users;
        List<SnsAccount> sns;
        List<Channel> channels;
        List<Video> videos;
        List<Comment> comments;
        List<Notice> notices;
        List<Map<String, Object>> banners, cities;
        String policy;
    }

    static final class User {
        long id;
        String name, gender, birthday, location, intro, color, phone, password, head;
        Set<Long> follows = new LinkedHashSet<>();
    }

    /** An account of an SNS provider (wx, wb, qq, qb); user is the bound user id, 0 when none. */
    static final class SnsAccount {
        String type, openid, name, gender, color;
        long user;
    }

    static final class Channel {
        long id, author, ago, created;
        String name, description, color, pic;
        int tag_type;
        Set<Long> followers = new LinkedHashSet<>();
    }

    static final class Video {
        long id, author, tag, ago, created;
        String content, color, video;
        Double lat, lon;
        int views, forwards;
        boolean deleted;
        Set<Long> likers = new LinkedHashSet<>(), reporters = new LinkedHashSet<>();
        List<long[]> plays = new ArrayList<>();
    }

    static final class Comment {
        long id, pic, author, reply_to, ref, ago, created;
        String content;
    }

    static final class Notice {
        String type, origin, reply;
        long to, pic, comment, ago, created;
        int incr = 1;
        List<Long> authors = new ArrayList<>();
        Set<Long> readBy = new HashSet<>();
    }

    static final class Media {
        final byte[] bytes;
        final String type;

        Media(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** A JSON answer with another HTTP status (the outside peers use them). */
    static final class Status {
        final int code;
        final Object body;

        Status(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Channel> channels = new LinkedHashMap<>();
    private final Map<Long, Video> videos = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final List<SnsAccount> sns;
    private final List<Notice> notices;
    private final Data seed;
    private final Map<String, long[]> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Object[]> uploads = new HashMap<>();
    private final Map<String, Media> files = new HashMap<>();
    private final Map<String, Long> pushTokens = new HashMap<>();
    private final Map<String, String> wxCodes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> feedback = new HashMap<>();
    private final Random rnd = new SecureRandom();
    private long seq = 1000, statEvents;

    Api(Data d) {
        seed = d;
        long now = System.currentTimeMillis();
        for (User u : d.users) users.put(u.id, u);
        for (Channel c : d.channels) channels.put(c.id, c);
        for (Video v : d.videos) videos.put(v.id, v);
        for (Comment c : d.comments) comments.put(c.id, c);
        sns = d.sns;
        notices = d.notices;
        for (Channel c : d.channels) c.created = now - c.ago * 60000;
        for (Video v : d.videos) v.created = now - v.ago * 60000;
        for (Comment c : d.comments) c.created = now - c.ago * 60000;
        for (Notice n : d.notices) n.created = now - n.ago * 60000;
        for (Map<Long, ?> m : List.of(users, channels, videos, comments)) for (long id : m.keySet()) seq = Math.max(seq, id);
    }

    // ---------------------------------------------------------------- routing

    Object route(ReplacementServer.Req r) {
        try {
            String h = r.host, p = r.path;
            if (h.startsWith("media.")) return media(p);
            if (h.startsWith("upload.")) return upload(r);
            if (h.startsWith("collector.")) return stat(r);
            if (h.endsWith("qq.com") || h.endsWith("weibo.com")) return snsInfo(r);
            if (h.startsWith("open.")) return qb(r);
            if (p.endsWith("/policy.html")) return html("用户协议", seed.policy);
            if (p.startsWith("/feedback")) return feedback(r);
            if (!p.startsWith("/api/v1/")) return null;
            Map<String, Object> out = api(r, (p.substring(8) + "/ / / ").split("/"));
            if (r.renew != null) out.put("renew_token", r.renew);
            return out;
        } catch (ApiError e) {
            return m("err", e.code, "err_msg", e.getMessage(), "renew_token", r.renew);
        }
    }

    private Map<String, Object> api(ReplacementServer.Req r, String[] s) {
        boolean post = "POST".equals(r.method);
        long id = s[1].matches("\\d+") ? Long.parseLong(s[1]) : -1;
        switch (s[0]) {
            case "version": return version(r);
            case "user": return id >= 0 ? userOf(r, id, s[2]) : user(r, s[1], s[2], post);
            case "pic": return "mystatistics".equals(s[1]) ? statistics(r, post) : pic(r, video(id), s[2], s[3]);
            case "tag": return tag(r, s[1]);
            case "feed": return feed(r, s[1]);
            case "notice": return notices(r);
            case "upload": return uploadToken(r, s[1]);
            case "push": return push(r, s[1] + s[2]);
            case "init": return ok("data", seed.cities);
            case "config":
                if ("httpdns".equals(s[1])) return ok("data", m("idc_list", m("api", List.of(API_HOST))), "ttl", 3600);
                return ok("ts", System.currentTimeMillis() / 1000);
            default: throw new ApiError(-404, "未知接口");
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> user(ReplacementServer.Req r, String op, String sub, boolean post) {
        switch (op) {
            case "signin": {
                SnsAccount a = sns(r.param("sns"), r.param("openid"));
                if (a == null || a.user == 0 || !users.containsKey(a.user)) throw new ApiError(-214, "账号未注册");
                return session(users.get(a.user));
            }
            case "signup": {
                String login = trim(r.param("login"));
                checkName(login, null);
                if (!post) return ok();
                String type = r.param("type"), openid = r.param("openid");
                if (type == null || openid == null || openid.isEmpty()) throw new ApiError(-211, "缺少第三方账号");
                SnsAccount a = sns(type, openid);
                if (a != null && a.user != 0) throw new ApiError(-213, "该账号已注册");
                User u = newUser(login);
                u.gender = r.param("gender");
                u.birthday = day(r.param("birthday"));
                u.head = avatar(u, r.param("avatar"), r.param("avatar_type"));
                bind(u, type, openid, a != null ? a.name : login);
                return session(u);
            }
            case "modify": {
                User me = need(r);
                edit(me, r, "name");
                if (r.param("location") != null) me.location = r.param("location");
                if (r.param("intro") != null) me.intro = r.param("intro");
                return ok("user", json(me, me));
            }
            case "logout":
                sessions.remove(token(r));
                return ok();
            case "bind": {
                User me = need(r);
                if (post) {
                    SnsAccount a = sns(r.param("type"), r.param("openid"));
                    if (a != null && a.user != 0 && a.user != me.id) throw new ApiError(-215, "该账号已绑定其他用户");
                    bind(me, r.param("type"), r.param("openid"), a != null ? a.name : me.name);
                }
                return ok("binds", sns.stream().filter(a -> a.user == me.id)
                        .map(a -> m("type", a.type, "third_username", a.name)).collect(Collectors.toList()));
            }
            case "search": {
                String q = trim(r.param("query"));
                int page = Math.max(1, (int) r.longParam("page"));
                List<User> l = users.values().stream().filter(u -> !q.isEmpty() && u.name.contains(q)).collect(Collectors.toList());
                return ok("data", list(slice(l, (page - 1) * PAGE), u -> json(u, me(r))), "count", PAGE, "page", page,
                        "participles", String.join(",", q.split("\\s+")));
            }
            case "phone": return phone(r, sub);
            default: throw new ApiError(-404, "未知接口");
        }
    }

    private Map<String, Object> phone(ReplacementServer.Req r, String op) {
        String phone = trim(r.param("phone_number"));
        User owner = users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
        switch (op) {
            case "getcode": {
                String source = "retrieve".equals(r.param("source")) ? "retrieve" : "signup";
                if (!phone.matches("1\\d{10}")) throw new ApiError(-220, "手机号格式不正确");
                checkPhone(owner, source.equals("signup"));
                String code = String.format("%06d", rnd.nextInt(1000000));
                codes.put(source + phone, code);
                System.out.println("[server] SMS to " + phone + ": 验证码 " + code);
                return ok();
            }
            case "signup":
            case "retrieve": {
                boolean signup = op.equals("signup");
                checkPhone(owner, signup);
                String code = codes.get(op + phone);
                if (code == null || !code.equals(trim(r.param("ident_code")))) throw new ApiError(-223, "验证码错误");
                if (trim(r.param("password")).isEmpty()) throw new ApiError(-225, "请输入密码");
                codes.remove(op + phone);
                User u = signup ? newUser(freeName("手机用户" + phone.substring(7))) : owner;
                u.phone = phone;
                u.password = r.param("password").toLowerCase();
                return session(u);
            }
            case "signin":
                checkPhone(owner, false);
                if (!trim(r.param("password")).equalsIgnoreCase(owner.password)) throw new ApiError(-224, "密码错误");
                return session(owner);
            case "update": {
                User me = need(r);
                edit(me, r, "login");
                String av = r.param("avatar");
                if (av != null && !av.isEmpty()) me.head = avatar(me, av, av.startsWith("http") ? "url" : "bit");
                return ok("user", json(me, me), "token", token(r));
            }
            default: throw new ApiError(-404, "未知接口");
        }
    }

    /** Refuses a phone number that is taken when signing up, or free otherwise. */
    private static void checkPhone(User owner, boolean signup) {
        if (signup && owner != null) throw new ApiError(-221, "该手机号已注册");
        if (!signup && owner == null) throw new ApiError(-222, "该手机号未注册");
    }

    private Map<String, Object> userOf(ReplacementServer.Req r, long id, String op) {
        User u = users.get(id);
        if (u == null) throw new ApiError(-301, "用户不存在");
        User me = me(r);
        switch (op) {
            case " ": return ok("user", json(u, me), "feeds", arts(slice(feed(me, v -> v.author == id), 0), me));
            case "token": return session(u);
            case "pic": {
                long last = r.longParam("last_id");
                int page = (int) r.longParam("page");
                List<Video> l = feed(me, v -> v.author == id && (last <= 0 || v.id < last));
                l.sort(Comparator.comparingLong(v -> -v.id));
                return ok("feeds", arts(slice(l, 0), me), "has_more", l.size() > PAGE, "page", page + 1);
            }
            case "followlist":
            case "followedlist": {
                int page = Math.max(1, (int) r.longParam("page")), count = r.longParam("count") > 0 ? (int) r.longParam("count") : 20;
                List<User> l = op.equals("followlist") ? u.follows.stream().map(users::get).collect(Collectors.toList()) : fans(id);
                int from = (page - 1) * count;
                return ok("data", list(slice(l, from, count), x -> json(x, me)),
                        "count", count, "has_more", from + count < l.size(), "page", page);
            }
            case "follow":
            case "unfollow": {
                User m = need(r);
                if (m.id == id) throw new ApiError(-607, "不能关注自己");
                if (follow(m.follows, id, op.equals("follow"))) notice(id, "user_follow", 0, 0, m.id, null, null);
                return ok();
            }
            default: throw new ApiError(-404, "未知接口");
        }
    }

    private Map<String, Object> session(User u) {
        String t = hex() + hex();
        sessions.put(t, new long[]{u.id, System.currentTimeMillis()});
        return ok("user", json(u, u), "token", t);
    }

    /** The session token: in the query, where HttpTask puts it, before a "token" form field (an SNS token). */
    private String token(ReplacementServer.Req r) {
        String t = r.q.get("token");
        return t != null ? t : r.f.get("token");
    }

    /** The signed-in user of the request (session token in the query, or in the form), or null. */
    private User me(ReplacementServer.Req r) {
        long[] s = sessions.get(String.valueOf(token(r)));
        if (s == null) return null;
        if (System.currentTimeMillis() - s[1] > RENEW_MS && r.renew == null) {
            r.renew = (String) session(users.get(s[0])).get("token");
        }
        return users.get(s[0]);
    }

    private User need(ReplacementServer.Req r) {
        User u = me(r);
        if (u == null) throw new ApiError(-401, "请先登录");
        return u;
    }

    private User newUser(String name) {
        User u = new User();
        u.id = ++seq;
        u.name = name;
        u.color = color(u.id);
        users.put(u.id, u);
        return u;
    }

    /** Sets the profile fields the request carries; the name comes under nameKey. */
    private void edit(User me, ReplacementServer.Req r, String nameKey) {
        if (r.param(nameKey) != null) {
            checkName(trim(r.param(nameKey)), me);
            me.name = trim(r.param(nameKey));
        }
        if (r.param("gender") != null) me.gender = r.param("gender");
        if (r.param("birthday") != null) me.birthday = day(r.param("birthday"));
    }

    private void checkName(String name, User self) {
        if (name.isEmpty()) throw new ApiError(-210, "昵称不能为空");
        if (taken(name, self)) throw new ApiError(-212, "昵称已被使用");
    }

    private boolean taken(String name, User self) {
        return users.values().stream().anyMatch(u -> u != self && u.name.equalsIgnoreCase(name));
    }

    private String freeName(String base) {
        String n = base;
        for (int i = 2; taken(n, null); i++) n = base + i;
        return n;
    }

    private SnsAccount sns(String type, String openid) {
        return sns.stream().filter(a -> a.type.equals(type) && a.openid.equals(openid)).findFirst().orElse(null);
    }

    private void bind(User u, String type, String openid, String name) {
        sns.removeIf(a -> a.user == u.id && a.type.equals(type));
        SnsAccount a = sns(type, openid);
        if (a == null) {
            a = new SnsAccount();
            a.type = type;
            a.openid = openid;
            a.name = name;
            sns.add(a);
        }
        a.user = u.id;
    }

    /** A URL avatar is kept as given; a base64 one ("bit") is stored on the media host. */
    private String avatar(User u, String data, String type) {
        if (data == null || data.isEmpty()) return null;
        if (!"bit".equals(type)) return data;
        String key = "avatar/" + u.id + "-" + System.currentTimeMillis() + ".jpg";
        files.put(key, new Media(Base64.getMimeDecoder().decode(data), "image/jpeg"));
        return MEDIA + "/up/" + key;
    }

    // ---------------------------------------------------------------- videos and comments

    private Video video(long id) {
        Video v = videos.get(id);
        if (v == null || v.deleted) throw new ApiError(-303, "视频不存在或已删除");
        return v;
    }

    private Map<String, Object> pic(ReplacementServer.Req r, Video v, String op, String sub) {
        switch (op) {
            case " ": return ok("feed", art(v, me(r)));
            case "comment": {
                if ("list".equals(sub)) {
                    long last = r.longParam("last_id");
                    List<Comment> l = commentsOf(v.id).stream().filter(c -> last <= 0 || c.id < last).collect(Collectors.toList());
                    return ok("comments", list(slice(l, 0), c -> json(c, me(r))), "has_more", l.size() > PAGE);
                }
                User me = need(r);
                String content = trim(r.param("content"));
                if (content.isEmpty()) throw new ApiError(-310, "评论内容不能为空");
                Comment c = new Comment();
                c.id = ++seq;
                c.pic = v.id;
                c.author = me.id;
                c.content = content;
                c.reply_to = users.containsKey(r.longParam("reply_to")) ? r.longParam("reply_to") : 0;
                c.ref = r.longParam("ref_id");
                c.created = System.currentTimeMillis();
                comments.put(c.id, c);
                if (v.author != me.id) notice(v.author, "article_reply", v.id, c.id, me.id, content, v.content);
                Comment ref = comments.get(c.ref);
                if (c.reply_to > 0 && c.reply_to != me.id && c.reply_to != v.author) {
                    notice(c.reply_to, "comment_reply", v.id, c.id, me.id, content, ref != null ? ref.content : v.content);
                }
                return ok("id", c.id, "comment", json(c, me));
            }
            case "like":
            case "unlike": {
                User me = need(r);
                if (op.equals("like") && v.likers.add(me.id) && v.author != me.id) notice(v.author, "article_vote", v.id, 0, me.id, null, v.content);
                if (op.equals("unlike")) v.likers.remove(me.id);
                return ok("vote_count", v.likers.size(), "voted", v.likers.contains(me.id));
            }
            case "delete": {
                User me = need(r);
                if (v.author != me.id) throw new ApiError(-304, "只能删除自己的视频");
                v.deleted = true;
                return ok();
            }
            case "report": {
                User me = need(r);
                v.reporters.add(me.id);
                System.out.println("[server] video " + v.id + " reported by " + me.id + ", type " + r.param("type"));
                return ok();
            }
            case "forward":
                v.forwards++;
                return ok("forward_count", v.forwards);
            default: throw new ApiError(-404, "未知接口");
        }
    }

    /** Play counts: GET answers the live count and its speed; POST adds the batched counts. */
    private Map<String, Object> statistics(ReplacementServer.Req r, boolean post) {
        long now = System.currentTimeMillis();
        if (post) {
            if (r.param("data") == null) throw new ApiError(-320, "缺少data");
            for (JsonElement e : JsonParser.parseString(r.param("data")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Video v = videos.get(o.get("pic_id").getAsLong());
                int n = o.get("count").getAsInt();
                if (v != null && n > 0) {
                    v.views += n;
                    v.plays.add(new long[]{now, n});
                }
            }
            return ok();
        }
        Video v = video(r.longParam("pic_id"));
        return ok("id", v.id, "view_count", v.views, "velocity", velocity(v));
    }

    private Map<String, Object> velocity(Video v) {
        long recent = v.plays.stream().filter(p -> System.currentTimeMillis() - p[0] <= 60000).mapToLong(p -> p[1]).sum();
        return m("speed", recent / 60f, "duration", 1000, "next", 10);
    }

    private List<Comment> commentsOf(long pic) {
        return comments.values().stream().filter(c -> c.pic == pic).sorted(Comparator.comparingLong(c -> -c.id)).collect(Collectors.toList());
    }

    private Map<String, Object> feed(ReplacementServer.Req r, String op) {
        User me = "follow".equals(op) ? need(r) : me(r);
        int page = (int) r.longParam("page");
        List<Video> l = feed(me, v -> !"follow".equals(op) || me.follows.contains(v.author) || v.author == me.id);
        if ("nearby".equals(op)) {
            double lat = Double.parseDouble(r.param("lat") == null ? "0" : r.param("lat")), lon = Double.parseDouble(r.param("lon") == null ? "0" : r.param("lon"));
            l = l.stream().filter(v -> v.lat != null && v.lon != null)
                    .sorted(Comparator.comparingDouble(v -> dist(lat, lon, v.lat, v.lon))).collect(Collectors.toList());
            int from = (Math.max(page, 1) - 1) * PAGE;
            return ok("feeds", arts(slice(l, from), me), "has_more", from + PAGE < l.size(), "page", page);
        }
        long last = r.longParam("last");
        l.removeIf(v -> last > 0 && v.created >= last);
        return ok("feeds", arts(slice(l, 0), me), "has_more", l.size() > PAGE, "page", page);
    }

    /** Visible videos newest first: not deleted and not reported by the viewer. */
    private List<Video> feed(User me, Predicate<Video> p) {
        return videos.values().stream().filter(v -> !v.deleted && (me == null || !v.reporters.contains(me.id)) && p.test(v))
                .sorted(Comparator.comparingLong(v -> -v.created)).collect(Collectors.toList());
    }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- channels

    private Map<String, Object> tag(ReplacementServer.Req r, String op) {
        User me = me(r);
        Channel c = channels.get(r.longParam("tag_id"));
        switch (op) {
            case "get": {
                int page = Math.max(1, (int) r.longParam("page")), count = r.longParam("count") > 0 ? (int) r.longParam("count") : 20, from = (page - 1) * count;
                List<Channel> l = new ArrayList<>(channels.values());
                l.sort(Comparator.comparingInt((Channel x) -> -x.followers.size()).thenComparingLong(x -> x.id));
                List<Channel> part = slice(l, from, count);
                Map<String, Object> out = ok("tags", list(part, x -> json(x, me)), "has_more", from + count < l.size(),
                        "last", part.isEmpty() ? 0 : part.get(part.size() - 1).id, "participles", "");
                if (r.longParam("banner_flag") == 1) out.put("banner", list(seed.banners, b -> m("type", b.get("type"), "addr", b.get("addr"),
                        "tag_id", b.get("tag_id"), "pic_url", img(String.valueOf(b.get("color")), "b" + seed.banners.indexOf(b)))));
                return out;
            }
            case "userlist": {
                long uid = r.longParam("user_id"), last = r.longParam("last_id");
                List<Channel> l = userTags(uid).stream().filter(x -> last <= 0 || x.id < last).collect(Collectors.toList());
                return ok("tags", list(slice(l, 0), x -> json(x, me)), "has_more", l.size() > PAGE);
            }
            case "search": {
                String q = trim(r.param("query"));
                int page = Math.max(1, (int) r.longParam("page"));
                List<Channel> l = channels.values().stream().filter(x -> !q.isEmpty() && (x.name.contains(q) || String.valueOf(x.description).contains(q)))
                        .collect(Collectors.toList());
                return ok("tags", list(slice(l, (page - 1) * PAGE), x -> json(x, me)), "has_more", page * PAGE < l.size(),
                        "participles", String.join(",", q.split("\\s+")));
            }
            case "add": {
                User m = need(r);
                String name = trim(r.param("name"));
                if (name.isEmpty()) throw new ApiError(-501, "频道名不能为空");
                if (channels.values().stream().anyMatch(x -> x.name.equalsIgnoreCase(name))) throw new ApiError(-502, "频道名已存在");
                Channel n = new Channel();
                n.id = ++seq;
                n.name = name;
                n.description = trim(r.param("description"));
                n.author = m.id;
                n.created = System.currentTimeMillis();
                n.color = color(n.id);
                n.pic = coverUrl(r.param("pic_url"));
                n.followers.add(m.id);
                channels.put(n.id, n);
                return ok("id", n.id, "pic_url", cover(n));
            }
            case "detail": {
                if (c == null) throw new ApiError(-501, "频道不存在");
                int page = (int) r.longParam("page");
                List<Video> l = feed(me, v -> v.tag == c.id);
                Map<String, Object> out = ok("pic_list", arts(slice(l, page * PAGE), me), "has_more", (page + 1) * PAGE < l.size());
                if ("true".equals(r.param("tag_info_flag"))) out.put("tag_info", json(c, me));
                return out;
            }
        }
        User m = need(r);
        if (c == null) throw new ApiError(-501, "频道不存在");
        switch (op) {
            case "follow":
            case "unfollow":
                follow(c.followers, m.id, op.equals("follow"));
                return ok("follow", c.followers.size());
            case "modify":
                if (c.author != m.id) throw new ApiError(-503, "只有频道创建者可以修改");
                if (r.param("description") != null) c.description = trim(r.param("description"));
                if (r.param("pic_url") != null && !r.param("pic_url").isEmpty()) c.pic = coverUrl(r.param("pic_url"));
                return ok("tag_info", json(c, m));
            case "hide":
                if (c.author != m.id) throw new ApiError(-503, "只有频道创建者可以管理");
                Video v = video(r.longParam("pic_id"));
                if (v.tag != c.id) throw new ApiError(-504, "视频不在该频道");
                v.tag = 0;
                return ok();
            default: throw new ApiError(-404, "未知接口");
        }
    }

    /** Channels a user created or follows, newest id first. */
    private List<Channel> userTags(long uid) {
        return channels.values().stream().filter(x -> x.author == uid || x.followers.contains(uid))
                .sorted(Comparator.comparingLong(x -> -x.id)).collect(Collectors.toList());
    }

    /** A cover given as an upload key becomes its media URL; a URL stays. */
    private String coverUrl(String p) {
        if (p == null || p.trim().isEmpty()) return null;
        return p.startsWith("http") ? p : MEDIA + "/up/" + p;
    }

    // ---------------------------------------------------------------- notices, push, version, uploads

    private void notice(long to, String type, long pic, long comment, long from, String reply, String origin) {
        Notice n = null;
        if (type.equals("article_vote") || type.equals("user_follow")) {
            n = notices.stream().filter(x -> x.to == to && x.type.equals(type) && x.pic == pic && !x.readBy.contains(to)).findFirst().orElse(null);
        }
        if (n == null) {
            n = new Notice();
            n.to = to;
            n.type = type;
            n.pic = pic;
            n.comment = comment;
            n.reply = reply;
            n.origin = origin;
            n.incr = 0;
            notices.add(n);
        }
        n.authors.remove(from);
        n.authors.add(0, from);
        n.incr++;
        n.created = System.currentTimeMillis();
    }

    private Map<String, Object> notices(ReplacementServer.Req r) {
        User me = need(r);
        int page = Math.max(1, (int) r.longParam("page"));
        List<Notice> l = notices.stream().filter(n -> n.to == me.id || n.to == 0).sorted(Comparator.comparingLong(n -> -n.created)).collect(Collectors.toList());
        List<Notice> part = slice(l, (page - 1) * PAGE);
        List<Object> data = list(part, n -> {
            Video v = videos.get(n.pic);
            User first = n.authors.isEmpty() ? null : users.get(n.authors.get(0));
            return m("type", n.type, "pic_id", n.pic, "comment_id", n.comment, "created_at", n.created,
                    "icon", v != null ? thumb(v) : first != null ? head(first) : img("90caf9", "n"), "origin_content", n.origin,
                    "reply_content", n.reply, "author_count", n.authors.size(), "incr_count", n.readBy.contains(me.id) ? 0 : n.incr,
                    "author", list(n.authors.subList(0, Math.min(5, n.authors.size())), a -> json(users.get(a), me)),
                    "read_status", n.readBy.contains(me.id));
        });
        part.forEach(n -> n.readBy.add(me.id));
        return ok("data", data, "page", page, "hasMore", page * PAGE < l.size());
    }

    private Map<String, Object> push(ReplacementServer.Req r, String op) {
        String t = trim(r.param("push_token"));
        if (t.isEmpty()) throw new ApiError(-801, "缺少推送token");
        Long bound = pushTokens.get(t);
        switch (op.trim()) {
            case "bind":
                if (bound != null) throw new ApiError(-804, "已绑定");
                pushTokens.put(t, 0L);
                return ok();
            case "userbind":
                User me = need(r);
                if (bound != null && bound == me.id) throw new ApiError(-805, "已绑定该用户");
                pushTokens.put(t, me.id);
                return ok();
            case "unbind":
                if (pushTokens.remove(t) == null) throw new ApiError(-806, "未绑定");
                return ok();
            default: throw new ApiError(-404, "未知接口");
        }
    }

    private Map<String, Object> version(ReplacementServer.Req r) {
        Map<String, Object> v = seed.version;
        boolean newer = r.longParam("version_code") < ((Number) v.get("code")).longValue();
        return ok("ver", v.get("name"), "url", newer ? MEDIA + "/apk/ye-" + v.get("name") + ".apk" : "", "message", newer ? v.get("message") : "");
    }

    private Map<String, Object> uploadToken(ReplacementServer.Req r, String kind) {
        User me = need(r);
        if (!List.of("video", "head", "tag").contains(kind)) throw new ApiError(-404, "未知接口");
        String key = kind + "/" + me.id + "/" + System.currentTimeMillis() + (kind.equals("video") ? ".mp4" : ".jpg");
        String token = "up" + hex();
        uploads.put(token, new Object[]{kind, key, me.id});
        return ok("key", key, "token", token);
    }

    /** The Qiniu-style form upload: stores the file, then creates the video / sets the avatar. */
    private Object upload(ReplacementServer.Req r) {
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) return new Status(400, m("error", "no file"));
        // Each upload token here is issued and stored by this server and removed on first use. A
        // Qiniu upload token is a signed policy that can be reused until its deadline.
        Object[] up = uploads.remove(String.valueOf(r.f.get("token")));
        if (up == null) return new Status(401, m("error", "invalid upload token"));
        String kind = (String) up[0], key = r.f.getOrDefault("key", (String) up[1]);
        User u = users.get((Long) up[2]);
        files.put(key, new Media(file, kind.equals("video") ? "video/mp4" : "image/jpeg"));
        String url = MEDIA + "/up/" + key;
        if (kind.equals("head")) {
            u.head = url;
            return m("key", key, "url", url, "headurl", url);
        }
        if (kind.equals("tag")) return m("key", key, "url", url);
        // Qiniu itself only stores the file and answers with the hash and key, unless the upload
        // policy names another return body. Here the upload also creates the video and answers
        // with its fields.
        Video v = new Video();
        v.id = ++seq;
        v.author = u.id;
        v.content = trim(r.f.get("x:content"));
        v.video = url;
        v.tag = channels.containsKey(r.longParam("x:tag_id")) ? r.longParam("x:tag_id") : 0;
        v.color = color(v.id);
        v.created = System.currentTimeMillis();
        try {
            v.lat = Double.valueOf(r.f.get("x:lat"));
            v.lon = Double.valueOf(r.f.get("x:lon"));
        } catch (RuntimeException e) {
            v.lat = v.lon = null;
        }
        videos.put(v.id, v);
        return m("key", key, "id", v.id, "thumbnail_url", thumb(v), "video_url", url,
                "share", share(v), "delay", Math.min(5000, 500 + file.length / 1024));
    }

    // ---------------------------------------------------------------- other peers

    /** The stat collector: counts the events of each batch (a JSON object with "events"). */
    private Object stat(ReplacementServer.Req r) {
        int n = r.body.length == 0 ? 0
                : JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("events").size();
        statEvents += n;
        System.out.println("[server] stat batch of " + n + " events (" + statEvents + " in all)");
        return ok("count", n, "total", statEvents);
    }

    /** User info of the SNS providers (QQ, Weibo, WeChat) for their accounts. */
    private Object snsInfo(ReplacementServer.Req r) {
        if (r.path.startsWith("/sns/oauth2/")) return wxOauth(r);
        String type = r.host.startsWith("graph.") ? "qq" : r.host.contains("weibo") ? "wb" : "wx";
        SnsAccount a = sns(type, String.valueOf(type.equals("wb") ? r.q.get("uid") : r.q.get("openid")));
        // Only the presence of an access_token is checked here. The real QQ, Weibo and WeChat
        // user-info APIs also check the token against the one they issued, and reject a wrong or
        // expired one.
        if (a == null || r.q.get("access_token") == null) {
            // The WeChat error here comes with HTTP status 400. WeChat's API itself reports
            // errcode and errmsg in a JSON body with HTTP status 200.
            return new Status(400, type.equals("qq") ? m("ret", 100016, "msg", "openid invalid")
                    : type.equals("wb") ? m("error_code", 21321, "error", "invalid uid") : m("errcode", 40003, "errmsg", "invalid openid"));
        }
        String head = a.user != 0 ? head(users.get(a.user)) : img(a.color, a.type + "-" + a.openid);
        boolean man = "m".equals(a.gender);
        if (type.equals("qq")) return m("ret", 0, "msg", "", "nickname", a.name, "figureurl_qq_2", head, "gender", man ? "男" : "女");
        if (type.equals("wb")) return m("id", a.openid, "name", a.name, "avatar_large", head, "gender", a.gender);
        // In this stub, any gender other than "m" becomes sex 2. WeChat's user info uses 0 for an
        // unknown sex.
        return m("openid", a.openid, "nickname", a.name, "headimgurl", head, "sex", man ? 1 : 2);
    }

    /** WeChat's OAuth: "authorize" is WeChat's client granting a code for its user's openid (a test plays the
     *  client); the app trades the code once for an access token. */
    private Object wxOauth(ReplacementServer.Req r) {
        // WeChat hands a login code to the client through its SDK callback or a redirecting web
        // page, not as a JSON answer like this.
        if (r.path.endsWith("/authorize")) {
            String code = hex();
            wxCodes.put(code, trim(r.q.get("openid")));
            return m("code", code);
        }
        // Only the code is read here. WeChat's access_token call also requires appid, secret and
        // grant_type, and its codes expire after a few minutes, while here a code stays valid
        // until it is used.
        String openid = wxCodes.remove(trim(r.q.get("code")));
        if (openid == null) return new Status(400, m("errcode", 40029, "errmsg", "invalid code"));
        return m("access_token", "wx" + hex(), "expires_in", 7200, "openid", openid);
    }

    /** The QiuBai open API: user info for a "qb" account. */
    private Object qb(ReplacementServer.Req r) {
        String[] s = r.path.split("/");
        SnsAccount a = sns("qb", s[s.length - 1]);
        if (a == null || r.param("access_token") == null) return m("err", -1, "err_msg", "invalid open_id");
        return m("err", 0, "open_id", a.openid, "login", a.name, "icon", img(a.color, "qb-" + a.openid), "gender", a.gender);
    }

    /** Feedback sync: takes a device's replies (JSON {device_id, replies:[{reply_id, content, ...}]}) and
     *  answers the conversation's developer replies; each new user reply gets an acknowledgement. */
    private Object feedback(ReplacementServer.Req r) {
        JsonObject in = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        String device = in.get("device_id").getAsString();
        List<Map<String, Object>> dev = feedback.computeIfAbsent(device, k -> new ArrayList<>());
        if (in.has("replies")) for (JsonElement e : in.getAsJsonArray("replies")) {
            JsonObject o = e.getAsJsonObject();
            String id = "dev-" + o.get("reply_id").getAsString();
            if (dev.stream().anyMatch(x -> id.equals(x.get("reply_id")))) continue;
            String text = o.has("content") ? o.get("content").getAsString() : "";
            System.out.println("[server] feedback from " + device + ": " + text);
            dev.add(m("reply_id", id, "type", "dev_reply", "content_type", "text_reply", "created_at", System.currentTimeMillis(),
                    "content", "已收到你的反馈" + (text.isEmpty() ? "" : "「" + text + "」") + "，我们会尽快处理。"));
        }
        return ok("replies", dev);
    }

    private Object media(String p) {
        if (p.startsWith("/up/")) return files.get(p.substring(4));
        String[] s = p.split("/");
        if (p.startsWith("/img/") && s.length == 4) return files.computeIfAbsent(p, k -> new Media(ReplacementServer.png(s[2]), "image/png"));
        if (p.startsWith("/video/")) {
            Video v = videos.get(Long.parseLong(s[2].replaceFirst("\\..*", "")));
            return v == null ? null : files.computeIfAbsent(p, k -> new Media(videoBytes(v.id), "video/mp4"));
        }
        if (p.startsWith("/apk/")) return files.computeIfAbsent(p, k -> new Media(apk(s[2]), "application/vnd.android.package-archive"));
        if (p.startsWith("/share/pic/")) {
            Video v = videos.get(Long.parseLong(s[3]));
            return v == null || v.deleted ? null : html(v.content, users.get(v.author).name + "：" + v.content);
        }
        if (p.startsWith("/share/tag/")) {
            Channel c = channels.get(Long.parseLong(s[3]));
            return c == null ? null : html(c.name, c.name + "：" + c.description);
        }
        return null;
    }

    /** Bytes of a seeded video: an MP4 'ftyp' box followed by data derived from its id. */
    private static byte[] videoBytes(long id) {
        byte[] b = new byte[256 * 1024];
        new Random(id).nextBytes(b);
        byte[] head = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        return b;
    }

    private static byte[] apk(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("assets/version.txt"));
            z.write(name.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Media html(String title, String text) {
        String t = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
        return new Media(t.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    // ---------------------------------------------------------------- JSON of the beans

    private Map<String, Object> json(User u, User me) {
        if (u == null) return null;
        return m("id", u.id, "name", u.name, "headurl", head(u), "gender", u.gender, "intro", u.intro, "birthday", u.birthday,
                "astrology", astro(u.birthday), "location", u.location, "is_follow", me != null && me.follows.contains(u.id),
                "pic_count", feed(null, v -> v.author == u.id).size(), "tag_count", userTags(u.id).size(),
                "follow_count", u.follows.size(), "followed_count", fans(u.id).size());
    }

    private Map<String, Object> art(Video v, User me) {
        Channel c = channels.get(v.tag);
        List<Comment> cs = commentsOf(v.id);
        return m("id", v.id, "author", json(users.get(v.author), me), "content", v.content, "created_at", v.created,
                "pic_url", thumb(v), "thumbnail_url", thumb(v), "video_url", v.video != null ? v.video : MEDIA + "/video/" + v.id + ".mp4",
                "view_count", v.views, "vote_count", v.likers.size(), "voted", me != null && v.likers.contains(me.id),
                "comment_count", cs.size(), "forward_count", v.forwards,
                "likers", list(new ArrayList<>(v.likers).subList(0, Math.min(8, v.likers.size())), id -> json(users.get(id), me)),
                "comments", list(cs.subList(0, Math.min(4, cs.size())), x -> json(x, me)),
                "extra", m("width", 480, "height", 480, "ratio", "1:1", "backcolor", v.color, "sound", 1, "internal", 0),
                "latitude", v.lat == null ? null : v.lat.toString(), "longitude", v.lon == null ? null : v.lon.toString(),
                "tag_id", c == null ? 0 : c.id, "tag_name", c == null ? "" : c.name, "velocity", velocity(v),
                "share", share(v));
    }

    private static Map<String, Object> share(Video v) {
        return m("url", MEDIA + "/share/pic/" + v.id, "caption", v.content);
    }

    private List<Object> arts(List<Video> l, User me) {
        return list(l, v -> art(v, me));
    }

    private Map<String, Object> json(Comment c, User me) {
        return m("id", c.id, "author", json(users.get(c.author), me), "content", c.content, "created_at", c.created,
                "pic_id", c.pic, "reply_to", c.reply_to > 0 ? json(users.get(c.reply_to), me) : null);
    }

    private Map<String, Object> json(Channel c, User me) {
        List<Video> vs = feed(me, v -> v.tag == c.id);
        return m("id", c.id, "name", c.name, "description", c.description, "pic_url", cover(c),
                "author", json(users.get(c.author), me), "count", vs.size(), "created_at", c.created,
                "relation", me != null && c.followers.contains(me.id) ? 1 : 0, "follow", c.followers.size(), "tag_type", c.tag_type,
                "share", m("url", MEDIA + "/share/tag/" + c.id, "caption", c.name), "pic_list", arts(vs.subList(0, Math.min(6, vs.size())), me));
    }

    private List<User> fans(long id) {
        return users.values().stream().filter(u -> u.follows.contains(id)).collect(Collectors.toList());
    }

    private String head(User u) {
        return u.head != null ? u.head : img(u.color, "u" + u.id);
    }

    private String thumb(Video v) {
        return img(v.color, "v" + v.id);
    }

    private static String cover(Channel c) {
        return c.pic != null ? c.pic : img(c.color, "t" + c.id);
    }

    private static String img(String color, String name) {
        return MEDIA + "/img/" + (color == null ? "bdbdbd" : color) + "/" + name + ".png";
    }

    /** The sign of a yyyy-MM-dd birthday. */
    static String astro(String b) {
        if (b == null || !b.matches("\\d{4}-\\d{2}-\\d{2}.*")) return "";
        int m = Integer.parseInt(b.substring(5, 7)), d = Integer.parseInt(b.substring(8, 10));
        int[] cut = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
        int i = d < cut[m - 1] ? m - 1 : m;
        return "摩羯水瓶双鱼白羊金牛双子巨蟹狮子处女天秤天蝎射手摩羯".substring(i * 2, i * 2 + 2) + "座";
    }

    private static String day(String s) {
        return s == null || s.length() < 10 ? s : s.substring(0, 10);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static <T> List<T> slice(List<T> l, int from) {
        return slice(l, from, PAGE);
    }

    private static <T> List<T> slice(List<T> l, int from, int count) {
        return l.subList(Math.min(from, l.size()), Math.min(from + count, l.size()));
    }

    /** Adds id to (or takes it from) a follower set; following twice or unfollowing a stranger is an error. */
    private static boolean follow(Set<Long> s, long id, boolean follow) {
        if (!(follow ? s.add(id) : s.remove(id))) throw follow ? new ApiError(-605, "已关注") : new ApiError(-606, "未关注");
        return follow;
    }

    /** The generated colour rrggbb of a new user, channel or video. */
    private static String color(long id) {
        return String.format("%06x", (id * 2654435761L) & 0xffffff);
    }

    private String hex() {
        return Long.toHexString(rnd.nextLong() | Long.MIN_VALUE);
    }

    private static <T> List<Object> list(List<T> l, Function<T, Object> f) {
        return l.stream().map(f).collect(Collectors.toList());
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = m(kv);
        m.put("err", 0);
        return m;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

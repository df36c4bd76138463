/*
 * SkillServer: the replacement of the app's PHP backend, for running and testing the app
 * (com.milevel.skill). It is not part of the app: a small HTTP server (com.sun.net.httpserver,
 * org.json) holding members, SMS codes, categories, skills, orders and reviews in memory, loaded
 * from seed.json beside it (data model: SkillData). Every reply is computed from that data.
 *
 * Use: new SkillServer().start(0) (0 = a free port), port(), origin(), stop(); smsCode(mobile) is
 * the latest SMS code sent to a mobile (the log line "SMS to <mobile>: <code>" stands in for SMS
 * delivery); reviewIdcard(mobile, accepted) plays the staff who check an identity card;
 * publishVersion(version, description) releases a new app version;
 * addAssess(seller, buyer, level, product, content) adds a review as if an order had been reviewed;
 * review(productid, buyerMobile, level, content) leaves a buyer's review of a skill, new to the seller.
 * By hand: java -cp <org.json jar>:<classes>:stubs/server com.milevel.server.SkillServer [port]
 *
 * It answers /index.php?m=..&c=..&a=.. (GET or POST; form-encoded UTF-8 or multipart/form-data;
 * the host is ignored) with {"type":"success"|"error","message":"..."} plus the keys the callers
 * read, serves uploaded and seed images under /uploads/<name> (URLs are built from the request's
 * Host header) and GET m=wap&c=apphelp as a small HTML page. Member calls need `mobile` and
 * `userpwd` (lowercase MD5 hex of the password, as LoginFragment sends it) and answer an error
 * when they do not match; the public calls (c=product home list, search, detail, a=categorys,
 * c=member&a=view, c=update, a=sendsms, register, forget, oauth) need no member.
 * Lists are 10 rows a page (`page`, from 1), as {"type":"success","list":[...]}.
 *
 * Reply contract of the endpoints whose screens are written from it (m=android; member
 * calls also send mobile + userpwd; every reply has type and message):
 *   c=product&a=detail    (ProductOrderActivity too) params id -> info {title, price, unit, ...}.
 *   c=order&a=add         (ProductOrderActivity) params productid, count (1..99), remark
 *                         -> id (the new order). Error for an unknown skill or one's own skill.
 *   c=order&a=buyer       (OrderFragment, bought tab) params page -> list of order rows
 *   c=order&a=seller      (OrderFragment, sold tab) params page -> list of order rows; marks the
 *                         member's sold orders seen (they stop counting in c=push ordercount).
 *       order row: id, productid, title, thumb (skill's first image url or ""), price (unit
 *       price), count, amount (price x count), remark, status (1 placed, 2 done, 3 cancelled),
 *       statustext, addtime, isnew (1 when the seller had not seen it yet), buyerid, buyernick,
 *       buyerthumb, buyermobile, sellerid, sellernick, sellerthumb, sellermobile.
 *   c=product&a=user_product_add (ProductAddActivity) multipart: title, price (up to 2
 *                         decimals), unit (default 次), start_time, end_time, categoryid (a child
 *                         category id), province, city, district, street, address, xnum (lat),
 *                         ynum (lng), content; every file part is a photo -> id.
 *                         (user_product_edit takes the same fields plus productid; empty ones
 *                         stay as they were, file parts, when sent, replace the photos.)
 *   c=member&a=book       (BookActivity) params book (the booking note; member detail `book`).
 *   c=member&a=loginpwd   (SecurityLoginPwdActivity) params newpwd (MD5 hex of the new password);
 *                         userpwd is the current one. The app then saves newpwd as its userpwd.
 *   c=member&a=paypwd     (SecurityPayPwdActivity) params paypwd (the new 6 digits, plain),
 *                         oldpaypwd (the old 6 digits, needed when member detail ispaypwd is 1).
 *   c=member&a=recharge   (MemberPaymentActivity, once paid) params amount (up to 2 decimals),
 *                         channel (alipay|wechat; not checked), payresult (the payment's answer:
 *                         refused unless paid, resultStatus={9000}) -> money (the new balance).
 *   c=member&a=thumb      (MemberThumbActivity) multipart: one image file part -> url (the new
 *                         thumb's URL, also member detail `thumb`).
 *   c=member&a=oauth      (WeChatLoginActivity, QQLoginActivity) params type (wechat|qq), openid
 *                         (the token), nick -> user {mobile, userpwd, nick, thumb, ...}: the
 *                         member bound to that sign-in, made on first use; save it as LoginFragment.
 */
package com.milevel.server;

import com.milevel.server.SkillData.Assess;
import com.milevel.server.SkillData.Category;
import com.milevel.server.SkillData.Member;
import com.milevel.server.SkillData.Order;
import com.milevel.server.SkillData.Product;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SkillServer {

    private static final int PAGE = 10;
    private static final BigDecimal DEPOSIT = new BigDecimal("300.00");
    private static final String MONEY = "\\d+(\\.\\d{1,2})?";
    private static final String MD5 = "[0-9a-fA-F]{32}";

    private final SkillData data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;

    private interface Handler { JSONObject handle(Req r) throws Exception; }

    /** A refusal: answered as {"type":"error","message":...}. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fail(String message) { super(message); }
    }

    private static final class Upload {
        final String filename; final byte[] bytes;
        Upload(String filename, byte[] bytes) { this.filename = filename; this.bytes = bytes; }
    }

    /** One request: its parameters (query and body), file parts and Host. */
    private static final class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Upload> files = new ArrayList<>();
        String host;

        String s(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v.trim(); }
        int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } }
        double d(String k) { try { return Double.parseDouble(s(k)); } catch (NumberFormatException e) { return 0; } }
        int page() { return Math.max(1, i("page", 1)); }
        String url(String name) { return name == null || name.isEmpty() ? "" : "http://" + host + "/uploads/" + name; }
    }

    public SkillServer() throws IOException {
        data = SkillData.load();
        route("android/product/", this::home);
        route("android/product/search", this::search);
        route("android/product/detail", this::detail);
        route("android/product/user_product_list", this::userProductList);
        route("android/product/user_product_add", this::userProductAdd);
        route("android/product/user_product_edit", this::userProductEdit);
        route("android/product/user_product_del", this::userProductDel);
        route("android//categorys", this::categorys);
        route("android//sendsms", this::sendsms);
        route("android//report", this::report);
        route("android/update/", r -> ok("").put("version", data.version)
                .put("appurl", r.url(data.apk)).put("description", data.description));
        route("android/push/", this::push);
        route("android/member/view", this::memberView);
        route("android/member/login", r -> ok("登录成功").put("user", user(auth(r), r)));
        route("android/member/detail", r -> ok("").put("user", user(auth(r), r)));
        route("android/member/register", this::register);
        route("android/member/forget", this::forget);
        route("android/member/sex", this::sex);
        route("android/member/birthday", this::birthday);
        route("android/member/nick", this::nick);
        route("android/member/sign", this::sign);
        route("android/member/thumb", this::thumb);
        route("android/member/book", r -> { auth(r).book = r.s("book"); return ok("保存成功"); });
        route("android/member/loginpwd", this::loginpwd);
        route("android/member/paypwd", this::paypwd);
        route("android/member/oauth", this::oauth);
        route("android/member/jpushid", r -> { auth(r).jpushid = r.s("jpushid"); return ok("保存成功"); });
        route("android/member/account_bind", this::accountBind);
        route("android/member/reflect", this::reflect);
        route("android/member/cash_send", this::cashSend);
        route("android/member/cash_refound", this::cashRefound);
        route("android/member/idcard", this::idcard);
        route("android/member/recharge", this::recharge);
        route("android/member/assess_seller", r -> assessList(r, true));
        route("android/member/assess_buyer", r -> assessList(r, false));
        route("android/order/add", this::orderAdd);
        route("android/order/buyer", r -> orderList(r, false));
        route("android/order/seller", r -> orderList(r, true));
    }

    private void route(String key, Handler h) { routes.put(key, h); }

    // ---- lifecycle and test access ----

    public synchronized SkillServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "skill-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        log("started on " + origin());
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public String origin() { return "http://127.0.0.1:" + port(); }

    public synchronized void stop() {
        if (http != null) { http.stop(0); pool.shutdownNow(); http = null; log("stopped"); }
    }

    /** The latest SMS code sent to a mobile, or null. */
    public synchronized String smsCode(String mobile) { return data.smsCodes.get(mobile); }

    /** Decides a submitted identity card: accepted makes idcard_status 99, else 2. */
    public synchronized void reviewIdcard(String mobile, boolean accepted) {
        Member m = data.byMobile(mobile);
        if (m != null) m.idcardStatus = accepted ? 99 : 2;
    }

    /** Publishes a new app version, as the makers do when they release one. */
    public synchronized void publishVersion(String version, String description) {
        data.version = version;
        data.description = description;
    }

    /** A buyer's review of a skill (level 1 good, 2 middle, 3 bad), not yet seen by its seller. */
    public synchronized void review(int productid, String buyerMobile, int level, String content) {
        Product p = data.products.get(productid);
        addAssess(data.members.get(p.memberid).mobile, buyerMobile, level, p.title, content).productid = p.id;
    }

    /** Adds a review (level 1 good, 2 middle, 3 bad) that a buyer wrote of a seller's skill. */
    public synchronized Assess addAssess(String seller, String buyer, int level, String product, String content) {
        Assess a = new Assess();
        a.id = data.nextId++;
        a.sellerid = data.byMobile(seller).id;
        a.buyerid = data.byMobile(buyer).id;
        a.level = level;
        a.product = product;
        a.content = content;
        a.addtime = SkillData.now();
        data.assess.add(a);
        return a;
    }

    public static void main(String[] args) throws IOException {
        new SkillServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    private static void log(String line) { System.out.println("[skill-server] " + line); }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            if (path.startsWith("/uploads/")) {
                byte[] b = image(path.substring("/uploads/".length()));
                log(line + " -> " + (b == null ? 404 : 200));
                send(ex, b == null ? 404 : 200, contentType(path), b == null ? "not found".getBytes() : b);
                return;
            }
            Req r = new Req();
            r.host = ex.getRequestHeaders().getFirst("Host");
            if (r.host == null) r.host = "127.0.0.1:" + port();
            form(ex.getRequestURI().getRawQuery(), r.p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(body, type, r);
            else form(new String(body, StandardCharsets.UTF_8), r.p);
            String key = r.s("m") + "/" + r.s("c") + "/" + r.s("a");
            if (key.equals("wap/apphelp/")) {
                log(line + " -> help page");
                send(ex, 200, "text/html; charset=utf-8", help().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply;
            synchronized (this) {
                Handler h = (path.equals("/index.php") || path.equals("/")) ? routes.get(key) : null;
                try {
                    reply = h == null ? err("接口不存在") : h.handle(r);
                } catch (Fail f) {
                    reply = err(f.getMessage());
                }
            }
            log(line + (r.s("mobile").isEmpty() ? "" : " [" + r.s("mobile") + "]") + " -> "
                    + reply.optString("type") + " " + reply.optString("message"));
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log(line + " -> 500 " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String type, Req r) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
            start += 2;  // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = Math.max(headEnd + 4, next - 2);  // CRLF before the next delimiter
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, end);
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) {
                if (value.length > 0) r.files.add(new Upload(filename, value));
            } else if (name != null) {
                r.p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String name) {
        for (String piece : head.split("[;\r\n]")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) return piece.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private synchronized byte[] image(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name);
        return name.matches("[A-Za-z0-9_.-]+") && !name.contains("..") ? SkillData.resource("uploads/" + name) : null;
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg"
                : p.endsWith(".gif") ? "image/gif" : p.endsWith(".webp") ? "image/webp" : "application/octet-stream";
    }

    /** Keeps an uploaded file in memory and answers its name under /uploads/. */
    private String store(Upload u) {
        String ext = ".jpg";
        int dot = u.filename.lastIndexOf('.');
        if (dot >= 0 && u.filename.substring(dot + 1).toLowerCase().matches("[a-z0-9]{1,5}")) ext = u.filename.substring(dot).toLowerCase();
        String name = "u" + (data.nextId++) + ext;
        uploads.put(name, u.bytes);
        return name;
    }

    private static String help() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>帮助中心</title></head><body>"
                + "<h3>帮助中心</h3><p>附近：按距离查看身边的技能，可按分类、年龄、性别、在线时间和距离筛选。</p>"
                + "<p>发布：设置昵称和头像后即可发布技能。</p><p>订单：在“我的订单”查看买到的和卖出的技能。</p>"
                + "<p>保证金：实名认证后可交纳 300 元保证金，可随时申请退回到余额。</p></body></html>";
    }

    // ---- reply helpers ----

    private static JSONObject ok(String message) throws org.json.JSONException {
        return new JSONObject().put("type", "success").put("message", message);
    }

    private static JSONObject err(String message) {
        try { return new JSONObject().put("type", "error").put("message", message); }
        catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject list(List<JSONObject> rows, int page) throws org.json.JSONException {
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * PAGE; i < rows.size() && i < page * PAGE; i++) a.put(rows.get(i));
        return ok("").put("list", a).put("page", page).put("total", rows.size());
    }

    private Member auth(Req r) {
        String mobile = r.s("mobile");
        if (mobile.isEmpty()) throw new Fail("请先登录");
        Member m = data.byMobile(mobile);
        if (m == null || !m.userpwd.equalsIgnoreCase(r.s("userpwd"))) throw new Fail("手机号或密码错误");
        m.active = System.currentTimeMillis();
        return m;
    }

    /** Public calls: a member who sent right credentials counts as active. */
    private void touch(Req r) {
        Member m = data.byMobile(r.s("mobile"));
        if (m != null && m.userpwd.equalsIgnoreCase(r.s("userpwd"))) m.active = System.currentTimeMillis();
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static BigDecimal amount(String s, String error) {
        if (!s.matches(MONEY) || new BigDecimal(s).signum() <= 0) throw new Fail(error);
        return new BigDecimal(s).setScale(2);
    }

    private static String time(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(SkillData.TIME);
    }

    /** The member's own detail (member/login, member/detail). */
    private JSONObject user(Member m, Req r) throws org.json.JSONException {
        int invited = 0;
        for (Member o : data.members.values()) if (o.inviter == m.id) invited++;
        return new JSONObject().put("id", m.id).put("mobile", m.mobile).put("nick", m.nick)
                .put("thumb", r.url(m.thumb)).put("sex", m.sex)
                .put("birthday", m.birthday == null ? "" : m.birthday.toString()).put("age", m.age())
                .put("sign", m.sign).put("signature", m.sign).put("money", m.money.toPlainString())
                .put("idcard_status", m.idcardStatus).put("cash_amount", m.cash ? 1 : 0).put("cash_money", m.cash ? 1 : 0)
                .put("cash_refound", m.cashRefound ? 1 : 0).put("ispaypwd", m.paypwd.isEmpty() ? 0 : 1)
                .put("ismodifynick", m.nick.equals(m.mobile) ? 0 : 1)
                .put("extend_status", m.extendStatus).put("extend_num", m.extendNum).put("extend_usercount", invited)
                .put("account_username", m.accountUsername).put("account_alipay", m.accountAlipay)
                .put("account_wechat", m.accountWechat).put("book", m.book).put("jpushid", m.jpushid)
                .put("addtime", m.addtime).put("onlinetime", time(m.active));
    }

    /** What anyone may see of a member: the member page and the seller part of a skill. */
    private JSONObject profile(Member m, Req r) throws org.json.JSONException {
        return new JSONObject().put("id", m.id).put("mobile", m.mobile).put("nick", m.nick).put("thumb", r.url(m.thumb))
                .put("sex", m.sex).put("birthday", m.age()).put("age", m.age()).put("idcard_status", m.idcardStatus)
                .put("cash_amount", m.cash ? 1 : 0).put("cash_money", m.cash ? 1 : 0)
                .put("signature", m.sign).put("sign", m.sign);
    }

    /** A skill as a list row (home, search, member page, my skills); range in metres from lat/lng. */
    private JSONObject row(Product p, Req r, double lat, double lng) throws org.json.JSONException {
        Member m = data.members.get(p.memberid);
        Category c = data.categories.get(p.nodeid);
        return new JSONObject().put("id", p.id).put("memberid", p.memberid).put("nodeid", p.nodeid)
                .put("nodename", c == null ? "" : c.title).put("title", p.title).put("price", p.price).put("unit", p.unit)
                .put("content", p.content).put("start_time", p.startTime).put("end_time", p.endTime)
                .put("province", p.province).put("city", p.city).put("district", p.district).put("street", p.street)
                .put("address", p.address).put("xnum", p.xnum).put("ynum", p.ynum)
                .put("thumb", p.images.isEmpty() ? "" : r.url(p.images.get(0)))
                .put("tradecount", p.trade).put("assessrate", data.assessRate(p.id))
                .put("range", lat == 0 && lng == 0 ? 0 : Math.round(SkillData.distance(lat, lng, p.xnum, p.ynum)))
                .put("addtime", p.addtime)
                .put("userthumb", r.url(m.thumb)).put("nick", m.nick).put("mobile", m.mobile).put("sex", m.sex)
                .put("birthday", m.age()).put("age", m.age()).put("idcard_status", m.idcardStatus)
                .put("cash_money", m.cash ? 1 : 0).put("cash_amount", m.cash ? 1 : 0);
    }

    private List<JSONObject> rows(List<Product> ps, Req r) throws org.json.JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Product p : ps) out.add(row(p, r, r.d("xnum"), r.d("ynum")));
        return out;
    }

    private Comparator<Product> nearest(Req r) {
        double lat = r.d("xnum"), lng = r.d("ynum");
        return Comparator.comparingDouble(p -> SkillData.distance(lat, lng, p.xnum, p.ynum));
    }

    // ---- public endpoints ----

    /** c=product: every skill, nearest to xnum/ynum first. */
    private JSONObject home(Req r) throws Exception {
        touch(r);
        List<Product> ps = new ArrayList<>(data.products.values());
        ps.sort(nearest(r));
        return list(rows(ps, r), r.page());
    }

    /** c=product&a=search: nodeid, keyword, sex, age, range, online filters; sort range|sell|rate. */
    private JSONObject search(Req r) throws Exception {
        touch(r);
        int nodeid = r.i("nodeid", 0), sex = r.i("sex", 0), age = r.i("age", 0), range = r.i("range", 0), online = r.i("online", 0);
        String keyword = r.s("keyword").toLowerCase();
        double lat = r.d("xnum"), lng = r.d("ynum");
        long now = System.currentTimeMillis();
        List<Product> ps = new ArrayList<>();
        for (Product p : data.products.values()) {
            Member m = data.members.get(p.memberid);
            int a = m.age();
            if (nodeid > 0 && !data.inCategory(p, nodeid)) continue;
            if (!keyword.isEmpty() && !p.title.toLowerCase().contains(keyword) && !p.content.toLowerCase().contains(keyword)) continue;
            if (sex == 1 && !m.sex.equals("男") || sex == 2 && !m.sex.equals("女")) continue;
            if (age == 1 && (a < 18 || a > 25) || age == 2 && (a < 26 || a > 35)
                    || age == 3 && (a < 36 || a > 45) || age == 4 && a <= 45) continue;
            if (range >= 1 && range <= 3 && SkillData.distance(lat, lng, p.xnum, p.ynum) > new int[]{1000, 3000, 5000}[range - 1]) continue;
            if (online >= 1 && online <= 3 && now - m.active > new long[]{15, 60, 24 * 60}[online - 1] * 60_000L) continue;
            ps.add(p);
        }
        Comparator<Product> near = nearest(r);
        String sort = r.s("sort");
        if (sort.equals("sell")) ps.sort(Comparator.<Product>comparingInt(p -> -p.trade).thenComparing(near));
        else if (sort.equals("rate")) ps.sort(Comparator.<Product>comparingInt(p -> -data.assessRate(p.id)).thenComparing(near));
        else ps.sort(near);
        return list(rows(ps, r), r.page());
    }

    /** c=product&a=detail: the skill (info, node, images), its seller and its reviews. */
    private JSONObject detail(Req r) throws Exception {
        touch(r);
        Product p = data.products.get(r.i("id", 0));
        if (p == null) throw new Fail("技能不存在");
        Member m = data.members.get(p.memberid);
        Category c = data.categories.get(p.nodeid);
        JSONObject info = row(p, r, r.d("xnum"), r.d("ynum"));
        JSONArray images = new JSONArray();
        for (String name : p.images) images.put(new JSONObject().put("fileurl", r.url(name)));
        JSONArray assess = new JSONArray();
        for (int i = data.assess.size() - 1; i >= 0; i--) {
            Assess a = data.assess.get(i);
            if (a.productid != p.id) continue;
            Member b = data.members.get(a.buyerid);
            assess.put(new JSONObject().put("id", a.id).put("buyerid", a.buyerid).put("buyernick", b.nick)
                    .put("buyerthumb", r.url(b.thumb)).put("buyer_type", a.level).put("buyer_content", a.content)
                    .put("buyer_assesstime", a.addtime));
        }
        JSONObject reply = ok("").put("info", info)
                .put("node", new JSONObject().put("id", p.nodeid).put("title", c == null ? "" : c.title).put("parentid", c == null ? 0 : c.parent))
                .put("images", images).put("paycount", p.trade).put("assessrate", data.assessRate(p.id))
                .put("memberid", m.id).put("userthumb", r.url(m.thumb)).put("assesslist", assess);
        JSONObject seller = profile(m, r);
        for (String k : new String[]{"mobile", "nick", "sex", "age", "idcard_status", "cash_money", "cash_amount", "signature"}) reply.put(k, seller.get(k));
        return reply;
    }

    /** a=categorys: top categories with their children (childlist). */
    private JSONObject categorys(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (Category t : data.tops) {
            JSONArray ch = new JSONArray();
            for (Category c : t.children) ch.put(new JSONObject().put("id", c.id).put("title", c.title).put("parentid", t.id).put("icon", r.url(t.icon)));
            list.put(new JSONObject().put("id", t.id).put("title", t.title).put("icon", r.url(t.icon)).put("childlist", ch));
        }
        return ok("").put("list", list);
    }

    /** c=member&a=view: a member's page (memberid): user and their skills. */
    private JSONObject memberView(Req r) throws Exception {
        Member m = data.members.get(r.i("memberid", 0));
        if (m == null) throw new Fail("会员不存在");
        List<Product> ps = new ArrayList<>();
        for (Product p : data.products.values()) if (p.memberid == m.id) ps.add(0, p);
        JSONArray a = new JSONArray();
        for (JSONObject o : rows(ps, r)) a.put(o);
        return ok("").put("user", profile(m, r)).put("productlist", a);
    }

    /** a=sendsms: a 6-digit code for mobile; smstype register (new mobile) or forget (known). */
    private JSONObject sendsms(Req r) throws Exception {
        String mobile = r.s("mobile"), type = r.s("smstype");
        if (!mobile.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        if (type.equals("register") && data.byMobile(mobile) != null) throw new Fail("该手机号已注册");
        if (type.equals("forget") && data.byMobile(mobile) == null) throw new Fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1_000_000));
        data.smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return ok("验证码已发送");
    }

    private void checkCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(data.smsCodes.get(mobile))) throw new Fail("手机验证码不正确");
        data.smsCodes.remove(mobile);
    }

    // ---- member endpoints ----

    private JSONObject push(Req r) throws Exception {
        Member m = auth(r);
        int orders = 0, reviews = 0;
        for (Order o : data.orders) if (o.sellerid == m.id && !o.seen) orders++;
        for (Assess a : data.assess) if (a.sellerid == m.id && !a.seen) reviews++;
        return ok("").put("ordercount", String.valueOf(orders)).put("membercount", String.valueOf(reviews));
    }

    private JSONObject report(Req r) throws Exception {
        Member m = auth(r);
        Product p = data.products.get(r.i("product_id", 0));
        if (p == null) throw new Fail("技能不存在");
        String why = r.s("select_report");
        if (why.isEmpty()) throw new Fail("请选择举报类型");
        data.reports.add(m.id + " " + p.id + " " + why + " " + SkillData.now());
        return ok("举报成功，我们会尽快处理");
    }

    private JSONObject register(Req r) throws Exception {
        String mobile = r.s("mobile"), pwd = r.s("userpwd"), usercode = r.s("usercode");
        if (!mobile.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
        if (data.byMobile(mobile) != null) throw new Fail("该手机号已注册");
        if (!pwd.matches(MD5)) throw new Fail("密码不能为空");
        Member inviter = null;
        if (!usercode.isEmpty()) {
            for (Member o : data.members.values()) if (o.extendNum.equals(usercode)) inviter = o;
            if (inviter == null) throw new Fail("推广码不存在");
        }
        checkCode(mobile, r.s("mobilecode"));
        Member m = new Member();
        m.id = data.nextId++;
        m.mobile = mobile;
        m.userpwd = pwd.toLowerCase();
        m.nick = mobile;
        m.extendNum = String.format("88%04d", m.id);
        m.inviter = inviter == null ? 0 : inviter.id;
        m.active = System.currentTimeMillis();
        m.addtime = SkillData.now();
        data.members.put(m.id, m);
        return ok("注册成功").put("user", user(m, r));
    }

    private JSONObject forget(Req r) throws Exception {
        String mobile = r.s("mobile"), pwd = r.s("userpwd");
        Member m = data.byMobile(mobile);
        if (m == null) throw new Fail("该手机号未注册");
        if (!pwd.matches(MD5)) throw new Fail("密码不能为空");
        checkCode(mobile, r.s("mobilecode"));
        m.userpwd = pwd.toLowerCase();
        return ok("密码已重置，请重新登录");
    }

    private JSONObject sex(Req r) throws Exception {
        Member m = auth(r);
        String sex = r.s("sex");
        if (!sex.equals("男") && !sex.equals("女")) throw new Fail("请选择性别");
        m.sex = sex;
        return ok("修改成功");
    }

    private JSONObject birthday(Req r) throws Exception {
        Member m = auth(r);
        LocalDate day;
        try {
            day = LocalDate.parse(r.s("birthday"), DateTimeFormatter.ofPattern("yyyy-M-d"));
        } catch (RuntimeException e) {
            throw new Fail("生日格式不正确");
        }
        if (day.isAfter(LocalDate.now())) throw new Fail("生日不能晚于今天");
        m.birthday = day;
        return ok("修改成功");
    }

    private JSONObject nick(Req r) throws Exception {
        Member m = auth(r);
        String nick = r.s("nick");
        if (nick.isEmpty()) throw new Fail("请输入昵称");
        if (nick.length() > 20) throw new Fail("昵称不能超过20个字");
        m.nick = nick;
        return ok("修改成功");
    }

    private JSONObject sign(Req r) throws Exception {
        Member m = auth(r);
        String sign = r.s("sign");
        if (sign.length() > 100) throw new Fail("签名不能超过100个字");
        m.sign = sign;
        return ok("修改成功");
    }

    private JSONObject thumb(Req r) throws Exception {
        Member m = auth(r);
        if (r.files.isEmpty()) throw new Fail("请选择头像图片");
        m.thumb = store(r.files.get(0));
        return ok("头像已保存").put("url", r.url(m.thumb));
    }

    private JSONObject loginpwd(Req r) throws Exception {
        Member m = auth(r);
        String pwd = r.s("newpwd");
        if (!pwd.matches(MD5)) throw new Fail("请输入新密码");
        m.userpwd = pwd.toLowerCase();
        return ok("登录密码已修改");
    }

    private JSONObject paypwd(Req r) throws Exception {
        Member m = auth(r);
        String pwd = r.s("paypwd");
        if (!m.paypwd.isEmpty() && !m.paypwd.equals(md5(r.s("oldpaypwd")))) throw new Fail("原支付密码不正确");
        if (!pwd.matches("\\d{6}")) throw new Fail("支付密码为6位数字");
        m.paypwd = md5(pwd);
        return ok("支付密码已设置");
    }

    private JSONObject oauth(Req r) throws Exception {
        String type = r.s("type"), openid = r.s("openid");
        if (!type.equals("wechat") && !type.equals("qq")) throw new Fail("不支持的登录方式");
        if (openid.isEmpty()) throw new Fail("授权失败");
        String key = type + ":" + openid;
        Member m = null;
        for (Member o : data.members.values()) if (o.oauth.equals(key)) m = o;
        if (m == null) {
            m = new Member();
            m.id = data.nextId++;
            m.mobile = String.format("19%09d", m.id);
            m.userpwd = md5(UUID.randomUUID().toString());
            m.nick = r.s("nick").isEmpty() ? m.mobile : r.s("nick");
            m.extendNum = String.format("88%04d", m.id);
            m.oauth = key;
            m.addtime = SkillData.now();
            data.members.put(m.id, m);
        }
        m.active = System.currentTimeMillis();
        return ok("登录成功").put("user", user(m, r).put("userpwd", m.userpwd));
    }

    private JSONObject accountBind(Req r) throws Exception {
        Member m = auth(r);
        String name = r.s("account_username"), alipay = r.s("account_alipay"), wechat = r.s("account_wechat");
        if (name.isEmpty()) throw new Fail("请输入提现姓名");
        if (alipay.isEmpty() && wechat.isEmpty()) throw new Fail("请输入提现账号");
        m.accountUsername = name;
        m.accountAlipay = alipay;
        m.accountWechat = wechat;
        return ok("绑定成功");
    }

    /** c=member&a=reflect: withdraw account_money to account_name (alipay|wechat); 2% fee on top. */
    private JSONObject reflect(Req r) throws Exception {
        Member m = auth(r);
        String to = r.s("account_name");
        String account = to.equals("alipay") ? m.accountAlipay : to.equals("wechat") ? m.accountWechat : null;
        if (account == null) throw new Fail("请选择提现方式");
        if (account.isEmpty()) throw new Fail("请先绑定提现账户");
        BigDecimal amount = amount(r.s("account_money"), "请输入正确的提现金额");
        BigDecimal taken = amount.divide(new BigDecimal("0.98"), 2, RoundingMode.HALF_UP);
        if (taken.compareTo(m.money) > 0) {
            if (taken.subtract(m.money).compareTo(new BigDecimal("0.01")) > 0) throw new Fail("余额不足");
            taken = m.money;  // "withdraw all" rounds the 98% share up by a cent at most
        }
        m.money = m.money.subtract(taken);
        data.withdrawals.add(m.id + " " + to + " " + account + " " + amount + " " + SkillData.now());
        return ok("提现申请已提交，" + amount.toPlainString() + "元将在1-3个工作日内到账");
    }

    private JSONObject cashSend(Req r) throws Exception {
        Member m = auth(r);
        if (m.idcardStatus != 99) throw new Fail("身份认证之后才能交纳保证金");
        if (m.cash) throw new Fail("已交纳保证金");
        if (m.money.compareTo(DEPOSIT) < 0) throw new Fail("余额不足，请先充值");
        m.money = m.money.subtract(DEPOSIT);
        m.cash = true;
        m.cashRefound = false;
        return ok("保证金交纳成功");
    }

    private JSONObject cashRefound(Req r) throws Exception {
        Member m = auth(r);
        if (!m.cash) throw new Fail("没有可退的保证金");
        m.cash = false;
        m.cashRefound = true;
        m.money = m.money.add(DEPOSIT);
        return ok("保证金已退回余额");
    }

    private JSONObject idcard(Req r) throws Exception {
        Member m = auth(r);
        if (m.idcardStatus == 99) throw new Fail("已通过实名认证");
        if (m.idcardStatus == 1) throw new Fail("资料审核中，请耐心等待");
        if (r.files.isEmpty()) throw new Fail("请上传身份证照片");
        m.idcardFiles.clear();
        for (Upload u : r.files) m.idcardFiles.add(store(u));
        m.idcardStatus = 1;
        return ok("提交成功，请等待审核");
    }

    private JSONObject recharge(Req r) throws Exception {
        Member m = auth(r);
        if (!r.s("payresult").contains("resultStatus={9000}")) throw new Fail("支付未完成");
        m.money = m.money.add(amount(r.s("amount"), "请输入正确的充值金额"));
        return ok("充值成功").put("money", m.money.toPlainString());
    }

    /** Reviews of my skills (seller: marks them seen) or the ones I wrote (buyer). */
    private JSONObject assessList(Req r, boolean seller) throws Exception {
        Member m = auth(r);
        int[] counts = new int[4];
        List<JSONObject> rows = new ArrayList<>();
        for (int i = data.assess.size() - 1; i >= 0; i--) {
            Assess a = data.assess.get(i);
            if ((seller ? a.sellerid : a.buyerid) != m.id) continue;
            Member other = data.members.get(seller ? a.buyerid : a.sellerid);
            counts[a.level]++;
            rows.add(new JSONObject().put("id", a.id).put("productid", a.productid).put("product", a.product)
                    .put("userid", other.id).put("usernick", other.nick).put("userthumb", r.url(other.thumb))
                    .put("assesstype", a.level).put("content", a.content).put("assesstime", a.addtime)
                    .put("isnew", seller && !a.seen ? 1 : 0));
            if (seller) a.seen = true;
        }
        return list(rows, r.page()).put("goodcount", String.valueOf(counts[1]))
                .put("middlecount", String.valueOf(counts[2])).put("badcount", String.valueOf(counts[3]));
    }

    // ---- my skills ----

    private JSONObject userProductList(Req r) throws Exception {
        Member m = auth(r);
        List<Product> ps = new ArrayList<>();
        for (Product p : data.products.values()) if (p.memberid == m.id) ps.add(0, p);
        return list(rows(ps, r), r.page()).put("ismodifynick", m.nick.equals(m.mobile) ? 0 : 1).put("thumb", r.url(m.thumb));
    }

    /** Sets the fields given (all of them when adding); photos replace the images when sent. */
    private void fill(Product p, Req r, boolean adding) {
        String title = r.s("title"), price = r.s("price"), content = r.s("content");
        if (adding || !title.isEmpty()) { if (title.isEmpty()) throw new Fail("请输入技能描述标题"); p.title = title; }
        if (adding || !price.isEmpty()) p.price = amount(price, "请输入技能服务价格").toPlainString();
        int node = r.i("categoryid", 0);
        if (adding || node > 0) {
            Category c = data.categories.get(node);
            if (c == null || c.parent == 0) throw new Fail("请选择技能分类");
            p.nodeid = node;
        }
        if (adding || !content.isEmpty()) { if (content.isEmpty()) throw new Fail("请输入技能服务详情"); p.content = content; }
        if (!r.s("unit").isEmpty() || adding) p.unit = r.s("unit").isEmpty() ? "次" : r.s("unit");
        if (!r.s("start_time").isEmpty() || adding) p.startTime = r.s("start_time").isEmpty() ? "9:00" : r.s("start_time");
        if (!r.s("end_time").isEmpty() || adding) p.endTime = r.s("end_time").isEmpty() ? "18:00" : r.s("end_time");
        if (r.d("xnum") != 0 && r.d("ynum") != 0) {
            p.xnum = r.d("xnum");
            p.ynum = r.d("ynum");
            p.province = r.s("province");
            p.city = r.s("city");
            p.district = r.s("district");
            p.street = r.s("street");
            p.address = r.s("address");
        } else if (adding) {
            throw new Fail("请选择服务地点");
        }
        if (!r.files.isEmpty()) {
            p.images.clear();
            for (Upload u : r.files) p.images.add(store(u));
        }
    }

    private JSONObject userProductAdd(Req r) throws Exception {
        Member m = auth(r);
        Product p = new Product();
        fill(p, r, true);
        p.id = data.nextId++;
        p.memberid = m.id;
        p.addtime = SkillData.now();
        data.products.put(p.id, p);
        return ok("发布成功").put("id", p.id);
    }

    private Product mine(Member m, Req r) {
        Product p = data.products.get(r.i("productid", 0));
        if (p == null || p.memberid != m.id) throw new Fail("技能不存在");
        return p;
    }

    private JSONObject userProductEdit(Req r) throws Exception {
        Product p = mine(auth(r), r);
        Product copy = new Product();  // checked on a copy, so a refused edit changes nothing
        copy.images = new ArrayList<>(p.images);
        copy.title = p.title; copy.price = p.price; copy.nodeid = p.nodeid; copy.content = p.content; copy.unit = p.unit;
        copy.startTime = p.startTime; copy.endTime = p.endTime; copy.xnum = p.xnum; copy.ynum = p.ynum;
        copy.province = p.province; copy.city = p.city; copy.district = p.district; copy.street = p.street; copy.address = p.address;
        fill(copy, r, false);
        p.images = copy.images;
        p.title = copy.title; p.price = copy.price; p.nodeid = copy.nodeid; p.content = copy.content; p.unit = copy.unit;
        p.startTime = copy.startTime; p.endTime = copy.endTime; p.xnum = copy.xnum; p.ynum = copy.ynum;
        p.province = copy.province; p.city = copy.city; p.district = copy.district; p.street = copy.street; p.address = copy.address;
        return ok("修改成功");
    }

    private JSONObject userProductDel(Req r) throws Exception {
        Product p = mine(auth(r), r);
        data.products.remove(p.id);
        return ok("删除成功");
    }

    // ---- orders ----

    private JSONObject orderAdd(Req r) throws Exception {
        Member m = auth(r);
        Product p = data.products.get(r.i("productid", 0));
        if (p == null) throw new Fail("技能不存在");
        if (p.memberid == m.id) throw new Fail("不能预约自己的技能");
        int count = r.i("count", 0);
        if (count < 1 || count > 99) throw new Fail("请选择预约数量");
        Order o = new Order();
        o.id = data.nextId++;
        o.productid = p.id;
        o.title = p.title;
        o.buyerid = m.id;
        o.sellerid = p.memberid;
        o.count = count;
        o.price = p.price;
        o.remark = r.s("remark");
        o.status = 1;
        o.addtime = SkillData.now();
        data.orders.add(o);
        p.trade++;
        return ok("下单成功").put("id", o.id);
    }

    private JSONObject orderList(Req r, boolean seller) throws Exception {
        Member m = auth(r);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = data.orders.size() - 1; i >= 0; i--) {
            Order o = data.orders.get(i);
            if ((seller ? o.sellerid : o.buyerid) != m.id) continue;
            Member b = data.members.get(o.buyerid), s = data.members.get(o.sellerid);
            Product p = data.products.get(o.productid);
            rows.add(new JSONObject().put("id", o.id).put("productid", o.productid).put("title", o.title)
                    .put("thumb", p == null || p.images.isEmpty() ? "" : r.url(p.images.get(0)))
                    .put("price", o.price).put("count", o.count)
                    .put("amount", new BigDecimal(o.price).multiply(BigDecimal.valueOf(o.count)).setScale(2).toPlainString())
                    .put("remark", o.remark).put("status", o.status)
                    .put("statustext", o.status == 1 ? "已下单" : o.status == 2 ? "已完成" : "已取消")
                    .put("addtime", o.addtime).put("isnew", seller && !o.seen ? 1 : 0)
                    .put("buyerid", b.id).put("buyernick", b.nick).put("buyerthumb", r.url(b.thumb)).put("buyermobile", b.mobile)
                    .put("sellerid", s.id).put("sellernick", s.nick).put("sellerthumb", r.url(s.thumb)).put("sellermobile", s.mobile));
            if (seller) o.seen = true;
        }
        return list(rows, r.page());
    }
}

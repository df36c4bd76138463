/*
 * Data of the backend replacement (see SkillServer): the in-memory records of members, categories,
 * skills (products), orders and reviews, loaded from seed.json, plus the small rules the endpoints
 * share (age from a birthday, distance between two positions, good-review rate).
 */
package com.milevel.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkillData {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Member {
        int id;
        String mobile, userpwd, nick, thumb = "", sex = "", sign = "", paypwd = "", book = "";
        LocalDate birthday; // null: unknown
        BigDecimal money = new BigDecimal("0.00");
        int idcardStatus;            // 0 none, 1 submitted, 2 refused, 99 verified
        List<String> idcardFiles = new ArrayList<>();
        boolean cash, cashRefound;   // 300 deposit paid / refunded
        String extendNum = "";
        int extendStatus, inviter;   // inviter: member id whose extend code was given at registration
        String accountUsername = "", accountAlipay = "", accountWechat = "";
        String jpushid = "", oauth = "";   // oauth: "type:openid" of a third-party sign-in
        long active;                 // last active, epoch ms
        String addtime;

        int age() {
            return birthday == null ? 0 : Math.max(0, Period.between(birthday, LocalDate.now()).getYears());
        }
    }

    static final class Category {
        int id, parent;
        String title, icon = "";
        List<Category> children = new ArrayList<>();
    }

    static final class Product {
        int id, memberid, nodeid, trade;
        String title, price, unit, content, startTime, endTime, province, city, district, street, address, addtime;
        double xnum, ynum;   // latitude, longitude
        List<String> images = new ArrayList<>();  // upload names, served under /uploads/
    }

    static final class Order {
        int id, productid, buyerid, sellerid, count, status; // status 1 placed, 2 done, 3 cancelled
        String title, price, remark, addtime;
        boolean seen;  // seen by the seller in the sold tab
    }

    static final class Assess {
        int id, productid, buyerid, sellerid, level; // level 1 good, 2 middle, 3 bad
        String product, content, addtime;
        boolean seen;  // seen by the seller in MyAssess
    }

    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>(); // every category by id
    final List<Category> tops = new ArrayList<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Assess> assess = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    final List<String> withdrawals = new ArrayList<>();
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    String version, apk, description;
    int nextId = 1000;

    static SkillData load() throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed.json", e);
        }
        SkillData d = new SkillData();
        JSONObject v = seed.optJSONObject("version");
        d.version = v.optString("version");
        d.apk = v.optString("apk");
        d.description = v.optString("description");
        JSONArray a = seed.optJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Category top = category(o, 0);
            d.tops.add(top);
            d.categories.put(top.id, top);
            JSONArray ch = o.optJSONArray("children");
            for (int j = 0; ch != null && j < ch.length(); j++) {
                Category c = category(ch.optJSONObject(j), top.id);
                top.children.add(c);
                d.categories.put(c.id, c);
            }
        }
        long now = System.currentTimeMillis();
        a = seed.optJSONArray("members");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Member m = new Member();
            m.id = o.optInt("id");
            m.mobile = o.optString("mobile");
            m.userpwd = o.optString("userpwd");
            m.nick = o.optString("nick", m.mobile);
            m.thumb = o.optString("thumb");
            m.sex = o.optString("sex");
            int age = o.optInt("age");   // the seed gives ages, so they do not drift over the years
            m.birthday = age > 0 ? LocalDate.now().minusYears(age).minusDays(100) : null;
            m.sign = o.optString("sign");
            m.money = new BigDecimal(o.optString("money", "0")).setScale(2);
            m.idcardStatus = o.optInt("idcard_status");
            m.cash = o.optInt("cash") == 1;
            m.paypwd = o.optString("paypwd");
            m.extendNum = o.optString("extend_num");
            m.extendStatus = o.optInt("extend_status");
            m.inviter = o.optInt("inviter");
            m.book = o.optString("book");
            m.accountUsername = o.optString("account_username");
            m.accountAlipay = o.optString("account_alipay");
            m.accountWechat = o.optString("account_wechat");
            m.active = now - o.optLong("active_minutes_ago") * 60_000L;
            m.addtime = o.optString("addtime");
            d.members.put(m.id, m);
        }
        a = seed.optJSONArray("products");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Product p = new Product();
            p.id = o.optInt("id");
            p.memberid = o.optInt("memberid");
            p.nodeid = o.optInt("nodeid");
            p.title = o.optString("title");
            p.price = o.optString("price");
            p.unit = o.optString("unit");
            p.content = o.optString("content");
            p.startTime = o.optString("start_time");
            p.endTime = o.optString("end_time");
            p.province = o.optString("province");
            p.city = o.optString("city");
            p.district = o.optString("district");
            p.street = o.optString("street");
            p.address = o.optString("address");
            p.xnum = o.optDouble("xnum");
            p.ynum = o.optDouble("ynum");
            JSONArray im = o.optJSONArray("images");
            for (int j = 0; im != null && j < im.length(); j++) p.images.add(im.optString(j));
            p.trade = o.optInt("trade");
            p.addtime = o.optString("addtime");
            d.products.put(p.id, p);
        }
        a = seed.optJSONArray("orders");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Product p = d.products.get(o.optInt("productid"));
            Order r = new Order();
            r.id = o.optInt("id");
            r.productid = p.id;
            r.title = p.title;
            r.sellerid = p.memberid;
            r.buyerid = o.optInt("buyerid");
            r.count = o.optInt("count", 1);
            r.price = o.optString("price", p.price);
            r.remark = o.optString("remark");
            r.status = o.optInt("status", 1);
            r.seen = o.optBoolean("seen");
            r.addtime = o.optString("addtime");
            d.orders.add(r);
        }
        a = seed.optJSONArray("assess");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Product p = d.products.get(o.optInt("productid"));
            Assess r = new Assess();
            r.id = o.optInt("id");
            r.productid = p.id;
            r.product = p.title;
            r.sellerid = p.memberid;
            r.buyerid = o.optInt("buyerid");
            String level = o.optString("level");
            r.level = level.equals("good") ? 1 : level.equals("middle") ? 2 : 3;
            r.content = o.optString("content");
            r.seen = o.optBoolean("seen");
            r.addtime = o.optString("addtime");
            d.assess.add(r);
        }
        return d;
    }

    private static Category category(JSONObject o, int parent) {
        Category c = new Category();
        c.id = o.optInt("id");
        c.parent = parent;
        c.title = o.optString("title");
        c.icon = o.optString("icon");
        return c;
    }

    /** A file of stubs/server: from the class path (test resources), else from the source tree. */
    static byte[] resource(String name) throws IOException {
        InputStream in = SkillData.class.getResourceAsStream("/" + name);
        if (in == null) {
            File f = new File("stubs/server/" + name);
            if (!f.isFile()) return null;
            in = new FileInputStream(f);
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.transferTo(out);
            return out.toByteArray();
        }
    }

    Member byMobile(String mobile) {
        for (Member m : members.values()) if (m.mobile.equals(mobile)) return m;
        return null;
    }

    /** True when the product's category is nodeid or one of nodeid's children. */
    boolean inCategory(Product p, int nodeid) {
        if (p.nodeid == nodeid) return true;
        Category c = categories.get(p.nodeid);
        return c != null && c.parent == nodeid;
    }

    /** Percent of good reviews of a skill, 0 when it has none. */
    int assessRate(int productid) {
        int all = 0, good = 0;
        for (Assess r : assess) {
            if (r.productid != productid) continue;
            all++;
            if (r.level == 1) good++;
        }
        return all == 0 ? 0 : Math.round(good * 100f / all);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }
}

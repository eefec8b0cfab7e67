/*
 * Stand-in for the app's backend, which cannot be had. A small com.sun.net.httpserver server on
 * localhost that answers the scripts the app posts to (R.string.app_link and its sibling base URLs
 * in src/main/res/values/strings.xml) over real state loaded from stubs/server/seed.json, and the
 * minimal web pages the app opens in WebViews (StandInPages). Mail and SMS are stood in for by LOG.
 * Start: java -cp <test class path> standin.StandInServer [port]   (default 8765)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StandInServer {

    /** Lines "MAIL <email> OTP|RESET <code>" and "SMS <phone> PIN <pin>": the stand-in for mail and SMS. */
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
    public static final String INVALID = "Invalid token, please logout and login again";
    /** The fields of the last request to each path (e.g. "/api/fb_validateuser.php"), for tests. */
    public static final Map<String, Map<String, String>> LAST = Collections.synchronizedMap(new HashMap<>());
    /** Test hook: paths answered with HTTP 500, as a failing script would be. */
    public static final java.util.Set<String> FAIL = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Test hook: paths whose answer waits while they are listed, as a slow script's would. */
    public static final java.util.Set<String> HOLD = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Test hook: paths answered (HTTP 200) with this text in place of JSON, as a script broken off by a PHP error would. */
    public static final Map<String, String> RAW = new java.util.concurrent.ConcurrentHashMap<>();
    /** Requests being answered now (an earlier test's answers may still be on their way). */
    public static final java.util.concurrent.atomic.AtomicInteger BUSY = new java.util.concurrent.atomic.AtomicInteger();

    static final Object lock = new Object();
    static final Map<String, String> tokens = new HashMap<>();   // session token -> user_id
    static final Map<String, String> pending = new HashMap<>();  // verification token -> user_id
    static final Random random = new Random();
    static JSONObject db;
    static int port = 8765;
    private static HttpServer server;
    private static ExecutorService pool;

    /**
     * Each Robolectric sandbox (e.g. a test class in @GraphicsMode(NATIVE)) loads its own copy of
     * this class; the port is one per JVM, so the copy that starts last takes it over.
     */
    public static synchronized void start(int p) {
        Object live = System.getProperties().get("standin.server");
        if (server != null && live == server) return;
        if (live instanceof HttpServer) {
            ((HttpServer) live).stop(0);
            ((ExecutorService) ((HttpServer) live).getExecutor()).shutdownNow();
        }
        try {
            port = p;
            if (db == null) reset();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
            server.createContext("/", StandInServer::handle);
            pool = Executors.newFixedThreadPool(4);
            server.setExecutor(pool);
            server.start();
            System.getProperties().put("standin.server", server);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Reloads the seed state; forgets tokens, the LOG, LAST, FAIL, HOLD and RAW. */
    public static synchronized void reset() {
        synchronized (lock) {
            try {
                String raw = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8);
                db = new JSONObject(raw.replace("{base}", base()));
            } catch (Exception e) {
                throw new IllegalStateException("cannot load stubs/server/seed.json (run from the project folder)", e);
            }
            tokens.clear();
            pending.clear();
            LOG.clear();
            LAST.clear();
            FAIL.clear();
            HOLD.clear();
            RAW.clear();
        }
    }

    public static void main(String[] a) throws Exception {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 8765);
        System.out.println("[stand-in] backend on " + base() + "/ (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    /** Test hook: the live state (members, reservations, feedback ...), read once the app has its answer. */
    public static JSONObject state() {
        return db;
    }

    static String base() {
        return "http://localhost:" + port;
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) throws IOException {
        BUSY.incrementAndGet();
        try {
            answer(ex);
        } finally {
            BUSY.decrementAndGet();
        }
    }

    static void answer(HttpExchange ex) throws IOException {
        while (HOLD.contains(ex.getRequestURI().getPath())) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (FAIL.contains(ex.getRequestURI().getPath())) {
            ex.sendResponseHeaders(500, 21);
            ex.getResponseBody().write("Internal Server Error".getBytes(StandardCharsets.UTF_8));
            ex.close();
            return;
        }
        Object out = RAW.get(ex.getRequestURI().getPath());
        if (out == null) try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            LAST.put(ex.getRequestURI().getPath(), p);
            synchronized (lock) {
                out = route(ex.getRequestURI().getPath(), p);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = fail("99", "Server error: " + e);
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body;
        String type;
        if (out instanceof byte[]) {
            body = (byte[]) out;
            type = "image/png";
        } else {
            body = out.toString().getBytes(StandardCharsets.UTF_8);
            type = out instanceof JSONObject ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;   // WebViews post raw, unencoded bodies
        }
    }

    static Object route(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/fb_signup.php": return signUp(p);
            case "/api/fb_validateuser.php": return validateUser(p);
            case "/api/check_otp.php": return checkOtp(p);
            case "/api/resend_otp.php": return resendOtp(p);
            case "/api/forgotpassword_v2.php": return forgotPassword(p);
            case "/api/changepassword_v2.php": return changePassword(p);
            case "/api/logout.php": return logout(p);
            case "/api/cardlistpermerchant.php": return cardListPerMerchant(p);
            case "/api/cardlist.php": return cardList(p);
            case "/api/merchantlist.php": return merchantList(p);
            case "/api/addcard.php": return addCardScript(p);
            case "/api/deletecard.php": return deleteCard(p);
            case "/api/sortcard.php": return sortCard(p);
            case "/api/transactionlist.php": return transactionList(p);
            case "/api/redemptionlist.php": return redemptionList(p);
            case "/api/couponlist.php": return couponList(p);
            case "/api/SyncVoucher.php": return syncVoucher(p);
            case "/api/redeem.php": return redeem(p);
            case "/api/claim_outlet.php": return claim(p);
            case "/api/wishlist.php": return wishlist(p);
            case "/api/rating.php": return rating(p);
            case "/api/feedback.php": return feedback(p);
            case "/api/check_promo_code.php": return promoCode(p);
            case "/api/messagelist.php": return messageList(p);
            case "/api/cardlocator.php": return cardLocator(p);
            case "/api/offer_outlet_list.php": return outletList(p);
            case "/api/fwd/excelso/set_pin.php": return setPin(p);
            case "/api/fwd/excelso/reset_pin.php": return resetPin(p);
            case "/api/fwd/excelso/reset_pin_sms.php": return resetPinSms(p);
            case "/api/fwd/excelso/check_pin.php": return checkPin(p);
            case "/new/alodokter/locator.php": return hospitalLocator(p);
            case "/new/alodokter/api_list_reservation.php": return reservationList(p);
            case "/new/alodokter/api_cancel.php": return cancelReservation(p);
            case "/dokter/api_get_schedule.php": return scheduleList(p);
            case "/dokter/cancel_appointment.php": return cancelAppointment(p);
            default:
                if (path.startsWith("/img/")) return StandInPages.png(path);
                if (path.startsWith("/api/")) return fail("99", "Unknown script " + path);
                return StandInPages.page(path, p);
        }
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject fail(String code, String desc) {
        try {
            return obj("code", code, "desc", desc, "msg", desc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject invalid() {
        return fail("1", INVALID);
    }

    static String p(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static JSONObject find(JSONArray a, String k, String v) throws Exception {
        for (JSONObject o : list(a)) if (o.optString(k).equals(v)) return o;
        return null;
    }

    static boolean contains(JSONArray a, Object v) {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
        return false;
    }

    static void remove(JSONArray a, Object v) {
        for (int i = a.length() - 1; i >= 0; i--) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) a.remove(i);
    }

    /** The member whose session token is p["token"], or null. */
    static JSONObject auth(Map<String, String> p) throws Exception {
        String uid = tokens.get(p(p, "token"));
        return uid == null ? null : find(db.getJSONArray("members"), "user_id", uid);
    }

    static JSONObject merchant(String id) throws Exception {
        return find(db.getJSONArray("merchants"), "merchantid", id);
    }

    static JSONObject card(JSONObject m, String merchantId) throws Exception {
        return find(m.getJSONArray("cards"), "merchantid", merchantId);
    }

    static JSONObject offer(String id) throws Exception {
        return find(db.getJSONArray("offers"), "redemption_id", id);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String later(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L)) + " 23:59:59";
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String newToken() {
        String t;
        do t = String.format("%016x%016x", random.nextLong(), random.nextLong()); while (tokens.containsKey(t) || pending.containsKey(t));
        return t;
    }

    static int nextId(String key) throws Exception {
        int n = db.optInt("_seq_" + key, 1000);
        db.put("_seq_" + key, n + 1);
        return n + 1;
    }

    static void send(String channel, String to, String kind, String code) {
        String line = channel + " " + to + " " + kind + " " + code;
        LOG.add(line);
        System.out.println("[stand-in] " + line);
    }

    static String hex(String algorithm, String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        return hex("MD5", s);
    }

    static String sha256(String s) {
        return hex("SHA-256", s);
    }

    static String key(String k) throws Exception {
        return db.getJSONObject("keys").getString(k);
    }

    /** True when given equals build(ddMMyy) for today, yesterday or tomorrow (the app signs with the device date). */
    static boolean signed(String given, Function<String, String> build) {
        for (int d = -1; d <= 1; d++) {
            String date = new SimpleDateFormat("ddMMyy").format(new Date(System.currentTimeMillis() + d * 86400000L));
            if (build.apply(date).equals(given)) return true;
        }
        return false;
    }

    /** sign = md5(a + FWD_KEY + ddMMyy); sign2 = sha256(dd + a + MM + FWD_KEY_sha256 + yy + b). */
    static boolean signsOk(Map<String, String> p, String a, String b, boolean required) throws Exception {
        String k1 = key("FWD_KEY"), k2 = key("FWD_KEY_sha256");
        if (required && (p(p, "sign").isEmpty() || p(p, "sign2").isEmpty())) return false;
        if (p.containsKey("sign") && !signed(p(p, "sign"), d -> md5(a + k1 + d))) return false;
        return !p.containsKey("sign2") || signed(p(p, "sign2"), d -> sha256(d.substring(0, 2) + a + d.substring(2, 4) + k2 + d.substring(4, 6) + b));
    }

    static double num(String s, double dflt) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return dflt;
        }
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String km(Map<String, String> p, String latKey, String lngKey, String lat, String lng) {
        double d = km(num(p(p, latKey), 0), num(p(p, lngKey), 0), num(lat, 0), num(lng, 0));
        return String.format(Locale.US, "%.2f", d);
    }

    static void sortByNumber(List<JSONObject> l, String k) {
        l.sort(Comparator.comparingDouble(o -> num(o.optString(k), 1e9)));
    }

    // ---------------------------------------------------------------- sign-up, sign-in, passwords

    static JSONObject signUp(Map<String, String> p) throws Exception {
        String email = p(p, "email").trim();
        if (email.isEmpty() || p(p, "password").isEmpty()) return fail("3", "Email dan password wajib diisi");
        if (!p(p, "login_type").isEmpty() && !p(p, "login_type").equals("EM")) return fail("5", "Gunakan login Facebook atau Google");
        if (!signsOk(p, email, p.getOrDefault("app_ver", "3.80"), false) || p(p, "sign2").isEmpty()) return fail("4", "Invalid signature");
        JSONObject m = find(db.getJSONArray("members"), "email", email);
        if (m != null && m.getBoolean("verified")) return fail("2", "Email sudah terdaftar");
        if (m == null) {
            int id = nextId("user");
            m = obj("user_id", String.valueOf(id), "memberid", String.format("FWD%07d", id), "email", email, "fullname", email.replaceAll("@.*", ""),
                    "phone", "", "address", "", "dob", "", "member_type", "CC", "login_type", "EM", "verified", false, "pin", "",
                    "profile_image", base() + "/img/avatar.png", "users_code", "U" + id, "show_rating", "0", "CanUpgrade", "0",
                    "wishlist", new JSONArray(), "read", new JSONArray(), "cards", new JSONArray());
            db.getJSONArray("members").put(m);
        }
        m.put("password", p(p, "password"));
        String token = otp(m);
        return obj("code", "0", "desc", "Pendaftaran berhasil, cek email untuk kode verifikasi", "token", token,
                "verify_msg", "Kode verifikasi telah dikirim ke " + email);
    }

    /** New OTP to LOG and a new verification token for it. */
    static String otp(JSONObject m) throws Exception {
        m.put("otp", digits(4));
        send("MAIL", m.getString("email"), "OTP", m.getString("otp"));
        String token = newToken();
        pending.put(token, m.getString("user_id"));
        return token;
    }

    static JSONObject validateUser(Map<String, String> p) throws Exception {
        String email = p(p, "email").trim(), type = p(p, "login_type").isEmpty() ? "EM" : p(p, "login_type");
        JSONObject bad = obj("code", "4", "desc", "Username atau password tidak valid", "verify_flag", 0, "verify_msg", "Username atau password tidak valid", "success", false, "force", 0);
        if (email.isEmpty()) return bad.put("code", "5").put("desc", "Email not found").put("verify_msg", "Email not found");
        if (!signsOk(p, email, p.getOrDefault("app_ver", "3.80"), true))
            return bad.put("code", "3").put("desc", "Invalid signature").put("verify_msg", "Invalid signature");
        JSONObject m = find(db.getJSONArray("members"), "email", email);
        if (type.equals("EM")) {
            if (m == null || !m.optString("password").equals(p(p, "password")) || p(p, "password").isEmpty()) return bad;
        } else {
            if (p(p, "token_fb_gm").isEmpty()) return bad.put("desc", "Login gagal").put("verify_msg", "Login gagal");
            if (m == null) {
                int id = nextId("user");
                m = obj("user_id", String.valueOf(id), "memberid", String.format("FWD%07d", id), "email", email, "fullname", email.replaceAll("@.*", ""),
                        "phone", "", "address", "", "dob", "", "member_type", "CC", "login_type", type, "verified", true, "pin", "", "password", "",
                        "profile_image", base() + "/img/avatar.png", "users_code", "U" + id, "show_rating", "0", "CanUpgrade", "0",
                        "wishlist", new JSONArray(), "read", new JSONArray(), "cards", new JSONArray());
                db.getJSONArray("members").put(m);
            }
            if (!p(p, "fbid").isEmpty()) m.put("fbid", p(p, "fbid"));
        }
        if (!m.getBoolean("verified")) {
            String token = otp(m);
            return obj("code", "0", "desc", "Akun belum diverifikasi", "verify_flag", 0, "token", token, "success", true,
                    "verify_msg", "Masukkan kode verifikasi yang dikirim ke " + email);
        }
        String token = newToken();
        tokens.put(token, m.getString("user_id"));
        return obj("code", "0", "desc", "Login berhasil", "verify_flag", 1, "user_id", m.getString("user_id"), "token", token,
                "verify_msg", "", "success", true);
    }

    static JSONObject pendingMember(Map<String, String> p) throws Exception {
        String uid = pending.get(p(p, "token"));
        return uid == null ? null : find(db.getJSONArray("members"), "user_id", uid);
    }

    static JSONObject checkOtp(Map<String, String> p) throws Exception {
        JSONObject m = pendingMember(p);
        if (m == null) return invalid();
        if (!m.optString("otp").equals(p(p, "otp").trim())) return fail("2", "Kode verifikasi salah");
        m.put("verified", true).remove("otp");
        pending.values().removeIf(m.getString("user_id")::equals);
        return obj("code", "0", "desc", "Verifikasi berhasil");
    }

    static JSONObject resendOtp(Map<String, String> p) throws Exception {
        JSONObject m = pendingMember(p);
        if (m == null) return invalid();
        m.put("otp", digits(4));
        send("MAIL", m.getString("email"), "OTP", m.getString("otp"));
        return obj("code", "0", "desc", "Kode verifikasi telah dikirim ulang ke " + m.getString("email"));
    }

    static JSONObject forgotPassword(Map<String, String> p) throws Exception {
        JSONObject m = find(db.getJSONArray("members"), "email", p(p, "email").trim());
        if (m == null || !m.optString("login_type").equals("EM")) return fail("99", "Email tidak terdaftar");
        m.put("reset_code", digits(6));
        send("MAIL", m.getString("email"), "RESET", m.getString("reset_code"));
        return obj("code", "0", "desc", "Kode reset password telah dikirim ke " + m.getString("email"));
    }

    static JSONObject changePassword(Map<String, String> p) throws Exception {
        JSONObject m = find(db.getJSONArray("members"), "email", p(p, "email").trim());
        if (m == null) return fail("99", "Email tidak terdaftar");
        if (m.optString("reset_code").isEmpty() || !m.optString("reset_code").equals(p(p, "otp").trim())) return fail("2", "Kode OTP salah");
        if (p(p, "newpass").isEmpty()) return fail("3", "Password baru wajib diisi");
        m.put("password", p(p, "newpass")).remove("reset_code");
        return obj("code", "0", "desc", "Password berhasil diubah, silakan login");
    }

    static JSONObject logout(Map<String, String> p) throws Exception {
        if (tokens.remove(p(p, "token")) == null) return invalid();
        return obj("code", "0", "desc", "Logout berhasil");
    }

    // ---------------------------------------------------------------- cards

    static JSONObject cardJson(JSONObject m, JSONObject c) throws Exception {
        JSONObject mer = merchant(c.getString("merchantid"));
        JSONArray icons = new JSONArray(mer.getJSONArray("icon_list").toString());
        for (JSONObject f : list(c.optJSONArray("family"))) icons.put(f);
        // "name" is the name on the card: the app shows it as the card holder's (ShowCardActivity, BarcodeAndQrActivity).
        JSONObject o = obj("requestid", c.getString("requestid"), "name", m.getString("fullname"), "merchantid", mer.getString("merchantid"),
                "card_image_small", mer.getString("card_image_small"), "point", c.getInt("point"), "memberfullname", m.getString("fullname"),
                "membercode", c.getString("membercode"), "memberid", m.getString("memberid"), "userid", m.getString("user_id"),
                "users_code", m.getString("users_code"), "show_rating", m.getString("show_rating"), "member_type", m.getString("member_type"),
                "use_point", mer.getInt("use_point"), "color_card", mer.getString("color_card"), "merchant_type", mer.getString("merchant_type"),
                "addcard_url", mer.getString("addcard_url"), "CanUpgrade", m.getString("CanUpgrade"), "profile_image", m.getString("profile_image"),
                "contact_list", mer.getJSONArray("contact_list"), "icon_list", icons);
        JSONObject extra = c.optJSONObject("extra");
        if (extra != null) for (String k : keys(extra)) o.put(k, extra.get(k));
        return o;
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        o.keys().forEachRemaining(l::add);
        return l;
    }

    static JSONObject merchantJson(JSONObject mer) throws Exception {
        return obj("id", mer.getString("merchantid"), "merchant_name", mer.getString("name"), "merchantid", mer.getString("merchantid"),
                "card_image_small", mer.getString("card_image_small"), "register_method", mer.getString("register_method"),
                "new_action", mer.getString("new_action"), "exist_action", mer.getString("exist_action"), "addcard_url", mer.getString("addcard_url"));
    }

    static Object cardListPerMerchant(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        String mid = p(p, "merchantid");
        JSONArray cards = m.getJSONArray("cards");
        JSONObject c = mid.isEmpty() ? (cards.length() > 0 ? cards.getJSONObject(0) : null) : card(m, mid);
        JSONObject mer = merchant(c != null ? c.getString("merchantid") : mid.isEmpty() ? db.getString("app_id") : mid);
        if (mer == null) return fail("2", "Merchant tidak ditemukan");
        JSONArray out = new JSONArray();
        if (c != null) out.put(cardJson(m, c));
        // The home's card answer asks for the rating sheet once.
        if (p(p, "From_HOMEPAGE").equals("1") && m.getString("show_rating").equals("1")) m.put("show_rating", "0");
        JSONArray offers = new JSONArray();
        for (JSONObject of : list(db.getJSONArray("offers")))
            if (of.getString("merchant_id").equals(mer.getString("merchantid"))) offers.put(offerJson(m, of, null));
        return obj("cards", out, "merchant", merchantJson(mer), "fwd_passion_url", db.getString("fwd_passion_url"),
                "fwd_buy_insurance_url", db.getString("fwd_buy_insurance_url"), "fwd_passion_story", db.getJSONArray("fwd_passion_story"),
                "fwd_buy_insurance", db.getJSONArray("fwd_buy_insurance"), "offer_cat_list", db.getJSONArray("categories"), "redemptions", offers);
    }

    static Object cardList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONArray out = new JSONArray();
        for (JSONObject c : list(m.getJSONArray("cards"))) {
            JSONObject j = cardJson(m, c), o = new JSONObject();
            for (String k : new String[]{"requestid", "name", "merchantid", "card_image_small", "point", "membercode", "memberid"}) o.put(k, j.get(k));
            out.put(o);
        }
        return obj("cards", out);
    }

    static Object merchantList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONArray out = new JSONArray();
        for (JSONObject mer : list(db.getJSONArray("merchants")))
            if (card(m, mer.getString("merchantid")) == null) out.put(merchantJson(mer));
        return obj("item", out);
    }

    /** Adds a card of merchant mid to m; returns null when added, else the failure. */
    static JSONObject addCard(JSONObject m, String mid) throws Exception {
        JSONObject mer = merchant(mid);
        if (mer == null) return fail("3", "Merchant tidak ditemukan");
        if (card(m, mid) != null) return fail("2", "Kartu sudah ditambahkan");
        if (mer.getString("register_method").equalsIgnoreCase("coming_soon")) return fail("4", "Segera hadir");
        int id = nextId("card");
        JSONObject c = obj("requestid", String.valueOf(id), "merchantid", mid, "point", 0,
                "membercode", mid.substring(mid.length() - 2) + "-" + m.getString("user_id") + "-" + id, "transactions", new JSONArray());
        JSONObject tpl = mer.optJSONObject("card_extra");
        if (tpl != null) {
            JSONObject extra = new JSONObject();
            for (String k : keys(tpl))
                extra.put(k, tpl.getString(k).replace("{membercode}", c.getString("membercode")).replace("{memberid}", m.getString("memberid")).replace("{fullname}", m.getString("fullname")));
            c.put("extra", extra);
        }
        m.getJSONArray("cards").put(c);
        return null;
    }

    static Object addCardScript(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONObject f = addCard(m, p(p, "merchantid"));
        return f != null ? f : obj("code", "0", "desc", "Add success!");
    }

    static Object deleteCard(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONArray cards = m.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++)
            if (cards.getJSONObject(i).getString("requestid").equals(p(p, "requestid"))) {
                cards.remove(i);
                return obj("code", "0", "desc", "Delete success!");
            }
        return fail("2", "Kartu tidak ditemukan");
    }

    /** orders[0..n-1] = requestids in the new server order. */
    static Object sortCard(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        List<JSONObject> old = list(m.getJSONArray("cards"));
        JSONArray sorted = new JSONArray();
        for (int i = 0; p.containsKey("orders[" + i + "]"); i++) {
            JSONObject c = find(m.getJSONArray("cards"), "requestid", p.get("orders[" + i + "]"));
            if (c != null && old.remove(c)) sorted.put(c);
        }
        for (JSONObject c : old) sorted.put(c);
        m.put("cards", sorted);
        return obj("code", "0", "desc", "Sort success");
    }

    static void addTransaction(JSONObject c, String shop, int amount, String receipt) throws Exception {
        c.getJSONArray("transactions").put(obj("tx_shop", shop, "tx_amount", String.valueOf(amount), "datetime", now(), "receipt_no", receipt));
    }

    static Object transactionList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONObject c = card(m, p(p, "merchantid"));
        if (c == null) return fail("2", "Kartu tidak ditemukan");
        List<JSONObject> l = list(c.getJSONArray("transactions"));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("datetime")).reversed());
        return obj("code", "0", "desc", "Success", "transactions", new JSONArray(l));
    }

    // ---------------------------------------------------------------- offers, vouchers

    static String rating(JSONObject of) throws Exception {
        double sum = 0;
        int n = 0;
        for (JSONObject r : list(db.getJSONArray("ratings")))
            if (r.getString("redemption_id").equals(of.getString("redemption_id"))) {
                sum += r.getDouble("rating");
                n++;
            }
        return n == 0 ? of.getString("rating") : String.format(Locale.US, "%.1f", sum / n);
    }

    static JSONObject offerJson(JSONObject m, JSONObject of, Map<String, String> at) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"offer_category_id", "merchant_id", "merchant_name", "redeem_message", "description", "point", "type_image",
                "redemption_info", "term_condition", "need_call_script", "point_message", "redeem_available", "offer_enddate", "redemption_id"})
            o.put(k, of.get(k));
        List<JSONObject> outlets = list(of.getJSONArray("outlets"));
        String distance = "-1";
        if (at != null && !outlets.isEmpty() && !p(at, "latitude").isEmpty()) {
            double best = Double.MAX_VALUE;
            for (JSONObject ou : outlets) best = Math.min(best, num(km(at, "latitude", "longitude", ou.getString("gps_lat"), ou.getString("gps_long")), 0));
            distance = String.format(Locale.US, "%.2f", best);
        }
        return o.put("wl_checked", contains(m.getJSONArray("wishlist"), of.get("redemption_id")) ? "1" : "0").put("offer_rating", rating(of))
                .put("distance", distance).put("have_outlet", outlets.isEmpty() ? 0 : 1);
    }

    static Object redemptionList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        String mid = p(p, "merchant_id");
        JSONArray offers = new JSONArray(), ads = new JSONArray();
        for (JSONObject of : list(db.getJSONArray("offers"))) if (of.getString("merchant_id").equals(mid)) offers.put(offerJson(m, of, p));
        for (JSONObject ad : list(db.getJSONArray("ads"))) if (ad.getString("merchant_id").equals(mid)) ads.put(ad);
        return obj("code", "0", "desc", "Success", "redemptions", offers, "offer_cat_list", db.getJSONArray("categories"), "ads_list", ads);
    }

    static JSONObject couponJson(JSONObject v) throws Exception {
        JSONObject of = offer(v.getString("redemption_id"));
        if (of == null) of = db.getJSONObject("payment_voucher");
        int status = v.getInt("coupon_status");
        if (status == 0 && v.getString("coupon_expiry").compareTo(now()) < 0) status = 2;
        JSONObject o = obj("id", v.getString("id"), "merchant_id", v.getString("merchant_id"), "coupon_code", v.getString("coupon_code"),
                "coupon_description", v.optString("description", of.getString("description")), "coupon_expiry", v.getString("coupon_expiry"),
                "coupon_status", status, "redemption_id", v.getString("redemption_id"), "timestamp_used", v.getString("timestamp_used"),
                "have_outlet", of.optJSONArray("outlets") != null && of.getJSONArray("outlets").length() > 0 ? "1" : "0");
        for (String k : new String[]{"claim_online_free_text", "redemption_info", "type_image", "term_condition", "voucher_type", "claim_web_url"})
            o.put(k, of.getString(k));
        return o;
    }

    static Object couponList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        if (!p(p, "memberid").equals(m.getString("memberid"))) return fail("2", "Member tidak sesuai");
        if (!signsOk(p, m.getString("memberid"), p(p, "token"), true)) return fail("3", "Invalid signature");
        JSONArray out = new JSONArray();
        for (JSONObject v : list(db.getJSONArray("vouchers")))
            if (v.getString("user_id").equals(m.getString("user_id")) && (p(p, "merchantid").isEmpty() || v.getString("merchant_id").equals(p(p, "merchantid"))))
                out.put(couponJson(v));
        return obj("coupons", out);
    }

    static JSONObject newVoucher(JSONObject m, String rid, String mid, int days, String description) throws Exception {
        int id = nextId("voucher");
        JSONObject v = obj("id", String.valueOf(id), "user_id", m.getString("user_id"), "redemption_id", rid, "merchant_id", mid,
                "coupon_code", "V" + id + "-" + digits(4), "coupon_status", 0, "coupon_expiry", later(days), "timestamp_used", "", "created", now());
        if (description != null) v.put("description", description);
        db.getJSONArray("vouchers").put(v);
        return v;
    }

    static Object redeem(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        String rid = p(p, "redemption_id"), memberId = p(p, "member_id");
        if (!memberId.equals(m.getString("memberid"))) return fail("2", "Member tidak sesuai");
        // sign = md5(memberId + rid + FWD_KEY + ddMMyy); sign2 = sha256(dd + memberId + rid + MM + FWD_KEY_sha256 + yy + token)
        if (!signsOk(p, memberId + rid, p(p, "token"), true)) return fail("3", "Invalid signature");
        if (p.containsKey("iPIN")) return payment(m, p);
        JSONObject of = offer(rid);
        if (of == null) return fail("4", "Promo tidak ditemukan");
        JSONObject c = card(m, of.getString("merchant_id"));
        if (c == null) return fail("5", "Anda belum memiliki kartu ini");
        int left = (int) num(of.getString("redeem_available"), 0), point = of.getInt("point");
        if (left <= 0) return fail("6", "Promo sudah habis");
        if (c.getInt("point") < point) return fail("7", "Poin anda tidak mencukupi");
        c.put("point", c.getInt("point") - point);
        of.put("redeem_available", String.valueOf(left - 1));
        JSONObject v = newVoucher(m, rid, of.getString("merchant_id"), of.optInt("valid_days", 30), null);
        JSONObject extra = new JSONObject();
        for (String k : p.keySet())
            if (!k.matches("token|merchant_id|member_id|redemption_id|appid|sign|sign2|appver")) extra.put(k, p.get(k));
        if (extra.length() > 0) v.put("extra", extra);
        addTransaction(c, of.getString("description"), point, "");
        return obj("code", "0", "desc", "Penukaran berhasil. Kode voucher: " + v.getString("coupon_code"), "coupon_code", v.getString("coupon_code"));
    }

    /** redeem.php with iPIN/iPayment (PaymentFragment): pays with points and makes a payment-code voucher. */
    static Object payment(JSONObject m, Map<String, String> p) throws Exception {
        if (m.getString("pin").isEmpty()) return fail("8", "Silakan buat PIN terlebih dahulu");
        if (!m.getString("pin").equals(md5(p(p, "iPIN")))) return fail("9", "PIN salah");
        int amount = (int) num(p(p, "iPayment"), 0);
        if (amount <= 0) return fail("10", "Nominal tidak valid");
        JSONObject c = card(m, p(p, "merchant_id"));
        if (c == null) return fail("5", "Anda belum memiliki kartu ini");
        if (c.getInt("point") < amount) return fail("7", "Poin anda tidak mencukupi");
        c.put("point", c.getInt("point") - amount);
        JSONObject pv = db.getJSONObject("payment_voucher");
        JSONObject v = newVoucher(m, p(p, "redemption_id"), p(p, "merchant_id"), pv.getInt("valid_days"), pv.getString("description") + " " + amount);
        addTransaction(c, pv.getString("description"), amount, "");
        return obj("code", "0", "desc", "Kode bayar tersimpan: " + v.getString("coupon_code"), "coupon_code", v.getString("coupon_code"));
    }

    static Object syncVoucher(Map<String, String> p) throws Exception {
        JSONObject v = find(db.getJSONArray("vouchers"), "coupon_code", p(p, "CouponNumber"));
        if (v == null) return obj("ResponseCode", "1", "ResponseDesc", "Voucher tidak ditemukan", "code", "1", "desc", "Voucher tidak ditemukan");
        v.put("coupon_status", (int) num(p(p, "CouponStatus"), 1));
        v.put("timestamp_used", p(p, "TimeStampUsed").isEmpty() ? now() : p(p, "TimeStampUsed"));
        return obj("ResponseCode", "0", "ResponseDesc", "Success", "code", "0", "desc", "Success");
    }

    /** Voucher.claim stand-in: token, coupon_code (or code), store_id, merchant_id; success desc = outlet name. */
    static Object claim(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        String code = p(p, "coupon_code").isEmpty() ? p(p, "code") : p(p, "coupon_code");
        JSONObject v = find(db.getJSONArray("vouchers"), "coupon_code", code);
        if (v == null || !v.getString("user_id").equals(m.getString("user_id"))) return fail("2", "Voucher tidak ditemukan");
        JSONObject j = couponJson(v);
        if (j.getInt("coupon_status") == 1) return fail("3", "Voucher sudah digunakan");
        if (j.getInt("coupon_status") == 2) return fail("4", "Voucher sudah kedaluwarsa");
        JSONObject of = offer(v.getString("redemption_id"));
        JSONObject outlet = of == null ? null : find(of.getJSONArray("outlets"), "store_id", p(p, "store_id").trim());
        if (outlet == null) return fail("5", "Kode toko tidak valid");
        v.put("coupon_status", 1).put("timestamp_used", now()).put("store_id", outlet.getString("store_id"));
        return obj("code", "0", "desc", outlet.getString("outlet_name"));
    }

    static Object wishlist(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        String rid = p(p, "redemption_id");
        if (offer(rid) == null) return fail("2", "Promo tidak ditemukan");
        JSONArray wl = m.getJSONArray("wishlist");
        boolean add = p.containsKey("checked") ? p(p, "checked").equals("1") : !contains(wl, rid);
        remove(wl, rid);
        if (add) wl.put(Integer.parseInt(rid));
        return obj("code", "0", "desc", add ? "Ditambahkan ke wishlist" : "Dihapus dari wishlist", "wl_checked", add ? "1" : "0");
    }

    static Object rating(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        double r = num(p(p, "rating"), -1);
        if (r < 0 || r > 5) return fail("2", "Rating tidak valid");
        if (offer(p(p, "redemption_id")) == null) return fail("3", "Promo tidak ditemukan");
        db.getJSONArray("ratings").put(obj("user_id", m.getString("user_id"), "redemption_id", p(p, "redemption_id"), "merchant_id", p(p, "merchant_id"),
                "rating", r, "notes", p(p, "notes"), "time", now()));
        return obj("code", "0", "desc", "Ulasan berhasil dikirim");
    }

    static Object feedback(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null && !p(p, "type").equals("error")) return invalid();
        db.getJSONArray("feedback").put(obj("user_id", m == null ? "" : m.getString("user_id"), "type", p(p, "type"), "rating", p(p, "rating"),
                "feedback", p(p, "feedback"), "time", now()));
        if (m != null && p(p, "type").equals("rating")) m.put("show_rating", "0");
        return obj("code", "0", "desc", "Terima kasih atas masukan anda");
    }

    static Object promoCode(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONObject pc = find(db.getJSONArray("promo_codes"), "promo_code", p(p, "promo_code"));
        if (pc == null || !pc.getString("merchant_id").equals(p(p, "merchant_id"))) return fail("3", "Kode promo tidak valid");
        if (contains(pc.getJSONArray("used_by"), m.getString("user_id"))) return fail("2", "Kode promo sudah digunakan");
        JSONObject c = card(m, pc.getString("merchant_id"));
        if (c == null) return fail("4", "Anda belum memiliki kartu ini");
        pc.getJSONArray("used_by").put(m.getString("user_id"));
        c.put("point", c.getInt("point") + pc.getInt("point"));
        addTransaction(c, "Kode promo " + pc.getString("promo_code"), pc.getInt("point"), "PROMO-" + pc.getString("promo_code"));
        return obj("code", "0", "desc", "Kode promo berhasil, +" + pc.getInt("point") + " poin");
    }

    // ---------------------------------------------------------------- messages, locators

    static Object messageList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject msg : list(db.getJSONArray("messages")))
            if (msg.getString("merchantid").equals(p(p, "merchantid")) || msg.getString("merchantid").isEmpty())
                l.add(new JSONObject(msg.toString()).put("read", contains(m.getJSONArray("read"), msg.getString("id")) ? "1" : "0"));
        l.sort(Comparator.comparing((JSONObject o) -> o.optString("time")).reversed());
        return obj("message", new JSONArray(l));
    }

    static Object cardLocator(Map<String, String> p) throws Exception {
        if (auth(p) == null) return invalid();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(db.getJSONArray("locators")))
            if (o.getString("merchantid").equals(p(p, "merchantid"))) {
                JSONObject j = new JSONObject(o.toString()).put("distance", km(p, "lat", "lng", o.getString("lat"), o.getString("long")));
                j.remove("merchantid");
                l.add(j);
            }
        sortByNumber(l, "distance");
        return obj("locator", new JSONArray(l));
    }

    static Object outletList(Map<String, String> p) throws Exception {
        if (auth(p) == null) return invalid();
        JSONObject of = offer(p(p, "redemption_id"));
        if (of == null) return fail("2", "Promo tidak ditemukan");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : list(of.getJSONArray("outlets"))) {
            JSONObject j = new JSONObject(o.toString());
            j.remove("store_id");
            l.add(j.put("distance", km(p, "lat", "lng", o.getString("gps_lat"), o.getString("gps_long"))));
        }
        sortByNumber(l, "distance");
        return obj("code", "0", "desc", "Success", "outlet_list", new JSONArray(l));
    }

    // ---------------------------------------------------------------- PIN

    static JSONObject pinMember(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        return m != null && p(p, "MemberID").equals(m.getString("memberid")) ? m : null;
    }

    static Object setPin(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        if (pinMember(p) == null) return fail("3", "Member tidak sesuai");
        return storePin(m, "", p(p, "NewPIN"), false);
    }

    /** Shared by the scripts and the PIN pages. old == null means "no old PIN check". */
    static JSONObject storePin(JSONObject m, String old, String pin, boolean change) throws Exception {
        if (!change && !m.getString("pin").isEmpty()) return fail("2", "PIN sudah dibuat");
        if (change && !m.getString("pin").equals(md5(old))) return fail("2", "PIN lama salah");
        if (!pin.matches("\\d{6}")) return fail("4", "PIN harus 6 angka");
        m.put("pin", md5(pin));
        return obj("code", "0", "desc", change ? "Pin successfully change" : "PIN berhasil dibuat", "msg", change ? "Pin successfully change" : "PIN berhasil dibuat");
    }

    static Object resetPin(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        if (pinMember(p) == null) return fail("3", "Member tidak sesuai");
        if (m.getString("pin").isEmpty()) return fail("5", "PIN belum dibuat");
        return storePin(m, p(p, "OldPin"), p(p, "NewPin"), true);
    }

    static Object resetPinSms(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        if (pinMember(p) == null) return fail("3", "Member tidak sesuai");
        String pin = digits(6);
        m.put("pin", md5(pin));
        boolean sms = !m.getString("phone").isEmpty();
        send(sms ? "SMS" : "MAIL", sms ? m.getString("phone") : m.getString("email"), "PIN", pin);
        String msg = "PIN baru telah dikirim ke " + (sms ? "nomor HP anda" : "email anda");
        return obj("code", "0", "desc", msg, "msg", msg);
    }

    /** code "1" = the member has a PIN, "0" = none; an unknown token gets "-1" (code "1" would read as "has a PIN"). */
    static Object checkPin(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return fail("-1", INVALID);
        boolean has = !m.getString("pin").isEmpty();
        return obj("code", has ? "1" : "0", "desc", has ? "PIN sudah dibuat" : "PIN belum dibuat", "msg", has ? "PIN sudah dibuat" : "PIN belum dibuat");
    }

    // ---------------------------------------------------------------- doctors, reservations

    static JSONObject doctor(String id) throws Exception {
        for (JSONObject h : list(db.getJSONArray("hospitals"))) {
            JSONObject d = find(h.getJSONArray("doctors"), "doctor_id", id);
            if (d != null) return new JSONObject(d.toString()).put("hospital", h);
        }
        return null;
    }

    static Object hospitalLocator(Map<String, String> p) throws Exception {
        if (auth(p) == null) return invalid();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject h : list(db.getJSONArray("hospitals")))
            if (p(p, "category").isEmpty() || p(p, "category").equalsIgnoreCase(h.getString("type"))) {
                JSONObject j = new JSONObject(h.toString());
                j.remove("doctors");
                l.add(j.put("distance", km(p, "lat", "lng", h.getString("latitude"), h.getString("longitude")) + " km"));
            }
        l.sort(Comparator.comparingDouble(o -> num(o.optString("distance").replace(" km", ""), 1e9)));
        return obj("locator", new JSONArray(l));
    }

    static Object reservationList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return fail("-1", INVALID);
        JSONArray out = new JSONArray();
        for (JSONObject r : list(db.getJSONArray("reservations")))
            if (r.getString("user_id").equals(m.getString("user_id"))) {
                JSONObject d = doctor(r.getString("doctor_id")), j = new JSONObject(r.toString());
                j.remove("user_id");
                out.put(j.put("hospital_name", d.getJSONObject("hospital").getString("rs_name")).put("doctor_name", d.getString("name"))
                        .put("id_number", m.getString("memberid")).put("user_name", m.getString("fullname")).put("user", m.getString("fullname"))
                        .put("email", m.getString("email")).put("phone", m.getString("phone")).put("address", m.getString("address")));
            }
        if (out.length() == 0) return obj("code", "-2", "desc", "Belum ada reservasi", "schedule", out);
        return obj("code", "0", "desc", "Success", "schedule", out);
    }

    static Object cancelReservation(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid();
        JSONObject r = find(db.getJSONArray("reservations"), "booking_id", p(p, "booking_id"));
        if (r == null || !r.getString("user_id").equals(m.getString("user_id"))) return fail("2", "Reservasi tidak ditemukan");
        if (r.getString("is_history").equals("1")) return fail("3", "Reservasi tidak dapat dibatalkan");
        r.put("booking_status", "Cancelled").put("is_history", "1");
        return obj("code", "0", "desc", "Reservasi berhasil dibatalkan");
    }

    /** Makes a reservation (the booking page's form). */
    static JSONObject book(JSONObject m, String doctorId, String date, String time) throws Exception {
        JSONObject d = doctor(doctorId);
        if (d == null) return fail("2", "Dokter tidak ditemukan");
        int id = nextId("booking");
        JSONObject r = obj("booking_id", "B" + id, "user_id", m.getString("user_id"), "booking_status", "Booked",
                "hospital_id", d.getJSONObject("hospital").getString("id_provider"), "doctor_id", doctorId, "price", d.getString("price"),
                "payment_method", "Asuransi", "schedule_id", "S" + id, "schedule_date", date, "schedule_time", time, "is_history", "0");
        db.getJSONArray("reservations").put(r);
        return obj("code", "0", "desc", "Reservasi " + r.getString("booking_id") + " berhasil");
    }

    static Object scheduleList(Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        if (m == null) return invalid().put("schedule", new JSONArray());
        JSONArray out = new JSONArray();
        for (JSONObject a : list(db.getJSONArray("appointments")))
            if (a.getString("user_id").equals(m.getString("user_id"))) {
                JSONObject d = doctor(a.getString("doctor_id")), j = new JSONObject(a.toString());
                j.remove("user_id");
                out.put(j.put("name", m.getString("fullname")).put("dob", m.getString("dob")).put("hp", m.getString("phone"))
                        .put("nama_dokter", d.getString("name")).put("nama_spesialis", d.getString("specialist"))
                        .put("nama_rs", d.getJSONObject("hospital").getString("rs_name")));
            }
        return obj("code", "0", "desc", "Success", "schedule", out);
    }

    static Object cancelAppointment(Map<String, String> p) throws Exception {
        JSONArray a = db.getJSONArray("appointments");
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).getString("appointment_id").equals(p(p, "appointment_id"))) {
                a.remove(i);
                return obj("code", "0", "desc", "Janji berhasil dibatalkan");
            }
        return fail("-2", "Janji tidak ditemukan");
    }
}

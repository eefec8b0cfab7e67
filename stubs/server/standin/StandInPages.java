/*
 * Part of the stand-in for the app's backend, which cannot be had: the minimal web pages the app
 * opens in WebViews, each speaking what the app's handler expects (alert('{"code":"0"}') for
 * done, alert('{"code":"1"}') for a web claim, Android.termandcondi(n) for terms). Pages that
 * change state (add card, activation, claim, PIN, booking) do so when loaded with a valid token.
 */
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static standin.StandInServer.*;

class StandInPages {

    /**
     * A 32x32 opaque PNG of one solid colour for an image path of the seed data: the colour
     * comes from the path, so different pictures differ; mid tones keep text beside it readable.
     */
    static byte[] png(String path) throws Exception {
        int h = path.hashCode() * 0x9E3779B1;
        int rgb = ((h ^ h >>> 15) & 0x7f7f7f) + 0x303030; // each channel 0x30..0xaf
        byte[] row = new byte[1 + 32 * 3]; // filter byte 0, then RGB per pixel
        for (int x = 0; x < 32; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 32; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes("US-ASCII"));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
    static final String DONE = "<button id='ok' onclick=\"alert('{&quot;code&quot;:&quot;0&quot;}')\">OK</button>";

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A page that reports success to the app as soon as it loads, with an OK button for a second try. */
    static String done(String title, String text) {
        return html(title, "<p>" + esc(text) + "</p>" + DONE + "<script>alert('{\"code\":\"0\"}');</script>");
    }

    static String hidden(Map<String, String> p, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) b.append("<input type='hidden' name='").append(k).append("' value='").append(esc(p(p, k))).append("'>");
        return b.toString();
    }

    static Object page(String path, Map<String, String> p) throws Exception {
        JSONObject m = auth(p);
        switch (path) {
            case "/alacardsterm.html":
            case "/fwd/alacardsterm.html":
                return html("Syarat dan Ketentuan", db.getString("terms")
                        + "<button onclick='Android.termandcondi(1)'>Setuju</button> <button onclick='Android.termandcondi(0)'>Tolak</button>");
            case "/fwd/tmdiabetes/alacardsterm.html":
                return html("Teman Diabetes", db.getString("terms")
                        + "<button onclick='Android.termandcondi(2)'>Setuju dan bagikan data</button> "
                        + "<button onclick='Android.termandcondi(-2)'>Setuju tanpa data</button> <button onclick='Android.termandcondi(0)'>Tolak</button>");
            case "/fwd/addcard.php": {
                String mid = p(p, "merchantid").isEmpty() ? p(p, "merchant_id") : p(p, "merchantid");
                JSONObject mer = merchant(mid);
                if (mer == null) return html("Tambah Kartu", "<p>Merchant tidak ditemukan.</p>");
                if (m == null) return html("Tambah Kartu " + mer.getString("name"), "<p>Sesi berakhir, silakan login kembali.</p><button onclick='Android.Close()'>Tutup</button>");
                if (card(m, mid) != null && m.getString("CanUpgrade").equals("1")) return page("/fwd/activation.php", p); // the app's activation URL is addcard_url
                JSONObject f = card(m, mid) == null ? addCard(m, mid) : null;
                if (f != null) return html("Tambah Kartu " + mer.getString("name"), "<p>" + esc(f.getString("desc")) + "</p><button onclick='Android.Close()'>Tutup</button>");
                return done("Tambah Kartu " + mer.getString("name"), "Kartu " + mer.getString("name") + " sudah aktif.");
            }
            case "/fwd/activation.php": {
                if (m == null) return html("Aktivasi", "<p>Sesi berakhir, silakan login kembali.</p><button onclick='Android.Close()'>Tutup</button>");
                m.put("CanUpgrade", "0");
                for (JSONObject c : list(m.getJSONArray("cards")))
                    if (c.getString("membercode").equals("-")) c.put("membercode", "MAX-" + m.getString("user_id"));
                return done("Aktivasi", "Akun " + m.getString("fullname") + " sudah aktif.");
            }
            case "/fwd/claim.php":
            case "/fwd/claimmerch.php": {
                JSONObject v = find(db.getJSONArray("vouchers"), "coupon_code", p(p, "code"));
                if (v == null) return html("Klaim Voucher", "<p>Voucher tidak ditemukan.</p>");
                JSONObject j = couponJson(v);
                String info = "<p>Kode: <b id='code'>" + esc(v.getString("coupon_code")) + "</b></p><p>" + esc(j.getString("coupon_description")) + "</p>";
                if (j.getInt("coupon_status") != 0) return html("Klaim Voucher", info + "<p>Voucher sudah digunakan atau kedaluwarsa.</p>");
                if (path.endsWith("claimmerch.php")) return html("Voucher Merchant", info + "<p>Tunjukkan kode ini di merchant.</p>");
                if (!p(p, "confirm").equals("1"))
                    return html("Klaim Voucher", info + "<a id='claim' href='?code=" + esc(v.getString("coupon_code")) + "&amp;confirm=1'>Klaim sekarang</a>");
                v.put("coupon_status", 1).put("timestamp_used", now());
                return html("Klaim Voucher", info + "<p>Voucher berhasil diklaim.</p><script>alert('{\"code\":\"1\"}');</script>");
            }
            case "/fwdnew/exc_create_pin.php":
            case "/fwdnew/exc_manage_pin.php": {
                boolean change = path.endsWith("manage_pin.php");
                String title = change ? "Ubah PIN" : "Buat PIN";
                String msg = "";
                if (p.containsKey("pin")) {
                    if (m == null) msg = "Sesi berakhir, silakan login kembali.";
                    else if (!p(p, "pin").equals(p(p, "repin"))) msg = "PIN tidak sama";
                    else {
                        JSONObject r = storePin(m, p(p, "oldpin"), p(p, "pin"), change);
                        if (r.getString("code").equals("0")) return done(title, r.getString("desc"));
                        msg = r.getString("desc");
                    }
                }
                return html(title, "<p id='msg'>" + esc(msg) + "</p><form method='post'>" + hidden(p, "token", "appid", "MemberID")
                        + (change ? "PIN lama <input name='oldpin' type='password' maxlength='6'><br>" : "")
                        + "PIN baru <input name='pin' type='password' maxlength='6'><br>Ulangi PIN <input name='repin' type='password' maxlength='6'><br>"
                        + "<button type='submit'>Simpan</button></form>");
            }
            case "/fwdnew/faq.php": {
                StringBuilder b = new StringBuilder();
                for (JSONObject f : list(db.getJSONArray("faq"))) b.append("<h4>").append(esc(f.getString("q"))).append("</h4><p>").append(esc(f.getString("a"))).append("</p>");
                return html("Help & Support", b.toString());
            }
            case "/fwdnew/getpoint.php":
                return html("How to get points", db.getString("getpoint"));
            case "/fwd/rating.php": {
                String rid = p(p, "redemption_id").isEmpty() ? p(p, "idredeem") : p(p, "redemption_id");
                JSONObject of = offer(rid);
                if (of == null) return html("Ulasan", "<p>Promo tidak ditemukan.</p>");
                StringBuilder b = new StringBuilder("<p>Rating " + esc(rating(of)) + "</p>");
                for (JSONObject r : list(db.getJSONArray("ratings")))
                    if (r.getString("redemption_id").equals(rid)) b.append("<p>").append(r.get("rating")).append(" - ").append(esc(r.getString("notes"))).append("</p>");
                return html("Ulasan " + of.getString("description"), b.toString());
            }
            case "/new/alodokter/hospital.php": {
                JSONObject h = find(db.getJSONArray("hospitals"), "id_provider", p(p, "id_provider").isEmpty() ? p(p, "data") : p(p, "id_provider"));
                if (h == null) return html("Rumah Sakit", "<p>Rumah sakit tidak ditemukan.</p>");
                Date day = new Date(System.currentTimeMillis() + 86400000L);
                String date = new String[]{"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu"}[Integer.parseInt(new SimpleDateFormat("u").format(day)) % 7]
                        + ", " + new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).format(day);
                StringBuilder b = new StringBuilder("<p>" + esc(h.getString("address")) + "</p>");
                for (JSONObject d : list(h.getJSONArray("doctors"))) {
                    b.append("<h4>").append(esc(d.getString("name"))).append("</h4><p>").append(esc(d.getString("specialist"))).append("</p>");
                    for (int i = 0; i < d.getJSONArray("slots").length(); i++) {
                        String t = d.getJSONArray("slots").getString(i);
                        b.append("<a href='book.php?token=").append(esc(p(p, "token"))).append("&amp;doctor_id=").append(d.getString("doctor_id"))
                                .append("&amp;date=").append(esc(java.net.URLEncoder.encode(date, "UTF-8"))).append("&amp;time=").append(t).append("'>")
                                .append(esc(date)).append(" ").append(t).append("</a><br>");
                    }
                }
                return html(h.getString("rs_name"), b.toString());
            }
            case "/new/alodokter/book.php": {
                if (m == null) return html("Reservasi", "<p>Sesi berakhir, silakan login kembali.</p>");
                JSONObject r = book(m, p(p, "doctor_id"), p(p, "date"), p(p, "time"));
                return r.getString("code").equals("0") ? done("Reservasi", r.getString("desc")) : html("Reservasi", "<p>" + esc(r.getString("desc")) + "</p>");
            }
            case "/fwd/page.php": {
                JSONObject pg = db.getJSONObject("pages").optJSONObject(p(p, "p"));
                return html(pg == null ? "FWD MAX" : pg.getString("title"), (pg == null ? "<p>" + esc(p(p, "p")) + "</p>" : pg.getString("body")) + DONE);
            }
            case "/eservices/":
            case "/eservices/index.php":
                return html("eServices", "<p>Layanan polis online.</p>" + DONE);
            default:
                return null; // no page here: 404
        }
    }
}

/*
 * Checks how the card reply is parsed: which values reach the CardCallback, and that the member id
 * is stored in shared preferences. card builds a complete reply object, and parse feeds any reply
 * through LoyaltyCard.parseCardDetail and records each callback as a list entry. The test then
 * compares those lists against fixed expectations.
 */
package app.coupon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card reply (cardlistpermerchant.php) the home screen rests on. (The points label: CardJobsTest.) */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {

    /**
     * Builds a full card with every key the parser reads. The tests then add, change or remove
     * single keys to see the effect on one slot of the parsed result.
     */
    private static JSONObject card(String merchantId, String memberType) throws Exception {
        return new JSONObject().put("requestid", "9").put("name", "AdMedika").put("merchantid", merchantId).put("card_image_small", "c.png")
                .put("point", 1500).put("memberfullname", "Rina Putri").put("membercode", "M-1").put("memberid", "FWD1").put("userid", "7")
                .put("users_code", "U7").put("show_rating", "0").put("member_type", memberType).put("use_point", 0).put("color_card", "00A0AF")
                .put("merchant_type", "NORMAL_Exist").put("addcard_url", "a").put("contact_list", new JSONArray())
                .put("icon_list", new JSONArray().put(new JSONObject().put("id", "17").put("icon_text", "Promo Web").put("icon_url", "p.php")))
                .put("AdMedikaNoKartu", "K1").put("AdMedikaNoPolis", "P1").put("AdMedikaNoPeserta", "S1").put("AdMedikaPemegangPolis", "H1")
                .put("AdMedikaDOB", "01-01-1990").put("AdMedikaGender", "L").put("QRADS_URL", "q.php");
    }

    /** Parses a reply and names what the callback got. */
    private static List<Object> parse(Object reply) {
        // Expects parseCardDetail to call back before it returns, because the list is returned
        // right after the call with no waiting.
        List<Object> got = new ArrayList<>();
        LoyaltyCard.parseCardDetail(RuntimeEnvironment.getApplication(), new LoyaltyCard.CardCallback() {
            @Override
            public void onCardParsed(LoyaltyCard c) {
                got.addAll(Arrays.asList(c.getMerchantId(), c.getMemberId(), c.getPoint(), c.isNeedCallScript(), c.getOfferType(),
                        c.getAdMedikaNoKartu(), c.getAdMedikaNoPolis(), c.getAdMedikaDob(), c.getAdMedikaGender(), c.getAdMedikaPemegangPolis(),
                        c.getQrAdsUrl(), c.getCanUpgrade(), c.getPromoIconUrl(), c.getPromoIconText(), c.getJsonArray().length()));
            }

            @Override
            public void onError(String message) {
                got.add("error " + message);
            }

            @Override
            public void onMessage(String message) {
                got.add("message " + message);
            }
        }, reply.toString());
        return got;
    }

    @Test
    public void cardReplyParsing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Expects a CC member card with merchant_type NORMAL_Exist to give OfferType
        // NORMAL_EXISTED, no call script, and CanUpgrade "0" when that key is absent. The icon
        // list's single entry becomes the promo icon. The birth-date slot holding "S1" and the
        // empty gender are the expected results for this member type.
        assertEquals(Arrays.asList("10047", "FWD1", 1500, false, LoyaltyCard.OfferType.NORMAL_EXISTED, "K1", "P1", "S1", "", "H1",
                "q.php", "0", "p.php", "Promo Web", 1), parse(new JSONObject().put("cards", new JSONArray().put(card("10047", "CC")))));
        // Parsing a card also stores its memberid in shared preferences, which is read back here.
        assertEquals("FWD1", context.getSharedPreferences("FWD", Context.MODE_PRIVATE).getString("MEMBERID", ""));
        JSONObject ph = card("10049", "PH").put("CanUpgrade", "1").put("use_point", 2);
        ph.remove("QRADS_URL");
        // Changes the card to member type PH with CanUpgrade "1" and use_point 2. The call-script
        // flag then turns true, the birth date and gender come through, the policy-holder slot is
        // empty, and the removed QR address reads as an empty string.
        assertEquals(Arrays.asList("10049", "FWD1", 1500, true, LoyaltyCard.OfferType.NORMAL_EXISTED, "K1", "P1", "01-01-1990", "L", "",
                "", "1", "p.php", "Promo Web", 1), parse(new JSONObject().put("cards", new JSONArray().put(ph))));
        // A reply with no cards but with a code and desc goes to onMessage, carrying the desc
        // text.
        assertEquals(Arrays.asList("message Invalid token, please logout and login again"),
                parse(new JSONObject().put("code", "1").put("desc", "Invalid token, please logout and login again")));
        JSONObject noUserId = card("10050", "CC");
        noUserId.remove("userid");
        // Four inputs each make the first callback onError with "Error data": an empty cards
        // array, a reply with no cards key, a non-JSON string and a card missing userid. Only the
        // first entry of each list is compared.
        assertEquals(Arrays.asList("error Error data", "error Error data", "error Error data", "error Error data"), Arrays.asList(
                parse(new JSONObject().put("cards", new JSONArray())).get(0), parse(new JSONObject()).get(0), parse("not json").get(0),
                parse(new JSONObject().put("cards", new JSONArray().put(noUserId))).get(0)));
    }
}

/*
 * Models a member's loyalty card and talks to the card backend: each network method posts a form
 * built from the session token, the app id and call-specific fields to an endpoint under the
 * app_link resource, then reports to a callback interface declared below. Card detail follows a
 * cache-first path: loadCard reads the preference value keyed by the CARD section and merchant id,
 * and only on a miss calls fetchCardAndCache, which stores the raw response before parseCardDetail
 * reads it back. Transactions follow the same pattern under the HISTORYTRANS section, keyed by the
 * session profile's merchant id. Across these callbacks, a response with "code" but not the
 * expected data goes to onMessage with its "desc", and unparseable JSON goes to onError("Error
 * data"). Java serialization carries the one JSONArray field as text through writeObject and
 * readObject.
 */
package app.coupon;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.redemption.Redemption;
import app.redemption.UserDatabase;

import id.co.fwd.max.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built three ways: the seven-argument constructor for the card list, the eight-argument one for
 * the merchant list, and the long one for a parsed card detail; fields a constructor does not set
 * stay at their Java defaults.
 */
public class LoyaltyCard implements Serializable {
    String memberCode;
    String passionUrl;
    String buyInsuranceUrl;
    private String requestId;
    private String name;
    private String merchantId;
    private String cardImageSmall;
    private String cardImage;
    /**
     * Points balance, read with getInt from the "point" key in both the card list and the card
     * detail.
     */
    private int point;
    /**
     * Set only through setCardType from the merchant list's register_method text; stays null for
     * cards built by the other two constructors or for text it does not recognise.
     */
    private CardStatus cardType;
    /**
     * Boxed Boolean, so it stays null unless setAllowTransfer receives "yes" or "no".
     */
    private Boolean allowTransfer;
    private Boolean allowRedeem;
    private String userId;
    private String addCardUrl;
    private String memberFullName;
    private String memberId;
    /**
     * Raw list; parseCardDetail fills it with OfferSummary entries for merchant 10042 and with an
     * empty list for every other merchant.
     */
    private ArrayList offers;
    String memberType;
    /**
     * Holds the colour with a leading "#" that setCardColor adds, so the server value must not
     * already carry one.
     */
    private String cardColor;
    String showRating;
    private ArrayList icons;
    private String promoIconUrl;
    private String promoIconText;
    /**
     * Stored as a flag from an int, nonzero meaning true; parseCardDetail passes the card's
     * use_point value into it.
     */
    private boolean needCallScript;
    /**
     * Stays null when the lowercased merchant_type matches none of the four setOfferType cases.
     */
    private OfferType offerType;
    /**
     * Transient because JSONArray cannot go through Java serialization; it is rebuilt from
     * jsonText in readObject.
     */
    private transient JSONArray jsonArray;
    /**
     * Written only by writeObject just before the default serialization, so on a live object it
     * may lag behind jsonArray.
     */
    private String jsonText;


    String profileImage;
    private ArrayList contacts;
    /**
     * Filled only for merchants 10047 and 10049 in parseCardDetail; other cards get empty strings.
     */
    private String adMedikaPemegangPolis, adMedikaNoPolis, adMedikaNoKartu, adMedikaDob, adMedikaGender;
    private ArrayList offerCategories;

    private String usersCode;
    private ArrayList passionStories;
    private ArrayList buyInsuranceList;

    /**
     * Text flag from the card's CanUpgrade key, defaulting to "0" when that key cannot be read.
     */
    private String canUpgrade;
    /**
     * Only the 10047 and 10049 branches of parseCardDetail read QRADS_URL; every other card gets
     * an empty string.
     */
    private String qrAdsUrl;

    // Walks the text in 4000-character chunks.
    public static void logChunked(String s) {
        // Recurses on the tail beyond the first 4000 characters, so a 9000-character string
        // recurses on 5000 and then on 1000 characters and stops there; depth grows by one per
        // full 4000 characters.
        if (s.length() > 4000) {
            logChunked(s.substring(4000));
        }
    }

    /**
     * Hands the raw response text to onCardData without parsing it, so caching and parsing stay
     * with fetchCardAndCache and parseCardDetail.
     */
    public static void fetchMerchantCards(final CardDataCallback callback, String merchantId, final Context context) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("merchantid", merchantId);
        parameters.put("token", Session.instance.getToken());
        parameters.put("appid", context.getString(R.string.app_id));
        parameters.put("appver", "3.80");
        // The flag is sent as the text "1".
        parameters.put("From_HOMEPAGE", String.valueOf(1));


        // The script name is appended directly to the app_link resource value, as in every request
        // in this class.
        String serviceUrl = context.getResources().getString(R.string.app_link) + "cardlistpermerchant.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                // Transport errors pass straight through with the request's own message, unlike
                // parse errors, which use "Error data".
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                // Runs before the callback, so the whole response is walked in chunks first.
                logChunked(response);
                callback.onCardData(response);
                // Each onResponse in this class returns null; results reach the caller only
                // through the callback.
                return null;
            }
        };
    }

    /**
     * Requests the full merchant list with catname "All" and turns every entry of the "item" array
     * into a LoyaltyCard through the eight-argument constructor.
     */
    public static void fetchMerchants(final MerchantsCallback callback, final Context context) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("catname", "All");
        parameters.put("appid", context.getString(R.string.app_id));

        String serviceUrl = context.getResources().getString(R.string.app_link) + "merchantlist.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                ArrayList items = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Three outcomes: an "item" array gives the list, a "code" without items gives
                    // the server's desc as a message, and anything else is reported as a data
                    // error.
                    if (jsonObject.has("item")) {

                        JSONArray jsonArray = jsonObject.getJSONArray("item");

                        // Keeps server order; an empty "item" array still calls onMerchantsLoaded,
                        // with an empty list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);

                            // getString throws if any of these eight keys is missing, which drops
                            // the whole list and ends in the catch below rather than skipping one
                            // entry.
                            String requestId = item.getString("id");
                            String name = item.getString("merchant_name");
                            String merchantId = item.getString("merchantid");
                            String cardImageSmall = item.getString("card_image_small");
                            // register_method feeds setCardType, new_action feeds setAllowTransfer
                            // and exist_action feeds setAllowRedeem through the constructor.
                            String cardType = item.getString("register_method");
                            String allowTransfer = item.getString("new_action");
                            String allowRedeem = item.getString("exist_action");
                            String addCardUrl = item.getString("addcard_url");

                            items.add(new LoyaltyCard(requestId, name, merchantId, cardImageSmall, cardType, allowTransfer, allowRedeem, addCardUrl));


                        }
                        // Called once, after every entry parsed, so the callback never sees a
                        // partial list.
                        callback.onMerchantsLoaded(items);
                    } else if (jsonObject.has("code")) {
                        callback.onMessage(jsonObject.getString("desc"));
                    } else {
                        callback.onError("Error data");
                    }


                } catch (JSONException ex) {
                    // A missing key, a wrong type or malformed JSON all land here with the same
                    // "Error data" text.
                    callback.onError("Error data");
                    ex.printStackTrace();
                }

                return null;
            }
        };
    }




    /**
     * Delivers the card only through the callback; the value returned by parseCardDetail is not
     * used here.
     */
    public static void loadCard(final CardCallback callback, final String merchantId, final Context context) {

        // Key is the CARD section text, an underscore and the merchant id, for example the section
        // text followed by "_10042"; once it exists the card is parsed from the cache with no
        // network call.
        if (PrefsHelper.hasKey(context, PrefsHelper.PrefSection.CARD.toString()+ "_" +merchantId)){
            String data = PrefsHelper.getStoredValue(context, PrefsHelper.PrefSection.CARD.toString()+ "_" +merchantId);
            parseCardDetail(context, callback, data);
        }else{
            // On a cache miss the fetch stores the response under the same key, and onCardFetched
            // then reads it back rather than receiving the text directly.
            fetchCardAndCache(new CardFetchCallback() {
                @Override
                public void onCardFetched() {
                    // Relies on fetchCardAndCache calling putValue before onCardFetched, which it
                    // does, so the key is present here.
                    String data = PrefsHelper.getStoredValue(context, PrefsHelper.PrefSection.CARD.toString()+ "_" +merchantId);
                    parseCardDetail(context,callback, data);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }

                @Override
                public void onMessage(String message) {
                    callback.onMessage(message);
                }
            }, merchantId, context);
        }
    }

    /**
     * Loads the member's cards from cardlist.php and builds each with the seven-argument
     * constructor.
     */
    public static void fetchCards(final CardsCallback callback, final Context context) {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("appid", context.getResources().getString(R.string.app_id));
        parameters.put("appver", "3.80");

        String serviceUrl = context.getResources().getString(R.string.app_link) + "cardlist.php";

       FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                ArrayList items = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("cards")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("cards");

                        // Walks the array from the end, so server order A, B, C becomes list order
                        // C, B, A; sortCards reverses the index again when it sends the order
                        // back.
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            JSONObject item = jsonArray.getJSONObject(i);

                            String requestId = item.getString("requestid");
                            String name = item.getString("name");
                            String merchantId = item.getString("merchantid");
                            String cardImageSmall = item.getString("card_image_small");
                            // getInt throws for a point value that cannot be read as a number,
                            // which ends the whole parse in onError.
                            int point = item.getInt("point");
                            String memberCode = item.getString("membercode");
                            String memberId = item.getString("memberid");

                            items.add(new LoyaltyCard(requestId, name, merchantId, cardImageSmall, point, memberCode, memberId));
                        }
                        // An empty "cards" array still reports success with an empty list.
                        callback.onCardsLoaded(items);
                    } else if (jsonObject.has("code")) {
                        callback.onMessage(jsonObject.getString("desc"));
                    } else {
                        callback.onError("Error data");
                    }

                } catch (JSONException ex) {
                    callback.onError("Error data");
                    ex.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Parses one card-detail response and reports the built card through onCardParsed; the return
     * value is null on every path.
     */
    public static LoyaltyCard parseCardDetail(final Context context, final CardCallback callback, String response) {
        // Steps over the response in 1000-character chunks without doing anything.
        for(int i=0; i<= response.length()/1000; i++){

        }



        try {
            // Malformed JSON, or a "cards" array with no first element, is caught by the outer
            // catch, since those steps run before the inner try.
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("cards")) {

                JSONArray cards = jsonObject.getJSONArray("cards");
                // Only the first card of the array is used; any further entries are ignored.
                JSONObject card = cards.getJSONObject(0);

                ArrayList<ContactItem> contact_list = new ArrayList<>();
                // Never filled; this empty list is what every card other than 10042 receives as
                // its passion stories, while 10042 gets the separate item list below.
                ArrayList<SevenValueRecord> passion_story_list = new ArrayList<>();
                ArrayList<SevenValueRecord> passion_story_item_list = new ArrayList<>();
                ArrayList<VoucherSummary> buy_insurance_item_list = new ArrayList<>();
                ArrayList<FourValueRecord> iconList = new ArrayList<>();
                ArrayList<FourValueBean> offer_category_list_item_list = new ArrayList<>();
                ArrayList<OfferSummary> redemptions_item_list = new ArrayList<>();
                ArrayList<OfferSummary> offerList = new ArrayList<>();
                ArrayList<FourValueBean> offer_category_list = new ArrayList<>();

                boolean isPassion = false;
                // The same id is checked again further down to choose the constructor call, so
                // both checks must change together.
                if (card.getString("merchantid").equals("10042")){
                    isPassion = true;
                }
                try {
                    if (isPassion){
                        // All three top-level arrays are read before anything is written, so a
                        // response missing any of them throws before the redemptions table is
                        // cleared.
                        JSONArray passion_story = jsonObject.getJSONArray("fwd_passion_story");
                        JSONArray buy_insurance = jsonObject.getJSONArray("fwd_buy_insurance");
                        JSONArray redemptions = jsonObject.getJSONArray("redemptions");

                        // Contacts are parsed here for the 10042 card, but the list is cleared and
                        // rebuilt from the same array further down, so only that second pass
                        // reaches the card.
                        JSONArray contactList = card.getJSONArray("contact_list");
                        for (int j = 0; j < contactList.length(); j++) {
                            JSONObject contact = contactList.getJSONObject(j);

                            String type = contact.getString("type");
                            String text = contact.getString("text");

                            String phoneNo = contact.getString("contact");
                            contact_list.add(new ContactItem(type, text, phoneNo));
                        }
                        // Each buy-insurance entry must carry all seven keys; one missing key
                        // aborts the whole card with "Error data".
                        for (int j = 0; j < buy_insurance.length(); j++) {
                            JSONObject items = buy_insurance.getJSONObject(j);

                            String id = items.getString("id");
                            String title = items.getString("title");
                            String link = items.getString("link");

                            String image = items.getString("image");
                            String thumbnail = items.getString("thumbnail");
                            String desc_1 = items.getString("desc_1");
                            String desc_2 = items.getString("desc_2");
                            buy_insurance_item_list.add(new VoucherSummary(id, title, link, image,thumbnail, desc_1, desc_2));
                        }
                        // These entries go into passion_story_item_list, which only the 10042
                        // branch hands to the constructor.
                        for (int j = 0; j < passion_story.length(); j++) {
                            JSONObject items = passion_story.getJSONObject(j);

                            String id = items.getString("id");
                            String title = items.getString("title");
                            String link = items.getString("link");

                            String image = items.getString("image");
                            String thumbnail = items.getString("thumbnail");
                            String createdate = items.getString("createdate");
                            String category = items.getString("category");
                            passion_story_item_list.add(new SevenValueRecord(id, title, link, image,thumbnail, createdate, category));
                        }

                        // offer_cat_list is read only for the isPassion card. Its view_order goes
                        // into the FourValueBean's viewOrder.
                        JSONArray offer_cat_list = jsonObject.getJSONArray("offer_cat_list");
                        for (int j = 0; j < offer_cat_list.length(); j++) {
                            JSONObject items = offer_cat_list.getJSONObject(j);

                            String id = items.getString("id");
                            String name = items.getString("name");
                            String viewOrder = items.getString("view_order");
                            String image = items.getString("image");
                            offer_category_list_item_list.add(new FourValueBean(id, name, viewOrder, image));
                        }

                        // The table is emptied before the loop, so stored redemptions always
                        // mirror the latest response; if entry j fails to parse, entries before j
                        // stay inserted and the card is not delivered.
                        UserDatabase db = new UserDatabase(context);
                        db.deleteAllRedemptions();

                        // One Redemption instance is reused for every row, and all of its setters
                        // run on each pass, so no value from the previous row remains when
                        // insertRedemption is called.
                        Redemption redemption = new Redemption();
                        for (int j = 0; j < redemptions.length(); j++) {
                            JSONObject items = redemptions.getJSONObject(j);

                            String offer_category_id = items.getString("offer_category_id");
                            String merchant_id = items.getString("merchant_id");
                            String merchant_name = items.getString("merchant_name");
                            String wl_checked = items.getString("wl_checked");
                            String offer_rating = items.getString("offer_rating");
                            String distance = items.getString("distance");
                            String redemption_id = items.getString("redemption_id");
                            String redeem_message = items.getString("redeem_message");
                            String description = items.getString("description");
                            // Read as an int here, while most other redemption fields are kept as
                            // strings.
                            int point = items.getInt("point");
                            String type_image = items.getString("type_image");

                            String redemption_info = items.getString("redemption_info");
                            String term_condition = items.getString("term_condition");
                            String need_call_script = items.getString("need_call_script");
                            String point_message = items.getString("point_message");
                            String redeem_available = items.getString("redeem_available");
                            String offer_enddate = items.getString("offer_enddate");

                            redemption.setOfferCategoryId(offer_category_id);
                            redemption.setMerchantId(merchant_id);
                            redemption.setMerchantName(merchant_name);
                            redemption.setWlChecked(wl_checked);
                            redemption.setOfferRating(offer_rating);
                            redemption.setDistance(distance);
                            redemption.setRedemptionId(redemption_id);
                            redemption.setRedeemMessage(redeem_message);
                            redemption.setDescription(description);
                            redemption.setPoint(point);
                            redemption.setTypeImage(type_image);
                            redemption.setRedemptionInfo(redemption_info);
                            redemption.setTermCondition(term_condition);
                            redemption.setNeedCallScript(need_call_script);
                            redemption.setPointMessage(point_message);
                            redemption.setRedeemAvailable(redeem_available);
                            // A distance of exactly "-1" stores a fake distance of "999999999";
                            // any other value, for example "2.5", is copied unchanged. The
                            // distance field itself keeps "-1" either way.
                            if (items.getString("distance").equals("-1")) {
                                redemption.setFakeDistance("999999999");
                            } else {
                                redemption.setFakeDistance(items.getString("distance"));
                            }

                            redemption.setOfferEnddate(offer_enddate);

                            db.insertRedemption(redemption);


                            // redemption_id and need_call_script are read again with getInt, so a
                            // non-numeric value throws here, after this row has already been
                            // written to the database.
                            redemptions_item_list.add(new OfferSummary(merchant_name, redeem_available, offer_category_id, wl_checked, offer_rating,distance, items.getInt("redemption_id"), redeem_message,description, point, type_image, redemption_info, term_condition, merchant_id, items.getInt("need_call_script"), point_message ));
                        }
                    }

                    // Read for every merchant, so a card without contact_list fails the whole
                    // parse.
                    JSONArray contactList = card.getJSONArray("contact_list");
                    // The isPassion block has filled the list already; it is filled once, here.
                    contact_list.clear();
                    for (int j = 0; j < contactList.length(); j++) {
                        JSONObject contact = contactList.getJSONObject(j);

                        String type = contact.getString("type");
                        String text = contact.getString("text");

                        String phoneNo = contact.getString("contact");
                        contact_list.add(new ContactItem(type, text, phoneNo));
                    }


                    // The same icon_list array is also passed whole into the constructor as the
                    // card's jsonArray.
                    JSONArray iconArray = card.getJSONArray("icon_list");

                    LoyaltyCard llcard = null;


                    // Stay empty when no icon has id 15 or 17.
                    String promoUrl = "";
                    String promoTitle = "";


                    for (int i = 0; i < iconArray.length(); i++) {
                        JSONObject item = iconArray.getJSONObject(i);

                        String id = item.getString("id");
                        String text = item.getString("icon_text");
                        String iconUrl = item.getString("icon_url");
                        // The fourth value is always an empty string for icons built here.
                        iconList.add(new FourValueRecord(id, text,iconUrl,""));

                        // Later matches overwrite earlier ones: icons with id 15 and then 17 leave
                        // the promo URL and text from icon 17.
                        if(item.getString("id").equalsIgnoreCase("15")|| item.getString("id").equalsIgnoreCase("17")){
                            promoUrl = item.getString("icon_url");
                            promoTitle = item.getString("icon_text");
                        }
                    }

                    // Stores the four-character text "null", not a null reference.
                    PrefsHelper.saveShareCode(context, "null");

                    // Saved before the card is built, so it stays saved even if a later key is
                    // missing and the parse ends in onError.
                    PrefsHelper.saveMemberId(context, card.getString("memberid"));


                    // Any failure reading CanUpgrade, including a missing key, leaves the default
                    // "0".
                    String canUpgrade = "0";
                    try{
                        canUpgrade =  card.getString("CanUpgrade");
                    }catch (Exception e){

                    }

                    // Merchants 10047 and 10049 share this branch; they also read the optional
                    // QRADS_URL, defaulting to an empty string.
                    if(card.getString("merchantid").equals("10047") || card.getString("merchantid").equals("10049")){
                        String qrAdsUrl = "";
                        try{
                            qrAdsUrl = card.getString("QRADS_URL");
                        }catch (Exception e){

                        }
                        // The branches differ only in the adMedika arguments. For member_type
                        // "PH": adMedikaPemegangPolis is empty, and AdMedikaNoKartu,
                        // AdMedikaNoPolis, AdMedikaDOB and AdMedikaGender fill the next four.
                        if(card.getString("member_type").equals("PH")) {
                            // card_image_small fills both the small and the full image; use_point
                            // fills the needCallScript flag; merchant_type is lowercased so
                            // "PROMO" becomes "promo" and maps to OfferType.PROMO.
                            llcard = new LoyaltyCard(
                                    card.getString("show_rating"),
                                    card.getString("member_type"),
                                    iconList,
                                    offerList,
                                    "",
                                    buy_insurance_item_list,
                                    offer_category_list,
                                    "",
                                    passion_story_list,
                                    card.getString("requestid"),
                                    card.getString("name"),
                                    card.getString("merchantid"),
                                    card.getString("card_image_small"),
                                    card.getString("card_image_small"),
                                    card.getInt("point"),
                                    card.getString("memberfullname"),
                                    card.getString("membercode"),
                                    card.getString("memberid"),
                                    card.getJSONArray("icon_list"),
                                    contact_list,
                                    card.getInt("use_point"),
                                    card.getString("color_card"),
                                    card.getString("merchant_type").toLowerCase(),
                                    card.getString("addcard_url"),
                                    card.getString("userid"),
                                    "",
                                    card.getString("AdMedikaNoKartu"),
                                    card.getString("AdMedikaNoPolis"),
                                    card.getString("AdMedikaDOB"),
                                    card.getString("AdMedikaGender"),
                                    card.getString("users_code"),
                                    "",
                                    promoUrl,
                                    promoTitle,
                                    qrAdsUrl,
                                    canUpgrade
                            );
                        }else{
                            // For any other member_type the adMedika slots take
                            // AdMedikaPemegangPolis, AdMedikaNoKartu, AdMedikaNoPolis, then the
                            // value of AdMedikaNoPeserta in the adMedikaDob position, and an empty
                            // gender.
                            llcard = new LoyaltyCard(
                                    card.getString("show_rating"),
                                    card.getString("member_type"),
                                    iconList,
                                    offerList,
                                    "",
                                    buy_insurance_item_list,
                                    offer_category_list,
                                    "",
                                    passion_story_list,
                                    card.getString("requestid"),
                                    card.getString("name"),
                                    card.getString("merchantid"),
                                    card.getString("card_image_small"),
                                    card.getString("card_image_small"),
                                    card.getInt("point"),
                                    card.getString("memberfullname"),
                                    card.getString("membercode"),
                                    card.getString("memberid"),
                                    card.getJSONArray("icon_list"),
                                    contact_list,
                                    card.getInt("use_point"),
                                    card.getString("color_card"),
                                    card.getString("merchant_type").toLowerCase(),
                                    card.getString("addcard_url"),
                                    card.getString("userid"),
                                    card.getString("AdMedikaPemegangPolis"),
                                    card.getString("AdMedikaNoKartu"),
                                    card.getString("AdMedikaNoPolis"),
                                    card.getString("AdMedikaNoPeserta"),
                                    "",
                                    card.getString("users_code"),
                                    "",
                                    promoUrl,
                                    promoTitle,
                                    qrAdsUrl,
                                    canUpgrade
                            );
                        }

                    }else if(card.getString("merchantid").equals("10042")){
                         // Only this branch receives the lists filled from the response
                         // (redemptions as offers, offer categories, passion stories) plus
                         // profile_image and two top-level URLs read from the response object, not
                         // from the card.
                         llcard = new LoyaltyCard(
                                card.getString("show_rating"),
                                card.getString("member_type"),
                                iconList,
                                redemptions_item_list,
                                card.getString("profile_image"),
                                 buy_insurance_item_list,
                                offer_category_list_item_list,
                                jsonObject.getString("fwd_passion_url"),
                                 passion_story_item_list,
                                card.getString("requestid"),
                                card.getString("name"),
                                card.getString("merchantid"),
                                card.getString("card_image_small"),
                                card.getString("card_image_small"),
                                card.getInt("point"),
                                card.getString("memberfullname"),
                                card.getString("membercode"),
                                card.getString("memberid"),
                                card.getJSONArray("icon_list"),
                                contact_list,
                                card.getInt("use_point"),
                                card.getString("color_card"),
                                card.getString("merchant_type").toLowerCase(),
                                card.getString("addcard_url"),
                                card.getString("userid"),
                                "",
                                "",
                                "",
                                "",
                                "",
                                card.getString("users_code"),
                                 jsonObject.getString("fwd_buy_insurance_url"),
                                 promoUrl,
                                 promoTitle,
                                 "",
                                 canUpgrade
                        );
                    }else{
                        // Every other merchant gets empty lists for offers, insurance, categories
                        // and stories, and empty strings for the profile image, the URLs and the
                        // adMedika fields.
                        llcard = new LoyaltyCard(
                                card.getString("show_rating"),
                                card.getString("member_type"),
                                iconList,
                                offerList,
                                "",
                                buy_insurance_item_list,
                                offer_category_list,
                                "",
                                passion_story_list,
                                card.getString("requestid"),
                                card.getString("name"),
                                card.getString("merchantid"),
                                card.getString("card_image_small"),
                                card.getString("card_image_small"),
                                card.getInt("point"),
                                card.getString("memberfullname"),
                                card.getString("membercode"),
                                card.getString("memberid"),
                                card.getJSONArray("icon_list"),
                                contact_list,
                                card.getInt("use_point"),
                                card.getString("color_card"),
                                card.getString("merchant_type").toLowerCase(),
                                card.getString("addcard_url"),
                                card.getString("userid"),
                                "",
                                "",
                                "",
                                "",
                                "",
                                card.getString("users_code"),
                                "",
                                promoUrl,
                                promoTitle,
                                "",
                                canUpgrade
                        );
                    }





                    // Each branch above assigns llcard, so reaching this line means a card was
                    // built and is delivered.
                    if (llcard != null ) {
                        callback.onCardParsed(llcard);
                    }
                } catch (JSONException ex) {
                    // Catches failures from the redemption loop through the constructor arguments,
                    // after the share code and member id may already have been saved.
                    callback.onError("Error data");
                    ex.printStackTrace();
                }
            } else {
                // No "cards" key: a "code" gives the server's desc as a message; otherwise it is a
                // data error.
                if (jsonObject.has("code")) {
                    callback.onMessage(jsonObject.getString("desc"));
                } else {
                    callback.onError("Error data");
                }
            }
        } catch (JSONException ex) {
            callback.onError("Error data");
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the card detail and caches the raw text without parsing it, so a response that later
     * fails to parse stays cached and loadCard will keep reading it.
     */
    public static void fetchCardAndCache(final CardFetchCallback callback, final String merchantId, final Context context) {
        fetchMerchantCards(new CardDataCallback() {
            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onCardData(String cardData) {
                // Must run before onCardFetched, because loadCard's handler reads this key back.
                PrefsHelper.putValue(context, PrefsHelper.PrefSection.CARD.toString()+ "_"+merchantId,cardData);
                // Records the update for this merchant under the CARD section after the value is
                // written.
                PrefsHelper.markUpdated(context, merchantId, PrefsHelper.PrefSection.CARD.toString());
                callback.onCardFetched();
            }
        }, merchantId, context);
    }

    /**
     * Sends the adapter's current card order to the server by requestId; every adapter item must
     * be a LoyaltyCard or the cast throws.
     */
    public static void sortCards(final SortCallback callback, ArrayAdapter adapter, final Context context) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("appid", context.getString(R.string.app_id));
        parameters.put("appver", "3.80");
        for (int i = 0; i < adapter.getCount(); i++) {
            // Index is reversed: with three cards C, B, A at positions 0, 1, 2, C goes to
            // orders[2], B to orders[1] and A to orders[0], undoing the reversal made by
            // fetchCards. An empty adapter sends no orders entries.
            parameters.put("orders[" + (adapter.getCount() - 1 - i) + "]", ((LoyaltyCard) adapter.getItem(i)).getRequestId());
        }

        String serviceUrl = context.getResources().getString(R.string.app_link) + "sortcard.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                // As in addCard: code "0" is sorted, another code reports desc through onMessage.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without "code" throws here and reaches onError.
                    if (jsonObject.getString("code").equals("0")) {
                        callback.onSorted();
                    } else {
                        callback.onMessage(jsonObject.getString("desc"));
                    }
                } catch (JSONException ex) {
                    callback.onError("Error data");
                }
                return null;
            }
        };
    }

    /**
     * Restores the transient jsonArray from the jsonText that writeObject stored. A card whose
     * array was never set comes back with a null array.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, JSONException {
        // Must run first so that jsonText holds the stored text before it is parsed.
        in.defaultReadObject();
        // Malformed text makes JSONArray throw JSONException, which this method declares alongside
        // the stream exceptions.
        jsonArray = jsonText == null ? null : new JSONArray(jsonText);
    }

    /**
     * org.json's JSONArray is not Serializable, so it stays transient and travels as its text form
     * in jsonText. Both shorter constructors leave jsonArray null; such a card travels with a null
     * jsonText.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Must be set before defaultWriteObject so that the text is written to the stream.
        this.jsonText = jsonArray == null ? null : jsonArray.toString();
        out.defaultWriteObject();
    }

    public String getMemberId() {
        return memberId;
    }

    public void setAddCardUrl(String addCardUrl) {
        this.addCardUrl = addCardUrl;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public void setCardImageSmall(String cardImageSmall) {
        this.cardImageSmall = cardImageSmall;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setPromoIconUrl(String promoIconUrl) {
        this.promoIconUrl = promoIconUrl;
    }

    public String getName() {
        return name;
    }

    public void setNeedCallScript(int needCallScript) {
        // Zero gives false; any other value, for example 1 or -1, gives true.
        this.needCallScript = (needCallScript != 0);
    }

    public String getPromoIconText() {
        return promoIconText;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the list held by the card itself, so changes made by the caller show up on the card.
     */
    public ArrayList getOfferCategories() {
        return offerCategories;
    }

    /**
     * Filled by setCardType from register_method text; the text "exist" maps to EXISTED and
     * "coming_soon" to COMINGSOON.
     */
    public enum CardStatus {NEW, TEMP, EXISTED, COMINGSOON, BOTH}

    public void setUsersCode(String usersCode) {
        this.usersCode = usersCode;
    }

    /**
     * Filled by setOfferType; the text "normal_exist" maps to NORMAL_EXISTED.
     */
    public enum OfferType {PROMO, NORMAL_NEW, NORMAL_EXISTED, NORMAL_BOTH}

    /**
     * parseCardDetail fills this list with OfferSummary entries, and for merchant 10042 they come
     * from the redemptions array.
     */
    public ArrayList getOffers() {
        return offers;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public ArrayList getPassionStories() {
        return passionStories;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public int getPoint() {
        return point;
    }

    public void setShowRating(String showRating) {
        this.showRating = showRating;
    }

    /**
     * Null unless the card came from the merchant list with a recognised register_method.
     */
    public CardStatus getCardType() {
        return cardType;
    }


    /**
     * This id is what deleteCard sends and what sortCards sends for each card.
     */
    public String getRequestId() {
        return requestId;
    }

    public String getAddCardUrl() {
        return addCardUrl;
    }

    public String getCardImageSmall() {
        return cardImageSmall;
    }

    public String getCardImage() {
        return cardImage;
    }

    public String getPromoIconUrl() {
        return promoIconUrl;
    }
    public String getUserId(){
        return userId;
    }

    public String getUsersCode() {
        return usersCode;
    }

    public String getShowRating() {
        return showRating;
    }


    public String getMemberType(){
        return memberType;
    }
    public String getProfileImage(){
        return profileImage;
    }

    /**
     * Reflects the int given to setNeedCallScript, which parseCardDetail takes from use_point.
     */
    public boolean isNeedCallScript() {
        return needCallScript;
    }

    public void setBuyInsuranceUrl(String buyInsuranceUrl) {
        this.buyInsuranceUrl = buyInsuranceUrl;
    }

    public void setPassionUrl(String passionUrl) {
        this.passionUrl = passionUrl;
    }

    public void setQrAdsUrl(String qrAdsUrl) {
        this.qrAdsUrl = qrAdsUrl;
    }

    public void setAdMedikaPemegangPolis(String adMedikaPemegangPolis) {
        this.adMedikaPemegangPolis = adMedikaPemegangPolis;
    }

    public void setAdMedikaNoPolis(String adMedikaNoPolis) {
        this.adMedikaNoPolis = adMedikaNoPolis;
    }

    public void setAdMedikaGender(String adMedikaGender) {
        this.adMedikaGender = adMedikaGender;
    }

    public void setAdMedikaDob(String adMedikaDob) {
        this.adMedikaDob = adMedikaDob;
    }

    public void setAdMedikaNoKartu(String adMedikaNoKartu) {
        this.adMedikaNoKartu = adMedikaNoKartu;
    }

    public void setCanUpgrade(String canUpgrade) {
        this.canUpgrade = canUpgrade;
    }

    public void setBuyInsuranceList(ArrayList buyInsuranceList) {
        this.buyInsuranceList = buyInsuranceList;
    }

    public void setCardColor(String cardColor) {
        // String concatenation gives "FF0000" becoming "#FF0000", an empty string becoming "#" and
        // null becoming "#null".
        this.cardColor = "#" + cardColor;
    }


    public void setContacts(ArrayList contacts) {
        this.contacts = contacts;
    }

    public void setAllowRedeem(String allowRedeem) {
        // Case-insensitive; any other text leaves the previous value, which is null on a new card,
        // and a null argument throws NullPointerException.
        if (allowRedeem.equalsIgnoreCase("no")) {
            this.allowRedeem = false;
        } else if (allowRedeem.equalsIgnoreCase("yes")) {
            this.allowRedeem = true;
        }
    }

    public void setOfferType(String offerType) {
        // Exact, case-sensitive match; unknown text leaves offerType unchanged, and a null
        // argument throws NullPointerException from the string switch.
        switch (offerType) {
            case "promo":
                this.offerType = OfferType.PROMO;
                break;
            case "normal_new":
                this.offerType = OfferType.NORMAL_NEW;
                break;
            case "normal_exist":
                this.offerType = OfferType.NORMAL_EXISTED;
                break;
            case "normal_both":
                this.offerType = OfferType.NORMAL_BOTH;
                break;
        }
    }

    /**
     * Fetches this member's transactions and caches the raw text before calling
     * onTransactionsSaved; parsing is left to loadTransactions.
     */
    public void fetchTransactionsAndCache(final TransactionsSavedCallback callback, final Context context) {
        fetchTransactions(new TransactionsDataCallback() {
            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }

            @Override
            public void onMessage(String message) {
                callback.onMessage(message);
            }

            @Override
            public void onTransactionsData(String transactionsData) {
                // The key uses the session profile's merchant id, not this card's merchantId, so
                // loadTransactions must read with that same id.
                PrefsHelper.putValue(context, PrefsHelper.PrefSection.HISTORYTRANS.toString() + "_" + Session.profile.getMerchantId(), transactionsData);
                // Records the update after the value is written and before the callback, mirroring
                // fetchCardAndCache.
                PrefsHelper.markUpdated(context, Session.profile.getMerchantId(), PrefsHelper.PrefSection.HISTORYTRANS.toString());
                callback.onTransactionsSaved();
            }
        }, context);
    }

    public void setMemberFullName(String memberFullName) {
        this.memberFullName = memberFullName;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setMemberCode(String memberCode) {
        this.memberCode = memberCode;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public void setIcons(ArrayList icons) {
        this.icons = icons;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPromoIconText(String promoIconText) {
        this.promoIconText = promoIconText;
    }

    public void setAllowTransfer(String allowTransfer) {
        // Same rule as setAllowRedeem: only "yes" or "no", in any case, change the flag.
        if (allowTransfer.equalsIgnoreCase("no")) {
            this.allowTransfer = false;
        } else if (allowTransfer.equalsIgnoreCase("yes")) {
            this.allowTransfer = true;
        }
    }

    public void setOfferCategories(ArrayList offerCategories) {
        this.offerCategories = offerCategories;
    }

    public void setOffers(ArrayList offers) {
        this.offers = offers;
    }

    public void setPassionStories(ArrayList passionStories) {
        this.passionStories = passionStories;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setCardType(String cardType) {
        // Case-insensitive; text matching none of the five leaves cardType as it was.
        if (cardType.equalsIgnoreCase("temp")) {
            this.cardType = CardStatus.TEMP;
        } else if (cardType.equalsIgnoreCase("new")) {
            this.cardType = CardStatus.NEW;
        } else if (cardType.equalsIgnoreCase("exist")) {
            this.cardType = CardStatus.EXISTED;
        } else if (cardType.equalsIgnoreCase("coming_soon")) {
            this.cardType = CardStatus.COMINGSOON;
        } else if (cardType.equalsIgnoreCase("both")) {
            this.cardType = CardStatus.BOTH;
        }
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }


    /**
     * Registers this card's merchant for the member; merchantId must be set on the card before the
     * call.
     */
    public void addCard(final AddCardCallback callback, Context context, RegisterMethod method) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("merchantid", merchantId);
        // String.valueOf on the enum sends its name, "MEMBERED" or "NEW_MEMBER".
        parameters.put("method", String.valueOf(method));
        parameters.put("appid", context.getString(R.string.app_id));

        String serviceUrl = context.getResources().getString(R.string.app_link) + "addcard.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Success requires code exactly "0". A response without "code" throws
                    // JSONException, which ends in onError.
                    if (jsonObject.getString("code").equals("0")) {
                        callback.onCardAdded("Add success!");
                    } else {
                        callback.onMessage(jsonObject.getString("desc"));
                    }
                } catch (JSONException ex) {
                    callback.onError("Error data");
                    ex.printStackTrace();
                }
                return null;
            }
        };
    }

    /**
     * Deletes the card by its requestId.
     */
    public void deleteCard(final DeleteCardCallback callback, Context context) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("requestid", requestId);
        parameters.put("appid", context.getString(R.string.app_id));
        parameters.put("appver", "3.80");

        String serviceUrl = context.getResources().getString(R.string.app_link) + "deletecard.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                // As in addCard: code "0" is success, another code reports desc through onMessage.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("code").equals("0")) {
                        callback.onCardDeleted("Delete success!");
                    } else {
                        callback.onMessage(jsonObject.getString("desc"));
                    }
                } catch (JSONException ex) {
                    // Unlike addCard, this catch does not print the stack trace.
                    callback.onError("Error data");
                }
                return null;
            }
        };
    }

    /**
     * Takes merchant id and member id from the session profile rather than from this card, and
     * passes the raw response on unparsed.
     */
    public void fetchTransactions(final TransactionsDataCallback callback, Context context) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", Session.instance.getToken());
        parameters.put("merchantid", Session.profile.getMerchantId());
        parameters.put("memberid", Session.profile.getMemberId());
        parameters.put("appid", context.getString(R.string.app_id));
        parameters.put("appver", "3.80");


        String serviceUrl = context.getResources().getString(R.string.app_link) + "transactionlist.php";

        FormPostRequest request = new FormPostRequest(serviceUrl, parameters, context) {
            @Override
            public void onError(String message) {
                callback.onError(message);
            }

            @Override
            public String onResponse(String response) {
                callback.onTransactionsData(response);
                return null;
            }
        };
    }

    public void loadTransactions(final TransactionsCallback callback, final Context context) {
        // The key is built from the session profile's merchant id, matching the key that
        // fetchTransactionsAndCache writes.
        String storedMerchantId = Session.profile.getMerchantId();
        if(PrefsHelper.hasKey(context, PrefsHelper.PrefSection.HISTORYTRANS.toString()+ "_" +storedMerchantId)){
            String data = PrefsHelper.getStoredValue(context, PrefsHelper.PrefSection.HISTORYTRANS.toString()+ "_" +Session.profile.getMerchantId());
            parseTransactions(callback, data);
        }else{
            fetchTransactionsAndCache(new TransactionsSavedCallback() {
                @Override
                public void onTransactionsSaved() {
                    // Relies on putValue having run before onTransactionsSaved, which
                    // fetchTransactionsAndCache does.
                    String data = PrefsHelper.getStoredValue(context, PrefsHelper.PrefSection.HISTORYTRANS.toString()+ "_" +Session.profile.getMerchantId());
                    parseTransactions(callback, data);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }

                @Override
                public void onMessage(String message) {
                    callback.onMessage(message);
                }
            }, context);
        }
    }

    /**
     * Turns each transaction into an Announcement with shop, amount, date-time and receipt number,
     * all kept as text.
     */
    public void parseTransactions(final TransactionsCallback callback, String response) {
        ArrayList transactions = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A missing "code" makes getString throw here, which ends in the catch below with
            // "Error data".
            if (jsonObject.getString("code").equals("0")) {
                JSONArray jsonArray = jsonObject.getJSONArray("transactions");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    String shop = item.getString("tx_shop");
                    String amount = item.getString("tx_amount");
                    String dateTime = item.getString("datetime");
                    String receiptNo = item.getString("receipt_no");

                    transactions.add(new Announcement(shop, amount, dateTime, receiptNo));
                }
            } else if (jsonObject.has("code")) {
                // Code "1" reports the server's desc and stops; any other code, for example "2",
                // falls through and calls onTransactions with an empty list.
                if (jsonObject.getString("code").equals("1")) {
                    callback.onMessage(jsonObject.getString("desc"));
                    return;
                }
            } else {
                callback.onError("Error data");
                return;
            }
            // Reached for code "0" with the parsed list, including an empty list when the
            // "transactions" array is empty.
            callback.onTransactions(transactions);
        } catch (JSONException ex) {
            callback.onError("Error data");
            ex.printStackTrace();
        }
    }


    /**
     * Each interface below adds one success method to ResultCallback, whose onError and onMessage
     * every request in this class uses.
     */
    public interface MerchantsCallback extends ResultCallback {
        void onMerchantsLoaded(ArrayList merchants);
    }

    public interface CardsCallback extends ResultCallback {
        void onCardsLoaded(ArrayList cards);
    }

    public interface TransactionsCallback extends ResultCallback {
        void onTransactions(ArrayList transactions);
    }

    /**
     * Receives the unparsed card-detail text; fetchCardAndCache is the implementer shown here.
     */
    public interface CardDataCallback extends ResultCallback {
        void onCardData(String cardData);
    }

    /**
     * The only way parseCardDetail delivers its result, since it returns null.
     */
    public interface CardCallback extends ResultCallback {
        void onCardParsed(LoyaltyCard card);
    }

    public interface TransactionsDataCallback extends ResultCallback {
        void onTransactionsData(String transactionsData);
    }

    public interface TransactionsSavedCallback extends ResultCallback {
        void onTransactionsSaved();
    }

    /**
     * Signals only that the cache was written; the data must be read back from preferences.
     */
    public interface CardFetchCallback extends ResultCallback {
        void onCardFetched();
    }

    public interface SortCallback extends ResultCallback {
        void onSorted();
    }

    public interface AddCardCallback extends ResultCallback {
        void onCardAdded(String message);
    }


    public interface DeleteCardCallback extends ResultCallback {
        void onCardDeleted(String message);
    }

    /**
     * Passed to addCard and sent by its constant name.
     */
    public enum RegisterMethod {MEMBERED, NEW_MEMBER}

    public String getBuyInsuranceUrl() {
        return buyInsuranceUrl;
    }


    public String getPassionUrl() {
        return passionUrl;
    }

    public String getQrAdsUrl() {
        return qrAdsUrl;
    }

    public String getAdMedikaPemegangPolis() {
        return adMedikaPemegangPolis;
    }

    public String getAdMedikaNoPolis() {
        return adMedikaNoPolis;
    }

    public String getAdMedikaGender() {
        return adMedikaGender;
    }

    public String getAdMedikaDob() {
        return adMedikaDob;

    }

    public String getAdMedikaNoKartu() {
        return adMedikaNoKartu;
    }

    public String getCanUpgrade() {
        return canUpgrade;
    }

    public ArrayList getBuyInsuranceList() {
        return buyInsuranceList;
    }


    public String getCardColor() {
        return cardColor;
    }

    public OfferType getOfferType() {
        return offerType;
    }

    public String getMemberFullName() {
        return memberFullName;
    }

    /**
     * Returns the member's full name, the same value as getMemberFullName.
     */
    public String getUserName() {
        return memberFullName;
    }

    /**
     * Returns the add-card URL from the merchant list or card detail.
     */
    public String getActivationUrl() {
        return addCardUrl;
    }

    /**
     * Reads the session's key, not anything stored on the card.
     */
    public String getPushToken() {
        return Session.instance.getKey();
    }

    /**
     * Both this and getClientId return the merchant id.
     */
    public String getProductCode() {
        return merchantId;
    }

    public String getClientId() {
        return merchantId;
    }

    /**
     * Includes the "#" prefix that setCardColor adds.
     */
    public String getThemeColor() {
        return cardColor;
    }

    /**
     * Used by fetchCards; card type, permission flags, colour, offer type and every list stay
     * null.
     */
    public LoyaltyCard(String requestId, String name, String merchantId, String cardImageSmall, int point, String memberCode, String memberId) {
        setRequestId(requestId);
        setMerchantId(merchantId);
        setCardImageSmall(cardImageSmall);
        setName(name);
        setPoint(point);
        setMemberCode(memberCode);
        setMemberId(memberId);
    }

    /**
     * Used by fetchMerchants; the three text values are mapped through setCardType,
     * setAllowTransfer and setAllowRedeem, so unrecognised text leaves those fields null.
     */
    public LoyaltyCard(String requestId, String name, String merchantId, String cardImageSmall, String cardType, String allowTransfer, String allowRedeem, String addCardUrl) {
        setRequestId(requestId);
        setMerchantId(merchantId);
        setCardImageSmall(cardImageSmall);
        setName(name);
        setCardType(cardType);
        setAllowTransfer(allowTransfer);
        setAllowRedeem(allowRedeem);
        setAddCardUrl(addCardUrl);
    }


    /**
     * Used by parseCardDetail; every setter is called once, so cardColor gains "#", needCallScript
     * becomes a flag and offerType must be non-null text.
     */
    public LoyaltyCard(String showRating, String memberType, ArrayList icons, ArrayList offers, String profileImage, ArrayList  buyInsuranceList, ArrayList  offerCategories, String passionUrl, ArrayList  passionStories,
                       String requestId, String name, String merchantId, String cardImageSmall, String cardImage, int point, String memberFullName, String memberCode, String memberId, JSONArray jsonArray, ArrayList contacts, int needCallScript, String cardColor, String offerType, String addCardUrl, String userId, String adMedikaPemegangPolis,
                       String adMedikaNoKartu, String adMedikaNoPolis, String adMedikaDob, String adMedikaGender, String usersCode, String buyInsuranceUrl, String promoIconUrl, String promoIconText, String qrAdsUrl, String canUpgrade) {

        setShowRating(showRating);
        setMemberType(memberType);
        setIcons(icons);
        setOffers(offers);
        setProfileImage(profileImage);
        setBuyInsuranceList(buyInsuranceList);
        setOfferCategories(offerCategories);
        setPassionUrl(passionUrl);
        setPassionStories(passionStories);

        setRequestId(requestId);

        setMerchantId(merchantId);
        setCardImageSmall(cardImageSmall);
        setCardImage(cardImage);
        setName(name);
        setPoint(point);
        setMemberFullName(memberFullName);
        setMemberCode(memberCode);
        setMemberId(memberId);
        setJsonArray(jsonArray);
        setContacts(contacts);
        // parseCardDetail passes use_point here, so a use_point of 0 gives false and any other
        // value gives true.
        setNeedCallScript(needCallScript);
        setCardColor(cardColor);
        // parseCardDetail passes merchant_type already lowercased, which is what this exact-match
        // switch needs.
        setOfferType(offerType);


        setAddCardUrl(addCardUrl);
        setUserId(userId);

        setAdMedikaPemegangPolis(adMedikaPemegangPolis);
        setAdMedikaNoKartu(adMedikaNoKartu);
        setAdMedikaNoPolis(adMedikaNoPolis);
        setAdMedikaDob(adMedikaDob);
        setAdMedikaGender(adMedikaGender);

        setUsersCode(usersCode);
        setBuyInsuranceUrl(buyInsuranceUrl);

        setPromoIconUrl(promoIconUrl);
        setPromoIconText(promoIconText);


        setQrAdsUrl(qrAdsUrl);
        setCanUpgrade(canUpgrade);
    }

}

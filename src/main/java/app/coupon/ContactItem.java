/*
 * Models one way to reach a merchant, such as a phone number, social profile, email address or web
 * link, and turns it into the matching icon or Android intent. loadCards posts the merchant id
 * with the session token and app id, parses the first card's contact_list into items, and hands
 * them to a ContactCallback. Each item's type comes from a short code in the response, which
 * setTypeByName maps; open and getIcon then switch on that type and do nothing useful for a null
 * type. The class is Serializable, and so is its enum field.
 */
package app.coupon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import id.co.fwd.max.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactItem implements Serializable {
    /**
     * Ten kinds of contact. The nine codes in setTypeByName map to every kind except WEBSITE.
     */
    enum ContactType {
        FACEBOOK, TWITTER, INSTAGRAM, CALL, SMS, WHATSAPP, EMAIL, WEBSITE, YOUTUBE,WEB

    }

    private ContactType type;
    private String text, contact;

    /**
     * type must not be null. It is lowercased before matching, so "WA" and "wa" both map to
     * WHATSAPP. A code that matches nothing leaves the type null.
     */
    public ContactItem(String type, String text, String contact) {
        setTypeByName(type.toLowerCase());
        setText(text);
        setContact(contact);
    }

    /**
     * Session.instance must not be null because its token is read here. The callback gets
     * onContacts only when the response has "cards", and only the first card's contact_list is
     * read. A response without "cards" passes its "desc" to onMessage.
     */
    public static void loadCards(final ContactCallback callback, final Context context, String merchantId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("merchantid", merchantId);
        params.put("token", Session.instance.getToken());
        params.put("appid", context.getString(R.string.app_id));
        params.put("appver", "3.80");

        final String url = context.getResources().getString(R.string.app_link) + "cardlistpermerchant.php";

        new FormPostRequest(url, params, context) {
            @Override
            public void onError(String response) {


                callback.onError(response);
            }

            @Override
            public String onResponse(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("cards")) {
                        // Only the first card is read. An empty cards array throws JSONException
                        // here, so the caller gets onError("Error data") rather than an empty
                        // list.
                        json = json.getJSONArray("cards").getJSONObject(0);
                        JSONArray contactArray = json.getJSONArray("contact_list");
                        ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
                        // If any entry lacks type, text or contact, getString throws, and the
                        // partly built list is discarded in favour of onError.
                        for (int i = 0; i < contactArray.length(); i++) {
                            json = contactArray.getJSONObject(i);
                            contacts.add(new ContactItem(json.getString("type"), json.getString("text"), json.getString("contact")));

                        }

                        callback.onContacts(contacts);
                    } else
                        callback.onMessage(json.getString("desc"));
                } catch (JSONException e) {
                    callback.onError("Error data");
                    e.printStackTrace();

                }



                return null;
            }
        };

    }

    /**
     * Builds one intent per type and starts it from context. WHATSAPP starts its own activity and
     * returns early. WEBSITE is never set by setTypeByName and would fall to default, opening
     * nothing.
     */
    public void open(Context context) {
        Intent intent;
        if (getType() == null) return; // a code setTypeByName does not know
        switch (getType()) {
            case EMAIL:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getContact()});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                // The message/rfc822 type targets email clients, and the chooser lets the user
                // pick one of them.
                intent = Intent.createChooser(intent, "Send via :");
                break;
            case FACEBOOK:
                // The contact is appended to a fixed profile base URL, so it is expected to hold a
                // handle rather than a full link. TWITTER, INSTAGRAM and YOUTUBE follow the same
                // pattern.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + getContact()));
                break;
            case TWITTER:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/" + getContact()));

                break;
            case INSTAGRAM:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/_u/" + getContact()));

                break;
            case SMS:
                // The smsto: URI carries the number as the recipient, and the chooser lets the
                // user pick the messaging app.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getContact()));
                intent = Intent.createChooser(intent, "Send with");

                break;
            case CALL:
                intent = new Intent();
                // ACTION_DIAL only fills the dialer with the number and does not place the call.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getContact()));
                break;

            case WHATSAPP:
                boolean installed = false;

                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed, which is how installed ends up false.
                    context.getPackageManager()
                            .getPackageInfo("com.whatsapp", 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    installed = false;
                }

                if (installed) {
                    Intent waIntent = new Intent(Intent.ACTION_MAIN);
                    waIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    waIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(getContact()) + "@s.whatsapp.net");

                    context.startActivity(waIntent);

                } else {
                    Toast.makeText(context, "Mohon install aplikasi whatsapp", Toast.LENGTH_LONG).show();
                }
                // Returns instead of breaking because this branch starts its own activity or shows
                // a toast, and it leaves intent unassigned.
                return;
            case YOUTUBE:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + getContact()));
                break;
            case WEB:
                // The contact is used as the whole URI, so it is expected to be a complete URL,
                // unlike the social cases that append it to a fixed base.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContact()));

                break;
            default:
                return;
        }

        // Reached only by the cases that break, and each of them has assigned intent.
        context.startActivity(intent);
    }

    /**
     * Maps each type to its drawable resource. A null or unlisted type yields null, so callers
     * must handle a missing icon.
     */
    public Drawable getIcon(Context context) {
        if (getType() == null) return null; // a code setTypeByName does not know
        switch (getType()) {

            case CALL:
                return context.getResources().getDrawable(R.drawable.icon_call2);
            case WHATSAPP:
                return context.getResources().getDrawable(R.drawable.icon_whatsapp2);

            case FACEBOOK:
                return context.getResources().getDrawable(R.drawable.icon_facebook2);

            case TWITTER:
                return context.getResources().getDrawable(R.drawable.icon_twitter2);

            case INSTAGRAM:
                return context.getResources().getDrawable(R.drawable.icon_instagram2);

            case EMAIL:
                return context.getResources().getDrawable(R.drawable.icon_email);

            case SMS:
                return context.getResources().getDrawable(R.drawable.icon_sms2);

            // WEB and WEBSITE share one icon.
            case WEB:
            case WEBSITE:
                return context.getResources().getDrawable(R.drawable.icon_website);

            case YOUTUBE:

                return context.getResources().getDrawable(R.drawable.icon_youtube2);

            default:
                return null;
        }

    }

    public String getContact() {
        return contact;
    }

    public String getText() {
        return text;
    }

    public ContactType getType() {
        return type;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Matches the code exactly and with case. The constructor lowercases first, but a direct call
     * with "WA" matches nothing. A code that matches nothing leaves the current type as it was
     * rather than setting it to null.
     */
    public void setTypeByName(String type) {
       if (type.equals("phone")) {
            this.type = ContactType.CALL;
        } else if (type.equals("wa")) {
            this.type = ContactType.WHATSAPP;

        } else if (type.equals("fb")) {
            this.type = ContactType.FACEBOOK;

        } else if (type.equals("twitter")) {
            this.type = ContactType.TWITTER;

        } else if (type.equals("instagram")) {
            this.type = ContactType.INSTAGRAM;

        } else if (type.equals("email")) {
           this.type = ContactType.EMAIL;

        } else if (type.equals("sms")) {
            this.type = ContactType.SMS;

        } else if (type.equals("youtube")) {
            this.type = ContactType.YOUTUBE;
        }
        else if (type.equals("web")) {
            this.type = ContactType.WEB;
        }

    }

    /**
     * Adds the success path to ResultCallback's onError and onMessage. loadCards calls one of the
     * three for each response.
     */
    public interface ContactCallback extends ResultCallback {

        void onContacts(ArrayList<ContactItem> content);
    }
}

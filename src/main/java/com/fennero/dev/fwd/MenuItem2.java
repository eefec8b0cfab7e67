/*
 * Represents one entry of the main menu. It keeps the member's policy and card details, draws a
 * row with a title and a remote icon, and on tap opens a screen chosen by the code string. The
 * constructors only copy their arguments into fields through the setters, and pass title, context,
 * activity and menuKey on to BaseScreen. The click listener reads those fields when the row is
 * tapped, not when it is inflated, so later setter calls still change what is sent. Most targets
 * launch through MainActivity's activityResultLauncher, but the code "20" branch uses plain
 * startActivity.
 */
package com.fennero.dev.fwd;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.coupon.AnalyticsLogger;
import app.coupon.Session;
import app.fragments.BaseScreen;

import com.fennero.dev.versi3.VoucherActivity;

import id.co.fwd.max.R;

public class MenuItem2 extends BaseScreen {

    private MainActivity mainActivity;
    private MenuType menuType;
    String policyHolder,participantNumber, policyNumber,cardNumber,code;
    private String imageUrl, menuKey, qradsUrl;

    /**
     * Each constant carries a label, but nothing here reads it. The click handler sends
     * getMenuType().toString(), which is the constant's name, so EXCELSOChange travels as
     * "EXCELSOChange", not "Excelsochange".
     */
    public enum MenuType {
        TRANSACTION_HISTORY("TRANS"), OFFERS("OFFERS"), VOUCHERS("VOUCHERS"),
        MYCARDS("CARDS"), MESSAGES("MESSAGES"), CONTACT("CONTACT"),
        EXCELSO("ExcelsoPay"), EXCELSOChange("Excelsochange"), EXCELSOCreate("CreatePIn"),
        ADMEDIKA("Admedika"), DIABETES("DIABETES"), LOCATOR("LOCATOR"),
        HALLODOK("HALLODOK"),DLINK("DLINK"),
        SHARE("SHARE");

        String label;
        MenuType(String label) { this.label = label; }
    }

    /**
     * Leaves qradsUrl null. A later tap that reaches the non-"10049" card branch then puts a null
     * Qradsurl extra.
     */
    public MenuItem2(String title, Context context, MenuType type, String imageUrl, MainActivity mainActivity, String policyHolder, String participantNumber, String policyNumber, String cardNumber, String menuKey, String code) {

        super(title,context, mainActivity, menuKey);

        setImageUrl(imageUrl);
        setActivity(mainActivity);
        setMenuType(type);
        setPolicyHolder(policyHolder);
        setParticipantNumber(participantNumber);
        setPolicyNumber(policyNumber);
        setCardNumber(cardNumber);
        setCode(code);
        setMenuKey(menuKey);
    }

    /**
     * Same as the other constructor plus qradsUrl. That value is read only in the code "20" branch
     * when the profile's merchant id is not "10049".
     */
    public MenuItem2(String title, Context context, MenuType type, String imageUrl, MainActivity mainActivity, String policyHolder, String participantNumber, String policyNumber, String cardNumber, String menuKey, String code, String qradsUrl) {

        super(title,context, mainActivity, menuKey);

        setImageUrl(imageUrl);
        setActivity(mainActivity);
        setMenuType(type);
        setPolicyHolder(policyHolder);
        setParticipantNumber(participantNumber);
        setPolicyNumber(policyNumber);
        setCardNumber(cardNumber);
        setCode(code);
        setMenuKey(menuKey);
        setQradsUrl(qradsUrl);
    }

    private void setMenuKey(String menuKey) {
        this.menuKey = menuKey;
    }

    /**
     * Builds a new row from list_menu_new on every call. The click listener calls the getters at
     * tap time, so setters called after inflation still change where the tap goes.
     */
    @Override
    public View createView() {

        View menuView =  View.inflate(getContext(), R.layout.list_menu_new, null);
        TextView text = (TextView) menuView.findViewById(R.id.textView_nama_menu);
        ImageView image = (ImageView) menuView.findViewById(R.id.imageView_icon_menu);

        text.setText(getTitle());

        // skipMemoryCache(true) makes Glide bypass its in-memory cache for this icon, so each new
        // row loads it again from a lower cache or the network. fitCenter keeps the whole image
        // inside the view's bounds.
        Glide.with(getContext()).load(getImageUrl()).fitCenter().skipMemoryCache(true).into(image);

        menuView.setOnClickListener(new View.OnClickListener() {

            // Branches on exact string equality against code, in the order "20", "90", "95",
            // "100". code must be non-null here. Any other value, for example "020", falls through
            // to the SecondaryActivity branch.
            @Override
            public void onClick(View v) {

                if(getCode().equals("20")){
                    AnalyticsLogger.logSelectContent("Menu", "Family", getContext());
                    Intent i = null;
                    // Session.profile must be set with a non-null merchant id before a tap. The
                    // case-insensitive match picks which card screen opens. Both screens get the
                    // same extras, and the second also gets Qradsurl.
                    if(Session.profile.getMerchantId().equalsIgnoreCase("10049")){
                    i = new Intent(getContext(), MenuAdmedikaShowCardActivity.class);
                    i.putExtra("actvt", MainActivity.promoFlag);
                    i.putExtra("Nmrkrtu",getCardNumber());
                    i.putExtra("NmrPserta",getParticipantNumber());
                    i.putExtra("NmrPolis",getPolicyNumber());
                    i.putExtra("PemegangPolis",getPolicyHolder());
                    i.putExtra("Nama",getTitle());
                    }
                    else{
                    i = new Intent(getContext(), MenuAdmedikaShowCardQradsActivity.class);
                        i.putExtra("actvt", MainActivity.promoFlag);
                        i.putExtra("Nmrkrtu",getCardNumber());
                        i.putExtra("NmrPserta",getParticipantNumber());
                        i.putExtra("NmrPolis",getPolicyNumber());
                        i.putExtra("PemegangPolis",getPolicyHolder());
                        i.putExtra("Nama",getTitle());
                        i.putExtra("Qradsurl",getQradsUrl());

                    }

                    // Started directly rather than through activityResultLauncher, so no result
                    // from the card screen reaches MainActivity's launcher callback.
                    getMainActivity().startActivity(i);

                }
                else if(getCode().equals("90")){
                    AnalyticsLogger.logSelectContent("Menu", "Voucher", getContext());
                    Intent i = new Intent(getContext(), VoucherActivity.class);
                    // Going through MainActivity's activityResultLauncher lets the callback
                    // MainActivity registered receive VoucherActivity's result.
                    getMainActivity().activityResultLauncher.launch(i);
                }
                else if(getCode().equals("95")){
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.subject_share));
                    // The shared text is body_share, one space, then app_share. The subject comes
                    // from subject_share and the chooser title from title_chooser.
                    String shareText = getContext().getString(R.string.body_share)+" "+getContext().getString(R.string.app_share);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    sendIntent.setType("text/plain");
                    String title = getContext().getString(R.string.title_chooser);
                    // createChooser wraps the send intent so the user picks a target app every
                    // time instead of using a stored default.
                    Intent chooser = Intent.createChooser(sendIntent, title);

                    getMainActivity().activityResultLauncher.launch(chooser);
                }
                else if(getCode().equals("100")){
                    AnalyticsLogger.logSelectContent("Menu", getTitle(), getContext());
                    Intent i = new Intent(getContext(), HalloDokterActivity.class);
                    getMainActivity().activityResultLauncher.launch(i);
                }

                else{

                        // Fallback for every other code. SecondaryActivity receives the menu
                        // type's constant name under DATA_EXTRA_KEY and the title under "name", so
                        // menuType must be non-null here.
                        AnalyticsLogger.logSelectContent("Menu", getTitle().toString(), getContext());
                        Intent i = new Intent(getContext(), SecondaryActivity.class);
                        i.putExtra(SecondaryActivity.DATA_EXTRA_KEY, getMenuType().toString());
                        i.putExtra("name", getTitle().toString());

                        getMainActivity().activityResultLauncher.launch(i);

                }
            }
        });

        return menuView;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public MenuType getMenuType() {
        return menuType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPolicyHolder() {
        return policyHolder;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getParticipantNumber() {
        return participantNumber;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public String getQradsUrl() {
        return qradsUrl;
    }

    public String getCode() {
        return code;
    }

    /**
     * Fills the field that getMainActivity returns. Every launch in the click handler goes through
     * it, so it must be set before the row is tapped.
     */
    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setMenuType(MenuType menuType) {
        this.menuType = menuType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPolicyHolder(String policyHolder) {
        this.policyHolder = policyHolder;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setParticipantNumber(String participantNumber) {
        this.participantNumber = participantNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public void setQradsUrl(String qradsUrl) {
        this.qradsUrl = qradsUrl;
    }

    public void setCode(String code) {
        this.code = code;
    }
}

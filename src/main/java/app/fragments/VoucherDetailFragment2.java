/*
 * Shows one voucher for online use: its image loaded through Glide, its description, expiry date
 * and code, and an HTML summary in a WebView. It also copies the code to the clipboard each time
 * the view is built. The voucher and origin come from the fragment arguments in onCreateView, and
 * the origin VoucherInformationHisFragment hides the claim button and the clipboard toast. A
 * single onClick serves the barcode and QR images, which open BarcodeAndQrActivity, and the two
 * buttons, which pop the back stack or open showConfirmDialog for a status-0 voucher. Confirming
 * posts the use to the server and, whatever the response code, moves to SecondaryActivity and
 * finishes the host activity.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.coupon.FormPostRequest;
import app.coupon.Session;
import app.redemption.Voucher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fennero.dev.fwd.BarcodeAndQrActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailFragment2 extends Fragment implements View.OnClickListener {
    /**
     * Fetched from the activity just before each back-stack pop; it is null until one of those
     * paths assigns it.
     */
    FragmentManager fragmentManager;
    private String origin = "";
    ImageView qrImage;
    ImageView barcodeImage;
    TextView codeText;
    Button claimButton;
    Button toggleFormatButton;

    Voucher voucher;

    /**
     * Set to the timeout text when the sync request reports an error.
     */
    String lastMessage = "";

    /**
     * Puts the voucher under its key and the origin into the arguments; onCreateView reads both
     * back, so a recreated fragment still has them.
     */
    public static VoucherDetailFragment2 newInstance(Voucher voucher, String origin) {
        VoucherDetailFragment2 fragment = new VoucherDetailFragment2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.fennero.dev.fwd.DATA_VOUCHER", voucher);
        bundle.putString("origin", origin);
        fragment.setArguments(bundle);

        fragment.origin = origin;

        return fragment;
    }

    /**
     * The clip is labelled "Copied Text". For the history origin the toast is suppressed and the
     * copy happens silently.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
        if (!origin.equals("VoucherInformationHisFragment")) {
            Toast.makeText(getContext(), "Text copied", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Confirms JavaScript alerts without showing a dialog
    public class AlertWebChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView the alert has been handled, and confirm() releases the
         * script waiting in alert(), so page scripts go on as if OK had been pressed.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            result.confirm();
            return true;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks whether the voucher was used. Yes reports the use to the server; No pops the topmost
     * back-stack entry.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Have you used voucher successfully ?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        final Map<String, String> postData = new HashMap<>();
                        // The form marks the coupon as used, CouponStatus 1, for this merchant and
                        // code. It is stamped with the device's local time in yyyy-MM-dd HH:mm:ss,
                        // and the same value is later forwarded as time_stamp.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        final String timeStamp = format.format(date);

                        postData.put("MerchantID",voucher.getMerchantId());
                        postData.put("CouponNumber",voucher.getCode());
                        postData.put("CouponStatus","1");
                        postData.put("TimeStampUsed",timeStamp);

                        // The URL is the app_link string resource with SyncVoucher.php appended
                        // directly, with no separator added in between.
                        String url = getContext().getString(R.string.app_link) + "SyncVoucher.php";
                        // The overrides of this anonymous FormPostRequest receive the server's
                        // response text or its error.
                        new FormPostRequest(url, postData, getContext()) {
                            @Override
                            public String onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    Intent intent = new Intent(VoucherDetailFragment2.this.getContext(), SecondaryActivity.class);
                                    intent.putExtra("time_stamp", timeStamp);
                                    // Both branches go to ULASAN_V with the same code, data and
                                    // time stamp. Only status differs: "1" when ResponseCode is
                                    // "0", otherwise "0".
                                    if (jsonObject.getString("ResponseCode").equals("0")) {
                                        intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                                        intent.putExtra("code",voucher.getCode());
                                        intent.putExtra("dataku",voucher.getData());
                                        intent.putExtra("status","1");
                                    } else {
                                        intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                                        intent.putExtra("code",voucher.getCode());
                                        intent.putExtra("status","0");
                                        intent.putExtra("dataku",voucher.getData());
                                    }

                                    VoucherFragment.refreshPending = true;
                                    VoucherDetailFragment2.this.startActivity(intent);
                                    VoucherDetailFragment2.this.getActivity().finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            public void onError(String error) {
                                // The user stays on this screen after the toast and can tap the
                                // claim button again to reopen the confirmation.
                                Toast.makeText(VoucherDetailFragment2.this.getContext(), "Request time out, please try again", Toast.LENGTH_LONG).show();
                                lastMessage = "Request time out, please try again";
                            }
                        };
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        fragmentManager = getActivity().getSupportFragmentManager();
                        // Pops the topmost back-stack entry inclusive, leaving this screen; the
                        // back stack must not be empty.
                        FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                        fragmentManager.popBackStack(topEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        // Dispatches on the view ID for the four views registered at the end of onCreateView.
        switch (v.getId()) {
            case R.id.image_brcd:
                // Both images open BarcodeAndQrActivity with the code under "data"; the "aksi"
                // value is barcode or qrcode.
                intent = new Intent(getContext(), BarcodeAndQrActivity.class);
                intent.putExtra("data", voucher.getCode());
                intent.putExtra("aksi","barcode");
                startActivity(intent);
                break;
            case R.id.image_qr:
                intent = new Intent(getContext(), BarcodeAndQrActivity.class);
                intent.putExtra("data", voucher.getCode());
                intent.putExtra("aksi","qrcode");
                startActivity(intent);
                break;
            case R.id.button_toogle_format_code:
                // The toggle button returns to the previous screen by popping the topmost entry
                // inclusive.
                fragmentManager = getActivity().getSupportFragmentManager();
                FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                fragmentManager.popBackStack(topEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.button_done_online_claim:
                // Only status 0 asks for confirmation; any other status goes straight back past
                // two entries.
                if ( voucher.getStatus() == 0 ){
                    showConfirmDialog();
                } else {
                    fragmentManager = getActivity().getSupportFragmentManager();
                    // Pops to the second entry from the top, inclusive. With entries A, B, C this
                    // removes B and C and leaves A, so at least two entries are needed.
                    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2);
                    fragmentManager.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Pull that Voucher from arguments
        if (getArguments() != null) {
            // Read here rather than in onCreate, so voucher and origin are set just before the
            // view uses them.
            voucher = (Voucher) getArguments().getSerializable("com.fennero.dev.fwd.DATA_VOUCHER");
            origin = getArguments().getString("origin");
        }

        View rootView = inflater.inflate(R.layout.fragment_claim_online_new, container, false);

        // kk is the 1-24 hour field. The expiry string must match yyyy-MM-dd kk:mm:ss and is shown
        // as dd MMM yyyy, with month names in the device's default locale.
        SimpleDateFormat sdfFulls = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        ImageView voucherImage = (ImageView) rootView.findViewById(R.id.imageView_voucher);
        TextView voucherDescription = (TextView) rootView.findViewById(R.id.textView_description_voucher);
        TextView voucherExpired = (TextView) rootView.findViewById(R.id.textView_expired_voucher);

        qrImage = (ImageView) rootView.findViewById(R.id.image_qr);
        barcodeImage = (ImageView) rootView.findViewById(R.id.image_brcd);

        codeText = (TextView) rootView.findViewById(R.id.textView_kode_online);
        voucherDescription.setText(voucher.getDescription());
        SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date newDate = sdfFulls.parse(voucher.getExpiredDate());
            voucherExpired.setText(getString(R.string.expired) + " " + displayFormat.format(newDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        codeText.setText("Kode : " + voucher.getCode());

        final WebView webview = (WebView) rootView.findViewById(R.id.textcode);

        String summary = voucher.getSummary();

        AlertWebChromeClient chromeClient = new AlertWebChromeClient();

        // JavaScript is on so the summary's scripts run; any alerts they raise go to
        // AlertWebChromeClient.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setInitialScale(100);

        // The summary is inserted as-is into a page with a device-width viewport and white 5%
        // padding, and loaded with no base URL.
        webview.loadDataWithBaseURL(
                null,
                "<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'></head><body style='background-color:#ffffff; padding: 5%;'>" + summary + "</body></html>",
                "text/html",
                "utf-8",
                null);

        webview.setWebChromeClient(chromeClient);
        // Every branch returns true, so the WebView never follows a link on its own; http and
        // https links are loaded into it through loadUrl instead.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("intent://")) {
                    // Start the intent's app, or its browser fallback URL when no app handles it
                    Intent intent;
                    // A URI that fails to parse falls through to the final return true, so the tap
                    // is ignored.
                    try {
                        Context context = view.getContext();
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Adding BROWSABLE and clearing the component and selector limits the
                            // intent to activities that accept browsable links, resolved only from
                            // its action, data and categories.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();
                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                // When no activity matches, the browser_fallback_url extra opens
                                // in a viewer; without that extra the tap does nothing.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl == null) {
                                    return true;
                                }
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                context.startActivity(intent);
                            }
                            return true;
                        }
                    } catch (URISyntaxException e) {
                    }
                } else if(url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                } else {
                    // Other schemes open in an external app if one can handle them
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager pm = getActivity().getPackageManager();
                    // Schemes such as mailto: or tel: start only when at least one activity can
                    // handle them; otherwise nothing happens.
                    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    boolean isIntentSafe = activities.size() > 0;

                    if (isIntentSafe) {
                        startActivity(intent);
                    }
                    return true;
                }
                return true;
            }
        });
        // The code is copied every time the view is created, not only when the user asks for it.
        copyToClipboard(getContext(), voucher.getCode());

        FrameLayout gambar = (FrameLayout) rootView.findViewById(R.id.linearLayout_gambar_voucher);
        final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.progress);
        // Both the disk and memory caches are skipped, so the image is downloaded every time the
        // view is created.
        Glide.with(getContext())
                .load(voucher.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Either outcome hides the spinner. Returning false lets Glide carry on
                        // with its own handling: setting the image into the ImageView, or its
                        // failure handling.
                        progress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(voucherImage);

        toggleFormatButton = (Button) rootView.findViewById(R.id.button_toogle_format_code);
        claimButton  = (Button) rootView.findViewById(R.id.button_done_online_claim);

        // For the history origin only the toggle button remains.
        if (origin.equals("VoucherInformationHisFragment")) {
            claimButton.setVisibility(View.GONE);
        }
        // Color the buttons with the profile's theme color
        toggleFormatButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
        claimButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        // All four views share this fragment's onClick, which tells them apart by ID.
        barcodeImage.setOnClickListener(this);
        qrImage.setOnClickListener(this);
        toggleFormatButton.setOnClickListener(this);
        claimButton.setOnClickListener(this);
        return rootView;
    }
}

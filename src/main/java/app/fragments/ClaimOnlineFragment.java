/*
 * Shows one claimed voucher's image, description, expiry date and code, and lets the user open the
 * code as a full-screen QR code or barcode, leave the screen, or go on to a review page.
 * newInstance packs the Voucher and a sender tag into the arguments, and onCreateView reads them
 * back, fills the views and renders the voucher's code HTML in a WebView. onCreateView also
 * registers this fragment as the click listener for four views, which onClick then tells apart by
 * view id. The WebView's client routes link taps by scheme: intent URIs go to a resolving app or a
 * fallback URL, web links load in place, and anything else goes to an external app. The voucher
 * field is set only in onCreateView, so every click path relies on the view having been built
 * first.
 */
package app.fragments;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennero.dev.fwd.BarcodeAndQrActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.Session;
import id.co.fwd.max.R;
import app.redemption.Voucher;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ClaimOnlineFragment extends Fragment implements View.OnClickListener{
    ImageView qrImage, barcodeImage;
    TextView codeText;
    Button doneButton,toggleFormatButton;
    String codeLabel = "";
    /**
     * Not kept from creation; it is fetched again from the host activity on each click that pops
     * the back stack.
     */
    androidx.fragment.app.FragmentManager fragmentManager;

    /**
     * Set directly by newInstance and again from the arguments in onCreateView, so the tag still
     * arrives after recreation, when only the arguments are restored. It must be non-null when the
     * view is built, because equals is called on it there.
     */
    private String fragmentName;

    /**
     * Deserialized from the arguments in onCreateView; the views and click paths read the code,
     * description, dates, status and image URL from it.
     */
    Voucher voucher;

    /**
     * Passes the voucher and sender through a Bundle so they stay with the fragment's arguments;
     * putSerializable compiles here only because Voucher is Serializable.
     */
    public static ClaimOnlineFragment newInstance(Voucher voucher, String sender) {
        ClaimOnlineFragment myFragment = new ClaimOnlineFragment();

        Bundle args = new Bundle();
        // The key must match the one read back in onCreateView, or voucher stays null.
        args.putSerializable("com.fennero.dev.fwd.DATA_VOUCHER", voucher);
        // Tag pemanggil fragment, menentukan apakah tombol done ditampilkan
        args.putString("sender", sender);
        myFragment.fragmentName = sender;
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Confirms every JavaScript alert at once and returns true to mark it handled, so scripts in
	 * the code HTML go on without any dialog appearing.
	 */
	public class JsAlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {

			result.confirm();
			return true;
		}
	}
    @Override
    public void onClick(View v) {
        // Both image cases open BarcodeAndQrActivity with the raw voucher code under "data"; they
        // differ only in the "aksi" value, qrcode or barcode.
        switch (v.getId()) {
            case R.id.image_qr:
                Intent intentQrCode = new Intent(getContext(),BarcodeAndQrActivity.class);
                intentQrCode.putExtra("data",voucher.getCode());
                intentQrCode.putExtra("aksi","qrcode");
                startActivity(intentQrCode);
                break;
            case R.id.image_brcd:
                Intent intentBarcode = new Intent(getContext(),BarcodeAndQrActivity.class);
                intentBarcode.putExtra("data",voucher.getCode());
                intentBarcode.putExtra("aksi","barcode");
                startActivity(intentBarcode);
                break;
            case R.id.button_toogle_format_code:
                // Pops the most recent back-stack entry by its name, inclusively, so this button
                // leaves the screen; the index count minus one assumes at least one entry is on
                // the back stack.
                fragmentManager = getActivity().getSupportFragmentManager();
                String entryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                fragmentManager.popBackStack(entryName, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.button_done_online_claim:
                //Apabila belum di review, buka halaman ulasan; apabila sudah, kembali ke fragment sebelumnya
                if (voucher.getStatus()==0) {
                    Intent intent = new Intent(getContext(), SecondaryActivity.class);
                    Date now = Calendar.getInstance().getTime();

                    SimpleDateFormat tampil = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String timeStamp = tampil.format(now);

                    intent.putExtra("time_stamp", timeStamp);
                    intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                    intent.putExtra("code", voucher.getCode());
                    intent.putExtra("dataku", voucher.getData());
                    intent.putExtra("status", "1");
                    // The static flag is raised before startActivity and finish, so it is already
                    // set when the review screen starts and this host closes.
                    VoucherFragment.refreshPending = true;
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // Any non-zero status only pops the top back-stack entry, the same way the
                    // toggle button does.
                    fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Menerima data Voucher Dari Class yang sebelumnya
        if(getArguments() != null){
            // Without arguments, voucher stays null and the first voucher access below throws. The
            // fragment must therefore be created through newInstance.
            voucher = (Voucher) getArguments().getSerializable("com.fennero.dev.fwd.DATA_VOUCHER");
            fragmentName = getArguments().getString("sender");
        }

        // Format tanggal masukan untuk tanggal kedaluwarsa voucher
        View v = inflater.inflate(R.layout.fragment_claim_more_online, container, false);
        // The kk pattern reads the hour on a 1–24 scale. Only the day, month and year of the
        // parsed value reach the displayed text.
        DateFormat inputDf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

        ImageView imageVoucher = (ImageView)v.findViewById(R.id.imageView_voucher);
        TextView textDesc = (TextView)v.findViewById(R.id.textView_description_voucher);
        TextView textExp = (TextView)v.findViewById(R.id.textView_expired_voucher);
        qrImage = (ImageView) v.findViewById(R.id.image_qr);
        barcodeImage = (ImageView) v.findViewById(R.id.image_brcd);
        codeText = (TextView) v.findViewById(R.id.textView_kode_online);

        JsAlertChromeClient chromeClient;

		// Loading apabila gambar voucher belum termuat
        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        textDesc.setText(voucher.getDescription());

        new SimpleDateFormat("yyyy-MM-dd");
        // The display form uses the default locale's short month name; for example, the fifth day
        // of March in an English locale shows as "05 Mar" followed by the year.
        SimpleDateFormat formatFull = new SimpleDateFormat("dd MMM yyyy");

        // Parsing expired date
        try
        {
            // A parse failure is only logged, and textExp then keeps whatever text the layout
            // gives it.
            Date date = inputDf.parse(voucher.getExpiredDate());
            String output = getString(R.string.expired) + " " + formatFull.format(date);

            // Menampilkan tanggal yang sudah diparsing
            textExp.setText(output);
       }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }

        // Inisisalisasi dan menampilkan kode voucher
        codeText.setText("Kode : "+ voucher.getCode());

        // Inisialisasi dan menampilkan kode dalam bentuk teks
        WebView txtcode = (WebView)v.findViewById(R.id.textcode);

        voucher.getCodeHtml();

		chromeClient = new JsAlertChromeClient();
        txtcode.getSettings().setJavaScriptEnabled(true);
        txtcode.getSettings().setBuiltInZoomControls(false);
        txtcode.getSettings().setSupportZoom(false);
        // Wide viewport plus overview mode fit the page to the view's width. The fixed initial
        // scale of 100, with zoom turned off, keeps the code HTML at its natural size.
        txtcode.getSettings().setUseWideViewPort(true);
        txtcode.getSettings().setLoadWithOverviewMode(true);
        txtcode.setInitialScale(100);
        // Wraps the voucher's code HTML in a minimal page with a white body padded by 5%. With a
        // null base URL, the page has no base for relative links.
        txtcode.loadDataWithBaseURL(null, "<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>" +
                "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>" +
                "</head><body style='background-color:#ffffff; padding: 5%;'>" + voucher.getCodeHtml() + "</body></html>", "text/html", "utf-8", null);
		txtcode.setWebChromeClient(chromeClient);

        // Pengecekan tipe url
        txtcode.setWebViewClient(new WebViewClient() {
            // Every branch ends in true, so the WebView never navigates on its own; each URL is
            // reloaded explicitly, handed to another app, or dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("intent://")) {
                    Intent intent;
                    try {
                        Context context = view.getContext();
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent == null) {
                            return true;
                        }

                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);

                        view.stopLoading();

                        PackageManager packageManager = context.getPackageManager();
                        // When no activity resolves, the browser_fallback_url extra carried inside
                        // the URI is opened as a plain VIEW intent. Without that extra, the tap is
                        // dropped.
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl == null) {
                                return true;
                            }
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                            context.startActivity(intent);
                        }
                        return true;
                    } catch (URISyntaxException e) {
                    }
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    // http and https links stay inside this WebView rather than opening a browser.
                    view.loadUrl(url);
                } else{
                    // Other schemes, such as tel: or mailto:, are started only when
                    // queryIntentActivities finds at least one handler; otherwise the tap is
                    // ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager packageManager = getActivity().getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					boolean isIntentSafe = activities.size() > 0;

                    if (!isIntentSafe) {
                        // Application not found.
                        return true;
                    }
                    startActivity(intent);
                }

                // Also reached when parseUri throws, so a malformed intent URI opens nothing.
                return true;
            }

        });

        // Uses Glide library to load image
        com.bumptech.glide.Glide.with(getContext()).load(voucher.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Drawable>() {
                    // Caching is off on both disk and memory, so the image is fetched again each
                    // time the view is built. Both callbacks only hide the spinner and return
                    // false, so Glide still applies the result or its failure handling to the
                    // target.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(imageVoucher);

        // Jika dipanggil dari histori maka hilangkan tombol done
        toggleFormatButton = (Button) v.findViewById(R.id.button_toogle_format_code);
        doneButton = (Button) v.findViewById(R.id.button_done_online_claim);

        // Any sender other than this exact tag keeps the done button visible.
        if(fragmentName.equals("VoucherInformationHisFragment")){
            doneButton.setVisibility(View.GONE);
        }

		// Menyesuaikan warna tombol dengan warna tema merchant
        toggleFormatButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
        // Both buttons take their color from the shared Session.profile. That profile must
        // therefore be loaded, and its card color must be a string Color.parseColor accepts, or
        // this line throws.
        doneButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        // Set event listener untuk qr, barcode dan tombol
        qrImage.setOnClickListener(this);
        // All four views share the one onClick above, which tells them apart by id.
        barcodeImage.setOnClickListener(this);
        toggleFormatButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        return v;
    }

}

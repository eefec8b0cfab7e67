/*
 * Shows one voucher passed in through newInstance: its image, description, expiry date, code as
 * text and as HTML in a WebView, and QR and barcode images that open BarcodeAndQrActivity in the
 * matching mode. The voucher code is copied to the clipboard each time the view is built.
 * sourceTag, set by the caller, chooses between the normal and history layouts and whether a copy
 * toast appears. The done button either asks the user to confirm use, which posts to
 * SyncVoucher.php and restarts SecondaryActivity on a review screen, or pops the back stack, and
 * the toggle buttons pop back as well.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.coupon.FormPostRequest;
import app.coupon.Session;
import app.redemption.Voucher;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.BarcodeAndQrActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDetailFragment extends Fragment implements View.OnClickListener {
  Voucher voucher;
  ImageView qrImage;
  ImageView barcodeImage;
  TextView onlineCodeText;
  Button codeToggleButton;
  Button codeToggleButton2;
  Button doneOnlineButton;

  private LinearLayout voucherLayout, voucherHistoryLayout;

  /**
   * Starts as an empty string so equals checks work before arguments are read; onCreateView
   * reloads it from the arguments, so the tag survives the fragment being recreated.
   */
  private String sourceTag = "";

  /**
   * Written in the Yes handler just before the request and read by the response callback, which
   * therefore sends the same timestamp the server received.
   */
  String usedTimeStamp;

  String errorMessage = "";

  public VoucherDetailFragment() {
  }

  public static VoucherDetailFragment newInstance(Voucher voucher, String tag) {
    VoucherDetailFragment fragment = new VoucherDetailFragment();
    Bundle args = new Bundle();
    // Voucher must be Serializable for putSerializable, and onCreateView reads it back under this
    // same key.
    args.putSerializable("com.fennero.dev.fwd.DATA_VOUCHER", voucher);
    args.putString("sourceTag", tag);
    fragment.setArguments(args);
    fragment.sourceTag = tag;
    return fragment;
  }

  private void copyToClipboard(Context context, String text) {
    android.content.ClipboardManager clipboard =
        (android.content.ClipboardManager)
            context.getSystemService(Context.CLIPBOARD_SERVICE);
    android.content.ClipData clip =
        android.content.ClipData.newPlainText("Copied Text", text);
    clipboard.setPrimaryClip(clip);
    // The clipboard is always set; only a caller tagged "VoucherInformationFragment" also shows
    // the confirmation toast.
    if (sourceTag.equals("VoucherInformationFragment")) {
      Toast.makeText(getContext(), "Text copied", Toast.LENGTH_LONG).show();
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
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments are read here rather than in onCreate; the fragment must come from newInstance
    // because the code below dereferences voucher.
    if (getArguments() != null) {
      voucher = (Voucher) getArguments().getSerializable("com.fennero.dev.fwd.DATA_VOUCHER");
      sourceTag = getArguments().getString("sourceTag");
    }

    View v = inflater.inflate(R.layout.fragment_claim_cashier, container, false);

    // The expiry string is expected as "yyyy-MM-dd kk:mm:ss" and redisplayed as "dd MMM yyyy"; on
    // a parse failure only the stack trace is printed and dateText keeps its layout text.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    ImageView voucherImage = v.findViewById(R.id.imageView_voucher);
    TextView descriptionText = v.findViewById(R.id.textView_description_voucher);
    TextView dateText = v.findViewById(R.id.textView_expired_voucher);

    qrImage = v.findViewById(R.id.image_qr);
    barcodeImage = v.findViewById(R.id.image_brcd);
    onlineCodeText = v.findViewById(R.id.textView_kode_online);

    descriptionText.setText(voucher.getDescription());
    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
    DateFormat df = new SimpleDateFormat("dd MMM yyyy");
    Date date;
    try {
      date = dateFormat.parse(voucher.getExpiredDate());

      dateText.setText(getString(R.string.expired) + " " + df.format(date));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    onlineCodeText.setText("Kode : " + voucher.getCode());

    final WebView textcode = (WebView) v.findViewById(R.id.textcode);
    String titlePage = voucher.getCodeHtml();
    VoucherChromeClient mWebChromeClient = new VoucherChromeClient();
    // JavaScript is enabled so the voucher's code HTML can run scripts, and VoucherChromeClient
    // answers their alerts.
    textcode.getSettings().setJavaScriptEnabled(true);
    textcode.getSettings().setBuiltInZoomControls(false);
    textcode.getSettings().setSupportZoom(false);
    textcode.getSettings().setUseWideViewPort(true);
    textcode.getSettings().setLoadWithOverviewMode(true);
    // Together with the wide viewport and overview mode, a 100 percent initial scale fits the code
    // HTML to the screen width.
    textcode.setInitialScale(100);
    String text;
    // The voucher's HTML is wrapped in a page with a viewport meta tag and a white, padded body.
    text =
        "<html><head>"
            + "<meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'>"
            + "</head><body style='background-color:#ffffff; padding: 5%;'>";
    text += voucher.getCodeHtml();
    text += "</body></html>";
    // With a null base URL, relative links in the code HTML have no page address to resolve
    // against.
    textcode.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

    textcode.setWebChromeClient(mWebChromeClient);

    // intent:// links open a matching app or their browser fallback, other schemes go to an
    // external handler, web links stay in the view
    textcode.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (url.startsWith("intent://")) {
              try {
                final Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent != null) {
                  // Adding BROWSABLE and clearing the component and selector mean the parsed
                  // intent can only reach activities that accept browsable links, never a target
                  // named inside the URL.
                  intent.addCategory(Intent.CATEGORY_BROWSABLE);
                  intent.setComponent(null);
                  intent.setSelector(null);
                  view.stopLoading();

                  // When no activity matches, the browser_fallback_url extra is opened instead;
                  // without that extra the link is dropped and true stops the WebView from loading
                  // it.
                  if (context
                          .getPackageManager()
                          .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                      == null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl == null) {
                      return true;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                  }

                  context.startActivity(intent);
                  return true;
                }
              } catch (URISyntaxException e) {
              }
            } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
              // Non-web schemes open only if some activity can handle them; either way true is
              // returned, so the WebView never tries to load them itself.
              final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              final PackageManager packageManager =
                  getActivity().getPackageManager();
              final List<ResolveInfo> list =
                  packageManager.queryIntentActivities(
                      intent, PackageManager.MATCH_DEFAULT_ONLY);

              if (list.size() > 0) {
                startActivity(intent);
              }
              return true;
            } else {
              // Web links are loaded into this same WebView explicitly, and the method still
              // returns true.
              view.loadUrl(url);
            }
            return true;
          }
        });

    // The copy happens on every onCreateView, including when the fragment returns from the back
    // stack.
    copyToClipboard(getContext(), voucher.getCode());

    LinearLayout tapVoucherDetail = v.findViewById(R.id.linearLayout_gambar_voucher);

    Glide.with(getContext()).load(voucher.getImageUrl()).skipMemoryCache(false).into(voucherImage);

    voucherLayout = v.findViewById(R.id.layout_voucher);
    voucherHistoryLayout = v.findViewById(R.id.layout_voucher_his);

    // Only the history tag swaps layouts; every other tag keeps the visibility set in the layout.
    if (sourceTag.equals("VoucherInformationHisFragment")) {
      voucherLayout.setVisibility(View.GONE);
      voucherHistoryLayout.setVisibility(View.VISIBLE);
    }

    codeToggleButton2 = v.findViewById(R.id.button_toogle_format_code1);
    codeToggleButton = v.findViewById(R.id.button_toogle_format_code);
    doneOnlineButton = v.findViewById(R.id.button_done_online_claim);

    // getCardColor must return a string Color.parseColor accepts, such as "#RRGGBB", or
    // IllegalArgumentException is thrown here.
    codeToggleButton2.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
    codeToggleButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
    doneOnlineButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));
    barcodeImage.setOnClickListener(this);
    qrImage.setOnClickListener(this);
    codeToggleButton2.setOnClickListener(this);
    codeToggleButton.setOnClickListener(this);
    doneOnlineButton.setOnClickListener(this);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
  }

  /**
   * Asks whether the voucher was used; Yes reports it to the server, and No pops the top
   * back-stack entry.
   */
  public void confirmUsedVoucher() {
    AlertDialog.Builder builder;
    builder = new AlertDialog.Builder(getContext());

    builder.setMessage("Have you used voucher successfully ?");

    builder.setCancelable(true);

    builder.setPositiveButton(
        "Yes",
        new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            // The dialog closes before the request starts, so the response arrives with no dialog
            // open.
            dialog.cancel();

            Map<String, String> params;
            params = new HashMap<String, String>();

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            // The local time of the tap is formatted with HH, the 0 to 23 hour clock.
            usedTimeStamp = dateFormat.format(date);

            params.put("MerchantID", voucher.getMerchantId());
            params.put("CouponNumber", voucher.getCode());
            // Status "1" is always sent from this handler, so it only reports a use.
            params.put("CouponStatus", "1");
            params.put("TimeStampUsed", usedTimeStamp);
            String url = getContext().getString(R.string.app_link) + "SyncVoucher.php";
            FormPostRequest req =
                new FormPostRequest(url, params, getContext()) {
                  @Override
                  public String onResponse(String response) {
                    JSONObject json;
                    try {
                      json = new JSONObject(response);
                      Intent intent =
                          new Intent(VoucherDetailFragment.this.getContext(), SecondaryActivity.class);
                      intent.putExtra("time_stamp", usedTimeStamp);
                      // Both branches open SecondaryActivity on "ULASAN_V" with the same code and
                      // data; only status differs, "1" when ResponseCode is "0" and "0" otherwise.
                      if (json.getString("ResponseCode").equals("0")) {
                        intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                        intent.putExtra("code", voucher.getCode());
                        intent.putExtra("dataku", voucher.getData());
                        intent.putExtra("status", "1");
                      } else {
                        intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                        intent.putExtra("code", voucher.getCode());
                        intent.putExtra("status", "0");
                        intent.putExtra("dataku", voucher.getData());
                      }
                      // The static flag is raised in both cases, before this activity finishes.
                      VoucherFragment.refreshPending = true;
                      VoucherDetailFragment.this.startActivity(intent);
                      VoucherDetailFragment.this.getActivity().finish();
                    } catch (JSONException e) {
                      // A malformed response only prints the stack trace, so the user stays on
                      // this screen with no navigation.
                      e.printStackTrace();
                    }

                    return null;
                  }

                  @Override
                  public void onError(String message) {
                    // Every failure shows the same time-out text regardless of message, which is
                    // also stored in errorMessage.
                    Toast.makeText(
                        VoucherDetailFragment.this.getContext(),
                        "Request time out, please try again",
                        Toast.LENGTH_LONG)
                        .show();
                    errorMessage = "Request time out, please try again";
                  }
                };
          }
        });

    builder.setNegativeButton(
        "No",
        new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Popping inclusively by the name of the top entry removes that entry; the back stack
            // must not be empty, or getBackStackEntryAt(-1) throws.
            fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
          }
        });

    AlertDialog confirmDialog = builder.create();

    confirmDialog.show();
  }

  @Override
  public void onClick(View view) {
    Intent intent;
    FragmentManager fm;
    switch (view.getId()) {
      case R.id.button_toogle_format_code:
      case R.id.button_toogle_format_code1:
        fm = getActivity().getSupportFragmentManager();
        fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        break;
      case R.id.button_done_online_claim:
        // Status 0 leads to the confirmation dialog; any other status pops back without contacting
        // the server.
        if (voucher.getStatus() == 0) {
          confirmUsedVoucher();
        } else {
          fm = getActivity().getSupportFragmentManager();
          // This pops through the second entry from the top; with distinct names and stack [A, B,
          // C], count 3 gives index 1, so B and C are removed. Fewer than two entries throws.
          fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        break;
      // The QR and barcode cases send the same code and differ only in the "aksi" extra.
      case R.id.image_qr:
        intent = new Intent(getContext(), BarcodeAndQrActivity.class);
        intent.putExtra("data", voucher.getCode());
        intent.putExtra("aksi", "qrcode");
        startActivity(intent);
        break;
      case R.id.image_brcd:
        intent = new Intent(getContext(), BarcodeAndQrActivity.class);
        intent.putExtra("data", voucher.getCode());
        intent.putExtra("aksi", "barcode");
        startActivity(intent);
        break;
    }
  }

  /**
   * Calls confirm on every JavaScript alert and returns true, so the page continues and no alert
   * dialog is shown.
   */
  public class VoucherChromeClient extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      result.confirm();
      return true;
    }
  }
}

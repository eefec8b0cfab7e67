/*
 * Shows the details of one stored voucher and sends the user to the matching claim flow. onCreate
 * reads the voucher rows for the id passed through newInstance from the local database into
 * vouchers. Every later step, from the views built in onCreateView to the click handlers, reads
 * only the first of those rows. onCreateView fills the image, description, expiry and two HTML
 * panes, and wires two collapsible sections whose arrow rotation also serves as their open state.
 * Tapping the use button dispatches on the claim type, either to a replacement fragment in the
 * host activity or to a separate web activity.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.fennero.dev.fwd.ClaimWebActivity;
import com.fennero.dev.fwd.ClaimWebMerchActivity;
import com.fennero.dev.versi3.ArahkanActivity;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.UlasanWebActivity;

import app.coupon.AnalyticsLogger;
import app.coupon.PrefsHelper;
import app.coupon.ScrollUtils;
import app.coupon.Session;
import app.coupon.ViewAnimations;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import id.co.fwd.max.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a click listener only for the use-voucher button; onClick ignores every other view
 * id, and the other controls get their own anonymous listeners in onCreateView.
 */
public class VoucherInfoFragment extends Fragment implements View.OnClickListener {
	private UserDatabase dbHelper;
	/**
	 * Raw list filled in onCreate with one Voucher per cursor row, so elements must be cast back
	 * to Voucher; the code only ever reads index 0.
	 */
	ArrayList vouchers;
	String voucherId;
	LinearLayout arahkanLayout;
	LinearLayout ulasanLayout;
	LinearLayout termsLayout;
	LinearLayout termsLayout2;
	Button useVoucherButton;
	String status;
	boolean resumed =true;

	private WebView redeemWebView;
	private View expandTextLayout;
	private View expandTextLayout2;
	private ImageButton toggleTextButton;
	private ImageButton toggleTextButton2;
	private NestedScrollView termsScrollView;
	private NestedScrollView termsScrollView2;

	/**
	 * Stores the id under the "voucherId" argument key that onCreate reads back; passing it
	 * through arguments rather than a field lets the framework restore it when it recreates the
	 * fragment.
	 */
	public static VoucherInfoFragment newInstance(String id) {
		VoucherInfoFragment fragment = new VoucherInfoFragment();
		Bundle args = new Bundle();
		args.putString("voucherId", id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Drives the first terms section: the arrow's rotation decides the direction, and after an
	 * expand finishes the scroll view moves down so the newly shown text is in view; collapsing
	 * needs no scroll.
	 */
	private void toggleExpandText(View v) {
		boolean visible = rotateExpandIcon(v); // toggle visible state
		if (visible) {
			ViewAnimations.expand(expandTextLayout, new ViewAnimations.AnimationCallback() {
				@Override
				public void onFinished() {
					ScrollUtils.scrollToBottom(termsScrollView, expandTextLayout);
				}
			});
		} else {
			ViewAnimations.collapse(expandTextLayout);
		}
	}

	/**
	 * Same sequence as toggleExpandText but for the second section, with its own arrow, layout and
	 * scroll view, so the two sections open and close independently.
	 */
	private void toggleExpandText2(View v) {
		boolean visible = rotateExpandIcon2(v); // toggle visible state
		if (visible) {
			ViewAnimations.expand(expandTextLayout2, new ViewAnimations.AnimationCallback() {
				@Override
				public void onFinished() {
					ScrollUtils.scrollToBottom(termsScrollView2, expandTextLayout2);
				}
			});
		} else {
			ViewAnimations.collapse(expandTextLayout2);
		}
	}




	/**
	 * Uses the arrow's current angle as the open flag. Exactly 0 means closed, so it turns to 180
	 * over 200 ms and returns true to request an expand; any other angle turns back to 0 and
	 * returns false. The angle is read when the click lands, so a second tap mid-animation, say at
	 * 90 degrees, counts as open and collapses again.
	 */
	public boolean rotateExpandIcon(View v) {
		float from = v.getRotation();
		ViewPropertyAnimator animator = v.animate().setDuration(200);
		if (from == 0.0F) {
			animator.rotation(180.0F);
			return true;
		} else {
			animator.rotation(0.0F);
			return false;
		}
	}

	/**
	 * Same rule as rotateExpandIcon, applied to the second section's arrow.
	 */
	public boolean rotateExpandIcon2(View v) {
		float from = v.getRotation();
		ViewPropertyAnimator animator = v.animate().setDuration(200);
		if (from == 0.0F) {
			animator.rotation(180.0F);
			return true;
		} else {
			animator.rotation(0.0F);
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The id check is needed because this fragment is a general View.OnClickListener and may
		// be handed other views.
		if (v.getId() == R.id.button_voucher_use) {

			// Logged before dispatch, so the event is recorded even for claim types that end
			// without navigation.
			AnalyticsLogger.logUseVoucher(((Voucher) vouchers.get(0)).getOfferId(),((Voucher) vouchers.get(0)).getCode(),((Voucher) vouchers.get(0)).getDescription(),((Voucher) vouchers.get(0)).getClaimType(),getContext());

			Fragment fragment = null;
			// Claim types are compared with equals on the stored string, so a null claim type
			// throws here. The outlet, online, more and cashier types build a fragment, while the
			// two web types start an activity.
			if (((Voucher) vouchers.get(0)).getClaimType().equals("claim_outlet")) {
				fragment = ClaimOutletFragment.newInstance((Voucher) vouchers.get(0), "VoucherInformationFragment");
			} else if(((Voucher) vouchers.get(0)).getClaimType().equals("claim_online")){
				fragment = VoucherDetailFragment2.newInstance((Voucher) vouchers.get(0), "VoucherInformationFragment");
			} else if(((Voucher) vouchers.get(0)).getClaimType().equals("claim_more")){
				fragment = ClaimOnlineFragment.newInstance((Voucher) vouchers.get(0), "VoucherInformationFragment");
			} else if(((Voucher) vouchers.get(0)).getClaimType().equals("claim_web")){
				// The page receives the claim URL with the code appended directly, e.g. a URL
				// ending in "?c=" with code "AB12" becomes one ending in "?c=AB12". The raw code,
				// its status and the offer id go along as separate extras.
				Intent intent = new Intent(getContext(), ClaimWebActivity.class);
				intent.putExtra("data", ((Voucher) vouchers.get(0)).getClaimUrl() + ((Voucher) vouchers.get(0)).getCode());
				intent.putExtra("code status", ((Voucher) vouchers.get(0)).getCodeStatus());
				intent.putExtra("code", ((Voucher) vouchers.get(0)).getCode());
				intent.putExtra("idoffer", ((Voucher) vouchers.get(0)).getOfferId());
				getContext().startActivity(intent);
				// Returns early so the fragment replacement below is skipped, since no fragment
				// was built in this branch.
				return;
			} else if(((Voucher) vouchers.get(0)).getClaimType().equals("claim_webmerch")){
				// Same extras as the claim_web branch, sent to the merchant web claim activity.
				Intent intent = new Intent(getContext(), ClaimWebMerchActivity.class);
				intent.putExtra("data", ((Voucher) vouchers.get(0)).getClaimUrl() + ((Voucher) vouchers.get(0)).getCode());
				intent.putExtra("code status", ((Voucher) vouchers.get(0)).getCodeStatus());
				intent.putExtra("code", ((Voucher) vouchers.get(0)).getCode());
				intent.putExtra("idoffer", ((Voucher) vouchers.get(0)).getOfferId());
				getContext().startActivity(intent);
				return;
			} else if(((Voucher) vouchers.get(0)).getClaimType().equals("claim_cashier")){
				fragment = VoucherDetailFragment.newInstance((Voucher) vouchers.get(0), "VoucherInformationFragment");
			} else {
				// Unrecognised types do nothing, which also keeps a null fragment from reaching
				// replaceFragment.
				return;
			}
			((DetailPromVouchActivity) getActivity()).replaceFragment(fragment, true);
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments() is non-null only when the fragment was created through newInstance; a
		// fragment built directly fails here.
		voucherId = getArguments().getString("voucherId");
		dbHelper = new UserDatabase(getContext());
		vouchers = new ArrayList();
		// Every row returned for the id becomes a Voucher. Columns are read by position 0 to 13,
		// so they must match the column order of the query.
		Cursor cursor = dbHelper.queryVoucherById(voucherId);

		System.out.println(cursor.getCount());
		// moveToFirst is false on an empty result, which leaves vouchers empty. onCreateView and
		// every click handler need index 0, so at least one row is a precondition for showing this
		// fragment.
		if (cursor.moveToFirst()) {
			do {
				Voucher voucher = new Voucher();
				voucher.setId(cursor.getString(0));
				voucher.setClaimOnlineText(cursor.getString(1));
				voucher.setMerchantId(cursor.getString(2));
				voucher.setDescription(cursor.getString(3));
				voucher.setTypeImage(cursor.getString(4));
				voucher.setTermCondition(cursor.getString(5));
				voucher.setExpiry(cursor.getString(6));
				voucher.setClaimType(cursor.getString(7));
				voucher.setCouponCode(cursor.getString(8));
				voucher.setStatus(cursor.getInt(9));
				voucher.setRedemptionId(cursor.getString(10));
				voucher.setClaimWebUrl(cursor.getString(11));
				voucher.setRedemptionInfo(cursor.getString(12));

				voucher.setHaveOutlet(cursor.getString(13));
				this.vouchers.add(voucher);
			} while (cursor.moveToNext());
		}

		super.onCreate(savedInstanceState);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_voucher_information, container, false);
		WebView tncWebView = (WebView) v.findViewById(R.id.webView_voucher_term_condtion);
		termsLayout = (LinearLayout)v.findViewById(R.id.btn_tnc);
		termsLayout2 = (LinearLayout)v.findViewById(R.id.btn_tnc2);
		ulasanLayout = (LinearLayout)v.findViewById(R.id.btn_ulasan);
		arahkanLayout = (LinearLayout)v.findViewById(R.id.btn_arahkan);

		// A location status of "0" hides the directions row and any other value shows it;
		// equalsIgnoreCase on a null status throws.
		status = ((Voucher) vouchers.get(0)).getLocationStatus();

		if(status.equalsIgnoreCase("0")){
			arahkanLayout.setVisibility(View.GONE);
		} else {
			arahkanLayout.setVisibility(View.VISIBLE);
		}

		toggleTextButton = (ImageButton) v.findViewById(R.id.bt_toggle_text);
		toggleTextButton2 = (ImageButton) v.findViewById(R.id.bt_toggle_text2);
		expandTextLayout = v.findViewById(R.id.lyt_expand_text);
		expandTextLayout2 = v.findViewById(R.id.lyt_expand_text2);
		// Both collapsible sections start hidden while their arrows sit at 0 degrees, which is the
		// closed state rotateExpandIcon expects; changing one without the other would invert the
		// toggle.
		expandTextLayout2.setVisibility(View.GONE);

		ImageView share = (ImageView) v.findViewById(R.id.share);
		View ic_back = v.findViewById(R.id.ic_back);


		ic_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsLogger.logSelectContent("Voucher", "Share Example App",getContext());

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// A stored share code whose text is literally "null" means there is none, so no
				// query is added. Otherwise "?q=" plus the code is appended to the shared text,
				// e.g. code "X7" gives "?q=X7".
				String shareQuery = PrefsHelper.getShareCode(getContext()).equalsIgnoreCase("null") ? "": "?q="+PrefsHelper.getShareCode(getContext());
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.body_share)+" "+getString(R.string.app_share)+shareQuery);
				// Wrapped in a chooser so the user picks the target app each time.
				startActivity(Intent.createChooser(shareIntent, getString(R.string.title_chooser)));
			}
		});

		expandTextLayout.setVisibility(View.GONE);

		arahkanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ArahkanActivity.class);
				// The directions screen is keyed by the offer id, not by voucherId.
				intent.putExtra("id", ((Voucher) vouchers.get(0)).getOfferId());
				startActivity(intent);

			}
		});

		ulasanLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), UlasanWebActivity.class);
				// The review page gets the offer id under the "idredeem" key, together with the
				// merchant id.
				intent.putExtra("idredeem", ((Voucher) vouchers.get(0)).getOfferId());
				intent.putExtra("idmerchant", ((Voucher) vouchers.get(0)).getMerchantId());
				startActivity(intent);
			}
		});

		// Both the header row and the arrow toggle the section, and both pass the arrow, so the
		// rotation state lives in one place.
		termsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandText(toggleTextButton);
			}
		});

		termsLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				toggleExpandText2(toggleTextButton2);
			}
		});

		toggleTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleExpandText(toggleTextButton);
			}
		});

		toggleTextButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleExpandText2(toggleTextButton2);
			}
		});

		// The expiry is parsed with hour field kk (1 to 24) and shown as day, short month and
		// year, so the time part never reaches the screen.
		SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		ImageView imageView = (ImageView) v.findViewById(R.id.imageView_voucher);
		TextView description = (TextView) v.findViewById(R.id.textView_description_voucher);
		TextView validity = (TextView) v.findViewById(R.id.textView_expired_voucher);
		description.setText(((Voucher) vouchers.get(0)).getDescription());
		SimpleDateFormat formatDateLong = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatDateLong2 = new SimpleDateFormat("dd MMM yyyy");
		try {
			Date date1 = dt1.parse(((Voucher) vouchers.get(0)).getExpiredDate());
			validity.setText(getString(R.string.expired)+" "+formatDateLong2.format(date1));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// skipMemoryCache makes the image loader skip its in-memory copy for this URL and load the
		// image again.
		com.bumptech.glide.Glide.with(getContext()).load(((Voucher) vouchers.get(0)).getImageUrl()).skipMemoryCache(true).into(imageView);

		termsScrollView = (NestedScrollView) v.findViewById(R.id.nested_scroll_view);
		termsScrollView2 = (NestedScrollView) v.findViewById(R.id.nested_scroll_view2);
		redeemWebView = (WebView) v.findViewById(R.id.webView_redeem_information);
		redeemWebView.getSettings().setJavaScriptEnabled(true);
		redeemWebView.getSettings().setBuiltInZoomControls(false);
		redeemWebView.getSettings().setSupportZoom(false);
		redeemWebView.getSettings().setUseWideViewPort(true);
		redeemWebView.getSettings().setLoadWithOverviewMode(true);
		redeemWebView.setInitialScale(100);
		// The redeem text is inserted unescaped between a fixed head and the closing tags, so it
		// must already be HTML. The head sets the viewport and loads a font from the app assets.
		redeemWebView.loadDataWithBaseURL(null, "<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'><style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style></head><body>" + ((Voucher) vouchers.get(0)).getRedeemInformation() + "</body></html>", "text/html", "utf-8", null);

		useVoucherButton = (Button) v.findViewById(R.id.button_voucher_use);

		// Only this one merchant id gets a different button label; every other profile keeps the
		// layout's text.
		if(Session.profile.getMerchantId().equals("10046")){
			useVoucherButton.setText("USE PAYMENT CODE");
		}

		// The card colour must be a string Color.parseColor accepts, such as "#RRGGBB"; anything
		// else throws IllegalArgumentException before the view is returned.
		useVoucherButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

		// no_claim vouchers hide the button entirely, so onClick only sees claimable types or
		// types it ignores.
		if(((Voucher) vouchers.get(0)).getClaimType().equals("no_claim")){
			useVoucherButton.setVisibility(View.GONE);
		} else {
			useVoucherButton.setOnClickListener(this);
		}

		// Handles alert() calls made by scripts in the terms page, which has JavaScript enabled
		// below.
		final AlertChromeClient chromeClient = new AlertChromeClient();
		tncWebView.getSettings().setJavaScriptEnabled(true);
		tncWebView.getSettings().setBuiltInZoomControls(false);
		tncWebView.getSettings().setSupportZoom(false);
		tncWebView.getSettings().setUseWideViewPort(true);
		tncWebView.getSettings().setLoadWithOverviewMode(true);
		tncWebView.setInitialScale(100);
		tncWebView.loadDataWithBaseURL(null, "<html><head><meta http-equiv='Content-Type' content='text/html; charset=ISO-8859-1'><meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=2.0, user-scalable=yes'><style type=\"text/css\">@font-face {font-family: CustomFont;src: url(\"file:///android_asset/circularstd_book.otf\")}body {font-family: CustomFont; background-color:#ffffff;color:#58595A; padding: 5%;}</style></head><body>" + ((Voucher) vouchers.get(0)).getTermsCondition() + "</body></html>", "text/html", "utf-8", null);
		tncWebView.setWebChromeClient(chromeClient);


		// Every link the user follows in the terms page is intercepted. The placeholders <token>
		// and <appid>, in literal and percent-encoded form, are replaced with the session token
		// and this app's id, and the result opens in the web claim activity. Returning true keeps
		// the WebView from navigating itself.
		tncWebView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						String tampung = url.replace("<token>", Session.instance.getToken()).replace("<appid>", getString(R.string.app_id)).replace("%3Ctoken%3E", Session.instance.getToken()).replace("%3Cappid%3E", getString(R.string.app_id));
						Intent intent = new Intent(getContext(), ClaimWebActivity.class);
						intent.putExtra("data", tampung.toString());
						getContext().startActivity(intent);
						return true;
					}
				}
		);



		return v;
	}

	@Override
	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void onDestroy(){
		resumed = false;
		super.onDestroy();
	}

	@Override
	public void onResume(){
		super.onResume();
	}



	/**
	 * Alert messages are expected to be JSON objects with a string "code"; code "0" shows the
	 * "msg" value as a long toast.
	 */
	public final class AlertChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(final WebView view, final String url,
								 final String message, final JsResult result) {

			try {
				JSONObject jsonObj = new JSONObject(message);
				if (jsonObj.getString("code").equals("0")) {
					Toast.makeText(getContext(), jsonObj.getString("msg"), Toast.LENGTH_LONG).show();

				} else if(jsonObj.getString("code").equals("1")){

					String tampung = "";


					JSONArray jsonArray = jsonObj.getJSONArray("data");

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Iterator keysToCopyIterator = jo.keys();
						while (keysToCopyIterator.hasNext()) {
							String key = (String) keysToCopyIterator.next();
							tampung += key + "=" + jsonArray.getJSONObject(i).getString(key);

							if (i < jsonArray.length() - 1) {
								tampung += "&";
							}
						}
					}

				}
			} catch (JSONException e) {
				// A message that is not JSON, or that lacks "code", ends up here and only prints a
				// trace.
				e.printStackTrace();
			}

			// Confirming the result and returning true lets the page's alert() return without the
			// WebView showing its own dialog, whatever the message held.
			result.confirm();
			return true;
		}
	}



}

/*
 * Shows the current user's vouchers in a list, read from a local database after the remote coupons
 * have been fetched. onCreateView opens a blocking progress dialog and asks PrefsHelper whether
 * the voucher data for this user is stale. If it is, Coupon.syncCoupons runs first and then
 * loadVouchers, otherwise loadVouchers runs straight away. onResume repeats the sync and load once
 * whenever refreshPending has been set. Every listener shown closes the dialog it was given.
 * VoucherAdapter builds each row, marks vouchers as used from a set held in shared preferences,
 * and opens a detail screen for vouchers that are still new.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.Session;
import app.coupon.Coupon;
import app.coupon.PrefsHelper;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.VoucherActivity;

import id.co.fwd.max.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoucherFragment extends Fragment {
    ListView listView;
    /**
     * Raw list that backs the adapter; loadVouchers replaces it with a fresh list on each
     * non-empty load.
     */
    ArrayList vouchers;
    private UserDatabase dbHelper;
    /**
     * Bound in onCreateView, so loadVouchers must not run before the view exists.
     */
    TextView warningText;

    /**
     * Static so it can be set without a fragment instance and survives re-creation; it is read and
     * cleared in onResume, so each set causes one sync.
     */
    public static boolean refreshPending = false;

    List cachedItems = new ArrayList();


    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of VoucherFragment.
     */
    public static VoucherFragment newInstance() {
        // No arguments are put in a Bundle, so every instance starts in the same state.
        VoucherFragment fragment = new VoucherFragment();

        return fragment;
    }

    public VoucherFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        if (refreshPending) {
            // Cleared before the sync starts, so passing through onResume again while that sync runs
            // does not start a second one.
            refreshPending = false;
            // This dialog is separate from the one opened in onCreateView and is dismissed by
            // loadVouchers or by the error and message callbacks below.
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getString(R.string.mengambil_data));
            dialog.setCancelable(false);
            dialog.show();
            // Unlike the first load in onCreateView, a failed sync here only shows a toast and
            // offers no retry.
            Coupon.syncCoupons(new Coupon.SyncListener() {
                @Override
                public void onSynced() {
                    loadVouchers(dialog);
                }

                @Override
                public void onError(String message) {
                    dialog.dismiss();
                    Toast.makeText(getContext(), getString(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMessage(String message) {
                    dialog.dismiss();
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }, getContext());

        }
        // The sync is asynchronous, so the parent's onResume runs before any of these callbacks.
        super.onResume();
    }

    /**
     * Fetches coupons through Coupon.loadCoupons and fills listView from the local database. It
     * requires onCreateView to have bound listView and warningText. Each of the three callbacks
     * dismisses the given dialog, so callers must not dismiss it themselves.
     */
    public void loadVouchers(final ProgressDialog dialog) {
        Coupon.loadCoupons(new Coupon.CouponListListener() {
            @Override
            public void onError(String message) {
                dialog.dismiss();
            }

            @Override
            public void onCouponsLoaded(ArrayList coupons) {
                // An empty coupon list hides the list entirely, and the database is not queried.
                if (coupons.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    if (Session.profile.getUserId().equals("10046")) {
                        warningText.setText("");
                    }
                } else {
                    // A new database helper is created on every load and kept in the field.
                    dbHelper = new UserDatabase(getContext());
                    vouchers = new ArrayList<Voucher>();
                    // Rows shown come from the local database, not from coupons, which only
                    // decides whether the list is shown. The column indexes 0 to 11 below must
                    // match this query's column order.
                    final Cursor cursor = dbHelper.queryVouchersByStatusAndFake("0", "0");
                    // Writes the row count to standard output.
                    System.out.println(cursor.getCount());
                    // moveToFirst returns false when there are no rows, so the do-while body is
                    // skipped entirely.
                    if (cursor.moveToFirst()) {
                        do {
                            Voucher v = new Voucher();
                            v.setId(cursor.getString(0));
                            v.setClaimOnlineText(cursor.getString(1));
                            v.setMerchantId(cursor.getString(2));
                            v.setDescription(cursor.getString(3));
                            v.setTypeImage(cursor.getString(4));
                            v.setTermCondition(cursor.getString(5));
                            v.setExpiry(cursor.getString(6));
                            v.setClaimType(cursor.getString(7));
                            v.setCouponCode(cursor.getString(8));
                            // Column 9 is the only one read as an int; 0 marks a voucher as new in
                            // the adapter.
                            v.setStatus(cursor.getInt(9));
                            v.setRedemptionId(cursor.getString(10));
                            v.setClaimWebUrl(cursor.getString(11));// From DB
                            vouchers.add(v);
                        } while (cursor.moveToNext());
                    }
                    // Coupons were returned but no local rows matched, so the list stays visible
                    // with an empty-state background and an empty adapter. For example, 3 coupons
                    // and 0 rows gives this background.
                    if (cursor.getCount() == 0) {
                        listView.setBackgroundResource(R.drawable.no_voucher2);
                    }
                    // The adapter is replaced on every load rather than updated in place.
                    VoucherAdapter voucherAdapter = new VoucherAdapter(getContext(), vouchers);
                    listView.setAdapter(voucherAdapter);
                    listView.invalidate();
                }
                // Reached after both branches, so the dialog closes whether or not the list was
                // filled.
                dialog.dismiss();
            }

            @Override
            public void onMessage(String message) {
                dialog.dismiss();
                // Exact text match; only this message closes the host (VoucherActivity, or
                // SecondaryActivity for the payment codes) with result code 4, any other is just shown.
                if (message.equals("Invalid token, please logout and login again")) {
                    Toast.makeText(VoucherFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
                    // An empty Intent is passed, so the caller receives only result code 4.
                    VoucherFragment.this.getActivity().setResult(4, new Intent());
                    VoucherFragment.this.getActivity().finish();
                } else {
                    Toast.makeText(VoucherFragment.this.getContext(), message, Toast.LENGTH_LONG).show();
                }

            }
        }, getContext());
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
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        android.view.View view = inflater.inflate(R.layout.fragment_voucher, container, false);
        // Both views must exist before loadVouchers is called below, since its callbacks write to
        // them.
        listView = (ListView) view.findViewById(R.id.listView_voucher);
        warningText = (TextView) view.findViewById(R.id.warning_voucher);

        ArrayList<Voucher> a = new ArrayList<>();

        listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Not cancelable, so the user is blocked until a sync or load callback dismisses it.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.mengambil_data));
        dialog.setCancelable(false);
        dialog.show();
        // Fallback user id, used when reading the session profile throws. The empty catch then
        // keeps the fallback.
        String userId = "10042";
        try {
            userId = Session.profile.getUserId();
        } catch (Exception e) {

        }
        // Staleness is tracked per user id and per section, here the vouchers section.
        boolean shouldRefresh = PrefsHelper.isUpdateStale(getContext(), userId, PrefsHelper.PrefSection.VOUCHERS.toString());
        try {
            if (shouldRefresh) {

                Coupon.syncCoupons(new Coupon.SyncListener() {
                    @Override
                    public void onSynced() {
                        loadVouchers(dialog);
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                        // On sync failure the user gets a retry dialog. Its button asks the host
                        // to rebuild this fragment, so the host must be a SecondaryActivity or a
                        // VoucherActivity, otherwise the cast fails.
                        new AlertDialog.Builder(getContext())
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (getActivity() instanceof SecondaryActivity) {
                                            ((SecondaryActivity) getActivity()).reattachFragment();
                                        } else {
                                            ((VoucherActivity) getActivity()).reloadFragment();
                                        }
                                    }
                                }).create().show();
                    }

                    @Override
                    public void onMessage(String message) {
                        dialog.dismiss();
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }, getContext());


            } else {
                // Data is still fresh, so no sync is made and the list is built from what is
                // already stored.
                loadVouchers(dialog);
            }
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Adapter over Voucher objects. Rows come from its own layout, so the resource id passed to
     * the superclass is 0.
     */
    class VoucherAdapter extends ArrayAdapter {
        Context context;

        public VoucherAdapter(Context context, ArrayList objects) {
            super(context, 0, objects);
            this.context = context;
        }


        /**
         * A new row is inflated on every call without using convertView. Each row's content, tags
         * and click behaviour are then set from the voucher at this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View item = View.inflate(context, R.layout.voucher_list_new, null);
            ((TextView) item.findViewById(R.id.textView_description_voucher)).setText(((Voucher) getItem(position)).getDescription());


            // Expiry is stored as yyyy-MM-dd and shown as day, abbreviated month and year in the
            // device's default locale. If parsing fails, both expiry text views keep their layout
            // values.
            DateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat outFmt = new SimpleDateFormat("dd MMM yyyy");
            try {
                Date expiry = inFmt.parse(((Voucher) getItem(position)).getExpiryDate());
                ((TextView) item.findViewById(R.id.textView_expired_voucher1)).setText(getString(R.string.expired));
                ((TextView) item.findViewById(R.id.textView_expired_voucher)).setText(outFmt.format(expiry));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final ImageView imageView_voucher = (ImageView) item.findViewById(R.id.imageView_voucher);
            LinearLayout container_list_voucher = (LinearLayout) item.findViewById(R.id.container_list_voucher);
            final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress);
            ImageView imageView_tag_voucher = (ImageView) item.findViewById(R.id.imageView_tag);

            // Read on every getView call, so codes added to "tasks_set" show as used the next time
            // a row is drawn.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            Set<String> taskSet = sharedPref.getStringSet("tasks_set", new HashSet<String>());

            // Vouchers whose code is in the stored task set are marked as used
            List tasks = new ArrayList<String>(taskSet);
            // A match sets status 1 on the Voucher held by the adapter, so that voucher skips the
            // new-voucher branch below, now and when it is redrawn.
            for (int i = 0; i < tasks.size(); i++) {
                String usedCode = (String) tasks.get(i);
                if (((Voucher) getItem(position)).getCode().equals(usedCode)) {
                    ((Voucher) getItem(position)).setStatus(1);
                    imageView_tag_voucher.setImageResource(R.drawable.tag_used);
                }
            }

            // Only vouchers with status 0 get the new tag and a click listener, so used vouchers
            // cannot be opened.
            if (((Voucher) getItem(position)).getStatus() == 0) {
                imageView_tag_voucher.setImageResource(R.drawable.tag_new);
                container_list_voucher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), DetailPromVouchActivity.class);
                        // The detail screen receives only the voucher id under "data", with
                        // "informasi" set to "voucher" to pick the kind of item.
                        intent.putExtra("data", ((Voucher) getItem(position)).getId());
                        intent.putExtra("informasi", "voucher");
                        startActivity(intent);
                    }
                });
            }
            // The spinner is hidden whether the image loads or fails. Returning false in both
            // callbacks lets Glide go on and set the image or its failure result on the target
            // itself.
            Glide.with(getContext()).load(((Voucher) getItem(position)).getImageUrl()).skipMemoryCache(false).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView_voucher);

            return item;
        }
    }
}

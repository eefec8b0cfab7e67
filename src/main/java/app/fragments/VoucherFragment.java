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

import app.coupon.AppConfig;
import app.coupon.Coupon;
import app.coupon.PrefsHelper;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import com.bumptech.glide.Glide;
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
    ArrayList vouchers;
    private UserDatabase dbHelper;
    TextView warningText;

    /**
     * Static so it can be set without a fragment instance and survives re-creation; it is read and
     * cleared in P0, so each set causes one sync.
     */
    public static boolean refreshPending = false;

    List cachedItems = new ArrayList();


    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of VoucherFragment.
     */
    public static VoucherFragment newInstance() {
        VoucherFragment fragment = new VoucherFragment();

        return fragment;
    }

    public VoucherFragment() {
        // Required empty public constructor
    }

    @Override
    public void C0() {
        super.C0();

    }

    @Override
    public void P0() {
        if (refreshPending) {
            // Cleared before the sync starts, so passing through P0 again while that sync runs
            // does not start a second one.
            refreshPending = false;
            final ProgressDialog dialog = new ProgressDialog(v());
            dialog.setMessage(W(R.string.mengambil_data));
            // Not cancelable; only the sync callbacks below dismiss it.
            dialog.setCancelable(false);
            dialog.show();
            Coupon.syncCoupons(new Coupon.SyncListener() {
                @Override
                public void onSynced() {
                    dialog.dismiss();
                }

                @Override
                public void onError(String message) {
                    dialog.dismiss();
                    Toast.makeText(v(), W(R.string.error_refresh), Toast.LENGTH_LONG).show();
                }
            }, v());

        }
        super.P0();
    }

    /**
     * The caller must already have shown the dialog; every callback path below dismisses it, so it
     * never outlives one load.
     */
    public void loadVouchers(final ProgressDialog dialog) {
        Coupon.loadCoupons(new Coupon.CouponListListener() {
            @Override
            public void onError(String message) {
                dialog.dismiss();
            }

            @Override
            public void onCouponsLoaded(ArrayList c) {
                // An empty server list hides the list without reading the local database.
                if (c.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    if (AppConfig.AppSettings.getUserId().equals("10046")) {
                        warningText.setText("");
                    }
                } else {
                    dbHelper = new UserDatabase(v());
                    vouchers = new ArrayList<Voucher>();
                    // Rows shown come from the local database, not from c; c only decides whether
                    // the list is shown. The column indexes 0 to 11 below must match this query's
                    // column order.
                    final Cursor cursor = dbHelper.queryVouchersByStatusAndFake("0", "0");
                    System.out.println(cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            Voucher v = new Voucher();
                            v.setId(cursor.getString(0));
                            v.setName(cursor.getString(1));
                            v.setTitle(cursor.getString(2));
                            v.setDescription(cursor.getString(3));
                            v.setStartDate(cursor.getString(4));
                            v.setTerms(cursor.getString(5));
                            v.setExpiryDate(cursor.getString(6));
                            v.setCategory(cursor.getString(7));
                            v.setCode(cursor.getString(8));
                            v.setStatus(cursor.getInt(9));
                            v.setType(cursor.getString(10));
                            v.setBarcode(cursor.getString(11));// From DB
                            vouchers.add(v);
                        } while (cursor.moveToNext());
                    }
                    // The server list was non-empty but no local rows matched, so the empty-state
                    // image is shown instead.
                    if (cursor.getCount() == 0) {
                        listView.setBackgroundResource(R.drawable.no_voucher2);
                    }
                    VoucherAdapter voucherAdapter = new VoucherAdapter(v(), vouchers);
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
                // Exact text match; only this message closes the host with result code 4, any
                // other is just shown. The cast requires the host to be VoucherActivity.
                if (message.equals("Invalid token, please logout and login again")) {
                    Toast.makeText(VoucherFragment.this.v(), message, Toast.LENGTH_LONG).show();
                    ((VoucherActivity) VoucherFragment.this.o()).finishWithResult(4, new Intent());
                } else {
                    Toast.makeText(VoucherFragment.this.v(), message, Toast.LENGTH_LONG).show();
                }

            }
        }, v());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        android.view.View view = inflater.inflate(R.layout.fragment_voucher, container, false);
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

        final ProgressDialog dialog = new ProgressDialog(v());
        dialog.setMessage(W(R.string.mengambil_data));
        dialog.setCancelable(false);
        dialog.show();
        // Fallback id used when getUserId throws, so the staleness check below still gets a key.
        String userId = "10042";
        try {
            userId = AppConfig.AppSettings.getUserId();
        } catch (Exception e) {

        }
        // Staleness is tracked per user and per section; only a stale section is synced before
        // loading.
        boolean shouldRefresh = PrefsHelper.isUpdateStale(v(), userId, PrefsHelper.PrefSection.VOUCHERS.toString());
        try {
            if (shouldRefresh) {

                // On success the list loads with the same dialog; on failure the retry button asks
                // the host to rebuild the whole fragment.
                Coupon.syncCoupons(new Coupon.SyncListener() {
                    @Override
                    public void onSynced() {
                        loadVouchers(dialog);
                    }

                    @Override
                    public void onError(String message) {
                        dialog.dismiss();
                        new AlertDialog.Builder(v())
                                .setMessage(message)
                                .setPositiveButton(W(R.string.try_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((VoucherActivity) o()).reloadFragment();
                                    }
                                }).create().show();
                    }
                }, v());


            } else {
                loadVouchers(dialog);
            }
        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Super gets resource id 0 because getView inflates its own row layout.
     */
    class VoucherAdapter extends ArrayAdapter {
        Context context;

        public VoucherAdapter(Context context, ArrayList objects) {
            super(context, 0, objects);
            this.context = context;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so no listener or
            // image from another row carries over.
            final View item = View.inflate(context, R.layout.voucher_list_new, null);
            ((TextView) item.findViewById(R.id.textView_description_voucher)).setText(((Voucher) getItem(position)).getDescription());


            // Expiry must be stored as yyyy-MM-dd and is shown as dd MMM yyyy; if it does not
            // parse, both expiry labels keep their layout text.
            DateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat outFmt = new SimpleDateFormat("dd MMM yyyy");
            try {
                Date expiry = inFmt.parse(((Voucher) getItem(position)).getExpiryDate());
                ((TextView) item.findViewById(R.id.textView_expired_voucher1)).setText(W(R.string.expired));
                ((TextView) item.findViewById(R.id.textView_expired_voucher)).setText(outFmt.format(expiry));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final ImageView imageView_voucher = (ImageView) item.findViewById(R.id.imageView_voucher);
            LinearLayout container_list_voucher = (LinearLayout) item.findViewById(R.id.container_list_voucher);
            final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progress);
            ImageView imageView_tag_voucher = (ImageView) item.findViewById(R.id.imageView_tag);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A missing key yields an empty set, so no voucher is marked used.
            Set<String> taskSet = sharedPref.getStringSet("tasks_set", new HashSet<String>());

            // Vouchers whose code is in the stored task set are marked as used
            List tasks = new ArrayList<String>(taskSet);
            // A matching code sets status 1 on the adapter's own item, so the voucher stays used
            // for later calls and for the check below.
            for (int i = 0; i < tasks.size(); i++) {
                String a = (String) tasks.get(i);
                if (((Voucher) getItem(position)).getCode().equals(a)) {
                    ((Voucher) getItem(position)).setStatus(1);
                    imageView_tag_voucher.setImageResource(R.drawable.tag_used);
                }
            }

            // Only status 0 gets the new tag and a click handler; used vouchers open no detail
            // screen.
            if (((Voucher) getItem(position)).getStatus() == 0) {
                imageView_tag_voucher.setImageResource(R.drawable.tag_new);
                container_list_voucher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), DetailPromVouchActivity.class);
                        intent.putExtra("data", ((Voucher) getItem(position)).getId());
                        intent.putExtra("informasi", "voucher");
                        startActivity(intent);
                    }
                });
            }
            // The progress bar is hidden on both failure and success, so it never keeps spinning
            // after the load ends.
            Glide.with(getContext()).load(((Voucher) getItem(position)).getImageUrl()).c0(false).v0(new i2.e_2<Drawable>() {
                @Override
                public boolean b(s1.q_2 e, Object model, j2.h_2<Drawable> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean a(Drawable resource, Object model, j2.h_2<Drawable> target, p1.a_2 dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView_voucher);

            return item;
        }
    }
}

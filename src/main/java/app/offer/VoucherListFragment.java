/*
 * Shows the user's voucher history as a list read from the local database. onCreateView opens a
 * progress dialog and, when the stored voucher data is stale for the current member, syncs coupons
 * before calling loadVouchers; otherwise it calls loadVouchers directly. loadVouchers requests the
 * coupon list and, when it is not empty, reads the history rows from UserDatabase into vouchers
 * and binds them through VoucherAdapter. The adapter fills each row's date, status tag and image
 * and opens a detail screen on tap. The one progress dialog is handed down each path and dismissed
 * at its end, and the static reloadPending flag asks the host to rebuild the tab on the next
 * resume.
 */
package app.offer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.versi3.DetailPromVouchActivity;
import com.fennero.dev.versi3.VoucherActivity;

import app.coupon.Coupon;
import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.redemption.UserDatabase;
import app.redemption.Voucher;

import id.co.fwd.max.R;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.bumptech.glide.load.engine.GlideException;

public class VoucherListFragment extends Fragment {

    /**
     * Static, so it is shared by every instance; onResume clears it and reloads the tab once.
     */
    public static boolean reloadPending;
    /**
     * Holds the date most recently parsed by any row; each getView call overwrites it.
     */
    Date usedDate;
    ListView voucherList;
    TextView warningText;
    UserDatabase database;
    ArrayList vouchers;
    List emptyList = new ArrayList<>();

    public static VoucherListFragment newInstance() {
        VoucherListFragment fragment = new VoucherListFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The flag is cleared before the reload, so the new instance's own onResume sees false and
        // does not reload again.
        if (reloadPending) {
            reloadPending = false;
            ((VoucherActivity) getActivity()).reloadFragment();
            ((VoucherActivity) getActivity()).refreshData(VoucherListFragment.newInstance(), Session.profile.getMemberId());
        }
        super.onResume();
    }

    /**
     * Binds Voucher items to list rows. getView inflates a fresh row on every call and does not
     * reuse convertView.
     */
    class VoucherAdapter extends ArrayAdapter {
        Context context;

        public VoucherAdapter(Context context, ArrayList array) {
            super(context, 0, array);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = View.inflate(context, R.layout.voucher_list_new, null);

            TextView textDescription = (TextView) view.findViewById(R.id.textView_description_voucher);
            textDescription.setText(((Voucher) getItem(position)).getDescription());

            // Dates are stored as year-month-day and shown as day, abbreviated month name and
            // four-digit year.
            DateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd");
            DateFormat shownFormat = new SimpleDateFormat("dd MMM yyyy");
            try {
                // A used date counts only when it is non-null, non-empty and not the text "null";
                // otherwise the start date is shown under the same label. A string that fails to
                // parse jumps to the catch, and the row keeps the layout's default date text.
                if (((Voucher) getItem(position)).getUsedDate() != null && !((Voucher) getItem(position)).getUsedDate().isEmpty() && !((Voucher) getItem(position)).getUsedDate().equals("null")) {
                    usedDate = storedFormat.parse(((Voucher) getItem(position)).getUsedDate());
                    TextView usedDateLabel = (TextView) view.findViewById(R.id.textView_expired_voucher1);
                    usedDateLabel.setText("Digunakan Pada");
                    TextView usedDateText = (TextView) view.findViewById(R.id.textView_expired_voucher);
                    usedDateText.setText(shownFormat.format(usedDate));
                } else {
                    usedDate = storedFormat.parse(String.valueOf(((Voucher) getItem(position)).getStartDate()));
                    TextView usedDateLabel = (TextView) view.findViewById(R.id.textView_expired_voucher1);
                    usedDateLabel.setText("Digunakan Pada");
                    TextView usedDateText = (TextView) view.findViewById(R.id.textView_expired_voucher);
                    usedDateText.setText(shownFormat.format(usedDate));
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView_voucher);

            LinearLayout rowContainer = (LinearLayout) view.findViewById(R.id.container_list_voucher);
            LinearLayout parentContainer = (LinearLayout) view.findViewById(R.id.container_list_voucher_parent);

            final ProgressBar progressBar = view.findViewById(R.id.progress);

            ImageView statusTag = (ImageView) view.findViewById(R.id.imageView_tag);

            // Vouchers whose task id is stored locally are shown as used
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The default is an empty set, so with no stored tasks the loop below runs zero times.
            Set<String> tasks = sharedPreferences.getStringSet("tasks_set", new HashSet<String>());
            List<String> taskList = new ArrayList<>(tasks);

            for(int i=0; i < taskList.size(); i++) {
                String taskId = taskList.get(i);
                // A match sets the item's own status to 1, which also changes the status passed to
                // the detail screen on tap.
                if(((Voucher) getItem(position)).getTaskId().equals(taskId)) {
                    ((Voucher) getItem(position)).setStatus(1);
                    statusTag.setImageResource(R.drawable.tag_used);
                }
            }

            // Claim type no_claim shows N/A and skips the status tag choice. A used tag set by the
            // task match above still stays.
            if (((Voucher) getItem(position)).getClaimType().equals("no_claim")) {
                TextView usedDateText = (TextView) view.findViewById(R.id.textView_expired_voucher);
                usedDateText.setText("N/A");
            }else{

                // Status 1 gets the used tag. Any other status clears the date label and text,
                // makes their backgrounds transparent and gets the expired tag.
                if (((Voucher) getItem(position)).getStatus() == 1) {
                    statusTag.setImageResource(R.drawable.tag_used);
                } else {
                    TextView usedDateLabel = (TextView) view.findViewById(R.id.textView_expired_voucher1);
                    usedDateLabel.setText("");
                    usedDateLabel.setBackgroundColor(Color.TRANSPARENT);

                    TextView usedDateText = (TextView) view.findViewById(R.id.textView_expired_voucher);
                    usedDateText.setText("");
                    usedDateText.setBackgroundColor(Color.TRANSPARENT);

                    statusTag.setImageResource(R.drawable.tag_exp);
                }

            }

            rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getContext(), DetailPromVouchActivity.class);
                    // The detail screen receives the voucher's detail, the marker "voucherhis"
                    // under informasi, and the status as a string, for example "1" for a used
                    // voucher.
                    intent.putExtra("data", ((Voucher) getItem(position)).getDetail());
                    intent.putExtra("informasi","voucherhis");
                    intent.putExtra("tagatas", String.valueOf(((Voucher) getItem(position)).getStatus()));
                    startActivity(intent);
                }
            });

            // Hides the row's spinner whether the image loads or fails; returning false lets Glide
            // still deliver the result to the image view.
            Glide.with(getContext()).load(((Voucher) getItem(position)).getImageUrl()).skipMemoryCache(false).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

            }).into(imageView);

            return view;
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
     * Every callback path dismisses the given dialog. The coupon list only decides whether the
     * list is shown: when it is not empty, the rows come from the local database, not from
     * couponsData.
     */
    public void loadVouchers(final ProgressDialog progressDialog) {
        Coupon.loadCoupons(new Coupon.CouponListListener() {
            @Override
            public void onError(String errMsg) {
                progressDialog.dismiss();
            }

            @Override
            public void onCouponsLoaded(ArrayList couponsData) {
                // We got the vouchers!
                // A screen left before the answer has no context left to show them in.
                if (getContext() == null) {
                    progressDialog.dismiss();
                    return;
                }

                // An empty coupon list hides the list view entirely, and no database query runs.
                if (couponsData.isEmpty()) {
                    voucherList.setVisibility(View.GONE);

                    // Only for this one member id is the warning text cleared; other members keep
                    // the text the layout gives it.
                    if (Session.profile.getMemberId().equals("10046")) {
                        warningText.setText("");
                    }
                } else {
                    for (int i = 0; i < couponsData.size(); i++) {

                        if (((Coupon) couponsData.get(i)).getStatus() == 0)
                            couponsData.remove(i);
                    }

                    database = new UserDatabase(getContext());
                    vouchers = new ArrayList();
                    // The history fields are read by column position from this query's rows, a
                    // different mapping from the feedback screen's query, so each mapping must
                    // match its own query's column order.
                    Cursor cursor = database.queryVouchersByStatus("1", "2", "1");

                    System.out.println(cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            Voucher voucher = new Voucher();
                            voucher.setId(cursor.getString(0));
                            voucher.setTitle(cursor.getString(1));
                            voucher.setStartDate(cursor.getString(15));
                            voucher.setEndDate(cursor.getString(3));
                            voucher.setImageUrl(cursor.getString(4));
                            voucher.setRedemptionId(cursor.getString(5));
                            voucher.setDescription(cursor.getString(3));
                            voucher.setUsedDate(cursor.getString(14));
                            voucher.setTaskId(cursor.getString(8));
                            voucher.setStatus(cursor.getInt(9));
                            voucher.setClaimType(cursor.getString(7));
                            voucher.setBoothName(cursor.getString(11));
                            voucher.setNotes(cursor.getString(12));
                            voucher.setRating(cursor.getString(13));
                            vouchers.add(voucher);
                        } while (cursor.moveToNext());
                    }
                    // An empty query still binds an empty adapter and shows the no-history image
                    // as the list background.
                    if (cursor.getCount() == 0) {
                        voucherList.setBackgroundResource(R.drawable.no_voucher_history2);
                    }
                    VoucherAdapter fragmentAdapter = new VoucherAdapter(getContext(), vouchers);
                    voucherList.setAdapter(fragmentAdapter);
                    voucherList.invalidate();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onMessage(String message) {
                progressDialog.dismiss();

                // The invalid-token message is never shown as a toast; any other message is, but
                // only while the fragment is attached.
                if (!message.equals("Invalid token, please logout and login again") && getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);
        voucherList = (ListView) view.findViewById(R.id.listView_voucher);
        warningText = (TextView) view.findViewById(R.id.warning_voucher);

        new ArrayList<>();

        voucherList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Unlike the feedback spinner, this one stays cancelable by back. It is handed to
        // whichever path runs below.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();

        // Staleness is tracked per member id and per section, here the vouchers section.
        if (PrefsHelper.isUpdateStale(getContext(), Session.profile.getMemberId(), PrefsHelper.PrefSection.VOUCHERS.toString())) {
            Coupon.syncCoupons(new Coupon.SyncListener() {
                @Override
                public void onError(String errMsg) {
                    progressDialog.dismiss();
                    // The dialog is dismissed before the attach check, so it never stays up; a
                    // detached fragment shows no retry dialog.
                    if (getContext() == null) {
                        return;
                    }

                    // The retry button reloads this tab in its host, VoucherActivity, as onResume
                    // does.
                    final AlertDialog errorDialog = new AlertDialog.Builder(getContext()).setMessage(errMsg).setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((VoucherActivity) getActivity()).reloadFragment();
                        }
                    }).create();

                    errorDialog.show();
                }

                @Override
                public void onSynced() {
                    if (getContext() == null) {
                        progressDialog.dismiss();
                        return;
                    }
                    // The same dialog stays open through the load and is dismissed by
                    // loadVouchers.
                    loadVouchers(progressDialog);
                }

                @Override
                public void onMessage(String message) {
                    progressDialog.dismiss();
                    if (!message.equals("Invalid token, please logout and login again") && getContext() != null) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }, getContext());
        } else {
            // Fresh data skips the sync and reads the stored vouchers right away.
            loadVouchers(progressDialog);
        }

        return view;
    }
}

/*
 * Shows the member's point balance and a list of point transactions. onCreateView fills the
 * balance from Session.profile and shows a progress dialog. It then either refreshes the cached
 * transactions first, when PrefsHelper reports them stale, or goes straight to loadHistory, which
 * reads them back and binds HistoryAdapter; each path dismisses that same progress dialog. Tapping
 * the point image at a zero balance opens a bottom-aligned dialog offering a way back or a jump to
 * the buy-insurance page. The host is cast to SecondaryActivity for the title, refresh button,
 * retry and result handling.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fennero.dev.fwd.MenuTambahanActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.Session;
import app.coupon.Announcement;
import app.coupon.LoyaltyCard;
import app.coupon.PrefsHelper;

import id.co.fwd.max.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PointHistoryFragment extends Fragment {

    /**
     * Set in onCreateView and read later by the loadHistory callbacks, so loadHistory must not run
     * before the view has been created.
     */
    ListView historyList;

    /**
     * Takes no arguments; all data comes from the shared Session.profile when the view is created.
     */
    public static PointHistoryFragment newInstance() {
        PointHistoryFragment fragment = new PointHistoryFragment();
        return fragment;
    }

    /**
     * Builds a full-width dialog pinned to the bottom of the screen from the failure layout,
     * replacing its title, subtitle and action label for the zero-points case. It is only opened
     * from the point image click when the balance is 0.
     */
    private void showNoPointsDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_failed);
        dialog.setCancelable(true);
        // Copies the dialog window's current attributes so that only width, height and gravity
        // change; they are applied after show() below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        Button buttonGoBack = (Button) dialog.findViewById(R.id.button_back_offers);
        TextView titleView = (TextView) dialog.findViewById(R.id.tittle);
        TextView subtitleView = (TextView) dialog.findViewById(R.id.sub_title);

        titleView.setText("Kamu Tidak Memiliki Poin");
        subtitleView.setText("Aktifkan asuransi kamu di menu Buy Insurance untuk mendapatkan poin");

        Button buttonOpenEvoucher = (Button) dialog.findViewById(R.id.button_open_evoucher);
        buttonOpenEvoucher.setText("Dapatkan");

        buttonGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // As the screen's back arrow: pop when something is stacked, else close the screen.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getActivity().finish();
                }
                dialog.dismiss();
            }
        });

        // Opens the buy-insurance page. The profile URL template has its token and app id
        // placeholders replaced in both literal and percent-encoded form, so %3Ctoken%3E is filled
        // as well as <token>; e.g. a template ending in ?t=<token> ends in ?t= followed by the
        // session token.
        buttonOpenEvoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules closing the host, so getContext() is still used below to
                // build and start the intent.
                getActivity().finish();
                String urlGetPoint = Session.profile.getBuyInsuranceUrl()
                        .replace("<token>", Session.instance.getToken())
                        .replace("<appid>", getContext().getString(R.string.app_id))
                        .replace("%3Ctoken%3E", Session.instance.getToken())
                        .replace("%3Cappid%3E", getContext().getString(R.string.app_id));

                Intent intent = new Intent(getContext(), MenuTambahanActivity.class);
                // The filled URL is passed to MenuTambahanActivity under the "data" extra.
                intent.putExtra("data", urlGetPoint);
                getContext().startActivity(intent);
                dialog.dismiss();
            }
        });

        // The layout params are set after show(), on the window that is now displayed.
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each time the screen comes back to the front it resets the shared action bar title and shows
     * the refresh button; the cast requires the host to be a SecondaryActivity.
     */
    @Override
    public void onResume() {
        ((SecondaryActivity)getActivity()).setActionBarTitle(getString(R.string.title_trans_history));
        ((SecondaryActivity)getActivity()).setRefreshButtonHidden(false);
        super.onResume();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history_point, container, false);
        historyList = view.findViewById(R.id.listView_history_point);
        TextView textViewTotalPoint=(TextView) view.findViewById(R.id.textView_point_balance);
        // Groups thousands with the default locale's separator: a balance of 12345 shows as 12,345
        // under an English locale, or as 12.345 where a dot groups digits.
        DecimalFormat pointFormat = new DecimalFormat("#,###");
        String pointDetailsAmt = pointFormat.format(Integer.valueOf(Session.profile.getPoint()));
        textViewTotalPoint.setText(pointDetailsAmt);
        ImageView img_point = (ImageView) view.findViewById(R.id.img_point);
        LinearLayout historyLayout = (LinearLayout) view.findViewById(R.id.linearLayout_history_point);
        // The tap only reacts at a zero balance; with any other balance it does nothing.
        img_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Session.profile.getPoint() == 0){
                    showNoPointsDialog();
                }
            }
        });

        // Shown before either branch below, then handed to loadHistory or dismissed in the error
        // callbacks, so each callback path closes it.
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.mengambil_data));
        progress.show();

        // Staleness is checked per member id for the transaction-history section. When stale, the
        // remote fetch must save to the cache before loadHistory reads it, which is why
        // loadHistory runs inside onTransactionsSaved rather than right away.
        if(PrefsHelper.isUpdateStale(getContext(), Session.profile.getMemberId(), PrefsHelper.PrefSection.HISTORYTRANS.toString())) {
            Session.profile.fetchTransactionsAndCache(new LoyaltyCard.TransactionsSavedCallback() {
                @Override
                public void onTransactionsSaved() {
                    loadHistory(progress);
                }

                @Override
                public void onError(String msg) {
                    progress.dismiss();
                    // Offers a retry through the host's reattachFragment, showing the message from
                    // the failed fetch.
                    AlertDialog dlg = new AlertDialog.Builder(getContext())
                            .setMessage(msg)
                            .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((SecondaryActivity)getActivity()).reattachFragment();
                                }
                            }).create();
                    dlg.show();
                }

                @Override
                public void onMessage(String msg) {
                    progress.dismiss();
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }, getContext());
        } else {
            loadHistory(progress);
        }

        return view;
    }

    /**
     * Reads transactions through Session.profile.loadTransactions and binds them to historyList.
     * The caller owns the progress dialog, and each callback dismisses it.
     */
    public void loadHistory(final ProgressDialog progress) {
        Session.profile.loadTransactions(new LoyaltyCard.TransactionsCallback() {
            @Override
            public void onTransactions(ArrayList transactions) {
                // An empty result hides the list instead of binding an empty adapter.
                if (transactions.isEmpty()) {
                    historyList.setVisibility(View.GONE);
                } else {
                    historyList.setAdapter(new HistoryAdapter(getContext(), transactions));
                    historyList.invalidate();
                }

                progress.dismiss();
            }

            @Override
            public void onMessage(String msg) {
                progress.dismiss();
            }

            @Override
            public void onError(String errMsg) {
                progress.dismiss();

                // Only this exact error text ends the screen, calling the host's finishWithResult
                // with result code 4 and an empty intent. Any other text is shown as a toast and
                // the screen stays.
                if(errMsg.equals("Invalid token, please logout and login again")) {
                    ((SecondaryActivity)getActivity()).finishWithResult(4, new Intent());

                } else {
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                }

            }
        }, getContext());
    }

    /**
     * Binds Announcement items as history rows. The 0 layout resource passed to the superclass is
     * never used, because getView inflates its own row.
     */
    class HistoryAdapter extends ArrayAdapter {
        public HistoryAdapter(@NonNull Context context, ArrayList<Announcement> transactions) {
            super(context, 0,  transactions);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            // A new row is inflated for every position; convertView is not reused.
            view = View.inflate(getContext(), R.layout.history_point_list, null);
            Announcement transaction = (Announcement) getItem(position);
            SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
            SimpleDateFormat sdfHour = new SimpleDateFormat("HH");
            SimpleDateFormat sdfMinute = new SimpleDateFormat("mm");
            // Builds the day, then a month name from string resources, then 24-hour HH:mm. For day
            // 5, month index 2 and 14:07, the result is "05 " + the march string + " 14:07".
            String dateText = sdfDay.format(transaction.getDate().getTime()) + " ";
            // The month index runs from 0 to 11; a value outside that range adds neither a month
            // name nor its trailing space.
            switch (transaction.getDate().getMonth()) {
                case 0:
                    dateText += getString(R.string.january) + " ";
                    break;
                case 1:
                    dateText += getString(R.string.february) + " ";
                    break;
                case 2:
                    dateText += getString(R.string.march) + " ";
                    break;
                case 3:
                    dateText += getString(R.string.april) + " ";
                    break;
                case 4:
                    dateText += getString(R.string.may) + " ";
                    break;
                case 5:
                    dateText += getString(R.string.june) + " ";
                    break;
                case 6:
                    dateText += getString(R.string.july) + " ";
                    break;
                case 7:
                    dateText += getString(R.string.august) + " ";
                    break;
                case 8:
                    dateText += getString(R.string.september) + " ";
                    break;
                case 9:
                    dateText += getString(R.string.october) + " ";
                    break;
                case 10:
                    dateText += getString(R.string.november) + " ";
                    break;
                case 11:
                    dateText += getString(R.string.december) + " ";
                    break;
            }
            dateText += sdfHour.format(transaction.getDate().getTime())+":";
            String dateTimeText = dateText+sdfMinute.format(transaction.getDate().getTime());
            TextView keterangan = view.findViewById(R.id.textView_history_keterangan);
            TextView jumlahPoint = view.findViewById(R.id.textView_jumlah_point_history);
            TextView tanggal = view.findViewById(R.id.textView_tanggal_history);
            // The title fills the description field and the body fills the point amount, both as
            // given.
            keterangan.setText(transaction.getTitle());
            jumlahPoint.setText(transaction.getBody());
            tanggal.setText(dateTimeText);
            // Active entries get the plus icon and inactive ones the minus icon, set as the
            // image's background.
            if(transaction.isActive()){
                ImageView jenis = view.findViewById(R.id.imageView_jenis_history);
                jenis.setBackgroundResource(R.drawable.icon_point_plus);
            }
            else{
                ImageView jenis = view.findViewById(R.id.imageView_jenis_history);
                jenis.setBackgroundResource(R.drawable.icon_poin_minus);
            }
            return view;
        }
    }
}

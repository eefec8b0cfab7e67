/*
 * Shows the inbox messages in a list, deciding in onCreateView whether the message cache must be
 * refreshed from the server first. A progress dialog opened there is handed to whichever callback
 * ends the load, and each callback dismisses it. When PrefsHelper.isUpdateStale reports the
 * MESSAGES data stale for the merchant, InboxMessage.fetchMessages runs and its onCached step
 * calls loadMessages; otherwise loadMessages runs at once. Errors offer a retry that reattaches
 * the fragment, and the invalid-token message ends the host activity with result 4. MessageAdapter
 * builds each row and, on tap, logs the message and opens MessageDetailFragment.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.coupon.AnalyticsLogger;
import app.coupon.InboxMessage;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.bumptech.glide.Glide;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MessageListFragment extends Fragment {

  ListView messageList;

  public static MessageListFragment newInstance() {
    return new MessageListFragment();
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
    View v = inflater.inflate(R.layout.fragment_message, container, false);
    messageList = v.findViewById(R.id.listView_message);

    final ProgressDialog progress = new ProgressDialog(getContext());
    progress.setMessage(getString(R.string.mengambil_data));
    progress.show();

    // This literal is kept only when Session.profile is null or getMerchantId throws, since any
    // exception from that call is ignored.
    String merchantId = "10042";

    try {
      merchantId = Session.profile.getMerchantId();
    } catch (Exception ignored) {
    }

    // Staleness is tracked per merchant id together with the "MESSAGES" key, so switching
    // merchants can trigger a fresh fetch.
    if (PrefsHelper.isUpdateStale(getContext(), merchantId, "MESSAGES")) {
      try {
        InboxMessage.fetchMessages(
            new InboxMessage.CacheCallback() {
              @Override
              public void onCached() {
                loadMessages(progress);
              }

              @Override
              public void onError(String message) {
                progress.dismiss();
                // The retry button asks the host SecondaryActivity to reattach this fragment,
                // which builds the view and starts the load again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog
                    .setMessage(message)
                    .setPositiveButton(
                        getString(R.string.try_again),
                        (dialog, which) ->
                            ((SecondaryActivity) getActivity()).reattachFragment());

                alertDialog.create().show();
              }

              @Override
              public void onMessage(String message) {
                progress.dismiss();
                // The comparison is an exact string match: only this server text ends the activity
                // with result 4, and every other message is shown as a toast.
                if (message.equals("Invalid token, please logout and login again")) {
                  ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
                } else {
                  Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
              }
            },
            getContext());
      } catch (Exception ignored) {
      }
    } else {
      loadMessages(progress);
    }

    return v;
  }

  @Override
  public void onResume() {
    ((SecondaryActivity) getActivity()).setActionBarTitle(getString(R.string.title_message));
    ((SecondaryActivity) getActivity()).setRefreshButtonHidden(false);
    super.onResume();
  }

  @Override
  public void onDestroy() {

    super.onDestroy();
  }

  /**
   * Reads messages through InboxMessage.loadMessages; the caller must pass a dialog that is
   * already showing, because every callback dismisses it.
   */
  public void loadMessages(ProgressDialog progress) {
    InboxMessage.loadMessages(
        new InboxMessage.MessagesCallback() {
          @Override
          public void onMessages(ArrayList messages) {
            progress.dismiss();

            // An empty result hides the ListView instead of setting an adapter, and nothing in
            // this class makes it visible again.
            if (messages.isEmpty()) {
              messageList.setVisibility(ViewGroup.GONE);
            } else {
              MessageAdapter messageAdapter = new MessageAdapter(getContext(), messages);
              messageList.setAdapter(messageAdapter);
              messageList.invalidate();
            }
          }

          @Override
          public void onMessage(String message) {
            progress.dismiss();
            if (message.equals("Invalid token, please logout and login again")) {
              ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
            } else {
              Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
          }

          @Override
          public void onError(String message) {
            progress.dismiss();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog
                .setMessage(message)
                .setPositiveButton(
                    getString(R.string.try_again),
                    (dialog, which) ->
                        ((SecondaryActivity) getActivity())
                            .reattachFragment());

            alertDialog.create().show();
          }
        },
        getContext());
  }

  /**
   * A raw ArrayAdapter built with resource id 0; getView is overridden so that resource is never
   * used, and each item is cast to InboxMessage.
   */
  class MessageAdapter extends ArrayAdapter {
    public MessageAdapter(Context context, ArrayList messages) {
      super(context, 0, messages);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call and convertView is ignored, so rows are not recycled.
      View v = View.inflate(getContext(), R.layout.message_list, null);

      TextView tvPesan = (TextView) v.findViewById(R.id.textView_subject_message);
      tvPesan.setText(((InboxMessage) getItem(position)).getTitle());
      String pattern = "kk:mm";
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

      ImageView img = (ImageView) v.findViewById(R.id.imageView_logo_merchant);
      // hh is the 12-hour clock with no AM or PM marker, so a time of 14:05 prints as "02:05"
      // followed by day, short month name and year.
      SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm dd MMM yyyy");

      TextView tvTime = (TextView) v.findViewById(R.id.textView_tanggal_message);
      tvTime.setText(dateFormat.format(((InboxMessage) getItem(position)).getTime()));

      // The body is parsed as HTML and then flattened with toString, so entities are decoded but
      // links and styling are dropped.
      Spanned spannedValue = Html.fromHtml(((InboxMessage) getItem(position)).getBody());
      TextView tvDescription = (TextView) v.findViewById(R.id.textView_description_message);
      tvDescription.setText(spannedValue.toString());
      // skipMemoryCache(true) makes Glide bypass its in-memory cache for merchant logos.
      Glide.with(getContext())
          .load(((InboxMessage) getItem(position)).getLogoUrl())
          .fitCenter()
          .skipMemoryCache(true)
          .into(img);
      LinearLayout messageContainer = (LinearLayout) v.findViewById(R.id.container_message_list);
      messageContainer.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // position is final and captured by the listener, so the logged and opened message
              // is the same item this row shows.
              AnalyticsLogger.logNotification(
                  ((InboxMessage) getItem(position)).getId(),
                  ((InboxMessage) getItem(position)).getTitle(),
                  getContext());

              MessageDetailFragment messageDetailFragment =
                  MessageDetailFragment.newInstance(((InboxMessage) getItem(position)));

              ((SecondaryActivity) getActivity()).replaceFragment(messageDetailFragment, true);
            }
          });
      return v;
    }
  }
}

/*
 * Shows the merchant loyalty cards a user can add in a grid, and returns the chosen card to the
 * hosting SecondaryActivity as a result. While LoyaltyCard.fetchMerchants loads, a blocking
 * progress dialog is shown, and its callback then fills the grid through CardAdapter or reports
 * the problem. Each cell's click listener acts on the card type: it shows a coming-soon toast,
 * registers the card in place through addCard with one retry path, or finishes with the card's
 * add-card URL and merchant id. An expired-token message ends the host with result code 4.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.SecondaryActivity;
import com.fennero.dev.fwd.WebViewFragment;

import app.coupon.LoyaltyCard;
import id.co.fwd.max.R;

import java.util.ArrayList;

public class CardListFragment extends Fragment {
    GridView cardGrid;

    public static CardListFragment newInstance() {
        return new CardListFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each time the screen comes back to the foreground, the host's refresh button is made visible
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SecondaryActivity) getActivity()).setRefreshButtonHidden(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * The title is set in onCreate, so it is applied once per fragment instance and requires a
     * SecondaryActivity host.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SecondaryActivity) getActivity()).setActionBarTitle(getString(R.string.title_add_card));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card, container, false);
        cardGrid = view.findViewById(R.id.gridView_card_all);
        // The progress dialog is a local that the callbacks below capture. Every callback path
        // dismisses it before showing anything else.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.mengambil_data));
        progressDialog.show();
        LoyaltyCard.fetchMerchants(new LoyaltyCard.MerchantsCallback() {
            // The only choice on error is to retry. Retrying asks the host to reattach this
            // fragment, which runs onCreateView and therefore the fetch again.
            @Override
            public void onError(String message) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((SecondaryActivity) getActivity()).reattachFragment();
                            }
                        }).create();
                // The alert is built first, and the progress dialog is dismissed just before the
                // alert is shown, so the two never appear together.
                progressDialog.dismiss();
                dialog.show();
            }

            @Override
            public void onMerchantsLoaded(ArrayList merchantList) {
                progressDialog.dismiss();
                // An empty list hides the grid completely instead of leaving it with an adapter
                // that has no cells.
                if (merchantList.isEmpty()) {
                    cardGrid.setVisibility(View.GONE);
                } else {
                    // The raw list goes to the adapter, which casts each element to LoyaltyCard
                    // when drawing it, so the callback must deliver only LoyaltyCard objects.
                    CardAdapter adapter = new CardAdapter(getContext(), merchantList);
                    cardGrid.setAdapter(adapter);
                }
            }

            @Override
            public void onMessage(String message) {
                progressDialog.dismiss();
                // Only this exact server text is treated as an expired session, and the host then
                // finishes with result code 4 and an empty intent. Any other message is shown as a
                // long toast.
                if (message.equals("Invalid token, please logout and login again")) {
                    ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }, getContext());


        return view;
    }

    /**
     * Draws one grid cell per LoyaltyCard and attaches the click logic. It keeps its own reference
     * to the list so getView can read cards by position.
     */
    class CardAdapter extends ArrayAdapter{
        private Context context;
        private ArrayList cards;

        public CardAdapter(Context context, ArrayList objects) {
            // Resource id 0 is passed because getView inflates its own layout and never uses
            // ArrayAdapter's default view creation.
            super(context, 0 , objects);
            this.context = context;
            this.cards = objects;
        }
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem;
            // A new cell is inflated on every call and convertView is ignored, so a cell never
            // carries a listener or image left over from another position.
            listItem = View.inflate(getContext(), R.layout.list_card_grid,null);
            ImageView image  = (ImageView) listItem.findViewById(R.id.imageView_grid_card);
            FrameLayout cardContainer = (FrameLayout) listItem.findViewById(R.id.container_all_card);
            ProgressBar progressBar = (ProgressBar) listItem.findViewById(R.id.progress);
            image.setVisibility(View.VISIBLE);
            // The small card image is loaded fresh each time, skipping both Glide's disk cache and
            // its memory cache. The cell's spinner stays visible until the load ends either way.
            Glide.with(getContext()).load(((LoyaltyCard)cards.get(position)).getCardImageSmall())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<Drawable>() {
                        // Both listener methods only hide the progress bar and return false, so
                        // Glide still sets the image, or handles the failure, itself.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(image);


            // Holds the adapter and the position, so this listener and the callbacks nested in it
            // look the card up again by position instead of capturing a card object.
            class CardClickListener implements  View.OnClickListener {
                final CardAdapter adapter;
                final int position;
                CardClickListener(CardAdapter adapter, int position) {
                    this.adapter = adapter;
                    this.position = position;
                }

                @Override
                public void onClick(View view) {
                    // The card type picks the flow. COMINGSOON only shows a toast, TEMP registers
                    // the card directly, and any other type leaves through the web add-card flow.
                    if (((LoyaltyCard)adapter.getItem(position)).getCardType() == LoyaltyCard.CardStatus.COMINGSOON) {
                        Toast.makeText(adapter.getContext(), getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                    } else {
                        if (((LoyaltyCard)adapter.getItem(position)).getCardType() == LoyaltyCard.CardStatus.TEMP) {
                            // Callback for the first direct registration attempt. It owns the
                            // progress dialog opened below and finishes the host on success.
                            class AddCardCallback implements LoyaltyCard.AddCardCallback {
                                final CardClickListener clickListener;
                                final ProgressDialog progressDialog;
                                AddCardCallback(CardClickListener clickListener, ProgressDialog progressDialog) {
                                    this.clickListener = clickListener;
                                    this.progressDialog = progressDialog;
                                }

                                /**
                                 * Handles the retry button after a failed registration. It repeats
                                 * addCard for the same position with NEW_MEMBER, but passes a
                                 * different callback.
                                 */
                                class RetryClickListener implements DialogInterface.OnClickListener {
                                    final AddCardCallback callback;
                                    RetryClickListener(AddCardCallback callback) {
                                        this.callback = callback;
                                    }
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LoyaltyCard card = (LoyaltyCard) callback.clickListener.adapter.getItem(callback.clickListener.position);
                                        // No progress dialog is reopened for the retry, and its
                                        // outcome goes to ProceedErrorCallback.
                                        card.addCard(new ProceedErrorCallback(this), callback.clickListener.adapter.getContext(), LoyaltyCard.RegisterMethod.NEW_MEMBER);

                                    }

                                    /**
                                     * Wraps the outer callback for a retried attempt. A second
                                     * error only shows a generic toast instead of another retry
                                     * dialog, so each click offers one retry. Messages and success
                                     * are forwarded to the outer callback unchanged.
                                     */
                                    class ProceedErrorCallback implements LoyaltyCard.AddCardCallback {
                                        final RetryClickListener retry;
                                        ProceedErrorCallback(RetryClickListener retry) {
                                            this.retry = retry;
                                        }
                                        @Override
                                        public void onError(final String message) {
                                            Toast.makeText(retry.callback.clickListener.adapter.getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onMessage(final String message) {
                                            retry.callback.onMessage(message);
                                        }

                                        @Override
                                        public void onCardAdded(String pointBalance) {
                                            retry.callback.onCardAdded(pointBalance);
                                        }
                                    }
                                }

                                /**
                                 * On the first registration failure, the server's message is shown
                                 * with a retry button wired to RetryClickListener.
                                 */
                                @Override
                                public void onError(final String message) {
                                    AlertDialog dialog = new AlertDialog.Builder(clickListener.adapter.getContext())
                                            .setMessage(message)
                                            .setPositiveButton(getString(R.string.try_again), new RetryClickListener(this))
                                            .create();
                                    progressDialog.dismiss();
                                    dialog.show();
                                }

                                @Override
                                public void onMessage(final String message) {
                                    // This applies the same expired-session check as the merchant
                                    // fetch: that exact text ends the host with result code 4, and
                                    // anything else becomes a toast.
                                    progressDialog.dismiss();
                                    if (message.equals("Invalid token, please logout and login again")) {
                                        ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
                                    } else {
                                        Toast.makeText(clickListener.adapter.getContext(), message, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onCardAdded(String pointBalance) {
                                    // On success, the registered card's merchant id, read again by
                                    // position, is returned to the host under result code 2. The
                                    // point balance is not used here.
                                    progressDialog.dismiss();
                                    Intent intent = new Intent();
                                    intent.putExtra(HomeFragment.EXTRA_MERCHANT_ID, ((LoyaltyCard)clickListener.adapter.getItem(clickListener.position)).getMerchantId());
                                    ((SecondaryActivity) getActivity()).finishWithResult(2, intent);

                                }
                            }
                            // A progress dialog is created for each click and handed to the
                            // callback, which dismisses it whatever the first attempt's outcome.
                            ProgressDialog progressDialog = new ProgressDialog(adapter.getContext());
                            progressDialog.setMessage(getString(R.string.proceed_add_card));
                            progressDialog.show();
                            AddCardCallback callback = new AddCardCallback(this, progressDialog);
                            ((LoyaltyCard)adapter.getItem(position)).addCard(callback, adapter.getContext(), LoyaltyCard.RegisterMethod.NEW_MEMBER);
                        } else {
                            WebViewFragment.newInstance(((LoyaltyCard)adapter.getItem(position)).getAddCardUrl(), ((LoyaltyCard)adapter.getItem(position)).getMerchantId(), "0");
                            // Cards of any other type go back to the host under result code 3,
                            // with the add-card URL and merchant id under WebViewFragment's keys.
                            Intent intent = new Intent();
                            intent.putExtra(WebViewFragment.DATA_URL_KEY,((LoyaltyCard) adapter.getItem(position)).getAddCardUrl());
                            intent.putExtra(WebViewFragment.DATA_MERCHANT_ID_KEY,((LoyaltyCard) adapter.getItem(position)).getMerchantId());
                            ((SecondaryActivity) getActivity()).finishWithResult(3,intent);
                        }
                    }
                }
            }
            // The listener is attached to the cell's container rather than to the image, so the
            // whole cell area responds to taps.
            cardContainer.setOnClickListener(new CardClickListener(this, position));
            return listItem;
        }

    }


}

/*
 * Lists the user's loyalty cards in a DragSortListView, loading them asynchronously through
 * LoyaltyCard.fetchCards while a progress dialog shows. Once the cards arrive, the adapter is
 * built and setupListeners wires up the list. Dropping a card moves it in the adapter and then
 * syncs the new order, removing a card deletes it remotely before it leaves the adapter, and
 * tapping a card returns its merchant id to the host. Every server callback compares its message
 * against one exact invalid-token text and, on a match, finishes the host with result 4. The host
 * is cast to SecondaryActivity throughout, so the fragment assumes that activity.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dslvCustom.DragSortListView;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.Session;
import app.coupon.LoyaltyCard;
import id.co.fwd.max.R;

import java.util.ArrayList;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Menampilkan daftar kartu yang dimiliki oleh user / member
 */
public class MyCardsFragment extends Fragment implements View.OnTouchListener {
    Button addCardButton;
    /**
     * Shared state for onTouch: the row last pressed and the x position where that press began.
     */
    View touchedView;
    int touchStartX;
    View.OnTouchListener touchListener;

    DragSortListView cardList;

    /**
     * Builds every row from scratch: convertView is ignored and inflated anew on each getView
     * call, so a recycled row never keeps an old delete listener or image.
     */
    class CardAdapter extends ArrayAdapter {
        /**
         * Holds the same list given to super, which ArrayAdapter uses as its backing list, so
         * getView sees the adapter's own remove and insert changes by position.
         */
        private ArrayList cards;
        private Context context;

        // Menyimpan data kartu merchant dan context
        public CardAdapter(Context context, ArrayList objects) {
            super(context, 0, objects);
            this.context = context;
            this.cards  = objects;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            convertView = View.inflate(getContext(), R.layout.list_card, null);

            convertView.setLayoutParams(cardList.getLayoutParams());
            final ImageView imageCard = (ImageView)convertView.findViewById(R.id.imageView_card_list);
            final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);

            // Tombol hapus untuk kartu pada posisi ini
            ((LinearLayout) convertView.findViewById(R.id.button_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is handed to the list with this row's position; the adapter itself
                    // changes only in the RemoveListener set in setupListeners.
                    cardList.removeItem(position);
                }
            });

			// Loading apabila gambar belum termuat
            com.bumptech.glide.Glide.with(getContext()).load(((LoyaltyCard)cards.get(position)).getCardImageSmall())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(new RequestListener<Drawable>() {
                        // Caching is off, so each new row fetches its small card image again. Both
                        // callbacks only hide the row's spinner and return false, so Glide still
                        // applies the image or its failure handling.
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
                    .into(imageCard);

            return convertView;
        }
    }

    /**
     * Called only after fetchCards delivers, since every listener closes over the adapter built
     * from those cards.
     */
    private void setupListeners(final CardAdapter adapter) {

        // Pengaturan perubahan pada daftar artu (setelah user menahan, menggeser, melepaskannya)
       cardList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto the same slot is ignored. Otherwise the item is moved: for example,
                // from 0 to 2 on [A,B,C] removes A to give [B,C], then inserts it to give [B,C,A].
                // The whole adapter is then passed to sortCards, and the local move stays even if
                // the sync reports an error.
                if(from != to){
                    LoyaltyCard item = (LoyaltyCard)adapter.getItem(from);
                    adapter.remove(item);
                    adapter.insert(item, to);
                    LoyaltyCard.sortCards(new LoyaltyCard.SortCallback() {
                        @Override
                        public void onSorted() {
                            Toast.makeText(getContext(), getString(R.string.succeed_sort_card), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(String message) {
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onMessage(String message) {
                            // Only an exact match of this server text ends the host; any other
                            // message is just shown as a toast.
                            if (message.equals("Invalid token, please logout and login again")) {
                                ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
                            } else {
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, adapter, getContext());
                }
            }
        });

       cardList.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int which) {
                LoyaltyCard card = (LoyaltyCard)adapter.getItem(which);
                // The row leaves the adapter only in onCardDeleted, so after an error or a message
                // the card stays listed. The position which is looked up again when the callback
                // runs.
                card.deleteCard(new LoyaltyCard.DeleteCardCallback() {
                    @Override
                    public void onCardDeleted(String message) {
                        adapter.remove(adapter.getItem(which));
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onMessage(String message) {
                        if (message.equals("Invalid token, please logout and login again")) {
                            ((SecondaryActivity) getActivity()).finishWithResult(4, new Intent());
                        } else {
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                }, getContext());
            }
        });

        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                HomeFragment.newInstance(((LoyaltyCard)adapter.getItem(position)).getMerchantId());
                // Clears the shared Session.profile and raises the static showOfferOnResume flag
                // before leaving. The chosen merchant id travels back in the result intent with
                // result code 2.
                Session.profile = null;

                HomeFragment.showOfferOnResume = true;
                Intent intent = new Intent();
                intent.putExtra(HomeFragment.EXTRA_MERCHANT_ID, ((LoyaltyCard)adapter.getItem(position)).getMerchantId());
                ((SecondaryActivity)getActivity()).finishWithResult(2, intent);
            }
        });
    }

    public static MyCardsFragment newInstance() {
        MyCardsFragment myFragment = new MyCardsFragment();

        return myFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on every resume, so the title and refresh button are set again each time the fragment
     * comes back into view.
     */
    @Override
    public void onResume() {
        ((SecondaryActivity)getActivity()).setActionBarTitle(getString(R.string.title_my_cards));
        ((SecondaryActivity)getActivity()).setRefreshButtonHidden(false);
        super.onResume();
    }

    /**
     * Tracks a horizontal swipe on a row. A press resets the previously pressed row to left
     * gravity and records the start x. While moving, more than 200 px to the left shifts the row's
     * image container right, and more than 200 px to the right shifts it back. For example, a
     * press at 500 then a move to 280 gives -220, which is below -200, so the gravity becomes
     * RIGHT. Returns true, so every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:

                if(touchedView != null && !touchedView.equals(v))
                    ((LinearLayout) touchedView).setGravity(Gravity.LEFT);
                touchedView = v;
                touchStartX = (int)event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if(event.getX() - touchStartX < -200)
                    ((LinearLayout) touchedView.findViewById(R.id.container_imageView_card)).setGravity(Gravity.RIGHT);
                else if(event.getX() - touchStartX > 200)
                    ((LinearLayout) touchedView.findViewById(R.id.container_imageView_card)).setGravity(Gravity.LEFT);
                break;
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this fragment as its own OnTouchListener.
        touchListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_my_cards, container, false);
        cardList = (DragSortListView) v.findViewById(R.id.sortListView_MyCards);
        addCardButton = (Button) v.findViewById(R.id.button_add_card);
        // Stays up until one of the three fetchCards callbacks dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.mengambil_data), true);
        LoyaltyCard.fetchCards(new LoyaltyCard.CardsCallback() {
            @Override
            public void onCardsLoaded(ArrayList cards) {
                // The adapter is created and attached before the dialog closes, and listeners are
                // wired only after that, so a drop or tap always finds a populated adapter.
                CardAdapter adapter = new CardAdapter(getContext(), cards);
                cardList.setAdapter(adapter);
                cardList.invalidate();
                progressDialog.dismiss();
                setupListeners(adapter);
            }

			@Override
			public void onError(String message) {
				// Retrying is left to the host's reattachFragment, and the dialog is dismissed
				// whether or not the user retries.
				new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SecondaryActivity)getActivity()).reattachFragment();
                        }
                    })
                    .create()
					.show();

                progressDialog.dismiss();
			}

			@Override
			public void onMessage(String message) {
                // Dismissed first, so the dialog is gone before the host may be finished.
                progressDialog.dismiss();
                if(message.equals("Invalid token, please logout and login again")){
                    ((SecondaryActivity)getActivity()).finishWithResult(4, new Intent());
                } else {
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
			}
		}, getContext());

        addCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a card swaps in CardListFragment through the host's replaceFragment,
                // passing true.
                CardListFragment cardListFragment = CardListFragment.newInstance();
                ((SecondaryActivity)getActivity()).replaceFragment(cardListFragment, true);
            }
        });

        return v;
    }
}

/*
 * Shows the redeemable offers from the local database as a list, filtered by category tab, a
 * free-or-points toggle, a sort choice, near-me or wishlist mode from the launching intent, and
 * in-memory text search. On create it shows loadingDialog and then takes one of two paths. When
 * the offers section is stale, it gets a location and runs requestLocation → fetchOffersWithDialog
 * → OfferItem.fetchOffers → fetchOffers. Otherwise it calls fetchOffers with the default
 * coordinates. fetchOffers asks OfferItem.loadOffers for data, and on success loadOffers queries
 * UserDatabase with the current filter strings and installs a fresh OfferAdapter. The filter
 * fields are plain strings ("yes", "no", "-" or empty) shared by the setters, the sort dialog, the
 * tabs and the toggle buttons, and every query reads them. loadingDialog must exist before any
 * load path runs, because those paths dismiss it.
 */
package com.fennero.dev.versi3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MenuItem2;
import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.AnalyticsLogger;
import app.coupon.FourValueBean;
import app.coupon.LocationTracker;
import app.coupon.OfferItem;
import app.coupon.PrefsHelper;
import app.coupon.Session;

import app.redemption.Redemption;
import app.redemption.UserDatabase;

import com.bumptech.glide.load.engine.GlideException;
import id.co.fwd.max.R;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;

public class OfferActivity extends AppCompatActivity {

	FusedLocationProviderClient locationService;
	ImageView refreshButton;
	/**
	 * Fallback coordinates, passed to fetchOffers when the offers section is not stale and no
	 * location is requested.
	 */
	Double defaultLatitude = -7.967391, defaultLongitude = 112.687733;
	RecyclerView offerList;
	ArrayList offers;
	OfferAdapter offerAdapter;
	LocationManager locationManager;
	/**
	 * Static, so an instance started without extras reuses the value left by an earlier instance.
	 * loadOffers uses it for both category arguments when categoryId is empty.
	 */
	static String keyword;
	TextView allPromoText;
	ImageView backButton;
	LinearLayout pointButton, freeButton;
	TextView pointText, freeText;
	/**
	 * Each flag is "yes" to turn the filter on; any other value, including the empty default,
	 * leaves it off as far as this class checks.
	 */
	String freeOnly = "",searchQuery="",nearMe="",wishlistOnly="";
	String categoryId = "";
	RecyclerView categoryList;
	private LinearLayoutManager layoutManager;
	public SearchView searchView;
	private TabLayout tabLayout;
	/**
	 * Set from the "arrayke" extra only when "data2" is non-empty; otherwise it keeps this
	 * sentinel value.
	 */
	int initialTab = 9000000;
	private UserDatabase database;
	/**
	 * These start as null and stay null until a sort option is clicked, so queries made before
	 * that pass null for all three.
	 */
	String pointsSort,lowestPointsSort,ratingSort;
	LocationTracker locationTracker;
	Location lastLocation;
	/**
	 * The index order here must match the cases in showSortDialog, where index 0 turns on nearMe
	 * and index 3 turns on lowestPointsSort.
	 */
	private static final String[] sortOptions = {"Lokasi Dekat","Promo Rating Tinggi", "Poin Tertinggi", "Poin Terendah"};
	private static final String[] moonNames = {"None", "Callisto", "Ganymede", "Luna"};
	private boolean[] checkedItems = new boolean[sortOptions.length];
	private String selectedSort;
	SwipeRefreshLayout swipeRefresh;
	ArrayList wishItems = new ArrayList();

	ProgressDialog loadingDialog;
	/**
	 * Replaces the default back behaviour: it opens SecondaryActivity on the offers menu with no
	 * transition animation and closes this screen, the same as the on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), SecondaryActivity.class);
		i.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.OFFERS.toString());
		startActivityForResult(i, HomeFragment.REQUEST_CODE);
		overridePendingTransition(0, 0);
		finish();
	}



	/**
	 * Filters the current adapter on every keystroke. The null check covers the time before
	 * loadOffers first finds rows and creates an adapter. Returning false on submit leaves
	 * submission to SearchView's default handling.
	 */
	private void setupSearch(SearchView search) {
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String s) {
				if (offerAdapter != null) {
					offerAdapter.getFilter().filter(s);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
		});
	}

	/**
	 * Each item click writes the sort flags straight away, so Cancel does not undo a click already
	 * made; the new flags take effect on the next loadOffers. The list shows index 0 as checked
	 * but sets no flag until clicked, so OK without a click reloads with the previous flags.
	 */
	private void showSortDialog() {
		selectedSort = moonNames[0];
		checkedItems = new boolean[sortOptions.length];

		// Build the dialog with single-choice options
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Urutkan Berdasarkan");

		// Set single-choice items, set the selected item explicitly to 0
		builder.setSingleChoiceItems(sortOptions, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Update the selected item
				switch (which) {
					// Cases 0 to 2 break and reach the setLowestPointsSort("") call after the
					// switch, which clears that flag. Case 3 returns early so its "yes" survives.
					// For example, picking "Poin Terendah" leaves lowestPointsSort "yes" and the
					// other three flags empty.
					case 0:
						setNearMe("yes");
						setRatingSort("");
						setPointsSort("");

						break;
					case 1:
						setRatingSort("yes");
						setNearMe("");
						setPointsSort("");

						break;
					case 2:
						setPointsSort("yes");
						setRatingSort("");
						setNearMe("");
						break;
					case 3:
						setLowestPointsSort("yes");
						setRatingSort("");
						setPointsSort("");
						setNearMe("");
						return;
					default:
						return;
				}
				setLowestPointsSort("");
			}
		});

		// Positive and negative buttons
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Handle OK button click
				loadOffers(getCategoryId(),getFreeOnly());
			}
		});
		builder.setNegativeButton("Cancel", null);

		// Show the dialog
		builder.show();
	}

	public void setCategoryId(String data)
	{
		categoryId = data;
	}
	public void setWishlistOnly(String data)
	{
		wishlistOnly = data;
	}
	public void setFreeOnly(String data)
	{
		freeOnly = data;
	}
	public void setNearMe(String data){
		nearMe = data;
	}
	public void setPointsSort(String data){
		pointsSort = data;
	}
	public void setLowestPointsSort(String data){
		lowestPointsSort = data;
	}
	public void setRatingSort(String data){
		ratingSort = data;
	}
	/**
	 * Continues only when the GPS provider is enabled and at least one of the fine or coarse
	 * permissions is granted. The negated AND is false only when both are denied. On success it
	 * stores lastLocation and calls fetchOffersWithDialog. On denial it just dismisses
	 * loadingDialog. With GPS off it stops the refresh spinner and offers to open the location
	 * settings.
	 */
	public void requestLocation(){
		String serviceString = Context.LOCATION_SERVICE;
		final LocationManager locationManager1 = (LocationManager) getSystemService(serviceString);
		String provider = LocationManager.GPS_PROVIDER;
		if (locationManager1.isProviderEnabled(provider)) {
			// Check location permissions before accessing the location.
			if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)) {


				// The raw listener receives an Object, which onSuccess casts to Location and
				// passes to onLocation.
				locationService.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
					public void onLocation(Location location) {
						// A null fused location triggers a fallback that scans each enabled
						// provider's last known fix.
						if (location==null) {
							if (swipeRefresh.isRefreshing()) {
								swipeRefresh.setRefreshing(false);
							}
							locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

							for (String provider: locationManager.getProviders(true)) {
								// Check location permissions before accessing the location.
								if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
										&&
										ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

									return;

								}

								Location providerLocation = locationManager.getLastKnownLocation(provider);

								if (providerLocation == null) {
									continue;
								}
								// location is always null inside this branch, so each provider
								// with a non-null fix overwrites lastLocation and the last such
								// provider in iteration order wins.
								if (location == null || providerLocation.getAccuracy() < location.getAccuracy()) {
									lastLocation = providerLocation;
								}
							}
							// lastLocation is a field, so a fix kept from an earlier call also
							// passes this check.
							if (lastLocation == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
								// No location found.
								loadingDialog.dismiss();
								return;
							}
							else{
								if (swipeRefresh.isRefreshing()) {
									swipeRefresh.setRefreshing(false);
								}
							}
						} else {
							lastLocation=location;
							if (swipeRefresh.isRefreshing()) {
								swipeRefresh.setRefreshing(false);
							}
						}
						// Reached only with a non-null lastLocation, which fetchOffersWithDialog
						// requires.
						fetchOffersWithDialog();

					}

					@Override
					public void onSuccess(Object result) {
						onLocation((Location) result);
					}
				});
			}
			else{
				loadingDialog.dismiss();
				return;
			}
		} else {
			if ( swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(false);
			}
			loadingDialog.dismiss();
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.error_gps_disabled))
					.setPositiveButton(getString(R.string.activate_gps), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					})
					.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User chose not to enable location services
						}
					})
					.create()
					.show();
		}
	}
	/**
	 * Building CategoryAdapter also appends the "All" tab and one tab per category to tabLayout.
	 * Tabs are appended, not replaced, so this is called once from onCreate.
	 */
	public void loadCategories()
	{
		CategoryAdapter categoryAdapter = new CategoryAdapter(getApplicationContext(), Session.profile.getOfferCategories());
		categoryList.setAdapter(categoryAdapter);
		categoryList.invalidate();
		// 9000000 means no tab was passed in the intent
		if(initialTab != 9000000) {
			tabLayout.setScrollPosition(initialTab, 0.f, true);
		}

	}

	/**
	 * The LatLng sent to OfferItem.loadOffers is built from the latitude and longitude parameters.
	 * In every callback the given dialog is dismissed, so the caller hands over ownership of it.
	 */
	public void fetchOffers(final ProgressDialog dialog, double latitude, double longitude){
		locationTracker = new LocationTracker(this);
		if(locationTracker.isProviderAvailable()){
			locationTracker.getLatitude();
			locationTracker.getLongitude();
			OfferItem.loadOffers(new OfferItem.OffersCallback() {
				@Override
				public void onError(String s) {
					dialog.dismiss();
				}

				@Override
				public void onOffers(ArrayList redemptions, ArrayList banners) {
					// With rows available, the list is rebuilt by loadOffers from the local
					// database using the current filters.
					if (redemptions.isEmpty()) {
						offerList.setVisibility(View.GONE);
					} else {

						loadOffers(getCategoryId(),getFreeOnly());
					}
					dialog.dismiss();
				}

				@Override
				public void onMessage(String message) {
					dialog.dismiss();
					// The invalid-token message closes this activity with result code 4 and an
					// empty intent for the caller to handle. Any other message is shown as a
					// toast.
					if(message.equals("Invalid token, please logout and login again")) {
						if(message.equals("Invalid token, please logout and login again")) {
							finishWithResult(4, new Intent());
						}
					}
					else{
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			}, Session.profile.getMerchantId(), getApplicationContext(), new LatLng(latitude, longitude));
		}
		else{
			// When LocationTracker reports no provider, nothing is fetched and its GPS dialog is
			// shown instead.
			dialog.dismiss();
			locationTracker.showGpsDialog();

		}
	}
	/**
	 * allOffers and filteredOffers start as the same list. Filtering only replaces filteredOffers,
	 * so each new query is matched against the full list, and an empty query restores it.
	 */
	class OfferAdapter extends RecyclerView.Adapter implements Filterable  {
		private ArrayList allOffers;
		private Context context;
		private ArrayList filteredOffers;

		public OfferAdapter (Context context, ArrayList offers) {
			this.context = context;
			this.filteredOffers = offers;
			this.allOffers = offers;
		}

		public class OfferViewHolder extends RecyclerView.ViewHolder {
			TextView descriptionText, boothText, pointsText, distanceText, infoText;
			ImageView offerImage, wishlistIcon;
			LinearLayout itemContainer;
			FrameLayout imageFrame;
			ProgressBar progressBar;
			RatingBar ratingBar;

            /**
             * Looks up each row view once so that binding does not repeat findViewById.
             */
            public OfferViewHolder(View offer) {
                super(offer);
				descriptionText = (TextView) offer.findViewById(R.id.textView_description_offer);
				boothText = (TextView) offer.findViewById(R.id.txt_booth);
				offerImage = (ImageView) offer.findViewById(R.id.imageView_offer);
				distanceText = (TextView) offer.findViewById(R.id.txt_distance);
				pointsText = offer.findViewById(R.id.textView_point_offer);
				itemContainer=(LinearLayout) offer.findViewById(R.id.container_list_offer);
				imageFrame=(FrameLayout) offer.findViewById(R.id.linearLayout_gambar_offer);
				wishlistIcon = (ImageView) offer.findViewById(R.id.ic_wishlist);
				infoText= (TextView) offer.findViewById(R.id.txt_ket);
				ratingBar=(RatingBar) offer.findViewById(R.id.ratingBar_feedback);
				progressBar = offer.findViewById(R.id.progress);
            }
        }

		@Override
		public OfferViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

			View offerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.redeem_point_list_new, parent, false);
			return new OfferViewHolder(offerView);
		}

		@Override
		public int getItemCount() {
			return filteredOffers.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,int i) {
			bindOffer((OfferViewHolder) holder, i);
		}

		public  void
		bindOffer(final OfferViewHolder holder, int position) {
			final Integer adapterPosition;
			final ProgressBar bar = new ProgressBar(getApplicationContext());

			adapterPosition = holder.getAdapterPosition();
			holder.descriptionText.setText(((Redemption) filteredOffers.get(adapterPosition)).getDescription());
			// The rating is stored as a string; a value that Float.parseFloat cannot read throws
			// here.
			holder.ratingBar.setRating(Float.parseFloat(((Redemption) filteredOffers.get(adapterPosition)).getOfferRating()));
			holder.boothText.setText(((Redemption) filteredOffers.get(adapterPosition)).getMerchantName());
			// Recycled holders may still carry INVISIBLE from an earlier row, so the icon is made
			// visible first and then hidden again only where needed.
			holder.wishlistIcon.setVisibility(View.VISIBLE);
			// In wishlist mode every row shows an icon, filled for "1" and outline for "0".
			// Otherwise only "1" rows show the filled icon, and "0" rows hide it while keeping its
			// space.
			if (getWishlistOnly().equals("yes")) {
				holder.wishlistIcon.setVisibility(View.VISIBLE);
				if (((Redemption) filteredOffers.get(adapterPosition)).getWlChecked().equals("1")) {
					holder.wishlistIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_wish1));
				} else if (((Redemption) filteredOffers.get(adapterPosition)).getWlChecked().equals("0")) {
					holder.wishlistIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_loves2));

				}
			} else {
				if (((Redemption) filteredOffers.get(adapterPosition)).getWlChecked().equals("1")) {
					holder.wishlistIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_wish1));
				} else if (((Redemption) filteredOffers.get(adapterPosition)).getWlChecked().equals("0")) {
					holder.wishlistIcon.setVisibility(View.INVISIBLE);
				}
			}
			// A distance of "-1" hides both the distance and its label. Any other value goes
			// through "#.##", so "3.14159" shows as "3.14" and "2.0" as "2".
			if (((Redemption) filteredOffers.get(adapterPosition)).getDistance().equals("-1")) {
				holder.distanceText.setVisibility(View.INVISIBLE);
				holder.infoText.setVisibility(View.INVISIBLE);
			} else {
				DecimalFormat df = new DecimalFormat("#.##");
				Double tampungJarak = Double.valueOf(((Redemption) filteredOffers.get(adapterPosition)).getDistance());
				String formattedJarak = df.format(tampungJarak);
				holder.distanceText.setVisibility(View.VISIBLE);
				holder.infoText.setVisibility(View.VISIBLE);
				holder.distanceText.setText(formattedJarak);
			}
			NumberFormat nf = new DecimalFormat("#,###");
			// Both listener methods hide the row's progress bar and return false, so Glide still
			// sets the image or handles the failure itself.
			Glide.with(context).load(((Redemption) filteredOffers.get(adapterPosition)).getTypeImage()).skipMemoryCache(false).listener(
					new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							holder.progressBar.setVisibility(View.GONE);
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							holder.progressBar.setVisibility(View.GONE);
							return false;
						}
					}
			).into(holder.offerImage);
			// A point value of 0 shows "Free". Other values have their non-digits removed and are
			// grouped with "#,###" using the default locale's separator, so 12500 becomes "12,500
			// Poin" and -5 becomes "5 Poin".
			if (((Redemption) filteredOffers.get(adapterPosition)).getPoint()==0){
				holder.pointsText.setText("Free");
			}
			else {
				String numberString = String.valueOf(((Redemption) filteredOffers.get(adapterPosition)).getPoint());
				String integerString = numberString.replaceAll("\\D+","");
				int point = Integer.valueOf(integerString);
				String formatted = nf.format(point);
				holder.pointsText.setText(formatted + " Poin");
			}
			holder.itemContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent redeemItemIntent = new Intent(getApplicationContext(), DetailPromVouchActivity.class);
					// Errors from parsing the category id or from analytics logging are swallowed,
					// so opening the detail screen still goes ahead.
					try {
						Integer offerCategoryId = Integer.parseInt(((Redemption) filteredOffers.get(adapterPosition)).getOfferCategoryId());
						for (Integer i = 0; i < Session.profile.getOfferCategories().size(); i++) {
							if(Integer.parseInt(((FourValueBean) Session.profile.getOfferCategories().get(i)).getId()) == offerCategoryId) {
								((FourValueBean) Session.profile.getOfferCategories().get(i)).getName();
							}
						}
						AnalyticsLogger.logPromo(((Redemption) filteredOffers.get(adapterPosition)).getRedemptionId(), ((Redemption) filteredOffers.get(adapterPosition)).getDescription(), getApplicationContext());
					}
					catch (Exception e){

					}


					// The detail screen receives the redemption id under "data" and the marker
					// "promo" under "informasi".
					redeemItemIntent.putExtra("data", ((Redemption) filteredOffers.get(adapterPosition)).getRedemptionId());
					redeemItemIntent.putExtra("informasi", "promo");
					startActivity(redeemItemIntent);

				}
			});
        }
        @Override
        public Filter getFilter() {
            return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Matching is case-insensitive on the description only. For example, the query
					// "kopi" keeps any offer whose upper-cased description contains "KOPI".
					String searchString = constraint.toString();
					ArrayList shownOffers;
					if (searchString.isEmpty()) {
						shownOffers = allOffers;
					} else {
						ArrayList filteredList = new ArrayList<>();
						for (Redemption item : (ArrayList<Redemption>) allOffers) {

							if (item.getDescription().toUpperCase().contains(searchString.toUpperCase())) {
								filteredList.add(item);
							}
						}
						shownOffers = filteredList;
					}

					FilterResults filterResults = new FilterResults();
					filterResults.values = shownOffers;
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The adapter switches to the filtered list on the UI thread and redraws all
					// rows.
					filteredOffers = (ArrayList) results.values;
					notifyDataSetChanged();
				}
			};
        }
    }

	/**
	 * Sets the result for the activity that started this one and closes it; result code 4 is used
	 * for an invalid session token.
	 */
	public void finishWithResult(int resultCode, Intent data){
		setResult(resultCode, data);
		finish();

	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getWishlistOnly() {
		return wishlistOnly;
	}

	public String getFreeOnly() {
		return freeOnly;
	}

	public String getNearMe() {
		return nearMe;
	}

	public String getPointsSort() {
		return pointsSort;
	}

	public String getLowestPointsSort() {
		return lowestPointsSort;
	}

	public String getRatingSort() {
		return ratingSort;
	}

	/**
	 * Shows a non-cancelable dialog in place of loadingDialog, refreshes the offer cache around
	 * lastLocation, then fetches using the same dialog. It requires lastLocation to be non-null.
	 */
	public void fetchOffersWithDialog(){
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.mengambil_data));
		dialog.setCancelable(false);
		dialog.show();
		loadingDialog.dismiss();
		OfferItem.fetchOffers(new OfferItem.CacheCallback() {
			@Override
			public void onError(String message) {

				// On error the refresh spinner and the dialog are stopped, and an alert shows the
				// message; its try-again button only closes the alert.
				if (swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}
				dialog.dismiss();
				new AlertDialog.Builder(OfferActivity.this)
						.setMessage(message)
						.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.create()
						.show();
			}

			@Override
			public void onCached() {
				// The same dialog is passed on, and fetchOffers dismisses it when the offer
				// request finishes. The spinner is stopped right after the request starts, without
				// waiting for it.
				fetchOffers(dialog, lastLocation.getLatitude(), lastLocation.getLongitude());

				if ( swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}
			}

			@Override
			public void onMessage(String message) {
				// Only the invalid-token message ends the activity, with result code 4; other
				// messages just close the dialog without being shown.
				dialog.dismiss();
				if(message.equals("Invalid token, please logout and login again")) {
					finishWithResult(4, new Intent());
				}
			}
		}, getApplicationContext(), new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_new);
		final Bundle extras = getIntent().getExtras();

		freeText = findViewById(R.id.txt_free);
		pointText = findViewById(R.id.txt_point);
		refreshButton = (ImageView) findViewById(R.id.imageView_refresh);
		// This image button opens the sort dialog.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				showSortDialog();
			}
		});
		pointButton = findViewById(R.id.btn_redeem_poin);
		freeButton = findViewById(R.id.btn_redeem_free);
		swipeRefresh = findViewById(R.id.swipes_);
		tabLayout = findViewById(R.id.tab_layout);
		locationService = LocationServices.getFusedLocationProviderClient(getApplicationContext());
		// Both branches store "data" as keyword and categoryId, apply "data3" ("Near me" or
		// "Wishlist"), and reset freeOnly to "no". In effect only the first branch also reads the
		// initial tab index from "arrayke".
		if (extras != null) {
			if(!(extras.getString("data2").equals(""))){
				this.keyword = extras.getString("data2");
				this.keyword = extras.getString("data");
				setCategoryId(extras.getString("data"));
				if (extras.getString("data3").equals("Near me")) {
					setNearMe("yes");
				}
				if (extras.getString("data3").equals("Wishlist")) {
					setWishlistOnly("yes");
				}
				setFreeOnly("no");
				this.initialTab = Integer.valueOf(extras.getString("arrayke"));
			}
			else{
				if (extras.getString("data3").equals("Near me")) {
					setNearMe("yes");
				}
				if (extras.getString("data3").equals("Wishlist")) {
					setWishlistOnly("yes");
				}
				setFreeOnly("no");
				this.keyword= extras.getString("data");
				setCategoryId(extras.getString("data"));
			}


		}
		// A swipe repeats the whole location-and-fetch path; requestLocation and its callbacks
		// stop the spinner again.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestLocation();
			}
		});

		backButton = (ImageView) findViewById(R.id.imageView_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), SecondaryActivity.class);
				i.putExtra(SecondaryActivity.DATA_EXTRA_KEY, MenuItem2.MenuType.OFFERS.toString());
				startActivityForResult(i, HomeFragment.REQUEST_CODE);
				overridePendingTransition(0, 0);
				finish();
			}
		});
		allPromoText = findViewById(R.id.txt_all_promo);
		allPromoText.setTextColor(getResources().getColor(R.color.color_corporate));



		categoryList = (RecyclerView) findViewById(R.id.rcy);

		offerList = (RecyclerView) findViewById(R.id.listView_offer);

		// The offer list is vertical. The shared layoutManager field is later reassigned to the
		// horizontal manager for categoryList.
		layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
		offerList.setLayoutManager(layoutManager);

		searchView = findViewById(R.id.search_bar_promo);
		searchView.setQueryHint("Search by merchant and promo");
		searchView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				searchView.onActionViewExpanded();
			}
		});
		setupSearch(searchView);

		// The points toggle and the free toggle each set freeOnly, swap the two highlight
		// backgrounds and text colours, dim the "all promo" label, and reload with the current
		// category.
		pointButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setFreeOnly("no");
				freeButton.setBackgroundResource(R.drawable.border_linear2);
				pointButton.setBackgroundResource(R.drawable.border2);
				TextView textpoint=findViewById(R.id.txt_point);
				textpoint.setTextColor(getResources().getColor(R.color.white));
				TextView textfree=findViewById(R.id.txt_free);
				textfree.setTextColor(getResources().getColor(R.color.new_fwd));
				allPromoText.setTextColor(getResources().getColor(R.color.black));
				loadOffers(getCategoryId(),getFreeOnly());
			}
		});
		freeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setFreeOnly("yes");
				freeButton.setBackgroundResource(R.drawable.border2);
				pointButton.setBackgroundResource(R.drawable.border_linear2);
				TextView textpoint=findViewById(R.id.txt_point);
				textpoint.setTextColor(getResources().getColor(R.color.new_fwd));
				TextView textfree=findViewById(R.id.txt_free);
				textfree.setTextColor(getResources().getColor(R.color.white));
				allPromoText.setTextColor(getResources().getColor(R.color.black));
				loadOffers(getCategoryId(),getFreeOnly());
			}
		});


		HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");




		layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
		categoryList.setLayoutManager(layoutManager);

		// Created and shown before either load path, because requestLocation, fetchOffers and
		// loadOffers all dismiss it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(getString(R.string.mengambil_data));
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		// A stale offers section gets a real location first; otherwise the fetch runs at once with
		// the default coordinates.
		if(PrefsHelper.isUpdateStale(getApplicationContext(), Session.profile.getMerchantId(), PrefsHelper.PrefSection.OFFERS.toString())){

			requestLocation();
		}
		else {

			fetchOffers(loadingDialog,defaultLatitude,defaultLongitude );
		}
		//load category
		loadCategories();
	}

	/**
	 * Opens a new UserDatabase for each call. An empty categoryId falls back to the static
	 * keyword, while the "All" tab passes "-", which is not empty and so goes to the category
	 * branch.
	 */
	public void loadOffers(final String categoryId, final String freeOnly){

		database = new UserDatabase(getApplicationContext());
		offers = new ArrayList<>();
		Cursor offerRows = null;
		if(categoryId.equals("")) {
			offerRows = database.queryRedemptionsFiltered(keyword, keyword,  freeOnly, getNearMe(),getWishlistOnly(),getRatingSort(),getPointsSort(),getLowestPointsSort());
		}
		else{
			offerRows = database.queryRedemptionsFiltered(categoryId, categoryId, freeOnly,  getNearMe(),getWishlistOnly(), getRatingSort(), getPointsSort(), getLowestPointsSort());
		}
		// Column indexes 0 to 16 map to the Redemption setters in the order of the filtered
		// query's columns, and moving a column in that query would shift these fields.
		if (offerRows.moveToFirst()) {
			do {
				Redemption offer = new Redemption();
				offer.setOfferCategoryId(offerRows.getString(0));
				offer.setMerchantName(offerRows.getString(1));
				offer.setMerchantId(offerRows.getString(2));
				offer.setWlChecked(offerRows.getString(3));
				offer.setOfferRating(offerRows.getString(4));
				offer.setDistance(offerRows.getString(5));
				offer.setRedeemMessage(offerRows.getString(6));
				offer.setDescription(offerRows.getString(7));
				offer.setPoint(offerRows.getInt(8));
				offer.setTypeImage(offerRows.getString(9));
				offer.setRedemptionInfo(offerRows.getString(10));
				offer.setTermCondition(offerRows.getString(11));
				offer.setNeedCallScript(offerRows.getString(12));
				offer.setRedemptionId(offerRows.getString(13));
				offer.setRedeemType(offerRows.getString(14));
				offer.setPointMessage(offerRows.getString(15));
				offer.setRedeemAvailable(offerRows.getString(16));


				offers.add(offer);
			} while (offerRows.moveToNext());
		}
		offerRows.close();
		database.close();
		// When no rows match, the list is hidden but the previous adapter is left attached.
		// Otherwise a new adapter shows the full result, and the search text is applied again only
		// on its next change.
		if (offers.isEmpty()) {
			offerList.setVisibility(View.GONE);

			}
			else {
			offerAdapter = new OfferAdapter(getApplicationContext(), offers);
			offerList.setAdapter(offerAdapter);
			offerList.setVisibility(View.VISIBLE);
		}
		loadingDialog.dismiss();





	}

	/**
	 * Category rows only display names. Selection goes through tabLayout, where tab 0 is "All" and
	 * tab n maps to categories[n-1].
	 */
	class CategoryAdapter extends RecyclerView.Adapter {
		private ArrayList categories;

		public class CategoryViewHolder extends RecyclerView.ViewHolder {
			TextView nameText;

			public CategoryViewHolder(View category) {
				super(category);
				nameText = (TextView) category.findViewById(R.id.txt_name_cat);

			}
		}

		@Override
		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_text_category, parent,false);
			return new CategoryViewHolder(categoryView);
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,int i) {

			bindCategory((CategoryViewHolder) holder, i);


		}
		public void bindCategory(CategoryViewHolder holder, int position) {


			holder.nameText.setText(((FourValueBean) categories.get(position)).getName());

		}

		/**
		 * Adds the tabs and their selection listener from the constructor, so creating the adapter
		 * changes tabLayout as well as the list.
		 */
		public CategoryAdapter(Context context, ArrayList categories) {
			this.categories = categories;
			tabLayout.addTab(tabLayout.newTab().setText("All"));

			for (int i = 0; i < categories.size(); i ++) {
				tabLayout.addTab(tabLayout.newTab().setText(((FourValueBean) categories.get(i)).getName()));
			}



			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {


				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {

				}

				@Override
				public void onTabSelected(TabLayout.Tab tab) {

					Integer position = tab.getPosition();
					// Tab 0 sets categoryId to "-", recolours the "all promo" label and reloads.
					// Any other position, for example tab 2, reads categories.get(1) for the
					// analytics name and the category id before reloading.
					switch (position) {

						case 0:
							setCategoryId("-");
							AnalyticsLogger.logSelectContent("Promo", "All Promo", getApplicationContext());
							allPromoText.setTextColor(getResources().getColor(R.color.color_corporate));
							loadOffers("-",getFreeOnly());

							break;
						default:
							AnalyticsLogger.logSelectContent("Promo", ((FourValueBean) categories.get(position-1)).getName(), getApplicationContext());
							setCategoryId(((FourValueBean) categories.get(position-1)).getId());
							loadOffers(getCategoryId(),getFreeOnly());
							break;

					}


				}
			});
		}
	}


	/**
	 * With GPS on and a location permission granted, it starts an asynchronous last-location
	 * lookup and then calls requestLocation without waiting for it. Without a permission it only
	 * calls super.onResume. With GPS off, requestLocation shows the enable-GPS dialog.
	 */
	@Override
	public void onResume() {
		String serviceString = Context.LOCATION_SERVICE;
		final LocationManager locationManager1 = (LocationManager) getSystemService(serviceString);
		String provider = LocationManager.GPS_PROVIDER;
		if (locationManager1.isProviderEnabled(provider)) {
			// Check location permissions before accessing the location.
			if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
					&&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)) {
				locationService.getLastLocation().addOnSuccessListener(this, new OnSuccessListener() {
					// Same fallback as in requestLocation, but it only stores lastLocation or
					// shows a toast; it neither fetches offers nor touches the dialogs.
					public void onLocation(Location location) {
						if (location==null) {
							locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

							for (String provider: locationManager.getProviders(true)) {
								// Check location permissions before accessing the location.
								if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
										&&
										ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

									return;

								}

								Location providerLocation = locationManager.getLastKnownLocation(provider);

								if (providerLocation == null) {
									continue;
								}
								if (location == null || providerLocation.getAccuracy() < location.getAccuracy()) {
									lastLocation = providerLocation;
								}
							}
							if (lastLocation == null) {
								Toast.makeText(getApplicationContext(), getString(R.string.error_provider), Toast.LENGTH_LONG).show();
								// No location found.

							}
						} else {
							lastLocation=location;

						}

					}

					@Override
					public void onSuccess(Object result) {
						onLocation((Location) result);
					}
				});
			}
			else {
				// The early return is the only path that skips requestLocation, so no dialog is
				// dismissed or shown on this resume.
				super.onResume();
				return;
			}
		}
		requestLocation();
		super.onResume();


	}
}

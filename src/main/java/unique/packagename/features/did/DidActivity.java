/*
 * Screen for listing the user's DID numbers and for ordering or releasing them. onResume asks
 * DidOfferProvider for the numbers, and the reply decides whether the numbers section or the buy
 * section shows. Each provider callback that touches the UI, apart from the progress start and end
 * calls, is posted through mHandler. Opening the buy section requests country offers; choosing a
 * country requests its areas and resets the periods, and choosing a period enables the order
 * button. Buying or removing goes through a confirmation dialog, and a successful reply refreshes
 * the numbers list.
 */
package unique.packagename.features.did;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.util.CountryUtils;
import unique.packagename.util.ProgressDialogHelper;
import unique.packagename.widget.LinearListView;

public class DidActivity extends VippieActionBarActivity {

	/**
	 * handleState enables the order button in STATE_READY, disables it in STATE_NOT_READY and
	 * leaves it unchanged for any other value.
	 */
	private static final int STATE_NOT_READY = 1;
	private static final int STATE_READY = 2;
	private static final int STATE_ORDERING = 3;
	private Context mContext;
	private Spinner mCountrySpinner;
	private Spinner mPeriodSpinner;
	private Spinner mAreaSpinner;
	private LinearLayout mOrderBtn;
	private Button mBuyNew;
	private DidOfferProvider mProvider;
	private int mState;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so runnables
	 * posted here from provider callbacks run where views may be touched.
	 */
	private Handler mHandler = new Handler();

	private boolean mHasNumbers = false;

	private LinearLayout mBuySection;
	private LinearLayout mNumbersSection;
	private LinearLayout mBuyNewSection;
	private LinearListView mNumbersList;
	private DidNumbersAdapter mNumbersListAdapter;

	/**
	 * True only between onStart and onStop. Each show...Dialog method returns without showing
	 * anything while it is false, so replies that arrive in the background are dropped instead of
	 * shown on a stopped activity.
	 */
	private boolean areDialogsAllowed;

	private CountryAdapter mCountryAdapter;
	private PeriodAdapter mPeriodAdapter;
	private AreaAdapter mAreaAdapter;
	private ProgressDialogHelper mProgressDialogHelper;

	private IBalanceHandler mBalanceHandler;

	/**
	 * Read by onPrepareOptionsMenu to show and enable the edit item; it is set through
	 * setEditBtnVisible.
	 */
	private boolean mIsEditButtonVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.did_activity);
		mContext = this;
		mProgressDialogHelper = new ProgressDialogHelper(this);
		// setupLayout must run first, because initLayout, setState and the listener setup all
		// dereference the views it looks up.
		setupLayout();
		initLayout();
		createDidOfferProvider();
		setState(STATE_NOT_READY);
		setupSpinersActions();
		setupBtnListeners();
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
	}

	private void initLayout() {
		// Both sections start hidden until the first numbers reply; passing false does not request
		// offers, so it does not matter that mProvider is still unset here.
		setBuySectionVisible(false);
		setNumbersSectionVisible(false);
	}

	private void setState(int state) {
		mState = state;
		handleState();
	}

	private void handleState() {
		switch (mState) {
		case STATE_NOT_READY:
			mOrderBtn.setEnabled(false);
			break;
		case STATE_READY:
			mOrderBtn.setEnabled(true);
			break;
		}
	}

	private void createDidOfferProvider() {
		mProvider = new DidOfferProvider(mContext, new IDidOfferProvider() {
			
			@Override
			public void onNumbersList(final ArrayList<DidNumber> numbers) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Delete requests from the adapter are posted to mHandler again before the
						// remove dialog opens.
						IDidAdapterCallback callback = new IDidAdapterCallback() {
							
							@Override
							public void onNumberToDelete(final DidNumber didNumber) {
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										showRemoveDialog(didNumber);
									}
								});
							}
						};
						
						// A fresh adapter is built for each numbers reply, and section visibility
						// is then recomputed from it.
						mNumbersListAdapter = new DidNumbersAdapter(mContext, numbers, callback);
						mNumbersList.setAdapter(mNumbersListAdapter);
						setupSectionsVisibility();
					}
				});
			}
			
			@Override
			public void onBuyResponse(final DidNumber didNumber) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						showBoughtDialog(didNumber);
						// Refreshing after a purchase makes onNumbersList recompute the sections,
						// so the screen switches to the numbers view once the list is no longer
						// empty.
						mProvider.getNumbers();
					}
				});
			}

			@Override
			public void onBuyErrorNoFounds() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						showNoFundsDialog();
					}
				});
			}

			@Override
			public void onBuyErrorUnknown() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, getString(R.string.did_unknown_error), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onCountryList(final TreeMap<String, CountryOffer[]> countryOffers) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						initCountryAdapter(countryOffers);
						initPeriodAdapter(countryOffers);
					}
				});
			}
			
			@Override
			public void onAreaList(final ArrayList<AreaOffer> areas) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						initAreaAdapter(areas);
					}
				});
			}
			
			@Override
			public void onRequestStart() {
				// Called directly rather than posted through mHandler, unlike the other callbacks.
				showProgressDialog();
			}
			
			@Override
			public void onRequestEnd() {
				dismissProgressDialogWithDelay();
			}

			@Override
			public void onRemoveResponse(String status) {
				// The status string is not inspected; any remove reply shows the removed dialog
				// and refreshes the list.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						showNumberRemovedDialog();
						mProvider.getNumbers();
					}
				});

			}

			@Override
			public void onCommunicationError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, getString(R.string.did_communication_error), Toast.LENGTH_SHORT).show();
					}
				});

			}
		});
	}


	protected void setupSectionsVisibility() {
		// Exactly one of the two sections shows. With at least one number, the list and the edit
		// item appear; with none, the buy section appears, which also requests offers.
		boolean hasNumbers = !(mNumbersListAdapter.isEmpty());
		setNumbersSectionVisible(hasNumbers);
		setBuySectionVisible(!hasNumbers);
		setEditBtnVisible(hasNumbers);
	}

	private void setEditBtnVisible(boolean isVisible) {
		mIsEditButtonVisible = isVisible;
		// Forces the options menu to be rebuilt so that onPrepareOptionsMenu applies the new flag.
		supportInvalidateOptionsMenu();
	}

	private void setNumbersSectionVisible(boolean visible) {
		if (visible) {
			mNumbersSection.setVisibility(View.VISIBLE);
		} else {
			mNumbersSection.setVisibility(View.GONE);
		}
	}

	private void setBuySectionVisible(boolean visible) {
		// Showing the buy section hides the buy-new button section and requests offers; hiding it
		// does the reverse and sends no request.
		if (visible) {
			mBuySection.setVisibility(View.VISIBLE);
			mBuyNewSection.setVisibility(View.GONE);
			obtainOffers();
		} else {
			mBuySection.setVisibility(View.GONE);
			mBuyNewSection.setVisibility(View.VISIBLE);
		}
	}


	private void initCountryAdapter(TreeMap<String, CountryOffer[]> map) {
		mCountryAdapter = new CountryAdapter(mContext, map);
		mCountrySpinner.setAdapter(mCountryAdapter);
	}

	private void initPeriodAdapter(TreeMap<String, CountryOffer[]> map) {
		mPeriodAdapter = new PeriodAdapter(mContext, map);
		mPeriodSpinner.setAdapter(mPeriodAdapter);
	}

	private void initAreaAdapter(ArrayList<AreaOffer> offers) {
		mAreaAdapter = new AreaAdapter(mContext, offers);
		mAreaSpinner.setAdapter(mAreaAdapter);
	}

	private void setupLayout() {
		mBuySection = (LinearLayout) findViewById(R.id.buy_section);
		mCountrySpinner = (Spinner) findViewById(R.id.country_spinner);
		mPeriodSpinner = (Spinner) findViewById(R.id.period_spinner);
		mAreaSpinner = (Spinner) findViewById(R.id.area_spinner);
		mOrderBtn = (LinearLayout) findViewById(R.id.order);
		mNumbersList = (LinearListView) findViewById(R.id.numbers_list);
		mNumbersSection = (LinearLayout) findViewById(R.id.numbers_section);
		mBuyNewSection = (LinearLayout) findViewById(R.id.buy_new_section);
		mBuyNew = (Button) findViewById(R.id.buy_show);
	}


	private void showProgressDialog() {
		mProgressDialogHelper.showProgressDialog();
	}
	
	private void dismissProgressDialogWithDelay() {
		mProgressDialogHelper.dismissProgressDialog();
	}
	
	private void dismissProgressDialog() {
		mProgressDialogHelper.forceDismissProgressDialog();
	}

	private void setupSpinersActions() {
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any country change disables ordering until a period is picked again.
				setState(STATE_NOT_READY);
				
				// The key maps to that country's offers. The first offer supplies both the area
				// request and the ISO code handed to the period adapter. A key with no entry
				// leaves areas and periods untouched.
				String key = mCountryAdapter.getItem(position);
				CountryOffer[] offers = mCountryAdapter.getOffers().get(key);
				if (offers != null) {
					getAreasForPosition(offers[0]);
					mPeriodAdapter.setIso(offers[0].countryIso);
					// Reattaching the adapter and selecting position 0 resets the period spinner
					// after setIso.
					mPeriodSpinner.setAdapter(mPeriodAdapter);
					mPeriodSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mAreaAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mPeriodAdapter.getItem(position);
				// Any period selection marks the order as ready, which enables the order button.
				setState(STATE_READY);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setupBtnListeners() {
		mOrderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOrderDialog();
			}
		});

		mBuyNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBuySectionVisible(true);
				obtainOffers();
			}
		});
	}

	private void obtainOffers() {
		// Does nothing while no provider exists.
		if (mProvider != null) {
			mProvider.getOffers();
		}
	}

	private void showOrderDialog() {
		if (areDialogsAllowed == false) {
			return;
		}
		// The period spinner holds CountryOffer items, which carry the cost fields used below; no
		// dialog appears unless both a period and an area are selected.
		final CountryOffer offer = (CountryOffer) mPeriodSpinner.getSelectedItem();
		final AreaOffer areaOffer = (AreaOffer) mAreaSpinner.getSelectedItem();
		if(offer != null && areaOffer != null) {
			CountryUtils cu = new CountryUtils(mContext);
			String countryName = cu.getCountryName(offer.countryIso);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Format arguments, in order: app name, country name from the offer's ISO code, area
			// name, period count, and the period and startup costs formatted by Money.
			builder.setTitle(R.string.app_name)
			.setMessage(String.format(getString(R.string.did_order_msg),
					getString(R.string.app_name),
					countryName, areaOffer.areaName, offer.periodNumber,
					Money.getFormatedValueCurrency(offer.periodCost),
					Money.getFormatedValueCurrency(offer.startupCost)))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mProvider.buyNumber(offer, areaOffer);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void showRemoveDialog(final DidNumber number) {
		if (areDialogsAllowed == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
		.setMessage(String.format(getString(R.string.did_remove_msg), getString(R.string.app_name), number.number))
		.setPositiveButton(R.string.did_remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Remove and keep both call removeNumber for this number and differ only in the
				// boolean: true for remove, false for keep.
				mProvider.removeNumber(number.number, true);
				dialog.dismiss();
			}
		}).setNeutralButton(R.string.did_keep, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProvider.removeNumber(number.number, false);
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showNoFundsDialog() {
		if (areDialogsAllowed == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
		.setMessage(getString(R.string.did_insufficient_funds))
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showBoughtDialog(final DidNumber didNumber) {
		if (areDialogsAllowed == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
		.setMessage(getString(R.string.did_buy_succes) + " " + didNumber.number)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showNumberRemovedDialog() {
		if (areDialogsAllowed == false) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
		.setMessage(getString(R.string.did_number_removed))
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onResume() {
		// Reloads the numbers each time the screen returns to the foreground, and the reply
		// decides which section shows. mProvider is set in onCreate, which always runs before
		// onResume.
		mProvider.getNumbers();
		super.onResume();
	}

	@Override
	public void onStop() {
		// The progress dialog is force-dismissed so it does not outlive the visible activity, and
		// later replies skip their dialogs until onStart runs again.
		dismissProgressDialog();
		areDialogsAllowed = false;
		super.onStop();
	}

	@Override
	public void onStart() {
		areDialogsAllowed = true;
		super.onStart();
	}

	private void getAreasForPosition(CountryOffer offer) {
		if (offer != null) {
			mProvider.getAreas(offer);
		}
	}

	@Override
	public String getName() {
		return getString(R.string.did_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.did_buy, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Toggles edit mode on the current adapter; before the first numbers reply there is no
		// adapter and the tap does nothing.
		if (item.getItemId() == R.id.action_did_edit) {
			if (mNumbersListAdapter != null) {
				mNumbersListAdapter.setEditMode(!mNumbersListAdapter.isInEditMode());
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem editMenuItem = menu.findItem(R.id.action_did_edit);
		// findItem returns null when the inflated menu has no edit item, and this check skips the
		// update in that case.
		if(editMenuItem!=null) {
			editMenuItem.setVisible(mIsEditButtonVisible);
			editMenuItem.setEnabled(mIsEditButtonVisible);
		}


		return super.onPrepareOptionsMenu(menu);
	}

}

/*
 * Lets the user see the DID numbers they own and order new ones through a DidOfferProvider.
 * onCreateView binds the views, hides the number and buy sections, creates the provider, disables
 * ordering and wires the listeners; onViewCreated then allows dialogs and asks for the owned
 * numbers. Most provider callbacks are posted to mHandler, and the number list decides which
 * section shows. Showing the buy section requests offers, which fill the country and period
 * spinners, and choosing a country requests its areas. Confirming an order calls buyNumber, and a
 * buy or remove response requests the numbers again, so the sections refresh.
 */
package unique.packagename.registration.signup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.did.AreaAdapter;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryAdapter;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidNumbersAdapter;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.IDidAdapterCallback;
import unique.packagename.features.did.IDidOfferProvider;
import unique.packagename.features.did.PeriodAdapter;
import unique.packagename.util.CountryUtils;
import unique.packagename.util.ProgressDialogHelper;
import unique.packagename.widget.LinearListView;

public class DidFragment extends VippieFragment {

    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper. Provider
     * callbacks post Runnables here so adapters, views and dialogs are touched on that thread and
     * not on the calling one.
     */
    private Handler mHandler = new Handler();

    /**
     * Context used to get resources;
     */
    private Context mContext;

    /**
     * Country adapter for spinner.
     */
    private CountryAdapter mCountryAdapter;

    /**
     * Period adapter for spinner.
     */
    private PeriodAdapter mPeriodAdapter;

    /**
     * Area adapter for spinner.
     */
    private AreaAdapter mAreaAdapter;

    /**
     * Section for buying a new number.
     */
    private LinearLayout mBuySection;

    /**
     * Section with the button that opens the buy section.
     */
    private LinearLayout mBuyNewSection;

    /**
     * Spinner used for selecting country.
     */
    private Spinner mCountrySpinner;

    /**
     * Spinner used for selecting period.
     */
    private Spinner mPeriodSpinner;

    /**
     * Spinner used for selecting area.
     */
    private Spinner mAreaSpinner;

    /**
     * Button for buy DID.
     */
    private LinearLayout mOrderBtn;

    /**
     * List of obtained Dids.
     */
    private LinearListView mNumbersList;

    /**
     * Adapter for list of obtained Dids.
     */
    private DidNumbersAdapter mNumbersListAdapter;

    /**
     * DID provider, used to get offers and get/buy/remove DID`s.
     */
    private DidOfferProvider mProvider;

    /**
     * Section with the list of obtained numbers.
     */
    private LinearLayout mNumbersSection;

    /**
     * Helper for showing and dismissing the progress dialog.
     */
    private ProgressDialogHelper mProgressDialogHelper;

    /**
     * Order states read by handleState. Choosing a country drops back to NOT_READY, which disables
     * the order button, and choosing a period moves to READY, which enables it.
     */
    private static final int STATE_NOT_READY = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_ORDERING = 3;

    /**
     * Written only through setState, so the order button's enabled flag always follows it.
     */
    private int mState;


    /**
     * Set true in onViewCreated and false in onDetach. Every show*Dialog method returns early
     * while it is false, so a response that arrives after detach does not build an AlertDialog
     * from getActivity(), which can then be null.
     */
    private boolean areDialogsAllowed;

    /**
     * Read by onPrepareOptionsMenu. It is true only while the last number list was non-empty.
     */
    private boolean mIsEditButtonVisible;

    /**
     * Provides ability to track balance changes.
     */
    private IBalanceHandler mBalanceHandler;
    /**
     * Opens the buy section again when the user already owns numbers.
     */
    private Button mBuyNew;
    private boolean mHasNumbers = false;
    /**
     * Shown only while the user owns at least one number; it moves on to Main.
     */
    private TextView mContinue;

    /**
     * Create a instance of the fragment.
     *
     * @return A new instance of fragment DidFragment.
     */
    public static DidFragment newInstance() {
        return new DidFragment();
    }

    /**
     * setupLayout must run first, because initLayout, setState and the listener setup all
     * dereference the view fields it binds. Offers are not requested here: they come only when the
     * number list turns out empty or the user taps the buy-new button.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so the container's layout params are not applied here and
        // the framework attaches the returned view itself.
        final View view = inflater.inflate(R.layout.did_activity, null);

        // The options menu is enabled only for this host type; onCreateOptionsMenu checks the same
        // condition before inflating.
        if (getActivity() instanceof VippieActionBarActivity) {

            setHasOptionsMenu(true);
        }

        // Saves context;
        mContext = getContext();

        // Create progress dialog helper;
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());

        // Setup interface items;
        setupLayout(view);

        // Sets initial sections visibility.
        initLayout();
        createDidOfferProvider();

        // The order button stays disabled until a period has been selected.
        setState(STATE_NOT_READY);
        setupSpinersActions();
        setupBtnListeners();

        mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();


        return view;
    }

    /**
     * Passing false to setBuySectionVisible also makes mBuyNewSection visible, so until the number
     * list arrives only the buy-new entry point shows.
     */
    private void initLayout() {
        setBuySectionVisible(false);
        setNumbersSectionVisible(false);
        setContinueButtonVisible(false);
    }

    /**
     * Always followed by handleState, so the button state never lags the field.
     */
    private void setState(int state) {
        mState = state;
        handleState();
    }

    /**
     * A state with no case leaves the button's enabled flag as it was.
     */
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

    /**
     * Creates the DID offer provider and handles its responses.
     */
    private void createDidOfferProvider() {
        // The provider reports each result through this callback. Every result handler posts to
        // mHandler, while onRequestStart and onRequestEnd drive the progress dialog directly on
        // whatever thread calls them.
        mProvider = new DidOfferProvider(
                mContext,
                new IDidOfferProvider() {

                    @Override
                    public void onNumbersList(final ArrayList<DidNumber> numbers) {
                        // Each number-list response builds a new adapter that replaces the
                        // previous one. The list and the section visibility are therefore always
                        // recomputed from the latest response.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                IDidAdapterCallback callback = new IDidAdapterCallback() {

                                    @Override
                                    public void onNumberToDelete(final DidNumber number) {
                                        // Posted again so the remove dialog is shown on the
                                        // handler's thread, whichever thread the adapter calls
                                        // back from.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                showRemoveDialog(number);
                                            }
                                        });
                                    }
                                };

                                mNumbersListAdapter = new DidNumbersAdapter(mContext, numbers, callback);
                                mNumbersList.setAdapter(mNumbersListAdapter);
                                // This depends on mNumbersListAdapter, which is assigned just
                                // above.
                                setupSectionsVisibility();
                            }
                        });
                    }

                    @Override
                    public void onBuyResponse(final DidNumber did) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showBoughtDialog(did);
                                // The success dialog comes first. The number list is then
                                // re-requested, so the new number appears and
                                // setupSectionsVisibility switches to the numbers section.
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
                                Toast.makeText(mContext, mContext.getString(R.string.did_unknown_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCountryList(final TreeMap<String, CountryOffer[]> countryList) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Both adapters are built from the same country map. The period
                                // adapter is later narrowed with setIso when a country is selected
                                // in setupSpinersActions.
                                initCountryAdapter(countryList);
                                initPeriodAdapter(countryList);
                            }
                        });
                    }


                    @Override
                    public void onAreaList(final ArrayList<AreaOffer> areaList) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initAreaAdapter(areaList);
                            }
                        });
                    }

                    @Override
                    public void onRequestStart() {
                        // Not posted, so ProgressDialogHelper is called on the provider's calling
                        // thread.
                        showProgressDialog();
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgressDialogWithDelay();
                    }

                    @Override
                    public void onRemoveResponse(final String status) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNumberRemovedDialog();
                                // After removal the list is re-requested. If no numbers remain,
                                // the buy section shows again and offers are requested.
                                mProvider.getNumbers();
                            }
                        });

                    }

                    @Override
                    public void onCommunicationError() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, mContext.getString(R.string.did_communication_error), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                });
    }

    /**
     * Example: with an empty list the numbers section, edit item and continue button are hidden
     * and the buy section is shown, which requests offers. With two numbers the list, edit item
     * and continue button show, the buy section hides and the buy-new button appears.
     */
    protected void setupSectionsVisibility() {
        boolean hasNumbers = !mNumbersListAdapter.isEmpty();

        setNumbersSectionVisible(hasNumbers);
        setBuySectionVisible(!hasNumbers);
        setEditBtnVisible(hasNumbers);
        setContinueButtonVisible(hasNumbers);
    }

    private void setContinueButtonVisible(boolean isVisible) {
        if (isVisible) {
            mContinue.setVisibility(View.VISIBLE);
        } else {
            mContinue.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is read in onPrepareOptionsMenu; the menu is rebuilt so that it takes effect.
     */
    private void setEditBtnVisible(boolean isVisible) {
        // invalidateOptionsMenu makes the menu go through onPrepareOptionsMenu again. It is
        // skipped while detached, because getActivity() is then null.
        mIsEditButtonVisible =isVisible;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Sets numbers section visibility.
     *
     * @param isVisible if true the numbers section will appear.
     */
    private void setNumbersSectionVisible(boolean isVisible) {
        if (isVisible) {
            mNumbersSection.setVisibility(View.VISIBLE);

        } else {
            mNumbersSection.setVisibility(View.GONE);
        }
    }

    /**
     * Sets buy section visibility.
     *
     * @param isVisible if true the buy section will appear and offers are requested.
     */
    private void setBuySectionVisible(boolean isVisible) {
        // Every call with true requests offers again. This keeps the country, period and area
        // spinners in step with the provider whenever the section is opened.
        if (isVisible) {
            mBuySection.setVisibility(View.VISIBLE);
            mBuyNewSection.setVisibility(View.GONE);
            obtainOffers();

        } else {
            mBuySection.setVisibility(View.GONE);
            mBuyNewSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Init adapter for country spinner.
     */
    private void initCountryAdapter(TreeMap<String, CountryOffer[]> countryMapList) {

        mCountryAdapter = new CountryAdapter(mContext, countryMapList);
        mCountrySpinner.setAdapter(mCountryAdapter);

    }

    /**
     * Init adapter for period spinner.
     */
    private void initPeriodAdapter(TreeMap<String, CountryOffer[]> countryMapList) {

        mPeriodAdapter = new PeriodAdapter(mContext, countryMapList);
        mPeriodSpinner.setAdapter(mPeriodAdapter);
    }

    /**
     * Init adapter for area spinner.
     */
    private void initAreaAdapter(ArrayList<AreaOffer> areaList) {

        mAreaAdapter = new AreaAdapter(mContext, areaList);
        mAreaSpinner.setAdapter(mAreaAdapter);
    }

    /**
     * Setup interface items.
     */
    private void setupLayout(View activityView) {
        // The casts must match the view types in did_activity. All later methods rely on these
        // fields being bound.
        mBuySection = (LinearLayout) activityView.findViewById(R.id.buy_section);
        mCountrySpinner = (Spinner) activityView.findViewById(R.id.country_spinner);
        mPeriodSpinner = (Spinner) activityView.findViewById(R.id.period_spinner);
        mAreaSpinner = (Spinner) activityView.findViewById(R.id.area_spinner);
        mOrderBtn = (LinearLayout) activityView.findViewById(R.id.order);
        mNumbersList = (LinearListView) activityView.findViewById(R.id.numbers_list);
        mNumbersSection = (LinearLayout) activityView.findViewById(R.id.numbers_section);
        mBuyNewSection = (LinearLayout) activityView.findViewById(R.id.buy_new_section);
        mBuyNew = (Button) activityView.findViewById(R.id.buy_show);
        mContinue = (TextView) activityView.findViewById(R.id.button_continue);
    }

    /**
     * Shows progress dialog.
     */
    private void showProgressDialog() {

        mProgressDialogHelper.showProgressDialog();

    }

    /**
     * Dismiss progress dialog.
     */
    private void dismissProgressDialogWithDelay() {

        mProgressDialogHelper.dismissProgressDialog();

    }

    /**
     * Dismiss progress dialog.
     */
    private void dismissProgressDialog() {

        mProgressDialogHelper.forceDismissProgressDialog();

    }

    /**
     * Set spinner items selection listener.
     */
    private void setupSpinersActions() {

        // A new country disables ordering and clears the area adapter. With no adapter the area
        // spinner has no selected item, so showOrderDialog cannot pair the new country with an
        // area from the previous one.
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                setState(STATE_NOT_READY);
                // The previous country's areas are dropped until the new ones arrive.
                mAreaSpinner.setAdapter(null);

                // The country's offers are looked up by display name in the adapter's map. If the
                // name is missing, nothing is requested and the state stays NOT_READY.
                String name = mCountryAdapter.getItem(position);
                CountryOffer[] offers = mCountryAdapter.getOffers().get(name);
                if (offers != null) {
                    // The country's first offer supplies both the area request and the ISO code
                    // used to filter periods.
                    getAreasForPosition(offers[0]);

                    mPeriodAdapter.setIso(offers[0].countryIso);
                    // The rebuilt period adapter is set again and reset to position 0, so the
                    // period list matches the new country and the period listener can move the
                    // state to READY.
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
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mAreaAdapter.getItem(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any period selection enables ordering, even before the areas arrive. In that case
        // showOrderDialog does nothing, because the area spinner has no selection.
        mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mPeriodAdapter.getItem(position);
                setState(STATE_READY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Sets button click listeners.
     */
    private void setupBtnListeners() {
        mOrderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Whether a dialog appears is decided in showOrderDialog from areDialogsAllowed
                // and the current selections.
                showOrderDialog();
            }
        });

        mBuyNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setBuySectionVisible(true);
                // The continue button is hidden while the user is choosing a new number.
                setContinueButtonVisible(false);
                obtainOffers();
            }
        });

        mContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The host activity is finished after starting Main, so Back does not return to
                // this screen.
                startActivity(new Intent(getActivity(), Main.class));
                getActivity().finish();
            }
        });
    }

    private void obtainOffers() {
        // mProvider is null until createDidOfferProvider has run in onCreateView.
        if (mProvider != null) {
            mProvider.getOffers();
        }
    }

    /**
     * Shows dialog with ordering.
     */
    private void showOrderDialog() {

        if (!areDialogsAllowed) {

            return;

        }
        // Both casts rely on the period and area adapters returning CountryOffer and AreaOffer
        // items.
        final CountryOffer period = (CountryOffer) mPeriodSpinner.getSelectedItem();

        final AreaOffer offer = (AreaOffer) mAreaSpinner.getSelectedItem();

        // If either selection is missing, no dialog is shown and nothing is bought.
        if (period != null && offer != null) {
            CountryUtils utils = new CountryUtils(mContext);
            // The country name comes from the offer's ISO code through CountryUtils, not from the
            // country spinner's label.
            String country = utils.getCountryName(period.countryIso);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name)
                    .setMessage(String.format(getString(R.string.did_order_msg), getString(R.string.app_name), country, offer.areaName, period.periodNumber, Money.getFormatedValueCurrency(period.periodCost)))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The purchase result comes back through onBuyResponse,
                            // onBuyErrorNoFounds, onBuyErrorUnknown or onCommunicationError above.
                            mProvider.buyNumber(period, offer);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reached through the adapter's onNumberToDelete callback. The two action buttons differ only
     * in the boolean passed to removeNumber, and Cancel makes no request.
     */
    private void showRemoveDialog(final DidNumber number) {

        if (!areDialogsAllowed) {

            return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(String.format(getString(R.string.did_remove_msg), getString(R.string.app_name), number.number))
                .setPositiveButton(R.string.did_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mProvider.removeNumber(number.number, true);
                        dialog.dismiss();
                    }
                })

                .setNeutralButton(R.string.did_keep, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        mProvider.removeNumber(number.number, false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown from onBuyErrorNoFounds. It only informs the user and makes no request.
     */
    private void showNoFundsDialog() {

        if (!areDialogsAllowed) {

            return;

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(getString(R.string.did_insufficient_funds))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The success text is followed by a space and then the bought number.
     */
    private void showBoughtDialog(DidNumber number) {

        if (!areDialogsAllowed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(getString(R.string.did_buy_succes) + " " + number.number)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown from onRemoveResponse; the status string is not used in the message.
     */
    private void showNumberRemovedDialog() {

        if (!areDialogsAllowed) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name)
                .setMessage(getString(R.string.did_number_removed))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dialogs are allowed from here on. The first number request is sent now, after
        // onCreateView has created mProvider, and its answer decides which section is shown.
        areDialogsAllowed = true;
        mProvider.getNumbers();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The progress dialog is force-dismissed so it does not outlive the fragment's attachment.
        // Dialogs are then disabled for any late responses.
        dismissProgressDialog();
        areDialogsAllowed = false;
    }

    /**
     * Requests areas for the given country offer.
     */
    private void getAreasForPosition(CountryOffer item) {
        // A null offer sends no area request, so the area spinner stays empty.
        if (item != null) {
            mProvider.getAreas(item);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only these hosts get the did_buy menu. For any other host, onPrepareOptionsMenu finds no
        // edit item.
        if (getActivity() instanceof VippieActionBarActivity) {

            inflater.inflate(R.menu.did_buy, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_did_edit) {
            // The adapter is null until the first number list arrives; before that, the edit item
            // does nothing. The result of the superclass call is returned, so this handler does
            // not report the item as consumed.
            if (mNumbersListAdapter != null) {
                boolean isEdit = mNumbersListAdapter.isInEditMode();
                mNumbersListAdapter.setEditMode(!isEdit);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visibility and enabled state both follow mIsEditButtonVisible. findItem returns null
        // when the menu was not inflated for this host.
        MenuItem item = menu.findItem(R.id.action_did_edit);
        if (item != null) {
            item.setVisible(mIsEditButtonVisible);
            item.setEnabled(mIsEditButtonVisible);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String getName(Context context) {
        // The title comes from a string resource; the passed context is not used.
        return getString(R.string.did_title);
    }
}

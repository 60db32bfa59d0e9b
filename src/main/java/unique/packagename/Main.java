/*
 * Splash screen that prepares the app and routes the user on. With no account it posts
 * handleFinish, which starts account creation. With an account, a background thread fetches the
 * auth token; it either continues to processNextStep or, when no password is stored, removes the
 * account and restarts through handleFinish. processNextStep first makes sure a number is
 * assigned, driving the provider callbacks (numbers, offers, areas, buy) that each call back into
 * processNextStep. It then runs the first-time contacts and events syncs, which end by launching
 * TabsFragmentActivity. mHandler, mRunnable and the contacts-sync receiver are shared by these
 * paths and by touch handling.
 */
package unique.packagename;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.service.EventsServiceForTextMessage;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.IDidOfferProvider;
import unique.packagename.features.event.SplashEventManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.DeepLinksHandler;
import unique.packagename.util.ShareActionHelper;

public class Main extends Activity {


    class HandleFinish implements Runnable {
		private HandleFinish() {}

		@Override
		public void run() {
			handleFinish();
		}
	}

	private static final String TAG = "Main";

	// How long the splash screen stays before moving on (ms)
	private static final long SPLASHTIME = 3000;
	/**
	 * Created during field initialisation on the main thread, so posted runnables and provider
	 * callbacks run on the UI looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The single delayed runnable that touches cancel with removeCallbacks; it must stay the same
	 * instance.
	 */
	private Runnable mRunnable = new HandleFinish();

	/**
	 * Non-null once the first contacts sync has started; it also stops a touch from skipping ahead
	 * and is unregistered in onDestroy.
	 */
	private BroadcastReceiver mContactsSyncBroadcastReceiver;

	private DidOfferProvider mProvider;

	private TreeMap<String, CountryOffer[]> mCountryList;
	/**
	 * Country picked in onCountryList and reused by onAreaList for the purchase.
	 */
	private CountryOffer mCountryOffer;
	private AreaOffer areaOffer;

	private View mLoadingText;
	private View mLoadingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			// Hide the status and navigation bars.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
         // The splash layout must be set before the findViewById calls, or the loading views stay
         // null and the page setters skip them.
         splashLoaderDateDriven();
                mLoadingText = findViewById(R.id.text_loading);
                mLoadingBar = findViewById(R.id.loading);
                Log.e("TESTY","onCreate in main");


		Account account = Authenticator.getAccount(this);




		// Image loader and factories are set up before the provider and the token flow that may
		// use them.
		VippieApplication.initImageLoader(this);
		VippieApplication.initFactories(this);

               createDidOfferProvider();
		// No account: handleFinish runs on the next loop pass and starts account creation.
		if (account == null) {
			mHandler.post(mRunnable);
		} else {
			getAuthToken(account);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mContactsSyncBroadcastReceiver != null) unregisterReceiver(mContactsSyncBroadcastReceiver);

		// Stops both event services when the splash is destroyed.
		unregisterServicesReceivers();

	}
	private void unregisterServicesReceivers() {

		EventsServiceForTextMessage.stopService(getApplicationContext());
		EventsService.stopService(getApplicationContext());
	}


	protected void splashLoaderDateDriven() {


			setContentView(SplashEventManager.getSplashLayoutSafe());


	}

	/**
	 * If user used touch screen than it is understood as a wish to quickly
	 * skip the splash layout.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if( event.getAction() == MotionEvent.ACTION_DOWN )
		{
			// A press cancels the pending finish; it jumps ahead only when no contacts sync
			// receiver is registered, so an ongoing first sync is not cut short.
			mHandler.removeCallbacks(mRunnable);
			if (mContactsSyncBroadcastReceiver == null) {
				handleFinish();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Synchronized and guarded by isFinishing, because the posted runnable, touches and the
	 * account-removal callback can all reach it.
	 */
	private synchronized void handleFinish() {
		if (isFinishing()) return;
		
		//If user is not logged in redirect to Registrations
		if (Authenticator.getAccount(this) == null) {
			String type = getText(R.string.account_type).toString();
			// Passing this activity lets the account manager open the account type's add-account
			// screen directly; the splash then finishes.
			AccountManager.get(this).addAccount(type, null, null, null, this, null, null);	
		} else {
			// A handled deep link only finishes the splash; otherwise startMainActivity opens the
			// tabs and finishes itself, hence the return.
			if (!DeepLinksHandler.handleIntent(this, getIntent())) {
				startMainActivity();
				return;
			}
		}
		finish();
	}

	private void getAuthToken(final Account account) {
		// getResult blocks, so the token request must not run on the UI thread.
		new Thread() {
			@Override
			public void run() {
				String authToken = null;
				final AccountManagerFuture<Bundle> future = AccountManager
						.get(Main.this).getAuthToken(account, "", null, null,
								null, null);

				try {
					Bundle bnd = future.getResult();
					authToken = bnd
							.getString(AccountManager.KEY_AUTHTOKEN);
					if (!TextUtils.isEmpty(authToken)) {
						if(verifyIfDataIsNotInterrupted()){
							// A stored password means setup completed, so the flow continues;
							// without it the half-created account is removed.
							processNextStep();
						}else{
							//Application was unintentionaly killed
							deleteAccount(account);
						}

					} else {
						Log.w(TAG, "getAuthToken empty token!");
					}

				} catch (OperationCanceledException e) {
					// Failures are only logged: nothing further is scheduled here, though a touch
					// still calls handleFinish.
					Log.e(TAG, "OperationCanceledException", e);
				} catch (IOException e) {
					Log.e(TAG, "IOException", e);
				} catch (AuthenticatorException e) {
					Log.e(TAG, "AuthenticatorException", e);
				}
			}
		}.start();

	}
	private void createDidOfferProvider()
	{
    	mProvider = new DidOfferProvider(this, new IDidOfferProvider()
        {
    		@Override
    		public void onRequestStart() {}

    		@Override
    		public void onRequestEnd() {}

    		@Override
    		public void onCommunicationError() {

    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					runOnUiThread(new Runnable()
    					{
    						public void run()
                            {
                             setLoadingErrorPage(R.string.assign_automatically_did_number_error);

    						}
    					});
    				}
    			});
    		}

    		@Override
    		public void onNumbersList(final ArrayList<DidNumber> list) {

    			// Each callback posts its work to mHandler so that views and the provider are used
    			// on the main thread.
    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					runOnUiThread(new Runnable()
    	    			{
    	    				public void run()
    	    				{
                                // No number owned yet starts the offer lookup; otherwise the first
                                // number becomes the display name and registration is marked
                                // finished before processNextStep.
                                if (list.isEmpty()){
                                    mProvider.getOffers();

                                }else {
                                    VippieApplication.getSettings().getEditor().setSetting("settings_key_registration_finished", true);
                                    VippieApplication.getSettings().getEditor().setSetting("settings_key_display_name", list.get(0).number);
                                    VippieApplication.getSettings().getEditor().commit();
                                    processNextStep();
                                }
                            }
    	    			});
    				}
    			});
    		}

    		@Override
    		public void onCountryList(final TreeMap<String, CountryOffer[]> countryList) {

    			mHandler.post(new Runnable()
    			{
    				@Override
    	    			public void run()
                        {
                            CountryOffer[] countryOffers = new CountryOffer[0];
                            // Keeps the value of the last entry in the TreeMap's key order; an
                            // empty map leaves the empty array and shows the error.
                            for (Map.Entry<String, CountryOffer[]> entry : countryList.entrySet()) {

                                countryOffers = entry.getValue();


                            }

                            if (countryOffers.length == 0) {
                                setLoadingErrorPage(R.string.assign_automatically_did_number_error);
                                return;
                            }
                            // The first offer of that country is chosen automatically, then its
                            // areas are requested.
                            mCountryOffer = countryOffers[0];
                            mProvider.getAreas(mCountryOffer);

    	    			}
    			});
    		}

    		@Override
    		public void onAreaList(final ArrayList<AreaOffer> areaList) {

    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
                    {
                            if (areaList.isEmpty()) {
                                setLoadingErrorPage(R.string.assign_automatically_did_number_error);
                                return;
                            }
                            // The first area is bought without asking the user; the result comes
                            // back in onBuyResponse or a buy-error callback.
                            areaOffer = areaList.get(0);
                            mProvider.buyNumber(mCountryOffer, areaOffer);

    				}
    			});
    		}

    		@Override
    		public void onBuyResponse(final DidNumber number)
            {
    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					Toast.makeText(Main.this, "You successfuly added  " + number.number + " number", Toast.LENGTH_LONG).show();
                        // Same settings as for an existing number, so the next processNextStep
                        // goes on to the sync steps.
                        VippieApplication.getSettings().getEditor().setSetting("settings_key_registration_finished", true);
                        VippieApplication.getSettings().getEditor().setSetting("settings_key_display_name", number.number);
                        VippieApplication.getSettings().getEditor().commit();
                        processNextStep();
    				}
    			});
    		}

    		@Override
    		public void onRemoveResponse(String response) {

    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
						// After a removal the number list is fetched again, restarting the
						// assignment chain.
						mProvider.getNumbers();
    				}
    			});
    		}

    		@Override
    		public void onBuyErrorNoFounds()
            {
    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					runOnUiThread(new Runnable()
    	    			{
    	    				public void run()
    	    				{
                                setLoadingErrorPage(R.string.assign_automatically_did_number_error);
    	    				}
    	    			});
    				}
    			});
    		}

    		@Override
    		public void onBuyErrorUnknown()
            {
    			mHandler.post(new Runnable()
    			{
    				@Override
    				public void run()
    				{
    					runOnUiThread(new Runnable()
    	    			{
    	    				public void run()
    	    				{
                                setLoadingErrorPage(R.string.assign_automatically_did_number_error);

                            }
    	    			});
    				}
    			});
    		}
        });
    }
	private void processNextStep() {

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// An unfinished registration sends the flow into the number-assignment callbacks,
				// which call this method again once a number is stored.
				if (!VippieApplication.getSettings().getEditor().get("settings_key_registration_finished").getValueBoolean()){

					setLoadingContentPage(R.string.assign_automatically_did_number);
					mProvider.getNumbers();
				}else {

					// Runtime contact permissions apply above Lollipop MR1. The contacts sync is
					// skipped only when both read and write are denied; with either granted it
					// runs.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
						int permissionCheckReadContact = ContextCompat.checkSelfPermission(Main.this,
								Manifest.permission.READ_CONTACTS);
						int permissionCheckWriteContact = ContextCompat.checkSelfPermission(Main.this,
								Manifest.permission.WRITE_CONTACTS);
						if (permissionCheckReadContact != PackageManager.PERMISSION_GRANTED
								&& permissionCheckWriteContact != PackageManager.PERMISSION_GRANTED){
							// startFirstTimeEventsSync always returns true after launching the
							// main screen, so this branch returns here.
							if (startFirstTimeEventsSync()) return;
							mHandler.postDelayed(mRunnable, SPLASHTIME);
							return;


						} else {
							if (startFirstTimeContactsSync()) return;
							if (startFirstTimeEventsSync()) return;

						}

					}else{
						if (startFirstTimeContactsSync()) return;
						if (startFirstTimeEventsSync()) return;
					}


					if (startFirstTimeContactsSync()) return;
					if (startFirstTimeEventsSync()) return;
					mHandler.postDelayed(mRunnable, SPLASHTIME);
				}
			}
		});
	}
	private boolean startFirstTimeContactsSync() {
		Account account = Authenticator.getAccount(this);
		AccountManager am = AccountManager.get(this);
		// Start contacts sync
		String isContactsSyncFinished = am.getUserData(account,
				"ringo.rcs.com.CONTACTS_FINISHED_SYNC");
		// An empty marker in the account's user data means the first contacts sync has not
		// finished.
		if (TextUtils.isEmpty(isContactsSyncFinished)) {
			setLoadingContentPage(R.string.msg_loading_contact);
			// Register and start the sync only once
			if (mContactsSyncBroadcastReceiver == null) {
				mContactsSyncBroadcastReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						Log.e("Main", "mContactsSyncBroadcastReceiver catch intent "
								+ intent.getExtras());
						// Only an "ok" result moves on to the events sync and the main screen.
						if ("ok".equals(intent
								.getStringExtra("ringo.rcs.com.CONTACTS_SYNC"))) {
							Log.e("Main",
									"mContactsSyncBroadcastReceiver catch intent2");
							startFirstTimeEventsSync();
						}
					}
				};
				registerReceiver(mContactsSyncBroadcastReceiver,
						new IntentFilter("ringo.rcs.com.CONTACTS_SYNC"));
				Bundle extras = new Bundle();
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Log.e("TESTY","weszlo w startFirstTimeContact w thread");
						// The sync adapter runs directly on a worker thread rather than through
						// the system sync framework, and its completion arrives through the
						// broadcast registered above.
						new ContactsSyncAdapter(getApplicationContext(), true).onPerformSync(
								Authenticator.getAccount(getApplicationContext()), null, null,
								null, new SyncResult());
						
					}
				}).start();
				Log.e("TESTY","weszlo w startFirstTimeContact");
			}
			return true;
		}
		return false;
	}

	private boolean startFirstTimeEventsSync() {
		Account account = Authenticator.getAccount(this);
		AccountManager am = AccountManager.get(this);
		// Start events sync
		am.setUserData(account,
				"ringo.rcs.com.EVENTS_SYNC_CUSTOM", "true");
		EventsSyncService.startService(this);
		startMainActivity();
		return true;
	}

	private void startMainActivity() {
		FirstRunStrategy.initialize(this);
		Intent intent = new Intent(this, TabsFragmentActivity.class);
		// Copies data carried by the launching intent, such as shared content, onto the intent for
		// the tabs screen.
		ShareActionHelper.extractDataFromStartIntent(this.getIntent(), intent, this);
		if(ShareActionHelper.isActionShareForIntent(this.getIntent())){
			com.jalvatra.util.Log.d("Received share action in Main Activity");
			// A share action gets NEW_TASK; every launch gets CLEAR_TOP and NO_ANIMATION so the
			// tabs screen replaces the splash.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent);
		// Marks the app as in the foreground before the splash finishes.
		VippieApplication.updateApplicationForegroundInstant(true);
		finish();
	}

	private void setLoadingContentPage(int text) {
		if (mLoadingText != null) {
			if (mLoadingText.getVisibility() != View.VISIBLE) {
				mLoadingText.setVisibility(View.VISIBLE);
			}
			((TextView) mLoadingText).setText(text);
		}
		if(mLoadingBar != null){
			if (mLoadingBar.getVisibility() != View.VISIBLE) {
				mLoadingBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setLoadingErrorPage(int text) {
		if (mLoadingText != null) {
			if (mLoadingText.getVisibility() != View.VISIBLE) {
				mLoadingText.setVisibility(View.VISIBLE);
			}
			((TextView) mLoadingText).setText(text);
		}
		if(mLoadingBar != null){
			// Unlike setLoadingContentPage, the progress bar is hidden so the error text stands
			// alone.
			mLoadingBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Check if the password is stored in the settings to ensure that app
	 * didn't exit unintentionally after account creation
	 * 
	 * @return true if data is present, otherwise false
	 */
	private boolean verifyIfDataIsNotInterrupted() {
		String password = VippieApplication.getSettings().getPassword();
		if (TextUtils.isEmpty(password)) {
			return false;
		}
		return true;
	}
    private void deleteAccount(Account account) {
        ContentResolver.cancelSync(account, "com.android.contacts");
        // The null handler runs the callback on the main thread; after clearing app data,
        // handleFinish finds no account and starts account creation again.
        AccountManager.get(this).removeAccount(account, new AccountManagerCallback<Boolean>() {
            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                VippieApplication.clearData(Main.this);
                handleFinish();
            }
        }, null);
    }

}

/*
 * Sets up process-wide state when the application starts and hands it out through static getters:
 * the application context, the settings and the features manager, which stay null until onCreate
 * has run. Activity lifecycle callbacks keep two counters that the foreground and on-screen checks
 * read. A flag lets callers mark the app as foreground before any activity starts. Other static
 * helpers initialise the image loader once, register the event factories, processor and event
 * command, and wipe the settings together with every stored event and thread.
 */
package unique.packagename;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ContactsCommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactory;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.processor.ContactNameProcessor;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.features.FeaturesManager;
import unique.packagename.settings.AndroidSettings;

/**
 * Holds the settings and features, and tracks whether an activity of the app is started (in the
 * foreground) or resumed (on screen).
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static AndroidSettings sSettings;
	private static FeaturesManager sFeaturesManager;
	/**
	 * Counts activities between onStart and onStop. When activity A opens B, it goes 1, 2 (B
	 * started), then 1 (A stopped), so it stays above zero during the switch.
	 */
	private static int sStartedActivities;
	/**
	 * Counts activities between onResume and onPause, so it is at most as high as the started
	 * count.
	 */
	private static int sResumedActivities;
	/**
	 * Set only by updateApplicationForegroundInstant and cleared by every onActivityStopped.
	 */
	private static boolean sForegroundInstant;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static getters return null until these three assignments have run.
		sContext = this;
		sSettings = new AndroidSettings(this);
		sFeaturesManager = new FeaturesManager();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				sStartedActivities++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
				sResumedActivities++;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				sResumedActivities--;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				sStartedActivities--;
				// Any stop clears the instant mark, even while another activity is still started;
				// from then on only the started counter decides.
				sForegroundInstant = false;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static Context getContext() {
		return sContext;
	}

	public static AndroidSettings getSettings() {
		return sSettings;
	}

	public static FeaturesManager getFeaturesManager() {
		return sFeaturesManager;
	}

	public static void initImageLoader(Context context) {
		// The check makes repeated calls keep the first configuration instead of initialising the
		// loader again.
		if (!ImageLoader.getInstance().isInited()) {
			// The application context is taken so the loader holds no reference to an activity
			// passed in.
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	/**
	 * Registers the event factories, processors and command that the events sync uses.
	 */
	public static void initFactories(Context context) {
		EventFactoryProvider.register(EventData.TYPE_CALL, new EventFactory("number", "direction", "date"));
		EventFactoryProvider.register(EventData.TYPE_MESSAGE, new EventFactory("number", "direction", "data1"));
		EventProcessorProvider.register(new ContactNameProcessor());
		CommandProvider.register(CommandProvider.EVENT_COMMAND, new ContactsCommand());
	}

	public static boolean isApplicationInForeground() {
		// With no started activity but the flag set by updateApplicationForegroundInstant(true),
		// this is still true (0 > 0 is false, but the flag is true) until some activity stops.
		return sStartedActivities > 0 || sForegroundInstant;
	}

	public static boolean isApplicationOnScreen() {
		return sResumedActivities > 0;
	}

	/**
	 * Marks the app as in the foreground at once, before the next activity has started; the mark
	 * lasts until an activity stops.
	 */
	public static void updateApplicationForegroundInstant(boolean foreground) {
		sForegroundInstant = foreground;
	}

	/**
	 * Removes the settings and the stored events and threads of a removed account.
	 */
	public static void clearData(Context context) {
		// The two deletes pass a null selection, so every row of the events and threads tables is
		// removed.
		sSettings.clear();
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(EventsContract.DataColumns.CONTENT_URI, null, null);
		resolver.delete(ThreadsContract.DataColumns.CONTENT_URI, null, null);
	}
}

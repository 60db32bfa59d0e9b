package unique.packagename.features.event;

import unique.packagename.R;

/**
 * Picks the splash layout that Main shows.
 */
public class SplashEventManager {

	public static int getSplashLayoutSafe() {
		return R.layout.splash;
	}
}

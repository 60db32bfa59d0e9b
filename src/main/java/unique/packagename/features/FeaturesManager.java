package unique.packagename.features;

import unique.packagename.features.balance.IBalanceHandler;

/**
 * Gives the screens the app's feature handlers.
 */
public class FeaturesManager {

	private final IBalanceHandler mBalanceHandler = new IBalanceHandler() {
	};

	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}
}

package unique.packagename.features.checkrate;

/**
 * Hears the rate that a check-rate handler got for a number.
 */
public interface ICheckRateListener {

	void onCheckRate(RateInfo info, String number);
}

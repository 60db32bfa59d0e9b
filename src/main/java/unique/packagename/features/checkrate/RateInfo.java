package unique.packagename.features.checkrate;

/**
 * The destination and the call and SMS rates of a number, as the server named them.
 */
public class RateInfo {

	private final String mDestination;
	private final String mCallRate;
	private final String mSmsRate;
	private final String mNumber;

	public RateInfo(String destination, String callRate, String smsRate, String extra) {
		this(destination, callRate, smsRate, extra, null);
	}

	/**
	 * extra: a further detail of the rate; both handlers pass null, so it is not kept.
	 */
	public RateInfo(String destination, String callRate, String smsRate, String extra, String number) {
		mDestination = destination;
		mCallRate = callRate;
		mSmsRate = smsRate;
		mNumber = number;
	}

	public String getDestination() {
		return mDestination;
	}

	public String getCallRate() {
		return mCallRate;
	}

	public String getSmsRate() {
		return mSmsRate;
	}

	public String getNumber() {
		return mNumber;
	}
}

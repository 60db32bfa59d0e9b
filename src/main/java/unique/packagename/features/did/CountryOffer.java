package unique.packagename.features.did;

/**
 * One offer of numbers in a country: the number is rented for periodNumber months at periodCost,
 * plus startupCost once.
 */
public class CountryOffer {

	public final String id;
	public final String countryIso;
	public final int periodNumber;
	public final double periodCost;
	public final double startupCost;

	public CountryOffer(String id, String countryIso, int periodNumber, double periodCost, double startupCost) {
		this.id = id;
		this.countryIso = countryIso;
		this.periodNumber = periodNumber;
		this.periodCost = periodCost;
		this.startupCost = startupCost;
	}
}

package unique.packagename.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Results of DidOfferProvider's requests, all called on the main thread.
 */
public interface IDidOfferProvider {

	/**
	 * Called before each request is sent.
	 */
	void onRequestStart();

	/**
	 * Called when the reply to a request arrives, before its result.
	 */
	void onRequestEnd();

	void onNumbersList(ArrayList<DidNumber> numbers);

	/**
	 * Country name to the country's offers, one per period.
	 */
	void onCountryList(TreeMap<String, CountryOffer[]> countryOffers);

	void onAreaList(ArrayList<AreaOffer> areas);

	void onBuyResponse(DidNumber didNumber);

	/**
	 * The server refused the purchase because the balance does not cover its cost.
	 */
	void onBuyErrorNoFounds();

	/**
	 * The server refused the purchase for any other reason.
	 */
	void onBuyErrorUnknown();

	void onRemoveResponse(String status);

	/**
	 * The server could not be reached or failed.
	 */
	void onCommunicationError();
}

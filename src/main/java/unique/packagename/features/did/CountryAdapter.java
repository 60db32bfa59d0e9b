package unique.packagename.features.did;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Spinner adapter of the offered countries; an item is a country name, a key of the offers.
 */
public class CountryAdapter extends ArrayAdapter<String> {

	private final TreeMap<String, CountryOffer[]> mOffers;

	public CountryAdapter(Context context, TreeMap<String, CountryOffer[]> offers) {
		super(context, android.R.layout.simple_spinner_item, new ArrayList<String>(offers.keySet()));
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOffers = offers;
	}

	public TreeMap<String, CountryOffer[]> getOffers() {
		return mOffers;
	}
}

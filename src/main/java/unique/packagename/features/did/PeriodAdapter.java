/*
 * Lists rental periods for a spinner. The constructor fills it with every offer of every country,
 * in the map's key order. setIso replaces those items with only the offers whose countryIso
 * matches. getView and getDropDownView let ArrayAdapter build each row, then overwrite its text
 * with the did_period string, made from the months and the money-formatted period cost.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.features.balance.Money;

/**
 * Spinner adapter of the periods on offer; an item is a CountryOffer, shown as its months and
 * cost. It holds every country's offers until setIso narrows it to one country.
 */
public class PeriodAdapter extends ArrayAdapter<CountryOffer> {

	private final TreeMap<String, CountryOffer[]> mOffers;

	public PeriodAdapter(Context context, TreeMap<String, CountryOffer[]> offers) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOffers = offers;
		for (CountryOffer[] countryOffers : offers.values()) {
			addAll(Arrays.asList(countryOffers));
		}
	}

	public void setIso(String iso) {
		// clear and add each notify the spinner. An iso that no offer carries leaves the adapter
		// empty.
		clear();
		for (CountryOffer[] countryOffers : mOffers.values()) {
			for (CountryOffer offer : countryOffers) {
				if (offer.countryIso.equals(iso)) {
					add(offer);
				}
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setText(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setText(super.getDropDownView(position, convertView, parent), position);
	}

	/**
	 * The cast works because both simple_spinner layouts have a TextView as their root.
	 */
	private View setText(View view, int position) {
		CountryOffer offer = getItem(position);
		((TextView) view).setText(getContext().getString(R.string.did_period, offer.periodNumber,
				Money.getFormatedValueCurrency(offer.periodCost)));
		return view;
	}
}

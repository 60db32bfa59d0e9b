package unique.packagename.features.did;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter of a country's areas; an item is an AreaOffer, shown by its name.
 */
public class AreaAdapter extends ArrayAdapter<AreaOffer> {

	public AreaAdapter(Context context, ArrayList<AreaOffer> areas) {
		super(context, android.R.layout.simple_spinner_item, areas);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}

/*
 * Looks up the phone contact for each number in a downloaded page and sets its display name on the
 * event, so threads built from those events show it. Each distinct number is queried once per
 * page.
 */
package unique.packagename.events.processor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * Names the page's events after the phone's contact of their number, so that their threads show
 * the name.
 */
public class ContactNameProcessor implements IEventProcessor {

	@Override
	public void process(Context context, EventDataMap dataMap) {
		Map<String, String> names = new HashMap<String, String>();
		for (EventData event : dataMap.getSourceIdMap().values()) {
			String number = event.getNumber();
			if (number != null) {
				// containsKey rather than a null check, so a number without a contact caches its
				// null name and is not looked up again.
				if (!names.containsKey(number)) {
					names.put(number, findName(context, number));
				}
				event.setName(names.get(number));
			}
		}
	}

	private static String findName(Context context, String number) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number)), new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			// Only the first matching contact's name is used; no match leaves null.
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}
}

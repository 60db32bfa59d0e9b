package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the user's list: the server's id for it, its name and its phones.
 */
public class Contact {

	private final String mId;
	private final String mName;
	private final List<Phone> mPhones = new ArrayList<Phone>();

	public Contact(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public List<Phone> getPhones() {
		return mPhones;
	}

	/**
	 * The first phone whose owner uses the app, else the first phone, else null.
	 */
	public Phone getFirstBuddyPhone() {
		for (Phone phone : mPhones) {
			if (phone.isBuddy()) {
				return phone;
			}
		}
		return mPhones.isEmpty() ? null : mPhones.get(0);
	}
}

package com.jalvatra.contacts;

/**
 * One phone of a contact as the server lists it: its number (user), kind, the app login of its
 * owner when the owner uses the app (a buddy), and the block states both ways. id is the phone's
 * row in the contacts provider, -1 while unknown.
 */
public class Phone {

	private final long mId;
	private final String mUser;
	private final int mType;
	private final String mTypeName;
	private final String mLogin;
	private final boolean mBlocked;
	private final boolean mContactBlockedYou;

	public Phone(long id, String user, int type, String typeName, String login, boolean blocked, boolean contactBlockedYou) {
		mId = id;
		mUser = user;
		mType = type;
		mTypeName = typeName;
		mLogin = login;
		mBlocked = blocked;
		mContactBlockedYou = contactBlockedYou;
	}

	public long getId() {
		return mId;
	}

	public String getUser() {
		return mUser;
	}

	public int getType() {
		return mType;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public String getLogin() {
		return mLogin;
	}

	/**
	 * True when the phone's owner uses the app.
	 */
	public boolean isBuddy() {
		return mLogin != null && mLogin.length() > 0;
	}

	/**
	 * True when the user blocked this phone.
	 */
	public boolean isBlocked() {
		return mBlocked;
	}

	/**
	 * True when this phone's owner blocked the user.
	 */
	public boolean isContactBlockedYou() {
		return mContactBlockedYou;
	}

	@Override
	public String toString() {
		return mUser;
	}
}

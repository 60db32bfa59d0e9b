package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application settings kept in the default SharedPreferences. getEditor always returns the same
 * editor, so values set through several getEditor() calls are all written by one commit.
 */
public class AndroidSettings {

	public static final String KEY_USER_NAME = "settings_key_user_name";
	public static final String KEY_PASSWORD = "settings_key_password";
	/**
	 * When set (for instance http://127.0.0.1:8080), every request and the greeting stream go to
	 * this server instead of the host named in the code.
	 */
	public static final String KEY_SERVER_URL = "settings_key_server_url";

	private final SharedPreferences mPrefs;
	private final Editor mEditor;

	public AndroidSettings(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = new Editor(mPrefs.edit());
	}

	public String getUserName() {
		return mPrefs.getString(KEY_USER_NAME, "");
	}

	public String getPassword() {
		return mPrefs.getString(KEY_PASSWORD, "");
	}

	public String getServerUrl() {
		return mPrefs.getString(KEY_SERVER_URL, "");
	}

	public Editor getEditor() {
		return mEditor;
	}

	/**
	 * Removes every setting but the server's address, which says where the server is, not whose data
	 * this is.
	 */
	public void clear() {
		mPrefs.edit().clear().putString(KEY_SERVER_URL, mPrefs.getString(KEY_SERVER_URL, null)).commit();
	}

	public class Editor {
		private final SharedPreferences.Editor mPending;

		Editor(SharedPreferences.Editor pending) {
			mPending = pending;
		}

		public Editor setSetting(String key, Object value) {
			if (value instanceof Boolean) {
				mPending.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				mPending.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				mPending.putLong(key, (Long) value);
			} else {
				mPending.putString(key, value == null ? null : value.toString());
			}
			return this;
		}

		public boolean commit() {
			return mPending.commit();
		}

		public Setting get(String key) {
			return new Setting(mPrefs.getAll().get(key));
		}
	}

	public static class Setting {
		private final Object mValue;

		Setting(Object value) {
			mValue = value;
		}

		public boolean getValueBoolean() {
			return mValue != null && Boolean.parseBoolean(mValue.toString());
		}

		public String getValueString() {
			return mValue == null ? "" : mValue.toString();
		}
	}
}

package unique.packagename.command;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.ContactsSyncAdapter;

/**
 * The commands about contacts. "phones": the contact list changed on the server, so the contacts
 * sync runs again. "blocked:{"blocked":number}" and "unblocked:{"unblocked":number}": the block
 * state of number changed; sent by number itself, it blocked (or unblocked) the user, otherwise
 * the user did it to number (e.g. on another device). The label of number's phone row says so.
 */
public class ContactsCommand implements ICommand {

	private static final String TAG = "ContactsCommand";
	private static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String MIMETYPE_FREE_CALL = "vnd.android.cursor.item/vnd.ringo.rcs.com.phone";

	@Override
	public void processCommand(Context context, String number, String body) {
		if ("phones".equals(body)) {
			new ContactsSyncAdapter(context, true).onPerformSync(Authenticator.getAccount(context), new Bundle(),
					ContactsContract.AUTHORITY, null, new SyncResult());
			return;
		}
		try {
			JSONObject root = new JSONObject(body.substring(body.indexOf(':') + 1));
			boolean blocked = !root.has("unblocked");
			String target = blocked ? root.getString("blocked") : root.getString("unblocked");
			updateBlock(context, target, blocked, target.equals(number));
		} catch (JSONException e) {
			Log.e(TAG, "Cannot read command " + body, e);
		}
	}

	/**
	 * Rewrites the label of number's phone rows in the app's account. The phone's login is the one
	 * of its free-call row; its block states are the label's suffix (":A" blocked, ":B" blocked
	 * you, ":C" both).
	 */
	private static void updateBlock(Context context, String number, boolean blocked, boolean byContact) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "_id", "contact_id", "mimetype", "data2",
				"data3", "data4" }, "account_type=? AND (mimetype=? AND data1=? OR mimetype=? AND data3=?)", new String[] {
				context.getString(R.string.account_type), MIMETYPE_PHONE, number, MIMETYPE_FREE_CALL, number }, null);
		if (cursor == null) {
			Log.e(TAG, "No contacts provider to mark " + number);
			return;
		}
		String login = "";
		while (cursor.moveToNext()) {
			if (MIMETYPE_FREE_CALL.equals(cursor.getString(2))) {
				login = cursor.getString(5);
			}
		}
		BatchOperation batch = new BatchOperation(context, resolver);
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			if (MIMETYPE_PHONE.equals(cursor.getString(2))) {
				String label = cursor.getString(4) == null ? "" : cursor.getString(4);
				Phone phone = new Phone(cursor.getLong(0), number, cursor.getInt(3), null, login,
						label.endsWith(":A") || label.endsWith(":C"), label.endsWith(":B") || label.endsWith(":C"));
				Contact contact = new Contact(cursor.getString(1), null);
				contact.getPhones().add(phone);
				if (byContact) {
					new ContactOperations(batch).updateContactBlockYourPhone(phone, blocked, contact);
				} else {
					new ContactOperations(batch).updateBlockPhone(phone, blocked, contact);
				}
			}
		}
		cursor.close();
		batch.execute();
	}
}

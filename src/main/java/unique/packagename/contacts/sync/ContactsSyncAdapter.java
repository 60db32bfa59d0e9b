package unique.packagename.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.http.AuthorizedHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.version.VParameters;

/**
 * Writes the user's contact list from the server as raw contacts of the app's account: name,
 * phones, free actions for phones whose owner uses the app, pay actions for the others, and block
 * labels. A contact that an earlier sync wrote (found by its sourceid) is updated instead. When the
 * batch is applied, CONTACTS_FINISHED_SYNC is set and CONTACTS_SYNC "ok" broadcast; a failed
 * download sends neither.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

	public static final String CONTACTS_SYNC_ACTION = "ringo.rcs.com.CONTACTS_SYNC";
	public static final String CONTACTS_FINISHED_SYNC = "ringo.rcs.com.CONTACTS_FINISHED_SYNC";
	private static final String TAG = "ContactsSyncAdapter";
	private static final String MIMETYPE_NAME = "vnd.android.cursor.item/name";
	private static final String MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String MIMETYPE_IM = "vnd.android.cursor.item/im";
	// The action rows of ContactOperations: ".phone" is the free call, ".phone.out" the paid one.
	private static final String MIMETYPE_ACTION = "vnd.android.cursor.item/vnd.ringo.rcs.com.";
	private static final String[] DATA_PROJECTION = { "_id", "mimetype", "data1", "data3" };

	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		if (account == null) {
			return;
		}
		HttpActionResponse response = HttpRequestTask.execute(getContext(), new ContactsDownloadHttpAction());
		if (response.getStatus() != HttpActionResponse.Status.OK) {
			Log.e(TAG, "Contacts download failed: " + response.getStatusCode());
			syncResult.stats.numIoExceptions++;
			return;
		}
		@SuppressWarnings("unchecked")
		List<Contact> contacts = (List<Contact>) response.getObj();
		Map<String, Long> rawContactIds = queryRawContactIds(account);
		BatchOperation batch = new BatchOperation(getContext(), getContext().getContentResolver());
		List<PendingLabel> pendingLabels = new ArrayList<PendingLabel>();
		for (Contact contact : contacts) {
			Long rawContactId = rawContactIds.get(contact.getId());
			if (rawContactId == null) {
				ContactOperations ops = ContactOperations.createNewContact(account, contact.getId(), null, true, batch);
				ops.addName(contact.getName());
				for (Phone phone : contact.getPhones()) {
					addPhone(ops, contact, phone, batch, pendingLabels);
				}
			} else {
				updateContact(rawContactId, contact, batch, pendingLabels);
			}
		}
		boolean hasOperations = batch.size() > 0;
		ContentProviderResult[] results = batch.execute();
		if (hasOperations && results == null) {
			syncResult.stats.numIoExceptions++;
			return;
		}
		// Block labels of new phone rows, now that the batch gave the rows their ids.
		for (PendingLabel label : pendingLabels) {
			if (results != null && label.index < results.length && results[label.index].uri != null) {
				writeBlockLabel(new ContactOperations(batch), withId(label.phone, ContentUris.parseId(results[label.index].uri)), false, false, label.contact);
			}
		}
		batch.execute();

		AccountManager.get(getContext()).setUserData(account, CONTACTS_FINISHED_SYNC, "true");
		Intent intent = new Intent(CONTACTS_SYNC_ACTION);
		intent.putExtra(CONTACTS_SYNC_ACTION, "ok");
		getContext().sendBroadcast(intent);
	}

	/**
	 * The raw contacts of the account by sourceid (the server's contact id). Empty when the
	 * provider answers nothing.
	 */
	private Map<String, Long> queryRawContactIds(Account account) {
		Map<String, Long> ids = new HashMap<String, Long>();
		Cursor c = getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id", "sourceid" },
				"account_type=? AND account_name=?", new String[] { account.type, account.name }, null);
		if (c != null) {
			while (c.moveToNext()) {
				if (!c.isNull(1)) {
					ids.put(c.getString(1), c.getLong(0));
				}
			}
			c.close();
		}
		return ids;
	}

	/**
	 * Updates the name and the block labels of known phones, adds new phones, and swaps free and
	 * pay actions of a phone whose owner started or stopped using the app.
	 */
	private void updateContact(long rawContactId, Contact contact, BatchOperation batch, List<PendingLabel> pendingLabels) {
		ContactOperations ops = ContactOperations.updateExistingContact(getContext(), rawContactId, batch);
		boolean hasName = false;
		Map<String, Long> phoneRows = new HashMap<String, Long>();
		Map<String, String> phoneLabels = new HashMap<String, String>();
		// Per number: its action rows, and whether they are the free ones
		Map<String, List<Uri>> actionRows = new HashMap<String, List<Uri>>();
		Map<String, Boolean> freeActions = new HashMap<String, Boolean>();
		Cursor c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, DATA_PROJECTION, "raw_contact_id=?",
				new String[] { String.valueOf(rawContactId) }, null);
		if (c != null) {
			while (c.moveToNext()) {
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0));
				String mimetype = c.getString(1);
				if (MIMETYPE_NAME.equals(mimetype)) {
					hasName = true;
					ops.updateName(uri, c.getString(2), contact.getName());
				} else if (MIMETYPE_PHONE.equals(mimetype)) {
					phoneRows.put(c.getString(2), c.getLong(0));
					phoneLabels.put(c.getString(2), c.getString(3));
				} else if (MIMETYPE_IM.equals(mimetype) || mimetype.startsWith(MIMETYPE_ACTION)) {
					String number = MIMETYPE_IM.equals(mimetype) ? c.getString(2) : c.getString(3);
					if (!actionRows.containsKey(number)) {
						actionRows.put(number, new ArrayList<Uri>());
					}
					actionRows.get(number).add(uri);
					if (mimetype.equals(MIMETYPE_ACTION + "phone")) {
						freeActions.put(number, true);
					}
				}
			}
			c.close();
		}
		if (!hasName) {
			ops.addName(contact.getName());
		}
		for (Phone phone : contact.getPhones()) {
			Long rowId = phoneRows.get(phone.getUser());
			if (rowId == null) {
				addPhone(ops, contact, phone, batch, pendingLabels);
				continue;
			}
			String label = phoneLabels.get(phone.getUser());
			boolean wasBlocked = label != null && (label.endsWith(":A") || label.endsWith(":C"));
			boolean wasBlockedYou = label != null && (label.endsWith(":B") || label.endsWith(":C"));
			writeBlockLabel(ops, withId(phone, rowId), wasBlocked, wasBlockedYou, contact);
			if (phone.isBuddy() != freeActions.containsKey(phone.getUser()) || !actionRows.containsKey(phone.getUser())) {
				if (actionRows.containsKey(phone.getUser())) {
					for (Uri uri : actionRows.get(phone.getUser())) {
						ops.addDeleteOp(uri);
					}
				}
				addActions(ops, contact, phone);
			}
		}
	}

	/**
	 * Queues the phone row and its actions. A blocked phone gets no label from addPhone: its label
	 * is written once the row has an id.
	 */
	private void addPhone(ContactOperations ops, Contact contact, Phone phone, BatchOperation batch, List<PendingLabel> pendingLabels) {
		if (phone.isBlocked() || phone.isContactBlockedYou()) {
			pendingLabels.add(new PendingLabel(batch.size(), phone, contact));
		}
		ops.addPhone(phone.getLogin(), phone.getUser(), phone.getType(), phone.getTypeName(), phone.isBlocked());
		addActions(ops, contact, phone);
	}

	private void addActions(ContactOperations ops, Contact contact, Phone phone) {
		if (phone.isBuddy()) {
			ops.addFreeActions(phone.getUser(), contact.getName(), phone.getLogin(), phone.getType(), phone.getTypeName());
		} else {
			ops.addPayActions(phone);
		}
	}

	/**
	 * Queues the label of a phone row whose block state differs from the old one.
	 */
	private void writeBlockLabel(ContactOperations ops, Phone phone, boolean wasBlocked, boolean wasBlockedYou, Contact contact) {
		if (phone.isBlocked() != wasBlocked) {
			ops.updateBlockPhone(phone, phone.isBlocked(), contact);
		} else if (phone.isContactBlockedYou() != wasBlockedYou) {
			ops.updateContactBlockYourPhone(phone, phone.isContactBlockedYou(), contact);
		}
	}

	private static Phone withId(Phone phone, long id) {
		return new Phone(id, phone.getUser(), phone.getType(), phone.getTypeName(), phone.getLogin(), phone.isBlocked(), phone.isContactBlockedYou());
	}

	/**
	 * A new phone row (its index in the batch) whose block label waits for the row id.
	 */
	private static class PendingLabel {
		final int index;
		final Phone phone;
		final Contact contact;

		PendingLabel(int index, Phone phone, Contact contact) {
			this.index = index;
			this.phone = phone;
			this.contact = contact;
		}
	}

	/**
	 * GET contacts: {"contacts":[{"id","name","phones":[{"number","type","typeName","login",
	 * "blocked","blockedYou"}]}]}, login empty when the phone's owner does not use the app. The
	 * contacts are the response's obj.
	 */
	private static class ContactsDownloadHttpAction extends AuthorizedHttpAction {

		@Override
		public String getUrl() {
			return VParameters.VIPPIE_WEB_SERVER + "contacts";
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		@Override
		public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
			try {
				List<Contact> contacts = new ArrayList<Contact>();
				JSONArray list = new JSONObject(body).getJSONArray("contacts");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					Contact contact = new Contact(item.getString("id"), item.getString("name"));
					JSONArray phones = item.getJSONArray("phones");
					for (int j = 0; j < phones.length(); j++) {
						JSONObject phone = phones.getJSONObject(j);
						contact.getPhones().add(new Phone(-1, phone.getString("number"), phone.getInt("type"), phone.optString("typeName"),
								phone.optString("login"), phone.optBoolean("blocked"), phone.optBoolean("blockedYou")));
					}
					contacts.add(contact);
				}
				return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { body }, contacts);
			} catch (JSONException e) {
				Log.e(TAG, "Cannot read the contact list", e);
				return new HttpActionResponse(HttpActionResponse.Status.ERROR, null);
			}
		}
	}
}

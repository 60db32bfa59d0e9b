/*
 * Builds ContentProviderOperation entries for the Android contacts provider and appends them, one
 * row at a time, to a shared BatchOperation. An instance works in one of two modes. For a new
 * contact, the constructor queues the raw-contact insert first, and every later data insert points
 * back at the batch index of that insert. For an existing contact, each row carries the known raw
 * contact id directly. Each builder method clears the one reusable ContentValues, fills it and
 * queues an operation, then returns this for chaining. Every URI gets the sync-adapter query flag.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.R;
import unique.packagename.contacts.sync.BatchOperation;

public class ContactOperations
{
    /**
     * Column names that match the custom action rows queued below: data3 holds the number, data4
     * the text or number, data5 the name, data6 the phone type and data7 the type name.
     */
    public static final String[] BUDDY_CONTACT_PROJECTION = { "contact_id", "data3", "data4", "data5", "data6", "data7" };
    /**
     * Scratch values shared by every builder method. Each method clears it before filling it, so
     * no columns carry over from one queued row to the next.
     */
    private ContentValues mValues;
    private BatchOperation mBatchOperation;
    private final String mAppName;
    /**
     * Batch index of this contact's raw-contact insert. It is meaningful only for new contacts,
     * where data rows take their raw_contact_id from the id that insert produces.
     */
    private int mBackReference;
    private boolean mIsNewContact;
    /**
     * Used instead of the back-reference when mIsNewContact is false.
     */
    private long mRawContactId;

    public static ContactOperations createNewContact(Account account, String id, String contactsId, boolean aggregation, BatchOperation batchOperation)
    {
        return new ContactOperations(account, id, contactsId, aggregation, batchOperation);
    }

    public static ContactOperations updateExistingContact(Context ctx, long rawContactId, BatchOperation batchOperation)
    {
        return new ContactOperations(ctx, rawContactId, batchOperation);
    }

    public ContactOperations(Account account, String id, String contactId, boolean aggregation, BatchOperation batchOperation)
    {
        this(batchOperation);
        // Read before the insert is added, so it equals that insert's index. For example, if the
        // batch already holds 4 operations, the raw contact lands at index 4 and later rows
        // back-reference 4. The batch therefore must not be reordered or split before it is
        // applied.
        this.mBackReference = this.mBatchOperation.size();
        this.mIsNewContact = true;
        this.mValues.put("account_type", account.type);
        this.mValues.put("account_name", account.name);
        if (!aggregation) {
            // The provider will not merge this raw contact into other contacts on its own.
            this.mValues.put("aggregation_mode", ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        }
        // A non-null id is written both as a sync column and as sourceid; a null id leaves both
        // unset.
        if (id != null) {
            this.mValues.put("sync1", id);
            this.mValues.put("sourceid", id);
        }
        if (contactId != null) {
            this.mValues.put("sync2", contactId);
        }
        // The raw-contact insert carries the sync-adapter flag like every other operation built
        // here.
        ContentProviderOperation.Builder builder = newInsertCpo(ContactsContract.RawContacts.CONTENT_URI).withValues(this.mValues);
        this.mBatchOperation.add(builder.build());
    }

    public ContactOperations(BatchOperation batchOperation)
    {
        mValues = new ContentValues();
        mBatchOperation = batchOperation;
        mAppName = "RinGo";
    }

    public ContactOperations(Context ctx, long rawContactId, BatchOperation batchOperation) {
        this(batchOperation);
        this.mIsNewContact = false;
        this.mRawContactId = rawContactId;
    }

    public static ContentProviderOperation.Builder newInsertCpo(Uri uri)
    {
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri));
    }

    /**
     * The text goes into data1, which for the name mimetype is the display name. An empty or null
     * name queues nothing.
     */
    public ContactOperations addName(String name)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(name)) {
            mValues.put("data1", name);
            mValues.put("mimetype", "vnd.android.cursor.item/name");
            addInsertOp();
        }
        return this;
    }

    /**
     * Given name goes to data2 and family name to data3. Only when both are empty does displayName
     * fill data3; for example, ("", "", "Bob") queues a name row with data3 = "Bob".
     */
    public ContactOperations addName(String firstName, String lastName, String displayName)
    {
        mValues.clear();
        if (!TextUtils.isEmpty(firstName)) {
            mValues.put("data2", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            mValues.put("data3", lastName);
        }
        // Putting displayName here raises the size to 1 even when displayName is null, so in that
        // case a row is still queued.
        if (mValues.size() == 0) {
            mValues.put("data3", displayName);
        }
        if (mValues.size() > 0) {
            mValues.put("mimetype", "vnd.android.cursor.item/name");
            addInsertOp();
        }
        return this;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an unchanged or still-null name queues no
     * update.
     */
    public ContactOperations updateName(Uri uri, String oldValue, String newValue)
    {
        mValues.clear();
        if (!TextUtils.equals(oldValue, newValue)) {
            mValues.put("data1", newValue);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateName(Uri uri, String oldFirstName, String firstName, String oldLastName, String lastName, String displayName)
    {
        mValues.clear();
        // With both new parts empty, the display name takes the family-name column and the given
        // name is set to "". This happens only if the old last name differs from displayName;
        // otherwise each part is written only when it changed.
        if ((TextUtils.isEmpty(firstName)) && (TextUtils.isEmpty(lastName))) {
            if (!TextUtils.equals(oldLastName, displayName)) {
                mValues.put("data3", displayName);
                mValues.put("data2", "");
            }
        } else {
            if (!TextUtils.equals(oldFirstName, firstName)) {
                mValues.put("data2", firstName);
            }
            if (!TextUtils.equals(oldLastName, lastName)) {
                mValues.put("data3", lastName);
            }
        }
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * The email row is queued even when email is null or empty.
     */
    public ContactOperations addEmail(String email)
    {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/email_v2");
        mValues.put("data1", email);
        addInsertOp();
        return this;
    }

    public ContactOperations updateEmail(Uri uri, String oldEmail, String newEmail)
    {
        mValues.clear();
        if (!TextUtils.equals(oldEmail, newEmail)) {
            mValues.put("data1", newEmail);
            addUpdateOp(uri);
        }
        return this;
    }

    /**
     * Uses a custom type and protocol, so data3 and data6 supply the label and protocol name shown
     * for the IM row.
     */
    public ContactOperations addIm(String login, String dataSync2)
    {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/im");
        mValues.put("data2", ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
        mValues.put("data3", mAppName);
        mValues.put("data5", ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
        mValues.put("data6", mAppName);
        // The login is the IM address in data1 and is also copied into data_sync1; data_sync2
        // takes the caller's value unchanged.
        mValues.put("data1", login);
        mValues.put("data_sync1", login);
        mValues.put("data_sync2", dataSync2);
        addInsertOp();
        return this;
    }
    
    /**
     * Queues four inserts in order: phone, video and message rows with custom mimetypes that share
     * all columns except the mimetype and the data2 label, then an IM row from addIm with number
     * as the login and text as data_sync2.
     */
    public ContactOperations addFreeActions(String number, String name, String text, int phoneType, String phoneTypeName) {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/vnd.ringo.rcs.com.phone");
        mValues.put("data1", text);
        // The label is a string resource formatted with the name. It needs the Context held by the
        // BatchOperation, which must therefore not be null.
        mValues.put("data2", mBatchOperation.getContext().getString(R.string.contact_badge_free_call, name));

        mValues.put("data3", number);
        mValues.put("data4", text);
        mValues.put("data5", name);
        mValues.put("data6", phoneType);
        mValues.put("data7", phoneTypeName);
        mValues.put("data_sync1", number);
        mValues.put("data_sync2", text);
        addInsertOp();

        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/vnd.ringo.rcs.com.video");
        mValues.put("data1", text);
        mValues.put("data2", mBatchOperation.getContext().getString(R.string.contact_badge_free_video, name));

        mValues.put("data3", number);
        mValues.put("data4", text);
        mValues.put("data5", name);
        mValues.put("data6", phoneType);
        mValues.put("data7", phoneTypeName);
        mValues.put("data_sync1", number);
        mValues.put("data_sync2", text);
        addInsertOp();

        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/vnd.ringo.rcs.com.message");
        mValues.put("data1", text);
        mValues.put("data2", mBatchOperation.getContext().getString(R.string.contact_badge_free_message, name));

        mValues.put("data3", number);
        mValues.put("data4", text);
        mValues.put("data5", name);
        mValues.put("data6", phoneType);
        mValues.put("data7", phoneTypeName);
        mValues.put("data_sync1", number);
        mValues.put("data_sync2", text);
        addInsertOp();

        addIm(number, text);
        return this;
    }

    public ContactOperations addPayActions(Phone phone)
    {
        // The phone's user value is passed as both the name and the number.
        return addPayActions(phone.getUser(), phone.getUser(), phone.getType(), phone.getTypeName());
    }

    /**
     * Queues two custom rows, call-out then message-out. The number fills data1, data3, data4 and
     * both sync columns, while the name feeds the label and data5.
     */
    public ContactOperations addPayActions(String name, String number, int phoneType, String phoneTypeName) {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/vnd.ringo.rcs.com.phone.out");
        mValues.put("data1", number);
        mValues.put("data2", mBatchOperation.getContext().getString(R.string.contact_badge_call_out, name));

        mValues.put("data3", number);
        mValues.put("data4", number);
        mValues.put("data5", name);
        mValues.put("data6", phoneType);
        mValues.put("data7", phoneTypeName);
        mValues.put("data_sync1", number);
        mValues.put("data_sync2", number);
        addInsertOp();

        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/vnd.ringo.rcs.com.message.out");
        mValues.put("data1", number);
        mValues.put("data2", mBatchOperation.getContext().getString(R.string.contact_badge_message_out, name));

        mValues.put("data3", number);
        mValues.put("data4", number);
        mValues.put("data5", name);
        mValues.put("data6", phoneType);
        mValues.put("data7", phoneTypeName);
        mValues.put("data_sync1", number);
        mValues.put("data_sync2", number);
        addInsertOp();
        return this;
    }

    public ContactOperations addAgregationRule(long rawContactId)
    {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/aggregation_exception");

        // Pairs raw_contact_id1 with this contact's raw id, which is filled into raw_contact_id2.
        mValues.put("type", ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
        mValues.put("raw_contact_id1", rawContactId);

        // For a new contact, raw_contact_id2 comes from the back-reference to the raw-contact
        // insert. For an existing one, it comes from mRawContactId. The result is an update on the
        // aggregation exceptions table.
        addUpdateOpWithRawContact(ContactsContract.AggregationExceptions.CONTENT_URI, "raw_contact_id2");
        return this;
    }

    /**
     * Queries every Data row of the given aggregate contact and queues one keep-together rule per
     * returned row, so several rows of one raw contact yield several rules for the same id.
     */
    public void addMergeRules(long contactId)
    {
        String[] projection = { "raw_contact_id" };
        String selection = "contact_id=?";
        String[] selectionArgs = { String.valueOf(contactId) };
        // The query runs at once on the provider, not inside the batch, so it sees the state
        // before this batch is applied.
        Cursor cursor = mBatchOperation.getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

        while (cursor.moveToNext()) {
            int rawContactBuddy = cursor.getInt(cursor.getColumnIndex("raw_contact_id"));

            addAgregationRule(rawContactBuddy);
        }

        cursor.close();
    }

    public ContactOperations addCountry(String city, String country)
    {
        this.mValues.clear();
        this.mValues.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
        this.mValues.put("data7", city);
        this.mValues.put("data10", country);
        addInsertOp();
        return this;
    }

    /**
     * The image bytes go into data15, and the row is flagged primary and super-primary so it
     * becomes the contact's default photo.
     */
    public ContactOperations addPhoto(byte[] data, String dataSync1, long dataSync2)
    {
        this.mValues.clear();
        this.mValues.put("mimetype", "vnd.android.cursor.item/photo");
        this.mValues.put("data15", data);
        this.mValues.put("is_primary", 1);
        this.mValues.put("is_super_primary", 1);
        this.mValues.put("data_sync1", dataSync1);
        this.mValues.put("data_sync2", dataSync2);
        addInsertOp();
        return this;
    }

    public ContactOperations updatePhoto(Uri uri, byte[] data, String dataSync1, long dataSync2, long id, long dataType)
    {
        this.mValues.clear();

        this.mValues.put("mimetype", "vnd.android.cursor.item/photo");
        this.mValues.put("data15", data);
        this.mValues.put("is_primary", 1);
        this.mValues.put("is_super_primary", 1);
        this.mValues.put("data_sync1", dataSync1);
        this.mValues.put("data_sync2", dataSync2);
        addUpdateOp(uri);
        // After the row update is queued, the URI, id and dataType are passed to the
        // BatchOperation's image-loader hook.
        addUpdateImageLoaderOp(uri.toString(), id, dataType);
        return this;
    }

    /**
     * City maps to data7 and country to data10. Only the parts that changed are written, and with
     * no change nothing is queued.
     */
    public ContactOperations updatePostal(Uri uri, String oldCity, String oldCountry, String city, String country)
    {
        this.mValues.clear();
        if (!TextUtils.equals(oldCity, city)) {
            this.mValues.put("data7", city);
        }
        if (!TextUtils.equals(oldCountry, country)) {
            this.mValues.put("data10", country);
        }
        if (this.mValues.size() > 0) {
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations addPhone(String phoneId, String phone, int phoneType, String phoneTypeName,  boolean blackListed)
    {
        mValues.clear();
        mValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
        mValues.put("data1", phone);
        mValues.put("data2", phoneType);

        // A blacklisted phone gets neither the label in data3 nor data_sync1. Otherwise data3 is
        // the app name alone or "appname:typeName"; for example, the type name "Mobile" gives the
        // app name followed by ":Mobile".
        if (!blackListed) {
            if (TextUtils.isEmpty(phoneTypeName)) {
                mValues.put("data3", mAppName);
                mValues.put("data_sync1", phoneTypeName);
            } else {
                mValues.put("data3", mAppName + ":" + phoneTypeName);
                mValues.put("data_sync1", phoneTypeName);
            }
        }
        // The caller's phone id and the raw number are always kept in data_sync2 and data_sync3.
        mValues.put("data_sync2", phoneId);
        mValues.put("data_sync3", phone);
        addInsertOp();
        return this;
    }

    public ContactOperations addGroupMember(int groupId)
    {
        this.mValues.clear();
        this.mValues.put("mimetype", "vnd.android.cursor.item/group_membership");

        // The group is given by its source id as a string, not by a row id, so the provider must
        // find a group with that sourceid.
        this.mValues.put("group_sourceid", Integer.toString(groupId));
        addInsertOp();
        return this;
    }

    /**
     * Inserts a Data row for whatever mValues holds. An existing contact gets its raw_contact_id
     * set explicitly; a new one has raw_contact_id filled at apply time from the result at
     * mBackReference.
     */
    private void addInsertOp()
    {
        if (!this.mIsNewContact) {
            this.mValues.put("raw_contact_id", this.mRawContactId);
        }
        ContentProviderOperation.Builder cp = newInsertCpo(ContactsContract.Data.CONTENT_URI);
        cp.withValues(this.mValues);

        if (this.mIsNewContact) {
            cp.withValueBackReference("raw_contact_id", this.mBackReference);
        }
        this.mBatchOperation.add(cp.build());
    }

    private void addUpdateOpWithRawContact(Uri uri, String column)
    {
        if (!mIsNewContact) {
            mValues.put(column, mRawContactId);
        }
        ContentProviderOperation.Builder cp = newUpdateCpo(uri);
        cp.withValues(mValues);

        if (mIsNewContact) {
            cp.withValueBackReference(column, mBackReference);
        }
        mBatchOperation.add(cp.build());
    }

    /**
     * Updates exactly the row or rows the URI selects. No raw contact id is added, so the caller's
     * URI must already identify the target.
     */
    private void addUpdateOp(Uri uri)
    {
        ContentProviderOperation.Builder cp = newUpdateCpo(uri).withValues(mValues);
        mBatchOperation.add(cp.build());
    }

    private void addUpdateImageLoaderOp(String uri, long id, long dataType)
    {
        mBatchOperation.addUpdateImageLoaderOp(uri, id, dataType);
    }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri));
    }

    /**
     * Deletes whatever the URI selects, with the sync-adapter flag added.
     */
    public void addDeleteOp(Uri uri)
    {
        ContentProviderOperation.Builder cp = newDeleteCpo(uri);
        this.mBatchOperation.add(cp.build());
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri));
    }

    /**
     * Adds caller_is_syncadapter=true so the provider treats the change as coming from a sync
     * adapter. Every insert, update and delete built here goes through this.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    // Suffix of data3: ":A" blocked by us, ":B" blocked by the contact, ":C" both.
    public ContactOperations updateBlockPhone(Phone phone, boolean blacklisted, Contact contact)
    {
        mValues.clear();

        // The contact's first buddy phone decides whether the other side blocked us (B), and the
        // blacklisted argument decides our own block (A); both together give C. For example,
        // blocked-you with blacklisted false yields a data3 ending in ":B".
        if (contact.getFirstBuddyPhone().isContactBlockedYou())
        {
            if (blacklisted) {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":C");
            } else {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":B");
            }
        }
        else
        {
            if (blacklisted) {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":A");
            } else {
                mValues.put("data3", "RinGo:" + phone.getLogin());
            }
        }
        long id = phone.getId();

        // A negative phone id means there is no provider row to address, so the error is logged
        // and no update is queued.
        if (id >= 0L) {
            addUpdateOp(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build());
        }
        else
            Log.e("ContactOperations", "Cannot found uri to update block phone for number:" + phone);
        return this;
    }

    /**
     * Mirror of updateBlockPhone. Here the buddy phone's own blocked flag supplies the A part and
     * the blockedYou argument supplies the B part, with the same C when both apply.
     */
    public ContactOperations updateContactBlockYourPhone(Phone phone, boolean blockedYou, Contact contact)
    {
        mValues.clear();

        if (contact.getFirstBuddyPhone().isBlocked())
        {
            if (blockedYou) {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":C");
            } else {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":A");
            }
        }
        else
        {
            if (blockedYou) {
                mValues.put("data3", "RinGo:" + phone.getLogin() + ":B");
            } else {
                mValues.put("data3", "RinGo:" + phone.getLogin());
            }
        }
        long id = phone.getId();
        if (id >= 0L) {
            addUpdateOp(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build());
        }
        else
            Log.e("ContactOperations", "Cannot found uri to update block phone for number:" + phone);
        return this;
    }

    /**
     * Writes the URL to data10 and the time to data11 with no change check, so an update is always
     * queued.
     */
    public ContactOperations updateVideo(Uri uri, long time, String url)
    {
        mValues.clear();
        mValues.put("data10", url);
        mValues.put("data11", time);
        addUpdateOp(uri);
        return this;
    }
}

package unique.packagename.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects contacts-provider operations and applies them in one batch. Image-loader updates queued
 * for changed photos run after the batch, dropping the loader's cached copies so the new photo is
 * loaded again.
 */
public class BatchOperation {

	private static final String TAG = "BatchOperation";

	private final Context mContext;
	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
	private final List<String> mImageLoaderUris = new ArrayList<String>();

	public BatchOperation(Context context, ContentResolver resolver) {
		mContext = context;
		mResolver = resolver;
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * The photo row at uri (row id, data kind) changed: the loader's copies of that uri are dropped
	 * once the batch is applied.
	 */
	public void addUpdateImageLoaderOp(String uri, long id, long dataType) {
		mImageLoaderUris.add(uri);
	}

	/**
	 * Applies the queued operations, then the image-loader updates, and empties the batch. Returns
	 * null when the provider refused the batch.
	 */
	public ContentProviderResult[] execute() {
		ContentProviderResult[] results = null;
		if (!mOperations.isEmpty()) {
			try {
				results = mResolver.applyBatch(ContactsContract.AUTHORITY, new ArrayList<ContentProviderOperation>(mOperations));
			} catch (RemoteException | OperationApplicationException e) {
				Log.e(TAG, "Cannot apply contacts batch", e);
			}
		}
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			for (String uri : mImageLoaderUris) {
				MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
				DiskCacheUtils.removeFromCache(uri, loader.getDiskCache());
			}
		}
		mOperations.clear();
		mImageLoaderUris.clear();
		return results;
	}
}

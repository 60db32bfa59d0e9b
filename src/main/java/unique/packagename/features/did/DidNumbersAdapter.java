/*
 * Backs the list of the user's numbers. getView inflates a did_number_row, or reuses a recycled
 * one, and fills it with the number. It shows the row's delete control only while edit mode is on.
 * setEditMode changes the flag and calls notifyDataSetChanged, so rows already on screen are bound
 * again. A press on a delete control passes that row's DidNumber to the IDidAdapterCallback, which
 * decides what happens to it.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

/**
 * A row per owned number. In edit mode each row shows a delete control that hands its number to
 * the callback.
 */
public class DidNumbersAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * The list is kept as passed in, not copied, so changes made to it appear only after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<DidNumber> mNumbers;
	private final IDidAdapterCallback mCallback;
	private boolean mEditMode;

	public DidNumbersAdapter(Context context, ArrayList<DidNumber> numbers, IDidAdapterCallback callback) {
		mContext = context;
		mNumbers = numbers;
		mCallback = callback;
	}

	@Override
	public int getCount() {
		return mNumbers.size();
	}

	@Override
	public DidNumber getItem(int position) {
		return mNumbers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an item's id changes when items before it are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.did_number_row, parent, false);
		final DidNumber number = getItem(position);
		((TextView) row.findViewById(R.id.did_number)).setText(number.number);
		View delete = row.findViewById(R.id.did_delete);
		delete.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind: a recycled row would otherwise hand over the number
		// it showed before.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onNumberToDelete(number);
			}
		});
		return row;
	}

	/**
	 * Shows or hides the delete controls.
	 */
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		notifyDataSetChanged();
	}

	public boolean isInEditMode() {
		return mEditMode;
	}
}

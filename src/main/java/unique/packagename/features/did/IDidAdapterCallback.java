package unique.packagename.features.did;

/**
 * Told by DidNumbersAdapter when the user presses a number's delete control.
 */
public interface IDidAdapterCallback {

	void onNumberToDelete(DidNumber didNumber);
}

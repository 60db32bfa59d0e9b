package unique.packagename.features.did;

/**
 * A DID number the user owns.
 */
public class DidNumber {

	public final String number;

	public DidNumber(String number) {
		this.number = number;
	}
}

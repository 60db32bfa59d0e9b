package unique.packagename.features.did;

/**
 * An area of a country where numbers can be bought; the server knows it by id.
 */
public class AreaOffer {

	public final String id;
	public final String areaName;

	public AreaOffer(String id, String areaName) {
		this.id = id;
		this.areaName = areaName;
	}

	/**
	 * The text of the area's row in AreaAdapter.
	 */
	@Override
	public String toString() {
		return areaName;
	}
}

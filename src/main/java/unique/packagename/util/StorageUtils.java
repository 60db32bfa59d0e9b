package unique.packagename.util;

import java.io.File;

import unique.packagename.VippieApplication;

/**
 * Folders in the app's own part of the external storage.
 */
public class StorageUtils {

	/**
	 * The folder, created if missing.
	 */
	public static File getFolder(String folder) {
		File directory = new File(VippieApplication.getContext().getExternalFilesDir(null), folder);
		directory.mkdirs();
		return directory;
	}
}

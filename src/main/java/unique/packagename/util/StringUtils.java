package unique.packagename.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {

	private static final String LEGAL_URL_CHARACTERS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

	/**
	 * Percent-encodes, as UTF-8, every character that may not stand in a URL, such as a space.
	 */
	public static String urlEscapingIllegalCharacters(String url) {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (LEGAL_URL_CHARACTERS.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				try {
					for (byte b : String.valueOf(c).getBytes("UTF-8")) {
						sb.append(String.format("%%%02X", b & 0xff));
					}
				} catch (UnsupportedEncodingException e) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}

/*
 * Builds an MD5 signature for request parameters. getMD5 joins each name=value pair in list order
 * with no separator, appends the key string after convert transforms it, and hashes the whole with
 * MD5.getMD5. A lazily created, unsynchronized singleton holds that key.
 */
package eu.zenlavio.androidlib;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class XmlLinkCreator {

	public static final String MAIN_SERVER = "http://www.ipad.portal.example";
	public static final String OFFICIAL_SERVER = "http://www.portal.example";
	public static final String PAY_SERVER = "http://pay.portal.example";
	
	private String GD_SECRECT_KEY;
	private static XmlLinkCreator sInstance;
	private final int[] mOffsets = new int[] { 14, -4, 4, 0, 7, -19, -7, 1, 3, 0, -2, 1, -1, 0 };

	private XmlLinkCreator() {

	}

	private String convert(String string) {
		int length = string.length();
		StringBuilder newString = new StringBuilder();
		int i = 0;
		while (i < length) {
			// Shifts each character by the offset at the same index; input longer than mOffsets
			// would throw ArrayIndexOutOfBoundsException.
			int newChar = string.charAt(i) + mOffsets[i];
			newString.append((char) newChar);
			i++;
		}
		return newString.toString();
	}

	public static XmlLinkCreator getInstance() {
		if (sInstance == null) {
			sInstance = new XmlLinkCreator();
			sInstance.GD_SECRECT_KEY ="kz%qw6X,'az()X";
		}

		return sInstance;
	}

	public static String getMD5(ArrayList<NameValuePair> nameValuePairs) {
		StringBuffer md5Params = new StringBuffer();
		for (NameValuePair pair : nameValuePairs) {
			md5Params.append(pair.getName() + "=" + pair.getValue());

		}

		md5Params.append(getInstance().convert(getInstance().GD_SECRECT_KEY));

		return MD5.getMD5(md5Params.toString());
	}

}

// Stand-in for the sauronsoftware Base64 library: encoding handed on to android.util.Base64, output wrapped into
// 76-character lines ending in "\n" (ApkUtil strips the "\n" before hashing).
package it.sauronsoftware.base64;

public class Base64 {

	public static byte[] encode(byte[] bytes) {
		return android.util.Base64.encode(bytes, android.util.Base64.DEFAULT);
	}
}

/*
 * Holds one public static byte array that any code may read or replace.
 */
package app.data;

public class RawBytes {
	public static byte[] data = new byte[]{};
}

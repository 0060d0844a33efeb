/*
 * Checks that SnmpGetRequest.encodeInt uses the fewest two's-complement bytes, adding a zero byte
 * when the top bit would otherwise read as negative.
 */
package app.diag;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SnmpGetRequestTest {
	@Test(timeout = 5000)
	public void encodesNegativeIntegersInTwosComplement() {
		assertArrayEquals(new byte[]{(byte) 0xFF}, SnmpGetRequest.encodeInt(-1));
		assertArrayEquals(new byte[]{(byte) 0xFF, 0x7F}, SnmpGetRequest.encodeInt(-129));
		assertArrayEquals(new byte[]{0, (byte) 0x80}, SnmpGetRequest.encodeInt(128));
	}
}

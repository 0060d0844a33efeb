/*
 * Checks how BaseTransport.filterEscapes separates framed messages from plain bytes when escapes
 * are on. A frame is 0x7F, 'B', 'C', a two-byte length, then that many payload bytes ending in CR;
 * the payload without the CR goes to messages, and plain bytes stay in the data array. The second
 * part shows that state carries between calls, so a header split across two reads is still found.
 */
package jpos.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BaseTransportTest {
	/**
	 * Its I/O does nothing because only the filter is under test, and escapeEnabled makes
	 * filterEscapes look for frames.
	 */
	static BaseTransport transport() throws JposException {
		BaseTransport transport = new BaseTransport() {
			public void disconnect() {}
			public int readRaw(byte[] data, int size) { return 0; }
			public int writeRaw(byte[] data, int size) { return 0; }
			public void flush() {}
		};
		transport.escapeEnabled = true;
		return transport;
	}

	@Test
	public void splitsFramesOfTwoByteLengthFromPlainBytesAcrossReads() throws Exception {
		BaseTransport transport = transport();
		// a 256-byte payload: 255 characters and the CR
		byte[] data = new byte[261];
		// The length bytes 1, 0 are read high byte first: 1 × 256 + 0 = 256, which is 255 'A'
		// bytes plus the CR at index 260.
		System.arraycopy(new byte[]{0x7F, 'B', 'C', 1, 0}, 0, data, 0, 5);
		java.util.Arrays.fill(data, 5, 260, (byte) 'A');
		data[260] = 13;
		// The return value counts the plain bytes left, and here there are none.
		assertEquals(0, transport.filterEscapes(data, data.length));
		assertEquals(255, ((byte[]) transport.messages.get(0)).length);

		// a read that ends inside a frame header keeps it for the next read
		byte[] first = {1, 2, 0x7F, 'B'};
		// Bytes 1 and 2 are plain, giving 2, and 0x7F, 'B' wait for the rest of the header.
		assertEquals(2, transport.filterEscapes(first, first.length));
		byte[] second = {'C', 0, 2, 'x', 13, 3};
		// 'C' ends the header and the length 0, 2 gives 2 payload bytes, 'x' and CR; the trailing
		// 3 is plain, counted as 1 and moved to index 0.
		assertEquals(1, transport.filterEscapes(second, second.length));
		assertArrayEquals(new byte[]{'x'}, (byte[]) transport.messages.get(1));
		assertEquals(3, second[0]);
	}
}

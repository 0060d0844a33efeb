package app.diag;

import android.util.Log;

/**
 * SNMP 조회 요청을 별도 스레드에서 수행하는 클라이언트
 */
public final class SnmpClient {

	public static int nextId = 1;
	public static final Object lock = new Object();

	public int id;

	public SnmpClient() {
		synchronized (lock) {
			// The ids are unique across instances because the counter is read and incremented
			// under the shared lock.
			id = nextId++;
		}
	}

	public final int snmpGet(int type, String host, String ro, int timeout) {
		int value = -1;

		String oid = null;
		switch (type) {
		case 1:
			oid = "1.3.6.1.4.1.33241.2.1.2.1.2.1";
			break;
		case 2:
			oid = "1.3.6.1.4.1.33241.2.1.2.1.2.2";
			break;
		case 3:
			oid = "1.3.6.1.4.1.33241.2.2.1.0";
			break;
		}

		if (oid != null) {
			// Requests on one client run one at a time. The caller waits up to timeout + 1000 ms,
			// and then reads whatever result exists, which may still be null.
			synchronized (this) {
				byte[] message = null;
				SnmpGetRequest req = new SnmpGetRequest(this, host, ro, oid, timeout, (byte) 0);
				Thread thread = new Thread(req);
				try {
					thread.start();
					thread.join(timeout + 1000);
				} catch (InterruptedException e) {
					Log.e("SNMP", e.getMessage());
				}
				message = req.result;

				if (message != null) {
					// Only a 3-byte result whose middle byte is 1 is accepted. The third byte is
					// returned as a signed value from -128 to 127. Anything else, including an
					// unknown type, returns -1.
					if ((message.length == 3) && (1 == message[1])) {
						value = message[2];
					}
				}
			}
		}

		return value;
	}

	/**
	 * src의 데이터 중에서 offset 지점부터 len 길이만큼의 데이터가 prefix의 데이터와 일치하는지를 체크함
	 * @param src
	 * @param offset
	 * @param prefix
	 * @param len
	 * @return src의 데이터 중에서 offset 지점부터 len 길이만큼의 데이터가 prefix의 데이터와 일치 여부
	 */
	public static boolean matchPrefix(byte[] src, int offset, byte[] prefix, int len) {
		if (offset > src.length || prefix.length < 0)
			throw new IllegalArgumentException();

		int idx1 = offset;
		int idx2 = 0;

		// The comparison stops after len bytes or at the end of either array, whichever comes
		// first.
		while (idx1 < src.length && idx2 < prefix.length && len > 0) {
			if (src[idx1] != prefix[idx2])
				return false;
			idx1++;
			idx2++;
			len--;
		}

		return true;
	}
}

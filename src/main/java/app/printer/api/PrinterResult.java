package app.printer.api;

/**
 * Result of each printer call; codes group by range: 1000s connection, 1100s general, 1200s paper
 * and data, 9000s device support.
 */
public enum PrinterResult {
	/** Succeeded. */
	SUCCESS(0),

	/** Already connected to a printer. */
	ERR_CONNECTED(1001),

	/** Cannot disconnect from a printer. */
	ERR_DISCONNECT(1002),

	/** Not connected to a printer. */
	ERR_NOTCONNECT(1003),

	/** Cannot connect to a printer with the specified ID. */
	ERR_CONNECT_NOTFOUND(1004),

	/** Cannot communicate with the printer specified by specified ID. */
	ERR_CONNECT_OFFLINE(1005),

	/** No context is available. */
	ERR_NOCONTEXT(1006),

	/** Bluetooth is disabled. */
	ERR_BT_DISABLE(1007),

	/** Cannot detect the host Bluetooth device. */
	ERR_BT_NODEVICE(1008),






	/** Invalid argument */
	ERR_ILLEGAL(1101),

	/** Cannot communicate with the printer */
	ERR_OFFLINE(1102),

	/** Does not exist */
	ERR_NOEXIST(1103),

	/** Failure */
	ERR_FAILURE(1104),

	/** Timeout */
	ERR_TIMEOUT(1105),



	/**
	 * Shares the 1100 range of general errors.
	 */
	ERR_NO_LIST(1106),






	/** Cannot print because cover is open. */
	ERR_PTR_COVER_OPEN(1201),

	/** Cannot print because the receipt roll is not present. */
	ERR_PTR_REC_EMPTY(1202),

	/** Bad format. */
	ERR_PTR_BADFORMAT(1203),

	/** Too big. */
	ERR_PTR_TOOBIG(1204),


	/**
	 * This function is not supported by the specified printer.
	 */
	ERR_PTR_NOTSUPPORT(9001),

	/**
	 * Printer communication error.
	 */
	ERR_PTR_COMMUNICATION(9002),

	/**
	 * Wi-Fi is disabled.
	 */
	ERR_WIFI_DISABLE(9003),

	/**
	 * USB is disabled.
	 */
	ERR_USB_DISABLE(9004),




	/** Unknown error. */
	ERR_UNKNOWN(9999),
	/**
	 * The semicolon ends the constants before the fields and methods.
	 */
	;

	/**
	 * Convert a numeric error code to a PrinterResult enumerator.
	 * @param code The code number value.
	 * @return Error code.
	 */
	public static PrinterResult fromCode(int code) {
		// Linear scan over all constants; codes are unique, so the first match is the only one.
		for (PrinterResult error : PrinterResult.values()) {
			if (error.code == code) {
				return error;
			}
		}
		// Any code not listed, such as -1, maps to ERR_UNKNOWN rather than null.
		return PrinterResult.ERR_UNKNOWN;
	}

	/** The predefined numeric code value.  */
	public final int code;
	private PrinterResult(int code) {
		this.code = code;
	}
}

package app.printer.api;

/**
 * UNSELECTED is the value a new Printer starts with.
 */
public enum ConnectionType {
	/** Not selected */
	UNSELECTED,

	/** Wi-Fi */
	WIFI,

	/** Bluetooth */
	BLUETOOTH,

	/** Bluetooth (secure) */
	BLUETOOTH_SECURE,

	/** Bluetooth (insecure) */
	BLUETOOTH_INSECURE,

	/** USB */
	USB,
}

/*
 * Holds the fields of one SLP reply as public strings, each starting as an empty string rather
 * than null, so any field the reply did not fill reads as "".
 */
package app.discovery;

/**
 * One SLP reply (port 427).
 */
public class DeviceInfo {
    /** The sender. */
    public String ipAddress = "";
    public String product = "";
    public String name = "";
    public String mode = "";
    public String version = "";
    public String netType = "";
    public String model = "";
    public String macAddress = "";
    public String interfaceAddress = "";
    public String serialNumber = "";
    public String type = "";
    public String miscellaneous = "";
    public String firmwareVersion = "";
    public String MacFormat = "";
    public String discoveryType = "";
}

/*
 * Holds one reply to the port 22093 probe as public strings, each starting empty rather than null,
 * so unfilled fields read as "".
 */
package app.discovery;

/**
 * One reply to the port 22093 probe.
 */
public class DeviceInfo2 {
    /** The sender. */
    public String address = "";
    public String device = "";
    public String version = "";
    public String macAddress = "";
    public String ipAddress = "";
    public String hostName = "";
    public String serialNumber = "";
    public String localAddress = "";
    public String miscellaneous = "";
    public String MacFormat = "";
    public String discoveryType = "";
}

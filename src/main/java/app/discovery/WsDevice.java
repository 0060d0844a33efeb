/*
 * Holds one reply to the port 7303 probe: the string fields start empty rather than null, while
 * the counters, version parts, vendor and product ids and attribute are ints that default to 0.
 */
package app.discovery;

/**
 * One reply to the port 7303 probe.
 */
public class WsDevice {
    /** The sender. */
    public String ip = "";
    public String model = "";
    public String mac = "";
    public String name = "";
    public String description = "";
    public String version = "";
    public String status = "";
    public String network = "";
    public int counter1, counter2, counter3, counter4, counter5;
    public String serialNumber = "";
    public String MacFormat = "";
    public String discoveryType = "";
    public String miscellaneous = "";
    public String modelName = "";
    public int intVersionMinor, intVersionMajor, vendorID, productID, printerAttribute;
}

package app.discovery;

import java.io.Serializable;

/**
 * One printer found by a search. It travels in the SELECTEDPRINTER extra.
 */
public class PrinterInfo implements Serializable {
    /**
     * The class is Serializable so it can travel in an Intent extra. Any field added must stay
     * serializable.
     */
    public String m_macAddress = "";
    /** The IP address, or the Bluetooth device address. */
    public String m_ipAddress = "";
    public String m_productName = "";
    public String m_serialNumber = "";
    public String m_firmwareVersion = "";
    /** The probe that found it: 0 port 22093, 1 port 7303, 2 SLP. */
    public int m_discoveryType;
}

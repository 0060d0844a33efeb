package app.discovery;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpSettings {
    /**
     * context
     */
    public Context context;

    /**
     * Keeps the bits of maskip selected by subnet and takes the other bits from gw.
     * Returns gw unchanged if an address cannot be resolved.
     */
    public final String mergeByMask(String maskip, String subnet, String gw) {

        String merged = gw;
        try {
            byte[] maskBytesIp = InetAddress.getByName(maskip).getAddress();
            byte[] maskMaskBytes = InetAddress.getByName(subnet).getAddress();
            byte[] maskGwBytes = InetAddress.getByName(gw).getAddress();

            for (int j = 0; j < maskBytesIp.length; j++) {
                maskBytesIp[j] = (byte)(maskBytesIp[j] & maskMaskBytes[j]);
                maskBytesIp[j] = (byte)(maskBytesIp[j] | (byte)(maskGwBytes[j] & (~maskMaskBytes[j])));
            }
            merged = InetAddress.getByAddress(maskBytesIp).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("IpSettings", e.getMessage());
        }

        return merged;
    }
}

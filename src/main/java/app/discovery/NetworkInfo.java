package app.discovery;

/**
 * Holds the name, IP address, mask and gateway of a network as strings; each field starts as "".
 */
public class NetworkInfo {
	/**
	 * ネットワーク名 | network name
	 */
	public String name = "";
	/**
	 * IP アドレス | IP address
	 */
	public String ip = "";
	/**
	 * ネットワークマスク | network mask
	 */
	public String mask = "";
	/**
	 * ゲートウェイアドレス | gateway address
	 */
	public String gateway = "";
	public String dhcp = "";
	public String ipAddress = "";
	public String subnetMask = "";
}

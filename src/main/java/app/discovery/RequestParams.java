package app.discovery;

/**
 * Holds the parameters of a request: name, IP, mask and retry count, which starts at 0.
 */
public class RequestParams {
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
	 * retry count
	 */
	public int retryCount = 0;
}

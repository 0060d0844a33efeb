package app.discovery;

/**
 * Holds the name and IP settings of a service; every field defaults to "" and never to null.
 */
public class ServiceInfo {
    /**
     * サービス名 | service name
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
     * デフォルトゲートウェイ | default gateway
     */
    public String gateway = "";

    public String ipAddress = "";

    public String gatewayAddress = "";

    public String dnsAddress = "";

    public String flag = "";
}

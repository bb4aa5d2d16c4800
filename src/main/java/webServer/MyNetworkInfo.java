package webServer;

/**
 * This device's address on the local network.
 */
public class MyNetworkInfo {
    private final String ip;

    public MyNetworkInfo(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}

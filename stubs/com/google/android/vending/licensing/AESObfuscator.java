// Stand-in for the Google Play licensing obfuscator: only holds its arguments; no licence server here.
package com.google.android.vending.licensing;

public class AESObfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}

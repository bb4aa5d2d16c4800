// Stand-in for the Google Play licensing policy: only holds its arguments; no licence server here.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}

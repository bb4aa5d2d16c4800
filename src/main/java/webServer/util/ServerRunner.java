package webServer.util;

import android.util.Log;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Starts a NanoHTTPD server in its own daemon thread.
 */
public class ServerRunner {

    /**
     * True when the server is listening, false when it could not start (a port already taken).
     */
    public static boolean executeInstance(NanoHTTPD server) {
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return true;
        } catch (IOException e) {
            Log.e("ServerRunner", "Could not start the server", e);
            return false;
        }
    }
}

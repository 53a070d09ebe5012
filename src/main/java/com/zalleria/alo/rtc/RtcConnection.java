/*
 * Connection options that add a server address and a credential to the inherited loopback flag.
 */
package com.zalleria.alo.rtc;

public class RtcConnection extends ChatSession.Connection {

    public String mServer;
    /**
     * Package-private, unlike mServer, so only code in this package reads it.
     */
    String mCredential;

    public RtcConnection(boolean loopback, String server, String credential) {
        super(loopback);
        mServer = server;
        mCredential = credential;
    }

    public static RtcConnection create(boolean loopback, String server, String credential) {
        return new RtcConnection(loopback, server, credential);
    }

    /**
     * Shorthand that always passes loopback false.
     */
    public static RtcConnection create(String server, String credential) {
        return new RtcConnection(false, server, credential);
    }
}

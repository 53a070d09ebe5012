package com.zalleria.alo.rtc;

import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.appspot.apprtc.util.LooperExecutor;

/**
 * The signalling WebSocket of one chat session, on OkHttp. connect() logs in with the credential
 * (sent as the login_credential query parameter, like every REST call) and blocks until the socket
 * is open or has failed; once open the socket is REGISTERED and send() writes text frames. Events
 * reach WebSocketEvents on the session's executor, in arrival order; after disconnect() none are
 * delivered.
 */
public class WebSocketChannelClient {
    private static final String TAG = "[ALOWEB]";
    /**
     * How long disconnect(true) waits for the server's close frame.
     */
    private static final int CLOSE_TIMEOUT = 1000;
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    private final LooperExecutor mExecutor;
    private final WebSocketEvents mEvents;
    private final Object mCloseEventLock = new Object();
    private boolean mCloseEvent;
    private volatile WebSocketState mState;
    private volatile String mConnectError;
    private WebSocket mWebSocket;

    /**
     * Callbacks, all run on the executor given to the constructor.
     */
    public interface WebSocketEvents {
        void onWebSocketOpen();

        void onWebSocketMessage(final String message);

        void onWebSocketClose();

        void onWebSocketError(final String description);
    }

    /**
     * NEW until connect() succeeds, REGISTERED while the logged-in socket is open, CLOSED after
     * disconnect() or a close by the server, ERROR after a failure.
     */
    public enum WebSocketState {
        NEW, REGISTERED, CLOSED, ERROR
    }

    public WebSocketChannelClient(LooperExecutor executor, WebSocketEvents events) {
        mExecutor = executor;
        mEvents = events;
        mState = WebSocketState.NEW;
    }

    public WebSocketState getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == WebSocketState.REGISTERED;
    }

    /**
     * Opens the socket to server and waits until it is open. A failed open throws IOException, and
     * the error also reaches onWebSocketError. The TLS exceptions are part of the signature the
     * session catches; the default TLS setup of OkHttp raises neither.
     */
    public void connect(String server, String credential) throws URISyntaxException, IOException,
            InterruptedException, NoSuchAlgorithmException, KeyManagementException {
        if (mState != WebSocketState.NEW) {
            AppLog.e(TAG, "<WebSocketChannelClient> WebSocket is already connected.");
            return;
        }
        AppLog.d(TAG, "<WebSocketChannelClient> Connecting WebSocket to: " + server);

        URI uri = new URI(server);
        String url = server + (uri.getRawQuery() == null ? "?" : "&")
                + "login_credential=" + URLEncoder.encode(credential, "UTF-8");

        CountDownLatch openLatch = new CountDownLatch(1);
        mCloseEvent = false;
        mWebSocket = sHttpClient.newWebSocket(new Request.Builder().url(url).build(),
                new WebSocketObserver(openLatch));
        openLatch.await();

        if (mState != WebSocketState.REGISTERED) {
            throw new IOException("WebSocket connection to " + server + " failed: " + mConnectError);
        }
    }

    /**
     * Sends one text frame; outside REGISTERED the message is dropped and logged.
     */
    public void send(String message) {
        if (mState != WebSocketState.REGISTERED) {
            AppLog.e(TAG, "<WebSocketChannelClient> WebSocket send() in " + mState + " state : " + message);
            return;
        }
        AppLog.d(TAG, "<WebSocketChannelClient> C->WSS: " + message);
        if (!mWebSocket.send(message)) {
            AppLog.e(TAG, "<WebSocketChannelClient> WebSocket send() failed, socket is closing: " + message);
        }
    }

    /**
     * Closes the socket; with waitForComplete the caller waits up to CLOSE_TIMEOUT ms for the
     * server's close frame. The state is CLOSED afterwards and no more events are delivered.
     */
    public void disconnect(boolean waitForComplete) {
        AppLog.d(TAG, "<WebSocketChannelClient> Disconnect WebSocket. State: " + mState);
        if (mState == WebSocketState.CLOSED || mWebSocket == null) {
            mState = WebSocketState.CLOSED;
            return;
        }

        boolean open = mState == WebSocketState.REGISTERED;
        mState = WebSocketState.CLOSED;
        if (!open) {
            mWebSocket.cancel();
            return;
        }

        mWebSocket.close(1000, null);
        if (waitForComplete) {
            synchronized (mCloseEventLock) {
                long deadline = System.currentTimeMillis() + CLOSE_TIMEOUT;
                long remaining = CLOSE_TIMEOUT;
                while (!mCloseEvent && remaining > 0) {
                    try {
                        mCloseEventLock.wait(remaining);
                    } catch (InterruptedException e) {
                        AppLog.e(TAG, "<WebSocketChannelClient> Wait error: " + e.toString());
                        break;
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
                if (!mCloseEvent) {
                    mWebSocket.cancel();
                }
            }
        }
        AppLog.d(TAG, "<WebSocketChannelClient> Disconnecting WebSocket done.");
    }

    private void signalCloseEvent() {
        synchronized (mCloseEventLock) {
            mCloseEvent = true;
            mCloseEventLock.notifyAll();
        }
    }

    /**
     * Runs on OkHttp's threads. Only the open state is set here, so a send() queued right after
     * connect() finds the socket REGISTERED; everything else moves to the executor.
     */
    private class WebSocketObserver extends WebSocketListener {
        private final CountDownLatch mOpenLatch;

        WebSocketObserver(CountDownLatch openLatch) {
            mOpenLatch = openLatch;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            AppLog.d(TAG, "<WebSocketChannelClient> WebSocket connection opened.");
            mState = WebSocketState.REGISTERED;
            mOpenLatch.countDown();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mState == WebSocketState.REGISTERED) {
                        mEvents.onWebSocketOpen();
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            AppLog.d(TAG, "<WebSocketChannelClient> WSS->C: " + text);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mState == WebSocketState.REGISTERED) {
                        mEvents.onWebSocketMessage(text);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close frame so the close handshake completes.
            webSocket.close(code == 1005 ? 1000 : code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            AppLog.d(TAG, "<WebSocketChannelClient> WebSocket connection closed. Code: " + code
                    + ". Reason: " + reason + ". State: " + mState);
            signalCloseEvent();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mState != WebSocketState.CLOSED) {
                        mState = WebSocketState.CLOSED;
                        mEvents.onWebSocketClose();
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            final String description = "WebSocket failure: " + t
                    + (response != null ? " (HTTP " + response.code() + ")" : "");
            AppLog.e(TAG, "<WebSocketChannelClient> " + description);
            mConnectError = description;
            signalCloseEvent();
            mOpenLatch.countDown();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mState != WebSocketState.CLOSED && mState != WebSocketState.ERROR) {
                        mState = WebSocketState.ERROR;
                        mEvents.onWebSocketError(description);
                    }
                }
            });
        }
    }
}

// Local replacement of the app's server (stubs/server), not app code.
package localserver;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local working replacement of the app's backend, state in memory.
 *
 * <pre>
 * http://127.0.0.1:18080/          REST (endpoint types 0-11, 13), WebSocket /v1/ws/alo,
 *                                  push queue GET /push/poll?token=T
 * https://127.0.0.1:443            the photo and media hosts (*.example names of the app)
 * https://127.0.0.1:30443          the code service www.api.example:30443 (type 12)
 * https://127.0.0.1:11443          wss fallbacks videochat.example and alo.example :11443
 * </pre>
 *
 * Every port serves the same routes. The certificate is made at start; its trust store is
 * written to target/localserver/truststore.jks (password {@value Tls#PASSWORD}). Settings:
 * -Dlocalserver.host (bind address, default 127.0.0.1), -Dlocalserver.dir (default
 * target/localserver).
 */
public final class LocalServer {

    public static final int HTTP_PORT = 18080;
    public static final int[] HTTPS_PORTS = {443, 30443, 11443};
    static final String[] HOSTS = {"www.api.example", "storage.example", "images.example", "photos.example",
            "profiles.example", "profile-storage.example", "profile-images.example", "storage.photos.example",
            "media.example", "videochat.example", "alo.example"};

    private static LocalServer sInstance;
    /** held so that the level set on it stays */
    private static final java.util.logging.Logger MOCK_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    private final Store store = new Store();
    private final List<MockWebServer> servers = new ArrayList<>();
    private final String host;
    private final AuthApi auth;
    private final ProfileApi profile;
    private final FriendApi friends;
    private final HistoryApi history;
    private final InventoryApi inventory;
    private final ShopApi shop;
    private final CodeApi code;
    private final Signalling signalling;

    private LocalServer(String host) {
        this.host = host;
        String rest = "http://" + host + ":" + HTTP_PORT + "/";
        auth = new AuthApi(store, rest, "ws://" + host + ":" + HTTP_PORT + "/v1/ws/alo");
        profile = new ProfileApi(store);
        friends = new FriendApi(store);
        history = new HistoryApi(store);
        inventory = new InventoryApi(store);
        shop = new ShopApi(store);
        code = new CodeApi(store);
        signalling = new Signalling(store);
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized LocalServer start() {
        if (sInstance == null) {
            System.setProperty("java.awt.headless", "true");
            // MockWebServer logs every request at INFO
            MOCK_LOG.setLevel(java.util.logging.Level.WARNING);
            LocalServer server = new LocalServer(System.getProperty("localserver.host", "127.0.0.1"));
            try {
                server.listen(new File(System.getProperty("localserver.dir", "target/localserver")));
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("local server failed to start", e);
            }
            sInstance = server;
        }
        return sInstance;
    }

    /** The REST base URL, as the auth answers give it. */
    public String restUrl() {
        return "http://" + host + ":" + HTTP_PORT + "/";
    }

    /** What the server keeps, for tests in this package (they lock it while reading). */
    Store store() {
        return store;
    }

    private void listen(File dir) throws Exception {
        SSLContext tls = Tls.create(dir, HOSTS);
        InetAddress address = InetAddress.getByName(host);
        MockWebServer http = newServer();
        http.start(address, HTTP_PORT);
        for (int port : HTTPS_PORTS) {
            MockWebServer https = newServer();
            https.useHttps(tls.getSocketFactory(), false);
            https.start(address, port);
        }
    }

    private MockWebServer newServer() {
        final MockWebServer server = new MockWebServer();
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // the server keeps every request for tests to take; nobody takes them here
                while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                    // drop
                }
                return route(request);
            }
        });
        servers.add(server);
        return server;
    }

    private MockResponse route(RecordedRequest raw) {
        try {
            Req r = new Req(raw);
            synchronized (store) {
                if (r.path.equals("/v1/ws/alo") && "websocket".equalsIgnoreCase(raw.getHeader("Upgrade"))) {
                    return signalling.upgrade(r, raw);
                }
                if (r.path.equals("/push/poll")) {
                    return Req.json(store.pollPush(r.param("token", "")));
                }
                MockResponse response = auth.handle(r);
                if (response == null) response = profile.handle(r);
                if (response == null) response = friends.handle(r);
                if (response == null) response = history.handle(r);
                if (response == null) response = inventory.handle(r);
                if (response == null) response = shop.handle(r);
                if (response == null) response = code.handle(r);
                if (response == null) response = signalling.rest(r);
                return response != null ? response : Req.error(404, "not_found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Req.error(500, e.toString());
        }
    }

    private void stop() {
        for (MockWebServer server : servers) {
            try {
                server.shutdown();
            } catch (Exception ignored) {
                // already down
            }
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        LocalServer server = start();
        System.out.println("local server: REST " + server.restUrl() + ", https ports 443, 30443, 11443, trust store "
                + new File(System.getProperty("localserver.dir", "target/localserver"), "truststore.jks").getAbsolutePath()
                + " (password " + Tls.PASSWORD + ")");
        Thread.currentThread().join();
    }
}

package localserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the running local server stored, for tests: the server keeps it in private fields. */
public final class ServerState {

    private ServerState() {
    }

    /** The abuse reports, each {reporter uid, reported uid, type, time}. */
    public static List<String[]> abuseReports() throws ReflectiveOperationException {
        LocalServer server = LocalServer.start();
        Store store = (Store) field("store").get(server);
        HistoryApi history = (HistoryApi) field("history").get(server);
        synchronized (store) {
            return new ArrayList<>(history.reports);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = LocalServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

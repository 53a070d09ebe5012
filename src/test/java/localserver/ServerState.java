package localserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads what the local server holds, for tests outside its package. */
public final class ServerState {

    private ServerState() {
    }

    /** The stars the server holds for the account with this e-mail. */
    public static int star(String email) {
        Store store = LocalServer.start().store();
        synchronized (store) {
            return store.userByEmail(email).star;
        }
    }

    /** The abuse reports, each {reporter uid, reported uid, type, time}; the server keeps them privately. */
    public static List<String[]> abuseReports() throws ReflectiveOperationException {
        LocalServer server = LocalServer.start();
        Field field = LocalServer.class.getDeclaredField("history");
        field.setAccessible(true);
        HistoryApi history = (HistoryApi) field.get(server);
        synchronized (server.store()) {
            return new ArrayList<>(history.reports);
        }
    }
}

package localserver;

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
}

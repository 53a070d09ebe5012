package localserver;

/** Reads what the local server keeps about an account, for the start-screen tests. */
public final class AccountState {

    private AccountState() {
    }

    /** The push token the server holds for the account with this e-mail. */
    public static String pushToken(String email) {
        Store store = LocalServer.start().store();
        synchronized (store) {
            return store.userByEmail(email).pushToken;
        }
    }
}

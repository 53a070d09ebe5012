package localserver;

/** Lets the time of an owned fx item run out on the local server, for tests outside its package. */
public final class OwnedItems {

    private OwnedItems() {
    }

    /** Ends the item of the account with this e-mail a day ago. */
    public static void expire(String email, String itemId) {
        Store store = LocalServer.start().store();
        synchronized (store) {
            store.userByEmail(email).items.put(itemId, System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        }
    }
}

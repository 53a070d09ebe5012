package localserver;

import java.lang.reflect.Field;

/** Lets the time of an owned fx item run out on the local server, for tests outside its package. */
public final class OwnedItems {

    private OwnedItems() {
    }

    /** Ends the item of the account with this e-mail a day ago. */
    public static void expire(String email, String itemId) throws ReflectiveOperationException {
        Field field = LocalServer.class.getDeclaredField("store");
        field.setAccessible(true);
        Store store = (Store) field.get(LocalServer.start());
        synchronized (store) {
            store.userByEmail(email).items.put(itemId, System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        }
    }
}

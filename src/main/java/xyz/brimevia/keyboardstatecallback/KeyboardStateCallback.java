/*
 * Listener told, via one boolean, whether the keyboard is now shown.
 */
package xyz.brimevia.keyboardstatecallback;

public interface KeyboardStateCallback {
    void onKeyboardStateChanged(boolean shown);
}

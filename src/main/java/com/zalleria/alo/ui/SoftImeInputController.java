/*
 * Lets a caller turn soft keyboard input on or off.
 */
package com.zalleria.alo.ui;

public interface SoftImeInputController {
    void enableSoftImeInput(boolean enable);
}

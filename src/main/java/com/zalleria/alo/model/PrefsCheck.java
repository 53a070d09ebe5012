/*
 * Pairs a key with a boolean flag; create is a static shortcut for the constructor, and code in
 * this package can also write the fields directly.
 */
package com.zalleria.alo.model;

/**
 * Check Key/Value data wrapper class.
 *
 */
public class PrefsCheck {

    String key;
    boolean check;

    public PrefsCheck(String key, boolean check) {
        this.key = key;
        this.check = check;
    }

    public static PrefsCheck create(final String key, final boolean check) {
        return new PrefsCheck(key, check);
    }

    public String getKey() {
        return key;
    }

    public boolean isCheck() {
        return check;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}

package com.zalleria.alo.ui;

/**
 * The pages of the main pager, in pager order (friend, history, discover, more). value() is the
 * page position.
 */
public enum AloPagerChildType {
    FRIENDS(0),
    HISTORY(1),
    VIDEOCHAT(2),
    SETTINGS(3);

    private final int mValue;

    AloPagerChildType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Returns the type at the given pager position, or null when no type has that position.
     */
    public static AloPagerChildType fromValue(int value) {
        for (AloPagerChildType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return null;
    }
}

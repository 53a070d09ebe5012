/*
 * Wraps an endpoint object with an int type tag taken from the TYPE_ constants. The static factory
 * infers the generic type from its argument, and endpoint() returns the wrapped object as stored.
 */
package com.zalleria.alo.network.endpoint;

public class RestApiEndpoint<T> {

    /**
     * The tags run from 0 to 13 without gaps, and TYPE_COUNT is one past the last. isValidType
     * relies on that range.
     */
    public static final int TYPE_AUTHENTICATION = 0;
    public static final int TYPE_COMMON = 1;
    public static final int TYPE_PARAMS = 2;
    public static final int TYPE_INAPP = 3;
    public static final int TYPE_INVENTORY = 4;
    public static final int TYPE_ITEM = 5;
    public static final int TYPE_PROFILE = 6;
    public static final int TYPE_CHAT = 7;
    public static final int TYPE_FRIEND = 8;
    public static final int TYPE_HISTORY = 9;
    public static final int TYPE_ABUSE = 10;
    public static final int TYPE_SI_PLATFORM = 11;

    public static final int TYPE_URLCALL = 12;
    public static final int TYPE_USER = 13;

    public static final int TYPE_NONE = -1;
    public static final int TYPE_COUNT = 14;

    private int mType = TYPE_NONE;
    private T mEndpoint;

    public RestApiEndpoint(int type, T endpoint) {
        this.mType = type;
        this.mEndpoint = endpoint;
    }

    public static <D> RestApiEndpoint<D> create(int type, D endpoint) {
        return new RestApiEndpoint<D>(type, endpoint);
    }

    public int getType() {
        return mType;
    }

    /**
     * The setter does no isValidType check, so a wrapper can hold any int, including TYPE_NONE.
     */
    public void setType(int type) {
        this.mType = type;
    }

    public T endpoint() {
        return mEndpoint;
    }

    /**
     * A pure range check: -1 and 14 fail, while 0 through 13 pass; for example, TYPE_USER (13) is
     * valid.
     */
    public static boolean isValidType(int type) {
        if (type > TYPE_NONE && type < TYPE_COUNT) {
            return true;
        }
        return false;
    }
}

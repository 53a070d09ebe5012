/*
 * Describes a chat target of one of three kinds (friend, history or direct URL) and turns it into
 * a string property map. A caller sets type() first, then uid() or urlCode() and photo(), and
 * calls build() to copy those values into mProperty, which getProperty() exposes. getType()
 * reports the numeric code that type() chose.
 */
package com.zalleria.alo.network;

import java.util.HashMap;
import java.util.Map;

public class TargetChatSpec extends ChatSpec {

    public static final String PROPERTY_TYPE = "type";
    public static final String PROPERTY_UID = "uid";
    public static final String PROPERTY_URL_CODE = "code";
    public static final String PROPERTY_PHOTO = "photo";

    public static final String CHAT_TYPE_FRIEND = "friend";
    public static final String CHAT_TYPE_HISTORY = "history";
    public static final String CHAT_TYPE_URL = "direct";

    String mType;
    int mTypeCode;
    String mUid;
    String mUrlCode;
    boolean mPhoto;

    /**
     * Filled only by build() and never cleared, so keys from an earlier build remain after the
     * type changes. getProperty returns this same map, not a copy.
     */
    HashMap<String, String> mProperty = new HashMap<>();

    @Override
    public int getType() {
        return mTypeCode;
    }

    public Map<String, String> getProperty() {
        return mProperty;
    }

    // type codes: 17 = url chat, 18 = friend chat, 20 = history chat
    public TargetChatSpec build() {
        // For example, type("history").uid("u1").photo(true).build() gives mTypeCode 20 and the
        // map type=history, uid=u1, photo=true. Without a prior type() call, mTypeCode is 0, the
        // type key maps to null and neither id key is added.
        mProperty.put(PROPERTY_TYPE, mType);
        if (mTypeCode == 17) {
            mProperty.put(PROPERTY_URL_CODE, mUrlCode);
        } else if (mTypeCode == 18 || mTypeCode == 20) {
            mProperty.put(PROPERTY_UID, mUid);
        }

        mProperty.put(PROPERTY_PHOTO, mPhoto ? "true" : "false");
        return this;
    }

    /**
     * A null argument throws NullPointerException from equals. Any other unknown string throws
     * IllegalArgumentException and leaves the previous type unchanged.
     */
    public final TargetChatSpec type(String type) {
        if (type.equals(CHAT_TYPE_FRIEND)) {
            mType = type;
            mTypeCode = 18;
        } else if (type.equals(CHAT_TYPE_HISTORY)) {
            mType = type;
            mTypeCode = 20;
        } else if(type.equals(CHAT_TYPE_URL)) {
            mType = type;
            mTypeCode = 17;
        } else {
            throw new IllegalArgumentException("TargetChatSpec needs type of friend or history or url chat.");
        }

        return this;
    }

    public final TargetChatSpec uid(String uid) {
        mUid = uid;
        return this;
    }

    public final TargetChatSpec urlCode(String urlCode) {
        mUrlCode = urlCode;
        return this;
    }

    public TargetChatSpec photo(boolean photo) {
        mPhoto = photo;
        return this;
    }

    public boolean isFriendType() {
        return mTypeCode == 18;
    }

    public boolean isHistoryType() {
        return mTypeCode == 20;
    }

    public boolean isUrlType() {
        return mTypeCode == 17;
    }

    public boolean getPhotoValue() {
        return mPhoto;
    }
}

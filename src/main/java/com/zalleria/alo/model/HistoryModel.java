/*
 * Holds one history entry. tid, timestamp and type are fixed at construction, and the other fields
 * are filled by setters from the entry's nested object. The state is an int code that starts at 0,
 * which no STATE_ constant uses, until setState is called. Setting the id is the only path that
 * sets the photo URL.
 */
package com.zalleria.alo.model;

import android.text.TextUtils;

public class HistoryModel {

    /**
     * Entry codes run from 1 to 6, announcement codes are 100 and 101, and -1 marks a type that
     * HistoryApiResponse.build() did not recognise.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_GIFT_STAR = 1;
    public static final int STATE_LIKE = 2;
    public static final int STATE_DISCOVER = 3;
    public static final int STATE_FRIENDCALL = 4;
    public static final int STATE_HISTROYCALL = 5;
    public static final int STATE_URLCALL = 6;
    public static final int STATE_ANNOUNCEMENT = 100;
    public static final int STATE_ANNOUNCEMENT_PRIVATE = 101;

    private String mTid;
    private String mId;
    private String mDo;
    private String mDisplayName;
    private int mStar;
    private String mMessage;
    private String mLikeType;
    private String mDirectCode;
    private String mType;
    private Long mTimestamp;
    private String mAnnouncementUrl;
    private String mPhotoUrl;


    private int mState;
    private boolean mSuccess;
    /**
     * Starts false and changes only through setBlock. HistoryApiResponse.build() never calls it.
     */
    private boolean mBlock = false;

    public HistoryModel(String tid, Long timestamp, String type) {
        mTid = tid;
        mTimestamp = timestamp;
        mType = type;
    }

    public String getTid() {
        return mTid;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDo() {
        return mDo;
    }

    public int getStar() {
        return mStar;
    }

    public String getType() {
        return mType;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public String getId() {
        return mId;
    }

    public String getLikeType() {
        return mLikeType;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getDirectCode() {
        return mDirectCode;
    }

    public int getState() {
        return mState;
    }

    public String getAnnouncementUrl() {
        return mAnnouncementUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public boolean isBlocked() {
        return mBlock;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Stores the id and derives the photo URL from it. An empty or null id leaves any earlier URL
     * in place.
     */
    public void setId(String id) {
        mId = id;
        bind(mId);
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public void setTid(String tid) {
        mTid = tid;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public void setDo(String aDo) {
        mDo = aDo;
    }

    public void setStar(int star) {
        mStar = star;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public void setDirectCode(String directCode) {
        mDirectCode = directCode;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setState(int state) {
        mState = state;
    }

    public void setBlock(boolean block) {
        mBlock = block;
    }

    public void setLikeType(String likeType) {
        mLikeType = likeType;
    }

    public void setAnnouncementUrl(String announcementUrl) {
        mAnnouncementUrl = announcementUrl;
    }

    // Builds the profile thumbnail URL from the user id.
    private void bind(String id) {
        if (!TextUtils.isEmpty(id)) {
            mPhotoUrl = String.format("https://storage.example/profile/%s/%s", id, "main_thumb.jpg");
        }
    }

}

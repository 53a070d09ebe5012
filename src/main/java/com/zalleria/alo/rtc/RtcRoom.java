/*
 * Extends Room with profile fields for the other party and a like count. Updating the count
 * notifies a single registered listener.
 */
package com.zalleria.alo.rtc;

import java.util.ArrayList;
import java.util.List;

public class RtcRoom extends Room {

    public String mUid;
    public String mDisplayName;
    public String mGender;
    public String mCountryName;
    public String mCountryCode;
    public String mCityName;
    public String mLocale;
    public String mTimeZone;
    public int mStar;
    public int mLike;
    public String mStart;
    public boolean mAllowScreenShot;
    public String mProxyType;
    public String mWhatsup;
    public int mDislike;
    public List<String> mSharedInterests = new ArrayList<>();

    private RtcRoomListener mListener;
    public interface RtcRoomListener{
        void onUpdateLike(int like);
    }

    public void setListener(RtcRoomListener listener){
        mListener = listener;
    }

    /**
     * setListener must have been called first, since mListener is invoked without a null check.
     */
    public void updateLike(int like){
        mLike = like;
        mListener.onUpdateLike(like);
    }
}

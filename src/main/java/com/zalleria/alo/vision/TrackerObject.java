/*
 * Mutable holder pairing a tracker id with its latest data, which trackers overwrite on each
 * update.
 */
package com.zalleria.alo.vision;

public class TrackerObject<T> {

    private int mId;
    private T mData;

    public void setId(int id){
        mId = id;
    }

    public int getId(){
        return mId;
    }

    public void setData(T data){
        mData = data;
    }

    public T getData(){
        return mData;
    }
}

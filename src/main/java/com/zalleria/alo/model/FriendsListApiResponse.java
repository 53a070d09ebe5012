/*
 * Holds a friend list reply parsed by Gson; build turns it into one map from uid to FriendModel,
 * with each model's state set from the list it came in. Lists are merged in the order normal,
 * hide, block, request_sent, request, so a uid in several lists keeps the state of the last one.
 * Incoming requests from users already in the map are recorded in acceptFriendList instead. build
 * also stores the reply timestamp in the application preferences and sets isUpdated, and it needs
 * result filled by Gson first.
 */
package com.zalleria.alo.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalleria.alo.SoftFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsListApiResponse {

    @Expose
    @SerializedName("result")
    private Result result;
    @Expose
    @SerializedName("success")
    private String success;

    /**
     * Example: a uid present in both normal and block ends up as one entry with STATE_BLOCK.
     */
    private HashMap<String, FriendModel> friendModels = new HashMap<>();
    /**
     * Uids that sent a request while already present as normal, hidden or sent-request entries.
     */
    private ArrayList<String> acceptFriendList = new ArrayList<>();
    /**
     * Reports true until build has run.
     */
    private boolean isUpdated = true;

    public Result getResult() {
        return result;
    }

    public String getSuccess() {
        return success;
    }

    public HashMap<String, FriendModel> getFriendModels() {
        return friendModels;
    }

    public ArrayList<String> getAcceptFriendList() {
        return acceptFriendList;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    /**
     * Saved before the contents are checked, so even a reply with all lists empty moves the stored
     * timestamp; a reply without a timestamp stores 0.
     */
    private void setTimestamp(long time) {
        SoftFactory.get().getApplicationPrefs().putLong("timestamp_friend_list", time);
    }

    public FriendsListApiResponse build() {
        setTimestamp(getResult().getTimestamp());

        // isUpdated becomes false only when all five lists are null or empty; one entry in any
        // list makes it true.
        if ((getResult().getNormal() != null && getResult().getNormal().length != 0)
                || (getResult().getBlock() != null && getResult().getBlock().length != 0)
                || (getResult().getHide() != null && getResult().getHide().length != 0)
                || (getResult().getRequest() != null && getResult().getRequest().length != 0)
                || (getResult().getRequestSent() != null && getResult().getRequestSent().length != 0))
            isUpdated = true;
        else
            isUpdated = false;

        FriendModel[] normal = getResult().getNormal();
        if (normal != null && normal.length > 0) {
            for (FriendModel friend : normal) {
                friend.setState(FriendModel.STATE_NORMAL);
                friendModels.put(friend.getUid(), friend);
            }
        }
        FriendModel[] hide = getResult().getHide();
        if (hide != null && hide.length > 0) {
            for (FriendModel friend : hide) {
                friend.setState(FriendModel.STATE_HIDE);
                friendModels.put(friend.getUid(), friend);
            }
        }
        FriendModel[] block = getResult().getBlock();
        if (block != null && block.length > 0) {
            for (FriendModel friend : block) {
                friend.setState(FriendModel.STATE_BLOCK);
                friendModels.put(friend.getUid(), friend);
            }
        }
        FriendModel[] requestSent = getResult().getRequestSent();
        if (requestSent != null && requestSent.length > 0) {
            for (FriendModel friend : requestSent) {
                friend.setState(FriendModel.STATE_REQUEST_SENT);
                friendModels.put(friend.getUid(), friend);
            }
        }

        // incoming requests from users already known are collected as accepted instead
        FriendModel[] request = getResult().getRequest();
        if (request != null && request.length > 0) {
            for (FriendModel friend: request) {
                // Requests come last, so this check sees every other list. A uid repeated within
                // the request list finds its first copy with STATE_REQUEST, which filterFriends
                // ignores.
                if (!hasFriendInfo(friend)) {
                    friend.setState(FriendModel.STATE_REQUEST);
                    friendModels.put(friend.getUid(), friend);
                } else {
                    filterFriends(friend);
                }
            }
        }

        return this;
    }

    private boolean hasFriendInfo(FriendModel friend) {
        return friendModels.containsKey(friend.getUid());
    }

    /**
     * The existing entry keeps its state and only its uid is added. Example: a uid in both
     * request_sent and request stays STATE_REQUEST_SENT and lands in acceptFriendList. A blocked
     * uid is dropped from the request list entirely.
     */
    private void filterFriends(FriendModel friend) {
        FriendModel tempModel = friendModels.get(friend.getUid());
        if (tempModel != null) {
            switch (tempModel.getState()) {
                case FriendModel.STATE_BLOCK:
                    break;
                case FriendModel.STATE_HIDE:
                    acceptFriendList.add(tempModel.getUid());
                    break;
                case FriendModel.STATE_NORMAL:
                    acceptFriendList.add(tempModel.getUid());
                    break;
                case FriendModel.STATE_REQUEST_SENT:
                    acceptFriendList.add(tempModel.getUid());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each array is null when its key is missing, which is why build checks every one before use.
     */
    public class Result {

        @Expose
        @SerializedName("normal")
        private FriendModel[] normal;
        @Expose
        @SerializedName("hide")
        private FriendModel[] hide;
        @Expose
        @SerializedName("block")
        private FriendModel[] block;
        @Expose
        @SerializedName("request")
        private FriendModel[] request;
        @Expose
        @SerializedName("request_sent")
        private FriendModel[] requestSent;
        @Expose
        @SerializedName("timestamp")
        private long timestamp;

        public long getTimestamp() {
            return timestamp;
        }

        public FriendModel[] getNormal() {
            return normal;
        }

        public FriendModel[] getHide() {
            return hide;
        }

        public FriendModel[] getBlock() {
            return block;
        }

        public FriendModel[] getRequest() {
            return request;
        }

        public FriendModel[] getRequestSent() {
            return requestSent;
        }

    }
}

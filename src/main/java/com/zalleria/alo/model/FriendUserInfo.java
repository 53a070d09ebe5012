/*
 * User entry for friend lists, adding a friend type, a registration timestamp and a selection flag
 * to BaseUserInfo.
 */
package com.zalleria.alo.model;

public class FriendUserInfo extends BaseUserInfo {

    private int friendType = 0;
    private long registerdate; // timestamp : when user registered

    private boolean selected = false;

    public int getFriendType() {
        return friendType;
    }

    public void setFriendType(int friendType) {
        this.friendType = friendType;
    }

    public long getRegisterdate() {
        return registerdate;
    }

    public void setRegisterdate(long registerdate) {
        this.registerdate = registerdate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Object.clone gives a shallow copy that shares referenced objects. If the class chain does
     * not implement Cloneable, the exception is caught and null is returned.
     */
    public FriendUserInfo copy() {
        try {
            return (FriendUserInfo) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both overrides return null, so callers must handle a missing icon URL and missing search
     * fields.
     */
    @Override
    public String getIconImgUrl() {
        return null;
    }

    @Override
    public String[] getSearchField() {
        return null;
    }
}

/*
 * Wraps a Gson JsonObject of history entries and, in build(), turns each element of its "list"
 * array into a HistoryModel. Each model gets a state code chosen by the entry's type. build()
 * appends to the list this object owns, so calling it twice duplicates entries. clear() drops both
 * the root and the list, and setJson() must supply a new root before build() runs again, because
 * getList() reads the root.
 */
package com.zalleria.alo.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class HistoryApiResponse {

    private JsonObject mRoot;

    private ArrayList<HistoryModel> mHistoryInfoList = new ArrayList<>();

    public HistoryApiResponse(JsonObject object) {
        mRoot = object;
    }

    public JsonObject getJson() {
        return mRoot;
    }

    public void setJson(JsonObject jsonObject) {
        mRoot = jsonObject;
    }

    /**
     * Requires a "success" member. JsonObject.get returns null when it is absent, and the chained
     * call then throws NullPointerException.
     */
    public boolean isSuccess() {
        return mRoot.get("success").getAsBoolean();
    }

    private JsonArray getList() {
        JsonArray mArray = mRoot.getAsJsonArray("list");
        return mArray;
    }

    public ArrayList<HistoryModel> getHistoryInfoList() {
        return mHistoryInfoList;
    }

    public void clear() {
        mRoot = null;
        mHistoryInfoList.clear();
    }

    public HistoryApiResponse build() {

        // getAsJsonArray yields null when "list" is absent, and the result list is then left
        // unchanged.
        JsonArray mArray = getList();

        if (mArray != null && mArray.size() > 0) {

            for (JsonElement element : mArray) {

                // Each element must be an object with tid, timestamp and type. A missing member
                // makes get() return null, and the chained getAsX call then throws.
                JsonObject rootObject = (JsonObject) element;

                if (rootObject != null) {

                    String tid = rootObject.get("tid").getAsString();
                    long timestamp = rootObject.get("timestamp").getAsLong();
                    String type = rootObject.get("type").getAsString();
                    HistoryModel mHistoryInfo = new HistoryModel(tid, timestamp, type);

                    // Without "object", or with a null one, the entry is still added with only tid, timestamp and type
                    // set and state left at 0.
                    JsonObject object = rootObject.has("object") && !rootObject.get("object").isJsonNull() ? (JsonObject) rootObject.get("object") : null;

                    if (object != null) {
                        // The nested object must carry id and display_name. setId also derives the
                        // photo URL from the id.
                        String id = object.get("id").getAsString();
                        String displayName = object.get("display_name").getAsString();

                        mHistoryInfo.setId(id);
                        mHistoryInfo.setDisplayName(displayName);

                        // Only the listed types fill extra fields. "dircet_call" and
                        // "announcement" match exactly as spelled and keep state 0, which equals
                        // no STATE_ constant. Any unrecognised type becomes STATE_ERROR.
                        switch (type) {

                            case "gift_star": {
                                String todo = object.get("do").getAsString();
                                int star = Integer.valueOf(object.get("star").getAsInt());
                                mHistoryInfo.setState(HistoryModel.STATE_GIFT_STAR);
                                mHistoryInfo.setDo(todo);
                                mHistoryInfo.setStar(star);
                                break;
                            }

                            case "like_dislike": {
                                String todo = object.get("do").getAsString();
                                // The nested "type" is the like kind and is stored as likeType, so
                                // the entry's own type is unchanged.
                                String likeType = object.get("type").getAsString();
                                mHistoryInfo.setState(HistoryModel.STATE_LIKE);
                                mHistoryInfo.setDo(todo);
                                mHistoryInfo.setLikeType(likeType);
                                break;
                            }

                            case "discover_call":
                                mHistoryInfo.setState(HistoryModel.STATE_DISCOVER);
                                break;

                            case "friend_call": {
                                String todo = object.get("do").getAsString();
                                boolean success = object.get("success").getAsBoolean();
                                mHistoryInfo.setState(HistoryModel.STATE_FRIENDCALL);
                                mHistoryInfo.setDo(todo);
                                mHistoryInfo.setSuccess(success);
                                break;
                            }

                            case "history_call": {
                                String todo = object.get("do").getAsString();
                                boolean success = object.get("success").getAsBoolean();
                                mHistoryInfo.setState(HistoryModel.STATE_HISTROYCALL);
                                mHistoryInfo.setDo(todo);
                                mHistoryInfo.setSuccess(success);
                                break;
                            }

                            case "dircet_call":
                                break;

                            case "announcement":
                                break;

                            default:
                                mHistoryInfo.setState(HistoryModel.STATE_ERROR);
                                break;
                        }
                    }

                    // Each entry is added whether or not it had an object, so the result keeps the
                    // array's order.
                    mHistoryInfoList.add(mHistoryInfo);
                }
            }
        }
        return this;
    }

}

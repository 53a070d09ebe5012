package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a chat text and/or an emoticon key to the peer in call mCid. A null text or sticker is
 * left out of the body; the receiver treats a body with "chat" or "sticker" as a chat message.
 */
public class PeerChatWebCommand extends WebCommand {

    private String mCid;
    private String mMessage;
    private String mSticker;

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();
        final JSONObject body = new JSONObject();

        JSONArray array = new JSONArray().put("proxy").put("call").put(mCid);
        header.putOpt("to", array);
        header.put("peer", "message");
        body.putOpt("chat", mMessage);
        body.putOpt("sticker", mSticker);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);
        jsonArray.put(body);

        return jsonArray.toString();
    }

    public PeerChatWebCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("PeerChatWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    public PeerChatWebCommand message(String message) {
        this.mMessage = message;
        return this;
    }

    public PeerChatWebCommand sticker(String sticker) {
        this.mSticker = sticker;
        return this;
    }
}

/*
 * Listener for server responses, peer messages, obsoleted chats and rejections, each tagged with
 * the ChatSession it concerns and carrying a JSONObject payload.
 */
package com.zalleria.alo.rtc;

import org.json.JSONObject;

public interface RtcClientSessionEvents {
    void onSuccessResponse(ChatSession session, String responseType, JSONObject data);
    void onFailResponse(ChatSession session, String responseType, JSONObject data);
    void onPeerMessage(ChatSession session, JSONObject data);
    void onChatObsoleted(ChatSession session, JSONObject data);
    void onNotifyRejected(ChatSession session, String reason, JSONObject data);
}

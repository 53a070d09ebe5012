package com.zalleria.alo.network.commad;

import com.zalleria.alo.common.Command;
import com.zalleria.alo.rtc.WebSocketChannelClient;
import com.zalleria.alo.util.AppLog;

import org.json.JSONException;

/**
 * A message sent over the chat WebSocket. Subclasses build the [header, body] frame in makeJson;
 * socket() names the channel and execute() sends the frame through it.
 */
public abstract class WebCommand implements Command {

    private WebSocketChannelClient mSocket;

    public WebCommand socket(WebSocketChannelClient socket) {
        this.mSocket = socket;
        return this;
    }

    /**
     * A frame that cannot be built is logged and not sent.
     */
    @Override
    public void execute() {
        try {
            mSocket.send(makeJson());
        } catch (JSONException e) {
            AppLog.e("[ALOWEB]", "<" + getClass().getSimpleName() + "> failed to build WebSocket message.", e);
        }
    }

    abstract String makeJson() throws JSONException;
}

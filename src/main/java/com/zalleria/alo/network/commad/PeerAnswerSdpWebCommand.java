package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Sends the local answer SDP to the peer in call mCid. The body carries the description's type
 * ("answer") and text, the same keys the receiving side reads.
 */
public class PeerAnswerSdpWebCommand extends WebCommand {

    private String mCid;
    private SessionDescription mSdp;

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();
        final JSONObject body = new JSONObject();

        JSONArray array = new JSONArray().put("proxy").put("call").put(mCid);
        header.putOpt("to", array);
        header.put("peer", "sdp_answer");
        body.put("type", mSdp.type.canonicalForm());
        body.put("sdp", mSdp.description);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);
        jsonArray.put(body);

        return jsonArray.toString();
    }

    public PeerAnswerSdpWebCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("PeerAnswerSdpWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    public PeerAnswerSdpWebCommand sdp(SessionDescription sdp) {
        this.mSdp = sdp;
        return this;
    }
}

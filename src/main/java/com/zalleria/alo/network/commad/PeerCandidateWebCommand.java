/*
 * Builds the frame that carries one ICE candidate to the peer: makeJson puts a header addressed
 * through proxy, call and the call id, followed by a body with the candidate's fields, into a
 * two-element JSON array. cid and candidate have to be set before makeJson runs, since it reads
 * both fields.
 */
package com.zalleria.alo.network.commad;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Sends one local ICE candidate to the peer in call mCid, under the keys the receiving side reads
 * (sdpMid, sdpMLineIndex, candidate).
 */
public class PeerCandidateWebCommand extends WebCommand {

    private String mCid;
    private IceCandidate mCandidate;

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();
        final JSONObject body = new JSONObject();

        JSONArray array = new JSONArray().put("proxy").put("call").put(mCid);
        header.putOpt("to", array);
        header.put("peer", "sdp_candidate");
        body.put("sdpMid", mCandidate.sdpMid);
        // sdpMLineIndex is an int in IceCandidate, so it goes out as a JSON number, while sdpMid
        // and candidate go out as strings.
        body.put("sdpMLineIndex", mCandidate.sdpMLineIndex);
        // The candidate line comes from IceCandidate's sdp field but is sent under the key
        // candidate.
        body.put("candidate", mCandidate.sdp);

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);
        jsonArray.put(body);

        return jsonArray.toString();
    }

    public PeerCandidateWebCommand cid(String cid) {
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("PeerCandidateWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    public PeerCandidateWebCommand candidate(IceCandidate candidate) {
        this.mCandidate = candidate;
        return this;
    }
}

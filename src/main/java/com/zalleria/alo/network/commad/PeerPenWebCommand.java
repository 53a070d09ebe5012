/*
 * Builds the JSON message that sends one pen action to the peer of a call: clear, undo, or the
 * start, middle or end of a stroke. Callers chain cid(), command() and data(), which only store
 * values and return this. makeJson then reads those fields and returns a two-element array of
 * header and body. The header is routed to proxy/call/<cid>, and the body holds a "pen" object
 * that getPenObject builds from the command type. The type and data set are checked only inside
 * getPenObject, so a wrong setup fails when the JSON is built, not when a setter is called.
 */
package com.zalleria.alo.network.commad;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalleria.alo.model.PenDataSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerPenWebCommand extends WebCommand {


    /**
     * Clear is 1 and undo is 2. Neither needs a data set.
     */
    public static final int PEN_COMMAND_CLEAR = 1;
    public static final int PEN_COMMAND_UNDO = PEN_COMMAND_CLEAR + 1;

    /**
     * PAINT (16) has no case in getPenObject, so passing it to command() reaches the default
     * branch and throws. START is 17, PAINTING is 18, and FINISH is fixed at 20 rather than
     * derived.
     */
    public static final int PEN_COMMAND_PAINT = 16;
    public static final int PEN_COMMAND_PAINT_START = PEN_COMMAND_PAINT + 1;
    public static final int PEN_COMMAND_PAINTING = PEN_COMMAND_PAINT_START + 1;
    public static final int PEN_COMMAND_PAINT_FINISH = 20;

    private String mCid;
    /**
     * The initial 0 matches no case, so makeJson throws IllegalArgumentException until command()
     * sets a known type.
     */
    private int mPenCommandType = 0;
    /**
     * This is read only by the three stroke types, and each of them throws IllegalStateException
     * if it is still null.
     */
    private PenDataSet mDataSet;

    @Override
    String makeJson() throws JSONException {

        final JSONObject header = new JSONObject();
        final JSONObject body = new JSONObject();

        // The routing path is proxy, call, then the call id given to cid().
        JSONArray array = new JSONArray().put("proxy").put("call").put(mCid);
        header.putOpt("to", array);
        header.put("peer", "message");
        // The pen object is built last, so its exceptions escape makeJson before any string is
        // produced.
        body.put("pen", getPenObject());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(header);
        jsonArray.put(body);

        // Example output for CLEAR with cid "c1":
        // [{"to":["proxy","call","c1"],"peer":"message"},{"pen":{"cmd":"clear"}}].
        return jsonArray.toString();
    }

    public PeerPenWebCommand cid(String cid) {
        // TextUtils.isEmpty rejects both null and "", so a stored cid is always non-empty.
        if (TextUtils.isEmpty(cid)) {
            throw new IllegalArgumentException("PeerPenWebCommand call-id argument cannot be null or empty.");
        }
        this.mCid = cid;
        return this;
    }

    /**
     * Maps mPenCommandType to the pen payload. Only the start message carries color, diameter and
     * board size. Middle and end send just the current point.
     */
    private JSONObject getPenObject() throws JSONException{
        JSONObject object;
        switch (mPenCommandType) {

            case PEN_COMMAND_PAINT_START:
                if (mDataSet == null) {
                    throw new IllegalStateException("PeerPenWebCommand dataSet must be set before send pen start paint command");
                }

                object = new JSONObject();
                object.put("cmd", "drawstart");

                JSONObject colorObject = new JSONObject();
                // Color splits the packed ARGB int into 0–255 channels. For example, 0xFF3366CC
                // gives a 255, r 51, g 102, b 204.
                colorObject.put("a", Color.alpha(mDataSet.color));
                colorObject.put("r", Color.red(mDataSet.color));
                colorObject.put("g", Color.green(mDataSet.color));
                colorObject.put("b", Color.blue(mDataSet.color));
                object.put("color", colorObject);

                object.put("diameter", mDataSet.diameter);

                JSONObject boardObject = new JSONObject();
                boardObject.put("width", mDataSet.width);
                boardObject.put("height", mDataSet.height);
                object.put("board", boardObject);

                // "line" is an array holding one object, the single current x/y point of the data
                // set.
                JSONArray lineArray = new JSONArray();
                JSONObject lineObject = new JSONObject();
                lineObject.put("x", mDataSet.x);
                lineObject.put("y", mDataSet.y);
                lineArray.put(lineObject);
                object.put("line", lineArray);

                break;

            case PEN_COMMAND_PAINTING:
                if (mDataSet == null) {
                    throw new IllegalStateException("PeerPenWebCommand dataSet must be set before send pen painting command");
                }

                object = new JSONObject();
                object.put("cmd", "drawmiddle");

                lineArray = new JSONArray();
                lineObject = new JSONObject();
                lineObject.put("x", mDataSet.x);
                lineObject.put("y", mDataSet.y);
                lineArray.put(lineObject);
                object.put("line", lineArray);
                break;

            case PEN_COMMAND_PAINT_FINISH:
                if (mDataSet == null) {
                    throw new IllegalStateException("PeerPenWebCommand dataSet must be set before send pen finish paint command");
                }

                object = new JSONObject();
                object.put("cmd", "drawend");

                lineArray = new JSONArray();
                lineObject = new JSONObject();
                lineObject.put("x", mDataSet.x);
                lineObject.put("y", mDataSet.y);
                lineArray.put(lineObject);
                object.put("line", lineArray);
                break;

            case PEN_COMMAND_UNDO:
                object = new JSONObject();
                object.put("cmd", "undo");
                break;

            case PEN_COMMAND_CLEAR:
                object = new JSONObject();
                object.put("cmd", "clear");
                break;

            // Reached for 0, for PAINT (16) and for any other value not listed above.
            default:
                throw new IllegalArgumentException("PeerPenWebCommand illegal type of pen command.");
        }

        return object;
    }

    /**
     * No range check here; an unknown type is rejected only when makeJson runs.
     */
    public PeerPenWebCommand command(int type) {
        mPenCommandType = type;
        return this;
    }

    /**
     * Null is accepted here, but building a stroke message then throws IllegalStateException.
     */
    public PeerPenWebCommand data(PenDataSet dataSet) {
        mDataSet = dataSet;
        return this;
    }
}

/*
 * Holds one video frame as a raw data buffer of frameSize bytes and an RGBA buffer of width ×
 * height × channels bytes. The copy constructor and clone() build separate buffers, while
 * copy(other) overwrites this frame's buffers in place. The static deepCopy helpers copy a
 * buffer's whole capacity regardless of position and limit, then restore the source's position and
 * limit.
 */
package org.webrtc;

import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RtcVideoFrame {
    private ByteBuffer buffer;
    private ByteBuffer rgba;
    public final int frameSize;
    public int width;
    public int height;
    public int channels;
    /**
     * Stays -1 until set; the copy constructor carries it over, but copy() leaves it unchanged.
     */
    public long timeStamp = -1;

    public RtcVideoFrame(int width, int height, int frameSize, int channels) {
        this.width = width;
        this.height = height;
        this.frameSize = frameSize;
        buffer = allocate(frameSize);
        // For a 640 × 480 frame with 4 channels this is 1,228,800 bytes.
        rgba = allocate(height * width * channels);
        this.channels = channels;
    }

    public RtcVideoFrame(RtcVideoFrame other) {
        width = other.width;
        height = other.height;
        frameSize = other.frameSize;
        buffer = deepCopy(other.buffer);
        rgba = deepCopy(other.rgba);
        channels = other.channels;
        timeStamp = other.timeStamp;
    }

    @Override
    public RtcVideoFrame clone() {
        return new RtcVideoFrame(this);
    }

    public static ByteBuffer allocate(int size) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ByteBuffer.allocateDirect(size);
        }
        // On API 21 and up, returns a non-direct wrap of the direct buffer's array, so array() can
        // be called on it. Rewinding puts the position at 0 rather than at the array offset. A direct
        // buffer without an array (the JVM's) gives way to a heap buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
        if (!byteBuffer.hasArray()) return ByteBuffer.allocate(size);
        byte[] array = byteBuffer.array();
        int offset = byteBuffer.arrayOffset();
        ByteBuffer wrap = ByteBuffer.wrap(array, offset, size);
        ((Buffer) wrap).rewind();
        return wrap;
    }

    /**
     * Returns the backing array itself, so writes through it are seen by getByteData() and the
     * other way round.
     */
    public byte[] data() {
        return buffer.array();
    }

    public byte[] rgba() {
        return rgba.array();
    }

    public ByteBuffer getByteData() {
        return buffer;
    }

    public ByteBuffer getRgbaData() {
        return rgba;
    }

    /**
     * Both source buffers are copied over their full capacity, so this frame's buffers must be at
     * least as large; they end with the source buffers' position and limit.
     */
    public void copy(RtcVideoFrame other) {
        ((Buffer) buffer).rewind();
        ((Buffer) rgba).rewind();
        deepCopy(other.buffer, buffer);
        deepCopy(other.rgba, rgba);
    }

    public static ByteBuffer deepCopy(ByteBuffer other) {
        int position = other.position();
        int limit = other.limit();
        try {
            ((Buffer) other).position(0).limit(other.capacity());
            ByteBuffer copy = deepCopyVisible(other);
            ((Buffer) copy).position(position).limit(limit);
            return copy;
        } finally {
            ((Buffer) other).position(position).limit(limit);
        }
    }

    public static ByteBuffer deepCopyVisible(ByteBuffer other) {
        int position = other.position();
        try {
            // The copy matches the source's direct or heap kind and is sized to its remaining
            // bytes.
            ByteBuffer clone = other.isDirect() ? ByteBuffer.allocateDirect(other.remaining())
                    : ByteBuffer.allocate(other.remaining());
            clone.put(other);
            clone.order(other.order());
            // put left the copy at its end, so it is reset to 0.
            return (ByteBuffer) ((Buffer) clone).position(0);
        } finally {
            ((Buffer) other).position(position);
        }
    }

    public static ByteBuffer deepCopy(ByteBuffer other, ByteBuffer dest) {
        int position = other.position();
        int limit = other.limit();
        try {
            ((Buffer) other).position(0).limit(other.capacity());
            ByteBuffer copy = deepCopyVisible(other, dest);
            ((Buffer) copy).position(position).limit(limit);
            return copy;
        } finally {
            ((Buffer) other).position(position).limit(limit);
        }
    }

    public static ByteBuffer deepCopyVisible(ByteBuffer other, ByteBuffer dest) {
        int position = other.position();
        try {
            ((Buffer) dest).position(position).limit(other.capacity());
            dest.put(other);
            dest.order(other.order());
            return (ByteBuffer) ((Buffer) dest).position(0);
        } finally {
            ((Buffer) other).position(position);
        }
    }
}

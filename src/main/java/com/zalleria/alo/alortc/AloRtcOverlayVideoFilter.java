/*
 * Draws sticker bitmaps into an overlay layout on every frame, then passes the frame and the
 * overlay bitmap to native code. Children are registered by id in mOverlayMap, and each change
 * rebuilds mOverlays, the draw list ordered by STICKER_PARTS. Floating stickers are placed
 * relative to the latest tracked face, and fixed ones relative to the display-oriented video size.
 * mLock guards the map, draw list, layout and face so updates and per-frame drawing do not
 * interleave.
 */
package com.zalleria.alo.alortc;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.vision.face.Face;
import com.zalleria.alo.model.FxItem;
import com.zalleria.alo.vision.TrackerObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.RtcVideoFrame;

/**
 * Overlay video filter exploiting bitmap(ARGB) data.
 */

public class AloRtcOverlayVideoFilter extends AloRtcVideoFilter {
	// drawing order of the sticker parts, back to front
	private static final String[] STICKER_PARTS = { "backgroundback" , "bodylow" , "bodymiddle" , "bodytop" , "fullmask" , "head" , "headacc" , "eye" , "facemiddle" , "mouth" , "popuptop" , "backgroundfore" , "texttop" };

	/**
	 * Latest tracked face; while it is null, drawOverlayChild draws nothing, fixed stickers
	 * included.
	 */
	private TrackerObject<Face> mFace;

	private VideoOverlayLayout mOverlayLayout = new VideoOverlayLayout();

    private final Object mLock = new Object();

	/**
	 * Only ids equal to a STICKER_PARTS name are copied into mOverlays, so a child stored under
	 * any other id is kept but never drawn.
	 */
	private Map<String, VideoOverlayChild> mOverlayMap = new HashMap<>();
	private List<VideoOverlayChild> mOverlays = new ArrayList<>();

    private int mDisplayOrientation;

	/**
	 * Redraws the overlay before each native call. Fixed stickers read mVideoFormat, so
	 * setAloRtcVideoFormat must have been called before one can be drawn.
	 */
	@Override
	public void onVideoFrame(RtcVideoFrame frame) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			drawOverlayChild();
			nativeOnOverlayVideoFrame(mAloRtcNativeVideo, frame.getByteData(), frame.getRgbaData(), mOverlayLayout.getOverlayBitmap());
		} else {
			drawOverlayChild();
			nativeOnOverlayVideoFrame(mAloRtcNativeVideo, frame.data(), frame.rgba(), mOverlayLayout.getOverlayBitmap());
		}
	}

	@Override
	public void free() {
		super.free();
	}

	/**
	 * Initializes the overlay layout.
	 * @param width, overlay width
	 * @param height, overlay height
	 * @param displayOrientation, the degree of display orientation
	 * @param autoFocus, flag passed on to the overlay layout
	 */
    public void prepare(int width, int height, int displayOrientation, boolean autoFocus) {
        this.mDisplayOrientation = displayOrientation;
        mOverlayLayout.init(width, height, displayOrientation, autoFocus);
    }

	public void setDisplayOrientation(int displayOrientation) {
	    this.mDisplayOrientation = displayOrientation;
    }

  	public int getOverlayCount() {
  		return mOverlayMap.size();
  	}

    public boolean hasOverlayChild(String id) {
        return mOverlayMap.containsKey(id);
    }

  	public VideoOverlayChild getOverlayChild(String id) {
  		return mOverlayMap.get(id);
  	}

  	public void addOverlayChild(VideoOverlayChild child, String id) {
  		addOverlayChild(child, id, false);
  	}

  	public void addOverlayChild(VideoOverlayChild child, String id, boolean invalidate) {

		// A null or empty id is ignored entirely. A repeated id replaces the earlier map entry,
		// and the draw list is rebuilt under the lock.
		if (!TextUtils.isEmpty(id)) {
            synchronized (mLock) {
            mOverlayMap.put(id, child);
            mOverlayLayout.addOverlayChild(child);
            mOverlays = sortChild(mOverlayMap);
            }
  		}

		if (invalidate) invalidateVideoOverlay();
  	}

	/**
	 * Clears map, draw list and layout, then always redraws so the overlay bitmap empties at once.
	 */
	public synchronized void removeAllOverlayChild() {
		synchronized (mLock) {
    	mOverlayMap.clear();
    	mOverlays = sortChild(mOverlayMap);
		mOverlayLayout.removeAllOverlayChild();
		}
		invalidateVideoOverlay();
	}

	public synchronized void removeOverlayChild(String id) {
		removeOverlayChild(id, false);
	}

	public synchronized void removeOverlayChild(String id, boolean invalidate) {
		if (TextUtils.isEmpty(id)) return;

		synchronized (mLock) {
		VideoOverlayChild child = mOverlayMap.remove(id);

        mOverlays = sortChild(mOverlayMap);

        mOverlayLayout.removeOverlayChild(child);
		}

        if (invalidate) invalidateVideoOverlay();
	}

    private void invalidateVideoOverlay() {
		drawOverlayChild();
	}
	
	private void drawOverlayChild() {
        synchronized (mLock) {
		mOverlayLayout.clear();

		// The layout is cleared first, so with no children or no face the frame receives an empty
		// overlay.
		if (mOverlayLayout.hasNoChild()) return;
		if (mFace != null) {
			Matrix matrix = new Matrix();
			Matrix appliedMatrix;
            VideoOverlayChild child;
            FxItem model;
			// Later STICKER_PARTS entries paint over earlier ones. One Matrix is reused because
			// each placement method resets it first.
			for (int i = 0; i < mOverlays.size(); i++) {
				child = mOverlays.get(i);

				if (child != null) {
					model = (FxItem) child.getModelEntry().getModel();

					if (model.getProperty("floating").asBoolean()) {
						matrix = setFloatingOverlayMatrix(matrix, child, mFace.getData());
						appliedMatrix = child.transform(matrix);
						mOverlayLayout.draw(child, appliedMatrix);
					} else {
						matrix = setFixedOverlayMatrix(matrix, child);
						appliedMatrix = child.transform(matrix);
						mOverlayLayout.draw(child, appliedMatrix);
					}
				}
			}
		}
        }
	}

	/**
	 * Centres the bitmap on the origin and scales its longer side to the matching video side times
	 * weight. It then moves the bitmap to the video centre plus the width and height offsets in
	 * pixels. For example, a 200x100 bitmap on a 480x640 video with weight 0.5 scales by
	 * 480/200*0.5 = 1.2 and is centred at (240+width, 320+height).
	 */
	private Matrix setFixedOverlayMatrix(Matrix matrix, VideoOverlayChild child) {
		matrix.reset();

		FxItem model = (FxItem) child.getModelEntry().getModel();
		Bitmap bitmap = child.getBitmap();

		// Integer division, so an odd width such as 201 shifts by 100, not 100.5.
		matrix.postTranslate(-bitmap.getWidth()/2,-bitmap.getHeight()/2);

		float targetWidth = getDisplayOrientedVideoSize().width();
		float targetHeight = getDisplayOrientedVideoSize().height();

        float weightScale = (bitmap.getWidth() >= bitmap.getHeight()) ? (targetWidth/bitmap.getWidth())*((float) model.getProperty("weight").asDouble()) : (targetHeight/bitmap.getHeight())*((float) model.getProperty("weight").asDouble());

		matrix.postScale(weightScale, weightScale);
		matrix.postTranslate(
		        targetWidth/2 + (float) model.getProperty("width").asDouble(),
		        targetHeight/2 + (float) model.getProperty("height").asDouble()
        );

		return matrix;
	}

	/**
	 * Scales uniformly by face width over bitmap width times weight, and centres the bitmap on the
	 * face centre shifted by fractions of the face size. For example, a face at (100,50) sized
	 * 200x240 with a 400-wide bitmap and weight 1.5 gives scale 0.75, and offsets 0 and -0.5
	 * centre it at (200,50).
	 */
	private Matrix setFloatingOverlayMatrix(Matrix matrix, VideoOverlayChild child, Face face) {
		matrix.reset();

		FxItem model = (FxItem) child.getModelEntry().getModel();
		Bitmap bitmap = child.getBitmap();

		int faceX = (int)face.getPosition().x;
		int faceY = (int)face.getPosition().y;
		int faceWidth = (int)face.getWidth();
		int faceHeight = (int)face.getHeight();

		matrix.postTranslate(-bitmap.getWidth()/2,-bitmap.getHeight()/2);

		float weightX = ((float) faceWidth/bitmap.getWidth()*((float) model.getProperty("weight").asDouble()));
		float weightY = ((float) faceWidth/bitmap.getWidth()*((float) model.getProperty("weight").asDouble()));

		matrix.postScale(weightX, weightY);

        float translateX = faceX+faceWidth/2 + faceWidth*((float) model.getProperty("width").asDouble());
        float translateY = faceY+faceHeight/2 + faceHeight*((float) model.getProperty("height").asDouble());

        matrix.postTranslate(
                translateX,
                translateY
        );

		return matrix;
	}
	
	/**
	 * Returns a new list rather than changing the old one, holding at most one child per
	 * STICKER_PARTS name, in that order.
	 */
	private List<VideoOverlayChild> sortChild(Map<String, VideoOverlayChild> map) {
		List<VideoOverlayChild> list = new ArrayList<>();
		VideoOverlayChild child;
		for(int i = 0; i < STICKER_PARTS.length; i++) {
			child = map.get(STICKER_PARTS[i]);
			if(child != null) list.add(child);
		}
		return list;
	}

    public void onFaceUpdate(TrackerObject<Face> face) {
        synchronized (mLock) {
			this.mFace = face;
        }
    }

    public void onNewFace(TrackerObject<Face> face) {}

    /**
     * Clears the face only if it is the one released, so a late release of an older face leaves a
     * newer face in place.
     */
    public void onFaceRelease(TrackerObject<Face> face) {
        synchronized (mLock) {
            if (mFace == face)
                mFace = null;
        }
    }

	native void nativeOnOverlayVideoFrame(long nativeVideo, Object nv21, Object rgba, Bitmap bitmap);
}

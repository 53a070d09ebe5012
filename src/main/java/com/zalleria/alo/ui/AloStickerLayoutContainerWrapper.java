/*
 * Adapts a ViewGroup to the sticker layout container contract, holding the view only through a
 * weak reference. A cached flag records the last visibility applied, and setVisible acts only when
 * the request differs from it: it optionally starts a slide animation, switches the view between
 * VISIBLE and GONE, then notifies the registered callbacks in the order they were added. Once the
 * view has been collected, isVisible reports false and setVisible does nothing.
 */
package com.zalleria.alo.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalleria.alo.R;
import com.zalleria.alo.manager.AndroidContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AloStickerLayoutContainerWrapper implements AloStickerLayoutContainer {
    private WeakReference<ViewGroup> mContainer;
    private List<ContainerCallback> mContainerCallbacks;

    /**
     * Seeded from the view at construction and afterwards changed only by setVisible, so a
     * visibility set on the view directly is not reflected here.
     */
    private boolean mVisible;

    public AloStickerLayoutContainerWrapper(ViewGroup container) {
        if (container == null) {
            throw new NullPointerException("AloStickerLayoutContainerWrapper must be set valid container class.");
        }

        mContainer = new WeakReference<>(container);
        mVisible = isVisible();
    }

    public boolean isVisible() {
        ViewGroup container = mContainer.get();
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        setVisible(visible, true);
    }

    public void setVisible(boolean visible, boolean animation) {
        ViewGroup container = mContainer.get();
        // Returns without doing anything when the view is gone or the request matches the cached
        // flag, so repeated calls with the same value fire no animation and no callbacks.
        if (container != null && mVisible != visible) {
            if (visible) {
                if (animation) {
                    // The animation is loaded from the application context and started before the
                    // visibility change; with animation false the view just switches state.
                    Animation anim = AnimationUtils.loadAnimation(AndroidContext.instance().getApplication(), R.anim.vel_slide_in_up);
                    container.startAnimation(anim);
                }
                container.setVisibility(View.VISIBLE);

            } else {
                if (animation) {
                    Animation anim = AnimationUtils.loadAnimation(AndroidContext.instance().getApplication(), R.anim.vel_slide_out_down);
                    container.startAnimation(anim);
                }
                container.setVisibility(View.GONE);
            }
            // The flag is updated before callbacks run, so a callback that calls setVisible with
            // the same value gets a no-op.
            mVisible = visible;
            notifyOnVideoContainerVisibilityChanged(visible);
        }
    }

    public void addContainerCallback(ContainerCallback callback) {
        // The list is created lazily on the first add; removal and notification treat a null list
        // as empty.
        if (mContainerCallbacks == null) {
            mContainerCallbacks = new ArrayList<>();
        }

        // Null callbacks are ignored, but duplicates are kept, so a callback added twice is
        // notified twice per change.
        if (callback != null) {
            mContainerCallbacks.add(callback);
        }
    }

    public void removeContainerCallback(ContainerCallback callback) {
        if (mContainerCallbacks != null) {
            mContainerCallbacks.remove(callback);
        }
    }

    public void removeAllContainerCallbacks() {
        if (mContainerCallbacks != null) {
            mContainerCallbacks.clear();
        }
    }

    private void notifyOnVideoContainerVisibilityChanged(boolean shown) {
        if (mContainerCallbacks != null) {
            for (ContainerCallback callback : mContainerCallbacks) {
                callback.onStickerLayoutVisibleChanged(shown);
            }
        }
    }
}

/*
 * Shows the profile of the peer in the current live chat room: photo, display name, country,
 * status text and like/dislike counts, next to the user's stored star coin balance. Most button
 * clicks are passed to a SkipViewListener supplied by the host through setListener. The mic button
 * is handled here: it flips its selected state and asks the listener to toggle audio. Glide
 * request builders are prepared in onCreate, so views are bound in onCreateView and updateProfile
 * can only run after both. setListener must be called before any click or updateProfile call,
 * since both use mListener.
 */
package com.zalleria.alo.apps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.zalleria.alo.R;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.rtc.RtcRoom;
import com.zalleria.alo.util.AloApplicationPrefs;

public class SkipViewFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SkipViewFragment.class.getSimpleName();

    private TextView mDisplayName;
    private ImageView mProfile;
    private TextView mCoin;
    private TextView mLocation;
    private TextView mWhatsUp;
    private Button mLikeButton;
    private Button mDislikeButton;
    private ImageButton mMicOnOffButton;
    private SkipViewListener mListener;

    /**
     * Builder for the full-size profile photo; it is also the base the thumbnail builder is cloned
     * from in onCreate.
     */
    private DrawableRequestBuilder<Photo> mPhotoRequestManager;
    private DrawableRequestBuilder<Photo> mThumbRequestManager;

    public static SkipViewFragment newInstance() {
        return new SkipViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Round-cropped photos with both the memory cache and the disk cache turned off, so each
        // load goes back to the network.
        DrawableRequestBuilder<Photo> request = Glide.with(this)
                .from(Photo.class)
                .transform(new RoundCropTransformation(getContext()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        mPhotoRequestManager = request;
        // Cloning keeps dontAnimate on the thumbnail builder only; applying it to request directly
        // would also change the builder used for the full photo.
        mThumbRequestManager = request.clone().dontAnimate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_live_chat_skipview_layout, container, false);
        mProfile = (ImageView) v.findViewById(R.id.image);
        // The coin count comes from the shared preference star_coin and reads 0 when nothing has
        // been stored yet.
        int amount = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mCoin = (TextView) v.findViewById(R.id.star_coin);
        mCoin.setText(String.valueOf(amount));
        mCoin.setOnClickListener(this);
        mDisplayName = (TextView) v.findViewById(R.id.display_name);
        mLocation = (TextView) v.findViewById(R.id.location);
        mWhatsUp = (TextView) v.findViewById(R.id.whatsup);
        mLikeButton = (Button) v.findViewById(R.id.btn_like);
        mLikeButton.setOnClickListener(this);
        mDislikeButton = (Button) v.findViewById(R.id.btn_dislike);
        mDislikeButton.setOnClickListener(this);
        mMicOnOffButton = (ImageButton) v.findViewById(R.id.btn_voice);
        mMicOnOffButton.setOnClickListener(this);
        // Show, skip and stop have no fields of their own; they are only reported to the listener
        // through onViewClick.
        v.findViewById(R.id.btn_show).setOnClickListener(this);
        v.findViewById(R.id.btn_skip).setOnClickListener(this);
        v.findViewById(R.id.btn_stop).setOnClickListener(this);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (mListener != null) {
            mListener.onSkipViewHiddenChange(hidden);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every id other than btn_voice goes to the listener, including the coin text and the like
        // and dislike buttons.
        if (id != R.id.btn_voice) {
            mListener.onViewClick(view);
        } else {
            SkipViewFragment.this.toggleAudioState();
        }
    }

    public void setListener(SkipViewListener listener) {
        mListener = listener;
    }

    /**
     * Builds the photo and thumbnail URLs from the uid with the file names main.jpg and
     * main_thumb.jpg. The thumbnail request runs alongside the full one and is shown until the
     * full image cross-fades in.
     */
    private void setProfile(String uid, ImageView profile) {
        String pictureUrl = String.format("https://photos.example/profile/%s/%s", uid, "main.jpg");

        mPhotoRequestManager
                .load(new Photo(pictureUrl))
                .thumbnail(mThumbRequestManager.load(new Photo(String.format("https://photos.example/profile/%s/%s",
                        uid, "main_thumb.jpg"))))
                .crossFade()
                .into(new GlideDrawableImageViewTarget(profile));
    }

    /**
     * Refreshes every field from the room data and re-reads the coin balance, because it may have
     * changed since the view was created. The like and dislike counts are shown as the button
     * labels.
     */
    public void updateProfile(RtcRoom roomData) {
        setProfile(roomData.mUid, mProfile);
        mDisplayName.setText(roomData.mDisplayName);
        mLocation.setText(roomData.mCountryName);
        mWhatsUp.setText(roomData.mWhatsup);
        mLikeButton.setText(String.valueOf(roomData.mLike));
        mDislikeButton.setText(String.valueOf(roomData.mDislike));
        int amount = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
        mCoin.setText(String.valueOf(amount));
        // The mic button's selected state mirrors the listener's current audio state rather than
        // any value kept in this fragment.
        mMicOnOffButton.setSelected(mListener.isAudioEnabled());
    }

    /**
     * Sets the button to the inverse of the current state before asking the listener to toggle, so
     * the icon already shows the state audio is switching to.
     */
    private void toggleAudioState() {
        boolean state = mListener.isAudioEnabled();
        mMicOnOffButton.setSelected(!state);
        mListener.toggleAudioState();
    }

    public interface SkipViewListener {
        void onViewClick(View v);
        void onSkipViewHiddenChange(boolean hidden);
        boolean isAudioEnabled();
        void toggleAudioState();
    }
}

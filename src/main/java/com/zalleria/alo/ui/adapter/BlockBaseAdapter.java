/*
 * Drives a RecyclerView of blocked friends: each row shows a name, a rounded profile thumbnail
 * loaded through Glide, a tap target that opens a profile fragment and an unblock button. When the
 * list is empty, a single placeholder row is shown instead. Binding fills a BlockedFriendHolder
 * through four setters. The unblock button sends an unblock command; on success the result is
 * stored in the database and announced with a FriendListEvent, and failures are only logged.
 */
package com.zalleria.alo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.R;
import com.zalleria.alo.apps.ProfileUserFragment;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.network.FriendsApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BlockBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    public static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    private final static int TYPE_ITEM = 0;
    /**
     * The value only has to differ from TYPE_ITEM so that onCreateViewHolder picks the placeholder
     * layout.
     */
    private final static int TYPE_EMPTY = 404;

    /**
     * Layout id inflated for each friend row; it must contain the views that BlockedFriendHolder
     * looks up.
     */
    private final int mResource;
    private final Context mContext;
    /**
     * Decoded once here and reused by every row as both its placeholder and its error image.
     */
    private final Bitmap mDefaultBitmap;
    private final RequestManager mRequestManager;
    private ArrayList<FriendModel> mDataList = new ArrayList<>();

    public BlockBaseAdapter(Context context, ArrayList<FriendModel> dataList, RequestManager requestManager, int resource) {
        // Runs before the other fields are assigned, but it only touches mDataList, which already
        // holds an empty list, so the clear step empties only that initial list.
        setItemList(dataList);
        mContext = context;
        mRequestManager = requestManager;
        mResource = resource;
        mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_default_profile_man_gray);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(vg.getContext());

        View fragmentView;
        if (viewType == TYPE_ITEM) {
            fragmentView = inflater.inflate(mResource, vg, false);
            return new BlockedFriendHolder(fragmentView);
        } else {
            fragmentView = inflater.inflate(R.layout.empty_view_block, vg, false);
            return new EmptyHolder(fragmentView);
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when there is no data so the placeholder can be shown: 0 friends give 1
        // row, and 3 friends give 3 rows.
        return mDataList.size() > 0 ? mDataList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Ignores position: the type depends only on whether the list is empty, which matches the
        // single extra row counted in getItemCount.
        if (mDataList.size() == 0) {
            return TYPE_EMPTY;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The placeholder row has nothing to bind, so only real rows are cast and filled.
        if (getItemViewType(position) != TYPE_EMPTY) {
            BlockedFriendHolder cloneObj  = (BlockedFriendHolder) viewHolder;

            FriendModel friendModel = mDataList.get(position);

            setDisplayName(cloneObj, friendModel);
            setProfileImage(cloneObj, friendModel);
            setEvent(cloneObj, friendModel);
            setUnblock(cloneObj, friendModel);
        }
    }

    private void setDisplayName(BlockedFriendHolder cloneObj, FriendModel userInfo) {
        // TextUtils.isEmpty covers both a null name and an empty one, so either shows the fallback
        // text.
        if (!TextUtils.isEmpty(userInfo.getDisplayName())) {
            cloneObj.title.setText(userInfo.getDisplayName());
        } else {
            cloneObj.title.setText(NOT_EXIST_DISPLAY_NAME);
        }
    }

    private void setProfileImage(final BlockedFriendHolder cloneObj, FriendModel friendModel) {
        String path = String.format("https://storage.example/profile/%s/%s", friendModel.getUid(), "main_thumb.jpg");
        final ImageView imageView = cloneObj.image;

        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), mDefaultBitmap);
        // The radius is half the longer side, which turns a square bitmap into a circle; a 120x100
        // bitmap gets a radius of 60.
        roundDrawable.setCornerRadius(Math.max(mDefaultBitmap.getWidth(), mDefaultBitmap.getHeight()) / 2.0f);
        // Holders are recycled, so a load still pending for the previous friend is cancelled
        // before a new target replaces it; otherwise its late result could overwrite this row's
        // image.
        if (cloneObj.simpleTarget != null) {
            Glide.clear(cloneObj.simpleTarget);
        }
        cloneObj.simpleTarget = new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                Bitmap imageBitmap = ((GlideBitmapDrawable)resource).getBitmap();
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), imageBitmap);
                roundDrawable.setCornerRadius(Math.max(imageBitmap.getWidth(), imageBitmap.getHeight()) / 2.0f);
                roundDrawable.setAntiAlias(true);

                imageView.setImageDrawable(roundDrawable);
            }
        };

        // The rounded default shows at once and also serves as the error image if the load fails.
        imageView.setImageDrawable(roundDrawable);
        // Memory and disk caching are both turned off, so every bind requests the thumbnail from
        // its source again.
        mRequestManager.load(path)
                .error(roundDrawable)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(cloneObj.simpleTarget);
    }

    private void setUnblock(final BlockedFriendHolder cloneObj, final FriendModel userInfo) {
        cloneObj.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestUnblockFriend(userInfo);
            }
        });
    }

    public void setItemList(ArrayList<FriendModel> itemList) {
        // Passing a different list empties the old list object in place before the reference is
        // swapped, while passing the same list skips the clear so its items survive. The adapter
        // keeps the caller's list, not a copy.
        if (mDataList != itemList) {
            clearDataList();
        }
        mDataList = itemList;
        notifyDataSetChanged();
    }

    private void clearDataList() {
        mDataList.clear();
    }

    private void setEvent(BlockedFriendHolder cloneObj, final FriendModel userInfo) {
        cloneObj.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mContext must be a FragmentActivity. If a fragment tagged block is already
                // present, the tap is ignored, so repeated taps cannot stack several profile
                // screens.
                Fragment prev = ((FragmentActivity)mContext).getSupportFragmentManager().findFragmentByTag("block");
                if (prev != null) { return; }

                ProfileUserFragment dialog = ProfileUserFragment.newInstance(userInfo.getUid(), null, 4, false);
                FragmentTransaction fragmentTransaction = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.profile_slide_in_down,R.anim.profile_slide_out_up,
                                                        R.anim.profile_slide_in_down,R.anim.profile_slide_out_up);
                // Replacing into the container and adding to the back stack under the same tag
                // lets Back remove the profile, after which the tag check above lets a new tap
                // through.
                fragmentTransaction.replace(R.id.target_fragment_container, dialog, "block");
                fragmentTransaction.addToBackStack("block");
                fragmentTransaction.commit();
            }
        });
    }

    private void requestUnblockFriend(final FriendModel userInfo) {
        FriendsApiCommand friendsApiCommand = new FriendsApiCommand();
        // The saved login credential is sent with the request; an empty string is sent when none
        // is saved.
        friendsApiCommand.fid(userInfo.getUid()).command("unblock")
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {
                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> apiCommand, Observable<FriendsApiResponse> apiResponseObservable) {
                        AppLog.i("[INAPP]", "<FriendsApiResponse> onApiCall(): api command type is " + apiCommand.getClass().getCanonicalName());
                        // The network call runs on the io scheduler, and its callbacks return on
                        // the main thread, where the database write and the event post happen.
                        apiResponseObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<FriendsApiResponse>() {
                            @Override
                            public void onCompleted() {
                                unsubscribe();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are only logged; the friend's state and database entry
                                // stay unchanged.
                                errorEvent("FriendsApiResponse", e);
                            }

                            @Override
                            public void onNext(FriendsApiResponse response) {
                                AppLog.i("[INAPP]", "<FriendsApiResponse> onNext()");

                                // On success the friend's state is set to -1 and written back to
                                // the database, then a FriendListEvent is posted so listeners can
                                // reload; this method does not change the adapter's list.
                                userInfo.setState(-1);
                                AloSoftFactory.get().getDataBase().insertFriend(userInfo);
                                RxEventFactory.get().post(new FriendListEvent());
                            }
                        });
                    }
                }).execute();
    }

    /**
     * Builds a log line from the tag and the kind of error: an HttpException adds its status code,
     * an IOException adds nothing, and anything else adds its toString. For tag FriendsApiResponse
     * and an HTTP 403, the line starts with <FriendsApiResponse> onError(): code 403.
     */
    protected void errorEvent(String tag, Throwable e) {
        String msg = "<" + tag + "> " + "onError()";
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            msg = msg + ": code " + httpException.code() + " response : " + httpException.toString();
        } else if (e instanceof IOException) {
            // Do nothing
        } else {
            msg = msg + ": code " + e.toString();
        }
        AppLog.i("[ALOREST]", msg);
    }
}

/*
 * Builds the "more" screen: a short quick list (gender, region, star balance) and a grid of
 * shortcuts. Each item opens a child fragment in the settings container, an activity, the store
 * review page or a share chooser. Click positions are matched against the GRID_ITEM_ and
 * QUICK_ITEM_ constants, so the item order in setUpQuicks and setUpShortcuts must match them.
 * While resumed, it listens for preference changes and event-bus events to refresh its adapters or
 * clear the back stack, and a back-stack listener restores the title when the stack empties. The
 * first grid cell shows the user's profile photo through a shared Glide request.
 */
package com.zalleria.alo.apps;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalleria.alo.R;
import com.zalleria.alo.glide.Photo;
import com.zalleria.alo.glide.RoundCropTransformation;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.manager.ChatSoftService;
import com.zalleria.alo.ui.event.ActionBarTitleEvent;
import com.zalleria.alo.ui.event.ActionBarUpdateEvent;
import com.zalleria.alo.ui.event.BackPressedEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;
import com.zalleria.alo.util.PrefsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SettingsFragment extends Fragment implements Prefs.OnPreferenceChangeListener {

    private ShortCutsAdapter mShortCutsAdapter;
    private QuicksAdapter mQuicksAdapter;
    private Subscription mSubscribe;
    private Subscription mBackPressed;
    /**
     * Glide request template built once in onCreateView with a round-crop transform, no memory or
     * disk caching and no animation, so every load fetches the photo again.
     */
    private DrawableRequestBuilder<Photo> mRequestManager;
    private FragmentManager.OnBackStackChangedListener mBackStackListener;
    /**
     * ShortCutsAdapter passes glideWidth as both sides of the Glide target, for example 360 by
     * 360.
     */
    public static int glideWidth = 360;
    public static int glideHeight = 640;

    /**
     * Grid positions; they must follow the item order in setUpShortcuts, for example position 7 is
     * the eighth item, support.
     */
    private static final int GRID_ITEM_PROFILE = 0;
    private static final int GRID_ITEM_INTEREST = 1;
    private static final int GRID_ITEM_SETTING = 2;
    private static final int GRID_ITEM_STAR_SHOP = 3;
    private static final int GRID_ITEM_STICKER = 4;
    private static final int GRID_ITEM_ALO_SCORE = 5;
    private static final int GRID_ITEM_ALO_SHARE = 6;
    private static final int GRID_ITEM_CS_CENTER = 7;

	/**
	 * Quick-list positions; QUICK_ITEM_MY_STAR also picks the row type that shows the star
	 * balance.
	 */
	private static final int QUICK_ITEM_GENDER = 0;
    private static final int QUICK_ITEM_REGION = 1;
    private static final int QUICK_ITEM_MY_STAR = 2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The listener is kept in a field so onDestroyView can remove this same instance.
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    int count = manager.getBackStackEntryCount();
                    // A count of zero means every child fragment has been popped. The title goes
                    // back to "more" only if the host's current page is 3, and the cast requires
                    // the host to be an AloActivity.
                    if (count == 0) {
                        AloActivity activity = (AloActivity) getContext();
                        if (activity.getCurrentPage() == 3) {
                            RxEventFactory.get().post(new ActionBarTitleEvent(getString(R.string.more)));
                        }
                    }
                }
            }
        });



        // Built before setUpShortcuts because the grid's first cell loads through it.
        mRequestManager = Glide.with(this).from(Photo.class)
                .transform(new BitmapTransformation[]{new RoundCropTransformation(getContext())})
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();


        // Both adapters must exist before onResume calls updateStar.
        setUpQuicks(rootView);
        setUpShortcuts(rootView);
        return rootView;
    }

    /**
     * Returns true when expire_millis is at or before the current time. The GMT zone and locale do
     * not change the result, because getTimeInMillis is epoch milliseconds. For example, now minus
     * 1 gives true, and now plus 1000 gives false.
     */
    public static boolean isExpireDatetime(long expire_millis) {
        Locale userLocale = AndroidContext.instance().getApplication().getResources().getConfiguration().locale;
        Calendar cal_now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), userLocale);
        cal_now.setTimeInMillis(System.currentTimeMillis());
        if (expire_millis <= cal_now.getTimeInMillis()) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so preference changes refresh the list only
        // while visible; the immediate updateStar catches changes made while paused.
        PrefsImpl.getPrefs().registerOnPreferenceChangeListener(this);
        updateStar();
        // Handled on the main thread because it refreshes an adapter bound to a view.
        mSubscribe = RxEventFactory.get().subscribe(ActionBarUpdateEvent.class, new Action1<ActionBarUpdateEvent>() {
            @Override
            public void call(ActionBarUpdateEvent actionBarUpdateEvent) {
                updateProfile();
            }
        }, AndroidSchedulers.mainThread());

        mBackPressed = RxEventFactory.get().subscribe(BackPressedEvent.class, new Action1<BackPressedEvent>() {
            @Override
            public void call(BackPressedEvent backPressedEvent) {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once,
                // returning to this screen.
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        AppLog.i("[ALO]", "SettingsFragment.onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each onResume creates new subscriptions, so releasing both here keeps them from piling
        // up across resumes.
        mSubscribe.unsubscribe();
        mBackPressed.unsubscribe();
        PrefsImpl.getPrefs().unregisterOnPreferenceChangeListener(this);
        AppLog.i("[ALO]", "SettingsFragment.onPause()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener added in onCreateView.
        getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onPreferenceChanged(SharedPreferences sharedPref, String key) {
        updateStar();
    }

    private void setUpQuicks(View rootView) {
        ArrayList<ItemSet> items = new ArrayList<>(Arrays.asList(
                ItemSet.create(getString(R.string.gender), R.drawable.ico_more_list_gender),
                ItemSet.create(getString(R.string.region), R.drawable.ico_more_list_region),
                ItemSet.create(getString(R.string.mystar), R.drawable.ico_more_list_mystar)
        ));

        mQuicksAdapter = new QuicksAdapter(getContext(), items);

        ListView listView = (ListView) rootView.findViewById(R.id.settings_quick_list);
        listView.setAdapter(mQuicksAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
					case QUICK_ITEM_GENDER :
						onGenderItemClick();
						break;

                    case QUICK_ITEM_REGION :
                        onRegionItemClick();
                        break;

                    // The star row opens the same star store as the grid's star-shop cell.
                    case QUICK_ITEM_MY_STAR :
                        onStarShopClick();
                        break;
                }
            }
        });
    }

    private void setUpShortcuts(View rootView) {
        ArrayList<ItemSet> items = new ArrayList<>(Arrays.asList(
                ItemSet.create(getString(R.string.profile), R.drawable.ico_more_interest),
                ItemSet.create(getString(R.string.interest), R.drawable.ico_more_interest),
                ItemSet.create(getString(R.string.settings_common), R.drawable.ico_more_setting),
                ItemSet.create(getString(R.string.starshop), R.drawable.ico_more_starshop),
                ItemSet.create(getString(R.string.settings_sticker), R.drawable.ico_more_sticker),
                ItemSet.create(getString(R.string.reviews), R.drawable.ico_more_aloscore),
                ItemSet.create(getString(R.string.sharealo), R.drawable.ico_more_aloshare),
                ItemSet.create(getString(R.string.support), R.drawable.ico_more_cscenter)
        ));

        GridView gridView = (GridView) rootView.findViewById(R.id.settings_shortcut_grid);
        gridView.setAdapter(mShortCutsAdapter = new ShortCutsAdapter(getContext(), items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case GRID_ITEM_PROFILE:
                        onProfileClick();
                        break;

                    case GRID_ITEM_INTEREST:
                        onInterestClick();
                        break;

                    case GRID_ITEM_SETTING:
                        onSettingClick();
                        break;

                    case GRID_ITEM_STAR_SHOP:
                        onStarShopClick();
                        break;

                    case GRID_ITEM_STICKER:
                        // The sticker and support cells start activities; the others replace the
                        // child fragment instead.
                        getActivity().startActivity(
                                new Intent(getContext(), StickerStoreActivity.class));
                        break;

                    case GRID_ITEM_ALO_SCORE:
                        initMarketReview();
                        break;

                    case GRID_ITEM_ALO_SHARE:
                        sendShareFilterIntent();
                        break;

                    case GRID_ITEM_CS_CENTER:
                        getActivity().startActivity(new Intent(getContext(), SettingsCsCenterActivity.class));
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Replaces the settings container and pushes a back-stack entry named with the profile string;
     * the other click handlers push unnamed entries. Popping the last entry fires the title reset
     * in the back-stack listener.
     */
    public void onProfileClick() {
        FragmentManager fm = getFragmentManager();
        // getUid requires ChatSoftService to have a current user.
        Fragment fragment = SettingProfileFragment.newInstance(getUid(), true);
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(getString(R.string.profile)).commit();
    }

    public void onInterestClick() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = SettingParamsFragment.newInstance();
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(null).commit();
    }

    public void onSettingClick() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = SettingCommonFragment.newInstance();
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(null).commit();
    }

    public void onStarShopClick() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = StarStoreFragment.newInstance();
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(null).commit();
    }

    public void onGenderItemClick() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = SettingGenderFragment.newInstance();
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(null).commit();
    }

    public void onRegionItemClick() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = SettingRegionFragment.newInstance();
        fm.beginTransaction().replace(R.id.settings_content_container, fragment)
                .addToBackStack(null).commit();
    }

    private String getUid() {
        return ChatSoftService.get().getCurrentUser().getUid();
    }

    private void updateStar() {
        // Re-runs QuicksAdapter.getView, which reads star_coin again.
        mQuicksAdapter.notifyDataSetChanged();
    }

    private void updateProfile() {
        // Re-runs ShortCutsAdapter.getView, which starts a new profile photo load for cell 0.
        mShortCutsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one share intent for each known target that is installed, in fixed order. The first
     * becomes the chooser's main intent and the rest become extra initial entries. For example, if
     * only the facebook and gmail matches exist, the chooser is built on the facebook intent with
     * gmail as an extra.
     */
    private void sendShareFilterIntent() {

        String subject = getActivity().getResources().getString(R.string.sharealotitle);
        // The store listing link, built from this app's package name, is formatted into the
        // sharealocontent string.
        String message = String.format(getActivity().getResources().getString(R.string.sharealocontent),"http://play.google.com/store/apps/details?id="  + getActivity().getPackageName());

        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = getShareIntent("facebook", subject, message);
        if (shareIntent != null) {
            targetShareIntents.add(shareIntent);
        }
        shareIntent = getShareIntent("twitter", subject, message);
        if (shareIntent != null) {
            targetShareIntents.add(shareIntent);
        }

        shareIntent = getShareIntent("com.google.android.apps.plus", subject, message);
        if (shareIntent != null) {
            targetShareIntents.add(shareIntent);
        }

        shareIntent = getShareIntent("gmail", subject, message);
        if (shareIntent != null) {
            targetShareIntents.add(shareIntent);
        }

        shareIntent = getShareIntent("mms", subject, message);
        if (shareIntent != null) {
            targetShareIntents.add(shareIntent);
        }

        // none of the known share targets is installed
        if (targetShareIntents.isEmpty()) {
            return;
        }

        // remove(0) takes the first intent out so it is not also listed among the extra entries.
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getActivity().getResources().getString(R.string.sharealo));

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);

    }

    /**
     * Queries every handler of ACTION_SEND for text/plain and takes the first whose lowercased
     * package or activity name contains type. That intent gets the subject, text and image stream
     * and is pinned to the package. Returns null when nothing matches.
     */
    private Intent getShareIntent(String type, String subject, String text) {
        boolean found = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

        if (resInfo == null) {
            // No apps are registered
            return null;
        }

        for (ResolveInfo info : resInfo) {
            // This is a substring match, so "mms" matches any package containing those letters;
            // the first match in PackageManager order wins.
            if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                    info.activityInfo.name.toLowerCase().contains(type)) {

                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, text);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("https://images.example/share_posting_image.png"));
                // Pinning the package sends this chooser entry straight to that app.
                share.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }

        if (found) {
            return share;
        }

        return null;
    }

    private void initMarketReview() {
        // Needs an app that handles market: URIs; without one, nothing is opened.
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getActivity().getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every row uses list_item_mystar. Rows of view type 0, the star row, show the star_coin
     * count, and rows of type 1 hide it.
     */
    public class QuicksAdapter extends ArrayAdapter<ItemSet> {

        public QuicksAdapter(Context context, ArrayList<ItemSet> items) {
            super(context, R.layout.list_item_mystar, items);
        }

        @Override
        public int getItemViewType(int position) {
            // Position 2 gives type 0 and all other positions give 1; getView uses this to decide
            // whether to show the badge.
            return position == QUICK_ITEM_MY_STAR ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemSet item = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_item_mystar, parent, false);
            }
            TextView starCoin = (TextView) convertView.findViewById(R.id.star_coin);
            // Visibility is set in both branches because a recycled row may come from the other
            // type.
            if (getItemViewType(position) == 1) {
                starCoin.setVisibility(View.GONE);
            } else {
                starCoin.setVisibility(View.VISIBLE);
                // Shows 0 when star_coin was never stored.
                int star_coin = AloApplicationPrefs.getPrefs().getInt("star_coin", 0);
                starCoin.setText(Integer.toString(star_coin));
            }
            ((ImageView) convertView.findViewById(R.id.ico_item)).setBackground(
                    ResourcesCompat.getDrawable(getResources(), item.getIcon(), getContext().getTheme()));
            ((TextView) convertView.findViewById(R.id.item_id)).setText(item.getName());
            return convertView;
        }
    }

    /**
     * Cell 0 shows the profile photo loaded by Glide; the other cells show their static icon above
     * the label.
     */
    public class ShortCutsAdapter extends ArrayAdapter<ItemSet> {

        public ShortCutsAdapter(Context context, ArrayList<ItemSet> items) {
            super(context, R.layout.grid_item_settings, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemSet item = getItem(position);
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(
                        R.layout.grid_item_settings, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.item_name);
            textView.setText(item.getName());

            // 이미지 지정
            if (position != 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
            } else {
                // 40dp in pixels, for example 120 px at density 3.0.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                String uid = getUid();
                String imageUrl = String.format("https://storage.example/profile/%s/main_thumb.jpg", uid);
                Bitmap placeholderBitmap = null;

                // Decodes the stock avatar and scales it to a 40dp square; an OutOfMemoryError is
                // printed, not rethrown.
                try {
                    placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_noprofile_man2);
                    placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, size, size, true);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }

                RoundedBitmapDrawable placeholder = RoundedBitmapDrawableFactory.create(getContext().getResources(), placeholderBitmap);
                // A radius of half the larger side turns the square into a circle, for example 60
                // for a 120 px bitmap.
                placeholder.setCornerRadius(Math.max(placeholderBitmap.getWidth(), placeholderBitmap.getHeight()) / 2.0f);

                mRequestManager.load(new Photo(imageUrl))
                        .placeholder(placeholder)
                        .into(new SimpleTarget<GlideDrawable>(glideWidth, glideWidth) {
                            @Override
                            public void onLoadStarted(Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                // Shows the round placeholder above the label while the photo
                                // loads.
                                textView.setCompoundDrawablesWithIntrinsicBounds(null, placeholder, null, null);
                            }

                            @Override
                            public void onResourceReady(GlideDrawable resourceBitmap, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                // 40dp 크기로 이미지 생성
                                int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                                // Draws the loaded drawable into a new 40dp ARGB bitmap, scaled to
                                // its bounds, so the photo matches the placeholder size whatever
                                // the Glide target size.
                                Bitmap viewToBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(viewToBitmap);
                                resourceBitmap.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                resourceBitmap.draw(canvas);
                                textView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), viewToBitmap), null, null);
                            }
                        });
            }

            return convertView;
        }

    }

    /**
     * Immutable pair of a label and a drawable resource id used by both adapters.
     */
    private static class ItemSet {
        private String mName;
        private int mIcon;

        public ItemSet(String name, int icon) {
            mName = name;
            mIcon = icon;
        }

        public static ItemSet create(String name, int icon) {
            return new ItemSet(name, icon);
        }

        public String getName() {
            return mName;
        }

        public int getIcon() {
            return mIcon;
        }
    }
}

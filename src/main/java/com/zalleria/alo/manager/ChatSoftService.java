/*
 * Keeps the matching parameters fetched from the server and turns the user's saved matching
 * preferences into a RandomChatSpec. It also tracks the chat sessions that are open, stores the
 * logged-in user in preferences and reads it back, and passes per-session states to an
 * RtcChatState. Call initialize or createIfNotReady first to start the parameter load; buildSpec
 * refuses to work until a successful response has set the ready flag. Callers of getParameters are
 * either answered at once or queued until the load completes. The state guarded by mLock is shared
 * between the main-thread Rx callbacks and any caller.
 */
package com.zalleria.alo.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalleria.alo.SoftFactory;
import com.zalleria.alo.SoftService;
import com.zalleria.alo.model.AuthApiResponse;
import com.zalleria.alo.model.ParamsApiResponse;
import com.zalleria.alo.model.PrefsCheck;
import com.zalleria.alo.model.User;
import com.zalleria.alo.network.RandomChatSpec;
import com.zalleria.alo.network.RandomChatSpecFactory;
import com.zalleria.alo.network.commad.ParamsApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.rtc.ChatSession;
import com.zalleria.alo.rtc.RtcChatState;
import com.zalleria.alo.util.AppLog;
import com.zalleria.alo.util.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ChatSoftService extends SoftService implements RandomChatSpecFactory
{
    private static final String SEPARATOR = "/";

    /** lock to {@link #mReady} and {@link #mParams} */
    private final Object mLock = new Object();

    /**
     * True only after a response whose isSuccess() returned true has been stored; a failed load
     * resets it to false.
     */
    private boolean mReady = false;

    // RestApiCommand (loading) started.
    private boolean isLoaderStarted = false;

    private ParamsApiResponse mParams;

    /** lock to {@link #mParamsListeners} */
    private final Object mParamsListenerLock = new Object();

    /**
     * Listeners waiting for parameters; onCompleted answers and clears them only after a
     * successful load, so after a failure they wait for a later load.
     */
    private ArrayList<OnParseParamsListener> mParamsListeners = new ArrayList<>();

    /**
     * Sessions registered through addToReadyChatList; access goes through the synchronized methods
     * so close() cannot run while the set is being changed.
     */
    private HashSet<ChatSession> mReadyChats = new HashSet<>();

    private RtcChatState mRtcChatState = new RtcChatState();

    private User mUser;

    public interface OnParseParamsListener
    {
        void onParseParamsComplete(ParamsApiResponse params);
    }

    static class ParamSet
    {
        String display;
        JsonElement item;
    }

    private ChatSoftService()
    {
        super(null);
    }

    public ChatSoftService(SoftFactory softFactory)
    {
        super(softFactory);
    }

    /**
     * Casts whatever the shared SoftFactory returns as its chat service, so that service must be a
     * ChatSoftService.
     */
    public static ChatSoftService get()
    {
        return (ChatSoftService) getSoftFactory().getChatService();
    }

    @Override
    public boolean buildSpec(RandomChatSpec spec)
    {
        // mParams is only usable after a successful load, so without it no spec is built and the
        // caller gets false.
        if (!mReady)
        {
            AppLog.e("[PARAMS]", "discover params are not ready to build.");
            return false;
        }

        Prefs pref = getSoftFactory().getApplicationPrefs();
        // Preferences store each selection as one "/"-joined string; an empty or missing value
        // yields an empty array, meaning no choice was made.
        String[] ages = deserialize(pref.getString("matching_age",""));

        // 나이 선택이 안되었으면
        if(ages.length == 0)
        {
            // With no choice, the first entry of the server's age "list" is used as the default
            // and marked primary.
            JsonObject ageStruct = mParams.getAge().getAsJsonArray("list").get(0).getAsJsonObject();
            String ageDisplay = ageStruct.get("display").getAsString();
            spec.addAge(ageDisplay, ageStruct.get("value"), true);
        }
        else
        {
            // Only the first saved age is used; it counts as primary when it matches the display
            // text of the list's first entry, e.g. the saved value "All" is primary only if that
            // entry's display is also "All".
            boolean primary = mParams.getAge()
                    .getAsJsonArray("list")
                    .get(0)
                    .getAsJsonObject()
                    .get("display")
                    .getAsString().equals(ages[0]);
            JsonElement ageStruct = mParams.getAgeValue(ages[0]);
            spec.addAge(ages[0], ageStruct, primary);
        }

        String[] genders = deserialize(pref.getString("matching_gender",""));
        if(genders.length == 0)
        {
            JsonObject genderStruct = mParams.getGender().getAsJsonArray("list").get(0).getAsJsonObject();
            String genderDisplay = genderStruct.get("display").getAsString();
            spec.addGender(genderDisplay, genderStruct.get("value"), true);
        }
        else
        {
            boolean primary = mParams.getGender()
                    .getAsJsonArray("list")
                    .get(0)
                    .getAsJsonObject()
                    .get("display")
                    .getAsString().equals(genders[0]);
            JsonElement genderStruct = mParams.getGenderValue(genders[0]);
            spec.addGender(genders[0], genderStruct, primary);
        }

        String[] regions = deserialize(pref.getString("matching_region",""));
        if(regions.length == 0)
        {
            JsonObject regionStruct = mParams.getRegion().getAsJsonArray("list").get(0).getAsJsonObject();
            String regionDisplay = regionStruct.get("display").getAsString();
            spec.addRegion(regionDisplay, regionStruct.get("value"), true);
        }
        else
        {
            JsonArray array = new JsonArray();
            // Regions are added in saved order: a "global" region is added as primary and stops
            // the loop, a "local" region is added as non-primary and stops the loop, and any other
            // type is added and the loop goes on.
            for (String region : regions)
            {
                JsonObject regionStruct = mParams.getRegionValue(region).getAsJsonObject();
                String type = regionStruct.get("type").getAsString();
                if (type.equals("global")) {
                    spec.addRegion(region,  regionStruct, true);
                    break;
                }
                else if (type.equals("local")) {
                    spec.addRegion(region,  regionStruct, false);
                    break;
                }
                else {
                    spec.addRegion(region,  regionStruct, false);
                }
            }
        }

        String[] languages = deserialize(pref.getString("matching_language",""));
        if(languages.length == 0)
        {
            JsonObject langStruct = mParams.getLanguage().getAsJsonArray("list").get(0).getAsJsonObject();
            String langDisplay = langStruct.get("display").getAsString();
            spec.addLanguage(langDisplay, langStruct.get("value"), true);
        }
        else
        {
            JsonArray array = new JsonArray();
            // A "global" language is added as primary and ends the loop; every other language is
            // added as non-primary and the loop continues, so one spec can carry several
            // languages.
            for (String lang : languages)
            {
                JsonObject langStruct = mParams.getLanguageValue(lang).getAsJsonObject();
                String type = langStruct.get("type").getAsString();
                if (type.equals("global")) {
                    spec.addLanguage(lang, langStruct, true);
                    break;
                }
                else {
                    spec.addLanguage(lang,  langStruct, false);
                }
            }
        }

        // checked interests; the interest state stays "all" until one is checked
        String interests = pref.getString("matching_interest", "");
        // Gson gives null for an empty string, so a user who never saved interests takes the else
        // branch.
        List<PrefsCheck> checks = new Gson().fromJson(interests, new TypeToken<List<PrefsCheck>>(){}.getType());
        if (checks != null)
        {
            // Starts in the "all" state and switches to false at the first checked item, so the
            // state is true only when no item is checked.
            spec.interestState(true);
            for (PrefsCheck check : checks)
            {
                if (check.isCheck())
                {
                    spec.addInterest(check.getKey());
                    spec.interestState(false);
                }
            }
        }
        else
        {
            spec.interestState(true);
        }

        spec.setPhotoValue(false); // photofilter

        return true;
    }

    /**
     * Returns false when the session is already in the set.
     */
    public synchronized boolean addToReadyChatList(ChatSession chat)
    {
        return mReadyChats.add(chat);
    }

    public synchronized boolean removeFromReadyChatList(ChatSession chat)
    {
        return mReadyChats.remove(chat);
    }

    /**
     * Disconnects every registered session and then empties the set; holding the instance lock
     * keeps other threads from adding or removing sessions during the sweep.
     */
    public synchronized void close()
    {
        for (ChatSession session : mReadyChats)
        {
            session.disconnect();
        }
        mReadyChats.clear();
    }

    /**
     * Disconnects the session even when it was never registered; the result is true only if it was
     * in the set, and false for null.
     */
    public boolean close(ChatSession session)
    {
        boolean result = false;
        if (session != null)
        {
            session.disconnect();
            result = removeFromReadyChatList(session);
        }

        return result;
    }

    public boolean isReady()
    {
        return mReady;
    }

    /**
     * A listener is called at once on the calling thread if parameters are ready; otherwise it is
     * queued and later called from onCompleted on the main thread. Checking and queuing under
     * mLock stops a listener from being queued just after the ready flag is set.
     */
    public void getParameters(OnParseParamsListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException();
        }

        synchronized (mLock)
        {
            if (mReady)
            {
                // already ready?
                listener.onParseParamsComplete(mParams);
            }
            else
            {
                mParamsListeners.add(listener);
            }
        }
    }

    // params 를 받은 api 커맨드를 세팅해 주자
    private void setParameters(ParamsApiResponse params)
    {
        // The ready flag is set to true here, but onNext overwrites it inside the same lock with
        // the real success result.
        synchronized (mLock)
        {
            mReady = true;
            mParams = params;
        }
    }

    /**
     * Loads the user from preferences only once, then starts the parameter load; if a load is
     * already running or finished, initialize only logs an error.
     */
    public void createIfNotReady()
    {
        if(mUser == null)
        {
            AppLog.i("[ALO]", "ChatSoftService. createIfNotReady");
            mUser = loadUser();
        }
        initialize();
    }

    public void initialize()
    {
        if (!mReady && !isLoaderStarted)
        {

            ParamsApiCommand command = new ParamsApiCommand();
            command.event(new RestApiCommand.ApiCallEvent<JsonObject>()
            {
                @Override
                public void onApiCall(RestApiCommand<? extends JsonObject> target, Observable<JsonObject> api)
                {
                    // The request runs on a new thread and results are observed on the main
                    // thread, so the map into ParamsApiResponse and all callbacks below run on the
                    // main thread.
                    api.subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(new Func1<JsonObject, ParamsApiResponse>()
                            {
                                @Override
                                public ParamsApiResponse call(JsonObject jsonObject)
                                {
                                    return new ParamsApiResponse(jsonObject).build();
                                }
                            })
                            .subscribe(new Subscriber<ParamsApiResponse>()
                            {
                                @Override
                                public void onStart()
                                {
                                    // onStart runs as subscribe() is called, before the request is
                                    // sent, so the flag is already set when initialize returns.
                                    ChatSoftService.this.isLoaderStarted = true;
                                }

                                @Override
                                public void onCompleted()
                                {
                                    ChatSoftService.this.isLoaderStarted = false;
                                    // A response that failed its success check leaves the
                                    // listeners queued for a later load.
                                    if (!mReady)
                                    {
                                        return;
                                    }

                                    for (OnParseParamsListener listener : mParamsListeners)
                                    {
                                        listener.onParseParamsComplete(mParams);
                                    }
                                    mParamsListeners.clear();
                                }

                                @Override
                                public void onError(Throwable e)
                                {
                                    ChatSoftService.this.isLoaderStarted = false;
                                    // Leaves queued listeners in place; only a later successful
                                    // initialize will answer them.
                                    mReady = false;
                                }

                                @Override
                                public void onNext(ParamsApiResponse params)
                                {
                                    boolean isReady;
                                    try
                                    {
                                        // Any exception from the success check counts as a failed
                                        // load, not a crash.
                                        isReady = params.isSuccess();
                                    }
                                    catch (Exception e)
                                    {
                                        isReady = false;
                                    }

                                    synchronized (mLock)
                                    {
                                        setParameters(params);
                                        mReady = isReady;
                                    }
                                }
                            });
                }
            });
            command.execute();
        }
        else
        {
            AppLog.e("[ALO]", "ChatSoftService already started or ready.");
        }
    }

    public User getCurrentUser()
    {
        return mUser;
    }

    /**
     * Keeps the user in memory and writes the server endpoints, the credential and every user
     * field to application preferences so loadUser can rebuild it later. A null user throws before
     * anything is written.
     */
    public void saveUser(AuthApiResponse response)
    {
        String loginCredential = response.getLoginCredential();
        String websocket = response.getWebsocket();
        String rest = response.getRest();
        User user = response.getUser();

        if (user == null)
        {
            throw new NullPointerException("Null user cannot be saved.");
        }
        mUser = user;

        Prefs prefs = SoftFactory.get().getApplicationPrefs();
        prefs.putString("app_login_credential", loginCredential);
        prefs.putString("app_websocket_url", websocket);
        prefs.putString("app_rest_url", rest);

        prefs.putString("user_info_uid", user.getUid());
        prefs.putString("user_info_id", user.getId());
        prefs.putString("user_info_id_type", user.getIdType());
        prefs.putString("user_info_email", user.getEmail());
        prefs.putBoolean("user_info_verified", user.isEmailVerified());
        prefs.putString("user_info_name", user.getName());
        prefs.putString("user_info_name_first", user.getNameFirst());
        prefs.putString("user_info_name_last", user.getNameLast());
        prefs.putString("user_info_name_display", user.getNameDisplay());
        prefs.putInt("user_info_birth_year", user.getBirthYear());
        prefs.putInt("user_info_birth_month", user.getBirthMonth());
        prefs.putInt("user_info_birth_day", user.getBirthDay());
        prefs.putInt("user_info_age_min", user.getAgeMin());
        prefs.putString("user_info_gender", user.getGender());
        prefs.putString("user_info_whatsup", user.getWhatsup());
        prefs.putInt("user_info_like", user.getLike());
        prefs.putInt("user_info_dislike", user.getDislike());

        User.Property property = user.getProperty();
        prefs.putString("user_info_country_code", property.getCountryCode());
        prefs.putString("user_info_country_name", property.getCountryName());
        prefs.putString("user_info_city_name", property.getCityName());
        prefs.putString("user_info_locale", property.getLocale());
        prefs.putString("user_info_timezone", property.getTimezone());

        prefs.putString("user_info_allow_screenshot", user.getSetting().getAllowScreenshot());
    }

    /**
     * Rebuilds a User from the keys written by saveUser; missing keys fall back to empty strings
     * and zeros, except email verified, which defaults to true, and birth year, which defaults to
     * 1900.
     */
    public User loadUser()
    {
        User user = new User();

        Prefs prefs = SoftFactory.get().getApplicationPrefs();
        user.setUid(prefs.getString("user_info_uid", ""));
        user.setId(prefs.getString("user_info_id", ""));
        user.setIdType(prefs.getString("user_info_id_type", ""));
        user.setEmail(prefs.getString("user_info_email", ""));
        user.setEmailVerified(prefs.getBoolean("user_info_verified", true));
        user.setName(prefs.getString("user_info_name", ""));
        user.setNameFirst(prefs.getString("user_info_name_first", ""));
        user.setNameLast(prefs.getString("user_info_name_last", ""));
        user.setNameDisplay(prefs.getString("user_info_name_display", ""));
        user.setBirthYear(prefs.getInt("user_info_birth_year", 1900));
        user.setBirthMonth(prefs.getInt("user_info_birth_month", 0));
        user.setBirthDay(prefs.getInt("user_info_birth_day", 0));
        user.setAgeMin(prefs.getInt("user_info_age_min", 0));
        user.setGender(prefs.getString("user_info_gender", ""));
        user.setWhatsup(prefs.getString("user_info_whatsup", ""));
        user.setLike(prefs.getInt("user_info_like", 0));
        user.setDislike(prefs.getInt("user_info_dislike", 0));

        User.Property property = new User.Property();
        property.setCountryCode(prefs.getString("user_info_country_code", ""));
        property.setCountryName(prefs.getString("user_info_country_name", ""));
        property.setCityName(prefs.getString("user_info_city_name", ""));
        property.setLocale(prefs.getString("user_info_locale", ""));
        property.setTimezone(prefs.getString("user_info_timezone", ""));

        User.Setting setting = new User.Setting();
        setting.setAllowScreenshot(prefs.getString("user_info_allow_screenshot", ""));

        user.setProperty(property);
        user.setSetting(setting);

        return user;
    }

    //Deserialize to single array string
    public static String[] deserialize(String str){

        // Splits on "/", so "kr/us" gives ["kr", "us"]; null or empty gives an empty array rather
        // than [""].
        if(TextUtils.isEmpty(str))
            return new String[0];
        else
            return str.split(SEPARATOR);
    }

    //Serialize to single string with separator
    public static String serialize(List<String> list){

        String str = "";

        // Joins items with "/", so ["kr", "us"] gives "kr/us" and an empty list gives ""; items
        // that contain "/" would split apart in deserialize.
        for(int i=0 ; i < list.size() ; i++) {

            if(i == 0) {
                str =  String.valueOf(list.get(i));
            }else{
                str =  str+SEPARATOR + String.valueOf(list.get(i));
            }
        }
        return str;
    }

    public void updateChatState(ChatSession session, int state)
    {
        mRtcChatState.update(session, state);
    }

    public void removeChatState(ChatSession session)
    {
        mRtcChatState.remove(session);
    }

    public int getChatState()
    {
        return mRtcChatState.getCurrentState();
    }
}

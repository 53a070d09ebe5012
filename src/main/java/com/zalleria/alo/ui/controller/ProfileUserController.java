/*
 * Runs the profile screen for another user. It forwards loaded profile data to the screen, keeps
 * the local friend row in step with that data, and sends like, dislike, friend-command,
 * history-delete and report requests to the server. Each request method builds an API command from
 * the target id and the stored login credential, subscribes to the returned Observable on the io
 * scheduler, and delivers the result or failure on the Android main thread to the single
 * ProfileUserControllerCallback. Friend and history requests also post an Rx event after the
 * callback so that other lists can refresh. Local friend data is read and rewritten through the
 * database obtained from AloSoftFactory.
 */
package com.zalleria.alo.ui.controller;

import android.database.Cursor;
import android.database.SQLException;

import com.google.gson.JsonObject;
import com.zalleria.alo.AloSoftFactory;
import com.zalleria.alo.manager.ProfileDataManager;
import com.zalleria.alo.model.FriendModel;
import com.zalleria.alo.model.FriendsApiResponse;
import com.zalleria.alo.model.ProfileApiResponse;
import com.zalleria.alo.model.ProfileUser;
import com.zalleria.alo.network.DislikeApiCommand;
import com.zalleria.alo.network.FriendsApiCommand;
import com.zalleria.alo.network.HistoryDeleteApiCommand;
import com.zalleria.alo.network.LikeApiCommand;
import com.zalleria.alo.network.SirenApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.ui.event.FriendListEvent;
import com.zalleria.alo.ui.event.HistoryListEvent;
import com.zalleria.alo.ui.event.RxEventFactory;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileUserController extends ProfileController{
    /**
     * These are the values passed as commandType to requestCommandFriend, and onFriendResponse
     * receives the same value back; COMMAND_ADD sends the string request.
     */
    public static final String COMMAND_ADD = "request";
    public static final String COMMAND_ACCEPT = "accept";
    public static final String COMMAND_BLOCK = "block";
    public static final String COMMAND_UNBLOCK = "unblock";
    public static final String COMMAND_HIDE = "hide";

    /**
     * These are the values meant for the type argument of requestSiren, which sends them unchanged
     * with the report.
     */
    public static final String SIREN_TYPE_WORD = "word";
    public static final String SIREN_TYPE_BEHAVIOUR = "behaviour";
    public static final String SIREN_TYPE_ETC = "etc";

    /**
     * Receives every outcome of this controller; the request methods call it from main-thread
     * subscribers, and onLoadError serves both the profile load and every request failure.
     */
    public interface ProfileUserControllerCallback {
        public void onUserInfoLoaded(ProfileApiResponse data);
        public void onFriendResponse(String command, FriendsApiResponse data);
        public void onLikeResponse(JsonObject data);
        public void onDislikeResponse(JsonObject data);
        public void onDeleteResponse(JsonObject data);
        public void onSirenResponse(JsonObject data);
        public void onLoadError();
    }

    /**
     * The single listener for all responses and errors, fixed at construction.
     */
    private ProfileUserControllerCallback mCallback;

    public ProfileUserController(ProfileUserControllerCallback callback) {
        mCallback = callback;
    }

    /**
     * Stores the profile-update time in epoch milliseconds, as a string, under
     * timestamp_profile_updated before anything else, so the stamp is written even when the
     * callback below is skipped.
     */
    @Override
    protected void onUserInfoLoadFinished(ProfileApiResponse data) {
        //timestamp 저장
        AloApplicationPrefs.getPrefs().putString("timestamp_profile_updated",
                String.valueOf(System.currentTimeMillis()));

        //skip the callback while profile data is being updated
        if( !ProfileDataManager.get().isRunning()) {
            mCallback.onUserInfoLoaded(data);
        }
    }

    /**
     * Passes load failures straight to the screen through the same callback that the request
     * methods use on error.
     */
    @Override
    protected void onLoadError() {
        mCallback.onLoadError();
    }

    /**
     * Returns true only when the database reports friend type 2 for fid.
     */
    public boolean isBlocked( final String fid) {
        return AloSoftFactory.get().getDataBase().getFriendType(fid) == 2;
    }

    /**
     * Copies the display name and the like and dislike counts from a server profile onto the
     * stored friend row, then rewrites the row; state and timestamp keep their stored values. If
     * no row exists for the uid, nothing is written.
     */
    public void updateFriend( final ProfileUser userInfo ) {
        FriendModel friend = getDBFriend(userInfo.getUid());
        if(friend != null) {

            friend.setDisplayName(userInfo.getNameDisplay());
            friend.setLike(userInfo.getLike());
            friend.setDislike(userInfo.getDislike());

            AloSoftFactory.get().getDataBase().insertFriend(friend);
        }

        // Posted even when no row exists for the uid, so friend lists reload either way.
        RxEventFactory.get().post(new FriendListEvent());
    }


    /**
     * Builds a FriendModel from the first matching row and returns null when the cursor is null or
     * empty. Column indexes are looked up by name on each call.
     */
    private FriendModel getDBFriend(final String fid) {

        //get profile
        Cursor c = AloSoftFactory.get().getDataBase().getFriendUser(fid);
        FriendModel friend = null;

        if (c != null && c.moveToFirst()) {
            String display = c.getString(c.getColumnIndex("display_name"));
            int like_point = c.getInt(c.getColumnIndex("like_point"));
            int dislike_point = c.getInt(c.getColumnIndex("dislike_point"));
            int state = c.getInt(c.getColumnIndex("state"));
            long timestamp = c.getLong(c.getColumnIndex("timestamp"));

            friend = new FriendModel(fid, display, like_point, dislike_point, state);
            friend.setTimestamp(timestamp);
        }

        // The cursor is closed on both the found and the empty path; a null cursor is skipped.
        if (c != null) {
            c.close();
        }

        return friend;
    }

    /**
     * Rewrites the stored row for fid with a new state, keeping the name and points from the
     * database and stamping the current time in seconds. When there is no row, nothing is written.
     * Database and other exceptions are printed and swallowed, so the caller gets no sign of
     * failure.
     */
    public void saveFriendState(int state, final String fid) {
        Cursor c = null;
        try {
            c = AloSoftFactory.get().getDataBase().getFriendUser(fid);

            if (c != null && c.moveToFirst()) {
                String display = c.getString(c.getColumnIndex("display_name"));
                int like_point = c.getInt(c.getColumnIndex("like_point"));
                int dislike_point = c.getInt(c.getColumnIndex("dislike_point"));

                // The state argument replaces the stored one; the stored timestamp is not read
                // here and is overwritten below.
                FriendModel friend = new FriendModel(fid, display, like_point, dislike_point, state);

                long timestamp = getCurrentTimeStamp();
                friend.setTimestamp(timestamp);

                AloSoftFactory.get().getDataBase().insertFriend(friend);
            }

        } catch(IllegalStateException ex) {
            ex.printStackTrace();
        } catch(SQLException sql) {

            sql.printStackTrace();
        } catch(Exception ex) {

            ex.printStackTrace();

        } finally {
            // The finally block closes the cursor whether the write succeeded, threw or found no
            // row.
            if(c != null) {
                c.close();
            }
        }

    }

    /**
     * Returns epoch seconds, truncated: 5,999 ms gives 5. The profile stamp in
     * onUserInfoLoadFinished uses milliseconds instead.
     */
    private long getCurrentTimeStamp() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Sends a like for fid, using an empty string as the credential when none is stored. On
     * success the raw JsonObject goes to onLikeResponse, and on failure onLoadError is called.
     */
    public void requestLike(String fid) {
        LikeApiCommand likeCommand = new LikeApiCommand();
        likeCommand
                .fid(fid)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>(){

                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {
                        AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + command.getClass().getCanonicalName());
                        // The network call runs on the io scheduler and results are observed on
                        // the main thread, so callback code can touch views.
                        call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {

                                    // Nothing happens on completion; all delivery happens in
                                    // onNext or onError.
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // Here errorEvent, inherited from ProfileController, is
                                        // called before onLoadError; the other request methods
                                        // call the two in the reverse order.
                                        errorEvent("JsonObject", e);
                                        mCallback.onLoadError();
                                    }

                                    @Override
                                    public void onNext(JsonObject jsonObject) {
                                        mCallback.onLikeResponse(jsonObject);
                                    }
                                });
                    }
                })
                .execute();
    }

    /**
     * Follows the same flow as requestLike but delivers the result to onDislikeResponse.
     */
    public void requestDislike(String fid) {
        DislikeApiCommand dislikeCommand = new DislikeApiCommand();
        dislikeCommand
                .fid(fid)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {
                        AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + command.getClass().getCanonicalName());
                        // As in requestLike, the work runs on the io scheduler and results reach
                        // the callback on the main thread.
                        call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mCallback.onLoadError();
                                        errorEvent("JsonObject", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject jsonObject) {
                                        mCallback.onDislikeResponse(jsonObject);
                                    }
                                });
                    }
                })
                .execute();
    }

    /**
     * Sends a friend command, such as COMMAND_BLOCK, for fid. commandType is final so the
     * subscriber can hand it back with the response, which lets one callback tell the commands
     * apart; any string is passed through without a check.
     */
    public void requestCommandFriend(String fid, final String commandType) {
        FriendsApiCommand friendCommand = new FriendsApiCommand();
        friendCommand
                .fid(fid).command(commandType)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<FriendsApiResponse>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends FriendsApiResponse> command, Observable<FriendsApiResponse> call) {
                        AppLog.i("[INAPP]", "<FriendsApiResponse> onApiCall(): api command type is " + command.getClass().getCanonicalName());
                        call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<FriendsApiResponse>() {

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mCallback.onLoadError();
                                        errorEvent("FriendsApiResponse", e);
                                    }

                                    @Override
                                    public void onNext(FriendsApiResponse friendsResponse) {
                                        mCallback.onFriendResponse(commandType, friendsResponse);
                                        // Posted after the callback so friend lists refresh once
                                        // the screen has handled the response.
                                        RxEventFactory.get().post(new FriendListEvent());
                                    }
                                });
                    }
                })
        .execute();
    }

    /**
     * Deletes a single history entry by wrapping hid in a one-element array for the tid field; the
     * response goes to onDeleteResponse.
     */
    public void requestDeleteHistory(String hid) {
        HistoryDeleteApiCommand deleteHistoryCommand = new HistoryDeleteApiCommand();
        deleteHistoryCommand
                .tid(new String[]{hid})
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {
                        AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + command.getClass().getCanonicalName());
                        call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mCallback.onLoadError();
                                        errorEvent("JsonObject", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject response) {
                                        mCallback.onDeleteResponse(response);
                                        // HistoryListEvent follows the callback so history lists
                                        // reload after the deletion.
                                        RxEventFactory.get().post(new HistoryListEvent());
                                    }
                                });
                    }
                })
                .execute();
    }

    /**
     * Reports fid to the server with a type, normally one of the SIREN_TYPE values; the raw
     * response goes to onSirenResponse and failures go to onLoadError.
     */
    public void requestSiren(String fid, String type) {
        SirenApiCommand sirenCommand = new SirenApiCommand();
        sirenCommand
                .fid(fid).type(type)
                .credential(AloApplicationPrefs.getPrefs().getString("app_login_credential", ""))
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {

                    @Override
                    public void onApiCall(RestApiCommand<? extends JsonObject> command, Observable<JsonObject> call) {
                        AppLog.i("[INAPP]", "<JsonObject> onApiCall(): api command type is " + command.getClass().getCanonicalName());
                        call.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mCallback.onLoadError();
                                        errorEvent("JsonObject", e);
                                    }

                                    @Override
                                    public void onNext(JsonObject jsonObject) {
                                        mCallback.onSirenResponse(jsonObject);
                                    }
                                });
                    }
                })
        .execute();
    }

}

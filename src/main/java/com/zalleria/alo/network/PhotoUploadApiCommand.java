/*
 * Uploads a main profile photo and a background photo for a slot as multipart requests on the
 * profile endpoint. The setters turn their inputs into MultipartBody parts up front: the
 * credential becomes a URL-encoded form field, and each file becomes a JPEG file part plus a
 * URL-encoded name part. buildApi issues both uploads with the same slot and credential and merges
 * their replies into one observable. execute forwards that observable to the call event or
 * subscribes it itself.
 */
package com.zalleria.alo.network;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.network.endpoint.ProfileApiEndpoint;
import com.zalleria.alo.network.endpoint.RestApiEndpoint;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class PhotoUploadApiCommand extends RestApiCommand<JsonObject> {

    /**
     * Sent as a plain string, not as a multipart part. slot() rejects only null, so an empty slot
     * is accepted.
     */
    private String mSlot;
    private MultipartBody.Part mCredential;
    private MultipartBody.Part mMainProfileFile;
    private MultipartBody.Part mMainProfileFileName;
    private MultipartBody.Part mBackProfileFile;
    private MultipartBody.Part mBackProfileFileName;

    public PhotoUploadApiCommand() {
    }

    public PhotoUploadApiCommand slot(String slot) {
        if (slot == null) {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }
        this.mSlot = slot;
        return this;
    }

    /**
     * The credential is stored as a ready-built form part named login_credential, encoded through
     * Urls.encode, and both upload requests reuse that same part.
     */
    public PhotoUploadApiCommand credential(String credential) {
        if (TextUtils.isEmpty(credential)) {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }

        // credential 은 항상 string 형태로 보내자.
        this.mCredential = MultipartBody.Part.createFormData("login_credential", Urls.encode(credential));

        return this;
    }

    public PhotoUploadApiCommand mainFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }

        // The media type is always image/jpeg, whatever the file's real format. The file part's
        // filename is the full path, while the separate name part carries only the encoded file
        // name, and both parts use the form field name file.
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        this.mMainProfileFile = MultipartBody.Part.createFormData("file", file.getPath(), requestBody);
        this.mMainProfileFileName = MultipartBody.Part.createFormData("file", Urls.encode(file.getName()));

        return this;
    }

    public PhotoUploadApiCommand backgroundFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }

        // Built the same way as in mainFile, but stored in the background fields, which feed only
        // the uploadProfileBack request.
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        this.mBackProfileFile = MultipartBody.Part.createFormData("file", file.getPath(), requestBody);
        this.mBackProfileFileName = MultipartBody.Part.createFormData("file", Urls.encode(file.getName()));

        return this;
    }

    @Override
    public Observable<JsonObject> buildApi() {
        RestApiEndpoint<?> api = RestApiFactory.get().getApi(RestApiEndpoint.TYPE_PROFILE);

        Observable<JsonObject> mainObservable = ((ProfileApiEndpoint) api.endpoint())
                .uploadProfilePhoto(mSlot, mMainProfileFile, mCredential, mMainProfileFileName);

        Observable<JsonObject> backObservable = ((ProfileApiEndpoint) api.endpoint())
                .uploadProfileBack(mSlot, mBackProfileFile, mCredential, mBackProfileFileName);

        // merge subscribes to both uploads at once and emits each reply as it arrives, so a
        // subscriber may see two JsonObjects in either order. An error from either upload ends the
        // merged stream.
        return Observable.merge(mainObservable, backObservable);
    }

    @Override
    public void execute() {
        Observable<JsonObject> api = buildApi();

        // Without a call event, both upload replies and any error are discarded by the empty
        // handlers.
        if (mApiCallEvent != null) {
            mApiCallEvent.onApiCall(this, api);
        } else {
            api.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }
}

/*
 * Builds and sends an upload of the main profile photo. Each setter checks its argument, stores it
 * and returns this; the file, credential and name are stored as multipart form parts. buildApi
 * gets the profile endpoint from RestApiFactory and calls uploadProfilePhoto with the four fields.
 * execute builds the Observable and routes it to the hook, or subscribes to it itself. Any setter
 * skipped before execute leaves its field null in the call.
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

public class ProfileMainUploadApiCommand extends RestApiCommand<JsonObject>
{
    private String               mSlot;
    private MultipartBody.Part   mFile;
    private MultipartBody.Part   mCredential;
    private MultipartBody.Part   mFileName;

    public ProfileMainUploadApiCommand slot(String slot)
    {
        // Only null is refused, so an empty slot string passes.
        if (slot == null)
        {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }
        mSlot = slot;
        return this;
    }


    public ProfileMainUploadApiCommand file(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }
        // create RequestBody instance from file
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpeg"), file);

        // MultipartBody.Part is used to send also the actual file name
        mFile = MultipartBody.Part.createFormData("file", file.getPath(), requestFile);

        return this;
    }

    public ProfileMainUploadApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        // Sent as a form field named login_credential that holds the output of Urls.encode.
        mCredential = MultipartBody.Part.createFormData("login_credential", Urls.encode(credential));
        return this;
    }

    public ProfileMainUploadApiCommand fileName(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
        {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        // Shares the form field name file with the file part set above.
        mFileName = MultipartBody.Part.createFormData("file", Urls.encode(fileName));
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =  RestApiFactory.get()
                                        .getApi(RestApiEndpoint.TYPE_PROFILE);

        return  ((ProfileApiEndpoint)api.endpoint()).uploadProfilePhoto(mSlot, mFile, mCredential, mFileName);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // When a hook is set, it receives the Observable unsubscribed and chooses the threads.
        // Without a hook, the request runs on io with empty callbacks, so its result and any error
        // are dropped.
        if(mApiCallEvent != null)
        {
            mApiCallEvent.onApiCall(this, observable);
        }
        else
        {
            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Actions.empty(), Actions.empty());
        }
    }




}

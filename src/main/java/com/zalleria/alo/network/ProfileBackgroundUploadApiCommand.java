/*
 * Builds and sends a profile background upload request. Each setter (slot, file, credential,
 * fileName) checks its argument, stores it and returns this for chaining; file, credential and
 * fileName store their values already wrapped as multipart form parts. buildApi reads those
 * fields, gets the profile endpoint from RestApiFactory and passes all four to uploadProfileBack.
 * execute calls buildApi, then either hands the result to the hook or subscribes to it itself.
 * Call the setters before execute, because buildApi passes any field that was never set as null.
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

public class ProfileBackgroundUploadApiCommand extends RestApiCommand<JsonObject>
{
    private String               mSlot;
    private MultipartBody.Part   mFile;
    private MultipartBody.Part   mCredential;
    private MultipartBody.Part   mFileName;

    public ProfileBackgroundUploadApiCommand slot(String slot)
    {
        // Only null is rejected here, so an empty slot string is accepted, unlike in credential
        // and fileName.
        if (slot == null)
        {
            throw new IllegalArgumentException("ProfileApiCommand file argument cannot be null or empty.");
        }
        mSlot = slot;
        return this;
    }


    public ProfileBackgroundUploadApiCommand file(File file)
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

    public ProfileBackgroundUploadApiCommand credential(String credential)
    {
        if (TextUtils.isEmpty(credential))
        {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        // The credential becomes a plain form field named login_credential, holding the output of
        // Urls.encode.
        mCredential = MultipartBody.Part.createFormData("login_credential", Urls.encode(credential));
        return this;
    }

    public ProfileBackgroundUploadApiCommand fileName(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
        {
            throw new IllegalArgumentException("ProfileApiCommand credential argument cannot be null or empty.");
        }
        // This part also uses the form field name file, so the request carries two parts under
        // that name.
        mFileName = MultipartBody.Part.createFormData("file", Urls.encode(fileName));
        return this;
    }

    @Override
    public Observable<JsonObject> buildApi()
    {
        RestApiEndpoint api =  RestApiFactory.get()
                                        .getApi(RestApiEndpoint.TYPE_PROFILE);

        // The cast needs the TYPE_PROFILE endpoint to be a ProfileApiEndpoint, or a
        // ClassCastException is thrown here.
        return  ((ProfileApiEndpoint)api.endpoint()).uploadProfileBack(mSlot, mFile, mCredential, mFileName);
    }

    @Override
    public void execute()
    {
        Observable observable = buildApi();

        // With a hook set, the observable is handed over unsubscribed, so the hook picks the
        // threads and handles the result. Otherwise it runs on io, delivers on the main thread,
        // and gives no callbacks, so the response and any error are ignored.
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

/*
 * Lets the user replace the photo in a profile slot by picking an image, cropping it to a square
 * and uploading the crop with a blurred copy of the full original. onChangeMenuClick records the
 * slot and starts the picker. The host must forward activity results to onActivityResult, which
 * chains picker, cropper and then makeUploadProfileRequest. That method rotates, downsamples and
 * blurs the original on the IO scheduler and writes it to the cache. uploadPhotos then sends both
 * files, and requestProfileSlotToDefault makes the slot current. Subclasses set mActivity through
 * setContext and implement the start, fail and finished hooks.
 */
package com.zalleria.alo.ui.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.zalleria.alo.apps.RtcChatActivity;
import com.zalleria.alo.common.RealPathUtil;
import com.zalleria.alo.graphic.blur.BlurFactor;
import com.zalleria.alo.graphic.blur.StackBlur;
import com.zalleria.alo.manager.AndroidContext;
import com.zalleria.alo.network.PhotoUploadApiCommand;
import com.zalleria.alo.network.ProfileSlotToDefaultApiCommand;
import com.zalleria.alo.network.commad.RestApiCommand;
import com.zalleria.alo.rtc.RtcChatClient;
import com.zalleria.alo.util.AloApplicationPrefs;
import com.zalleria.alo.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class ImageTaskDispatcher extends RestApiBasedDispatcher {
    /**
     * Stack blur radius applied to the background copy in saveToFileCache.
     */
    public static final int BLUR_RADIUS = 12;
    public static final String NOT_EXIST_DISPLAY_NAME = "No Name";

    /**
     * Slot chosen in onChangeMenuClick; it is kept until the crop result arrives and is then
     * normalised by checkSlot.
     */
    private int mSelectedSlot;

    /**
     * Host activity set by setContext and used to launch the picker and cropper, resolve URIs and
     * size bitmaps, so it must be set before onChangeMenuClick.
     */
    protected FragmentActivity mActivity;
    /**
     * Saved on the picker result so the crop result can still reach the uncropped original for the
     * blurred background.
     */
    protected Uri mOriginalImageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Puts an RtcChatActivity host back in normal audio mode and stops the video stream, then
     * opens the picker 500 ms later through a Handler on the calling thread's looper.
     */
    public void onChangeMenuClick(int selectedSlot) {
        mSelectedSlot = selectedSlot;

        if(mActivity instanceof RtcChatActivity)
            ((RtcChatActivity) mActivity).setRtcAudioMode(AudioManager.MODE_NORMAL);

        RtcChatClient.instance().stopVideo();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                CropImage.startPickImageActivity(mActivity);
            }
        }, 500);
    }

    protected void setContext(FragmentActivity context) {
        mActivity = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE:
                // Only a successful pick moves on; a cancelled picker ends the flow without
                // calling any hook.
                if (resultCode == Activity.RESULT_OK) {
                    Uri imgUri = CropImage.getPickImageResultUri(mActivity, data);
                    mOriginalImageUrl =imgUri;

                    startCropImageActivity(mOriginalImageUrl);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // The result is read before the resultCode check because both the success branch
                // and the error branch use it.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // Posting with zero delay runs the upload start as a later message on the
                    // looper, after onActivityResult has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.i( "[ALO]","Result Image Rotation : " + result.getRotation());
                            // The cropped image becomes the main file and the original becomes the
                            // background source; the crop's rotation is passed on so the
                            // background is turned the same way.
                            makeUploadProfileRequest(mSelectedSlot,createFile(result.getUri()),
                                    createFile(mOriginalImageUrl), result.getRotation());
                        }
                    }, 0);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    AppLog.i( "[ALO]", "Cropping failed: " + result.getError());
                }
                break;
        }
    }

    /**
     * Locks the cropper to a 1:1 ratio, so every main photo is square.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAspectRatio(1,1)
                .setFixAspectRatio(true)
                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                .start(mActivity);
    }

    private File createFile(Uri imgUri) {
        // A URI whose path is already an existing file is used directly; other URIs are resolved
        // below.
        File file = new File(imgUri.getPath());

        if(!file.exists()){
            Bitmap bm = null;
            // Google Photos content is decoded through the content resolver and re-saved as a JPEG
            // by RealPathUtil. If opening it fails, the unresolved File built from the URI path is
            // returned.
            if (RealPathUtil.isGooglePhotosUri(imgUri)){
                try (InputStream is =  mActivity.getContentResolver().openInputStream(imgUri)) {
                    bm = BitmapFactory.decodeStream(is);
                    file = RealPathUtil.saveBitmapToJpeg(bm, "ALO", "cache");
                } catch (FileNotFoundException e) {
                    AppLog.i("[ALO]", "Error : Google Photo Load Fail()");
                } catch (IOException e) {
                    //ignore
                }
            } else {
                // Other URIs are mapped to a filesystem path by RealPathUtil.getRealPath.
                String mImagePath = RealPathUtil.getRealPath(mActivity,imgUri);
                file = new File(mImagePath);
            }
        }
        return file;
    }

    public void makeUploadProfileRequest(final int selectSlot,
                                         final File mainFile,
                                         final File file,
                                         final int rotation) {
        // The start hook runs on the caller's thread before any work; each onError below calls
        // onPhotoUploadFail.
        onPhotoUploadStart();
        Observable.just(file)
                .subscribeOn(Schedulers.io())
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        try {
                            // Rotation, decoding, turning and blurring run on the IO scheduler;
                            // checked exceptions are wrapped by Exceptions.propagate so they reach
                            // onError.
                            int degrees = getRotation(rotation);

                            Bitmap bitmap = loadBackgroundBitmap(mActivity, file);
                            bitmap = getAdjustBitmap(bitmap, degrees);
                            return saveToFileCache(bitmap);
                        } catch (Exception e) {
                            throw Exceptions.propagate(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }
                    @Override
                    public void onError(Throwable e) {
                        AppLog.i("[ALO]", "Blur Fail");
                        onPhotoUploadFail();
                    }
                    @Override
                    public void onNext(File file) {
                        AppLog.i("[ALO]", "Blur Finish");
                        final String loginCredential = AloApplicationPrefs.getPrefs().getString("app_login_credential", "");
                        // checkSlot maps -1 and 0 to slot 1 before the slot is sent as text.
                        final String slot = String.valueOf(checkSlot(selectSlot));

                        uploadPhotos(loginCredential, slot, mainFile, file);
                    }
                });
    }

    private Bitmap getAdjustBitmap(Bitmap sourceBitmap, int degrees){
        Bitmap newBitmap = sourceBitmap;

        // With no rotation the decoded bitmap itself is kept; otherwise a rotated, filtered copy
        // is made, which swaps width and height for 90 or -90.
        if (degrees != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true );
        }
        return newBitmap;
    }

    /**
     * Blurs the whole bitmap at its own size and writes it as a JPEG at quality 100 into the app
     * cache directory. The file gets a random 32-character name with no extension and is returned.
     */
    public File saveToFileCache(Bitmap bitmap) throws IOException {

        final BlurFactor blurFactor = new BlurFactor();
        blurFactor.width = bitmap.getWidth();
        blurFactor.height = bitmap.getHeight();
        blurFactor.radius = BLUR_RADIUS;

        Bitmap blurredBitmap = new StackBlur().perform(bitmap, blurFactor);

        String fileName = UUID.randomUUID().toString().replace("-", "");

        File cacheDir = AndroidContext.instance().getApplication().getCacheDir();

        // Creates the cache directory if it is missing, so the new file can be created in it.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        File cacheFile = new File(cacheDir, fileName);
        cacheFile.createNewFile();

        FileOutputStream stream = new FileOutputStream(cacheFile);
        blurredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        // A failing close is ignored and the file is returned anyway.
        try {
            stream.close();
        } catch (Exception e) {
            //ignore
        }

        return cacheFile;
    }

    /**
     * A missing file throws FileNotFoundException before any decode.
     */
    public static Bitmap loadBackgroundBitmap(Context context, File backgroundImageFile) throws Exception, OutOfMemoryError {
        if (!backgroundImageFile.exists()) {
            throw new FileNotFoundException("background-image file not found : " + backgroundImageFile);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        Bitmap bitmap = null;

        // 최대 크기의 가로 픽셀 수와 현재 비트맵의 가로 픽셀 수를 비교해, 몇 배 차이가 나는지 구해서
        // 배 차이가 나는 만큼 크기를 줄이는 값(inSampleSize)을 구해낸다.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded
        // background.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(backgroundImageFile.getPath(), options);
        // Both divisions are between ints, so each ratio is truncated before it becomes a float. A
        // 4000×3000 image on a 1080×1920 display gives 3 and 1, so sampleSize is 3.
        float widthBasedScale = options.outWidth / displayWidth;
        float heightBasedScale = options.outHeight / displayHeight;
        float sampleSize = 1;

        if (widthBasedScale > heightBasedScale) {
            sampleSize = widthBasedScale;
        } else {
            sampleSize = heightBasedScale;
        }

        // The larger ratio is stepped down to 8, 6, 4, 2 or 1, so the example's 3 becomes
        // inSampleSize 2 and decodes about 2000×1500. An image smaller than twice the display on
        // both sides is decoded at full size.
        if (sampleSize >= 8.0) {
            options.inSampleSize = 8;
        } else if (sampleSize >= 6.0) {
            options.inSampleSize = 6;
        } else if (sampleSize >= 4.0) {
            options.inSampleSize = 4;
        } else if (sampleSize >= 2.0) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 1;
        }

        // Second pass decodes the pixels with the chosen sample size.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(backgroundImageFile.getPath(), options);

        return bitmap;
    }

    /**
     * Sends both files in one PhotoUploadApiCommand. Success triggers the slot switch, and failure
     * calls onPhotoUploadFail.
     */
    public void uploadPhotos(final String loginCredential,
                             final String slot,
                             final File mainFile,
                             final File backFile) {

        new PhotoUploadApiCommand().credential(loginCredential)
                .slot(slot)
                .mainFile(mainFile)
                .backgroundFile(backFile)
                .event(new RestApiCommand.ApiCallEvent<JsonObject>() {
                    @Override
                    public void onApiCall(final RestApiCommand<? extends JsonObject> command,
                                          Observable<JsonObject> observable) {
                        AppLog.i("[INAPP]", "<UrlCallCodeApiResponse> onApiCall(): api command type is " +
                                command.getClass().getCanonicalName());

                        observable.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber<JsonObject>() {
                                    @Override
                                    public void onCompleted() {
                                        // The uploaded files are removed once the upload completes.
                                        if(mainFile.exists()) mainFile.delete();
                                        if(backFile.exists()) backFile.delete();
                                    }
                                    @Override
                                    public void onError(Throwable e) {
                                        onPhotoUploadFail();
                                        AppLog.i("[ALO]", "uploadMainImage() Error : " + e.getMessage());
                                        if (e instanceof HttpException) {
                                            HttpException getException = ((HttpException) e);
                                            AppLog.i("[ALOREST]",  "PhotoUploadApiCommand() Error, Code : " + getException.code() + " Response : " + getException.toString());
                                        }
                                    }

                                    @Override
                                    public void onNext(JsonObject result) {
                                        AppLog.i("[ALO]","uploadImage() onNext()!!");

                                        // The slot becomes current only after the upload returns a
                                        // result; onPhotoUploadFinished is called from that
                                        // request, not here.
                                        requestProfileSlotToDefault(slot, loginCredential);

                                        // The enrolled flag is set as soon as the upload returns a
                                        // result, without waiting for the slot request.
                                        AloApplicationPrefs.getPrefs().putBoolean("profile_photo_enrolled", true);
                                    }
                                });
                    }
                }).execute();
    }

    /**
     * On success, stores the slot as the current one and calls onPhotoUploadFinished. The
     * subscription is kept in the shared multiple-subscription store under the command's class
     * name and removed by that key on completion.
     */
    protected void requestProfileSlotToDefault(final String slot, final String loginCredential) {
        new ProfileSlotToDefaultApiCommand().slot(slot).credential(loginCredential).event(new RestApiCommand.ApiCallEvent<JsonObject>() {
            @Override
            public void onApiCall(final RestApiCommand<? extends JsonObject> command, Observable<JsonObject> observable) {
                final String key = command.getClass().getCanonicalName();

                AppLog.i("[INAPP]", "<CommonApiResponse> onApiCall(): api command type is " + key);

                Subscription subscription = observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<JsonObject>() {
                            @Override
                            public void onCompleted() {
                                unSubscribeListener(key);
                            }
                            @Override
                            public void onError(Throwable e) {
                                errorEvent("requestProfileSlotToDefault", e);
                                onPhotoUploadFail();
                            }
                            @Override
                            public void onNext(JsonObject result) {
                                // In the flow above, slot comes from
                                // String.valueOf(checkSlot(...)), so parseInt receives a plain
                                // integer.
                                getPrefs().putInt("multi_profile_current_slot", Integer.parseInt(slot));
                                onPhotoUploadFinished();
                            }
                        });
                getMultipleSubscription().add(key, subscription);
            }
        }).execute();
    }

    /**
     * Slot values -1 and 0 both map to 1; any other value passes through, so 3 stays 3.
     */
    private int checkSlot(int selectSlot) {
        switch (selectSlot) {
            case -1:
            case 0:
                selectSlot = 1;
                break;
        }
        return selectSlot;
    }

    /**
     * Maps the cropper's rotation to the angle given to Matrix.postRotate. 90 and 180 pass
     * through, 270 becomes -90 (the same turn), and any other value gives 0.
     */
    private int getRotation(int rotation) {
        int degrees = 0;

        switch (rotation) {
            case 90:
                degrees = 90;
                break;
            case 180:
                degrees = 180;
                break;
            case 270:
                degrees = -90;
        }

        return degrees;
    }

    protected abstract void onApiCallResult(Object command);

    /**
     * Called on the main thread when blurring, uploading or setting the default slot fails.
     */
    protected abstract void onPhotoUploadFail();

    /**
     * Called on the main thread once the slot has been made current, the last step of a successful
     * run.
     */
    protected abstract void onPhotoUploadFinished();

    /**
     * Called at the start of makeUploadProfileRequest, on the thread that runs it.
     */
    protected abstract void onPhotoUploadStart();
}

/*
 * Stand-in for libalovideomgr, the app's native video-filter renderer (loaded by
 * alortc/AloRtcVideoFactory and alortc/AloVideoManager), which no registry serves.
 * Holds only the native methods of the current video path: AloRtcVideoFactory,
 * AloRtcVideoFilter and AloRtcOverlayVideoFilter. Filters pass frames through unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* Video type of the overlay filter (AloRtcVideoFilter.VIDEO_TYPE_OVERLAY). */
#define VIDEO_TYPE_OVERLAY 13

/* The factory keeps the two filter classes it hands out. */
struct video_factory {
    jclass default_filter_class;
    jclass overlay_filter_class;
};

/* One filter: its type and the arguments last set through setVideoArgs. */
struct video {
    jint type;
    jint width;
    jint height;
    jint degree;
};

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global;
    if (local == NULL) {
        return NULL;
    }
    global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jlong JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFactory_nativeCreateAloRtcNativeVideoFactory(JNIEnv *env, jclass clazz) {
    struct video_factory *factory = calloc(1, sizeof(*factory));
    if (factory == NULL) {
        return 0;
    }
    factory->default_filter_class = global_class(env, "com/zalleria/alo/alortc/AloRtcDefaultVideoFilter");
    if (factory->default_filter_class != NULL) {
        factory->overlay_filter_class = global_class(env, "com/zalleria/alo/alortc/AloRtcOverlayVideoFilter");
    }
    if (factory->overlay_filter_class == NULL) {
        /* A class is missing: the pending NoClassDefFoundError reaches the Java caller. */
        if (factory->default_filter_class != NULL) {
            (*env)->DeleteGlobalRef(env, factory->default_filter_class);
        }
        free(factory);
        return 0;
    }
    return (jlong) (intptr_t) factory;
}

JNIEXPORT jboolean JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFactory_nativeFreeAloRtcNativeVideoFactory(JNIEnv *env, jclass clazz, jlong handle) {
    struct video_factory *factory = (struct video_factory *) (intptr_t) handle;
    if (factory == NULL) {
        return JNI_FALSE;
    }
    (*env)->DeleteGlobalRef(env, factory->default_filter_class);
    (*env)->DeleteGlobalRef(env, factory->overlay_filter_class);
    free(factory);
    return JNI_TRUE;
}

/*
 * Returns a new AloRtcOverlayVideoFilter for the overlay type and an AloRtcDefaultVideoFilter for
 * the colour filters (types 1 to 12), holding a new native handle; null without a factory or for
 * another type.
 */
JNIEXPORT jobject JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFactory_nativeCreateAloRtcNativeVideo(JNIEnv *env, jobject thiz, jlong handle, jint type) {
    struct video_factory *factory = (struct video_factory *) (intptr_t) handle;
    struct video *video;
    jclass clazz;
    jmethodID init;
    jmethodID set_native_video;
    jobject filter;

    if (factory == NULL || type < 1 || type > VIDEO_TYPE_OVERLAY) {
        return NULL;
    }
    clazz = (type == VIDEO_TYPE_OVERLAY) ? factory->overlay_filter_class : factory->default_filter_class;
    init = (*env)->GetMethodID(env, clazz, "<init>", "()V");
    set_native_video = (*env)->GetMethodID(env, clazz, "setAloRtcNativeVideo", "(J)V");
    if (init == NULL || set_native_video == NULL) {
        return NULL;
    }
    filter = (*env)->NewObject(env, clazz, init);
    if (filter == NULL) {
        return NULL;
    }
    video = calloc(1, sizeof(*video));
    if (video == NULL) {
        (*env)->DeleteLocalRef(env, filter);
        return NULL;
    }
    video->type = type;
    (*env)->CallVoidMethod(env, filter, set_native_video, (jlong) (intptr_t) video);
    return filter;
}

JNIEXPORT jboolean JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFactory_nativeFreeAloRtcNativeVideo(JNIEnv *env, jobject thiz, jlong handle) {
    struct video *video = (struct video *) (intptr_t) handle;
    if (video == NULL) {
        return JNI_FALSE;
    }
    free(video);
    return JNI_TRUE;
}

/* Keeps the frame size and rotation of the arguments; null arguments leave them as they are. */
JNIEXPORT void JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFilter_nativeSetVideoArgs(JNIEnv *env, jobject thiz, jlong handle, jobject args) {
    struct video *video = (struct video *) (intptr_t) handle;
    jclass clazz;
    if (video == NULL || args == NULL) {
        return;
    }
    clazz = (*env)->GetObjectClass(env, args);
    video->width = (*env)->GetIntField(env, args, (*env)->GetFieldID(env, clazz, "width", "I"));
    video->height = (*env)->GetIntField(env, args, (*env)->GetFieldID(env, clazz, "height", "I"));
    video->degree = (*env)->GetIntField(env, args, (*env)->GetFieldID(env, clazz, "degree", "I"));
    (*env)->DeleteLocalRef(env, clazz);
}

/* The type the filter was created with; 0 (no filter) for a released handle. */
JNIEXPORT jint JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFilter_nativeGetVideoType(JNIEnv *env, jobject thiz, jlong handle) {
    struct video *video = (struct video *) (intptr_t) handle;
    if (video == NULL) {
        return 0;
    }
    return video->type;
}

/* The NV21 and RGBA data (byte arrays, or direct buffers before Lollipop) pass through unchanged. */
JNIEXPORT void JNICALL
Java_com_zalleria_alo_alortc_AloRtcVideoFilter_nativeOnVideoFrame(JNIEnv *env, jobject thiz, jlong handle, jobject nv21, jobject rgba) {
}

/* The frame passes through unchanged; the overlay bitmap is not drawn onto it. */
JNIEXPORT void JNICALL
Java_com_zalleria_alo_alortc_AloRtcOverlayVideoFilter_nativeOnOverlayVideoFrame(JNIEnv *env, jobject thiz, jlong handle, jobject nv21, jobject rgba, jobject bitmap) {
}

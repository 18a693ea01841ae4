/*
 * Stand-in for the SuperpoweredAudio native library, an outside audio engine that is not part of
 * this project and cannot be had. It makes no sound: it only exports the four JNI functions that
 * com.quavebex.superpowered.SPAudio declares, so System.loadLibrary("SuperpoweredAudio") and the
 * calls succeed, and keeps the state those calls set: the channels (one per asset, each with its
 * offset and length inside the APK and its own play/pause state), the loop flag, the volume and
 * whether output as a whole is playing.
 *
 * SPAudio's externals are private instance methods of the class (not of its companion), so the
 * JNI names are Java_com_quavebex_superpowered_SPAudio_<name> and each gets the SPAudio instance
 * as its jobject. Like the real engine, there is one engine per process whichever SPAudio
 * instance calls; a new SuperpoweredAudio call replaces the previous set of channels.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

/** One asset of the APK; the real engine would play it from apkPath at offset for length bytes. */
typedef struct {
    jint offset;
    jint length;
    jboolean playing;
} Channel;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Channel *channels = NULL;
static int channelCount = 0;
static jboolean infinite = JNI_FALSE;
static jfloat volume = 1.0f;
/** Set by onPlayPause: channels are heard only while this is on and their own state is playing. */
static jboolean outputPlaying = JNI_FALSE;

/** Drops the channels; the caller holds the lock. */
static void clearChannels(void) {
    free(channels);
    channels = NULL;
    channelCount = 0;
    outputPlaying = JNI_FALSE;
}

/**
 * Sets up one channel per asset, each playing, with output still paused until onPlayPause(true).
 * sampleRate and bufferSize only size the real engine's output and are not kept.
 */
JNIEXPORT void JNICALL
Java_com_quavebex_superpowered_SPAudio_SuperpoweredAudio(JNIEnv *env, jobject thiz,
                                                         jint sampleRate, jint bufferSize,
                                                         jstring apkPath, jint numArrays,
                                                         jintArray offsetArr, jintArray lengthArr,
                                                         jboolean infiniteLoop,
                                                         jfloat initialVolume) {
    (void) thiz; (void) sampleRate; (void) bufferSize; (void) apkPath;
    Channel *created = calloc((size_t) numArrays, sizeof(Channel));
    jint *offsets = (*env)->GetIntArrayElements(env, offsetArr, NULL);
    jint *lengths = (*env)->GetIntArrayElements(env, lengthArr, NULL);
    for (int i = 0; i < numArrays; i++) {
        created[i].offset = offsets[i];
        created[i].length = lengths[i];
        created[i].playing = JNI_TRUE;
    }
    (*env)->ReleaseIntArrayElements(env, offsetArr, offsets, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, lengthArr, lengths, JNI_ABORT);

    pthread_mutex_lock(&lock);
    clearChannels();
    channels = created;
    channelCount = numArrays;
    infinite = infiniteLoop ? JNI_TRUE : JNI_FALSE;
    volume = initialVolume;
    pthread_mutex_unlock(&lock);
}

/** Plays or pauses one channel; a channel number outside the current set is ignored. */
JNIEXPORT void JNICALL
Java_com_quavebex_superpowered_SPAudio_playPause(JNIEnv *env, jobject thiz, jint channel,
                                                 jboolean play) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    if (channel >= 0 && channel < channelCount) {
        channels[channel].playing = play ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&lock);
}

/** Starts or pauses the output as a whole; each channel keeps its own state. */
JNIEXPORT void JNICALL
Java_com_quavebex_superpowered_SPAudio_onPlayPause(JNIEnv *env, jobject thiz, jboolean play) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    outputPlaying = play ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
}

/** Stops the output and drops every channel, until the next SuperpoweredAudio call. */
JNIEXPORT void JNICALL
Java_com_quavebex_superpowered_SPAudio_stopNative(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&lock);
    clearChannels();
    pthread_mutex_unlock(&lock);
}

/**
 * For the tests only (com.quavebex.host.SuperpoweredProbe): the engine's state as
 * [output playing, channel count, channel 0 playing, channel 1 playing, ...].
 */
JNIEXPORT jintArray JNICALL
Java_com_quavebex_host_SuperpoweredProbe_state(JNIEnv *env, jclass clazz) {
    (void) clazz;
    pthread_mutex_lock(&lock);
    jint values[2 + 64];
    int n = channelCount < 64 ? channelCount : 64;
    values[0] = outputPlaying;
    values[1] = channelCount;
    for (int i = 0; i < n; i++) values[2 + i] = channels[i].playing;
    pthread_mutex_unlock(&lock);
    jintArray out = (*env)->NewIntArray(env, 2 + n);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 2 + n, values);
    return out;
}

/*
 * Stand-in for the conference engine's native plugin library (libEnginePluginManager): the native
 * methods of com.mi.misupport.engine.EnginePluginManager. It keeps what the engine would:
 * - the audio and video packet plugins: registered names and on/off flags;
 * - the screen buffer: the latest frame written (the ints of writeScreenBuffer stored as their
 *   bytes in native order), read by copying up to len bytes (the count copied is returned, 0 when
 *   empty; reading leaves the frame) and dropped by clearScreenBuffer;
 * - native recording: started with its source type, codec choice and size, then stopped.
 * The int results are 0 on success and -1 on failure. Calls may come from any thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static char g_audio_plugin[64];
static char g_video_plugin[64];
static int g_audio_plugin_on;
static int g_video_plugin_on;

static unsigned char *g_screen;
static size_t g_screen_cap;
static size_t g_screen_size;

static int g_recording;
static int g_record_src_type;
static int g_record_hw_codec;
static int g_record_width;
static int g_record_height;

static jint register_plugin(JNIEnv *env, jstring name, char *dst, size_t dst_len)
{
    const char *chars;

    if (name == NULL) {
        return -1;
    }
    chars = (*env)->GetStringUTFChars(env, name, NULL);
    if (chars == NULL) {
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    strncpy(dst, chars, dst_len - 1);
    dst[dst_len - 1] = '\0';
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return 0;
}

JNIEXPORT void JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_setAudioPacketPluginOn(JNIEnv *env, jobject thiz, jboolean isOn)
{
    pthread_mutex_lock(&g_lock);
    g_audio_plugin_on = isOn == JNI_TRUE;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_setVideoPacketPluginOn(JNIEnv *env, jobject thiz, jboolean isOn)
{
    pthread_mutex_lock(&g_lock);
    g_video_plugin_on = isOn == JNI_TRUE;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_writeScreenBuffer(JNIEnv *env, jobject thiz, jintArray buf, jint len)
{
    size_t bytes = len > 0 ? (size_t) len * sizeof(jint) : 0;

    pthread_mutex_lock(&g_lock);
    if (bytes > g_screen_cap) {
        unsigned char *grown = realloc(g_screen, bytes);
        if (grown == NULL) {
            pthread_mutex_unlock(&g_lock);
            return;
        }
        g_screen = grown;
        g_screen_cap = bytes;
    }
    /* Throws ArrayIndexOutOfBoundsException when len does not fit the array. */
    (*env)->GetIntArrayRegion(env, buf, 0, len, (jint *) g_screen);
    g_screen_size = (*env)->ExceptionCheck(env) ? 0 : bytes;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_readScreenBuffer(JNIEnv *env, jobject thiz, jbyteArray buf, jint len)
{
    size_t count;

    pthread_mutex_lock(&g_lock);
    count = len > 0 ? (size_t) len : 0;
    if (count > g_screen_size) {
        count = g_screen_size;
    }
    if (count > 0) {
        (*env)->SetByteArrayRegion(env, buf, 0, (jsize) count, (const jbyte *) g_screen);
    }
    pthread_mutex_unlock(&g_lock);
    return (*env)->ExceptionCheck(env) ? -1 : (jint) count;
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_clearScreenBuffer(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    free(g_screen);
    g_screen = NULL;
    g_screen_cap = 0;
    g_screen_size = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_registerAudioPacketPlugin(JNIEnv *env, jobject thiz, jstring name)
{
    return register_plugin(env, name, g_audio_plugin, sizeof(g_audio_plugin));
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_registerVideoPacketPlugin(JNIEnv *env, jobject thiz, jstring name)
{
    return register_plugin(env, name, g_video_plugin, sizeof(g_video_plugin));
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_startNativeRecord(JNIEnv *env, jobject thiz, jint srcType,
                                                                    jboolean isHardWareCodecOn, jint width, jint height)
{
    if (width <= 0 || height <= 0) {
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    g_recording = 1;
    g_record_src_type = srcType;
    g_record_hw_codec = isHardWareCodecOn == JNI_TRUE;
    g_record_width = width;
    g_record_height = height;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_mi_misupport_engine_EnginePluginManager_stopNativeRecord(JNIEnv *env, jobject thiz)
{
    int was_recording;

    pthread_mutex_lock(&g_lock);
    was_recording = g_recording;
    g_recording = 0;
    pthread_mutex_unlock(&g_lock);
    return was_recording ? 0 : -1;
}

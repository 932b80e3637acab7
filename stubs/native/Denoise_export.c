/*
 * Stand-in for the conference engine's native noise-suppression library (libDenoise_export).
 * MiSupportApplication only loads it; nothing calls into it, so it only reports the JNI version.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

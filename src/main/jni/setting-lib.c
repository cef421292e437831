/*
 * setting-lib: the native library that LockerApplication loads. On a device, its only call asks
 * bionic's fdsan (file descriptor sanitizer) to stop warning. This JVM has no fdsan, so the call
 * records that it was made and does nothing else.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_net_zalnorio_mobilocker_LockerApplication_setFdsanWarningLevel(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
}

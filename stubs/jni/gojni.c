/*
 * A stand-in for gojni, the native Go library (the minerel tunnel engine, built by gomobile)
 * behind minerel.Minerel's native methods; it is not served here. Each call returns at once and
 * is recorded, with its arguments, in the Java class go.EngineCalls. No traffic is handled.
 */
#include <jni.h>
#include <stdarg.h>

/* kinds: one letter per argument, 'J' long, 'Z' boolean, 'L' object */
static void record(JNIEnv *env, const char *name, const char *kinds, ...) {
    jclass calls = (*env)->FindClass(env, "go/EngineCalls");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jclass boxLong = (*env)->FindClass(env, "java/lang/Long");
    jclass boxBool = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID longOf = (*env)->GetStaticMethodID(env, boxLong, "valueOf", "(J)Ljava/lang/Long;");
    jmethodID boolOf = (*env)->GetStaticMethodID(env, boxBool, "valueOf", "(Z)Ljava/lang/Boolean;");
    jmethodID rec = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V");
    int count = 0;
    while (kinds[count]) count++;
    jobjectArray args = (*env)->NewObjectArray(env, count, object, NULL);
    va_list ap;
    va_start(ap, kinds);
    for (int i = 0; i < count; i++) {
        jobject value;
        if (kinds[i] == 'J') {
            value = (*env)->CallStaticObjectMethod(env, boxLong, longOf, va_arg(ap, jlong));
        } else if (kinds[i] == 'Z') {
            value = (*env)->CallStaticObjectMethod(env, boxBool, boolOf, (jboolean) va_arg(ap, int));
        } else {
            value = va_arg(ap, jobject);
        }
        (*env)->SetObjectArrayElement(env, args, i, value);
    }
    va_end(ap);
    (*env)->CallStaticVoidMethod(env, calls, rec, (*env)->NewStringUTF(env, name), args);
}

JNIEXPORT void JNICALL Java_minerel_Minerel__1init(JNIEnv *env, jclass cls) {
    record(env, "_init", "");
}

JNIEXPORT void JNICALL Java_minerel_Minerel_addProxyServer(JNIEnv *env, jclass cls, jlong uid,
        jstring server, jlong proxyType, jstring authHeader, jstring user, jstring pass) {
    record(env, "addProxyServer", "JLJLLL", uid, server, proxyType, authHeader, user, pass);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_stop(JNIEnv *env, jclass cls) {
    record(env, "stop", "");
}

JNIEXPORT jstring JNICALL Java_minerel_Minerel_sayHi(JNIEnv *env, jclass cls) {
    record(env, "sayHi", "");
    return (*env)->NewStringUTF(env, "Hi");
}

JNIEXPORT void JNICALL Java_minerel_Minerel_resetProxyServersMap(JNIEnv *env, jclass cls) {
    record(env, "resetProxyServersMap", "");
}

JNIEXPORT void JNICALL Java_minerel_Minerel_run(JNIEnv *env, jclass cls, jlong fd, jlong maxCpus, jstring logPath) {
    record(env, "run", "JJL", fd, maxCpus, logPath);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_setDefaultProxy(JNIEnv *env, jclass cls, jstring server,
        jlong proxyType, jstring authHeader, jstring user, jstring pass) {
    record(env, "setDefaultProxy", "LJLLL", server, proxyType, authHeader, user, pass);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_setDnsServer(JNIEnv *env, jclass cls, jstring dnsServer,
        jlong port, jboolean forceTcp) {
    record(env, "setDnsServer", "LJZ", dnsServer, port, (int) forceTcp);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_setMaxCpus(JNIEnv *env, jclass cls, jlong count) {
    record(env, "setMaxCpus", "J", count);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_setUidCallback(JNIEnv *env, jclass cls, jobject cb) {
    record(env, "setUidCallback", "L", cb);
}

JNIEXPORT void JNICALL Java_minerel_Minerel_prof(JNIEnv *env, jclass cls) {
    record(env, "prof", "");
}

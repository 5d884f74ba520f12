/*
 * Stand-in for libSMagent, the native library of zaltevo.versioned.agent.UTMDevice.
 *
 * The product's library reaches the storage arrays' LUNs through the operating
 * system. This one hands every native method to the static method of the same
 * name and arguments (less the object) of simarray.SimulatedArray, a simulated
 * array written in Java; an exception that method throws passes to the caller.
 */
#include <jni.h>

#define ARRAY_CLASS "simarray/SimulatedArray"

static jclass array_class(JNIEnv *env)
{
    static jclass cls = NULL;
    if (cls == NULL) {
        jclass local = (*env)->FindClass(env, ARRAY_CLASS);
        if (local == NULL)
            return NULL;
        cls = (*env)->NewGlobalRef(env, local);
    }
    return cls;
}

static jmethodID array_method(JNIEnv *env, const char *name, const char *signature)
{
    jclass cls = array_class(env);
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, signature);
}

/* Declares the JNI function of UTMDevice's native method NAME and hands the call on. */
#define HAND_ON(RET, NAME, SIG, CALL, FAILED, PARAMS, ...) \
    JNIEXPORT RET JNICALL Java_zaltevo_versioned_agent_UTMDevice_##NAME PARAMS \
    { \
        jmethodID method = array_method(env, #NAME, SIG); \
        if (method == NULL) \
            return FAILED; \
        return (*env)->CALL(env, array_class(env), method, ##__VA_ARGS__); \
    }

#define NOTHING

HAND_ON(void, nativeDoSCSIInquiry, "(ILjava/lang/String;[B[BI)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd, jstring device, jbyteArray send, jbyteArray recv, jint timeout),
        fd, device, send, recv, timeout)

HAND_ON(void, nativeDoSendDiag, "(I[B[BI[BI)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd, jbyteArray send, jbyteArray recv, jint dataDir, jbyteArray data, jint timeout),
        fd, send, recv, dataDir, data, timeout)

HAND_ON(void, nativeDoRecvDiag, "(I[B[BI)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd, jbyteArray send, jbyteArray recv, jint timeout),
        fd, send, recv, timeout)

HAND_ON(jobjectArray, nativeGetAllUTMDeviceCandidates, "()[Ljava/lang/String;", CallStaticObjectMethod, NULL,
        (JNIEnv *env, jclass cls))

HAND_ON(jobjectArray, nativeGetAllDiskDevices, "()[Ljava/lang/String;", CallStaticObjectMethod, NULL,
        (JNIEnv *env, jclass cls))

HAND_ON(jint, nativeOpen, "(Ljava/lang/String;)I", CallStaticIntMethod, -1,
        (JNIEnv *env, jobject self, jstring device), device)

HAND_ON(jint, nativeOpenx, "(Ljava/lang/String;)I", CallStaticIntMethod, -1,
        (JNIEnv *env, jobject self, jstring device), device)

HAND_ON(void, nativeRead, "(IJ[BI[BI)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd, jlong offset, jbyteArray buffer, jint len, jbyteArray sense, jint senseSize),
        fd, offset, buffer, len, sense, senseSize)

HAND_ON(void, nativeWrite, "(IJ[BI)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd, jlong offset, jbyteArray buffer, jint len),
        fd, offset, buffer, len)

HAND_ON(void, nativeClose, "(I)V", CallStaticVoidMethod, NOTHING,
        (JNIEnv *env, jobject self, jint fd), fd)

HAND_ON(jstring, nativeGetOSNameForLUN, "(ILjava/lang/String;Ljava/lang/String;)Ljava/lang/String;", CallStaticObjectMethod, NULL,
        (JNIEnv *env, jobject self, jint lun, jstring device, jstring wwn), lun, device, wwn)

HAND_ON(jstring, nativeGetHostName, "()Ljava/lang/String;", CallStaticObjectMethod, NULL,
        (JNIEnv *env, jclass cls))

HAND_ON(jstring, nativeGetHostType, "()Ljava/lang/String;", CallStaticObjectMethod, NULL,
        (JNIEnv *env, jclass cls))

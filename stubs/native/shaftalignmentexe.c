/*
 * Stand-in for the app's Qt/C++ core, libshaftalignmentexe.so (host): not its code. It implements
 * the native C* callbacks of the Java layer; each only writes one line through android.util.Log,
 * tag "libshaftalignmentexe.so", naming itself and its arguments.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL)
        return;
    jstring tag = (*env)->NewStringUTF(env, "libshaftalignmentexe.so");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

static const char *flag(jboolean b)
{
    return b ? "true" : "false";
}

#define NO_ARGS(cls, name) \
    JNIEXPORT void JNICALL Java_com_syrirel_shaftalignment_##cls##_##name(JNIEnv *env, jclass c) \
    { logLine(env, #name "()"); }

#define BOOL_ARG(cls, name) \
    JNIEXPORT void JNICALL Java_com_syrirel_shaftalignment_##cls##_##name(JNIEnv *env, jclass c, jboolean b) \
    { char line[64]; snprintf(line, sizeof line, #name "(%s)", flag(b)); logLine(env, line); }

JNIEXPORT void JNICALL Java_com_syrirel_shaftalignment_RunfActivity_CReportSavedOnUSBStick(
    JNIEnv *env, jclass c, jboolean newUSBPath, jboolean validPath, jint fileSize)
{
    char line[96];
    snprintf(line, sizeof line, "CReportSavedOnUSBStick(%s, %s, %d)", flag(newUSBPath), flag(validPath), (int)fileSize);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_syrirel_shaftalignment_RunfActivity_CCreateQImage(JNIEnv *env, jclass c, jbyteArray bytes)
{
    char line[64];
    snprintf(line, sizeof line, "CCreateQImage(%d bytes)", bytes ? (int)(*env)->GetArrayLength(env, bytes) : 0);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_syrirel_shaftalignment_RunfScreenOrientationActivity_CScreenOrientationChanged(
    JNIEnv *env, jclass c, jint orientation)
{
    char line[64];
    snprintf(line, sizeof line, "CScreenOrientationChanged(%d)", (int)orientation);
    logLine(env, line);
}

NO_ARGS(RunfActivity, CSelectValidPath)
NO_ARGS(RunfActivity, CUSBLogosCopied)
NO_ARGS(RunfActivity, CUpdateAvailable)
BOOL_ARG(RunfActivity, CUpdateTorchStatus)
NO_ARGS(RunfUsbCablePluggingActivity, CUSBCablePluggedToPC)
NO_ARGS(RunfUsbCablePluggingActivity, CUSBCablePluggedToCharger)
NO_ARGS(RunfUsbCablePluggingActivity, CUSBCableUnPlugged)
NO_ARGS(RunfUsbCablePluggingActivity, CBatteryChanged)
BOOL_ARG(RunfUsbStickPluggingActivity, CPendrivePlugged)
BOOL_ARG(RunfUsbStickPluggingActivity11, CPendrivePlugged11)
NO_ARGS(RunfWiFi, CNetworkStatusChanged)

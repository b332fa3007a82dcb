/*
 * Stand-in for the native library "SoundDesigner.Core", the Bluetooth layer of the com.ark
 * hearing-aid SDK, which can't be had. It holds BleUtil's two natives: BleManager_Init keeps the
 * app context that the layer works in, BleManager_DeInit lets it go. The com.ark stand-in
 * (stubs/ark) simulates the hearing aids themselves.
 */
#include <jni.h>

static jobject context;

JNIEXPORT void JNICALL Java_com_melnobex_androidble_BleUtil_BleManager_1Init(JNIEnv *env, jclass cls, jobject ctx) {
    if (context != NULL) (*env)->DeleteGlobalRef(env, context);
    context = (*env)->NewGlobalRef(env, ctx);
}

JNIEXPORT void JNICALL Java_com_melnobex_androidble_BleUtil_BleManager_1DeInit(JNIEnv *env, jclass cls) {
    if (context != NULL) (*env)->DeleteGlobalRef(env, context);
    context = NULL;
}

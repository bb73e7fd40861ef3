/*
 * Stand-in for the native engine libCocos, which is not rebuilt here. Each JNI entry point that
 * MainActivity, AudioEngine and GL2JNILib declare prints one line naming the call and its arguments
 * to stderr (stdout would corrupt surefire's channel) and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

#define ENTRY(cls, name) JNIEXPORT void JNICALL Java_com_pelvario_engine_##cls##_##name

static void say(const char *call) {
    fprintf(stderr, "libCocos: %s\n", call);
    fflush(stderr);
}

ENTRY(MainActivity, setAssetManager)(JNIEnv *env, jclass cls, jobject assetManager, jstring docPath, jstring lang) {
    const char *path = (*env)->GetStringUTFChars(env, docPath, NULL);
    const char *language = (*env)->GetStringUTFChars(env, lang, NULL);
    fprintf(stderr, "libCocos: MainActivity.setAssetManager(%s, %s, %s)\n",
            assetManager ? "assetManager" : "null", path, language);
    fflush(stderr);
    (*env)->ReleaseStringUTFChars(env, docPath, path);
    (*env)->ReleaseStringUTFChars(env, lang, language);
}

ENTRY(AudioEngine, initJNI)(JNIEnv *env, jclass cls) { say("AudioEngine.initJNI()"); }
ENTRY(AudioEngine, releaseJNI)(JNIEnv *env, jclass cls) { say("AudioEngine.releaseJNI()"); }
ENTRY(AudioEngine, onAudioOver)(JNIEnv *env, jclass cls, jint soundID) {
    fprintf(stderr, "libCocos: AudioEngine.onAudioOver(%d)\n", soundID);
    fflush(stderr);
}

ENTRY(GL2JNILib, init)(JNIEnv *env, jclass cls) { say("GL2JNILib.init()"); }
ENTRY(GL2JNILib, step)(JNIEnv *env, jclass cls) { say("GL2JNILib.step()"); }
ENTRY(GL2JNILib, getViewSettings)(JNIEnv *env, jclass cls) { say("GL2JNILib.getViewSettings()"); }
ENTRY(GL2JNILib, destroy)(JNIEnv *env, jclass cls) { say("GL2JNILib.destroy()"); }
ENTRY(GL2JNILib, initGL)(JNIEnv *env, jclass cls) { say("GL2JNILib.initGL()"); }
ENTRY(GL2JNILib, resize)(JNIEnv *env, jclass cls, jint width, jint height) {
    fprintf(stderr, "libCocos: GL2JNILib.resize(%d, %d)\n", width, height);
    fflush(stderr);
}
ENTRY(GL2JNILib, stateChanged)(JNIEnv *env, jclass cls, jboolean focused) {
    fprintf(stderr, "libCocos: GL2JNILib.stateChanged(%s)\n", focused ? "true" : "false");
    fflush(stderr);
}
ENTRY(GL2JNILib, touchEvent)(JNIEnv *env, jclass cls, jint action, jint x, jint y, jint id) {
    fprintf(stderr, "libCocos: GL2JNILib.touchEvent(%d, %d, %d, %d)\n", action, x, y, id);
    fflush(stderr);
}
ENTRY(GL2JNILib, orientationChanged)(JNIEnv *env, jclass cls, jint orientation) {
    fprintf(stderr, "libCocos: GL2JNILib.orientationChanged(%d)\n", orientation);
    fflush(stderr);
}

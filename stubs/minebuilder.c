/*
 * Stand-in for the native engine libminebuilder (C++, not in this repo): exports every native
 * method of JNIActivity and WebBrowserView so that the Java side loads and runs. It renders
 * nothing, takes no event (answers false) and prints nothing.
 */
#include <jni.h>

#define ACTIVITY(name) JNIEXPORT void JNICALL Java_com_draveria_minebuilder_JNIActivity_##name

ACTIVITY(onSurfaceCreated)(JNIEnv *env, jobject self, jobject gl, jobject config) {}
ACTIVITY(onSurfaceChanged)(JNIEnv *env, jobject self, jobject gl, jint width, jint height) {}
ACTIVITY(onHome)(JNIEnv *env, jobject self) {}
ACTIVITY(onDrawFrame)(JNIEnv *env, jobject self) {}
ACTIVITY(onKeyboardReturn)(JNIEnv *env, jobject self) {}
ACTIVITY(onKeyboardDismissed)(JNIEnv *env, jobject self) {}
ACTIVITY(onThumbs)(JNIEnv *env, jobject self, jfloat x1, jfloat y1, jfloat x2, jfloat y2) {}

JNIEXPORT jboolean JNICALL Java_com_draveria_minebuilder_JNIActivity_onSpareTouchEvent(JNIEnv *env, jobject self, jobject event) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_draveria_minebuilder_JNIActivity_onSpareKeyUp(JNIEnv *env, jobject self, jint keycode, jobject event) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_draveria_minebuilder_JNIActivity_onSpareKeyDown(JNIEnv *env, jobject self, jint keycode, jobject event) { return JNI_FALSE; }

JNIEXPORT void JNICALL Java_com_draveria_minebuilder_WebBrowserView_callback(JNIEnv *env, jclass cls) {}

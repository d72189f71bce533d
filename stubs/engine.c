/*
 * Stand-in for the native game engine, which this repository does not hold and which is not
 * rebuilt. Built into libgame.so, which therunactivity loads. It implements every native method
 * of the Java side; each call writes one line through android.util.Log under the tag "engine",
 * naming the class, the method and its arguments, so that a run or a test reads what the engine
 * received. It is no game: it answers only what the Java side needs to run.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

#define B(v) ((v) ? "true" : "false")

static int s_optionsReady = 0;
static unsigned int s_touches = 0;   /* one bit per pointer id that is down */
static double s_lastDrawMS = 0.0, s_frameTimeMS = 0.0;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);

	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, logClass, i, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, logClass);
}

/* the text of s, or "null" */
static const char *text(JNIEnv *env, jstring s, char *out, size_t n)
{
	if (s == NULL) {
		snprintf(out, n, "null");
	} else {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(out, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return out;
}

/* gate */

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_gate_isLicensed(JNIEnv *env, jclass c)
{
	/* the licence is refused, as a licence server's stand-in always refuses */
	say(env, "gate.isLicensed false");
	return JNI_FALSE;
}

/* gamewindow */

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_init(JNIEnv *env, jclass c, jobject activity, jobject gl, jstring params)
{
	char p[256];
	say(env, "gamewindow.init %s", text(env, params, p, sizeof p));
	s_optionsReady = 1;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_newContext(JNIEnv *env, jclass c, jobject gl)
{
	say(env, "gamewindow.newContext");
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_resize(JNIEnv *env, jclass c, jobject gl, jint w, jint h)
{
	say(env, "gamewindow.resize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_draw(JNIEnv *env, jclass c, jobject gl)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	double now = t.tv_sec * 1000.0 + t.tv_nsec / 1000000.0;
	if (s_lastDrawMS > 0.0) {
		s_frameTimeMS = now - s_lastDrawMS;
	}
	s_lastDrawMS = now;
	say(env, "gamewindow.draw");
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_gamewindow_optionsReady(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.optionsReady %s", B(s_optionsReady));
	return s_optionsReady;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_shutdown(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.shutdown");
	s_optionsReady = 0;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_pause(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.pause");
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_resume(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.resume");
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_pauseGame(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.pauseGame");
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_gamewindow_backButton(JNIEnv *env, jclass c)
{
	/* the engine takes no BACK, so the activity handles it */
	say(env, "gamewindow.backButton false");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_gamewindow_setOption(JNIEnv *env, jclass c, jint option, jboolean enabled)
{
	say(env, "gamewindow.setOption %d %s", option, B(enabled));
}

JNIEXPORT jfloat JNICALL Java_com_welnevex_core_gamewindow_frameTimeMS(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.frameTimeMS %.1f", s_frameTimeMS);
	return (jfloat) s_frameTimeMS;
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_gamewindow_mainMenuActive(JNIEnv *env, jclass c)
{
	say(env, "gamewindow.mainMenuActive true");
	return JNI_TRUE;
}

/* input */

JNIEXPORT void JNICALL Java_com_welnevex_core_input_init(JNIEnv *env, jclass c, jobject activity)
{
	say(env, "input.init");
	s_touches = 0;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_shutdown(JNIEnv *env, jclass c)
{
	say(env, "input.shutdown");
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_input_onKeyDown(JNIEnv *env, jclass c, jint key)
{
	say(env, "input.onKeyDown %d", key);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_input_onKeyUp(JNIEnv *env, jclass c, jint key)
{
	say(env, "input.onKeyUp %d", key);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_onJoystickMotion(JNIEnv *env, jclass c, jobject ev)
{
	jclass evClass = (*env)->GetObjectClass(env, ev);
	jmethodID getX = (*env)->GetMethodID(env, evClass, "getX", "()F");
	jmethodID getY = (*env)->GetMethodID(env, evClass, "getY", "()F");
	say(env, "input.onJoystickMotion %.2f %.2f",
		(*env)->CallFloatMethod(env, ev, getX), (*env)->CallFloatMethod(env, ev, getY));
	(*env)->DeleteLocalRef(env, evClass);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_touchBegin(JNIEnv *env, jclass c, jint idx, jint id, jfloat x, jfloat y)
{
	say(env, "input.touchBegin %d %d %.1f %.1f", idx, id, x, y);
	s_touches |= 1u << (id & 31);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_touchMove(JNIEnv *env, jclass c, jint idx, jint id, jfloat x, jfloat y)
{
	say(env, "input.touchMove %d %d %.1f %.1f", idx, id, x, y);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_touchEnd(JNIEnv *env, jclass c, jint idx, jint id, jfloat x, jfloat y)
{
	say(env, "input.touchEnd %d %d %.1f %.1f", idx, id, x, y);
	s_touches &= ~(1u << (id & 31));
}

JNIEXPORT jboolean JNICALL Java_com_welnevex_core_input_isTouched(JNIEnv *env, jclass c)
{
	say(env, "input.isTouched %s", B(s_touches));
	return s_touches != 0;
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_onControllerButtonDown(JNIEnv *env, jclass c, jint code)
{
	say(env, "input.onControllerButtonDown %d", code);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_onControllerButtonUp(JNIEnv *env, jclass c, jint code)
{
	say(env, "input.onControllerButtonUp %d", code);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_onControllerAnalog(JNIEnv *env, jclass c,
	jfloat a0, jfloat a1, jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jfloat a8)
{
	say(env, "input.onControllerAnalog %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f",
		a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT void JNICALL Java_com_welnevex_core_input_onControllerState(JNIEnv *env, jclass c, jint connection, jstring name)
{
	char n[128];
	say(env, "input.onControllerState %d %s", connection, text(env, name, n, sizeof n));
}

/* fileloading */

JNIEXPORT void JNICALL Java_com_welnevex_core_fileloading_init(JNIEnv *env, jclass c, jobject activity)
{
	say(env, "fileloading.init");
}

JNIEXPORT void JNICALL Java_com_welnevex_core_fileloading_shutdown(JNIEnv *env, jclass c)
{
	say(env, "fileloading.shutdown");
}

/* AudioInfo: a plain square-wave tone, whatever the track's format */

JNIEXPORT void JNICALL Java_com_welnevex_core_AudioInfo_nativeGetSamples(JNIEnv *env, jclass c, jint handle, jbyteArray data)
{
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	for (jsize i = 0; i < n; i++) {
		b[i] = (jbyte) (((i / 64) % 2) ? 0xE0 : 0x20);
	}
	(*env)->ReleaseByteArrayElements(env, data, b, 0);
	say(env, "AudioInfo.nativeGetSamples %d %d", handle, n);
}

/* online */

JNIEXPORT jboolean JNICALL Java_com_welnevex_online_online_nativeInitialize(JNIEnv *env, jclass c,
	jstring agent, jboolean cloud, jboolean leaderboards, jboolean achievements)
{
	char a[128];
	say(env, "online.nativeInitialize %s %s %s %s", text(env, agent, a, sizeof a),
		B(cloud), B(leaderboards), B(achievements));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeLoginResult(JNIEnv *env, jclass c, jlong context, jboolean result)
{
	say(env, "online.nativeLoginResult %lld %s", (long long) context, B(result));
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeShutdown(JNIEnv *env, jclass c)
{
	say(env, "online.nativeShutdown");
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnGetSuccess(JNIEnv *env, jclass c,
	jlong context, jstring key, jstring data, jboolean changed)
{
	char k[128], d[256];
	say(env, "online.nativeOnGetSuccess %lld %s %s %s", (long long) context,
		text(env, key, k, sizeof k), text(env, data, d, sizeof d), B(changed));
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnGetFailure(JNIEnv *env, jclass c, jlong context, jstring key)
{
	char k[128];
	say(env, "online.nativeOnGetFailure %lld %s", (long long) context, text(env, key, k, sizeof k));
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnStoreSuccess(JNIEnv *env, jclass c, jlong context, jstring key)
{
	char k[128];
	say(env, "online.nativeOnStoreSuccess %lld %s", (long long) context, text(env, key, k, sizeof k));
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnStoreFailure(JNIEnv *env, jclass c, jlong context, jstring key)
{
	char k[128];
	say(env, "online.nativeOnStoreFailure %lld %s", (long long) context, text(env, key, k, sizeof k));
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnSubmitScoreSuccess(JNIEnv *env, jclass c, jlong context)
{
	say(env, "online.nativeOnSubmitScoreSuccess %lld", (long long) context);
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnSubmitScoreFailure(JNIEnv *env, jclass c, jlong context)
{
	say(env, "online.nativeOnSubmitScoreFailure %lld", (long long) context);
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnUpdateAchievementSuccess(JNIEnv *env, jclass c, jlong context)
{
	say(env, "online.nativeOnUpdateAchievementSuccess %lld", (long long) context);
}

JNIEXPORT void JNICALL Java_com_welnevex_online_online_nativeOnUpdateAchievementFailure(JNIEnv *env, jclass c, jlong context)
{
	say(env, "online.nativeOnUpdateAchievementFailure %lld", (long long) context);
}

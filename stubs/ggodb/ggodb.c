/*
 * Stand-in for the GoDB runtime (libggodb), the maker's native engine, which can't be had.
 * It is only the JNI side of com.lanrera.embedbrow.GoDBWrap and runs nothing of the .bdb:
 * startGoDB opens the .bdb, signals init, fills the screen bitmap with one colour, paints it once
 * and waits until exitGoDB; postNotify, handleKey and handleTouch are reported in the "GoDB" log
 * (through GoDBWrap.log), so a run or a test reads what reached the runtime.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RUNS 64

/* One entry a GoDBWrap object that was started or told to exit; an exit may come before its start. */
typedef struct {
	jweak wrap;
	int exited;
} Run;

static Run runs[MAX_RUNS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t exitCond = PTHREAD_COND_INITIALIZER;

static void logLine(JNIEnv *env, jobject wrap, const char *line) {
	jclass cls = (*env)->GetObjectClass(env, wrap);
	jmethodID log = (*env)->GetMethodID(env, cls, "log", "(Ljava/lang/String;)V");
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, wrap, log, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, cls);
}

static void callVoid(JNIEnv *env, jobject wrap, const char *name) {
	jclass cls = (*env)->GetObjectClass(env, wrap);
	(*env)->CallVoidMethod(env, wrap, (*env)->GetMethodID(env, cls, name, "()V"));
	(*env)->DeleteLocalRef(env, cls);
}

/* The entry of this wrap, made when missing; called with lock held. */
static Run *runOf(JNIEnv *env, jobject wrap) {
	Run *slot = NULL;
	for (int i = 0; i < MAX_RUNS; i++) {
		if (runs[i].wrap != NULL && (*env)->IsSameObject(env, runs[i].wrap, wrap))
			return &runs[i];
		if (runs[i].wrap != NULL && (*env)->IsSameObject(env, runs[i].wrap, NULL)) {
			(*env)->DeleteWeakGlobalRef(env, runs[i].wrap);
			runs[i].wrap = NULL;
		}
		if (runs[i].wrap == NULL && slot == NULL)
			slot = &runs[i];
	}
	if (slot != NULL) {
		slot->wrap = (*env)->NewWeakGlobalRef(env, wrap);
		slot->exited = 0;
	}
	return slot;
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_startGoDB(JNIEnv *env, jobject wrap,
		jobject bitmap, jstring bdbName, jint w, jint h, jint gl, jstring dev) {
	char line[1024];
	const char *name = bdbName != NULL ? (*env)->GetStringUTFChars(env, bdbName, NULL) : NULL;
	const char *device = dev != NULL ? (*env)->GetStringUTFChars(env, dev, NULL) : NULL;
	FILE *bdb = name != NULL ? fopen(name, "rb") : NULL;
	if (bdb == NULL) {
		snprintf(line, sizeof line, "startGoDB: cannot open %s", name != NULL ? name : "(null)");
	} else {
		fclose(bdb);
		snprintf(line, sizeof line, "startGoDB: opened %s (%dx%d, %s)", name, w, h,
				device != NULL ? device : "");
	}
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, bdbName, name);
	if (device != NULL)
		(*env)->ReleaseStringUTFChars(env, dev, device);
	logLine(env, wrap, line);
	if (bdb == NULL) {
		callVoid(env, wrap, "closeCB");
		return -1;
	}

	logLine(env, wrap, "startGoDB: init");
	callVoid(env, wrap, "initCB");
	if (bitmap != NULL) {
		jclass bmp = (*env)->GetObjectClass(env, bitmap);
		(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "eraseColor", "(I)V"),
				(jint) 0xff2e5c8a);
		(*env)->DeleteLocalRef(env, bmp);
	}
	jclass cls = (*env)->GetObjectClass(env, wrap);
	jint tbc = (*env)->GetIntField(env, wrap, (*env)->GetFieldID(env, cls, "tbc", "I"));
	snprintf(line, sizeof line, "startGoDB: paint 0,0 %dx%d", w, h);
	logLine(env, wrap, line);
	(*env)->CallVoidMethod(env, wrap, (*env)->GetMethodID(env, cls, "paintCB", "(IIIII)V"),
			tbc, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);

	pthread_mutex_lock(&lock);
	Run *run = runOf(env, wrap);
	while (run != NULL && !run->exited)
		pthread_cond_wait(&exitCond, &lock);
	if (run != NULL) {
		(*env)->DeleteWeakGlobalRef(env, run->wrap);
		run->wrap = NULL;
	}
	pthread_mutex_unlock(&lock);
	logLine(env, wrap, "startGoDB: exit");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_exitGoDB(JNIEnv *env, jobject wrap,
		jint flag) {
	pthread_mutex_lock(&lock);
	Run *run = runOf(env, wrap);
	if (run != NULL)
		run->exited = 1;
	pthread_cond_broadcast(&exitCond);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_postNotify(JNIEnv *env, jobject wrap,
		jint tbc, jint code, jint status, jstring from, jstring data) {
	const char *f = from != NULL ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
	const char *d = data != NULL ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
	size_t size = 96 + (f != NULL ? strlen(f) : 0) + (d != NULL ? strlen(d) : 0);
	char *line = malloc(size);
	snprintf(line, size, "postNotify tbc=%d code=%d status=%d from=%s data=%s", tbc, code, status,
			f != NULL ? f : "", d != NULL ? d : "");
	if (f != NULL)
		(*env)->ReleaseStringUTFChars(env, from, f);
	if (d != NULL)
		(*env)->ReleaseStringUTFChars(env, data, d);
	logLine(env, wrap, line);
	free(line);
}

JNIEXPORT jstring JNICALL Java_com_lanrera_embedbrow_GoDBWrap_getConfigVar(JNIEnv *env,
		jobject wrap, jint code, jint subCode) {
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleKey(JNIEnv *env, jobject wrap,
		jint key) {
	char line[64];
	snprintf(line, sizeof line, "handleKey key=%d", key);
	logLine(env, wrap, line);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleTouch(JNIEnv *env, jobject wrap,
		jint x, jint y, jint type) {
	char line[96];
	snprintf(line, sizeof line, "handleTouch x=%d y=%d type=%d", x, y, type);
	logLine(env, wrap, line);
}

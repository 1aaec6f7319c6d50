/*
 * Stand-in for the game's native engine, libxis_android_lib (C++ and Lua, not part of this
 * project). It holds exactly the JNI functions that the Java shell declares; each prints one line
 * to stderr naming the call and the values it got, and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

/* A line is written under stderr's lock, so that lines of calls on other threads don't mix in. */
static void begin(const char *name) {
	flockfile(stderr);
	fprintf(stderr, "engine: %s", name);
}

static void end(void) {
	fprintf(stderr, "\n");
	funlockfile(stderr);
}

static void put(JNIEnv *env, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	fprintf(stderr, " %s", c ? c : "null");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls obj's int method name(...) with the given int argument (or none) and returns the answer. */
static jint call(JNIEnv *env, jobject obj, const char *name, const char *sig, jint arg) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
	return (*env)->CallIntMethod(env, obj, m, arg);
}

static void count(JNIEnv *env, jobject obj) {
	if (obj)
		fprintf(stderr, " count=%d", call(env, obj, "count", "()I", 0));
	else
		fprintf(stderr, " null");
}

JNIEXPORT void JNICALL Java_com_gardetec_EventNotifier_notifyEvent(JNIEnv *env, jclass cls, jobject params) {
	jint type = call(env, params, "getInt", "(I)I", 0);
	begin("notifyEvent");
	fprintf(stderr, " %d", type);
	if (type == 3 || type == 6) /* EVENT_KEY, EVENT_RESIZE */
		fprintf(stderr, " %d %d", call(env, params, "getInt", "(I)I", 1), call(env, params, "getInt", "(I)I", 2));
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_EventNotifier_on_1tick(JNIEnv *env, jclass cls) {
	begin("on_tick");
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_AssetsManager_nativeInitAssetsEnvironment(JNIEnv *env, jclass cls,
		jboolean sdValid, jstring apkPath, jstring appDataPath, jint vercode) {
	begin("nativeInitAssetsEnvironment");
	fprintf(stderr, " %s", sdValid ? "true" : "false");
	put(env, apkPath);
	put(env, appDataPath);
	fprintf(stderr, " %d", vercode);
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_AssetsManager_nativeInitLuaEnvironment(JNIEnv *env, jclass cls,
		jstring initScript, jstring initFunc) {
	begin("nativeInitLuaEnvironment");
	put(env, initScript);
	put(env, initFunc);
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_gcm_GCMIntentService_nativeRegisterOnGCMResult(JNIEnv *env, jclass cls,
		jstring registerId, jint result) {
	begin("nativeRegisterOnGCMResult");
	put(env, registerId);
	fprintf(stderr, " %d", result);
	end();
}

/* The purchase results: the error code and message, then what each call carries. */
static void result(JNIEnv *env, const char *name, jint error, jstring message) {
	begin(name);
	fprintf(stderr, " %d", error);
	put(env, message);
}

JNIEXPORT void JNICALL Java_com_gardetec_purchase_PurchaseHandler_nativeInitialFinished(JNIEnv *env, jclass cls,
		jint error, jstring message) {
	result(env, "nativeInitialFinished", error, message);
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_purchase_PurchaseHandler_nativeProductFinished(JNIEnv *env, jclass cls,
		jint error, jstring message, jobject products) {
	result(env, "nativeProductFinished", error, message);
	count(env, products);
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_purchase_PurchaseHandler_nativePaymentFinished(JNIEnv *env, jclass cls,
		jint error, jstring message, jobject purchase) {
	result(env, "nativePaymentFinished", error, message);
	if (purchase) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, purchase), "getSku", "()Ljava/lang/String;");
		put(env, (jstring) (*env)->CallObjectMethod(env, purchase, m));
	} else
		fprintf(stderr, " null");
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_purchase_PurchaseHandler_nativeConsumeFinished(JNIEnv *env, jclass cls,
		jint error, jstring message, jstring productid, jstring orderid, jstring token) {
	result(env, "nativeConsumeFinished", error, message);
	put(env, productid);
	put(env, orderid);
	put(env, token);
	end();
}

JNIEXPORT void JNICALL Java_com_gardetec_purchase_PurchaseHandler_nativeInventoryFinished(JNIEnv *env, jclass cls,
		jint error, jstring message, jobject inventory) {
	result(env, "nativeInventoryFinished", error, message);
	count(env, inventory);
	end();
}

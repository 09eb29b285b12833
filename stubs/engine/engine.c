/*
 * Stand-in for the game engine (the native library libmynba2k21 that StaticLibLoader loads).
 * It renders nothing: it implements CDAndroidNativeCalls' native methods, and each delivery is
 * written to the Android log under the tag "CDEngine" as "method(arg, arg, ...)", so a run or a
 * test reads what the engine received.
 */
#include <jni.h>

#define FN(name) Java_com_dorralio_mynba2k21_CDAndroidNativeCalls_##name

static jobject start(JNIEnv *env, const char *method) {
  jclass c = (*env)->FindClass(env, "java/lang/StringBuilder");
  jobject sb = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V"),
                                 (*env)->NewStringUTF(env, method));
  return sb;
}

static void add(JNIEnv *env, jobject sb, const char *sig, jvalue v, int first) {
  jclass c = (*env)->GetObjectClass(env, sb);
  jmethodID str = (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
  (*env)->CallObjectMethod(env, sb, str, (*env)->NewStringUTF(env, first ? "(" : ", "));
  (*env)->CallObjectMethodA(env, sb, (*env)->GetMethodID(env, c, "append", sig), &v);
}

static void add_int(JNIEnv *env, jobject sb, jint i, int first) {
  jvalue v; v.i = i; add(env, sb, "(I)Ljava/lang/StringBuilder;", v, first);
}

static void add_bool(JNIEnv *env, jobject sb, jboolean z) {
  jvalue v; v.z = z; add(env, sb, "(Z)Ljava/lang/StringBuilder;", v, 0);
}

static void add_obj(JNIEnv *env, jobject sb, jobject o) {
  jvalue v; v.l = o; add(env, sb, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", v, 0);
}

static void finish(JNIEnv *env, jobject sb) {
  jclass c = (*env)->GetObjectClass(env, sb);
  (*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"),
                           (*env)->NewStringUTF(env, ")"));
  jobject text = (*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;"));
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "CDEngine"), text);
}

JNIEXPORT void JNICALL FN(deliverBoolean)(JNIEnv *env, jclass c, jint id, jboolean value) {
  jobject sb = start(env, "deliverBoolean"); add_int(env, sb, id, 1); add_bool(env, sb, value); finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverString)(JNIEnv *env, jclass c, jint id, jstring value) {
  jobject sb = start(env, "deliverString"); add_int(env, sb, id, 1); add_obj(env, sb, value); finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverObject)(JNIEnv *env, jclass c, jint id, jobject value) {
  jobject sb = start(env, "deliverObject"); add_int(env, sb, id, 1); add_obj(env, sb, value); finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverBundle)(JNIEnv *env, jclass c, jint id, jobject value) {
  jobject sb = start(env, "deliverBundle"); add_int(env, sb, id, 1); add_obj(env, sb, value); finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverPurchaseItemDescription)(JNIEnv *env, jclass c, jstring description,
    jstring store, jstring price, jstring sku, jstring extra, jstring title, jstring micros, jstring currency) {
  jstring all[] = {description, store, price, sku, extra, title, micros, currency};
  jobject sb = start(env, "deliverPurchaseItemDescription");
  for (int i = 0; i < 8; i++) {
    jvalue v; v.l = all[i]; add(env, sb, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", v, i == 0);
  }
  finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverPurchaseResponse)(JNIEnv *env, jclass c, jint code, jstring transactionID,
    jstring sku, jstring receipt) {
  jobject sb = start(env, "deliverPurchaseResponse"); add_int(env, sb, code, 1);
  add_obj(env, sb, transactionID); add_obj(env, sb, sku); add_obj(env, sb, receipt); finish(env, sb);
}

JNIEXPORT void JNICALL FN(deliverConsumptionResponse)(JNIEnv *env, jclass c, jint code, jstring transactionID,
    jstring sku, jobject purchase, jboolean prePurchase, jint transaction) {
  jobject sb = start(env, "deliverConsumptionResponse"); add_int(env, sb, code, 1);
  add_obj(env, sb, transactionID); add_obj(env, sb, sku); add_obj(env, sb, purchase);
  add_bool(env, sb, prePurchase); add_int(env, sb, transaction, 0); finish(env, sb);
}

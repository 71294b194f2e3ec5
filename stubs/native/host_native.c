/*
 * Stand-in for the host application's native layer: the two natives that
 * com.dorratix.payment.DorraTixPayment declares. The real host hands each event on to its own
 * code; this one prints it as one line through Java's System.out, so a run shows what the host
 * would receive and a test can read it with System.setOut:
 *   SendEvent <callObject> <code>|<s1>|<s2>|<s3>|<s4>
 *   SendEventLong <callObject> <code>|<l2>|<l3>
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void println(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID method = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, out, method, line);
}

JNIEXPORT void JNICALL Java_com_dorratix_payment_DorraTixPayment_SendEvent(JNIEnv *env, jclass cls,
        jlong object, jstring code, jstring s1, jstring s2, jstring s3, jstring s4) {
    jstring parts[5] = {code, s1, s2, s3, s4};
    const char *texts[5];
    size_t length = 64;
    for (int i = 0; i < 5; i++) {
        texts[i] = parts[i] ? (*env)->GetStringUTFChars(env, parts[i], NULL) : "";
        length += strlen(texts[i]) + 1;
    }
    char *line = malloc(length);
    int used = snprintf(line, length, "SendEvent %lld ", (long long) object);
    for (int i = 0; i < 5; i++) {
        used += snprintf(line + used, length - used, i < 4 ? "%s|" : "%s", texts[i]);
        if (parts[i]) (*env)->ReleaseStringUTFChars(env, parts[i], texts[i]);
    }
    println(env, line);
    free(line);
}

JNIEXPORT void JNICALL Java_com_dorratix_payment_DorraTixPayment_SendEventLong(JNIEnv *env, jclass cls,
        jlong object, jlong code, jlong l2, jlong l3) {
    char line[128];
    snprintf(line, sizeof line, "SendEventLong %lld %lld|%lld|%lld",
             (long long) object, (long long) code, (long long) l2, (long long) l3);
    println(env, line);
}

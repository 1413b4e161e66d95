/*
 * Stand-in for the device maker's native library zalvilor_jni, which cannot be had. Shared helpers
 * of its parts: each Java object keeps its native state behind a pointer in a long field.
 */
#ifndef ZALVILOR_JNI_H
#define ZALVILOR_JNI_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static inline void *get_handle(JNIEnv *env, jobject obj, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "J");
    (*env)->DeleteLocalRef(env, cls);
    return (void *)(intptr_t)(*env)->GetLongField(env, obj, id);
}

static inline void set_handle(JNIEnv *env, jobject obj, const char *field, void *ptr)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "J");
    (*env)->DeleteLocalRef(env, cls);
    (*env)->SetLongField(env, obj, id, (jlong)(intptr_t)ptr);
}

/* Length of a Java byte array, 0 for null. */
static inline jsize array_len(JNIEnv *env, jbyteArray a)
{
    return a ? (*env)->GetArrayLength(env, a) : 0;
}

/* Reads the named Java system property into buf; returns 0 when it is not set. */
int get_property(JNIEnv *env, const char *name, char *buf, size_t size);

/* Uppercase hex of n bytes into out (2n+1 bytes). */
void hex_str(const uint8_t *data, int n, char *out);

#endif

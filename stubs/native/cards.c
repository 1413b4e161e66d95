/*
 * Stand-in for the device maker's native library zalvilor_jni (which cannot be had): the card
 * logic of M1Card, CpuCard, IsoCos, FmCos and PbocCos. Each works over the Java object handed to
 * its initObj and calls it back through JNI, so RfReader, NfcReader and ReaderAdapter all serve.
 */
#include "zalvilor_jni.h"

#include <stdarg.h>
#include <ctype.h>
#include <stdio.h>

/* Calls a Java method on obj; a Java exception is printed and counts as failure. */
static jboolean call_bool(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    va_list args;
    va_start(args, sig);
    jboolean ret = (*env)->CallBooleanMethodV(env, obj, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return ret;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject a, jobject b)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    jint ret = (*env)->CallIntMethod(env, obj, m, a, b);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return -1;
    }
    return ret;
}

static jbyteArray call_bytes(JNIEnv *env, jobject obj, const char *name, jbyteArray arg)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([B)[B");
    (*env)->DeleteLocalRef(env, cls);
    jbyteArray ret = (jbyteArray)(*env)->CallObjectMethod(env, obj, m, arg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return ret;
}

/* The card objects keep, first in their state, a global reference to the Java object they work
 * over; refField, where the class has one, holds that reference too. */
static void *holder_new(JNIEnv *env, jobject obj, const char *field, const char *refField, jobject target, size_t size)
{
    if (!target)
        return NULL;
    jobject *h = calloc(1, size);
    *h = (*env)->NewGlobalRef(env, target);
    set_handle(env, obj, field, h);
    if (refField)
        set_handle(env, obj, refField, *h);
    return h;
}

static jboolean holder_free(JNIEnv *env, jobject obj, const char *field, const char *refField)
{
    jobject *h = get_handle(env, obj, field);
    if (!h)
        return JNI_FALSE;
    (*env)->DeleteGlobalRef(env, *h);
    free(h);
    set_handle(env, obj, field, NULL);
    if (refField)
        set_handle(env, obj, refField, NULL);
    return JNI_TRUE;
}

static jbyteArray new_bytes(JNIEnv *env, const uint8_t *data, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (data && n)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)data);
    return a;
}

static void copy_out(JNIEnv *env, jbyteArray from, jbyteArray to, int max)
{
    uint8_t tmp[256];
    int n = array_len(env, from);
    if (n > array_len(env, to))
        n = array_len(env, to);
    if (n > max)
        n = max;
    if (!to || n <= 0)
        return;
    (*env)->GetByteArrayRegion(env, from, 0, n, (jbyte *)tmp);
    (*env)->SetByteArrayRegion(env, to, 0, n, (jbyte *)tmp);
}

static jlong uid_number(const uint8_t *uid)
{
    return (jlong)uid[0] | (jlong)uid[1] << 8 | (jlong)uid[2] << 16 | (jlong)uid[3] << 24;
}

/* ---------------------------------------------------------------- M1Card */

/* M1Card.errStr's codes */
#define M1_REFUSED 0
#define M1_PARAM -1
#define M1_SIZE -2
#define M1_NOT_RESET -3
#define M1_GONE -4
#define M1_AUTH -5
#define M1_TRAILER -6
#define M1_ACCESS -7

typedef struct {
    jobject reader;
    int hasCard;
    uint8_t uid[4];
    int trailerProtect;  /* trailer blocks are not written */
    int accessProtect;   /* a trailer is written only with valid access bits */
} m1_t;

#define M1(obj) ((m1_t *)get_handle(env, obj, "m1CardJni"))

/* Access bits, bytes 6..8 of a trailer, hold C1, C2, C3 and their inverses. */
static int access_valid(const uint8_t *b)
{
    return ((~b[0]) & 0x0F) == (b[1] >> 4) && ((~b[0] >> 4) & 0x0F) == (b[2] & 0x0F)
            && ((~b[1]) & 0x0F) == (b[2] >> 4);
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_M1Card_parsePowerStr(JNIEnv *env, jclass cls, jbyteArray ctrl)
{
    uint8_t b[3];
    char text[16], *p = text;
    if (array_len(env, ctrl) < 3)
        return NULL;
    (*env)->GetByteArrayRegion(env, ctrl, 0, 3, (jbyte *)b);
    if (!access_valid(b))
        return NULL;
    int c1 = b[1] >> 4, c2 = b[2] & 0x0F, c3 = b[2] >> 4;
    for (int i = 0; i < 4; i++)
        p += sprintf(p, "%s%d%d%d", i ? "|" : "", (c1 >> i) & 1, (c2 >> i) & 1, (c3 >> i) & 1);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_M1Card_dumpPowerStr(JNIEnv *env, jclass cls, jstring text, jbyteArray ctrl)
{
    if (!text || array_len(env, ctrl) < 3)
        return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    int c[3] = {0, 0, 0}, ok = strlen(s) == 15;
    for (int i = 0; ok && i < 15; i++) {
        if (i % 4 == 3)
            ok = s[i] == '|';
        else if (s[i] == '0' || s[i] == '1')
            c[i % 4] |= (s[i] - '0') << (i / 4);
        else
            ok = 0;
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    if (!ok)
        return JNI_FALSE;
    uint8_t b[3] = {(uint8_t)~(c[1] << 4 | c[0]), (uint8_t)(c[0] << 4 | (~c[2] & 0x0F)), (uint8_t)(c[2] << 4 | c[1])};
    (*env)->SetByteArrayRegion(env, ctrl, 0, 3, (jbyte *)b);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_M1Card_initObj(JNIEnv *env, jobject obj, jobject reader)
{
    m1_t *m = holder_new(env, obj, "m1CardJni", "m1CardReaderJni", reader, sizeof(m1_t));
    if (m)
        m->trailerProtect = m->accessProtect = 1;
    return m != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_M1Card_freeObj(JNIEnv *env, jobject obj)
{
    return holder_free(env, obj, "m1CardJni", "m1CardReaderJni");
}

/* Requests and selects the card; the 2-byte argument receives its ATQA. A forced reset halts
 * the card first, so it starts over from a fresh selection. */
static int m1_select(JNIEnv *env, m1_t *m, jbyteArray type, jbyteArray sak)
{
    jbyteArray uid = (*env)->NewByteArray(env, 4), atqa = (*env)->NewByteArray(env, 2), s = (*env)->NewByteArray(env, 1);
    int ok = call_bool(env, m->reader, "reqCard", "(Z[B[B)Z", JNI_FALSE, uid, atqa)
            && call_bool(env, m->reader, "rfSelect", "([B[B)Z", uid, s);
    if (ok) {
        (*env)->GetByteArrayRegion(env, uid, 0, 4, (jbyte *)m->uid);
        copy_out(env, atqa, type, 2);
        copy_out(env, s, sak, 1);
    }
    (*env)->DeleteLocalRef(env, uid);
    (*env)->DeleteLocalRef(env, atqa);
    (*env)->DeleteLocalRef(env, s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_M1Card_reset(JNIEnv *env, jobject obj, jboolean force, jbyteArray type, jbyteArray sak)
{
    m1_t *m = M1(obj);
    if (!m)
        return JNI_FALSE;
    if (force)
        call_bool(env, m->reader, "rfHalt", "()Z");
    m->hasCard = m1_select(env, m, type, sak);
    return m->hasCard;
}

JNIEXPORT jlong JNICALL Java_com_Zalvilor_jni_rf_M1Card_cardNo(JNIEnv *env, jobject obj)
{
    m1_t *m = M1(obj);
    return m && m->hasCard ? uid_number(m->uid) : -1;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_M1Card_halt(JNIEnv *env, jobject obj)
{
    m1_t *m = M1(obj);
    if (!m)
        return JNI_FALSE;
    m->hasCard = 0;
    return call_bool(env, m->reader, "rfHalt", "()Z");
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_rf_M1Card_protect(JNIEnv *env, jobject obj, jboolean trailers, jboolean accessBits)
{
    m1_t *m = M1(obj);
    if (m) {
        m->trailerProtect = trailers;
        m->accessProtect = accessBits;
    }
}

/* Authenticates the sector with each 6-byte key in turn; after a refused key the card is selected
 * again. Returns 1, or M1_GONE / M1_AUTH. */
static int m1_auth(JNIEnv *env, m1_t *m, int sector, jbyteArray keys)
{
    int n = array_len(env, keys) / 6;
    jbyteArray key = (*env)->NewByteArray(env, 6);
    uint8_t k[6];
    int ret = M1_AUTH;
    for (int i = 0; i < n && ret == M1_AUTH; i++) {
        (*env)->GetByteArrayRegion(env, keys, i * 6, 6, (jbyte *)k);
        (*env)->SetByteArrayRegion(env, key, 0, 6, (jbyte *)k);
        if (call_bool(env, m->reader, "m1Auth", "(S[BZ)Z", (jshort)sector, key, JNI_FALSE))
            ret = 1;
        else if (!m1_select(env, m, NULL, NULL))
            ret = M1_GONE;
    }
    (*env)->DeleteLocalRef(env, key);
    return ret;
}

/* Common checks of read and write: `block` is a sector when sectorMode, and the bytes moved are
 * [offset, offset + len) of that sector or block, at the same place in buf (len 0: to the end). */
static int m1_range(JNIEnv *env, m1_t *m, jboolean sectorMode, jshort block, jbyteArray keys, jbyteArray buf,
        jbyte blockLen, jbyte offset, int *len)
{
    int size = sectorMode ? 64 : 16;
    if (!m)
        return M1_PARAM;
    if (block < 0 || block >= (sectorMode ? 16 : 64) || blockLen < 0 || offset < 0 || offset >= size)
        return M1_PARAM;
    *len = blockLen ? blockLen : size - offset;
    if (offset + *len > size || array_len(env, keys) < 6 || array_len(env, keys) % 6)
        return M1_PARAM;
    if (array_len(env, buf) < offset + *len)
        return M1_SIZE;
    if (!m->hasCard)
        return M1_NOT_RESET;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_M1Card_read(JNIEnv *env, jobject obj, jboolean sectorMode, jshort block,
        jbyteArray keys, jbyteArray buf, jbyte blockLen, jbyte offset, jboolean flagRn, jboolean isP0789)
{
    m1_t *m = M1(obj);
    int len, ret = m1_range(env, m, sectorMode, block, keys, buf, blockLen, offset, &len);
    int first = sectorMode ? block * 4 : block;
    if (ret == 1)
        ret = m1_auth(env, m, first / 4, keys);
    if (ret != 1)
        return ret;
    uint8_t data[64];
    jbyteArray one = (*env)->NewByteArray(env, 16);
    for (int b = offset / 16; b <= (offset + len - 1) / 16 && ret == 1; b++) {
        if (call_bool(env, m->reader, "m1Read", "(S[B)Z", (jshort)(first + b), one))
            (*env)->GetByteArrayRegion(env, one, 0, 16, (jbyte *)data + b * 16);
        else
            ret = M1_REFUSED;
    }
    (*env)->DeleteLocalRef(env, one);
    if (ret != 1)
        return ret;
    (*env)->SetByteArrayRegion(env, buf, offset, len, (jbyte *)data + offset);
    return len;
}

/* A protected trailer is left out of a sector write, and refused when it is the only block. A
 * block written in part is read first; a trailer only goes whole (key A never reads back). */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_M1Card_write(JNIEnv *env, jobject obj, jboolean sectorMode, jshort block,
        jbyteArray keys, jbyteArray buf, jbyte blockLen, jbyte offset, jboolean flagRn)
{
    m1_t *m = M1(obj);
    int len, ret = m1_range(env, m, sectorMode, block, keys, buf, blockLen, offset, &len);
    if (ret != 1)
        return ret;
    int first = sectorMode ? block * 4 : block, from = offset / 16, to = (offset + len - 1) / 16;
    int protect = m->trailerProtect || flagRn;
    uint8_t data[64];
    (*env)->GetByteArrayRegion(env, buf, 0, offset + len, (jbyte *)data);
    for (int b = from; b <= to; b++) {
        if ((first + b) % 4 != 3)
            continue;
        if (protect && from == to)
            return M1_TRAILER;
        if (!protect && (b * 16 < offset || b * 16 + 16 > offset + len))
            return M1_PARAM;
        if (!protect && m->accessProtect && !access_valid(data + b * 16 + 6))
            return M1_ACCESS;
    }
    ret = m1_auth(env, m, first / 4, keys);
    if (ret != 1)
        return ret;
    int count = 0;
    uint8_t merged[16];
    jbyteArray one = (*env)->NewByteArray(env, 16);
    for (int b = from; b <= to && ret == 1; b++) {
        int start = b * 16 > offset ? b * 16 : offset, end = b * 16 + 16 < offset + len ? b * 16 + 16 : offset + len;
        if ((first + b) % 4 == 3 && protect)
            continue;
        if (end - start < 16) {
            if (!call_bool(env, m->reader, "m1Read", "(S[B)Z", (jshort)(first + b), one)) {
                ret = M1_REFUSED;
                break;
            }
            (*env)->GetByteArrayRegion(env, one, 0, 16, (jbyte *)merged);
        }
        memcpy(merged + start - b * 16, data + start, end - start);
        (*env)->SetByteArrayRegion(env, one, 0, 16, (jbyte *)merged);
        if (call_bool(env, m->reader, "m1Write", "(S[B)Z", (jshort)(first + b), one))
            count += end - start;
        else
            ret = M1_REFUSED;
    }
    (*env)->DeleteLocalRef(env, one);
    return ret == 1 ? count : ret;
}

/* ---------------------------------------------------------------- CpuCard */

typedef struct {
    jobject reader;
    int hasCard, session;
    uint8_t uid[4];
    uint8_t ats[256];
    int atsLen;
} cpu_t;

#define CPU(obj) ((cpu_t *)get_handle(env, obj, "cpuCardJni"))

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_CpuCard_initObj(JNIEnv *env, jobject obj, jobject reader)
{
    return holder_new(env, obj, "cpuCardJni", "cpuCardReaderJni", reader, sizeof(cpu_t)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_CpuCard_freeObj(JNIEnv *env, jobject obj)
{
    return holder_free(env, obj, "cpuCardJni", "cpuCardReaderJni");
}

/* Requests the card and opens its ISO 14443-4 session; flagRf first resets the field by halting.
 * The 2-byte argument receives the ATQA. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_CpuCard_reset(JNIEnv *env, jobject obj, jboolean flagRf, jbyteArray type)
{
    cpu_t *c = CPU(obj);
    if (!c)
        return JNI_FALSE;
    if (flagRf)
        call_bool(env, c->reader, "rfHalt", "()Z");
    c->session = 0;
    jbyteArray uid = (*env)->NewByteArray(env, 4), atqa = (*env)->NewByteArray(env, 2), ats = (*env)->NewByteArray(env, 256);
    int n = -1;
    if (call_bool(env, c->reader, "reqCard", "(Z[B[B)Z", JNI_FALSE, uid, atqa))
        n = call_int(env, c->reader, "cpuReset", "([B[B)I", uid, ats);
    if (n >= 0) {
        c->atsLen = n > 256 ? 256 : n;
        (*env)->GetByteArrayRegion(env, ats, 0, c->atsLen, (jbyte *)c->ats);
        (*env)->GetByteArrayRegion(env, uid, 0, 4, (jbyte *)c->uid);
        copy_out(env, atqa, type, 2);
        c->hasCard = c->session = 1;
    }
    (*env)->DeleteLocalRef(env, uid);
    (*env)->DeleteLocalRef(env, atqa);
    (*env)->DeleteLocalRef(env, ats);
    return c->session;
}

/* Sends the APDU as long as its header says (bytes past Lc data and one Le are left off). */
JNIEXPORT jbyteArray JNICALL Java_com_Zalvilor_jni_rf_CpuCard_send(JNIEnv *env, jobject obj, jbyteArray apdu)
{
    cpu_t *c = CPU(obj);
    int n = array_len(env, apdu);
    if (!c || !c->session || n < 4)
        return NULL;
    uint8_t cmd[262];
    (*env)->GetByteArrayRegion(env, apdu, 0, n < 6 ? n : 6, (jbyte *)cmd);
    if (n > 5) {
        int lc = cmd[4];
        if (n < 5 + lc)
            return NULL;
        n = n > 5 + lc ? 6 + lc : n;
        (*env)->GetByteArrayRegion(env, apdu, 0, n, (jbyte *)cmd);
    }
    jbyteArray sent = new_bytes(env, cmd, n);
    jbyteArray resp = call_bytes(env, c->reader, "cpuSend", sent);
    (*env)->DeleteLocalRef(env, sent);
    return resp;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_CpuCard_halt(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    if (!c)
        return JNI_FALSE;
    c->session = 0;
    return call_bool(env, c->reader, "cpuHalt", "()Z");
}

JNIEXPORT jbyteArray JNICALL Java_com_Zalvilor_jni_rf_CpuCard_atsBuf(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    return c && c->hasCard ? new_bytes(env, c->ats, c->atsLen) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_CpuCard_atsStr(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    char text[520];
    if (!c || !c->hasCard)
        return NULL;
    hex_str(c->ats, c->atsLen, text);
    return (*env)->NewStringUTF(env, text);
}

/* The historical bytes follow TL, T0, TA, TB and TC: the COS code, then its version. */
JNIEXPORT jshort JNICALL Java_com_Zalvilor_jni_rf_CpuCard_cosCode(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    return c && c->hasCard && c->atsLen >= 7 ? (jshort)(c->ats[5] << 8 | c->ats[6]) : 0;
}

JNIEXPORT jshort JNICALL Java_com_Zalvilor_jni_rf_CpuCard_cosVer(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    return c && c->hasCard && c->atsLen >= 9 ? (jshort)(c->ats[7] << 8 | c->ats[8]) : 0;
}

JNIEXPORT jlong JNICALL Java_com_Zalvilor_jni_rf_CpuCard_cardNo(JNIEnv *env, jobject obj)
{
    cpu_t *c = CPU(obj);
    return c && c->hasCard ? uid_number(c->uid) : -1;
}

/* ------------------------------------------------- IsoCos, FmCos, PbocCos over a CpuCard */

typedef struct {
    jobject card;
} cos_t;

/* Sends header + data (+ Le 00 when le) through the CpuCard; returns the reply, or NULL. */
static jbyteArray cos_send(JNIEnv *env, jobject obj, const uint8_t *head, const uint8_t *data, int lc, int le)
{
    cos_t *c = get_handle(env, obj, "isoCosJni");
    uint8_t apdu[262];
    int n = 4;
    if (!c || lc < 0 || lc > 255)
        return NULL;
    memcpy(apdu, head, 4);
    if (lc) {
        apdu[n++] = lc;
        memcpy(apdu + n, data, lc);
        n += lc;
    }
    if (le)
        apdu[n++] = 0;
    jbyteArray sent = new_bytes(env, apdu, n);
    jbyteArray resp = call_bytes(env, c->card, "send", sent);
    (*env)->DeleteLocalRef(env, sent);
    return resp;
}

/* The status word as CosErr keeps it, SW1 in the low byte; no reply gives SW_FFFF. */
static jint cos_sw(JNIEnv *env, jbyteArray resp)
{
    int n = array_len(env, resp);
    uint8_t sw[2];
    if (n < 2)
        return 0xFFFF;
    (*env)->GetByteArrayRegion(env, resp, n - 2, 2, (jbyte *)sw);
    return sw[0] | sw[1] << 8;
}

static jint cos_command(JNIEnv *env, jobject obj, const uint8_t *head, jbyteArray data, int le)
{
    uint8_t buf[256];
    int lc = array_len(env, data);
    if (lc > 255)
        return 0xFFFF;
    if (lc)
        (*env)->GetByteArrayRegion(env, data, 0, lc, (jbyte *)buf);
    return cos_sw(env, cos_send(env, obj, head, buf, lc, le));
}

/* The FCI of a successful SELECT as hex, or null. */
static jstring cos_fci(JNIEnv *env, jbyteArray resp)
{
    int n = array_len(env, resp);
    uint8_t data[260];
    char text[520];
    if (cos_sw(env, resp) != 0x0090)
        return NULL;
    (*env)->GetByteArrayRegion(env, resp, 0, n - 2, (jbyte *)data);
    hex_str(data, n - 2, text);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_IsoCos_initObj(JNIEnv *env, jobject obj, jobject card)
{
    return holder_new(env, obj, "isoCosJni", NULL, card, sizeof(cos_t)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_IsoCos_freeObj(JNIEnv *env, jobject obj)
{
    return holder_free(env, obj, "isoCosJni", NULL);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_IsoCos_select__I(JNIEnv *env, jobject obj, jint fileId)
{
    static const uint8_t head[] = {0x00, 0xA4, 0x00, 0x00};
    uint8_t fid[2] = {fileId >> 8, fileId};
    return cos_sw(env, cos_send(env, obj, head, fid, 2, 0));
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_IsoCos_select___3B(JNIEnv *env, jobject obj, jbyteArray entry)
{
    static const uint8_t head[] = {0x00, 0xA4, 0x04, 0x00};
    return cos_command(env, obj, head, entry, 0);
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_IsoCos_selectFCI___3B(JNIEnv *env, jobject obj, jbyteArray entry)
{
    static const uint8_t head[] = {0x00, 0xA4, 0x04, 0x00};
    uint8_t name[256];
    int n = array_len(env, entry);
    if (n > 255)
        return NULL;
    if (n)
        (*env)->GetByteArrayRegion(env, entry, 0, n, (jbyte *)name);
    return cos_fci(env, cos_send(env, obj, head, name, n, 1));
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_IsoCos_selectFCI__I(JNIEnv *env, jobject obj, jint fileId)
{
    static const uint8_t head[] = {0x00, 0xA4, 0x00, 0x00};
    uint8_t fid[2] = {fileId >> 8, fileId};
    return cos_fci(env, cos_send(env, obj, head, fid, 2, 1));
}

/* EXTERNAL AUTHENTICATE with the algorithm and key reference */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_IsoCos_auth(JNIEnv *env, jobject obj, jint algId, jbyte keyId, jbyteArray data)
{
    uint8_t head[] = {0x00, 0x82, algId, keyId};
    return cos_command(env, obj, head, data, 0);
}

/* INTERNAL AUTHENTICATE: the card computes over the data with the key */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_IsoCos_calc(JNIEnv *env, jobject obj, jint step, jbyte keyId, jbyteArray data)
{
    uint8_t head[] = {0x00, 0x88, step, keyId};
    return cos_command(env, obj, head, data, 1);
}

/* VERIFY the PIN, given as hex digits, of the directory's key reference */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_IsoCos_verify(JNIEnv *env, jobject obj, jint dirId, jstring keyPwd)
{
    uint8_t head[] = {0x00, 0x20, 0x00, dirId}, pin[128];
    int n = 0, ok = keyPwd != NULL;
    if (ok) {
        const char *s = (*env)->GetStringUTFChars(env, keyPwd, NULL);
        size_t len = strlen(s);
        ok = len > 0 && len % 2 == 0 && len / 2 <= sizeof(pin);
        for (; ok && n < (int)len / 2; n++) {
            unsigned v;
            ok = sscanf(s + 2 * n, "%2x", &v) == 1 && isxdigit((unsigned char)s[2 * n]) && isxdigit((unsigned char)s[2 * n + 1]);
            pin[n] = v;
        }
        (*env)->ReleaseStringUTFChars(env, keyPwd, s);
    }
    return ok ? cos_sw(env, cos_send(env, obj, head, pin, n, 0)) : 0xFFFF;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_FmCos_initObj(JNIEnv *env, jobject obj, jobject card)
{
    return holder_new(env, obj, "fmCosJni", NULL, card, sizeof(cos_t)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_FmCos_freeObj(JNIEnv *env, jobject obj)
{
    return holder_free(env, obj, "fmCosJni", NULL);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_PbocCos_initObj(JNIEnv *env, jobject obj, jobject card)
{
    return holder_new(env, obj, "pbocCosJni", NULL, card, sizeof(cos_t)) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_PbocCos_freeObj(JNIEnv *env, jobject obj)
{
    return holder_free(env, obj, "pbocCosJni", NULL);
}

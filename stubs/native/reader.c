/*
 * Stand-in for the device maker's native library zalvilor_jni (which cannot be had): RfReader, a
 * simulated card reader, and CosErr's status texts. A USB reader is found through RfReader's own
 * Java usbReaderOpen (UsbManager), a serial one through the tty that serialCfg names. The card on
 * the reader is the MIFARE Classic 1K image file named by the system property zalvilor.card (unset:
 * no card): block 0 holds UID, BCC, SAK and ATQA; each sector trailer key A, access bits, key B.
 * Writes go back to the file. A card whose SAK has bit 0x20 also speaks ISO 14443-4.
 */
#define _GNU_SOURCE
#include "zalvilor_jni.h"

#include <fcntl.h>
#include <stdio.h>
#include <sys/random.h>
#include <sys/stat.h>
#include <unistd.h>

#define CARD_PROPERTY "zalvilor.card"
#define IMAGE_SIZE 1024

enum { IDLE, READY, ACTIVE, HALT };

typedef struct {
    int devType, rfType, serialOnly;
    char serialPath[2][256];   /* the ttys of CU_SERIAL (2) and YZ_SERIAL (5) */
    int link;                  /* 0 closed, 1 USB, 2 serial */
    int fd, linkType;
    char cardPath[1024];
    int present, state, authSector, session, ef;
    uint8_t image[IMAGE_SIZE];
} reader_t;

#define READER(obj) ((reader_t *)get_handle(env, obj, "rfReaderJni"))

static int is_usb_type(int t)
{
    return t == 0 || t == 1 || t == 3 || t == 4 || t == 6;
}

static int usb_reader_open(JNIEnv *env, jobject obj, int type)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, "usbReaderOpen", "(S)I");
    (*env)->DeleteLocalRef(env, cls);
    jint fd = (*env)->CallIntMethod(env, obj, m, (jshort)type);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return -1;
    }
    return fd;
}

/* Finds the reader of the set type (auto: USB first, then the serial types configured). */
static int reader_connect(JNIEnv *env, jobject obj, reader_t *r)
{
    static const int autoOrder[] = {0, 5, 2};
    if (r->link)
        return 1;
    int types[3], n = 0;
    if (r->devType == 0) {
        memcpy(types, autoOrder, sizeof(types));
        n = 3;
    } else {
        types[n++] = r->devType;
    }
    for (int i = 0; i < n; i++) {
        int t = types[i];
        if (is_usb_type(t)) {
            if (!r->serialOnly && (r->fd = usb_reader_open(env, obj, t)) >= 0)
                r->link = 1;
        } else {
            const char *path = r->serialPath[t == 5];
            r->fd = path[0] ? open(path, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC) : -1;
            if (r->fd >= 0 && !isatty(r->fd)) {
                close(r->fd);
                r->fd = -1;
            }
            if (r->fd >= 0)
                r->link = 2;
        }
        if (r->link) {
            r->linkType = t;
            return 1;
        }
    }
    return 0;
}

/* Puts on the reader the card that the setting names, or takes it away. */
static void card_refresh(JNIEnv *env, reader_t *r)
{
    char path[sizeof(r->cardPath)];
    struct stat st;
    if (!get_property(env, CARD_PROPERTY, path, sizeof(path)) || stat(path, &st) != 0 || st.st_size != IMAGE_SIZE) {
        r->present = 0;
        return;
    }
    if (r->present && strcmp(path, r->cardPath) == 0)
        return;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    r->present = fd >= 0 && read(fd, r->image, IMAGE_SIZE) == IMAGE_SIZE;
    if (fd >= 0)
        close(fd);
    strcpy(r->cardPath, path);
    r->state = IDLE;
    r->authSector = -1;
    r->session = 0;
}

static void card_persist(reader_t *r, int offset, int len)
{
    int fd = open(r->cardPath, O_WRONLY | O_CLOEXEC);
    if (fd >= 0) {
        if (pwrite(fd, r->image + offset, len, offset) != len)
            perror(r->cardPath);
        close(fd);
    }
}

static uint8_t card_sak(reader_t *r)
{
    return r->image[5];
}

/* The card answers while it is present, the reader open and the field of type A. */
static int card_here(JNIEnv *env, reader_t *r)
{
    return r && r->link && r->rfType == 0 && r->present;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_initObj(JNIEnv *env, jobject obj, jshort devType, jshort rfType)
{
    if (devType < 0 || devType > 6 || rfType < 0 || rfType > 2)
        return JNI_FALSE;
    reader_t *r = calloc(1, sizeof(reader_t));
    r->devType = devType;
    r->rfType = rfType;
    r->fd = -1;
    r->authSector = r->ef = -1;
    set_handle(env, obj, "rfReaderJni", r);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_rf_RfReader_close(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    if (!r || !r->link)
        return;
    if (r->link == 1) {
        jclass cls = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetMethodID(env, cls, "usbReaderClose", "()V");
        (*env)->DeleteLocalRef(env, cls);
        (*env)->CallVoidMethod(env, obj, m);
    } else {
        close(r->fd);
    }
    r->fd = -1;
    r->link = 0;
    /* the field goes off: the card falls back to idle */
    r->state = IDLE;
    r->session = 0;
    r->authSector = -1;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_freeObj(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    if (!r)
        return JNI_FALSE;
    Java_com_Zalvilor_jni_rf_RfReader_close(env, obj);
    free(r);
    set_handle(env, obj, "rfReaderJni", NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_rf_RfReader_serialOnly(JNIEnv *env, jobject obj, jboolean only)
{
    reader_t *r = READER(obj);
    if (r)
        r->serialOnly = only;
}

/* Names the tty of a serial reader type; other types have none. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_serialCfg(JNIEnv *env, jobject obj, jshort type, jstring cfg)
{
    reader_t *r = READER(obj);
    if (!r || !cfg || (type != 2 && type != 5))
        return JNI_FALSE;
    const char *s = (*env)->GetStringUTFChars(env, cfg, NULL);
    int ok = strlen(s) < sizeof(r->serialPath[0]);
    if (ok)
        strcpy(r->serialPath[type == 5], s);
    (*env)->ReleaseStringUTFChars(env, cfg, s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_setDevType(JNIEnv *env, jobject obj, jshort type)
{
    reader_t *r = READER(obj);
    if (!r || type < 0 || type > 6)
        return JNI_FALSE;
    r->devType = type;
    return JNI_TRUE;
}

JNIEXPORT jshort JNICALL Java_com_Zalvilor_jni_rf_RfReader_getDevType(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    return r ? r->devType : -1;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_setRfType(JNIEnv *env, jobject obj, jshort type)
{
    reader_t *r = READER(obj);
    if (!r || type < 0 || type > 2)
        return JNI_FALSE;
    r->rfType = type;
    return JNI_TRUE;
}

JNIEXPORT jshort JNICALL Java_com_Zalvilor_jni_rf_RfReader_getRfType(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    return r ? r->rfType : -1;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_ping(JNIEnv *env, jobject obj, jboolean asRfReq)
{
    reader_t *r = READER(obj);
    return r && reader_connect(env, obj, r);
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_RfReader_getVer(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    char ver[400];
    if (!r || !r->link)
        return NULL;
    if (r->link == 1)
        snprintf(ver, sizeof(ver), "SIM-RF 1.0 type %d USB fd %d", r->linkType, r->fd);
    else
        snprintf(ver, sizeof(ver), "SIM-RF 1.0 type %d %s", r->linkType, r->serialPath[r->linkType == 5]);
    return (*env)->NewStringUTF(env, ver);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_beep(JNIEnv *env, jobject obj, jshort ms)
{
    reader_t *r = READER(obj);
    return r && r->link && ms > 0;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_led(JNIEnv *env, jobject obj, jbyte which, jbyte state)
{
    reader_t *r = READER(obj);
    return r && r->link && (state == 0 || state == 1);
}

/* Field off and on: every card there returns to idle. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_rfReset(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    if (!r || !r->link)
        return JNI_FALSE;
    r->state = IDLE;
    r->session = 0;
    r->authSector = -1;
    return JNI_TRUE;
}

/* idle true sends REQA, which a halted card ignores; false sends WUPA, which wakes it too. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_reqCard(JNIEnv *env, jobject obj, jboolean idle, jbyteArray uid, jbyteArray atqa)
{
    reader_t *r = READER(obj);
    if (!r || !r->link)
        return JNI_FALSE;
    card_refresh(env, r);
    if (!card_here(env, r) || (idle && r->state == HALT))
        return JNI_FALSE;
    r->state = READY;
    r->session = 0;
    r->authSector = -1;
    if (uid)
        (*env)->SetByteArrayRegion(env, uid, 0, array_len(env, uid) < 4 ? array_len(env, uid) : 4, (jbyte *)r->image);
    if (atqa)
        (*env)->SetByteArrayRegion(env, atqa, 0, array_len(env, atqa) < 2 ? array_len(env, atqa) : 2, (jbyte *)r->image + 6);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_rfSelect(JNIEnv *env, jobject obj, jbyteArray uid, jbyteArray sak)
{
    reader_t *r = READER(obj);
    uint8_t id[4];
    if (!card_here(env, r) || (r->state != READY && r->state != ACTIVE) || array_len(env, uid) < 4 || array_len(env, sak) < 1)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, uid, 0, 4, (jbyte *)id);
    if (memcmp(id, r->image, 4) != 0)
        return JNI_FALSE;
    r->state = ACTIVE;
    (*env)->SetByteArrayRegion(env, sak, 0, 1, (jbyte *)r->image + 5);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_rfHalt(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    if (!card_here(env, r) || (r->state != READY && r->state != ACTIVE))
        return JNI_FALSE;
    r->state = HALT;
    r->session = 0;
    r->authSector = -1;
    return JNI_TRUE;
}

/* A failed authentication drops the card back to idle, as a real one does. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_m1Auth(JNIEnv *env, jobject obj, jshort sector, jbyteArray key, jboolean keyB)
{
    reader_t *r = READER(obj);
    uint8_t k[6];
    if (!card_here(env, r) || r->state != ACTIVE || !(card_sak(r) & 0x08))
        return JNI_FALSE;
    int ok = sector >= 0 && sector < IMAGE_SIZE / 64 && array_len(env, key) >= 6;
    if (ok) {
        (*env)->GetByteArrayRegion(env, key, 0, 6, (jbyte *)k);
        ok = memcmp(k, r->image + sector * 64 + 48 + (keyB ? 10 : 0), 6) == 0;
    }
    r->authSector = ok ? sector : -1;
    if (!ok)
        r->state = IDLE;
    return ok;
}

/* Key A never reads back: its bytes of a trailer read as zeros. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_m1Read(JNIEnv *env, jobject obj, jshort block, jbyteArray buf)
{
    reader_t *r = READER(obj);
    uint8_t data[16];
    if (!card_here(env, r) || r->state != ACTIVE || block < 0 || block / 4 != r->authSector || array_len(env, buf) < 16)
        return JNI_FALSE;
    memcpy(data, r->image + block * 16, 16);
    if (block % 4 == 3)
        memset(data, 0, 6);
    (*env)->SetByteArrayRegion(env, buf, 0, 16, (jbyte *)data);
    return JNI_TRUE;
}

/* Block 0, the manufacturer block, is read-only. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_m1Write(JNIEnv *env, jobject obj, jshort block, jbyteArray buf)
{
    reader_t *r = READER(obj);
    if (!card_here(env, r) || r->state != ACTIVE || block <= 0 || block / 4 != r->authSector || array_len(env, buf) < 16)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, buf, 0, 16, (jbyte *)r->image + block * 16);
    card_persist(r, block * 16, 16);
    return JNI_TRUE;
}

/* Selects the card and, when it speaks ISO 14443-4, opens a session: the ATS is TL, T0 with TA,
 * TB and TC, and the historical bytes, which are the manufacturer data of block 0. */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_rf_RfReader_cpuReset(JNIEnv *env, jobject obj, jbyteArray uid, jbyteArray ats)
{
    reader_t *r = READER(obj);
    if (!card_here(env, r) || (r->state != READY && r->state != ACTIVE))
        return -1;
    r->state = ACTIVE;
    r->authSector = -1;
    if (uid)
        (*env)->SetByteArrayRegion(env, uid, 0, array_len(env, uid) < 4 ? array_len(env, uid) : 4, (jbyte *)r->image);
    if (!(card_sak(r) & 0x20))
        return -1;
    uint8_t a[13] = {13, 0x78, 0x80, 0x70, 0x02};
    memcpy(a + 5, r->image + 8, 8);
    r->session = 1;
    r->ef = -1;
    if (ats)
        (*env)->SetByteArrayRegion(env, ats, 0, array_len(env, ats) < 13 ? array_len(env, ats) : 13, (jbyte *)a);
    return sizeof(a);
}

/* The application name the card holds: the ASCII text of block 1, trailing zeros left off. */
static int card_name(reader_t *r, const uint8_t **name)
{
    int n = 16;
    *name = r->image + 16;
    while (n > 0 && (*name)[n - 1] == 0)
        n--;
    return n;
}

/* Answers one APDU; files: the MF 3F00, and EF 0001..000F, the 48 data bytes of sectors 1..15. */
static int card_apdu(reader_t *r, const uint8_t *apdu, int n, uint8_t *resp)
{
    int lc = 0, le = -1, len = 0, sw;
    const uint8_t *data = NULL, *name;
    if (n < 4)
        return resp[0] = 0x67, resp[1] = 0, 2;
    if (n == 5) {
        le = apdu[4] ? apdu[4] : 256;
    } else if (n > 5) {
        lc = apdu[4];
        data = apdu + 5;
        if (n == 6 + lc)
            le = apdu[5 + lc] ? apdu[5 + lc] : 256;
        else if (n != 5 + lc)
            return resp[0] = 0x67, resp[1] = 0, 2;
    }
    uint8_t ins = apdu[1], p1 = apdu[2], p2 = apdu[3];
    int offset = (p1 << 8) | p2;
    if (apdu[0] != 0x00) {
        sw = 0x6E00;
    } else if (ins == 0xA4) {
        int nameLen = card_name(r, &name);
        if (p1 == 0x00 && (lc == 0 || (lc == 2 && data[0] == 0x3F && data[1] == 0x00))) {
            r->ef = -1;
            sw = 0x9000;
        } else if (p1 == 0x00 && lc == 2 && data[0] == 0 && data[1] >= 1 && data[1] <= 15) {
            r->ef = data[1];
            sw = 0x9000;
            if (le >= 0) {
                uint8_t fci[] = {0x62, 0x08, 0x80, 0x02, 0x00, 0x30, 0x83, 0x02, 0x00, data[1]};
                memcpy(resp, fci, len = sizeof(fci));
            }
        } else if (p1 == 0x00) {
            sw = 0x6A82;
        } else if (p1 == 0x04 && lc > 0) {
            sw = (lc == nameLen && memcmp(data, name, lc) == 0) ? 0x9000 : 0x6A82;
            if (sw == 0x9000) {
                r->ef = -1;
                if (le >= 0) {
                    resp[0] = 0x6F;
                    resp[1] = lc + 2;
                    resp[2] = 0x84;
                    resp[3] = lc;
                    memcpy(resp + 4, data, lc);
                    len = lc + 4;
                }
            }
        } else {
            sw = 0x6A86;
        }
    } else if (ins == 0xB0 || ins == 0xD6) {
        uint8_t *file = r->image + (r->ef < 0 ? 0 : r->ef * 64);
        if (r->ef < 0)
            sw = 0x6986;
        else if (p1 & 0x80)
            sw = 0x6A86;
        else if (offset >= 48)
            sw = 0x6B00;
        else if (ins == 0xB0 && le < 0)
            sw = 0x6700;
        else if (ins == 0xB0 && le > 48 - offset)
            sw = 0x6C00 | (48 - offset);
        else if (ins == 0xD6 && (lc == 0 || le >= 0 || offset + lc > 48))
            sw = 0x6700;
        else {
            sw = 0x9000;
            for (int i = 0; i < (ins == 0xB0 ? le : lc); i++) {
                uint8_t *b = file + ((offset + i) / 16) * 16 + (offset + i) % 16;
                if (ins == 0xB0)
                    resp[len++] = *b;
                else
                    *b = data[i];
            }
            if (ins == 0xD6)
                card_persist(r, r->ef * 64, 48);
        }
    } else if (ins == 0x84) {
        if (p1 || p2)
            sw = 0x6A86;
        else if (le != 4 && le != 8)
            sw = 0x6700;
        else if (getrandom(resp, le, 0) != le)
            sw = 0x6F00;
        else
            len = le, sw = 0x9000;
    } else {
        sw = 0x6D00;
    }
    resp[len] = sw >> 8;
    resp[len + 1] = sw & 0xFF;
    return len + 2;
}

JNIEXPORT jbyteArray JNICALL Java_com_Zalvilor_jni_rf_RfReader_cpuSend(JNIEnv *env, jobject obj, jbyteArray apdu)
{
    reader_t *r = READER(obj);
    int n = array_len(env, apdu);
    if (!card_here(env, r) || !r->session || n < 1 || n > 261)
        return NULL;
    uint8_t cmd[261], resp[260];
    (*env)->GetByteArrayRegion(env, apdu, 0, n, (jbyte *)cmd);
    int len = card_apdu(r, cmd, n, resp);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)resp);
    return out;
}

/* DESELECT: the session ends and the card halts. */
JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_rf_RfReader_cpuHalt(JNIEnv *env, jobject obj)
{
    reader_t *r = READER(obj);
    if (!card_here(env, r) || !r->session)
        return JNI_FALSE;
    r->session = 0;
    r->state = HALT;
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- CosErr */

/* The code holds the status bytes little-endian: SW1 in the low byte. */
JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_rf_CosErr_getStr(JNIEnv *env, jclass cls, jint code)
{
    static const struct { int sw; const char *text; } texts[] = {
        {0x9000, "success"}, {0x6200, "no information given, memory unchanged"},
        {0x6281, "part of returned data may be corrupted"}, {0x6282, "end of file reached before Le bytes"},
        {0x6283, "selected file invalidated"}, {0x6400, "execution error, memory unchanged"},
        {0x6581, "memory failure"}, {0x6700, "wrong length"},
        {0x6881, "logical channel not supported"}, {0x6882, "secure messaging not supported"},
        {0x6981, "command incompatible with file structure"}, {0x6982, "security status not satisfied"},
        {0x6983, "authentication method blocked"}, {0x6984, "reference data invalidated"},
        {0x6985, "conditions of use not satisfied"}, {0x6986, "command not allowed (no current EF)"},
        {0x6987, "expected secure messaging data objects missing"},
        {0x6988, "secure messaging data objects incorrect"}, {0x6A80, "incorrect parameters in the data field"},
        {0x6A81, "function not supported"}, {0x6A82, "file or application not found"},
        {0x6A83, "record not found"}, {0x6A84, "not enough memory space in the file"},
        {0x6A86, "incorrect parameters P1-P2"}, {0x6A88, "referenced data not found"},
        {0x6B00, "wrong parameters P1-P2 (offset outside the EF)"}, {0x6D00, "instruction code not supported"},
        {0x6E00, "class not supported"}, {0x6F00, "no precise diagnosis"},
    };
    char text[96];
    int sw1 = code & 0xFF, sw2 = (code >> 8) & 0xFF, sw = (sw1 << 8) | sw2;
    const char *meaning = NULL;
    for (size_t i = 0; i < sizeof(texts) / sizeof(texts[0]) && !meaning; i++)
        if (texts[i].sw == sw)
            meaning = texts[i].text;
    if (code < 0 || code > 0xFFFF || code == 0xFFFF)
        snprintf(text, sizeof(text), "no status word");
    else if (meaning)
        snprintf(text, sizeof(text), "%04X %s", sw, meaning);
    else if (sw1 == 0x61)
        snprintf(text, sizeof(text), "%04X %d bytes still available", sw, sw2);
    else if (sw1 == 0x6C)
        snprintf(text, sizeof(text), "%04X wrong Le, exact length %d", sw, sw2);
    else if (sw1 == 0x63 && (sw2 & 0xF0) == 0xC0)
        snprintf(text, sizeof(text), "%04X verification failed, %d tries left", sw, sw2 & 0x0F);
    else
        snprintf(text, sizeof(text), "%04X unknown status", sw);
    return (*env)->NewStringUTF(env, text);
}

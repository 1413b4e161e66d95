/*
 * Stand-in for the device maker's native library zalvilor_jni (which cannot be had): the library's
 * version, SerialPort over real termios ttys, and UsbComm/HidComm over a loopback device that sits
 * behind the connection handed to open.
 */
#define _GNU_SOURCE
#include "zalvilor_jni.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define STANDIN_VERSION "zalvilor_jni stand-in 1.0"

int get_property(JNIEnv *env, const char *name, char *buf, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    int found = 0;
    if (value) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, value, s);
        found = buf[0] != 0;
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return found;
}

void hex_str(const uint8_t *data, int n, char *out)
{
    for (int i = 0; i < n; i++)
        sprintf(out + 2 * i, "%02X", data[i]);
    out[2 * n] = 0;
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_Zalvilor_version(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_Zalvilor_build(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, __DATE__ " " __TIME__);
}

/* ---------------------------------------------------------------- SerialPort */

typedef struct {
    int fd;
    char addr[256];
    int baud;        /* line speed; 0 keeps the tty's own */
    int timeout;     /* ms to wait for the first byte of a read */
    int gap;         /* ms to wait for each further byte */
    int parity, dataBits, stopBits, flow;
} serial_t;

static const struct { int rate; speed_t code; } speeds[] = {
    {50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200}, {300, B300},
    {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800}, {9600, B9600},
    {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}, {230400, B230400},
    {460800, B460800}, {500000, B500000}, {576000, B576000}, {921600, B921600},
    {1000000, B1000000}, {1152000, B1152000}, {1500000, B1500000}, {2000000, B2000000},
};

static int speed_code(int rate, speed_t *code)
{
    for (size_t i = 0; i < sizeof(speeds) / sizeof(speeds[0]); i++) {
        if (speeds[i].rate == rate) {
            *code = speeds[i].code;
            return 1;
        }
    }
    return 0;
}

/* Applies the object's line settings to its open tty; 0 when the tty cannot take them. */
static int serial_apply(serial_t *s)
{
    struct termios tio;
    speed_t code;
    if (tcgetattr(s->fd, &tio) != 0)
        return 0;
    cfmakeraw(&tio);
    if (s->baud) {
        if (!speed_code(s->baud, &code))
            return 0;
        cfsetispeed(&tio, code);
        cfsetospeed(&tio, code);
    }
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    if (s->dataBits < 5)
        return 0;
    tio.c_cflag = (tio.c_cflag & ~CSIZE) | sizes[s->dataBits - 5] | CLOCAL | CREAD;
    tio.c_cflag &= ~(PARENB | PARODD | CMSPAR | CSTOPB | CRTSCTS);
    switch (s->parity) {
    case 1: tio.c_cflag |= PARENB | PARODD; break;
    case 2: tio.c_cflag |= PARENB; break;
    case 3: tio.c_cflag |= PARENB | CMSPAR | PARODD; break;
    case 4: tio.c_cflag |= PARENB | CMSPAR; break;
    }
    /* one and a half stop bits exist only with 5 data bits, where CSTOPB means them */
    if (s->stopBits == 3 && s->dataBits != 5)
        return 0;
    if (s->stopBits != 1)
        tio.c_cflag |= CSTOPB;
    tio.c_iflag &= ~(IXON | IXOFF);
    if (s->flow == 1)
        tio.c_iflag |= IXON | IXOFF;
    else if (s->flow == 2)
        tio.c_cflag |= CRTSCTS;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    return tcsetattr(s->fd, TCSANOW, &tio) == 0;
}

#define SERIAL(obj) ((serial_t *)get_handle(env, obj, "serialPort"))

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_initObj(JNIEnv *env, jobject obj, jint baud,
        jint timeout, jint bus, jbyte parity, jbyte dataBits, jbyte stopBits, jbyte flow)
{
    /* a line speed that the tty cannot take makes open fail */
    if (baud < 0 || timeout < 0 || parity < 0 || parity > 4
            || dataBits < 4 || dataBits > 8 || stopBits < 1 || stopBits > 3 || flow < 0 || flow > 2)
        return JNI_FALSE;
    serial_t *s = calloc(1, sizeof(serial_t));
    s->fd = -1;
    s->baud = baud;
    s->timeout = timeout;
    s->gap = 10;
    s->parity = parity;
    s->dataBits = dataBits;
    s->stopBits = stopBits;
    s->flow = flow;
    set_handle(env, obj, "serialPort", s);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_comm_SerialPort_close(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    if (s && s->fd >= 0) {
        close(s->fd);
        s->fd = -1;
    }
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_freeObj(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    if (!s)
        return JNI_FALSE;
    Java_com_Zalvilor_jni_comm_SerialPort_close(env, obj);
    free(s);
    set_handle(env, obj, "serialPort", NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_setAddr(JNIEnv *env, jobject obj, jstring name)
{
    serial_t *s = SERIAL(obj);
    if (!s || !name || s->fd >= 0)
        return JNI_FALSE;
    const char *str = (*env)->GetStringUTFChars(env, name, NULL);
    int ok = str[0] != 0 && strlen(str) < sizeof(s->addr);
    if (ok)
        strcpy(s->addr, str);
    (*env)->ReleaseStringUTFChars(env, name, str);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_comm_SerialPort_getAddr(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    return s ? (*env)->NewStringUTF(env, s->addr) : NULL;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_SerialPort_getBaudrate(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    return s ? s->baud : -1;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_setBaudrate(JNIEnv *env, jobject obj, jint baud)
{
    serial_t *s = SERIAL(obj);
    speed_t code;
    if (!s || !speed_code(baud, &code))
        return JNI_FALSE;
    int old = s->baud;
    s->baud = baud;
    if (s->fd >= 0 && !serial_apply(s)) {
        s->baud = old;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_setTimeout(JNIEnv *env, jobject obj, jint first, jint gap)
{
    serial_t *s = SERIAL(obj);
    if (!s || first < 0 || gap < 0)
        return JNI_FALSE;
    s->timeout = first;
    s->gap = gap;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_open(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    if (!s || !s->addr[0])
        return JNI_FALSE;
    if (s->fd >= 0)
        return JNI_TRUE;
    s->fd = open(s->addr, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC);
    if (s->fd < 0)
        return JNI_FALSE;
    if (!isatty(s->fd) || !serial_apply(s)) {
        close(s->fd);
        s->fd = -1;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_isOpen(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    return s && s->fd >= 0;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_SerialPort_available(JNIEnv *env, jobject obj)
{
    serial_t *s = SERIAL(obj);
    int n = 0;
    if (!s || s->fd < 0 || ioctl(s->fd, FIONREAD, &n) != 0)
        return -1;
    return n;
}

static jboolean serial_flush(JNIEnv *env, jobject obj, int queue)
{
    serial_t *s = SERIAL(obj);
    return s && s->fd >= 0 && tcflush(s->fd, queue) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_purge(JNIEnv *env, jobject obj)
{
    return serial_flush(env, obj, TCIOFLUSH);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_purgeRead(JNIEnv *env, jobject obj)
{
    return serial_flush(env, obj, TCIFLUSH);
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_SerialPort_purgeWrite(JNIEnv *env, jobject obj)
{
    return serial_flush(env, obj, TCOFLUSH);
}

/* Waits up to the read timeout for data, then takes what follows within the byte gap. */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_SerialPort_read(JNIEnv *env, jobject obj, jbyteArray buf)
{
    serial_t *s = SERIAL(obj);
    jsize size = array_len(env, buf);
    if (!s || s->fd < 0 || size == 0)
        return -1;
    uint8_t *data = malloc(size);
    int got = 0, wait = s->timeout;
    while (got < size) {
        struct pollfd p = {s->fd, POLLIN, 0};
        int r = poll(&p, 1, wait);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        ssize_t n = read(s->fd, data + got, size - got);
        if (n < 0 && (errno == EAGAIN || errno == EINTR))
            continue;
        if (n <= 0) {
            got = got ? got : -1;
            break;
        }
        got += n;
        wait = s->gap;
    }
    if (got > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, got, (jbyte *)data);
    free(data);
    return got;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_SerialPort_write(JNIEnv *env, jobject obj, jbyteArray buf, jint len)
{
    serial_t *s = SERIAL(obj);
    jsize size = array_len(env, buf);
    if (!s || s->fd < 0 || len < 0 || len > size)
        return -1;
    uint8_t *data = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)data);
    int sent = 0;
    while (sent < len) {
        struct pollfd p = {s->fd, POLLOUT, 0};
        if (poll(&p, 1, s->timeout) <= 0)
            break;
        ssize_t n = write(s->fd, data + sent, len - sent);
        if (n < 0 && (errno == EAGAIN || errno == EINTR))
            continue;
        if (n < 0) {
            sent = sent ? sent : -1;
            break;
        }
        sent += n;
    }
    free(data);
    return sent;
}

/* Appends one {addr, desc, devId} entry for the tty node at path. */
static void add_port(char *json, size_t size, const char *path, const char *desc)
{
    struct stat st;
    if (stat(path, &st) != 0 || !S_ISCHR(st.st_mode))
        return;
    size_t used = strlen(json);
    snprintf(json + used, size - used, "%s{\"addr\":\"%s\",\"desc\":\"%s\",\"devId\":\"%u:%u\"}",
            used > 1 ? "," : "", path, desc, major(st.st_rdev), minor(st.st_rdev));
}

/* The ttys present: those the kernel backs with a device (with its driver's name), and the
 * pseudo-terminals under /dev/pts. */
JNIEXPORT jstring JNICALL Java_com_Zalvilor_jni_comm_SerialPort_enumPorts(JNIEnv *env, jclass cls)
{
    char json[16384] = "[";
    char path[512], link[512];
    DIR *dir = opendir("/sys/class/tty");
    struct dirent *e;
    while (dir && (e = readdir(dir))) {
        snprintf(path, sizeof(path), "/sys/class/tty/%s/device/driver", e->d_name);
        ssize_t n = readlink(path, link, sizeof(link) - 1);
        if (e->d_name[0] == '.' || n <= 0)
            continue;
        link[n] = 0;
        snprintf(path, sizeof(path), "/dev/%s", e->d_name);
        add_port(json, sizeof(json) - 2, path, strrchr(link, '/') + 1);
    }
    if (dir)
        closedir(dir);
    dir = opendir("/dev/pts");
    while (dir && (e = readdir(dir))) {
        if (e->d_name[0] < '0' || e->d_name[0] > '9')
            continue;
        snprintf(path, sizeof(path), "/dev/pts/%s", e->d_name);
        add_port(json, sizeof(json) - 2, path, "pty");
    }
    if (dir)
        closedir(dir);
    strcat(json, "]");
    return (*env)->NewStringUTF(env, json);
}

/* ------------------------------------------------- loopback USB and HID devices */

/* libusb's error codes, which the screens log */
#define ERR_IO -1
#define ERR_PARAM -2
#define ERR_NO_DEVICE -4
#define ERR_NOT_FOUND -5
#define ERR_TIMEOUT -7

#define FIFO_SIZE 4096

typedef struct {
    uint8_t data[FIFO_SIZE];
    int head, count;
} fifo_t;

static int fifo_put(fifo_t *f, const uint8_t *src, int n)
{
    if (n > FIFO_SIZE - f->count)
        n = FIFO_SIZE - f->count;
    for (int i = 0; i < n; i++)
        f->data[(f->head + f->count + i) % FIFO_SIZE] = src[i];
    f->count += n;
    return n;
}

static int fifo_get(fifo_t *f, uint8_t *dst, int n)
{
    if (n > f->count)
        n = f->count;
    for (int i = 0; i < n; i++)
        dst[i] = f->data[(f->head + i) % FIFO_SIZE];
    f->head = (f->head + n) % FIFO_SIZE;
    f->count -= n;
    return n;
}

/* Waits on cond until pred holds or ms pass; the mutex is held. Returns whether pred holds. */
#define WAIT_FOR(pred, cond, mutex, ms) ({ \
    struct timespec until; \
    clock_gettime(CLOCK_REALTIME, &until); \
    until.tv_sec += (ms) / 1000; \
    until.tv_nsec += ((ms) % 1000) * 1000000L; \
    if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; } \
    int timedout = 0; \
    while (!(pred) && !timedout) \
        timedout = pthread_cond_timedwait(cond, mutex, &until) != 0; \
    (pred); })

/* What the USB and HID devices share: the open flag, under a lock, with a condition for readers. */
typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t ready;
    int open;
} link_t;

static void *link_new(JNIEnv *env, jobject obj, const char *field, size_t size)
{
    link_t *l = calloc(1, size);
    pthread_mutex_init(&l->lock, NULL);
    pthread_cond_init(&l->ready, NULL);
    set_handle(env, obj, field, l);
    return l;
}

/* Opens the device on the connection's descriptor, after reset puts it in its plugged-in state. */
static jboolean link_open(link_t *l, int fd, int ok, void (*reset)(link_t *))
{
    if (!l || fd < 0 || !ok)
        return JNI_FALSE;
    pthread_mutex_lock(&l->lock);
    reset(l);
    l->open = 1;
    pthread_mutex_unlock(&l->lock);
    return JNI_TRUE;
}

static void link_close(link_t *l)
{
    if (!l)
        return;
    pthread_mutex_lock(&l->lock);
    l->open = 0;
    pthread_cond_broadcast(&l->ready);
    pthread_mutex_unlock(&l->lock);
}

static jboolean link_free(JNIEnv *env, jobject obj, const char *field)
{
    link_t *l = get_handle(env, obj, field);
    if (!l)
        return JNI_FALSE;
    pthread_mutex_destroy(&l->lock);
    pthread_cond_destroy(&l->ready);
    free(l);
    set_handle(env, obj, field, NULL);
    return JNI_TRUE;
}

typedef struct {
    link_t link;
    int config;          /* the loopback has one configuration, value 1; 0 is unconfigured */
    int claimed;         /* and one interface, 0 */
    fifo_t loop;         /* what was sent OUT to any endpoint, read back IN from any, as a bridge
                          * with its serial line looped back returns it */
    uint8_t control[1024];
    int controlLen;      /* the data stage of the last control transfer OUT */
} usb_t;

static void usb_reset(link_t *l)
{
    usb_t *u = (usb_t *)l;
    u->config = 1;
    u->claimed = 0;
    u->controlLen = 0;
    memset(&u->loop, 0, sizeof(u->loop));
}

#define USB(obj) ((usb_t *)get_handle(env, obj, "usb"))

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_UsbComm_initObj(JNIEnv *env, jobject obj)
{
    link_new(env, obj, "usb", sizeof(usb_t));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_UsbComm_openWrapSysDevice(JNIEnv *env, jobject obj, jint fd, jint devAddr)
{
    return link_open((link_t *)USB(obj), fd, 1, usb_reset);
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_comm_UsbComm_closeWrapSysDevice(JNIEnv *env, jobject obj)
{
    link_close((link_t *)USB(obj));
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_UsbComm_freeObj(JNIEnv *env, jobject obj)
{
    return link_free(env, obj, "usb");
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_UsbComm_isOpen(JNIEnv *env, jobject obj)
{
    usb_t *u = USB(obj);
    return u && u->link.open;
}

/* Runs check under the device lock once the device is open; ERR_NO_DEVICE otherwise. */
#define USB_CALL(obj, body) ({ \
    usb_t *u = USB(obj); \
    int ret = ERR_NO_DEVICE; \
    if (u) { \
        pthread_mutex_lock(&u->link.lock); \
        if (u->link.open) { body; } \
        pthread_mutex_unlock(&u->link.lock); \
    } \
    ret; })

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_getConfig(JNIEnv *env, jobject obj)
{
    return USB_CALL(obj, ret = u->config);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setConfig(JNIEnv *env, jobject obj, jint cfg)
{
    return USB_CALL(obj, if (cfg == 0 || cfg == 1) { u->config = cfg; u->claimed = 0; ret = 0; } else ret = ERR_NOT_FOUND);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_claimInterface(JNIEnv *env, jobject obj, jint idx)
{
    return USB_CALL(obj, if (u->config && idx == 0) { u->claimed = 1; ret = 0; } else ret = ERR_NOT_FOUND);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_releaseInterface(JNIEnv *env, jobject obj, jint idx)
{
    return USB_CALL(obj, if (u->claimed && idx == 0) { u->claimed = 0; ret = 0; } else ret = ERR_NOT_FOUND);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setInterfaceAlternate(JNIEnv *env, jobject obj, jint idx, jint alt)
{
    return USB_CALL(obj, ret = (u->claimed && idx == 0 && alt == 0) ? 0 : ERR_NOT_FOUND);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_resetDevice(JNIEnv *env, jobject obj)
{
    return USB_CALL(obj, usb_reset(&u->link); pthread_cond_broadcast(&u->link.ready); ret = 0);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_clearHalt(JNIEnv *env, jobject obj, jshort ep)
{
    return USB_CALL(obj, ret = ((ep & 0x7F) > 15) ? ERR_PARAM : (u->claimed ? 0 : ERR_NOT_FOUND));
}

/* The bridge setup calls: the line speed must lie in the chip's range, on a claimed interface;
 * the loopback has no line to set. */
static jint usb_bridge(JNIEnv *env, jobject obj, int baud, int low, int high)
{
    return USB_CALL(obj, if (!u->claimed) ret = ERR_NOT_FOUND;
            else ret = (baud < low || baud > high) ? ERR_PARAM : 0);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setCH340(JNIEnv *env, jobject obj, jint baud, jint dataFmt)
{
    return (dataFmt < 0 || dataFmt > 255) ? ERR_PARAM : usb_bridge(env, obj, baud, 50, 2000000);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setUSBSerialControllerD(JNIEnv *env, jobject obj, jint baud, jint dataFmt)
{
    return (dataFmt < 0 || dataFmt > 255) ? ERR_PARAM : usb_bridge(env, obj, baud, 75, 6000000);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setFT232Uart(JNIEnv *env, jobject obj, jint baud, jint dataLen, jint mode)
{
    return (dataLen < 0 || dataLen > 255 || mode < 0) ? ERR_PARAM : usb_bridge(env, obj, baud, 183, 3000000);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_setCH9329Cfg(JNIEnv *env, jobject obj, jint addr, jint fcs,
        jshort workMode, jshort serialMode, jint baud, jshort interval, jint timeout)
{
    if (workMode < 0 || workMode > 3 || serialMode < 0 || serialMode > 2 || interval < 0 || timeout < 0)
        return ERR_PARAM;
    return usb_bridge(env, obj, baud, 1200, 115200);
}

/* Bulk and interrupt transfers: OUT queues the data, the next IN on any endpoint takes it back. */
static jint usb_transfer(JNIEnv *env, jobject obj, jshort ep, jbyteArray buf, jint len, jint timeout)
{
    int num = ep & 0x0F;
    if (num == 0 || (ep & 0x70) || len < 0 || len > array_len(env, buf) || timeout < 0)
        return ERR_PARAM;
    uint8_t *data = malloc(len ? len : 1);
    int in = (ep & 0x80) != 0;
    if (!in)
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)data);
    int ret = USB_CALL(obj, if (!u->claimed) ret = ERR_NOT_FOUND;
            else if (in) {
                fifo_t *f = &u->loop;
                ret = WAIT_FOR(f->count > 0 || !u->link.open, &u->link.ready, &u->link.lock, timeout)
                        ? (u->link.open ? fifo_get(f, data, len) : ERR_NO_DEVICE) : ERR_TIMEOUT;
            } else {
                ret = fifo_put(&u->loop, data, len);
                if (ret == 0 && len > 0)
                    ret = ERR_TIMEOUT;
                pthread_cond_broadcast(&u->link.ready);
            });
    if (in && ret > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, ret, (jbyte *)data);
    free(data);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_bulkTransfer(JNIEnv *env, jobject obj, jshort ep, jbyteArray buf, jint len, jint timeout)
{
    return usb_transfer(env, obj, ep, buf, len, timeout);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_interruptTransfer(JNIEnv *env, jobject obj, jshort ep, jbyteArray buf, jint len, jint timeout)
{
    return usb_transfer(env, obj, ep, buf, len, timeout);
}

/* The int after the buffer is the callers' timeout; the data stage is the whole buffer. A data
 * stage OUT is kept and its length returned; one IN gets the kept data back. */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_UsbComm_controlTransfer(JNIEnv *env, jobject obj, jshort requestType,
        jshort request, jint value, jint index, jbyteArray buf, jint timeout)
{
    int len = array_len(env, buf);
    if (len > (int)sizeof(((usb_t *)0)->control) || timeout < 0)
        return ERR_PARAM;
    uint8_t data[1024];
    int in = (requestType & 0x80) != 0;
    if (!in && len)
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)data);
    int ret = USB_CALL(obj,
            if (in) {
                ret = len < u->controlLen ? len : u->controlLen;
                memcpy(data, u->control, ret);
            } else {
                memcpy(u->control, data, len);
                ret = u->controlLen = len;
            });
    if (in && ret > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, ret, (jbyte *)data);
    return ret;
}

/* A HID device: reports written come back as input reports; a feature report sent is returned,
 * once, by the next getFeatureReport (none within the timeout: ERR_IO). */
typedef struct {
    link_t link;
    uint8_t reports[16][1024];
    int reportLen[16], head, count;
    uint8_t feature[1024];
    int featureLen;
} hid_t;

static void hid_reset(link_t *l)
{
    hid_t *h = (hid_t *)l;
    h->count = h->featureLen = 0;
}

#define HID(obj) ((hid_t *)get_handle(env, obj, "hid"))

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_HidComm_initObj(JNIEnv *env, jobject obj)
{
    link_new(env, obj, "hid", sizeof(hid_t));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_HidComm_openWrapSysDevice(JNIEnv *env, jobject obj, jint fd, jint devAddr)
{
    return link_open((link_t *)HID(obj), fd, devAddr >= -1 && devAddr <= 255, hid_reset);
}

JNIEXPORT void JNICALL Java_com_Zalvilor_jni_comm_HidComm_closeWrapSysDevice(JNIEnv *env, jobject obj)
{
    link_close((link_t *)HID(obj));
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_HidComm_freeObj(JNIEnv *env, jobject obj)
{
    return link_free(env, obj, "hid");
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_HidComm_isOpen(JNIEnv *env, jobject obj)
{
    hid_t *h = HID(obj);
    return h && h->link.open;
}

JNIEXPORT jboolean JNICALL Java_com_Zalvilor_jni_comm_HidComm_setCH9326(JNIEnv *env, jobject obj, jint speed)
{
    static const int rates[] = {300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 28800, 38400, 57600, 76800, 115200};
    hid_t *h = HID(obj);
    if (!h || !h->link.open)
        return JNI_FALSE;
    for (size_t i = 0; i < sizeof(rates) / sizeof(rates[0]); i++) {
        if (rates[i] == speed)
            return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* Writes one report of len bytes: the loopback queues it as an input report. */
JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_HidComm_write(JNIEnv *env, jobject obj, jbyteArray buf, jint len)
{
    hid_t *h = HID(obj);
    if (!h || !h->link.open)
        return ERR_NO_DEVICE;
    if (len < 1 || len > 1024 || len > array_len(env, buf))
        return ERR_PARAM;
    pthread_mutex_lock(&h->link.lock);
    int ret = ERR_TIMEOUT;
    if (h->count < 16) {
        int slot = (h->head + h->count++) % 16;
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)h->reports[slot]);
        h->reportLen[slot] = ret = len;
        pthread_cond_broadcast(&h->link.ready);
    }
    pthread_mutex_unlock(&h->link.lock);
    return ret;
}

/* Takes the next input report, waiting up to timeout ms for one. */
static jint hid_take(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
    hid_t *h = HID(obj);
    if (!h || !h->link.open)
        return ERR_NO_DEVICE;
    if (!buf || timeout < 0)
        return ERR_PARAM;
    pthread_mutex_lock(&h->link.lock);
    int ret = ERR_TIMEOUT;
    if (WAIT_FOR(h->count > 0 || !h->link.open, &h->link.ready, &h->link.lock, timeout)) {
        if (!h->link.open) {
            ret = ERR_NO_DEVICE;
        } else {
            int slot = h->head;
            h->head = (h->head + 1) % 16;
            h->count--;
            ret = h->reportLen[slot];
            if (ret > array_len(env, buf))
                ret = array_len(env, buf);
            (*env)->SetByteArrayRegion(env, buf, 0, ret, (jbyte *)h->reports[slot]);
        }
    }
    pthread_mutex_unlock(&h->link.lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_HidComm_read(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
    return hid_take(env, obj, buf, timeout);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_HidComm_getInputReport(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
    return hid_take(env, obj, buf, timeout);
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_HidComm_sendFeatureReport(JNIEnv *env, jobject obj, jbyteArray buf, jint len)
{
    hid_t *h = HID(obj);
    if (!h || !h->link.open)
        return ERR_NO_DEVICE;
    if (len < 1 || len > 1024 || len > array_len(env, buf))
        return ERR_PARAM;
    pthread_mutex_lock(&h->link.lock);
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)h->feature);
    h->featureLen = len;
    pthread_cond_broadcast(&h->link.ready);
    pthread_mutex_unlock(&h->link.lock);
    return len;
}

JNIEXPORT jint JNICALL Java_com_Zalvilor_jni_comm_HidComm_getFeatureReport(JNIEnv *env, jobject obj, jbyteArray buf, jint timeout)
{
    hid_t *h = HID(obj);
    if (!h || !h->link.open)
        return ERR_NO_DEVICE;
    if (!buf || timeout < 0)
        return ERR_PARAM;
    pthread_mutex_lock(&h->link.lock);
    int ret = ERR_IO;
    if (WAIT_FOR(h->featureLen > 0 || !h->link.open, &h->link.ready, &h->link.lock, timeout) && h->link.open) {
        ret = h->featureLen;
        if (ret > array_len(env, buf))
            ret = array_len(env, buf);
        (*env)->SetByteArrayRegion(env, buf, 0, ret, (jbyte *)h->feature);
        h->featureLen = 0;
    }
    pthread_mutex_unlock(&h->link.lock);
    return ret;
}

/*
 * Stand-in for the native network library libandroidnetapi (the P2P SDK), its cloud server and
 * the devices behind it (doorbells, building intercoms, entrance guards, management centres),
 * which can't be had here. Own code, written from the app's calls in
 * com.alvelia.netcalllive.netstream: it keeps the cloud (accounts and their devices), the
 * switched-on doorbells and the calls in memory and opens no socket. The people and devices are
 * played through androidnetapi.Cloud.command (see Cloud.java beside this file).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <time.h>

#define MAX_ACCOUNTS 64
#define MAX_DEVICES 32
#define MAX_BELLS 64
#define MAX_QUEUE 8
#define STR 64

#define DTYPE_BELL 6
#define STATUS_OK 1
#define STATUS_NOT_AUTH 2

#define RAW_W 64
#define RAW_H 48
#define AUDIO_BYTES 960
#define MEDIA_INTERVAL_MS 100

typedef struct {
	char name[STR], domain[STR], pwd[STR];
	int type, regionid, period, building, unit, floor, room, status;
} device;

typedef struct {
	char name[STR], pwd[STR];
	device dev[MAX_DEVICES];
	int ndev;
} account;

typedef struct {
	int status, frametype, len;
	unsigned char data[32];
} packet;

enum { IDLE, RINGING, SHOWN, TALKING, MONITOR, CALLOUT_RINGING, CALLOUT_TALKING };
static const char *STATE_NAMES[] = { "idle", "ringing", "shown", "talking", "monitor", "callout-ringing", "callout-talking" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static account accounts[MAX_ACCOUNTS];
static int naccounts;
static char bells[MAX_BELLS][2][STR]; /* switched-on doorbells: domain, password */
static int nbells;
static int session = -1;              /* index of the logged-in account */
static int state = IDLE;
static device peer;                   /* the device in the call or monitor */
static packet queue[MAX_QUEUE];
static int nqueue;
static long long next_media_ms;
static int media_count;
static int nodisturb, video = 1, friends, doors_opened;
static long long audio_bytes;
static char init_host[STR];
static int init_port;

static const unsigned char CAMERA_JPEG[] = {
0xff,0xd8,0xff,0xe0,0x00,0x10,0x4a,0x46,0x49,0x46,0x00,0x01,0x02,0x00,0x00,0x01,
0x00,0x01,0x00,0x00,0xff,0xdb,0x00,0x43,0x00,0x08,0x06,0x06,0x07,0x06,0x05,0x08,
0x07,0x07,0x07,0x09,0x09,0x08,0x0a,0x0c,0x14,0x0d,0x0c,0x0b,0x0b,0x0c,0x19,0x12,
0x13,0x0f,0x14,0x1d,0x1a,0x1f,0x1e,0x1d,0x1a,0x1c,0x1c,0x20,0x24,0x2e,0x27,0x20,
0x22,0x2c,0x23,0x1c,0x1c,0x28,0x37,0x29,0x2c,0x30,0x31,0x34,0x34,0x34,0x1f,0x27,
0x39,0x3d,0x38,0x32,0x3c,0x2e,0x33,0x34,0x32,0xff,0xdb,0x00,0x43,0x01,0x09,0x09,
0x09,0x0c,0x0b,0x0c,0x18,0x0d,0x0d,0x18,0x32,0x21,0x1c,0x21,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,
0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0x32,0xff,0xc0,
0x00,0x11,0x08,0x00,0x30,0x00,0x40,0x03,0x01,0x22,0x00,0x02,0x11,0x01,0x03,0x11,
0x01,0xff,0xc4,0x00,0x1f,0x00,0x00,0x01,0x05,0x01,0x01,0x01,0x01,0x01,0x01,0x00,
0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,
0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x10,0x00,0x02,0x01,0x03,0x03,0x02,0x04,0x03,0x05,
0x05,0x04,0x04,0x00,0x00,0x01,0x7d,0x01,0x02,0x03,0x00,0x04,0x11,0x05,0x12,0x21,
0x31,0x41,0x06,0x13,0x51,0x61,0x07,0x22,0x71,0x14,0x32,0x81,0x91,0xa1,0x08,0x23,
0x42,0xb1,0xc1,0x15,0x52,0xd1,0xf0,0x24,0x33,0x62,0x72,0x82,0x09,0x0a,0x16,0x17,
0x18,0x19,0x1a,0x25,0x26,0x27,0x28,0x29,0x2a,0x34,0x35,0x36,0x37,0x38,0x39,0x3a,
0x43,0x44,0x45,0x46,0x47,0x48,0x49,0x4a,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,
0x63,0x64,0x65,0x66,0x67,0x68,0x69,0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,
0x83,0x84,0x85,0x86,0x87,0x88,0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,
0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,
0xb8,0xb9,0xba,0xc2,0xc3,0xc4,0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,
0xd6,0xd7,0xd8,0xd9,0xda,0xe1,0xe2,0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf1,
0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,0xfa,0xff,0xc4,0x00,0x1f,0x01,0x00,0x03,
0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x01,
0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0xff,0xc4,0x00,0xb5,0x11,0x00,
0x02,0x01,0x02,0x04,0x04,0x03,0x04,0x07,0x05,0x04,0x04,0x00,0x01,0x02,0x77,0x00,
0x01,0x02,0x03,0x11,0x04,0x05,0x21,0x31,0x06,0x12,0x41,0x51,0x07,0x61,0x71,0x13,
0x22,0x32,0x81,0x08,0x14,0x42,0x91,0xa1,0xb1,0xc1,0x09,0x23,0x33,0x52,0xf0,0x15,
0x62,0x72,0xd1,0x0a,0x16,0x24,0x34,0xe1,0x25,0xf1,0x17,0x18,0x19,0x1a,0x26,0x27,
0x28,0x29,0x2a,0x35,0x36,0x37,0x38,0x39,0x3a,0x43,0x44,0x45,0x46,0x47,0x48,0x49,
0x4a,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,0x63,0x64,0x65,0x66,0x67,0x68,0x69,
0x6a,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,0x82,0x83,0x84,0x85,0x86,0x87,0x88,
0x89,0x8a,0x92,0x93,0x94,0x95,0x96,0x97,0x98,0x99,0x9a,0xa2,0xa3,0xa4,0xa5,0xa6,
0xa7,0xa8,0xa9,0xaa,0xb2,0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xc2,0xc3,0xc4,
0xc5,0xc6,0xc7,0xc8,0xc9,0xca,0xd2,0xd3,0xd4,0xd5,0xd6,0xd7,0xd8,0xd9,0xda,0xe2,
0xe3,0xe4,0xe5,0xe6,0xe7,0xe8,0xe9,0xea,0xf2,0xf3,0xf4,0xf5,0xf6,0xf7,0xf8,0xf9,
0xfa,0xff,0xda,0x00,0x0c,0x03,0x01,0x00,0x02,0x11,0x03,0x11,0x00,0x3f,0x00,0xc7,
0xa2,0x8a,0x2b,0xdc,0x3c,0xa0,0xa2,0x8a,0xef,0xff,0x00,0xe1,0x59,0xff,0x00,0xd4,
0x5f,0xff,0x00,0x25,0xbf,0xfb,0x3a,0x89,0xd5,0x8c,0x3e,0x26,0x54,0x61,0x29,0xfc,
0x27,0x01,0x45,0x77,0xff,0x00,0xf0,0xac,0xff,0x00,0xea,0x2f,0xff,0x00,0x92,0xdf,
0xfd,0x9d,0x70,0x14,0x42,0xac,0x67,0xf0,0xb0,0x94,0x25,0x0f,0x88,0x28,0xa2,0x8a,
0xb2,0x42,0x8a,0x28,0xa0,0x02,0xbd,0xfa,0xbc,0x06,0xbd,0xfa,0xb8,0x71,0xbf,0x67,
0xe6,0x75,0x61,0x7a,0x85,0x78,0x0d,0x7b,0xf5,0x78,0x0d,0x18,0x2f,0xb5,0xf2,0x0c,
0x57,0x40,0xa2,0x8a,0x2b,0xb8,0xe5,0x0a,0x28,0xa2,0x80,0x0a,0xf7,0xea,0xf0,0x1a,
0x2b,0x0a,0xd4,0x7d,0xad,0xb5,0xb5,0x8d,0x69,0x55,0xf6,0x77,0xd0,0xf7,0xea,0xf0,
0x1a,0x28,0xa2,0x8d,0x1f,0x65,0x7d,0x6f,0x70,0xab,0x57,0xda,0x5b,0x40,0xa2,0x8a,
0x2b,0x73,0x23,0xff,0xd9,
};

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_str(char *dst, const char *src) {
	snprintf(dst, STR, "%s", src ? src : "");
}

static int find_account(const char *name) {
	for (int i = 0; i < naccounts; i++)
		if (strcmp(accounts[i].name, name) == 0) return i;
	return -1;
}

static device *find_device(account *a, const char *name) {
	for (int i = 0; i < a->ndev; i++)
		if (strcmp(a->dev[i].name, name) == 0) return &a->dev[i];
	return NULL;
}

static int bell_on(const char *domain, const char *pwd) {
	for (int i = 0; i < nbells; i++)
		if (strcmp(bells[i][0], domain) == 0 && (pwd == NULL || strcmp(bells[i][1], pwd) == 0)) return i;
	return -1;
}

static void push(int status, int frametype, const void *data, int len) {
	if (nqueue == MAX_QUEUE) return;
	packet *p = &queue[nqueue++];
	p->status = status;
	p->frametype = frametype;
	p->len = len;
	if (len) memcpy(p->data, data, len);
}

static void end_call(void) {
	state = IDLE;
	nqueue = 0;
}

/* ---- JNI helpers ---- */

static char *jstr(JNIEnv *env, jstring s, char *buf) {
	buf[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		copy_str(buf, c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	return buf;
}

static void get_str_field(JNIEnv *env, jobject o, const char *name, char *buf) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
	jstr(env, (jstring) (*env)->GetObjectField(env, o, f), buf);
}

static int get_int_field(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void set_str_field(JNIEnv *env, jobject o, const char *name, const char *v) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, o, f, (*env)->NewStringUTF(env, v));
}

static void set_int_field(JNIEnv *env, jobject o, const char *name, int v) {
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

static const char *INT_FIELDS[] = { "devicetype", "regionid", "period", "building", "unit", "floor", "room", "status" };

static int *int_slot(device *d, int i) {
	int *slots[] = { &d->type, &d->regionid, &d->period, &d->building, &d->unit, &d->floor, &d->room, &d->status };
	return slots[i];
}

static void read_device(JNIEnv *env, jobject o, device *d) {
	get_str_field(env, o, "dev_name", d->name);
	get_str_field(env, o, "dev_domain", d->domain);
	get_str_field(env, o, "dev_pwd", d->pwd);
	for (int i = 0; i < 8; i++) *int_slot(d, i) = get_int_field(env, o, INT_FIELDS[i]);
}

static void write_device(JNIEnv *env, jobject o, device *d) {
	set_str_field(env, o, "dev_name", d->name);
	set_str_field(env, o, "dev_domain", d->domain);
	set_str_field(env, o, "dev_pwd", d->pwd);
	for (int i = 0; i < 8; i++) set_int_field(env, o, INT_FIELDS[i], *int_slot(d, i));
}

static void set_out(JNIEnv *env, jintArray a, int v) {
	if (a) (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

#define FN(name) JNICALL Java_com_alvelia_netcalllive_netstream_##name
#define LOCKED(expr) do { pthread_mutex_lock(&lock); int r_ = (expr); pthread_mutex_unlock(&lock); return r_; } while (0)

/* ---- accounts ---- */

static int do_register(const char *name, const char *pwd) {
	if (!*name || !*pwd || find_account(name) >= 0 || naccounts == MAX_ACCOUNTS) return -1;
	account *a = &accounts[naccounts++];
	memset(a, 0, sizeof *a);
	copy_str(a->name, name);
	copy_str(a->pwd, pwd);
	return 0;
}

JNIEXPORT jint FN(netstreamcheckregister)(JNIEnv *env, jclass c, jstring name, jstring pwd) {
	char n[STR], p[STR];
	LOCKED(do_register(jstr(env, name, n), jstr(env, pwd, p)));
}

static int do_login(const char *name, const char *pwd) {
	int i = find_account(name);
	if (i < 0 || strcmp(accounts[i].pwd, pwd) != 0) return -1;
	if (session != i) end_call();
	session = i;
	return 0;
}

JNIEXPORT jint FN(netstreamlogin)(JNIEnv *env, jclass c, jstring name, jstring pwd, jstring uid) {
	char n[STR], p[STR];
	LOCKED(do_login(jstr(env, name, n), jstr(env, pwd, p)));
}

JNIEXPORT jint FN(netstreamclientsetlocalserverinfo)(JNIEnv *env, jclass c, jobject info) {
	char n[STR], p[STR];
	get_str_field(env, info, "domainname", n);
	get_str_field(env, info, "password", p);
	LOCKED(session >= 0 && strcmp(accounts[session].name, n) == 0 && strcmp(accounts[session].pwd, p) == 0 ? 0 : -1);
}

/* ---- devices ---- */

static int do_add(const char *acc, device *d) {
	int i = find_account(acc);
	if (i < 0) return -1;
	account *a = &accounts[i];
	if (!*d->name || find_device(a, d->name)) return -2;
	if (a->ndev == MAX_DEVICES) return -3;
	if (d->type == DTYPE_BELL) {
		if (bell_on(d->domain, d->pwd) < 0) return -4;
		d->status = STATUS_OK;
	} else {
		d->status = STATUS_NOT_AUTH; /* until the property management authorises it */
	}
	a->dev[a->ndev++] = *d;
	return 0;
}

JNIEXPORT jint FN(netstreamadddevice)(JNIEnv *env, jclass c, jstring acc, jobject dev) {
	char n[STR];
	device d;
	read_device(env, dev, &d);
	LOCKED(do_add(jstr(env, acc, n), &d));
}

static int do_delete(const char *acc, const char *name) {
	int i = find_account(acc);
	if (i < 0) return -1;
	account *a = &accounts[i];
	device *d = find_device(a, name);
	if (!d) return -2;
	int k = (int) (d - a->dev);
	memmove(&a->dev[k], &a->dev[k + 1], (a->ndev - k - 1) * sizeof(device));
	a->ndev--;
	return 0;
}

JNIEXPORT jint FN(netstreamdeldevice)(JNIEnv *env, jclass c, jstring acc, jobject dev) {
	char n[STR];
	device d;
	read_device(env, dev, &d);
	LOCKED(do_delete(jstr(env, acc, n), d.name));
}

JNIEXPORT jint FN(netstreamgetdeviceinfo)(JNIEnv *env, jclass c, jstring acc, jobjectArray arr, jint max, jintArray count) {
	char n[STR];
	jclass devclass = (*env)->FindClass(env, "com/alvelia/paramter/netdevicestruct");
	jmethodID ctor = (*env)->GetMethodID(env, devclass, "<init>", "()V");
	pthread_mutex_lock(&lock);
	int i = find_account(jstr(env, acc, n));
	if (i < 0) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	account a = accounts[i];
	pthread_mutex_unlock(&lock);
	int k;
	for (k = 0; k < a.ndev && k < max && k < (*env)->GetArrayLength(env, arr); k++) {
		jobject o = (*env)->GetObjectArrayElement(env, arr, k);
		if (!o) {
			o = (*env)->NewObject(env, devclass, ctor);
			(*env)->SetObjectArrayElement(env, arr, k, o);
		}
		write_device(env, o, &a.dev[k]);
	}
	set_out(env, count, k);
	return 0;
}

JNIEXPORT jint FN(netstreamclientsetfriendinfo)(JNIEnv *env, jclass c, jobjectArray arr, jint n) {
	LOCKED((friends = n, 0));
}

JNIEXPORT jint FN(netstreamsetopennodisturbflag)(JNIEnv *env, jclass c, jint f) {
	LOCKED((nodisturb = f, 0));
}

JNIEXPORT jint FN(netstreamsetopenvideoflag)(JNIEnv *env, jclass c, jint f) {
	LOCKED((video = f, 0));
}

JNIEXPORT jstring FN(netstreamclientquerydevice)(JNIEnv *env, jclass c, jstring pwd) {
	char p[STR], domain[STR] = "";
	jstr(env, pwd, p);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < nbells; i++)
		if (strcmp(bells[i][1], p) == 0) copy_str(domain, bells[i][0]);
	pthread_mutex_unlock(&lock);
	return *domain ? (*env)->NewStringUTF(env, domain) : NULL;
}

/* The open-door key: a hash of the account, the device's location and the current minute. */
static unsigned int door_key(const char *acc, device *d) {
	char text[256];
	snprintf(text, sizeof text, "%s|%d|%d|%d|%d|%d|%d|%lld", acc, d->regionid, d->period, d->building,
			d->unit, d->floor, d->room, (long long) time(NULL) / 60);
	unsigned int h = 2166136261u;
	for (char *s = text; *s; s++) h = (h ^ (unsigned char) *s) * 16777619u;
	return h % 100000000u;
}

JNIEXPORT jint FN(netstreamclientgetopendoorkey)(JNIEnv *env, jclass c, jstring acc, jobject dev, jbyteArray buf, jintArray len) {
	char n[STR];
	device d;
	read_device(env, dev, &d);
	jstr(env, acc, n);
	pthread_mutex_lock(&lock);
	int i = find_account(n);
	device *found = i < 0 ? NULL : find_device(&accounts[i], d.name);
	int ret = i < 0 ? -1 : !found ? 0 : found->status != STATUS_OK ? 2 : 1;
	unsigned int key = ret == 1 ? door_key(n, found) : 0;
	pthread_mutex_unlock(&lock);
	if (ret == 1) {
		jbyte b[4] = { key & 0xff, (key >> 8) & 0xff, (key >> 16) & 0xff, (key >> 24) & 0xff };
		(*env)->SetByteArrayRegion(env, buf, 0, 4, b);
		set_out(env, len, 4);
	}
	return ret;
}

JNIEXPORT jint FN(netstreamclientgetsynctime)(JNIEnv *env, jclass c, jbyteArray buf, jintArray len) {
	time_t t = time(NULL);
	struct tm tm;
	localtime_r(&t, &tm);
	int year = tm.tm_year + 1900;
	jbyte b[7] = { year & 0xff, year >> 8, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec };
	(*env)->SetByteArrayRegion(env, buf, 0, 7, b);
	set_out(env, len, 7);
	return 0;
}

JNIEXPORT jint FN(netstreamclientinit)(JNIEnv *env, jclass c, jstring host, jint port) {
	char h[STR];
	jstr(env, host, h);
	pthread_mutex_lock(&lock);
	copy_str(init_host, h);
	init_port = port;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint FN(netstreamclientdestroy)(JNIEnv *env, jclass c) {
	LOCKED((end_call(), session = -1, 0));
}

/* ---- calls, monitor and media ---- */

JNIEXPORT jint FN(netstreamclientcallinreadyok)(JNIEnv *env, jclass c, jint h, jint mode, jstring id) {
	pthread_mutex_lock(&lock);
	int ret = -1;
	if (state == RINGING) {
		ret = 0;
		if (h == 1) {
			state = SHOWN;
			next_media_ms = now_ms();
			if (peer.type == DTYPE_BELL && video) push(9, 1, NULL, 0); /* the doorbell's picture */
		} else {
			end_call();
		}
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint FN(netstreamclientrecvremotecall)(JNIEnv *env, jclass c) {
	LOCKED(state == SHOWN ? (state = TALKING, 0) : -1);
}

JNIEXPORT jint FN(netstreamclientcloseremotecall)(JNIEnv *env, jclass c) {
	LOCKED(state != IDLE && state != MONITOR ? (end_call(), 0) : -1);
}

JNIEXPORT jint FN(netstreamsendavframe)(JNIEnv *env, jclass c, jbyte aor, jbyteArray data, jint len) {
	LOCKED(state == TALKING || state == CALLOUT_TALKING ? (audio_bytes += len, 0) : -1);
}

static int do_monitor(const char *name) {
	device *d = session < 0 ? NULL : find_device(&accounts[session], name);
	if (!d || state != IDLE) return -1;
	peer = *d;
	state = MONITOR;
	next_media_ms = now_ms();
	return 0;
}

JNIEXPORT jint FN(netstreamclientopenmonitor)(JNIEnv *env, jclass c, jobject dev) {
	device d;
	read_device(env, dev, &d);
	LOCKED(do_monitor(d.name));
}

JNIEXPORT jint FN(netstreamclientclosemonitor)(JNIEnv *env, jclass c) {
	LOCKED(state == MONITOR ? (end_call(), 0) : -1);
}

JNIEXPORT jint FN(netstreamclientopendoor)(JNIEnv *env, jclass c) {
	LOCKED(state == SHOWN || state == TALKING || state == MONITOR ? (doors_opened++, 0) : -1);
}

static int do_callman(int regionid) {
	if (session < 0 || state != IDLE) return -1;
	account *a = &accounts[session];
	for (int i = 0; i < a->ndev; i++) {
		device *d = &a->dev[i];
		if (d->type != 3 && d->type != DTYPE_BELL && d->type != 8 && d->regionid == regionid) {
			peer = *d;
			state = CALLOUT_RINGING;
			return 0;
		}
	}
	return -1;
}

JNIEXPORT jint FN(netstreamclientcallmandevice)(JNIEnv *env, jclass c, jint regionid) {
	LOCKED(do_callman(regionid));
}

/* The next media packet of the call or monitor, when its time has come: 0 when there is none. */
static int next_media(packet *p, unsigned char *out, int *len, int *w, int *h) {
	int pictures = state == MONITOR || ((state == SHOWN || state == TALKING) && (peer.type != DTYPE_BELL || video));
	int sound = state == SHOWN || state == TALKING || state == CALLOUT_TALKING;
	if ((!pictures && !sound) || now_ms() < next_media_ms) return 0;
	next_media_ms = now_ms() + MEDIA_INTERVAL_MS;
	int n = media_count++;
	p->status = 4;
	if (pictures && (!sound || n % 2 == 0)) {
		if (peer.type == DTYPE_BELL) {
			p->frametype = 1;
			memcpy(out, CAMERA_JPEG, *len = sizeof CAMERA_JPEG);
		} else {
			/* a raw RGB_565 picture: a bar moving across a grey field */
			p->frametype = 2;
			*w = RAW_W;
			*h = RAW_H;
			*len = RAW_W * RAW_H * 2;
			for (int y = 0; y < RAW_H; y++)
				for (int x = 0; x < RAW_W; x++) {
					unsigned short px = ((x + n) % RAW_W) < 8 ? 0xF800 : 0x8410;
					out[(y * RAW_W + x) * 2] = px & 0xff;
					out[(y * RAW_W + x) * 2 + 1] = px >> 8;
				}
		}
	} else {
		/* PCM 16-bit 8 kHz mono: a 440 Hz tone */
		p->frametype = 4;
		*len = AUDIO_BYTES;
		for (int i = 0; i < AUDIO_BYTES / 2; i++) {
			short s = (short) (6000 * sin(2 * M_PI * 440 * (n * AUDIO_BYTES / 2 + i) / 8000.0));
			out[2 * i] = s & 0xff;
			out[2 * i + 1] = (s >> 8) & 0xff;
		}
	}
	return 1;
}

JNIEXPORT jint FN(netstreamgetfirstpacketinfo)(JNIEnv *env, jclass c, jintArray status, jintArray frametype, jbyteArray buf, jintArray info) {
	static unsigned char out[RAW_W * RAW_H * 2 + sizeof CAMERA_JPEG + 16];
	packet p;
	int len = 0, w = 0, h = 0, got = 0;
	pthread_mutex_lock(&lock);
	if (session >= 0 && nqueue > 0) {
		p = queue[0];
		memmove(queue, queue + 1, (--nqueue) * sizeof(packet));
		got = 1;
		if (p.status == 9) {
			/* the doorbell's picture: a 16-byte header (first byte not 1), then the JPEG */
			memset(out, 0, 16);
			out[0] = 16;
			memcpy(out + 16, CAMERA_JPEG, sizeof CAMERA_JPEG);
			len = 16 + sizeof CAMERA_JPEG;
		} else {
			memcpy(out, p.data, len = p.len);
		}
	} else if (session >= 0) {
		got = next_media(&p, out, &len, &w, &h);
	}
	pthread_mutex_unlock(&lock);
	if (!got || len > (*env)->GetArrayLength(env, buf)) return -1;
	(*env)->SetByteArrayRegion(env, buf, 0, len, (jbyte *) out);
	set_out(env, status, p.status);
	set_out(env, frametype, p.frametype);
	jint inf[4] = { len, 0, w, h };
	(*env)->SetIntArrayRegion(env, info, 0, 4, inf);
	return 0;
}

/* ---- the people and devices: androidnetapi.Cloud.command ---- */

static void ring(char *out, const char *acc, const char *alias) {
	int i = find_account(acc);
	device *d = i < 0 ? NULL : find_device(&accounts[i], alias);
	if (session < 0 || session != i) {
		snprintf(out, 256, "not delivered: no session");
	} else if (!d) {
		snprintf(out, 256, "not delivered: no such device");
	} else if (nodisturb) {
		snprintf(out, 256, "not delivered: do-not-disturb");
	} else if (state != IDLE) {
		snprintf(out, 256, "not delivered: busy");
	} else {
		unsigned char b[STR + 1] = { 0 };
		int len;
		peer = *d;
		state = RINGING;
		media_count = 0;
		if (d->type == DTYPE_BELL) {
			len = (int) strlen(d->domain) + 1;
			memcpy(b, d->domain, len);
		} else {
			for (int k = 0; k < 4; k++) b[1 + k] = (d->regionid >> (8 * k)) & 0xff;
			b[5] = d->period;
			b[6] = d->building;
			b[7] = d->unit & 0xff;
			b[8] = (d->unit >> 8) & 0xff;
			len = 9;
		}
		push(1, d->type, b, len);
		snprintf(out, 256, "ringing %s", alias);
	}
}

static void command(const char *line, char *out) {
	char w[10][STR] = { { 0 } };
	int n = sscanf(line, "%63s %63s %63s %63s %63s %63s %63s %63s %63s %63s", w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9]);
	int i = find_account(w[1]);
	device *d = i < 0 ? NULL : find_device(&accounts[i], w[2]);
	if (n == 3 && strcmp(w[0], "doorbell") == 0) {
		if (bell_on(w[1], NULL) < 0 && nbells < MAX_BELLS) {
			copy_str(bells[nbells][0], w[1]);
			copy_str(bells[nbells++][1], w[2]);
		}
		snprintf(out, 256, "doorbell %s on", w[1]);
	} else if (n == 10 && strcmp(w[0], "provision") == 0) {
		device nd = { .status = STATUS_OK };
		copy_str(nd.name, w[2]);
		for (int k = 0; k < 7; k++) *int_slot(&nd, k) = atoi(w[3 + k]);
		if (i < 0 || d || accounts[i].ndev == MAX_DEVICES) {
			snprintf(out, 256, "error: no such account or alias taken");
		} else {
			accounts[i].dev[accounts[i].ndev++] = nd;
			snprintf(out, 256, "provisioned %s", w[2]);
		}
	} else if (n == 3 && strcmp(w[0], "authorize") == 0) {
		if (d) d->status = STATUS_OK;
		snprintf(out, 256, d ? "authorized %s" : "error: no such device %s", w[2]);
	} else if (n == 3 && strcmp(w[0], "ring") == 0) {
		ring(out, w[1], w[2]);
	} else if (n == 1 && strcmp(w[0], "answer") == 0) {
		if (state == CALLOUT_RINGING) {
			state = CALLOUT_TALKING;
			next_media_ms = now_ms();
			push(2, 0, NULL, 0);
		}
		snprintf(out, 256, state == CALLOUT_TALKING ? "answered" : "error: no call to answer");
	} else if (n == 1 && strcmp(w[0], "hangup") == 0) {
		int up = state != IDLE;
		if (up) {
			end_call();
			push(3, 0, NULL, 0);
		}
		snprintf(out, 256, up ? "hung up" : "error: no call");
	} else if (n == 1 && strcmp(w[0], "state") == 0) {
		snprintf(out, 256, "session=%s call=%s doors=%d audio=%lld nodisturb=%d video=%d friends=%d init=%s:%d",
				session < 0 ? "-" : accounts[session].name, STATE_NAMES[state], doors_opened, audio_bytes,
				nodisturb, video, friends, init_host, init_port);
	} else if (n == 1 && strcmp(w[0], "reset") == 0) {
		naccounts = nbells = nqueue = friends = doors_opened = nodisturb = 0;
		audio_bytes = 0;
		video = 1;
		session = -1;
		state = IDLE;
		snprintf(out, 256, "reset");
	} else {
		snprintf(out, 256, "error: unknown command");
	}
}

JNIEXPORT jstring JNICALL Java_androidnetapi_Cloud_command(JNIEnv *env, jclass c, jstring line) {
	char l[640] = "", out[256];
	if (line) {
		const char *s = (*env)->GetStringUTFChars(env, line, NULL);
		snprintf(l, sizeof l, "%s", s);
		(*env)->ReleaseStringUTFChars(env, line, s);
	}
	pthread_mutex_lock(&lock);
	command(l, out);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, out);
}

/*
 * Stand-in for the device maker's native library elejavapkg and its USB dongles, which can't be
 * had here: it implements the native methods of Renlarel.JavaRenlarel over two dongles held in
 * memory, as ../shared/STANDIN.md lays out. Nothing lasts past the process; no module code runs.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

#define ELE_EXCLUSIVE_MODE 0x00
#define ELE_SHARE_MODE 0x01
#define ELE_COMM_USB_MODE 0x00
#define ELE_COMM_HID_MODE 0xAA
#define ELE_V0201 0x0201
#define ELE_MASTER_DEVICE 0x80

#define ELE_GET_DEVICE_SERIAL 0x01
#define ELE_GET_VENDOR_DESC 0x02
#define ELE_GET_CURRENT_TIME 0x04
#define ELE_GET_DEVICE_VERSION 0x07
#define ELE_GET_DEVICE_TYPE 0x08
#define ELE_GET_MANUFACTURE_TIME 0x09
#define ELE_GET_MODIFY_TIME 0x0A
#define ELE_GET_COMM_MODE 0x0B
#define ELE_GET_DEVELOPER_NUMBER 0x12
#define ELE_GET_MODULE_COUNT 0x13
#define ELE_GET_MODULE_SIZE 0x14
#define ELE_RESET_DEVICE 0x16
#define ELE_SET_LED_UP 0x17
#define ELE_SET_LED_DOWN 0x18
#define ELE_SET_LED_FLASH 0x19
#define ELE_SET_COMM_MODE 0x1A
#define ELE_SET_VENDOR_DESC 0x1B

#define ELE_SUCCESS 0x00
#define ELE_INVALID_PARAMETER 0x01
#define ELE_INSUFFICIENT_BUFFER 0x02
#define ELE_NOT_ENOUGH_MEMORY 0x03
#define ELE_INVALID_DEVICE_HANDLE 0x04
#define ELE_INVALID_SHARE_MODE 0x06
#define ELE_NO_MORE_DEVICE 0x09
#define ELE_MODULE_NOT_FOUND 0x27
#define ELE_MODULE_SIZE_BEYOND 0x28
#define ELE_INVALID_PACKAGE 0x2C
#define ELE_CLOSE_DEVICE_FAILED 0x67
#define ELE_UNSUPPORTED_FUNCTION 0x8002
#define ELE_SECURITY_STATE_MISMATCH 0x8802
#define ELE_DEVICE_PIN_ERROR 0x88C0
#define ELE_OBJECT_NAME_ALREADY_EXIST 0x8903

#define MODULES 8
#define MODULE_SIZE 256
#define NAME_SIZE 16
#define HANDLES 16
#define MANUFACTURE_TIME 1704067200 /* 2024-01-01 */

typedef struct {
	char name[NAME_SIZE + 2]; /* empty: a free place */
	jbyte data[MODULE_SIZE];
	jint size;
} Module;

typedef struct {
	jbyte devNumber[8], desp[8], serial[8];
	jint type, commMode;
	jbyte pin[NAME_SIZE];
	jint pinSize, modifyTime;
	Module modules[MODULES];
} Device;

typedef struct {
	int open, dev, verified, place;
} Handle;

static Device devices[2] = {
	{"DEVNUM01", "USERKEY1", "SN000001", 0 /* local, normal, user */, ELE_COMM_USB_MODE, "12345678", 8},
	{"DEVNUM01", "MASTKEY1", "SN000002", ELE_MASTER_DEVICE, ELE_COMM_USB_MODE, "12345678", 8},
};
static Handle handles[HANDLES];
static jint lastError;

static jboolean fail(jint code) {
	lastError = code;
	return JNI_FALSE;
}

static jboolean ok(void) {
	lastError = ELE_SUCCESS;
	return JNI_TRUE;
}

static jint getInt(JNIEnv *env, jobject obj, const char *field) {
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"));
}

static void setInt(JNIEnv *env, jobject obj, const char *field, jint v) {
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"), v);
}

static jbyteArray getArray(JNIEnv *env, jobject obj, const char *field) {
	return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "[B"));
}

static void result(JNIEnv *env, jintArray res, jint v) {
	(*env)->SetIntArrayRegion(env, res, 0, 1, &v);
}

/* The first len bytes of a, in a buffer to free; NULL with Java's exception when a is shorter. */
static jbyte *bytes(JNIEnv *env, jbyteArray a, jint len) {
	jbyte *b = malloc(len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, a, 0, len, b);
	if ((*env)->ExceptionCheck(env)) {
		free(b);
		return NULL;
	}
	return b;
}

static int equal(JNIEnv *env, jbyteArray a, const jbyte *mine, jint size) {
	if ((*env)->GetArrayLength(env, a) != size)
		return 0;
	jbyte *b = bytes(env, a, size);
	int same = b && memcmp(b, mine, size) == 0;
	free(b);
	return same;
}

/* Copies a module name into buf (NAME_SIZE + 2 bytes); returns its length, NAME_SIZE + 1 when longer. */
static int moduleName(JNIEnv *env, jstring s, char *buf) {
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(buf, utf, NAME_SIZE + 1);
	buf[NAME_SIZE + 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, utf);
	return strlen(buf);
}

static Module *findModule(Device *d, const char *name) {
	for (int i = 0; i < MODULES; i++)
		if (d->modules[i].name[0] && strcmp(d->modules[i].name, name) == 0)
			return &d->modules[i];
	return NULL;
}

/* The device's module of the name s, or NULL. */
static Module *lookup(JNIEnv *env, Device *d, jstring s) {
	char name[NAME_SIZE + 2];
	moduleName(env, s, name);
	return findModule(d, name);
}

static jint moduleCount(Device *d) {
	jint n = 0;
	for (int i = 0; i < MODULES; i++)
		n += d->modules[i].name[0] != 0;
	return n;
}

static jboolean store(Device *d, const char *name, const jbyte *data, jint size) {
	Module *m = findModule(d, name);
	for (int i = 0; !m && i < MODULES; i++)
		if (!d->modules[i].name[0])
			m = &d->modules[i];
	if (!m)
		return fail(ELE_MODULE_SIZE_BEYOND);
	strcpy(m->name, name);
	memcpy(m->data, data, size);
	m->size = size;
	d->modifyTime = (jint)time(NULL);
	return ok();
}

/* Writes len bytes of data to out when they fit in size, and the length to res[0]. */
static jboolean output(JNIEnv *env, jbyteArray out, jint size, const jbyte *data, jint len, jintArray res) {
	result(env, res, len);
	if (len > size)
		return fail(ELE_INSUFFICIENT_BUFFER);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, out, 0, len, data);
	return ok();
}

static Handle *handle(JNIEnv *env, jobject ctx) {
	jint h = getInt(env, ctx, "hDevice");
	return h >= 1 && h <= HANDLES && handles[h - 1].open ? &handles[h - 1] : NULL;
}

/* Declares h and d from the context ctx, or fails with ELE_INVALID_DEVICE_HANDLE. */
#define OPEN_DEVICE \
	Handle *h = handle(env, ctx); \
	if (!h) \
		return fail(ELE_INVALID_DEVICE_HANDLE); \
	Device *d = &devices[h->dev];

/* The JNI function behind the boolean native method name of JavaRenlarel. */
#define NATIVE(name) JNIEXPORT jboolean JNICALL Java_Renlarel_JavaRenlarel_##name

/* The context's fields for the developer number, description and serial, and the filter bits of ulMask. */
static const char *fields[3] = {"ucDevNumber", "ucDesp", "ucSerialNumber"};

/* Opens the first device from index start whose fields equal the filters that are not null. */
static jboolean openFrom(JNIEnv *env, jint start, jbyteArray filter[3], jint shareMode, jobjectArray pDevice) {
	for (jint i = start; i < 2; i++) {
		Device *d = &devices[i];
		jbyte *values[3] = {d->devNumber, d->desp, d->serial};
		jint mask = 0, k;
		for (k = 0; k < 3; k++) {
			if (!filter[k])
				continue;
			if (!equal(env, filter[k], values[k], 8))
				break;
			mask |= 1 << k;
		}
		if (k < 3)
			continue;
		for (k = 0; k < HANDLES && handles[k].open; k++)
			;
		if (k == HANDLES)
			return fail(ELE_NOT_ENOUGH_MEMORY);
		handles[k] = (Handle){1, i, 0, 0};
		jclass cls = (*env)->FindClass(env, "Renlarel/ELE_DEVICE_CONTEXT");
		jobject ctx = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
		for (int f = 0; f < 3; f++)
			(*env)->SetByteArrayRegion(env, getArray(env, ctx, fields[f]), 0, 8, values[f]);
		setInt(env, ctx, "ulShareMode", shareMode);
		setInt(env, ctx, "ulIndex", i);
		setInt(env, ctx, "ulDriverMode", d->commMode);
		setInt(env, ctx, "hDevice", k + 1);
		setInt(env, ctx, "ulMask", mask);
		(*env)->SetObjectArrayElement(env, pDevice, 0, ctx);
		return ok();
	}
	return fail(ELE_NO_MORE_DEVICE);
}

NATIVE(EleOpenFirstDevice)(JNIEnv *env, jobject self,
		jbyteArray pDevNumber, jbyteArray pDesp, jbyteArray pSerialNumber, jint ulShareMode, jobjectArray pDevice) {
	if (ulShareMode != ELE_EXCLUSIVE_MODE && ulShareMode != ELE_SHARE_MODE)
		return fail(ELE_INVALID_SHARE_MODE);
	jbyteArray filter[3] = {pDevNumber, pDesp, pSerialNumber};
	return openFrom(env, 0, filter, ulShareMode, pDevice);
}

NATIVE(EleOpenNextDevice)(JNIEnv *env, jobject self, jobjectArray pDevice) {
	jobject ctx = (*env)->GetObjectArrayElement(env, pDevice, 0);
	jint mask = getInt(env, ctx, "ulMask");
	jbyteArray filter[3];
	for (int k = 0; k < 3; k++)
		filter[k] = mask >> k & 1 ? getArray(env, ctx, fields[k]) : NULL;
	return openFrom(env, getInt(env, ctx, "ulIndex") + 1, filter, getInt(env, ctx, "ulShareMode"), pDevice);
}

NATIVE(EleClose)(JNIEnv *env, jobject self, jobject ctx) {
	Handle *h = handle(env, ctx);
	if (!h)
		return fail(ELE_CLOSE_DEVICE_FAILED);
	h->open = 0;
	return ok();
}

NATIVE(EleVerifyPin)(JNIEnv *env, jobject self, jobject ctx, jbyteArray pin) {
	OPEN_DEVICE
	if (!equal(env, pin, d->pin, d->pinSize))
		return fail(ELE_DEVICE_PIN_ERROR);
	h->verified = 1;
	return ok();
}

NATIVE(EleChangePin)(JNIEnv *env, jobject self, jobject ctx,
		jbyteArray oldPin, jbyteArray newPin) {
	OPEN_DEVICE
	if (!equal(env, oldPin, d->pin, d->pinSize))
		return fail(ELE_DEVICE_PIN_ERROR);
	jint size = (*env)->GetArrayLength(env, newPin);
	if (size < 1 || size > NAME_SIZE)
		return fail(ELE_INVALID_PARAMETER);
	(*env)->GetByteArrayRegion(env, newPin, 0, size, d->pin);
	d->pinSize = size;
	return ok();
}

NATIVE(EleWriteModule)(JNIEnv *env, jobject self, jobject ctx,
		jstring pModuleName, jbyteArray pData, jint ulSize, jintArray pulResultSize) {
	OPEN_DEVICE
	if (!h->verified)
		return fail(ELE_SECURITY_STATE_MISMATCH);
	char name[NAME_SIZE + 2];
	int len = moduleName(env, pModuleName, name);
	if (len == 0 || len > NAME_SIZE)
		return fail(ELE_INVALID_PARAMETER);
	if (ulSize > MODULE_SIZE)
		return fail(ELE_MODULE_SIZE_BEYOND);
	jbyte *data = bytes(env, pData, ulSize);
	if (!data)
		return JNI_FALSE;
	jboolean stored = store(d, name, data, ulSize);
	free(data);
	if (stored)
		result(env, pulResultSize, ulSize);
	return stored;
}

NATIVE(EleReadModule)(JNIEnv *env, jobject self, jobject ctx,
		jstring pModuleName, jbyteArray pData, jint ulSize, jintArray pulResultSize) {
	OPEN_DEVICE
	Module *m = lookup(env, d, pModuleName);
	if (!m)
		return fail(ELE_MODULE_NOT_FOUND);
	jint n = ulSize < m->size ? ulSize : m->size;
	(*env)->SetByteArrayRegion(env, pData, 0, n, m->data);
	result(env, pulResultSize, n);
	return ok();
}

NATIVE(EleChangeModuleName)(JNIEnv *env, jobject self, jobject ctx,
		jstring pOldModuleName, jstring pNewModuleName) {
	OPEN_DEVICE
	if (!h->verified)
		return fail(ELE_SECURITY_STATE_MISMATCH);
	char newName[NAME_SIZE + 2];
	int len = moduleName(env, pNewModuleName, newName);
	Module *m = lookup(env, d, pOldModuleName);
	if (!m)
		return fail(ELE_MODULE_NOT_FOUND);
	if (findModule(d, newName))
		return fail(ELE_OBJECT_NAME_ALREADY_EXIST);
	if (len == 0 || len > NAME_SIZE)
		return fail(ELE_INVALID_PARAMETER);
	strcpy(m->name, newName);
	d->modifyTime = (jint)time(NULL);
	return ok();
}

/* Puts the module at or after the handle's place in the listing, then moves past it. */
static jboolean listModule(JNIEnv *env, Handle *h, Device *d, jobjectArray pModuleName, jint ulSize,
		jintArray pulModuleCount, jintArray pulModuleSize) {
	while (h->place < MODULES && !d->modules[h->place].name[0])
		h->place++;
	if (h->place == MODULES)
		return fail(ELE_MODULE_NOT_FOUND);
	Module *m = &d->modules[h->place];
	if ((jint)strlen(m->name) > ulSize)
		return fail(ELE_INSUFFICIENT_BUFFER);
	(*env)->SetObjectArrayElement(env, pModuleName, 0, (*env)->NewStringUTF(env, m->name));
	result(env, pulModuleCount, moduleCount(d));
	result(env, pulModuleSize, m->size);
	h->place++;
	return ok();
}

NATIVE(EleGetFirstModuleName)(JNIEnv *env, jobject self, jobject ctx,
		jobjectArray pModuleName, jint ulSize, jintArray pulModuleCount, jintArray pulModuleSize) {
	OPEN_DEVICE
	h->place = 0;
	return listModule(env, h, d, pModuleName, ulSize, pulModuleCount, pulModuleSize);
}

NATIVE(EleGetNextModuleName)(JNIEnv *env, jobject self, jobject ctx,
		jobjectArray pModuleName, jint ulSize, jintArray pulModuleCount, jintArray pulModuleSize) {
	OPEN_DEVICE
	return listModule(env, h, d, pModuleName, ulSize, pulModuleCount, pulModuleSize);
}

NATIVE(EleExecute)(JNIEnv *env, jobject self, jobject ctx,
		jstring pModuleName, jbyteArray pInData, jint ulInSize, jbyteArray pOutData, jint ulOutSize,
		jintArray pulResultSize) {
	OPEN_DEVICE
	if (!lookup(env, d, pModuleName))
		return fail(ELE_MODULE_NOT_FOUND);
	jbyte *in = bytes(env, pInData, ulInSize);
	if (!in)
		return JNI_FALSE;
	jboolean done = output(env, pOutData, ulOutSize, in, ulInSize, pulResultSize);
	free(in);
	return done;
}

NATIVE(EleSign)(JNIEnv *env, jobject self, jobject ctx,
		jbyteArray pData, jstring pAlgorithm, jbyteArray pModule, jint ulModuleSize, jbyteArray pSignature,
		jint ulSize, jintArray pulResultSize) {
	if (!handle(env, ctx))
		return fail(ELE_INVALID_DEVICE_HANDLE);
	const char *algorithm = (*env)->GetStringUTFChars(env, pAlgorithm, NULL);
	const EVP_MD *md = EVP_get_digestbyname(algorithm);
	(*env)->ReleaseStringUTFChars(env, pAlgorithm, algorithm);
	if (!md)
		return fail(ELE_INVALID_PARAMETER);
	jint dataSize = (*env)->GetArrayLength(env, pData);
	jbyte *data = bytes(env, pData, dataSize), *key = data ? bytes(env, pModule, ulModuleSize) : NULL;
	jboolean done = JNI_FALSE;
	if (key) {
		unsigned char mac[EVP_MAX_MD_SIZE];
		unsigned int macSize;
		HMAC(md, key, ulModuleSize, (unsigned char *)data, dataSize, mac, &macSize);
		done = output(env, pSignature, ulSize, (jbyte *)mac, macSize, pulResultSize);
	}
	free(data);
	free(key);
	return done;
}

NATIVE(EleUpdate)(JNIEnv *env, jobject self, jobject ctx,
		jbyteArray seed, jint ulSize) {
	OPEN_DEVICE
	jbyte *package = bytes(env, seed, ulSize);
	if (!package)
		return JNI_FALSE;
	jbyte *zero = memchr(package, 0, ulSize);
	jint nameSize = zero ? zero - package : 0, contentSize = ulSize - nameSize - 1;
	jboolean done = nameSize < 1 || nameSize > NAME_SIZE || contentSize > MODULE_SIZE
			? fail(ELE_INVALID_PACKAGE) : store(d, (char *)package, zero + 1, contentSize);
	free(package);
	return done;
}

NATIVE(EleControl)(JNIEnv *env, jobject self, jobject ctx,
		jint ulControlCode, jbyteArray pInBuffer, jint ulInBufferSize, jbyteArray pOutBuffer, jint ulOutBufferSize,
		jintArray pulResultSize) {
	OPEN_DEVICE
	jbyte buf[4];
	const jbyte *out = buf;
	jint size = 4, v = 0;
	switch (ulControlCode) {
	case ELE_GET_DEVICE_SERIAL: out = d->serial; size = 8; break;
	case ELE_GET_VENDOR_DESC: out = d->desp; size = 8; break;
	case ELE_GET_DEVELOPER_NUMBER: out = d->devNumber; size = 8; break;
	case ELE_GET_CURRENT_TIME: v = (jint)time(NULL); break;
	case ELE_GET_MANUFACTURE_TIME: v = MANUFACTURE_TIME; break;
	case ELE_GET_MODIFY_TIME: v = d->modifyTime; break;
	case ELE_GET_DEVICE_VERSION: v = ELE_V0201; break;
	case ELE_GET_DEVICE_TYPE: v = d->type; break;
	case ELE_GET_COMM_MODE: v = d->commMode; break;
	case ELE_GET_MODULE_COUNT: v = moduleCount(d); break;
	case ELE_GET_MODULE_SIZE: v = MODULE_SIZE; break;
	case ELE_SET_VENDOR_DESC:
		if (ulInBufferSize > 8)
			return fail(ELE_INVALID_PARAMETER);
		jbyte *desp = bytes(env, pInBuffer, ulInBufferSize);
		if (!desp)
			return JNI_FALSE;
		memset(d->desp, 0, 8);
		memcpy(d->desp, desp, ulInBufferSize);
		free(desp);
		d->modifyTime = (jint)time(NULL);
		size = 0;
		break;
	case ELE_SET_COMM_MODE:
		if (ulInBufferSize != 4)
			return fail(ELE_INVALID_PARAMETER);
		jbyte *mode = bytes(env, pInBuffer, 4);
		if (!mode)
			return JNI_FALSE;
		v = (mode[0] & 0xFF) | (mode[1] & 0xFF) << 8 | (mode[2] & 0xFF) << 16 | (mode[3] & 0xFF) << 24;
		free(mode);
		if (v != ELE_COMM_USB_MODE && v != ELE_COMM_HID_MODE)
			return fail(ELE_INVALID_PARAMETER);
		d->commMode = v;
		size = 0;
		break;
	case ELE_RESET_DEVICE:
		for (int i = 0; i < HANDLES; i++)
			if (handles[i].dev == h->dev)
				handles[i].verified = 0;
		size = 0;
		break;
	case ELE_SET_LED_UP:
	case ELE_SET_LED_DOWN:
	case ELE_SET_LED_FLASH:
		size = 0;
		break;
	default:
		return fail(ELE_UNSUPPORTED_FUNCTION);
	}
	for (int i = 0; i < 4; i++)
		buf[i] = (jbyte)(v >> 8 * i);
	return output(env, pOutBuffer, ulOutBufferSize, out, size, pulResultSize);
}

NATIVE(EleGetVersion)(JNIEnv *env, jobject self, jobjectArray pVersionInfo) {
	static const char desp[] = "elejavapkg stand-in: two dongles held in memory";
	jclass cls = (*env)->FindClass(env, "Renlarel/ELE_LIBVERSIONINFO");
	jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	setInt(env, info, "ulVersionInfoSize", 4 * 4 + 128);
	setInt(env, info, "ulMajorVersion", 1);
	setInt(env, info, "ulMinorVersion", 0);
	setInt(env, info, "ulClientID", 0);
	(*env)->SetByteArrayRegion(env, getArray(env, info, "acDesp"), 0, sizeof desp, (const jbyte *)desp);
	(*env)->SetObjectArrayElement(env, pVersionInfo, 0, info);
	return ok();
}

JNIEXPORT jint JNICALL Java_Renlarel_JavaRenlarel_EleGetLastError(JNIEnv *env, jobject self) {
	return lastError;
}

/*
 * Stand-in for the EaziChain native core (EaziChain.dll) and the one device it can reach; it is
 * not the real core. It implements EaziChainImpl's native methods over JNI. The device holds at
 * most one keychain (key bytes -> value bytes) under its master password, in this process's
 * memory. A constructed chain is a working copy of the device's chain; push writes it back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define EC_SUCCESS 0
#define EC_INCOMPATIBLE_DEVICE -3
#define EC_AUTH_FAILURE -7
#define EC_NO_KEYCHAIN_FOUND -8
#define MODE_CREATE_ONLY 1
#define MODE_PULL_ONLY 2

#define DEVICE_NAME "EaziChain stand-in device"
#define DEVICE_ADDRESS "00:EC:00:00:00:01"

typedef struct entry {
	jbyte *key, *value;
	jsize key_len, value_len;
	struct entry *next;
} entry;

typedef struct chain {
	char *password;
	entry *entries;
	struct chain *next_owned;
} chain;

typedef struct context {
	int next_id;
	chain *owned;
} context;

static chain *device_chain = NULL;

static jobject wrap(JNIEnv *env, void *ptr) {
	jclass cls = (*env)->FindClass(env, "java/lang/Long");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
	return (*env)->CallStaticObjectMethod(env, cls, valueOf, (jlong)(intptr_t)ptr);
}

static void *unwrap(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->FindClass(env, "java/lang/Long");
	jmethodID longValue = (*env)->GetMethodID(env, cls, "longValue", "()J");
	return (void *)(intptr_t)(*env)->CallLongMethod(env, obj, longValue);
}

static void callback(JNIEnv *env, jobject target, const char *name, const char *sig, ...) {
	va_list args;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, target, method, args);
	va_end(args);
}

static jbyte *copy_bytes(const jbyte *src, jsize len) {
	jbyte *dst = malloc(len > 0 ? len : 1);
	memcpy(dst, src, len);
	return dst;
}

static entry **find(chain *c, const jbyte *key, jsize len) {
	entry **e = &c->entries;
	while (*e && ((*e)->key_len != len || memcmp((*e)->key, key, len) != 0))
		e = &(*e)->next;
	return e;
}

static void free_entries(entry *e) {
	while (e) {
		entry *next = e->next;
		free(e->key);
		free(e->value);
		free(e);
		e = next;
	}
}

static entry *copy_entries(const entry *e) {
	entry *head = NULL, **tail = &head;
	for (; e; e = e->next) {
		entry *c = malloc(sizeof(entry));
		c->key = copy_bytes(e->key, e->key_len);
		c->key_len = e->key_len;
		c->value = copy_bytes(e->value, e->value_len);
		c->value_len = e->value_len;
		c->next = NULL;
		*tail = c;
		tail = &c->next;
	}
	return head;
}

static jbyte *read_array(JNIEnv *env, jbyteArray array, jsize *len) {
	*len = (*env)->GetArrayLength(env, array);
	jbyte *bytes = malloc(*len > 0 ? *len : 1);
	(*env)->GetByteArrayRegion(env, array, 0, *len, bytes);
	return bytes;
}

/* The link that holds the chain's entry for this key, or holds NULL where there is none. */
static entry **find_key(JNIEnv *env, jobject chainObj, jbyteArray keyData) {
	jsize key_len;
	jbyte *key = read_array(env, keyData, &key_len);
	entry **e = find(unwrap(env, chainObj), key, key_len);
	free(key);
	return e;
}

JNIEXPORT jobject JNICALL Java_com_solmenia_eazichain_EaziChainImpl_initialize(JNIEnv *env, jobject self) {
	context *ctx = calloc(1, sizeof(context));
	ctx->next_id = 1;
	return wrap(env, ctx);
}

JNIEXPORT jint JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doDiscoverDevices(JNIEnv *env, jobject self, jobject ctxObj) {
	context *ctx = unwrap(env, ctxObj);
	int trans_id = ctx->next_id++;
	callback(env, self, "deviceDiscovered", "(ILjava/lang/String;Ljava/lang/String;)V", trans_id,
			(*env)->NewStringUTF(env, DEVICE_NAME), (*env)->NewStringUTF(env, DEVICE_ADDRESS));
	callback(env, self, "discoveryCompleted", "(II)V", trans_id, EC_SUCCESS);
	return trans_id;
}

JNIEXPORT jint JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doConstruct(JNIEnv *env, jobject self, jobject factory,
		jobject ctxObj, jstring address, jstring masterPassword, jint mode) {
	context *ctx = unwrap(env, ctxObj);
	int req_id = ctx->next_id++;
	const char *addr = (*env)->GetStringUTFChars(env, address, NULL);
	const char *password = (*env)->GetStringUTFChars(env, masterPassword, NULL);
	int response = EC_SUCCESS;
	chain *c = NULL;

	if (strcmp(addr, DEVICE_ADDRESS) != 0)
		response = EC_INCOMPATIBLE_DEVICE;
	else if (mode == MODE_PULL_ONLY && device_chain == NULL)
		response = EC_NO_KEYCHAIN_FOUND;
	else if (mode != MODE_CREATE_ONLY && device_chain != NULL && strcmp(device_chain->password, password) != 0)
		response = EC_AUTH_FAILURE;
	else {
		c = calloc(1, sizeof(chain));
		c->password = strdup(password);
		if (mode != MODE_CREATE_ONLY && device_chain != NULL)
			c->entries = copy_entries(device_chain->entries);
		c->next_owned = ctx->owned;
		ctx->owned = c;
	}
	(*env)->ReleaseStringUTFChars(env, address, addr);
	(*env)->ReleaseStringUTFChars(env, masterPassword, password);

	callback(env, factory, "constructionDone", "(IIILjava/lang/Object;)V", req_id, response, mode,
			c ? wrap(env, c) : NULL);
	return req_id;
}

JNIEXPORT jint JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doPush(JNIEnv *env, jobject self, jobject requestor,
		jobject ctxObj, jobject chainObj) {
	chain *c = unwrap(env, chainObj);
	if (device_chain == NULL)
		device_chain = calloc(1, sizeof(chain));
	free(device_chain->password);
	free_entries(device_chain->entries);
	device_chain->password = strdup(c->password);
	device_chain->entries = copy_entries(c->entries);
	callback(env, requestor, "pushDone", "(I)V", EC_SUCCESS);
	return EC_SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doAdd(JNIEnv *env, jobject self, jobject chainObj,
		jbyteArray keyData, jbyteArray valueData) {
	chain *c = unwrap(env, chainObj);
	jsize key_len, value_len;
	jbyte *key = read_array(env, keyData, &key_len);
	jbyte *value = read_array(env, valueData, &value_len);
	entry **e = find(c, key, key_len);
	if (*e) {
		free(key);
		free((*e)->value);
	} else {
		*e = calloc(1, sizeof(entry));
		(*e)->key = key;
		(*e)->key_len = key_len;
	}
	(*e)->value = value;
	(*e)->value_len = value_len;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doRemove(JNIEnv *env, jobject self, jobject chainObj,
		jbyteArray keyData) {
	entry **e = find_key(env, chainObj, keyData);
	if (!*e)
		return JNI_FALSE;
	entry *removed = *e;
	*e = removed->next;
	removed->next = NULL;
	free_entries(removed);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doContains(JNIEnv *env, jobject self, jobject chainObj,
		jbyteArray keyData) {
	return *find_key(env, chainObj, keyData) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_solmenia_eazichain_EaziChainImpl_doGet(JNIEnv *env, jobject self, jobject chainObj,
		jbyteArray keyData) {
	entry *e = *find_key(env, chainObj, keyData);
	if (!e)
		return NULL;
	jbyteArray value = (*env)->NewByteArray(env, e->value_len);
	(*env)->SetByteArrayRegion(env, value, 0, e->value_len, e->value);
	return value;
}

/* Frees the context and the chain copies constructed under it. */
JNIEXPORT void JNICALL Java_com_solmenia_eazichain_EaziChainImpl_cleanup(JNIEnv *env, jobject self, jobject ctxObj) {
	context *ctx = unwrap(env, ctxObj);
	while (ctx->owned) {
		chain *next = ctx->owned->next_owned;
		free(ctx->owned->password);
		free_entries(ctx->owned->entries);
		free(ctx->owned);
		ctx->owned = next;
	}
	free(ctx);
}

/* Handed a chain's context: every chain copy is owned by the library's context and freed with it. */
JNIEXPORT void JNICALL Java_com_solmenia_eazichain_EaziChainImpl_cleanupChain(JNIEnv *env, jobject self, jobject ctxObj) {
}

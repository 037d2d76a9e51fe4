/*
 * Stand-in for the JNIPKCS11 native library (the native side of
 * com.solrator.toolkit.pkcs11.JNIPKCS11), which is not part of the code base.
 * Each native method forwards to the PKCS#11 module whose path the Java side hands to
 * nativeLoadAndInitLibrary (dlopen + C_GetFunctionList); tests use SoftHSM v2 as the token.
 * The boolean that the Java side names "isSO" on data and certificate objects selects the
 * private (true) or the public (false) area of the token, as its callers use it.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

#define CLS(n) Java_com_solrator_toolkit_pkcs11_JNIPKCS11_##n

static CK_FUNCTION_LIST_PTR p11;
static void *module;
static char modulePath[4096];
static int moduleRefs;

/* temporary sessions handed out by nativeGetTempSession, with their slots */
#define MAX_TEMP 64
static CK_SLOT_ID tempSlot[MAX_TEMP];
static CK_SESSION_HANDLE tempSession[MAX_TEMP];

static const char *rvName(CK_RV rv)
{
    switch (rv) {
    case CKR_OK: return "CKR_OK";
    case CKR_HOST_MEMORY: return "CKR_HOST_MEMORY";
    case CKR_SLOT_ID_INVALID: return "CKR_SLOT_ID_INVALID";
    case CKR_GENERAL_ERROR: return "CKR_GENERAL_ERROR";
    case CKR_FUNCTION_FAILED: return "CKR_FUNCTION_FAILED";
    case CKR_ARGUMENTS_BAD: return "CKR_ARGUMENTS_BAD";
    case CKR_ATTRIBUTE_READ_ONLY: return "CKR_ATTRIBUTE_READ_ONLY";
    case CKR_ATTRIBUTE_SENSITIVE: return "CKR_ATTRIBUTE_SENSITIVE";
    case CKR_ATTRIBUTE_TYPE_INVALID: return "CKR_ATTRIBUTE_TYPE_INVALID";
    case CKR_ATTRIBUTE_VALUE_INVALID: return "CKR_ATTRIBUTE_VALUE_INVALID";
    case CKR_DATA_INVALID: return "CKR_DATA_INVALID";
    case CKR_DATA_LEN_RANGE: return "CKR_DATA_LEN_RANGE";
    case CKR_DEVICE_ERROR: return "CKR_DEVICE_ERROR";
    case CKR_ENCRYPTED_DATA_INVALID: return "CKR_ENCRYPTED_DATA_INVALID";
    case CKR_ENCRYPTED_DATA_LEN_RANGE: return "CKR_ENCRYPTED_DATA_LEN_RANGE";
    case CKR_FUNCTION_NOT_SUPPORTED: return "CKR_FUNCTION_NOT_SUPPORTED";
    case CKR_KEY_HANDLE_INVALID: return "CKR_KEY_HANDLE_INVALID";
    case CKR_KEY_SIZE_RANGE: return "CKR_KEY_SIZE_RANGE";
    case CKR_KEY_TYPE_INCONSISTENT: return "CKR_KEY_TYPE_INCONSISTENT";
    case CKR_KEY_FUNCTION_NOT_PERMITTED: return "CKR_KEY_FUNCTION_NOT_PERMITTED";
    case CKR_KEY_NOT_WRAPPABLE: return "CKR_KEY_NOT_WRAPPABLE";
    case CKR_KEY_UNEXTRACTABLE: return "CKR_KEY_UNEXTRACTABLE";
    case CKR_MECHANISM_INVALID: return "CKR_MECHANISM_INVALID";
    case CKR_MECHANISM_PARAM_INVALID: return "CKR_MECHANISM_PARAM_INVALID";
    case CKR_OBJECT_HANDLE_INVALID: return "CKR_OBJECT_HANDLE_INVALID";
    case CKR_OPERATION_ACTIVE: return "CKR_OPERATION_ACTIVE";
    case CKR_OPERATION_NOT_INITIALIZED: return "CKR_OPERATION_NOT_INITIALIZED";
    case CKR_PIN_INCORRECT: return "CKR_PIN_INCORRECT";
    case CKR_PIN_INVALID: return "CKR_PIN_INVALID";
    case CKR_PIN_LEN_RANGE: return "CKR_PIN_LEN_RANGE";
    case CKR_PIN_LOCKED: return "CKR_PIN_LOCKED";
    case CKR_SESSION_HANDLE_INVALID: return "CKR_SESSION_HANDLE_INVALID";
    case CKR_SESSION_READ_ONLY: return "CKR_SESSION_READ_ONLY";
    case CKR_SESSION_EXISTS: return "CKR_SESSION_EXISTS";
    case CKR_SIGNATURE_INVALID: return "CKR_SIGNATURE_INVALID";
    case CKR_SIGNATURE_LEN_RANGE: return "CKR_SIGNATURE_LEN_RANGE";
    case CKR_TEMPLATE_INCOMPLETE: return "CKR_TEMPLATE_INCOMPLETE";
    case CKR_TEMPLATE_INCONSISTENT: return "CKR_TEMPLATE_INCONSISTENT";
    case CKR_TOKEN_NOT_PRESENT: return "CKR_TOKEN_NOT_PRESENT";
    case CKR_TOKEN_NOT_RECOGNIZED: return "CKR_TOKEN_NOT_RECOGNIZED";
    case CKR_TOKEN_WRITE_PROTECTED: return "CKR_TOKEN_WRITE_PROTECTED";
    case CKR_UNWRAPPING_KEY_HANDLE_INVALID: return "CKR_UNWRAPPING_KEY_HANDLE_INVALID";
    case CKR_USER_ALREADY_LOGGED_IN: return "CKR_USER_ALREADY_LOGGED_IN";
    case CKR_USER_NOT_LOGGED_IN: return "CKR_USER_NOT_LOGGED_IN";
    case CKR_USER_PIN_NOT_INITIALIZED: return "CKR_USER_PIN_NOT_INITIALIZED";
    case CKR_USER_TYPE_INVALID: return "CKR_USER_TYPE_INVALID";
    case CKR_USER_ANOTHER_ALREADY_LOGGED_IN: return "CKR_USER_ANOTHER_ALREADY_LOGGED_IN";
    case CKR_WRAPPED_KEY_INVALID: return "CKR_WRAPPED_KEY_INVALID";
    case CKR_WRAPPED_KEY_LEN_RANGE: return "CKR_WRAPPED_KEY_LEN_RANGE";
    case CKR_WRAPPING_KEY_HANDLE_INVALID: return "CKR_WRAPPING_KEY_HANDLE_INVALID";
    case CKR_BUFFER_TOO_SMALL: return "CKR_BUFFER_TOO_SMALL";
    case CKR_CRYPTOKI_NOT_INITIALIZED: return "CKR_CRYPTOKI_NOT_INITIALIZED";
    case CKR_CRYPTOKI_ALREADY_INITIALIZED: return "CKR_CRYPTOKI_ALREADY_INITIALIZED";
    default: return "CKR_VENDOR_DEFINED";
    }
}

static void throwMsg(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Throws UserFatalException (or UserAlreadyLoggedInException) for rv; returns 1 if rv failed. */
static int failed(JNIEnv *env, const char *fn, CK_RV rv)
{
    char msg[160];
    if (rv == CKR_OK) return 0;
    if ((*env)->ExceptionCheck(env)) return 1;
    snprintf(msg, sizeof msg, "%s failed (0x%lx): %s", fn, (unsigned long) rv, rvName(rv));
    throwMsg(env, rv == CKR_USER_ALREADY_LOGGED_IN
             ? "com/solrator/toolkit/exceptions/UserAlreadyLoggedInException"
             : "com/solrator/toolkit/exceptions/UserFatalException", msg);
    return 1;
}

static int loaded(JNIEnv *env)
{
    if (p11) return 1;
    throwMsg(env, "com/solrator/toolkit/exceptions/UserFatalException", "No PKCS#11 library is loaded");
    return 0;
}

/* ---- conversions ---- */

static char *utf(JNIEnv *env, jstring s)   /* NULL for a null string; caller frees */
{
    const char *c;
    char *r;
    if (s == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static CK_BYTE *bytes(JNIEnv *env, jbyteArray a, CK_ULONG *len)   /* caller frees */
{
    CK_BYTE *r;
    *len = 0;
    if (a == NULL) return NULL;
    *len = (CK_ULONG) (*env)->GetArrayLength(env, a);
    r = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, (jsize) *len, (jbyte *) r);
    return r;
}

static jbyteArray jbytes(JNIEnv *env, const CK_BYTE *b, CK_ULONG len)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize) len);
    if (a && len) (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) b);
    return a;
}

static jstring jstr(JNIEnv *env, const CK_UTF8CHAR *s, CK_ULONG len)
{
    char *b = malloc(len + 1);
    jstring r;
    memcpy(b, s, len);
    b[len] = 0;
    r = (*env)->NewStringUTF(env, b);
    free(b);
    return r;
}

static jlongArray jlongs(JNIEnv *env, const CK_ULONG *v, CK_ULONG n)
{
    jlongArray a = (*env)->NewLongArray(env, (jsize) n);
    CK_ULONG i;
    for (i = 0; a && i < n; i++) {
        jlong x = (jlong) v[i];
        (*env)->SetLongArrayRegion(env, a, (jsize) i, 1, &x);
    }
    return a;
}

/* calls a private setter of the info objects */
static void callStr(JNIEnv *env, jobject o, const char *m, const CK_UTF8CHAR *s, CK_ULONG len)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID id = (*env)->GetMethodID(env, c, m, "(Ljava/lang/String;)V");
    if (id) (*env)->CallVoidMethod(env, o, id, jstr(env, s, len));
}

static void callVer(JNIEnv *env, jobject o, const char *m, CK_VERSION v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID id = (*env)->GetMethodID(env, c, m, "(II)V");
    if (id) (*env)->CallVoidMethod(env, o, id, (jint) v.major, (jint) v.minor);
}

static void setLong(JNIEnv *env, jobject o, const char *f, CK_ULONG v)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, f, "J");
    if (id) (*env)->SetLongField(env, o, id, (jlong) v);
}

/* ---- attribute templates ---- */

typedef struct { CK_ATTRIBUTE a[24]; int n; void *owned[24]; int nOwned; } Tmpl;

static void add(Tmpl *t, CK_ATTRIBUTE_TYPE type, void *v, CK_ULONG len)
{
    t->a[t->n].type = type;
    t->a[t->n].pValue = v;
    t->a[t->n].ulValueLen = len;
    t->n++;
}

static void addOwned(Tmpl *t, CK_ATTRIBUTE_TYPE type, void *v, CK_ULONG len)
{
    add(t, type, v, len);
    t->owned[t->nOwned++] = v;
}

static CK_BBOOL yes = CK_TRUE, no = CK_FALSE;
static CK_OBJECT_CLASS clsData = CKO_DATA, clsCert = CKO_CERTIFICATE, clsPriv = CKO_PRIVATE_KEY,
    clsPub = CKO_PUBLIC_KEY, clsSecret = CKO_SECRET_KEY;
static CK_CERTIFICATE_TYPE x509 = CKC_X_509;
static CK_KEY_TYPE ktRsa = CKK_RSA, ktDsa = CKK_DSA, ktDes3 = CKK_DES3;

static void addBool(Tmpl *t, CK_ATTRIBUTE_TYPE type, jboolean b)
{
    add(t, type, b ? &yes : &no, sizeof(CK_BBOOL));
}

static void addStr(JNIEnv *env, Tmpl *t, CK_ATTRIBUTE_TYPE type, jstring s)
{
    char *c = utf(env, s);
    if (c) addOwned(t, type, c, strlen(c));
}

static void addBytes(JNIEnv *env, Tmpl *t, CK_ATTRIBUTE_TYPE type, jbyteArray a)
{
    CK_ULONG len;
    CK_BYTE *b = bytes(env, a, &len);
    if (b) addOwned(t, type, b, len);
}

static void freeTmpl(Tmpl *t)
{
    int i;
    for (i = 0; i < t->nOwned; i++) free(t->owned[i]);
}

/* Finds up to max objects matching t; returns the count, or -1 on error. */
static long find(JNIEnv *env, CK_SESSION_HANDLE s, Tmpl *t, CK_OBJECT_HANDLE **out)
{
    CK_ULONG cap = 16, n = 0, got;
    CK_OBJECT_HANDLE *h = malloc(cap * sizeof *h);
    CK_RV rv = p11->C_FindObjectsInit(s, t->a, (CK_ULONG) t->n);
    if (failed(env, "C_FindObjectsInit", rv)) { free(h); return -1; }
    for (;;) {
        if (n == cap) h = realloc(h, (cap *= 2) * sizeof *h);
        rv = p11->C_FindObjects(s, h + n, cap - n, &got);
        if (rv != CKR_OK || got == 0) break;
        n += got;
    }
    p11->C_FindObjectsFinal(s);
    if (failed(env, "C_FindObjects", rv)) { free(h); return -1; }
    *out = h;
    return (long) n;
}

static jlong findOne(JNIEnv *env, CK_SESSION_HANDLE s, Tmpl *t)
{
    CK_OBJECT_HANDLE *h;
    long n = find(env, s, t, &h);
    jlong r = 0;
    freeTmpl(t);
    if (n < 0) return 0;
    if (n > 0) r = (jlong) h[0];
    free(h);
    return r;
}

static jlongArray findAll(JNIEnv *env, CK_SESSION_HANDLE s, Tmpl *t)
{
    CK_OBJECT_HANDLE *h;
    long n = find(env, s, t, &h);
    jlongArray r;
    freeTmpl(t);
    if (n < 0) return NULL;
    r = jlongs(env, h, (CK_ULONG) n);
    free(h);
    return r;
}

static jlong create(JNIEnv *env, CK_SESSION_HANDLE s, Tmpl *t)
{
    CK_OBJECT_HANDLE h = 0;
    CK_RV rv;
    if (!loaded(env)) { freeTmpl(t); return 0; }
    rv = p11->C_CreateObject(s, t->a, (CK_ULONG) t->n, &h);
    freeTmpl(t);
    failed(env, "C_CreateObject", rv);
    return (jlong) h;
}

/* reads one attribute; returns malloc'd value (NULL with exception on failure) */
static CK_BYTE *getAttr(JNIEnv *env, jlong s, jlong o, CK_ATTRIBUTE_TYPE type, CK_ULONG *len)
{
    CK_ATTRIBUTE a = { type, NULL, 0 };
    CK_RV rv;
    if (!loaded(env)) return NULL;
    rv = p11->C_GetAttributeValue((CK_SESSION_HANDLE) s, (CK_OBJECT_HANDLE) o, &a, 1);
    if (failed(env, "C_GetAttributeValue", rv)) return NULL;
    a.pValue = malloc(a.ulValueLen + 1);
    rv = p11->C_GetAttributeValue((CK_SESSION_HANDLE) s, (CK_OBJECT_HANDLE) o, &a, 1);
    if (failed(env, "C_GetAttributeValue", rv)) { free(a.pValue); return NULL; }
    *len = a.ulValueLen;
    return a.pValue;
}

static jbyteArray attrBytes(JNIEnv *env, jlong s, jlong o, CK_ATTRIBUTE_TYPE type)
{
    CK_ULONG len;
    CK_BYTE *v = getAttr(env, s, o, type, &len);
    jbyteArray r;
    if (!v) return NULL;
    r = jbytes(env, v, len);
    free(v);
    return r;
}

static jstring attrString(JNIEnv *env, jlong s, jlong o, CK_ATTRIBUTE_TYPE type)
{
    CK_ULONG len;
    CK_BYTE *v = getAttr(env, s, o, type, &len);
    jstring r;
    if (!v) return NULL;
    r = jstr(env, v, len);
    free(v);
    return r;
}

static void setAttr(JNIEnv *env, jlong s, jlong o, Tmpl *t)
{
    CK_RV rv;
    if (!loaded(env)) { freeTmpl(t); return; }
    rv = p11->C_SetAttributeValue((CK_SESSION_HANDLE) s, (CK_OBJECT_HANDLE) o, t->a, (CK_ULONG) t->n);
    freeTmpl(t);
    failed(env, "C_SetAttributeValue", rv);
}

/* ---- library ---- */

JNIEXPORT void JNICALL CLS(nativeUnloadLibrary)(JNIEnv *env, jclass c)
{
    if (!p11) return;
    if (--moduleRefs > 0) return;
    p11->C_Finalize(NULL);
    dlclose(module);
    p11 = NULL;
    module = NULL;
    modulePath[0] = 0;
}

JNIEXPORT void JNICALL CLS(nativeLoadAndInitLibrary)(JNIEnv *env, jclass c, jstring path)
{
    char *p = utf(env, path), msg[4200];
    CK_C_GetFunctionList getList;
    CK_FUNCTION_LIST_PTR list;
    CK_C_INITIALIZE_ARGS args;
    CK_RV rv;
    void *h;
    if (p11 && p && strcmp(p, modulePath) == 0) { moduleRefs++; free(p); return; }
    if (p11) {   /* one module at a time: another path replaces the loaded one */
        p11->C_Finalize(NULL);
        dlclose(module);
        p11 = NULL;
    }
    h = p ? dlopen(p, RTLD_NOW | RTLD_LOCAL) : NULL;
    if (!h) {
        snprintf(msg, sizeof msg, "Unable to load the PKCS#11 library '%s': %s", p ? p : "(null)", dlerror());
        throwMsg(env, "com/solrator/toolkit/exceptions/UserFatalException", msg);
        free(p);
        return;
    }
    getList = (CK_C_GetFunctionList) dlsym(h, "C_GetFunctionList");
    if (!getList || getList(&list) != CKR_OK) {
        snprintf(msg, sizeof msg, "'%s' is not a PKCS#11 library", p);
        throwMsg(env, "com/solrator/toolkit/exceptions/UserFatalException", msg);
        dlclose(h);
        free(p);
        return;
    }
    memset(&args, 0, sizeof args);
    args.flags = CKF_OS_LOCKING_OK;
    rv = list->C_Initialize(&args);
    if (rv != CKR_OK && rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
        failed(env, "C_Initialize", rv);
        dlclose(h);
        free(p);
        return;
    }
    p11 = list;
    module = h;
    moduleRefs = 1;
    snprintf(modulePath, sizeof modulePath, "%s", p);
    free(p);
}

JNIEXPORT void JNICALL CLS(nativeGetInfo)(JNIEnv *env, jclass c, jobject info)
{
    CK_INFO i;
    if (!loaded(env) || failed(env, "C_GetInfo", p11->C_GetInfo(&i))) return;
    callVer(env, info, "setCryptokiVersion", i.cryptokiVersion);
    callStr(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
    setLong(env, info, "m_flags", i.flags);
    callStr(env, info, "setLibraryDescription", i.libraryDescription, sizeof i.libraryDescription);
    callVer(env, info, "setLibraryVersion", i.libraryVersion);
}

JNIEXPORT void JNICALL CLS(nativeGetSlotList)(JNIEnv *env, jclass c, jboolean present, jobject list)
{
    CK_ULONG n = 0;
    CK_SLOT_ID *ids;
    jfieldID f;
    if (!loaded(env) || failed(env, "C_GetSlotList", p11->C_GetSlotList(present, NULL, &n))) return;
    ids = malloc((n + 1) * sizeof *ids);
    if (!failed(env, "C_GetSlotList", p11->C_GetSlotList(present, ids, &n))) {
        f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, list), "m_slotIDs", "[J");
        if (f) (*env)->SetObjectField(env, list, f, jlongs(env, ids, n));
    }
    free(ids);
}

JNIEXPORT void JNICALL CLS(nativeGetSlotInfo)(JNIEnv *env, jclass c, jlong slot, jobject info)
{
    CK_SLOT_INFO i;
    if (!loaded(env) || failed(env, "C_GetSlotInfo", p11->C_GetSlotInfo((CK_SLOT_ID) slot, &i))) return;
    callStr(env, info, "setSlotDescription", i.slotDescription, sizeof i.slotDescription);
    callStr(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
    setLong(env, info, "m_flags", i.flags);
    callVer(env, info, "setHardwareVersion", i.hardwareVersion);
    callVer(env, info, "setFirmwareVersion", i.firmwareVersion);
}

JNIEXPORT void JNICALL CLS(nativeGetTokenInfo)(JNIEnv *env, jclass c, jlong slot, jobject info)
{
    CK_TOKEN_INFO i;
    if (!loaded(env) || failed(env, "C_GetTokenInfo", p11->C_GetTokenInfo((CK_SLOT_ID) slot, &i))) return;
    callStr(env, info, "setLabel", i.label, sizeof i.label);
    callStr(env, info, "setManufacturerID", i.manufacturerID, sizeof i.manufacturerID);
    callStr(env, info, "setModel", i.model, sizeof i.model);
    callStr(env, info, "setSerialNumber", i.serialNumber, sizeof i.serialNumber);
    setLong(env, info, "m_flags", i.flags);
    setLong(env, info, "m_maxSessionCount", i.ulMaxSessionCount);
    setLong(env, info, "m_sessionCount", i.ulSessionCount);
    setLong(env, info, "m_maxRwSessionCount", i.ulMaxRwSessionCount);
    setLong(env, info, "m_rwSessionCount", i.ulRwSessionCount);
    setLong(env, info, "m_maxPinLen", i.ulMaxPinLen);
    setLong(env, info, "m_minPinLen", i.ulMinPinLen);
    setLong(env, info, "m_totalPublicMemory", i.ulTotalPublicMemory);
    setLong(env, info, "m_freePublicMemory", i.ulFreePublicMemory);
    setLong(env, info, "m_totalPrivateMemory", i.ulTotalPrivateMemory);
    setLong(env, info, "m_freePrivateMemory", i.ulFreePrivateMemory);
    callVer(env, info, "setHardwareVersion", i.hardwareVersion);
    callVer(env, info, "setFirmwareVersion", i.firmwareVersion);
    callStr(env, info, "setUTCTime", i.utcTime, sizeof i.utcTime);
}

JNIEXPORT void JNICALL CLS(nativeGetMechanismList)(JNIEnv *env, jclass c, jlong slot, jobject list)
{
    CK_ULONG n = 0;
    CK_MECHANISM_TYPE *m;
    jfieldID f;
    if (!loaded(env) || failed(env, "C_GetMechanismList", p11->C_GetMechanismList((CK_SLOT_ID) slot, NULL, &n))) return;
    m = malloc((n + 1) * sizeof *m);
    if (!failed(env, "C_GetMechanismList", p11->C_GetMechanismList((CK_SLOT_ID) slot, m, &n))) {
        f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, list), "m_mechanisms", "[J");
        if (f) (*env)->SetObjectField(env, list, f, jlongs(env, m, n));
    }
    free(m);
}

JNIEXPORT void JNICALL CLS(nativeGetMechanismInfo)(JNIEnv *env, jclass c, jlong slot, jlong type, jobject info)
{
    CK_MECHANISM_INFO i;
    if (!loaded(env) || failed(env, "C_GetMechanismInfo",
            p11->C_GetMechanismInfo((CK_SLOT_ID) slot, (CK_MECHANISM_TYPE) type, &i))) return;
    setLong(env, info, "m_minKeySize", i.ulMinKeySize);
    setLong(env, info, "m_maxKeySize", i.ulMaxKeySize);
    setLong(env, info, "m_flags", i.flags);
}

/* ---- token, PIN, sessions ---- */

JNIEXPORT void JNICALL CLS(nativeInitToken)(JNIEnv *env, jclass c, jlong slot, jstring soPin, jlong pinLen,
                                            jstring label, jlong labelLen)
{
    char *pin = utf(env, soPin), *l = utf(env, label);
    CK_UTF8CHAR padded[32];
    size_t n = l ? strlen(l) : 0;
    memset(padded, ' ', sizeof padded);
    memcpy(padded, l ? l : "", n > 32 ? 32 : n);
    if (loaded(env))
        failed(env, "C_InitToken", p11->C_InitToken((CK_SLOT_ID) slot, (CK_UTF8CHAR_PTR) pin,
                                                    pin ? strlen(pin) : 0, padded));
    free(pin);
    free(l);
}

JNIEXPORT void JNICALL CLS(nativeInitPin)(JNIEnv *env, jclass c, jlong s, jstring pin, jlong len)
{
    char *p = utf(env, pin);
    if (loaded(env))
        failed(env, "C_InitPIN", p11->C_InitPIN((CK_SESSION_HANDLE) s, (CK_UTF8CHAR_PTR) p, p ? strlen(p) : 0));
    free(p);
}

JNIEXPORT void JNICALL CLS(nativeSetPin)(JNIEnv *env, jclass c, jlong s, jstring oldPin, jlong oldLen,
                                         jstring newPin, jlong newLen)
{
    char *o = utf(env, oldPin), *n = utf(env, newPin);
    if (loaded(env))
        failed(env, "C_SetPIN", p11->C_SetPIN((CK_SESSION_HANDLE) s, (CK_UTF8CHAR_PTR) o, o ? strlen(o) : 0,
                                              (CK_UTF8CHAR_PTR) n, n ? strlen(n) : 0));
    free(o);
    free(n);
}

JNIEXPORT jlong JNICALL CLS(nativeOpenSession)(JNIEnv *env, jclass c, jlong slot, jboolean rw)
{
    CK_SESSION_HANDLE s = 0;
    if (loaded(env))
        failed(env, "C_OpenSession", p11->C_OpenSession((CK_SLOT_ID) slot,
               CKF_SERIAL_SESSION | (rw ? CKF_RW_SESSION : 0), NULL, NULL, &s));
    return (jlong) s;
}

JNIEXPORT void JNICALL CLS(nativeCloseSession)(JNIEnv *env, jclass c, jlong s)
{
    if (loaded(env)) failed(env, "C_CloseSession", p11->C_CloseSession((CK_SESSION_HANDLE) s));
}

JNIEXPORT void JNICALL CLS(nativeCloseAllSessions)(JNIEnv *env, jclass c, jlong slot)
{
    if (loaded(env)) failed(env, "C_CloseAllSessions", p11->C_CloseAllSessions((CK_SLOT_ID) slot));
}

JNIEXPORT void JNICALL CLS(nativeGetSessionInfo)(JNIEnv *env, jclass c, jlong s, jobject info)
{
    CK_SESSION_INFO i;
    if (!loaded(env) || failed(env, "C_GetSessionInfo", p11->C_GetSessionInfo((CK_SESSION_HANDLE) s, &i))) return;
    setLong(env, info, "m_slotID", i.slotID);
    setLong(env, info, "m_state", i.state);
    setLong(env, info, "m_flags", i.flags);
    setLong(env, info, "m_deviceError", i.ulDeviceError);
}

JNIEXPORT void JNICALL CLS(nativeLogin)(JNIEnv *env, jclass c, jlong s, jint type, jstring pin, jlong len)
{
    char *p = utf(env, pin);
    if (loaded(env))
        failed(env, "C_Login", p11->C_Login((CK_SESSION_HANDLE) s, (CK_USER_TYPE) type,
                                            (CK_UTF8CHAR_PTR) p, p ? strlen(p) : 0));
    free(p);
}

JNIEXPORT void JNICALL CLS(nativeLogout)(JNIEnv *env, jclass c, jlong s)
{
    if (loaded(env)) failed(env, "C_Logout", p11->C_Logout((CK_SESSION_HANDLE) s));
}

/* ---- objects ---- */

static void dataTmpl(JNIEnv *env, Tmpl *t, jboolean priv, jstring label)
{
    memset(t, 0, sizeof *t);
    add(t, CKA_CLASS, &clsData, sizeof clsData);
    add(t, CKA_TOKEN, &yes, sizeof yes);
    addBool(t, CKA_PRIVATE, priv);
    addStr(env, t, CKA_LABEL, label);
}

/* an int data object holds the decimal digits of its value */
JNIEXPORT jlong JNICALL CLS(nativeCreateDataObject__JZLjava_lang_String_2II)(JNIEnv *env, jclass c, jlong s,
        jboolean priv, jstring label, jint labelLen, jint value)
{
    Tmpl t;
    char digits[16];
    int n = snprintf(digits, sizeof digits, "%d", (int) value);
    dataTmpl(env, &t, priv, label);
    add(&t, CKA_VALUE, digits, (CK_ULONG) n);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

JNIEXPORT jlong JNICALL CLS(nativeCreateDataObject__JZLjava_lang_String_2ILjava_lang_String_2ILjava_lang_String_2I)(
        JNIEnv *env, jclass c, jlong s, jboolean priv, jstring label, jint labelLen, jstring id, jint idLen,
        jstring value, jint valueLen)
{
    Tmpl t;
    char *v = utf(env, value);
    dataTmpl(env, &t, priv, label);
    addStr(env, &t, CKA_APPLICATION, id);
    addOwned(&t, CKA_VALUE, v ? v : strdup(""), v ? strlen(v) : 0);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

JNIEXPORT jlong JNICALL CLS(nativeCreateDataObject__JZLjava_lang_String_2ILjava_lang_String_2I_3BI)(
        JNIEnv *env, jclass c, jlong s, jboolean priv, jstring label, jint labelLen, jstring id, jint idLen,
        jbyteArray value, jint valueLen)
{
    Tmpl t;
    dataTmpl(env, &t, priv, label);
    addStr(env, &t, CKA_APPLICATION, id);
    addBytes(env, &t, CKA_VALUE, value);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

JNIEXPORT jlong JNICALL CLS(nativeCreateCertificateObject)(JNIEnv *env, jclass c, jlong s, jboolean onToken,
        jboolean priv, jstring label, jint labelLen, jbyteArray subject, jint subjectLen, jbyteArray id, jint idLen,
        jbyteArray issuer, jint issuerLen, jbyteArray serial, jint serialLen, jbyteArray value, jint valueLen)
{
    Tmpl t;
    memset(&t, 0, sizeof t);
    add(&t, CKA_CLASS, &clsCert, sizeof clsCert);
    add(&t, CKA_CERTIFICATE_TYPE, &x509, sizeof x509);
    addBool(&t, CKA_TOKEN, onToken);
    addBool(&t, CKA_PRIVATE, priv);
    addStr(env, &t, CKA_LABEL, label);
    addBytes(env, &t, CKA_SUBJECT, subject);
    addBytes(env, &t, CKA_ID, id);
    addBytes(env, &t, CKA_ISSUER, issuer);
    addBytes(env, &t, CKA_SERIAL_NUMBER, serial);
    addBytes(env, &t, CKA_VALUE, value);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

static void privTmpl(JNIEnv *env, Tmpl *t, CK_KEY_TYPE *kt, jstring label, jbyteArray id,
                     jboolean decrypt, jboolean sign)
{
    memset(t, 0, sizeof *t);
    add(t, CKA_CLASS, &clsPriv, sizeof clsPriv);
    add(t, CKA_KEY_TYPE, kt, sizeof *kt);
    add(t, CKA_TOKEN, &yes, sizeof yes);
    add(t, CKA_PRIVATE, &yes, sizeof yes);
    add(t, CKA_SENSITIVE, &yes, sizeof yes);
    addStr(env, t, CKA_LABEL, label);
    addBytes(env, t, CKA_ID, id);
    addBool(t, CKA_DECRYPT, decrypt);
    addBool(t, CKA_UNWRAP, decrypt);
    addBool(t, CKA_SIGN, sign);
}

JNIEXPORT jlong JNICALL CLS(nativeCreateRSAPrivateKeyObject)(JNIEnv *env, jclass c, jlong s, jstring label,
        jint labelLen, jbyteArray id, jint idLen, jboolean decrypt, jboolean sign, jbyteArray n, jint nLen,
        jbyteArray e, jint eLen, jbyteArray d, jint dLen, jbyteArray p, jint pLen, jbyteArray q, jint qLen,
        jbyteArray dp, jint dpLen, jbyteArray dq, jint dqLen, jbyteArray qinv, jint qinvLen)
{
    Tmpl t;
    privTmpl(env, &t, &ktRsa, label, id, decrypt, sign);
    addBytes(env, &t, CKA_MODULUS, n);
    addBytes(env, &t, CKA_PUBLIC_EXPONENT, e);
    addBytes(env, &t, CKA_PRIVATE_EXPONENT, d);
    addBytes(env, &t, CKA_PRIME_1, p);
    addBytes(env, &t, CKA_PRIME_2, q);
    addBytes(env, &t, CKA_EXPONENT_1, dp);
    addBytes(env, &t, CKA_EXPONENT_2, dq);
    addBytes(env, &t, CKA_COEFFICIENT, qinv);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

JNIEXPORT jlong JNICALL CLS(nativeCreateDSAPrivateKeyObject)(JNIEnv *env, jclass c, jlong s, jstring label,
        jint labelLen, jbyteArray id, jint idLen, jboolean decrypt, jboolean sign, jbyteArray p, jint pLen,
        jbyteArray q, jint qLen, jbyteArray g, jint gLen, jbyteArray x, jint xLen)
{
    Tmpl t;
    privTmpl(env, &t, &ktDsa, label, id, JNI_FALSE, sign);
    addBytes(env, &t, CKA_PRIME, p);
    addBytes(env, &t, CKA_SUBPRIME, q);
    addBytes(env, &t, CKA_BASE, g);
    addBytes(env, &t, CKA_VALUE, x);
    return create(env, (CK_SESSION_HANDLE) s, &t);
}

JNIEXPORT void JNICALL CLS(nativeDestroyObject)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    if (loaded(env))
        failed(env, "C_DestroyObject", p11->C_DestroyObject((CK_SESSION_HANDLE) s, (CK_OBJECT_HANDLE) o));
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetValueAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrBytes(env, s, o, CKA_VALUE);
}

JNIEXPORT jstring JNICALL CLS(nativeGetValueAttributeAsString)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrString(env, s, o, CKA_VALUE);
}

JNIEXPORT jstring JNICALL CLS(nativeGetLabelAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrString(env, s, o, CKA_LABEL);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetIdAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrBytes(env, s, o, CKA_ID);
}

JNIEXPORT jint JNICALL CLS(nativeGetKeyTypeAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    CK_ULONG len;
    CK_BYTE *v = getAttr(env, s, o, CKA_KEY_TYPE, &len);
    jint r = v ? (jint) *(CK_KEY_TYPE *) v : -1;
    free(v);
    return r;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetModulusAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrBytes(env, s, o, CKA_MODULUS);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetPublicExponentAttribute)(JNIEnv *env, jclass c, jlong s, jlong o)
{
    return attrBytes(env, s, o, CKA_PUBLIC_EXPONENT);
}

JNIEXPORT void JNICALL CLS(nativeSetLabelAttribute)(JNIEnv *env, jclass c, jlong s, jlong o, jstring label, jint len)
{
    Tmpl t;
    memset(&t, 0, sizeof t);
    addStr(env, &t, CKA_LABEL, label);
    setAttr(env, s, o, &t);
}

JNIEXPORT void JNICALL CLS(nativeSetIdAttribute)(JNIEnv *env, jclass c, jlong s, jlong o, jbyteArray id, jint len)
{
    Tmpl t;
    memset(&t, 0, sizeof t);
    addBytes(env, &t, CKA_ID, id);
    setAttr(env, s, o, &t);
}

JNIEXPORT jlongArray JNICALL CLS(nativeGetAllObjectHandles)(JNIEnv *env, jclass c, jlong s)
{
    Tmpl t;
    memset(&t, 0, sizeof t);
    return loaded(env) ? findAll(env, (CK_SESSION_HANDLE) s, &t) : NULL;
}

JNIEXPORT jlong JNICALL CLS(nativeGetDataObjectHandle)(JNIEnv *env, jclass c, jlong s, jboolean priv,
                                                       jstring label, jint len)
{
    Tmpl t;
    dataTmpl(env, &t, priv, label);
    return loaded(env) ? findOne(env, (CK_SESSION_HANDLE) s, &t) : 0;
}

JNIEXPORT jlongArray JNICALL CLS(nativeGetDataObjectHandles__JZLjava_lang_String_2I)(JNIEnv *env, jclass c,
        jlong s, jboolean priv, jstring label, jint len)
{
    Tmpl t;
    dataTmpl(env, &t, priv, label);
    return loaded(env) ? findAll(env, (CK_SESSION_HANDLE) s, &t) : NULL;
}

JNIEXPORT jlongArray JNICALL CLS(nativeGetDataObjectHandles__JLjava_lang_String_2I)(JNIEnv *env, jclass c,
        jlong s, jstring label, jint len)
{
    Tmpl t;
    memset(&t, 0, sizeof t);
    add(&t, CKA_CLASS, &clsData, sizeof clsData);
    addStr(env, &t, CKA_LABEL, label);
    return loaded(env) ? findAll(env, (CK_SESSION_HANDLE) s, &t) : NULL;
}

static void certTmpl(JNIEnv *env, Tmpl *t, jboolean priv, jstring label, jbyteArray id)
{
    memset(t, 0, sizeof *t);
    add(t, CKA_CLASS, &clsCert, sizeof clsCert);
    addBool(t, CKA_PRIVATE, priv);
    addStr(env, t, CKA_LABEL, label);
    addBytes(env, t, CKA_ID, id);
}

JNIEXPORT jlong JNICALL CLS(nativeGetCertificateObjectHandle)(JNIEnv *env, jclass c, jlong s, jboolean priv,
        jstring label, jint labelLen, jbyteArray id, jint idLen)
{
    Tmpl t;
    certTmpl(env, &t, priv, label, id);
    return loaded(env) ? findOne(env, (CK_SESSION_HANDLE) s, &t) : 0;
}

JNIEXPORT jlongArray JNICALL CLS(nativeGetCertificateObjectHandles)(JNIEnv *env, jclass c, jlong s,
        jboolean priv, jstring label, jlong labelLen)
{
    Tmpl t;
    certTmpl(env, &t, priv, label, NULL);
    return loaded(env) ? findAll(env, (CK_SESSION_HANDLE) s, &t) : NULL;
}

static void keyTmpl(JNIEnv *env, Tmpl *t, jstring label, jbyteArray id)
{
    memset(t, 0, sizeof *t);
    add(t, CKA_CLASS, &clsPriv, sizeof clsPriv);
    addStr(env, t, CKA_LABEL, label);
    addBytes(env, t, CKA_ID, id);
}

JNIEXPORT jlong JNICALL CLS(nativeGetPrivateKeyObjectHandle)(JNIEnv *env, jclass c, jlong s, jstring label,
        jint labelLen, jbyteArray id, jint idLen)
{
    Tmpl t;
    keyTmpl(env, &t, label, id);
    return loaded(env) ? findOne(env, (CK_SESSION_HANDLE) s, &t) : 0;
}

JNIEXPORT jlongArray JNICALL CLS(nativeGetPrivateKeyObjectHandles)(JNIEnv *env, jclass c, jlong s, jstring label,
        jlong labelLen)
{
    Tmpl t;
    keyTmpl(env, &t, label, NULL);
    return loaded(env) ? findAll(env, (CK_SESSION_HANDLE) s, &t) : NULL;
}

/* ---- cryptographic operations ---- */

typedef CK_RV (*Init)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);
typedef CK_RV (*Single)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*Final)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);

static void init(JNIEnv *env, const char *fn, Init f, jlong s, CK_MECHANISM *m, jlong key)
{
    failed(env, fn, f((CK_SESSION_HANDLE) s, m, (CK_OBJECT_HANDLE) key));
}

static void initPlain(JNIEnv *env, const char *fn, jlong s, jlong mech, jlong key, int which)
{
    CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, NULL, 0 };
    if (!loaded(env)) return;
    init(env, fn, which == 0 ? p11->C_EncryptInit : which == 1 ? p11->C_DecryptInit
                  : which == 2 ? p11->C_SignInit : p11->C_VerifyInit, s, &m, key);
}

/* runs a two-pass (size, then data) single-part or update call */
static jbyteArray twoPass(JNIEnv *env, const char *fn, Single f, jlong s, jbyteArray data)
{
    CK_ULONG inLen, outLen = 0;
    CK_BYTE *in, *out;
    jbyteArray r = NULL;
    CK_RV rv;
    if (!loaded(env)) return NULL;
    in = bytes(env, data, &inLen);
    rv = f((CK_SESSION_HANDLE) s, in, inLen, NULL, &outLen);
    if (!failed(env, fn, rv)) {
        out = malloc(outLen + 1);
        rv = f((CK_SESSION_HANDLE) s, in, inLen, out, &outLen);
        if (!failed(env, fn, rv)) r = jbytes(env, out, outLen);
        free(out);
    }
    free(in);
    return r;
}

static jbyteArray finalPass(JNIEnv *env, const char *fn, Final f, jlong s)
{
    CK_ULONG outLen = 0;
    CK_BYTE *out;
    jbyteArray r = NULL;
    if (!loaded(env) || failed(env, fn, f((CK_SESSION_HANDLE) s, NULL, &outLen))) return NULL;
    out = malloc(outLen + 1);
    if (!failed(env, fn, f((CK_SESSION_HANDLE) s, out, &outLen))) r = jbytes(env, out, outLen);
    free(out);
    return r;
}

JNIEXPORT void JNICALL CLS(nativeEncryptInit)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key)
{
    initPlain(env, "C_EncryptInit", s, mech, key, 0);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeEncrypt)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? twoPass(env, "C_Encrypt", p11->C_Encrypt, s, d) : NULL;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeEncryptUpdate)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? twoPass(env, "C_EncryptUpdate", p11->C_EncryptUpdate, s, d) : NULL;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeEncryptFinal)(JNIEnv *env, jclass c, jlong s)
{
    return loaded(env) ? finalPass(env, "C_EncryptFinal", p11->C_EncryptFinal, s) : NULL;
}

JNIEXPORT void JNICALL CLS(nativeDecryptInit)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key)
{
    initPlain(env, "C_DecryptInit", s, mech, key, 1);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeDecrypt)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? twoPass(env, "C_Decrypt", p11->C_Decrypt, s, d) : NULL;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeDecryptUpdate)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? twoPass(env, "C_DecryptUpdate", p11->C_DecryptUpdate, s, d) : NULL;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeDecryptFinal)(JNIEnv *env, jclass c, jlong s)
{
    return loaded(env) ? finalPass(env, "C_DecryptFinal", p11->C_DecryptFinal, s) : NULL;
}

JNIEXPORT void JNICALL CLS(nativeSignInit)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key)
{
    initPlain(env, "C_SignInit", s, mech, key, 2);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeSign)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? twoPass(env, "C_Sign", p11->C_Sign, s, d) : NULL;
}

JNIEXPORT void JNICALL CLS(nativeSignUpdate)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    CK_ULONG n;
    CK_BYTE *b;
    if (!loaded(env)) return;
    b = bytes(env, d, &n);
    failed(env, "C_SignUpdate", p11->C_SignUpdate((CK_SESSION_HANDLE) s, b, n));
    free(b);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeSignFinal)(JNIEnv *env, jclass c, jlong s)
{
    return loaded(env) ? finalPass(env, "C_SignFinal", p11->C_SignFinal, s) : NULL;
}

JNIEXPORT void JNICALL CLS(nativeVerifyInit)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key)
{
    initPlain(env, "C_VerifyInit", s, mech, key, 3);
}

static jboolean verified(JNIEnv *env, const char *fn, CK_RV rv)
{
    if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE) return JNI_FALSE;
    return failed(env, fn, rv) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLS(nativeVerify)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len,
                                             jbyteArray sig, jlong sigLen)
{
    CK_ULONG n, m;
    CK_BYTE *b, *g;
    jboolean r;
    if (!loaded(env)) return JNI_FALSE;
    b = bytes(env, d, &n);
    g = bytes(env, sig, &m);
    r = verified(env, "C_Verify", p11->C_Verify((CK_SESSION_HANDLE) s, b, n, g, m));
    free(b);
    free(g);
    return r;
}

JNIEXPORT void JNICALL CLS(nativeVerifyUpdate)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    CK_ULONG n;
    CK_BYTE *b;
    if (!loaded(env)) return;
    b = bytes(env, d, &n);
    failed(env, "C_VerifyUpdate", p11->C_VerifyUpdate((CK_SESSION_HANDLE) s, b, n));
    free(b);
}

JNIEXPORT jboolean JNICALL CLS(nativeVerifyFinal)(JNIEnv *env, jclass c, jlong s, jbyteArray sig, jlong len)
{
    CK_ULONG m;
    CK_BYTE *g;
    jboolean r;
    if (!loaded(env)) return JNI_FALSE;
    g = bytes(env, sig, &m);
    r = verified(env, "C_VerifyFinal", p11->C_VerifyFinal((CK_SESSION_HANDLE) s, g, m));
    free(g);
    return r;
}

static void initParam(JNIEnv *env, const char *fn, jlong s, jlong mech, jlong key, jbyteArray param, int enc)
{
    CK_ULONG len;
    CK_BYTE *b;
    CK_MECHANISM m;
    if (!loaded(env)) return;
    b = bytes(env, param, &len);
    m.mechanism = (CK_MECHANISM_TYPE) mech;
    m.pParameter = b;
    m.ulParameterLen = len;
    init(env, fn, enc ? p11->C_EncryptInit : p11->C_DecryptInit, s, &m, key);
    free(b);
}

JNIEXPORT void JNICALL CLS(nativeEncryptInitWithParameter)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key,
                                                           jbyteArray param)
{
    initParam(env, "C_EncryptInit", s, mech, key, param, 1);
}

JNIEXPORT void JNICALL CLS(nativeDecryptInitWithParameter)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key,
                                                           jbyteArray param)
{
    initParam(env, "C_DecryptInit", s, mech, key, param, 0);
}

/* the output length an update of the data would give, asked with no output buffer */
static jint updateLength(JNIEnv *env, const char *fn, Single f, jlong s, jbyteArray data)
{
    CK_ULONG inLen, outLen = 0;
    CK_BYTE *in = bytes(env, data, &inLen);
    CK_RV rv = f((CK_SESSION_HANDLE) s, in, inLen, NULL, &outLen);
    free(in);
    return failed(env, fn, rv) ? 0 : (jint) outLen;
}

JNIEXPORT jint JNICALL CLS(nativeGetEncryptUpdateLength)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? updateLength(env, "C_EncryptUpdate", p11->C_EncryptUpdate, s, d) : 0;
}

JNIEXPORT jint JNICALL CLS(nativeGetDecryptUpdateLength)(JNIEnv *env, jclass c, jlong s, jbyteArray d, jlong len)
{
    return loaded(env) ? updateLength(env, "C_DecryptUpdate", p11->C_DecryptUpdate, s, d) : 0;
}

JNIEXPORT void JNICALL CLS(nativeSignInitWithRSAPSSParameters)(JNIEnv *env, jclass c, jlong s, jlong mech, jlong key,
                                                              jlong hash, jlong mgf, jlong salt)
{
    CK_RSA_PKCS_PSS_PARAMS pss = { (CK_MECHANISM_TYPE) hash, (CK_RSA_PKCS_MGF_TYPE) mgf, (CK_ULONG) salt };
    CK_MECHANISM m = { (CK_MECHANISM_TYPE) mech, &pss, sizeof pss };
    if (loaded(env)) init(env, "C_SignInit", p11->C_SignInit, s, &m, key);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetAttributeValue)(JNIEnv *env, jclass c, jlong s, jlong o, jlong type)
{
    return attrBytes(env, s, o, (CK_ATTRIBUTE_TYPE) type);
}

JNIEXPORT jlong JNICALL CLS(nativeGetULongAttribute)(JNIEnv *env, jclass c, jlong s, jlong o, jlong type)
{
    CK_ULONG len, v = 0;
    CK_BYTE *b = getAttr(env, s, o, (CK_ATTRIBUTE_TYPE) type, &len);
    if (b && len == sizeof v) memcpy(&v, b, sizeof v);
    free(b);
    return (jlong) v;
}

/* ---- key generation, wrapping ---- */

static jlongArray genPair(JNIEnv *env, jlong s, CK_MECHANISM *m, Tmpl *pub, Tmpl *priv)
{
    CK_OBJECT_HANDLE h[2] = { 0, 0 };
    CK_RV rv = p11->C_GenerateKeyPair((CK_SESSION_HANDLE) s, m, pub->a, (CK_ULONG) pub->n,
                                      priv->a, (CK_ULONG) priv->n, &h[0], &h[1]);
    freeTmpl(pub);
    freeTmpl(priv);
    if (failed(env, "C_GenerateKeyPair", rv)) return NULL;
    return jlongs(env, h, 2);
}

static void pubTmpl(JNIEnv *env, Tmpl *t, jstring label, jboolean decrypt, jboolean sign)
{
    memset(t, 0, sizeof *t);
    add(t, CKA_TOKEN, &yes, sizeof yes);
    add(t, CKA_PRIVATE, &no, sizeof no);
    addStr(env, t, CKA_LABEL, label);
    addBool(t, CKA_ENCRYPT, decrypt);
    addBool(t, CKA_WRAP, decrypt);
    addBool(t, CKA_VERIFY, sign);
}

JNIEXPORT jlongArray JNICALL CLS(nativeGenerateRSAKeyPair)(JNIEnv *env, jclass c, jlong s, jstring label,
        jint labelLen, jboolean decrypt, jboolean sign, jbyteArray e, jint eLen, jint bits)
{
    CK_MECHANISM m = { CKM_RSA_PKCS_KEY_PAIR_GEN, NULL, 0 };
    CK_ULONG modBits = (CK_ULONG) bits;
    Tmpl pub, priv;
    if (!loaded(env)) return NULL;
    pubTmpl(env, &pub, label, decrypt, sign);
    add(&pub, CKA_MODULUS_BITS, &modBits, sizeof modBits);
    addBytes(env, &pub, CKA_PUBLIC_EXPONENT, e);
    privTmpl(env, &priv, &ktRsa, label, NULL, decrypt, sign);
    return genPair(env, s, &m, &pub, &priv);
}

JNIEXPORT jlongArray JNICALL CLS(nativeGenerateDSAKeyPair)(JNIEnv *env, jclass c, jlong s, jstring label,
        jint labelLen, jboolean decrypt, jboolean sign, jbyteArray p, jint pLen, jbyteArray q, jint qLen,
        jbyteArray g, jint gLen)
{
    CK_MECHANISM m = { CKM_DSA_KEY_PAIR_GEN, NULL, 0 };
    Tmpl pub, priv;
    if (!loaded(env)) return NULL;
    pubTmpl(env, &pub, label, JNI_FALSE, sign);
    addBytes(env, &pub, CKA_PRIME, p);
    addBytes(env, &pub, CKA_SUBPRIME, q);
    addBytes(env, &pub, CKA_BASE, g);
    privTmpl(env, &priv, &ktDsa, label, NULL, JNI_FALSE, sign);
    return genPair(env, s, &m, &pub, &priv);
}

/* a session DESede key that may leave the token wrapped, to carry private keys onto it */
JNIEXPORT jlong JNICALL CLS(nativeGenerate3DESKey)(JNIEnv *env, jclass c, jlong s, jboolean priv)
{
    CK_MECHANISM m = { CKM_DES3_KEY_GEN, NULL, 0 };
    CK_OBJECT_HANDLE h = 0;
    Tmpl t;
    if (!loaded(env)) return 0;
    memset(&t, 0, sizeof t);
    add(&t, CKA_CLASS, &clsSecret, sizeof clsSecret);
    add(&t, CKA_KEY_TYPE, &ktDes3, sizeof ktDes3);
    add(&t, CKA_TOKEN, &no, sizeof no);
    addBool(&t, CKA_PRIVATE, priv);
    add(&t, CKA_EXTRACTABLE, &yes, sizeof yes);
    add(&t, CKA_SENSITIVE, &no, sizeof no);
    add(&t, CKA_UNWRAP, &yes, sizeof yes);
    add(&t, CKA_ENCRYPT, &yes, sizeof yes);
    add(&t, CKA_DECRYPT, &yes, sizeof yes);
    failed(env, "C_GenerateKey", p11->C_GenerateKey((CK_SESSION_HANDLE) s, &m, t.a, (CK_ULONG) t.n, &h));
    return (jlong) h;
}

/* wraps key wrappingKeyId (the Java name) under a session RSA public key made of (n, e) */
JNIEXPORT jbyteArray JNICALL CLS(nativeRSAWrapKey)(JNIEnv *env, jclass c, jlong s, jlong keyId,
        jbyteArray n, jint nLen, jbyteArray e, jint eLen)
{
    CK_MECHANISM m = { CKM_RSA_PKCS, NULL, 0 };
    CK_OBJECT_HANDLE pub = 0;
    CK_ULONG outLen = 0;
    CK_BYTE *out;
    jbyteArray r = NULL;
    Tmpl t;
    if (!loaded(env)) return NULL;
    memset(&t, 0, sizeof t);
    add(&t, CKA_CLASS, &clsPub, sizeof clsPub);
    add(&t, CKA_KEY_TYPE, &ktRsa, sizeof ktRsa);
    add(&t, CKA_TOKEN, &no, sizeof no);
    add(&t, CKA_WRAP, &yes, sizeof yes);
    addBytes(env, &t, CKA_MODULUS, n);
    addBytes(env, &t, CKA_PUBLIC_EXPONENT, e);
    pub = (CK_OBJECT_HANDLE) create(env, (CK_SESSION_HANDLE) s, &t);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (!failed(env, "C_WrapKey", p11->C_WrapKey((CK_SESSION_HANDLE) s, &m, pub, (CK_OBJECT_HANDLE) keyId,
                                                 NULL, &outLen))) {
        out = malloc(outLen + 1);
        if (!failed(env, "C_WrapKey", p11->C_WrapKey((CK_SESSION_HANDLE) s, &m, pub, (CK_OBJECT_HANDLE) keyId,
                                                     out, &outLen)))
            r = jbytes(env, out, outLen);
        free(out);
    }
    p11->C_DestroyObject((CK_SESSION_HANDLE) s, pub);
    return r;
}

/* unwraps a PKCS#8 private key enciphered with DESede/CBC/PKCS5 under a zero IV */
JNIEXPORT jlong JNICALL CLS(native3DESUnwrapPrivateKey)(JNIEnv *env, jclass c, jlong s, jlong unwrapKey,
        jstring label, jint labelLen, jint keyType, jbyteArray id, jint idLen, jboolean decrypt, jboolean sign,
        jbyteArray wrapped, jint wrappedLen)
{
    CK_BYTE iv[8] = { 0 };
    CK_MECHANISM m = { CKM_DES3_CBC_PAD, iv, sizeof iv };
    CK_OBJECT_HANDLE h = 0;
    CK_ULONG wl;
    CK_BYTE *w;
    Tmpl t;
    if (!loaded(env)) return 0;
    privTmpl(env, &t, keyType == 1 ? &ktDsa : &ktRsa, label, id, keyType == 1 ? JNI_FALSE : decrypt, sign);
    w = bytes(env, wrapped, &wl);
    failed(env, "C_UnwrapKey", p11->C_UnwrapKey((CK_SESSION_HANDLE) s, &m, (CK_OBJECT_HANDLE) unwrapKey, w, wl,
                                                t.a, (CK_ULONG) t.n, &h));
    free(w);
    freeTmpl(&t);
    return (jlong) h;
}

/* ---- temporary sessions: the Java callers name them by slot ---- */

JNIEXPORT jlong JNICALL CLS(nativeGetTempSession)(JNIEnv *env, jclass c, jlong slot)
{
    CK_SESSION_HANDLE t = 0;
    int k;
    if (!loaded(env) || failed(env, "C_OpenSession", p11->C_OpenSession((CK_SLOT_ID) slot,
            CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &t))) return 0;
    for (k = 0; k < MAX_TEMP && tempSession[k]; k++)
        ;
    if (k < MAX_TEMP) { tempSlot[k] = (CK_SLOT_ID) slot; tempSession[k] = t; }
    return (jlong) t;
}

JNIEXPORT void JNICALL CLS(nativeReleaseTempSession)(JNIEnv *env, jclass c, jlong slot, jlong t)
{
    int k;
    for (k = 0; k < MAX_TEMP; k++)
        if (t && tempSession[k] == (CK_SESSION_HANDLE) t) tempSession[k] = 0;
    if (p11 && t) p11->C_CloseSession((CK_SESSION_HANDLE) t);
}

JNIEXPORT void JNICALL CLS(nativeCloseTempSessions)(JNIEnv *env, jclass c, jlong slot)
{
    int k;
    for (k = 0; k < MAX_TEMP; k++)
        if (tempSession[k] && tempSlot[k] == (CK_SLOT_ID) slot) {
            if (p11) p11->C_CloseSession(tempSession[k]);
            tempSession[k] = 0;
        }
}

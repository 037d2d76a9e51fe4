/*
 * Stand-in for the JNICAPI library (the natives of com.solrator.toolkit.capi.JniCapi), the bridge
 * to the Windows CryptoAPI, which is not part of the code base. It plays a small CryptoAPI with
 * the semantics the Java side expects (little-endian key blobs; signatures and RSA cipher texts
 * handed over in the reverse of CryptoAPI's little-endian order, as the callers read them: an RSA
 * value big-endian, a DSA signature s then r; the error codes the callers test) over files in <native.standin.dir>/capi (the Java system
 * property names the parent folder):
 *   containers/<name>/<key spec>.der   the key pair of a key container (PKCS#8)
 *   stores/<NAME>/<sha-1>.der          a certificate of a system store ("MY", "CA", "ROOT", ...)
 *   stores/<NAME>/<sha-1>.prop         its properties, one per line
 * Handles are slots of an in-memory table. OpenSSL does the cryptography.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/dsa.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define CLS(n) Java_com_solrator_toolkit_capi_JniCapi_##n

/* error codes */
#define ERROR_INVALID_PARAMETER 0x57
#define ERROR_NO_MORE_ITEMS 0x103
#define NTE_BAD_DATA 0x80090005
#define NTE_BAD_SIGNATURE 0x80090006
#define NTE_BAD_ALGID 0x80090008
#define NTE_BAD_TYPE 0x8000900A
#define NTE_BAD_KEY 0x80090003
#define NTE_NO_KEY 0x8009000D
#define NTE_EXISTS 0x8009000F
#define NTE_BAD_KEYSET 0x80090016
#define NTE_BAD_UID 0x80090001
#define CRYPT_E_NOT_FOUND 0x80092004

/* algorithm ids */
#define CALG_MD5 0x8003
#define CALG_SHA1 0x8004
#define CALG_SSL3_SHAMD5 0x8008
#define CALG_SHA_256 0x800c
#define CALG_SHA_384 0x800d
#define CALG_SHA_512 0x800e
#define CALG_RSA_SIGN 0x2400
#define CALG_RSA_KEYX 0xa400
#define CALG_DSS_SIGN 0x2200
#define CALG_3DES 0x6603
#define CALG_AES_128 0x660e
#define CALG_AES_192 0x660f
#define CALG_AES_256 0x6610

enum { H_FREE, H_PROV, H_KEY, H_HASH, H_STORE, H_CERT, H_CHAIN };

typedef struct {
    int type;
    /* provider */
    char container[256], provider[128];
    int provType, enumIndex, verify;
    /* key */
    long prov;
    int spec, algid, mode, padding, keyLen;
    EVP_PKEY *pkey;
    unsigned char sym[32], iv[16];
    /* hash */
    EVP_MD_CTX *md;
    unsigned char value[64];
    int valueLen, done;
    /* store, certificate */
    char store[128];
    unsigned char *der;
    int derLen;
    /* chain: certificate handles */
    long chain[16];
    int chainLen;
} Handle;

#define MAX_HANDLES 8192
static Handle *table[MAX_HANDLES];

static long alloc(int type)
{
    int i;
    for (i = 0; i < MAX_HANDLES; i++)
        if (!table[i]) {
            table[i] = calloc(1, sizeof(Handle));
            table[i]->type = type;
            return i + 1;
        }
    return 0;
}

static Handle *get(long h, int type)
{
    return h > 0 && h <= MAX_HANDLES && table[h - 1] && table[h - 1]->type == type ? table[h - 1] : NULL;
}

static void release(long h)
{
    Handle *x = h > 0 && h <= MAX_HANDLES ? table[h - 1] : NULL;
    if (!x) return;
    EVP_PKEY_free(x->pkey);
    EVP_MD_CTX_free(x->md);
    free(x->der);
    free(x);
    table[h - 1] = NULL;
}

/* ---- errors, folders, conversions ---- */

static void fail(JNIEnv *env, const char *what, unsigned int code)
{
    char text[64];
    jclass c = (*env)->FindClass(env, "com/solrator/toolkit/exceptions/CapiException");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;ILjava/lang/String;)V");
    jobject e;
    snprintf(text, sizeof text, "0x%08x", code);
    e = (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, what), (jint) code, (*env)->NewStringUTF(env, text));
    if (e) (*env)->Throw(env, (jthrowable) e);
}

static int folder(JNIEnv *env, char *out, size_t len, const char *sub, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, "native.standin.dir"));
    const char *c;
    char base[2048];
    if (v == NULL) { fail(env, "The CryptoAPI stand-in has no folder (native.standin.dir)", ERROR_INVALID_PARAMETER); return 0; }
    c = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(base, sizeof base, "%s/capi", c);
    (*env)->ReleaseStringUTFChars(env, v, c);
    mkdir(base, 0700);
    snprintf(out, len, "%s/%s", base, sub);
    mkdir(out, 0700);
    if (name) {
        size_t n = strlen(out);
        snprintf(out + n, len - n, "/%s", name);
    }
    return 1;
}

static void str(JNIEnv *env, jstring s, char *out, size_t len)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, len, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static unsigned char *bytes(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *r;
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    r = malloc(*len + 1);
    if (a) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) r);
    return r;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a && len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

static void putInt(unsigned char *b, unsigned int v)
{
    b[0] = (unsigned char) v; b[1] = (unsigned char) (v >> 8); b[2] = (unsigned char) (v >> 16); b[3] = (unsigned char) (v >> 24);
}

static unsigned int readInt(const unsigned char *b)
{
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned int) b[3] << 24);
}

static jbyteArray intBytes(JNIEnv *env, unsigned int v)
{
    unsigned char b[4];
    putInt(b, v);
    return jbytes(env, b, 4);
}

static void reverse(unsigned char *b, int len)
{
    int i;
    for (i = 0; i < len / 2; i++) { unsigned char t = b[i]; b[i] = b[len - 1 - i]; b[len - 1 - i] = t; }
}

static void hex(const unsigned char *b, int len, char *out)
{
    int i;
    for (i = 0; i < len; i++) sprintf(out + 2 * i, "%02x", b[i]);
    out[2 * len] = 0;
}

static unsigned char *readFile(const char *path, int *len)
{
    FILE *f = fopen(path, "rb");
    unsigned char *b;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = (int) ftell(f);
    rewind(f);
    b = malloc(*len + 1);
    if (fread(b, 1, *len, f) != (size_t) *len) { free(b); b = NULL; }
    fclose(f);
    return b;
}

static void writeFile(const char *path, const unsigned char *b, int len)
{
    FILE *f = fopen(path, "wb");
    if (f) { fwrite(b, 1, len, f); fclose(f); }
}

static void removeTree(const char *dir)
{
    char path[4200];
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d && (e = readdir(d)))
        if (e->d_name[0] != '.') { snprintf(path, sizeof path, "%s/%s", dir, e->d_name); remove(path); }
    if (d) closedir(d);
    rmdir(dir);
}

/* a little-endian integer of len bytes at p as a big number */
static BIGNUM *le(const unsigned char *p, int len)
{
    return BN_lebin2bn(p, len, NULL);
}

/* ---- providers ---- */

static const struct { const char *name; int type; } providers[] = {
    { "Microsoft Enhanced RSA and AES Cryptographic Provider", 24 },
    { "Microsoft Enhanced Cryptographic Provider v1.0", 1 },
    { "Microsoft Base DSS and Diffie-Hellman Cryptographic Provider", 13 },
};
#define NPROV 3

static const char *typeName(int type)
{
    return type == 24 ? "RSA Full and AES" : type == 13 ? "DSS Signature with Diffie-Hellman Key Exchange"
           : "RSA Full (Signature and Key Exchange)";
}

JNIEXPORT jstring JNICALL CLS(nativeCryptEnumProviders)(JNIEnv *env, jclass c, jint i, jintArray type)
{
    jint t;
    if (i < 0 || i >= NPROV) { fail(env, "CryptEnumProviders", ERROR_NO_MORE_ITEMS); return NULL; }
    t = providers[i].type;
    (*env)->SetIntArrayRegion(env, type, 0, 1, &t);
    return (*env)->NewStringUTF(env, providers[i].name);
}

JNIEXPORT jstring JNICALL CLS(nativeCryptEnumProviderTypes)(JNIEnv *env, jclass c, jint i, jintArray type)
{
    static const int types[] = { 1, 13, 24 };
    jint t;
    if (i < 0 || i >= 3) { fail(env, "CryptEnumProviderTypes", ERROR_NO_MORE_ITEMS); return NULL; }
    t = types[i];
    (*env)->SetIntArrayRegion(env, type, 0, 1, &t);
    return (*env)->NewStringUTF(env, typeName(t));
}

JNIEXPORT jstring JNICALL CLS(nativeCryptGetDefaultProvider)(JNIEnv *env, jclass c, jint type, jint flags)
{
    int i;
    for (i = 0; i < NPROV; i++)
        if (providers[i].type == type) return (*env)->NewStringUTF(env, providers[i].name);
    fail(env, "CryptGetDefaultProvider", NTE_BAD_TYPE);
    return NULL;
}

JNIEXPORT jlong JNICALL CLS(nativeCryptAcquireContext)(JNIEnv *env, jclass c, jstring container, jstring provider,
                                                       jint type, jint flags)
{
    char name[256], dir[2400];
    struct stat st;
    long h;
    Handle *p;
    int i;
    str(env, container, name, sizeof name);
    if (!name[0]) snprintf(name, sizeof name, "default");
    if (strchr(name, '/')) { fail(env, "CryptAcquireContext", NTE_BAD_KEYSET); return 0; }
    if (!folder(env, dir, sizeof dir, "containers", name)) return 0;
    if (flags & 0x10) {                               /* CRYPT_DELETEKEYSET */
        if (stat(dir, &st) != 0) { fail(env, "CryptAcquireContext", NTE_BAD_KEYSET); return 0; }
        removeTree(dir);
        return 0;
    }
    if (!(flags & 0xF0000000)) {                      /* not CRYPT_VERIFYCONTEXT */
        int exists = stat(dir, &st) == 0;
        if ((flags & 0x8) && exists) { fail(env, "CryptAcquireContext", NTE_EXISTS); return 0; }
        if (!(flags & 0x8) && !exists) { fail(env, "CryptAcquireContext", NTE_BAD_KEYSET); return 0; }
        if (flags & 0x8) mkdir(dir, 0700);
    }
    h = alloc(H_PROV);
    p = get(h, H_PROV);
    snprintf(p->container, sizeof p->container, "%s", name);
    p->verify = (flags & 0xF0000000) != 0;
    p->provType = type;
    str(env, provider, p->provider, sizeof p->provider);
    if (!p->provider[0])
        for (i = 0; i < NPROV; i++)
            if (providers[i].type == type) { snprintf(p->provider, sizeof p->provider, "%s", providers[i].name); break; }
    return h;
}

JNIEXPORT void JNICALL CLS(nativeCryptReleaseContext)(JNIEnv *env, jclass c, jlong h)
{
    release(h);
}

/* the integers of a PROV_ENUMALGS_EX entry go over big-endian, as the Java side reads them */
static void putIntBE(unsigned char *b, unsigned int v)
{
    b[0] = (unsigned char) (v >> 24); b[1] = (unsigned char) (v >> 16); b[2] = (unsigned char) (v >> 8); b[3] = (unsigned char) v;
}

/* fills one PROV_ENUMALGS_EX entry; returns 0 past the end */
static int enumAlg(int i, unsigned char *b)
{
    static const struct { int id, def, min, max; const char *name, *longName; } algs[] = {
        { CALG_SHA1, 160, 160, 160, "SHA-1", "Secure Hash Algorithm (SHA-1)" },
        { CALG_SHA_256, 256, 256, 256, "SHA-256", "Secure Hash Algorithm (SHA-256)" },
        { CALG_SHA_384, 384, 384, 384, "SHA-384", "Secure Hash Algorithm (SHA-384)" },
        { CALG_SHA_512, 512, 512, 512, "SHA-512", "Secure Hash Algorithm (SHA-512)" },
        { CALG_MD5, 128, 128, 128, "MD5", "Message Digest 5 (MD5)" },
        { CALG_SSL3_SHAMD5, 288, 288, 288, "SSL3 SHAMD5", "SSL3 SHAMD5" },
        { CALG_3DES, 192, 192, 192, "3DES", "Triple DES" },
        { CALG_AES_128, 128, 128, 128, "AES 128", "Advanced Encryption Standard (AES) 128 bit" },
        { CALG_AES_192, 192, 192, 192, "AES 192", "Advanced Encryption Standard (AES) 192 bit" },
        { CALG_AES_256, 256, 256, 256, "AES 256", "Advanced Encryption Standard (AES) 256 bit" },
        { CALG_RSA_SIGN, 2048, 512, 16384, "RSA_SIGN", "RSA Signature" },
        { CALG_RSA_KEYX, 2048, 512, 16384, "RSA_KEYX", "RSA Key Exchange" },
    };
    if (i < 0 || i >= (int) (sizeof algs / sizeof algs[0])) return 0;
    memset(b, 0, 88);
    putIntBE(b, algs[i].id);
    putIntBE(b + 4, algs[i].def);
    putIntBE(b + 8, algs[i].min);
    putIntBE(b + 12, algs[i].max);
    putIntBE(b + 20, (unsigned int) strlen(algs[i].name) + 1);
    memcpy(b + 24, algs[i].name, strlen(algs[i].name));
    putIntBE(b + 44, (unsigned int) strlen(algs[i].longName) + 1);
    memcpy(b + 48, algs[i].longName, strlen(algs[i].longName));
    return 88;
}

/* the i-th container name; 0 past the end */
static int enumContainer(JNIEnv *env, int i, char *out, size_t len)
{
    char dir[2400];
    DIR *d;
    struct dirent *e;
    int n = 0, found = 0;
    if (!folder(env, dir, sizeof dir, "containers", NULL)) return 0;
    d = opendir(dir);
    while (d && (e = readdir(d)))
        if (e->d_name[0] != '.' && n++ == i) { snprintf(out, len, "%s", e->d_name); found = 1; break; }
    if (d) closedir(d);
    return found;
}

/* a provider parameter into b; returns its length, -1 (with an exception) on failure */
static int provParam(JNIEnv *env, long h, int param, int flags, unsigned char *b, int cap)
{
    Handle *p = get(h, H_PROV);
    char name[256];
    int n;
    if (!p) { fail(env, "CryptGetProvParam", NTE_BAD_UID); return -1; }
    switch (param) {
    case 4:  /* PP_NAME */
        n = (int) strlen(p->provider) + 1;
        memcpy(b, p->provider, n);
        return n;
    case 6: case 36:  /* PP_CONTAINER, PP_UNIQUE_CONTAINER */
        n = (int) strlen(p->container) + 1;
        memcpy(b, p->container, n);
        return n;
    case 3:  /* PP_IMPTYPE: software */
        putInt(b, 2);
        return 4;
    case 16:  /* PP_PROVTYPE */
        putInt(b, p->provType);
        return 4;
    case 39:  /* PP_KEYSPEC */
        putInt(b, 3);
        return 4;
    case 22:  /* PP_ENUMALGS_EX */
        if (flags & 1) p->enumIndex = 0;
        if (!(n = enumAlg(p->enumIndex++, b))) { fail(env, "CryptGetProvParam", ERROR_NO_MORE_ITEMS); return -1; }
        return n;
    case 2:  /* PP_ENUMCONTAINERS */
        if (flags & 1) p->enumIndex = 0;
        if (!enumContainer(env, p->enumIndex++, name, sizeof name)) {
            if (!(*env)->ExceptionCheck(env)) fail(env, "CryptGetProvParam", ERROR_NO_MORE_ITEMS);
            return -1;
        }
        n = (int) strlen(name) + 1;
        if (n > cap) n = cap;
        memcpy(b, name, n);
        return n;
    default:
        fail(env, "CryptGetProvParam", NTE_BAD_TYPE);
        return -1;
    }
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptGetProvParam__JII)(JNIEnv *env, jclass c, jlong h, jint param, jint flags)
{
    unsigned char b[512];
    int n = provParam(env, h, param, flags, b, sizeof b);
    return n < 0 ? NULL : jbytes(env, b, n);
}

JNIEXPORT jint JNICALL CLS(nativeCryptGetProvParam__JI_3BI)(JNIEnv *env, jclass c, jlong h, jint param, jbyteArray buf,
                                                           jint flags)
{
    unsigned char b[512];
    int cap = buf ? (*env)->GetArrayLength(env, buf) : 0;
    int n = provParam(env, h, param, flags, b, cap < (int) sizeof b ? cap : (int) sizeof b);
    if (n < 0) return 0;
    if (param == 2 && n > 0) n--;  /* a container name is handed back without its terminator */
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *) b);
    return n;
}

JNIEXPORT jint JNICALL CLS(nativeCryptGetProvParamSize)(JNIEnv *env, jclass c, jlong h, jint param, jint flags)
{
    char name[256];
    int i, max = 0;
    if (param == 2) {
        for (i = 0; enumContainer(env, i, name, sizeof name); i++)
            if ((int) strlen(name) + 1 > max) max = (int) strlen(name) + 1;
        if (!max && !(*env)->ExceptionCheck(env)) fail(env, "CryptGetProvParam", ERROR_NO_MORE_ITEMS);
        return max;
    }
    return param == 22 ? 88 : 512;
}

JNIEXPORT void JNICALL CLS(nativeCryptSetProvParam)(JNIEnv *env, jclass c, jlong h, jint param, jbyteArray data,
                                                    jint flags)
{
    if (!get(h, H_PROV)) fail(env, "CryptSetProvParam", NTE_BAD_UID);
}

JNIEXPORT void JNICALL CLS(nativeCryptGenRandom)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint off, jint len)
{
    unsigned char *b = malloc(len > 0 ? len : 1);
    RAND_bytes(b, len);
    (*env)->SetByteArrayRegion(env, buf, off, len, (const jbyte *) b);
    free(b);
}

/* ---- keys ---- */

static int specOf(int algid)
{
    return algid == 1 || algid == CALG_RSA_KEYX ? 1 : 2;
}

static void keyPath(JNIEnv *env, Handle *p, int spec, char *out, size_t len)
{
    char name[300];
    snprintf(name, sizeof name, "%s/%d.der", p->container, spec);
    folder(env, out, len, "containers", name);
}

static void saveKey(JNIEnv *env, Handle *p, int spec, EVP_PKEY *k)
{
    char path[2600];
    unsigned char *der = NULL;
    PKCS8_PRIV_KEY_INFO *p8;
    int len;
    if (p->verify) return;   /* a verify context keeps its keys in memory only */
    p8 = EVP_PKEY2PKCS8(k);
    len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
    keyPath(env, p, spec, path, sizeof path);
    if (len > 0) writeFile(path, der, len);
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(p8);
}

static long newKey(long prov, int spec, int algid, EVP_PKEY *k)
{
    long h = alloc(H_KEY);
    Handle *x = get(h, H_KEY);
    x->prov = prov;
    x->spec = spec;
    x->algid = algid;
    x->pkey = k;
    x->mode = 1;      /* CRYPT_MODE_CBC */
    x->padding = 1;   /* PKCS5_PADDING */
    return h;
}

static int symLen(int algid)
{
    return algid == CALG_3DES ? 24 : algid == CALG_AES_128 ? 16 : algid == CALG_AES_192 ? 24 : algid == CALG_AES_256 ? 32 : 0;
}

JNIEXPORT jlong JNICALL CLS(nativeCryptGenKey)(JNIEnv *env, jclass c, jlong prov, jint algid, jint flags)
{
    Handle *p = get(prov, H_PROV);
    int bits = ((unsigned int) flags) >> 16, spec;
    EVP_PKEY *k = NULL;
    long h;
    if (!p) { fail(env, "CryptGenKey", NTE_BAD_UID); return 0; }
    if (symLen(algid)) {
        h = newKey(prov, 0, algid, NULL);
        get(h, H_KEY)->keyLen = symLen(algid);
        RAND_bytes(get(h, H_KEY)->sym, symLen(algid));
        return h;
    }
    spec = specOf(algid);
    if (algid == CALG_DSS_SIGN) {
        EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new_from_name(NULL, "DSA", NULL);
        EVP_PKEY *params = NULL;
        EVP_PKEY_paramgen_init(pc);
        EVP_PKEY_CTX_set_dsa_paramgen_bits(pc, bits ? bits : 1024);
        EVP_PKEY_CTX_set_dsa_paramgen_q_bits(pc, 160);
        EVP_PKEY_paramgen(pc, &params);
        EVP_PKEY_CTX_free(pc);
        pc = EVP_PKEY_CTX_new(params, NULL);
        EVP_PKEY_keygen_init(pc);
        EVP_PKEY_keygen(pc, &k);
        EVP_PKEY_CTX_free(pc);
        EVP_PKEY_free(params);
    } else if (algid == 1 || algid == 2 || algid == CALG_RSA_KEYX || algid == CALG_RSA_SIGN) {
        k = EVP_RSA_gen(bits ? bits : 2048);
    } else {
        fail(env, "CryptGenKey", NTE_BAD_ALGID);
        return 0;
    }
    if (!k) { fail(env, "CryptGenKey", NTE_BAD_KEY); return 0; }
    saveKey(env, p, spec, k);
    return newKey(prov, spec, spec == 1 ? CALG_RSA_KEYX : algid == CALG_DSS_SIGN ? CALG_DSS_SIGN : CALG_RSA_SIGN, k);
}

JNIEXPORT jlong JNICALL CLS(nativeCryptGetUserKey)(JNIEnv *env, jclass c, jlong prov, jint spec)
{
    Handle *p = get(prov, H_PROV);
    char path[2600];
    unsigned char *b;
    const unsigned char *q;
    int len;
    EVP_PKEY *k;
    if (!p) { fail(env, "CryptGetUserKey", NTE_BAD_UID); return 0; }
    keyPath(env, p, spec, path, sizeof path);
    if (!(b = readFile(path, &len))) { fail(env, "CryptGetUserKey", NTE_NO_KEY); return 0; }
    q = b;
    k = d2i_AutoPrivateKey(NULL, &q, len);
    free(b);
    if (!k) { fail(env, "CryptGetUserKey", NTE_BAD_KEY); return 0; }
    return newKey(prov, spec, EVP_PKEY_get_base_id(k) == EVP_PKEY_DSA ? CALG_DSS_SIGN : spec == 1 ? CALG_RSA_KEYX : CALG_RSA_SIGN, k);
}

JNIEXPORT void JNICALL CLS(nativeCryptDestroyKey)(JNIEnv *env, jclass c, jlong h)
{
    if (!get(h, H_KEY)) { fail(env, "CryptDestroyKey", NTE_BAD_KEY); return; }
    release(h);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptGetKeyParam)(JNIEnv *env, jclass c, jlong h, jint param)
{
    Handle *k = get(h, H_KEY);
    if (!k) { fail(env, "CryptGetKeyParam", NTE_BAD_KEY); return NULL; }
    switch (param) {
    case 7: return intBytes(env, k->algid);                                             /* KP_ALGID */
    case 9: return intBytes(env, k->pkey ? EVP_PKEY_get_bits(k->pkey) : k->keyLen * 8);  /* KP_KEYLEN */
    case 8: return intBytes(env, k->pkey ? EVP_PKEY_get_bits(k->pkey) : k->algid == CALG_3DES ? 64 : 128);
    case 4: return intBytes(env, k->mode);
    case 3: return intBytes(env, k->padding);
    case 1: return jbytes(env, k->iv, k->algid == CALG_3DES ? 8 : 16);
    case 6: return intBytes(env, 0xffffffff);                                           /* KP_PERMISSIONS */
    default: fail(env, "CryptGetKeyParam", NTE_BAD_TYPE); return NULL;
    }
}

JNIEXPORT void JNICALL CLS(nativeCryptSetKeyParam)(JNIEnv *env, jclass c, jlong h, jint param, jbyteArray data,
                                                   jint flags)
{
    Handle *k = get(h, H_KEY);
    unsigned char *b;
    int len;
    if (!k) { fail(env, "CryptSetKeyParam", NTE_BAD_KEY); return; }
    b = bytes(env, data, &len);
    if (param == 1) memcpy(k->iv, b, len > 16 ? 16 : len);
    else if (param == 4 && len >= 4) k->mode = (int) readInt(b);
    else if (param == 3 && len >= 4) k->padding = (int) readInt(b);
    free(b);
}

static const EVP_CIPHER *cipherOf(Handle *k)
{
    int ecb = k->mode == 2;
    switch (k->algid) {
    case CALG_3DES: return ecb ? EVP_des_ede3_ecb() : EVP_des_ede3_cbc();
    case CALG_AES_128: return ecb ? EVP_aes_128_ecb() : EVP_aes_128_cbc();
    case CALG_AES_192: return ecb ? EVP_aes_192_ecb() : EVP_aes_192_cbc();
    case CALG_AES_256: return ecb ? EVP_aes_256_ecb() : EVP_aes_256_cbc();
    default: return NULL;
    }
}

/* symmetric encryption (enc 1) or decryption of in; returns the output length or -1 */
static int symmetric(Handle *k, int enc, const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, m = 0, ok;
    ok = EVP_CipherInit_ex(ctx, cipherOf(k), NULL, k->sym, k->iv, enc) > 0
         && EVP_CIPHER_CTX_set_padding(ctx, k->padding == 1) > 0
         && EVP_CipherUpdate(ctx, out, &n, in, len) > 0 && EVP_CipherFinal_ex(ctx, out + n, &m) > 0;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + m : -1;
}

/* RSA with PKCS#1 v1.5 padding: op 0 encrypt, 1 decrypt, 2 sign */
static int rsa(EVP_PKEY *k, int op, const unsigned char *in, int len, unsigned char *out, size_t *outLen)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(k, NULL);
    int ok = (op == 0 ? EVP_PKEY_encrypt_init(ctx) : op == 1 ? EVP_PKEY_decrypt_init(ctx) : EVP_PKEY_sign_init(ctx)) > 0
             && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
             && (op == 0 ? EVP_PKEY_encrypt(ctx, out, outLen, in, len) : op == 1
                 ? EVP_PKEY_decrypt(ctx, out, outLen, in, len) : EVP_PKEY_sign(ctx, out, outLen, in, len)) > 0;
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

static EVP_PKEY *rsaKey(BIGNUM *n, BIGNUM *e, BIGNUM *d, BIGNUM *p, BIGNUM *q, BIGNUM *dp, BIGNUM *dq, BIGNUM *qi)
{
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    EVP_PKEY *k = NULL;
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_N, n);
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_E, e);
    if (d) {
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_D, d);
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_FACTOR1, p);
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_FACTOR2, q);
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_EXPONENT1, dp);
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_EXPONENT2, dq);
        OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_RSA_COEFFICIENT1, qi);
    }
    params = OSSL_PARAM_BLD_to_param(bld);
    EVP_PKEY_fromdata_init(ctx);
    EVP_PKEY_fromdata(ctx, &k, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    EVP_PKEY_CTX_free(ctx);
    BN_free(n); BN_free(e); BN_free(d); BN_free(p); BN_free(q); BN_free(dp); BN_free(dq); BN_free(qi);
    return k;
}

static EVP_PKEY *dsaKey(BIGNUM *p, BIGNUM *q, BIGNUM *g, BIGNUM *x, BIGNUM *y)
{
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "DSA", NULL);
    EVP_PKEY *k = NULL;
    BN_CTX *bc = BN_CTX_new();
    if (!y) { y = BN_new(); BN_mod_exp(y, g, x, p, bc); }
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_P, p);
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_Q, q);
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_FFC_G, g);
    OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PUB_KEY, y);
    if (x) OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, x);
    params = OSSL_PARAM_BLD_to_param(bld);
    EVP_PKEY_fromdata_init(ctx);
    EVP_PKEY_fromdata(ctx, &k, x ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    EVP_PKEY_CTX_free(ctx);
    BN_CTX_free(bc);
    BN_free(p); BN_free(q); BN_free(g); BN_free(x); BN_free(y);
    return k;
}

/* parses a PRIVATEKEYBLOB or PUBLICKEYBLOB body (after the 8-byte header) */
static EVP_PKEY *parseBlob(int type, const unsigned char *b, int len)
{
    unsigned int magic, bits, w, h;
    const unsigned char *p;
    if (len < 12) return NULL;
    magic = readInt(b);
    bits = readInt(b + 4);
    w = bits / 8;
    h = bits / 16;
    if (magic == 0x32415352 || magic == 0x31415352) {   /* RSA2, RSA1 */
        BIGNUM *e = BN_new();
        BN_set_word(e, readInt(b + 8));
        p = b + 12;
        if (magic == 0x31415352) {
            if (len < (int) (12 + w)) { BN_free(e); return NULL; }
            return rsaKey(le(p, w), e, NULL, NULL, NULL, NULL, NULL, NULL);
        }
        if (len < (int) (12 + 2 * w + 5 * h)) { BN_free(e); return NULL; }
        return rsaKey(le(p, w), e, le(p + w + 5 * h, w), le(p + w, h), le(p + w + h, h), le(p + w + 2 * h, h),
                      le(p + w + 3 * h, h), le(p + w + 4 * h, h));
    }
    if (magic == 0x32535344 || magic == 0x31535344) {   /* DSS2, DSS1 */
        p = b + 8;
        if (len < (int) (8 + 2 * w + 40)) return NULL;
        return dsaKey(le(p, w), le(p + w, 20), le(p + w + 20, w),
                      magic == 0x32535344 ? le(p + 2 * w + 20, 20) : NULL,
                      magic == 0x31535344 ? le(p + 2 * w + 20, w) : NULL);
    }
    return NULL;
}

JNIEXPORT jlong JNICALL CLS(nativeCryptImportKey)(JNIEnv *env, jclass c, jlong prov, jbyteArray data, jlong pubKey,
                                                  jint flags)
{
    Handle *p = get(prov, H_PROV), *wrap = pubKey ? get(pubKey, H_KEY) : NULL;
    int len, algid, n, spec;
    unsigned char *b = bytes(env, data, &len), *body;
    EVP_PKEY *k;
    long h = 0;
    if (!p || len < 8 || (pubKey && !wrap)) { free(b); fail(env, "CryptImportKey", !p ? NTE_BAD_UID : NTE_BAD_DATA); return 0; }
    algid = (int) readInt(b + 4);
    if (b[0] == 1) {                                     /* SIMPLEBLOB: a session key under an RSA key */
        unsigned char key[512];
        size_t kl = sizeof key;
        if (!wrap || !wrap->pkey || len < 12) { free(b); fail(env, "CryptImportKey", NTE_BAD_KEY); return 0; }
        reverse(b + 12, len - 12);
        if (!rsa(wrap->pkey, 1, b + 12, len - 12, key, &kl) || (int) kl != symLen(algid)) {
            free(b);
            fail(env, "CryptImportKey", NTE_BAD_DATA);
            return 0;
        }
        h = newKey(prov, 0, algid, NULL);
        if (get(h, H_KEY)) { memcpy(get(h, H_KEY)->sym, key, kl); get(h, H_KEY)->keyLen = (int) kl; }
        free(b);
        return h;
    }
    if (b[0] == 8) {                                     /* PLAINTEXTKEYBLOB */
        n = len >= 12 ? (int) readInt(b + 8) : 0;
        if (!symLen(algid) || n != symLen(algid) || len < 12 + n) { free(b); fail(env, "CryptImportKey", NTE_BAD_DATA); return 0; }
        h = newKey(prov, 0, algid, NULL);
        if (get(h, H_KEY)) { memcpy(get(h, H_KEY)->sym, b + 12, n); get(h, H_KEY)->keyLen = n; }
        free(b);
        return h;
    }
    if (b[0] != 7 && b[0] != 6) { free(b); fail(env, "CryptImportKey", NTE_BAD_TYPE); return 0; }
    body = b + 8;
    n = len - 8;
    if (wrap) {                                          /* the body is enciphered under a session key */
        unsigned char *plain = malloc(n + 32);
        n = symmetric(wrap, 0, body, n, plain);
        if (n < 0) { free(plain); free(b); fail(env, "CryptImportKey", NTE_BAD_DATA); return 0; }
        memcpy(body, plain, n);
        free(plain);
    }
    k = parseBlob(b[0], body, n);
    if (!k) { free(b); fail(env, "CryptImportKey", NTE_BAD_DATA); return 0; }
    spec = algid == CALG_RSA_KEYX ? 1 : 2;
    if (b[0] == 7) saveKey(env, p, spec, k);
    free(b);
    return newKey(prov, spec, algid, k);
}

/* a PUBLICKEYBLOB (6) or PRIVATEKEYBLOB (7) of an asymmetric key */
static int writeBlob(Handle *k, int type, unsigned char *out)
{
    BIGNUM *n = NULL, *e = NULL, *d = NULL, *p = NULL, *q = NULL, *dp = NULL, *dq = NULL, *qi = NULL, *g = NULL, *x = NULL, *y = NULL;
    int bits = EVP_PKEY_get_bits(k->pkey), w = bits / 8, h = bits / 16, len;
    out[0] = (unsigned char) type; out[1] = 2; out[2] = out[3] = 0;
    putInt(out + 4, k->algid);
    if (EVP_PKEY_get_base_id(k->pkey) == EVP_PKEY_RSA) {
        EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_N, &n);
        EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_E, &e);
        putInt(out + 8, type == 7 ? 0x32415352 : 0x31415352);
        putInt(out + 12, bits);
        putInt(out + 16, (unsigned int) BN_get_word(e));
        BN_bn2lebinpad(n, out + 20, w);
        len = 20 + w;
        if (type == 7) {
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_D, &d);
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_FACTOR1, &p);
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_FACTOR2, &q);
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_EXPONENT1, &dp);
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_EXPONENT2, &dq);
            EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_RSA_COEFFICIENT1, &qi);
            BN_bn2lebinpad(p, out + len, h); len += h;
            BN_bn2lebinpad(q, out + len, h); len += h;
            BN_bn2lebinpad(dp, out + len, h); len += h;
            BN_bn2lebinpad(dq, out + len, h); len += h;
            BN_bn2lebinpad(qi, out + len, h); len += h;
            BN_bn2lebinpad(d, out + len, w); len += w;
        }
    } else {
        EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_FFC_P, &p);
        EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_FFC_Q, &q);
        EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_FFC_G, &g);
        putInt(out + 8, type == 7 ? 0x32535344 : 0x31535344);
        putInt(out + 12, bits);
        BN_bn2lebinpad(p, out + 16, w);
        BN_bn2lebinpad(q, out + 16 + w, 20);
        BN_bn2lebinpad(g, out + 36 + w, w);
        len = 36 + 2 * w;
        if (type == 7) EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_PRIV_KEY, &x), BN_bn2lebinpad(x, out + len, 20), len += 20;
        else EVP_PKEY_get_bn_param(k->pkey, OSSL_PKEY_PARAM_PUB_KEY, &y), BN_bn2lebinpad(y, out + len, w), len += w;
        putInt(out + len, 0xffffffff);                  /* DSSSEED: no seed */
        memset(out + len + 4, 0, 20);
        len += 24;
    }
    BN_free(n); BN_free(e); BN_free(d); BN_free(p); BN_free(q); BN_free(dp); BN_free(dq); BN_free(qi);
    BN_free(g); BN_free(x); BN_free(y);
    return len;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptExportKey)(JNIEnv *env, jclass c, jlong h, jlong exp, jint type, jint flags)
{
    Handle *k = get(h, H_KEY);
    unsigned char out[8192];
    if (!k || !k->pkey) { fail(env, "CryptExportKey", NTE_BAD_KEY); return NULL; }
    if (type != 6 && type != 7) { fail(env, "CryptExportKey", NTE_BAD_TYPE); return NULL; }
    return jbytes(env, out, writeBlob(k, type, out));
}

/* CryptEncrypt (enc 1) / CryptDecrypt: RSA (values big-endian at this boundary), or a session key */
static jbyteArray cryptOp(JNIEnv *env, jlong h, int enc, jbyteArray data, jint off, jint len)
{
    Handle *k = get(h, H_KEY);
    int n;
    unsigned char *in = malloc(len + 1), *out = malloc(len + 1024);
    size_t outLen = len + 1024;
    jbyteArray r = NULL;
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) in);
    if (!k) fail(env, enc ? "CryptEncrypt" : "CryptDecrypt", NTE_BAD_KEY);
    else if (k->pkey) {
        if (rsa(k->pkey, enc ? 0 : 1, in, len, out, &outLen)) {
            r = jbytes(env, out, (int) outLen);
        } else fail(env, enc ? "CryptEncrypt" : "CryptDecrypt", NTE_BAD_DATA);
    } else if ((n = symmetric(k, enc, in, len, out)) >= 0) r = jbytes(env, out, n);
    else fail(env, enc ? "CryptEncrypt" : "CryptDecrypt", NTE_BAD_DATA);
    free(in);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptEncrypt)(JNIEnv *env, jclass c, jlong h, jlong hash, jboolean final,
                                                    jint flags, jbyteArray data, jint off, jint len)
{
    return cryptOp(env, h, 1, data, off, len);
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptDecrypt)(JNIEnv *env, jclass c, jlong h, jlong hash, jboolean final,
                                                    jint flags, jbyteArray data, jint off, jint len)
{
    return cryptOp(env, h, 0, data, off, len);
}

/* ---- hashes ---- */

static const EVP_MD *mdOf(int algid)
{
    switch (algid) {
    case CALG_MD5: return EVP_md5();
    case CALG_SHA1: return EVP_sha1();
    case CALG_SHA_256: return EVP_sha256();
    case CALG_SHA_384: return EVP_sha384();
    case CALG_SHA_512: return EVP_sha512();
    case CALG_SSL3_SHAMD5: return EVP_md5_sha1();
    default: return NULL;
    }
}

JNIEXPORT jlong JNICALL CLS(nativeCryptCreateHash)(JNIEnv *env, jclass c, jlong prov, jint algid, jlong key)
{
    long h;
    Handle *x;
    if (!get(prov, H_PROV)) { fail(env, "CryptCreateHash", NTE_BAD_UID); return 0; }
    if (!mdOf(algid)) { fail(env, "CryptCreateHash", NTE_BAD_ALGID); return 0; }
    h = alloc(H_HASH);
    x = get(h, H_HASH);
    x->prov = prov;
    x->algid = algid;
    x->md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(x->md, mdOf(algid), NULL);
    return h;
}

JNIEXPORT void JNICALL CLS(nativeCryptDestroyHash)(JNIEnv *env, jclass c, jlong h)
{
    release(h);
}

JNIEXPORT void JNICALL CLS(nativeCryptHashData)(JNIEnv *env, jclass c, jlong h, jbyteArray data, jint off, jint len,
                                                jint flags)
{
    Handle *x = get(h, H_HASH);
    unsigned char *b = malloc(len + 1);
    if (!x || x->done) { free(b); fail(env, "CryptHashData", NTE_BAD_DATA); return; }
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) b);
    EVP_DigestUpdate(x->md, b, len);
    free(b);
}

static void finish(Handle *x)
{
    unsigned int n;
    if (x->done) return;
    EVP_DigestFinal_ex(x->md, x->value, &n);
    x->valueLen = (int) n;
    x->done = 1;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeCryptGetHashParam)(JNIEnv *env, jclass c, jlong h, jint param, jint flags)
{
    Handle *x = get(h, H_HASH);
    if (!x) { fail(env, "CryptGetHashParam", NTE_BAD_DATA); return NULL; }
    switch (param) {
    case 1: return intBytes(env, x->algid);                          /* HP_ALGID */
    case 4: return intBytes(env, EVP_MD_get_size(mdOf(x->algid)));   /* HP_HASHSIZE */
    case 2: finish(x); return jbytes(env, x->value, x->valueLen);    /* HP_HASHVAL */
    default: fail(env, "CryptGetHashParam", NTE_BAD_TYPE); return NULL;
    }
}

JNIEXPORT void JNICALL CLS(nativeCryptSetHashParam)(JNIEnv *env, jclass c, jlong h, jint param, jbyteArray data)
{
    Handle *x = get(h, H_HASH);
    int len;
    unsigned char *b;
    if (!x || param != 2) { fail(env, "CryptSetHashParam", x ? NTE_BAD_TYPE : NTE_BAD_DATA); return; }
    b = bytes(env, data, &len);
    if (len != EVP_MD_get_size(mdOf(x->algid))) fail(env, "CryptSetHashParam", NTE_BAD_DATA);
    else { memcpy(x->value, b, len); x->valueLen = len; x->done = 1; }
    free(b);
}

/* signs the hash value with the container's key of the spec: PKCS#1 v1.5 (RSA) or r|s (DSA),
   little-endian */
JNIEXPORT jbyteArray JNICALL CLS(nativeCryptSignHash)(JNIEnv *env, jclass c, jlong h, jint spec, jint flags)
{
    Handle *x = get(h, H_HASH);
    long kh;
    Handle *k;
    unsigned char in[128], out[2048];
    size_t outLen = sizeof out;
    int inLen = 0, ok = 0;
    jbyteArray r = NULL;
    if (!x) { fail(env, "CryptSignHash", NTE_BAD_DATA); return NULL; }
    kh = CLS(nativeCryptGetUserKey)(env, c, x->prov, spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    k = get(kh, H_KEY);
    finish(x);
    if (EVP_PKEY_get_base_id(k->pkey) == EVP_PKEY_RSA) {
        X509_SIG *sig = NULL;
        unsigned char *der = NULL;
        if (x->algid == CALG_SSL3_SHAMD5 || (flags & 1)) {           /* CRYPT_NOHASHOID */
            memcpy(in, x->value, x->valueLen);
            inLen = x->valueLen;
        } else {
            X509_ALGOR *alg;
            ASN1_OCTET_STRING *digest;
            sig = X509_SIG_new();
            X509_SIG_getm(sig, &alg, &digest);
            X509_ALGOR_set0(alg, OBJ_nid2obj(EVP_MD_get_type(mdOf(x->algid))), V_ASN1_NULL, NULL);
            ASN1_OCTET_STRING_set(digest, x->value, x->valueLen);
            inLen = i2d_X509_SIG(sig, &der);
            memcpy(in, der, inLen);
            OPENSSL_free(der);
            X509_SIG_free(sig);
        }
        ok = rsa(k->pkey, 2, in, inLen, out, &outLen);
    } else {
        EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(k->pkey, NULL);
        unsigned char der[128];
        size_t dl = sizeof der;
        ok = EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, der, &dl, x->value, x->valueLen) > 0;
        EVP_PKEY_CTX_free(ctx);
        if (ok) {
            const unsigned char *p = der;
            DSA_SIG *s = d2i_DSA_SIG(NULL, &p, (long) dl);
            const BIGNUM *rr, *ss;
            DSA_SIG_get0(s, &rr, &ss);
            BN_bn2binpad(ss, out, 20);
            BN_bn2binpad(rr, out + 20, 20);
            outLen = 40;
            DSA_SIG_free(s);
        }
    }
    if (ok) r = jbytes(env, out, (int) outLen);
    else fail(env, "CryptSignHash", NTE_BAD_KEY);
    release(kh);
    return r;
}

/* ---- certificate stores: a folder each; a memory store is a folder removed on close ---- */

static long openStore(JNIEnv *env, int provType, const char *name)
{
    char dir[2400], mem[64];
    long h = alloc(H_STORE);
    Handle *s = get(h, H_STORE);
    if (provType == 2 || !name[0]) {                     /* CERT_STORE_PROV_MEMORY */
        snprintf(mem, sizeof mem, ".memory-%d-%ld", (int) getpid(), h);
        name = mem;
    }
    snprintf(s->store, sizeof s->store, "%s", name);
    if (!folder(env, dir, sizeof dir, "stores", s->store)) { release(h); return 0; }
    mkdir(dir, 0700);
    return h;
}

JNIEXPORT jlong JNICALL CLS(nativeCertOpenStore)(JNIEnv *env, jclass c, jint provType, jint enc, jlong prov,
                                                 jint flags, jbyteArray para)
{
    char name[128];
    int len, i, n = 0;
    unsigned char *b = bytes(env, para, &len);
    for (i = 0; i < len && n < (int) sizeof name - 1; i++)
        if (b[i] && b[i] != '/') name[n++] = (char) b[i];   /* ASCII or UTF-16LE names */
    name[n] = 0;
    free(b);
    return openStore(env, provType, name);
}

JNIEXPORT jlong JNICALL CLS(nativeCertOpenStoreStringParameter)(JNIEnv *env, jclass c, jint provType, jint enc,
                                                                jlong prov, jint flags, jstring para)
{
    char name[128];
    str(env, para, name, sizeof name);
    if (strchr(name, '/')) { fail(env, "CertOpenStore", ERROR_INVALID_PARAMETER); return 0; }
    return openStore(env, provType, name);
}

JNIEXPORT jlong JNICALL CLS(nativeCertOpenSystemStore)(JNIEnv *env, jclass c, jlong prov, jstring para)
{
    return CLS(nativeCertOpenStoreStringParameter)(env, c, 10, 1, prov, 0, para);
}

JNIEXPORT jint JNICALL CLS(nativeCertCloseStore)(JNIEnv *env, jclass c, jlong h, jint flags)
{
    Handle *s = get(h, H_STORE);
    char dir[2400];
    if (!s) { fail(env, "CertCloseStore", ERROR_INVALID_PARAMETER); return 0; }
    if (s->store[0] == '.' && folder(env, dir, sizeof dir, "stores", s->store)) removeTree(dir);
    release(h);
    return 1;
}

static void sha1(const unsigned char *b, int len, char *out)
{
    unsigned char md[20];
    unsigned int n;
    EVP_Digest(b, len, md, &n, EVP_sha1(), NULL);
    hex(md, 20, out);
}

static long newCert(const char *store, const unsigned char *der, int len)
{
    long h = alloc(H_CERT);
    Handle *x = get(h, H_CERT);
    snprintf(x->store, sizeof x->store, "%s", store);
    x->der = malloc(len);
    memcpy(x->der, der, len);
    x->derLen = len;
    return h;
}

static void certFile(JNIEnv *env, const char *store, const unsigned char *der, int len, const char *ext,
                     char *out, size_t cap)
{
    char name[200], h[41];
    sha1(der, len, h);
    snprintf(name, sizeof name, "%s/%s.%s", store, h, ext);
    folder(env, out, cap, "stores", name);
}

JNIEXPORT jlong JNICALL CLS(nativeCertCreateCertificateContext)(JNIEnv *env, jclass c, jint enc, jbyteArray data)
{
    int len;
    unsigned char *b = bytes(env, data, &len);
    const unsigned char *p = b;
    X509 *x = d2i_X509(NULL, &p, len);
    long h = 0;
    char path[2600];
    if (!x) fail(env, "CertCreateCertificateContext", 0x8009310B);  /* CRYPT_E_ASN1_BADTAG */
    else {
        folder(env, path, sizeof path, "stores", ".loose");         /* properties of a lone context */
        mkdir(path, 0700);
        h = newCert(".loose", b, len);
    }
    X509_free(x);
    free(b);
    return h;
}

JNIEXPORT jbyteArray JNICALL CLS(nativeGetCertBytes)(JNIEnv *env, jclass c, jlong h)
{
    Handle *x = get(h, H_CERT);
    if (!x) { fail(env, "CertContext", ERROR_INVALID_PARAMETER); return NULL; }
    return jbytes(env, x->der, x->derLen);
}

JNIEXPORT jlong JNICALL CLS(nativeCertDuplicateCertificateContext)(JNIEnv *env, jclass c, jlong h)
{
    Handle *x = get(h, H_CERT);
    if (!x) { fail(env, "CertDuplicateCertificateContext", ERROR_INVALID_PARAMETER); return 0; }
    return newCert(x->store, x->der, x->derLen);
}

JNIEXPORT void JNICALL CLS(nativeCertFreeCertificateContext)(JNIEnv *env, jclass c, jlong h)
{
    release(h);
}

/* the names of the certificate files of a store, sorted */
static int listStore(JNIEnv *env, const char *store, char names[][48], int max)
{
    char dir[2400];
    DIR *d;
    struct dirent *e;
    int n = 0, i, j;
    if (!folder(env, dir, sizeof dir, "stores", store)) return 0;
    d = opendir(dir);
    while (d && n < max && (e = readdir(d))) {
        size_t l = strlen(e->d_name);
        if (l == 44 && strcmp(e->d_name + 40, ".der") == 0) { memcpy(names[n], e->d_name, 40); names[n++][40] = 0; }
    }
    if (d) closedir(d);
    for (i = 1; i < n; i++)
        for (j = i; j > 0 && strcmp(names[j - 1], names[j]) > 0; j--) {
            char t[48];
            memcpy(t, names[j], 48); memcpy(names[j], names[j - 1], 48); memcpy(names[j - 1], t, 48);
        }
    return n;
}

static long loadCert(JNIEnv *env, const char *store, const char *sha)
{
    char name[200], path[2600];
    unsigned char *b;
    int len;
    long h;
    snprintf(name, sizeof name, "%s/%s.der", store, sha);
    folder(env, path, sizeof path, "stores", name);
    if (!(b = readFile(path, &len))) return 0;
    h = newCert(store, b, len);
    free(b);
    return h;
}

static int hasProp(JNIEnv *env, Handle *x, int id);

/* the next certificate of the store after prev that matches; 0 at the end */
static long next(JNIEnv *env, Handle *s, long prev, int type, jobject para)
{
    static char names[4096][48];
    Handle *p = prev ? get(prev, H_CERT) : NULL;
    char after[41] = "";
    int n, i;
    if (p) sha1(p->der, p->derLen, after);
    n = listStore(env, s->store, names, 4096);
    for (i = 0; i < n; i++) {
        long h;
        Handle *x;
        int match = 1;
        if (strcmp(names[i], after) <= 0) continue;
        if (!(h = loadCert(env, s->store, names[i]))) continue;
        x = get(h, H_CERT);
        if (type == 65536) {                                      /* CERT_FIND_SHA1_HASH */
            int len;
            unsigned char *b = bytes(env, (jbyteArray) para, &len);
            char want[41];
            hex(b, len > 20 ? 20 : len, want);
            match = strcasecmp(want, names[i]) == 0;
            free(b);
        } else if (type == 327680) {                              /* CERT_FIND_PROPERTY */
            jclass ic = (*env)->FindClass(env, "java/lang/Integer");
            jint id = (*env)->CallIntMethod(env, para, (*env)->GetMethodID(env, ic, "intValue", "()I"));
            match = hasProp(env, x, id);
        } else if (type == 524295 || type == 524292) {            /* CERT_FIND_SUBJECT_STR, ISSUER_STR */
            char want[512], got[1024];
            const unsigned char *q = x->der;
            X509 *cert = d2i_X509(NULL, &q, x->derLen);
            str(env, (jstring) para, want, sizeof want);
            X509_NAME_oneline(type == 524295 ? X509_get_subject_name(cert) : X509_get_issuer_name(cert), got, sizeof got);
            match = strcasestr(got, want) != NULL;
            X509_free(cert);
        }
        if (match) { if (prev) release(prev); return h; }
        release(h);
    }
    if (prev) release(prev);
    return 0;
}

JNIEXPORT jlong JNICALL CLS(nativeCertEnumCertificatesInStore)(JNIEnv *env, jclass c, jlong store, jlong prev)
{
    Handle *s = get(store, H_STORE);
    if (!s) { fail(env, "CertEnumCertificatesInStore", ERROR_INVALID_PARAMETER); return 0; }
    return next(env, s, prev, 0, NULL);
}

JNIEXPORT jlong JNICALL CLS(nativeCertFindCertificateInStore)(JNIEnv *env, jclass c, jlong store, jint enc,
                                                              jint findFlags, jint type, jobject para, jlong prev)
{
    Handle *s = get(store, H_STORE);
    long h;
    if (!s) { fail(env, "CertFindCertificateInStore", ERROR_INVALID_PARAMETER); return 0; }
    if (type != 0 && type != 65536 && type != 327680 && type != 524295 && type != 524292) {
        fail(env, "CertFindCertificateInStore", ERROR_INVALID_PARAMETER);
        return 0;
    }
    h = next(env, s, prev, type, para);
    if (!h && !(*env)->ExceptionCheck(env)) fail(env, "CertFindCertificateInStore", CRYPT_E_NOT_FOUND);
    return h;
}

/* ---- properties: "<id> <kind> <hex value>" lines in <sha-1>.prop ---- */

typedef struct { int id; char kind; char value[2048]; } Prop;

static int readProps(JNIEnv *env, Handle *x, Prop *props, int max)
{
    char path[2600], line[4200];
    FILE *f;
    int n = 0;
    certFile(env, x->store, x->der, x->derLen, "prop", path, sizeof path);
    if (!(f = fopen(path, "r"))) return 0;
    while (n < max && fgets(line, sizeof line, f))
        if (sscanf(line, "%d %c %2047s", &props[n].id, &props[n].kind, props[n].value) >= 2) {
            if (props[n].value[0] == '-') props[n].value[0] = 0;
            n++;
        }
    fclose(f);
    return n;
}

static void writeProps(JNIEnv *env, Handle *x, Prop *props, int n)
{
    char path[2600];
    FILE *f;
    int i;
    certFile(env, x->store, x->der, x->derLen, "prop", path, sizeof path);
    if (!n) { remove(path); return; }
    if (!(f = fopen(path, "w"))) return;
    for (i = 0; i < n; i++) fprintf(f, "%d %c %s\n", props[i].id, props[i].kind, props[i].value[0] ? props[i].value : "-");
    fclose(f);
}

static int hasProp(JNIEnv *env, Handle *x, int id)
{
    Prop props[32];
    int n = readProps(env, x, props, 32), i;
    for (i = 0; i < n; i++)
        if (props[i].id == id) return 1;
    return id == 3;
}

static void hexText(const char *text, char *out)
{
    hex((const unsigned char *) text, (int) strlen(text), out);
}

static int unhex(const char *h, unsigned char *out)
{
    int n = 0;
    unsigned int v;
    while (h[2 * n] && sscanf(h + 2 * n, "%2x", &v) == 1) out[n++] = (unsigned char) v;
    return n;
}

static jstring hexString(JNIEnv *env, const char *h)
{
    unsigned char b[1100];
    int n = unhex(h, b);
    b[n] = 0;
    return (*env)->NewStringUTF(env, (char *) b);
}

JNIEXPORT jobject JNICALL CLS(nativeCertGetCertificateContextProperty)(JNIEnv *env, jclass c, jlong h, jint id)
{
    Handle *x = get(h, H_CERT);
    Prop props[32];
    int n, i;
    if (!x) { fail(env, "CertGetCertificateContextProperty", ERROR_INVALID_PARAMETER); return NULL; }
    if (id == 3) {                                                /* CERT_SHA1_HASH_PROP_ID */
        unsigned char md[20];
        unsigned int l;
        EVP_Digest(x->der, x->derLen, md, &l, EVP_sha1(), NULL);
        return jbytes(env, md, 20);
    }
    n = readProps(env, x, props, 32);
    for (i = 0; i < n; i++) {
        Prop *p = &props[i];
        unsigned char b[1100];
        int len;
        if (p->id != id) continue;
        switch (p->kind) {
        case 'S':
            return hexString(env, p->value);
        case 'Z': {
            jclass bc = (*env)->FindClass(env, "java/lang/Boolean");
            return (*env)->GetStaticObjectField(env, bc, (*env)->GetStaticFieldID(env, bc,
                       strcmp(p->value, "01") == 0 ? "TRUE" : "FALSE", "Ljava/lang/Boolean;"));
        }
        case 'K': {                                               /* container \t provider \t type \t flags \t spec */
            char *f[5], text[1100];
            int k = 0;
            jclass kc = (*env)->FindClass(env, "com/solrator/toolkit/capi/CryptKeyProvInfo");
            jobject o = (*env)->NewObject(env, kc, (*env)->GetMethodID(env, kc, "<init>", "()V"));
            len = unhex(p->value, (unsigned char *) text);
            text[len] = 0;
            f[0] = text;
            for (len = 0; text[len] && k < 4; len++)
                if (text[len] == '\t') { text[len] = 0; f[++k] = text + len + 1; }
            if (k < 4) return NULL;
            (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, kc, "setParameters",
                "(Ljava/lang/String;Ljava/lang/String;III)V"), (*env)->NewStringUTF(env, f[0]),
                (*env)->NewStringUTF(env, f[1]), atoi(f[2]), atoi(f[3]), atoi(f[4]));
            return o;
        }
        default:
            len = unhex(p->value, b);
            return jbytes(env, b, len);
        }
    }
    if (id == 19) {                                               /* CERT_ARCHIVED_PROP_ID: not archived */
        jclass bc = (*env)->FindClass(env, "java/lang/Boolean");
        return (*env)->GetStaticObjectField(env, bc, (*env)->GetStaticFieldID(env, bc, "FALSE", "Ljava/lang/Boolean;"));
    }
    fail(env, "CertGetCertificateContextProperty", CRYPT_E_NOT_FOUND);
    return NULL;
}

static jstring callString(JNIEnv *env, jobject o, const char *m)
{
    return (jstring) (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), m,
                                                                          "()Ljava/lang/String;"));
}

static jint callInt(JNIEnv *env, jobject o, const char *m)
{
    return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), m, "()I"));
}

JNIEXPORT void JNICALL CLS(nativeCertSetCertificateContextProperty)(JNIEnv *env, jclass c, jlong h, jint id,
                                                                    jobject value)
{
    Handle *x = get(h, H_CERT);
    Prop props[32], p;
    int n, i, keep = 0;
    if (!x) { fail(env, "CertSetCertificateContextProperty", ERROR_INVALID_PARAMETER); return; }
    memset(&p, 0, sizeof p);
    p.id = id;
    if (value == NULL) keep = 0;
    else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "java/lang/String"))) {
        char text[1024];
        str(env, (jstring) value, text, sizeof text);
        p.kind = 'S';
        hexText(text, p.value);
        keep = 1;
    } else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "[B"))) {
        int len;
        unsigned char *b = bytes(env, (jbyteArray) value, &len);
        p.kind = 'B';
        hex(b, len > 1000 ? 1000 : len, p.value);
        free(b);
        keep = 1;
    } else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "java/lang/Boolean"))) {
        jclass bc = (*env)->FindClass(env, "java/lang/Boolean");
        jboolean v = (*env)->CallBooleanMethod(env, value, (*env)->GetMethodID(env, bc, "booleanValue", "()Z"));
        p.kind = 'Z';
        snprintf(p.value, sizeof p.value, v ? "01" : "00");
        keep = v || id != 19;                      /* an archived mark is present or absent */
    } else if ((*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "com/solrator/toolkit/capi/CryptKeyProvInfo"))) {
        char cont[256], prov[256], text[700];
        str(env, callString(env, value, "getContainerName"), cont, sizeof cont);
        str(env, callString(env, value, "getProviderName"), prov, sizeof prov);
        snprintf(text, sizeof text, "%s\t%s\t%d\t%d\t%d", cont, prov, callInt(env, value, "getProviderTypeInt"),
                 callInt(env, value, "getFlags"), callInt(env, value, "getKeySpecInt"));
        if ((*env)->ExceptionCheck(env)) return;
        p.kind = 'K';
        hexText(text, p.value);
        keep = 1;
    } else {
        fail(env, "CertSetCertificateContextProperty", ERROR_INVALID_PARAMETER);
        return;
    }
    n = readProps(env, x, props, 31);
    for (i = 0; i < n; i++)
        if (props[i].id == id) { props[i] = props[--n]; i--; }
    if (keep) props[n++] = p;
    writeProps(env, x, props, n);
}

JNIEXPORT jint JNICALL CLS(nativeCertEnumCertificateContextProperties)(JNIEnv *env, jclass c, jlong h, jint prev)
{
    Handle *x = get(h, H_CERT);
    Prop props[32];
    int n = x ? readProps(env, x, props, 32) : 0, i, best = 0;
    for (i = 0; i < n; i++)
        if (props[i].id > prev && (!best || props[i].id < best)) best = props[i].id;
    return best;
}

JNIEXPORT void JNICALL CLS(nativeCertAddCertificateContextToStore)(JNIEnv *env, jclass c, jlong store, jlong cert,
                                                                    jint disposition)
{
    Handle *s = get(store, H_STORE), *x = get(cert, H_CERT);
    char path[2600], from[2600];
    unsigned char *b;
    int len, exists;
    if (!s || !x) { fail(env, "CertAddCertificateContextToStore", ERROR_INVALID_PARAMETER); return; }
    certFile(env, s->store, x->der, x->derLen, "der", path, sizeof path);
    exists = access(path, 0) == 0;
    if (exists && disposition == 1) { fail(env, "CertAddCertificateContextToStore", 0x80092005); return; }  /* CRYPT_E_EXISTS */
    if (exists && disposition == 2) return;                                                               /* USE_EXISTING */
    writeFile(path, x->der, x->derLen);
    certFile(env, x->store, x->der, x->derLen, "prop", from, sizeof from);
    certFile(env, s->store, x->der, x->derLen, "prop", path, sizeof path);
    if (strcmp(from, path) != 0 && (b = readFile(from, &len))) { writeFile(path, b, len); free(b); }
}

JNIEXPORT void JNICALL CLS(nativeCertDeleteCertificateFromStore)(JNIEnv *env, jclass c, jlong h)
{
    Handle *x = get(h, H_CERT);
    char path[2600];
    if (!x) { fail(env, "CertDeleteCertificateFromStore", ERROR_INVALID_PARAMETER); return; }
    certFile(env, x->store, x->der, x->derLen, "der", path, sizeof path);
    remove(path);
    certFile(env, x->store, x->der, x->derLen, "prop", path, sizeof path);
    remove(path);
    release(h);
}

/* ---- chains: the issuers are looked up in "MY", "CA", "ROOT" and the additional store ---- */

static X509 *certOf(Handle *x)
{
    const unsigned char *p = x->der;
    return d2i_X509(NULL, &p, x->derLen);
}

static long findIssuer(JNIEnv *env, X509 *cert, const char *store)
{
    static char names[4096][48];
    int n = listStore(env, store, names, 4096), i;
    for (i = 0; i < n; i++) {
        long h = loadCert(env, store, names[i]);
        X509 *cand = h ? certOf(get(h, H_CERT)) : NULL;
        int ok = cand && X509_check_issued(cand, cert) == X509_V_OK;
        X509_free(cand);
        if (ok) return h;
        release(h);
    }
    return 0;
}

JNIEXPORT jlong JNICALL CLS(nativeCertGetCertificateChain)(JNIEnv *env, jclass c, jlong engine, jlong cert, jlong time,
                                                           jlong store, jint flags)
{
    Handle *x = get(cert, H_CERT), *s = store ? get(store, H_STORE) : NULL, *ch;
    const char *stores[4] = { "MY", "CA", "ROOT", s ? s->store : NULL };
    long h, cur;
    X509 *xc;
    if (!x) { fail(env, "CertGetCertificateChain", ERROR_INVALID_PARAMETER); return 0; }
    h = alloc(H_CHAIN);
    ch = get(h, H_CHAIN);
    cur = newCert(x->store, x->der, x->derLen);
    while (cur && ch->chainLen < 16) {
        int k;
        long up = 0;
        ch->chain[ch->chainLen++] = cur;
        xc = certOf(get(cur, H_CERT));
        if (!xc || X509_check_issued(xc, xc) == X509_V_OK) { X509_free(xc); break; }
        for (k = 0; k < 4 && !up; k++)
            if (stores[k]) up = findIssuer(env, xc, stores[k]);
        X509_free(xc);
        cur = up;
    }
    return h;
}

JNIEXPORT jint JNICALL CLS(nativeProcessCertChainContext)(JNIEnv *env, jclass c, jlong h, jobject chain)
{
    Handle *ch = get(h, H_CHAIN);
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, chain), "addCertToChain", "(J)V");
    int i;
    if (!ch || !add) return 0;
    for (i = 0; i < ch->chainLen; i++) {
        Handle *x = get(ch->chain[i], H_CERT);
        (*env)->CallVoidMethod(env, chain, add, (jlong) newCert(x->store, x->der, x->derLen));
    }
    return ch->chainLen;
}

JNIEXPORT void JNICALL CLS(nativeCertFreeCertificateChain)(JNIEnv *env, jclass c, jlong h)
{
    Handle *ch = get(h, H_CHAIN);
    int i;
    for (i = 0; ch && i < ch->chainLen; i++) release(ch->chain[i]);
    release(h);
}

/*
 * Stand-in for the macOS keychain library that com.solrator.toolkit.keychain.JniKeychain loads
 * (its natives), which is not part of the code base.
 * The "keychain" is the folder <native.standin.dir>/keychain (the Java system property names the
 * parent): each certificate is a DER file cert-<public key hash>-<serial>.der (anchor-... for a
 * trusted root), each private key a PKCS#8 file key-<public key hash>.der; a certificate whose
 * key file exists is an identity. Key references are slots of an in-memory table. OpenSSL does
 * the cryptography. There is no user interface: prompts and locks do nothing.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define CLS(n) Java_com_solrator_toolkit_keychain_JniKeychain_##n
#define MAX_REFS 256

static EVP_PKEY *refs[MAX_REFS];

/* ---- helpers ---- */

static int store(JNIEnv *env, char *out, size_t len)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "native.standin.dir"));
    const char *c;
    if (v == NULL) return 0;
    c = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, len, "%s/keychain", c);
    (*env)->ReleaseStringUTFChars(env, v, c);
    mkdir(out, 0700);
    return 1;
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

static void hex(const unsigned char *b, int len, char *out)
{
    int i;
    for (i = 0; i < len; i++) sprintf(out + 2 * i, "%02x", b[i]);
    out[2 * len] = 0;
}

static int writeFile(const char *path, const unsigned char *b, int len)
{
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    fwrite(b, 1, len, f);
    fclose(f);
    return 1;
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

static X509 *toCert(const unsigned char *der, int len)
{
    return d2i_X509(NULL, &der, len);
}

/* the SHA-1 of the certificate's subjectPublicKey bits, as the Java side hashes them */
static void keyHash(X509 *cert, char *out)
{
    unsigned char md[20];
    unsigned int n;
    const ASN1_BIT_STRING *bits = X509_get0_pubkey_bitstr(cert);
    EVP_Digest(bits->data, bits->length, md, &n, EVP_sha1(), NULL);
    hex(md, 20, out);
}

static void keyHashOfKey(EVP_PKEY *key, char *out)
{
    X509 *c = X509_new();
    X509_set_pubkey(c, key);
    keyHash(c, out);
    X509_free(c);
}

static jlong newRef(EVP_PKEY *key)
{
    int i;
    if (!key) return 0;
    for (i = 0; i < MAX_REFS; i++)
        if (!refs[i]) { refs[i] = key; return i + 1; }
    EVP_PKEY_free(key);
    return 0;
}

static EVP_PKEY *ref(jlong r)
{
    return r > 0 && r <= MAX_REFS ? refs[r - 1] : NULL;
}

static EVP_PKEY *loadKey(JNIEnv *env, const char *hash)
{
    char dir[2048], path[2200];
    const unsigned char *p;
    unsigned char *b;
    int len;
    EVP_PKEY *k = NULL;
    if (!store(env, dir, sizeof dir)) return NULL;
    snprintf(path, sizeof path, "%s/key-%s.der", dir, hash);
    b = readFile(path, &len);
    if (!b) return NULL;
    p = b;
    k = d2i_AutoPrivateKey(NULL, &p, len);
    free(b);
    return k;
}

static void saveKey(JNIEnv *env, EVP_PKEY *key)
{
    char dir[2048], path[2200], hash[41];
    unsigned char *der = NULL;
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(key);
    int len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
    if (store(env, dir, sizeof dir) && len > 0) {
        keyHashOfKey(key, hash);
        snprintf(path, sizeof path, "%s/key-%s.der", dir, hash);
        writeFile(path, der, len);
    }
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(p8);
}

static void saveCert(JNIEnv *env, const char *prefix, const unsigned char *der, int len)
{
    char dir[2048], path[2300], hash[41], serial[130];
    X509 *c = toCert(der, len);
    unsigned char s[64];
    BIGNUM *bn;
    int sl;
    if (!c || !store(env, dir, sizeof dir)) { X509_free(c); return; }
    keyHash(c, hash);
    bn = ASN1_INTEGER_to_BN(X509_get_serialNumber(c), NULL);
    sl = BN_num_bytes(bn) <= 64 ? BN_bn2bin(bn, s) : 0;
    BN_free(bn);
    hex(s, sl, serial);
    snprintf(path, sizeof path, "%s/%s-%s-%s.der", dir, prefix, hash, serial);
    writeFile(path, der, len);
    X509_free(c);
}

static void removeMatching(JNIEnv *env, const char *prefix, const char *hash, jbyteArray serial)
{
    char dir[2048], path[2400], want[300], sh[130];
    unsigned char *s;
    int sl;
    DIR *d;
    struct dirent *e;
    if (!store(env, dir, sizeof dir)) return;
    s = bytes(env, serial, &sl);
    while (sl > 1 && s[0] == 0) { memmove(s, s + 1, sl - 1); sl--; }  /* BigInteger sign byte */
    hex(s, sl > 64 ? 64 : sl, sh);
    free(s);
    snprintf(want, sizeof want, "%s-%s-%s.der", prefix, hash, sh);
    d = opendir(dir);
    while (d && (e = readdir(d)))
        if (strcmp(e->d_name, want) == 0) {
            snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
            remove(path);
        }
    if (d) closedir(d);
}

/* lists the stored certificates: kind 0 all, 1 identities, 2 signing identities,
   3 encryption identities, 4 anchors */
static jobjectArray list(JNIEnv *env, int kind)
{
    char dir[2048], path[2400], hash[41];
    unsigned char *ders[512];
    int lens[512], n = 0, i;
    DIR *d;
    struct dirent *e;
    jobjectArray r;
    if (store(env, dir, sizeof dir) && (d = opendir(dir))) {
        while (n < 512 && (e = readdir(d))) {
            int anchor = strncmp(e->d_name, "anchor-", 7) == 0, len;
            unsigned char *b;
            X509 *c;
            if (!anchor && strncmp(e->d_name, "cert-", 5) != 0) continue;
            if ((kind == 4) != anchor && kind != 0) continue;
            snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
            if (!(b = readFile(path, &len))) continue;
            c = toCert(b, len);
            if (c && kind >= 1 && kind <= 3) {
                uint32_t ku = X509_get_key_usage(c);
                int has;
                keyHash(c, hash);
                snprintf(path, sizeof path, "%s/key-%s.der", dir, hash);
                has = access(path, 0) == 0;
                if (!has || (kind == 2 && !(ku & (KU_DIGITAL_SIGNATURE | KU_NON_REPUDIATION)))
                    || (kind == 3 && !(ku & (KU_KEY_ENCIPHERMENT | KU_DATA_ENCIPHERMENT | KU_KEY_AGREEMENT)))) {
                    X509_free(c);
                    free(b);
                    continue;
                }
            }
            X509_free(c);
            ders[n] = b;
            lens[n++] = len;
        }
        closedir(d);
    }
    r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, r, i, jbytes(env, ders[i], lens[i]));
        free(ders[i]);
    }
    return r;
}

/* ---- certificates and key pairs ---- */

JNIEXPORT void JNICALL CLS(deleteCertificate)(JNIEnv *env, jclass c, jbyteArray hash, jbyteArray serial)
{
    char h[41];
    int len;
    unsigned char *b = bytes(env, hash, &len);
    hex(b, len > 20 ? 20 : len, h);
    free(b);
    removeMatching(env, "cert", h, serial);
    removeMatching(env, "anchor", h, serial);
}

JNIEXPORT void JNICALL CLS(addCertificate)(JNIEnv *env, jclass c, jbyteArray hash, jbyteArray serial,
                                           jbyteArray cert, jboolean root)
{
    int len;
    unsigned char *b = bytes(env, cert, &len);
    saveCert(env, root ? "anchor" : "cert", b, len);
    free(b);
}

static void addPair(JNIEnv *env, jbyteArray cert, jbyteArray keyData)
{
    int cl, kl;
    unsigned char *cb = bytes(env, cert, &cl), *kb = bytes(env, keyData, &kl);
    const unsigned char *p = kb;
    EVP_PKEY *k = d2i_AutoPrivateKey(NULL, &p, kl);
    if (k) {
        saveKey(env, k);
        saveCert(env, "cert", cb, cl);
        EVP_PKEY_free(k);
    }
    free(cb);
    free(kb);
}

JNIEXPORT void JNICALL CLS(addKeyPair)(JNIEnv *env, jclass c, jbyteArray hash, jbyteArray serial, jbyteArray cert,
        jstring path, jbyteArray keyData, jstring label, jboolean flag, jstring tag, jbyteArray password)
{
    addPair(env, cert, keyData);
}

JNIEXPORT jboolean JNICALL CLS(addPrivateKeyAndCertificate)(JNIEnv *env, jclass c, jlong keychain, jbyteArray hash,
        jbyteArray serial, jbyteArray cert, jstring label, jbyteArray keyData, jstring tag, jboolean flag)
{
    addPair(env, cert, keyData);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CLS(addCertificateForKey)(JNIEnv *env, jclass c, jlong key, jlong keychain,
        jstring name, jbyteArray cert, jstring subject)
{
    int len;
    unsigned char *b = bytes(env, cert, &len);
    saveCert(env, "cert", b, len);
    free(b);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL CLS(deleteKeyPair)(JNIEnv *env, jclass c, jbyteArray hash, jbyteArray serial)
{
    char dir[2048], path[2200], h[41];
    int len;
    unsigned char *b = bytes(env, hash, &len);
    hex(b, len > 20 ? 20 : len, h);
    free(b);
    removeMatching(env, "cert", h, serial);
    if (store(env, dir, sizeof dir)) {
        snprintf(path, sizeof path, "%s/key-%s.der", dir, h);
        remove(path);
    }
}

JNIEXPORT void JNICALL CLS(deleteKeychainKey)(JNIEnv *env, jclass c, jlong r)
{
    char dir[2048], path[2200], h[41];
    EVP_PKEY *k = ref(r);
    if (!k || !store(env, dir, sizeof dir)) return;
    keyHashOfKey(k, h);
    snprintf(path, sizeof path, "%s/key-%s.der", dir, h);
    remove(path);
}

/* ---- keychains: one folder, no prompts, no locks ---- */

JNIEXPORT jboolean JNICALL CLS(createKeychain)(JNIEnv *env, jclass c, jstring path, jbyteArray password)
{
    char dir[2048];
    return store(env, dir, sizeof dir) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL CLS(deleteKeychain)(JNIEnv *env, jclass c, jstring path)
{
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL CLS(createKeychainRefUserPrompt)(JNIEnv *env, jclass c, jstring path)
{
    return 1;
}

JNIEXPORT jlong JNICALL CLS(openKeychainRefUserPrompt)(JNIEnv *env, jclass c, jstring path)
{
    return 1;
}

JNIEXPORT void JNICALL CLS(releaseKeychainRef)(JNIEnv *env, jclass c, jlong r)
{
}

JNIEXPORT void JNICALL CLS(lockKeychain)(JNIEnv *env, jclass c, jstring path)
{
}

JNIEXPORT void JNICALL CLS(viewCertificate)(JNIEnv *env, jclass c, jbyteArray cert)
{
}

JNIEXPORT jobjectArray JNICALL CLS(getMyEncryptionCertificates)(JNIEnv *env, jclass c, jstring path)
{
    return list(env, 3);
}

JNIEXPORT jobjectArray JNICALL CLS(getMySigningCertificates)(JNIEnv *env, jclass c, jstring path)
{
    return list(env, 2);
}

JNIEXPORT jobjectArray JNICALL CLS(getMyCertificates)(JNIEnv *env, jclass c, jstring path)
{
    return list(env, 1);
}

JNIEXPORT jobjectArray JNICALL CLS(enumerateCertificates)(JNIEnv *env, jclass c, jstring path)
{
    return list(env, 0);
}

JNIEXPORT jobjectArray JNICALL CLS(enumerateAnchorCertificates)(JNIEnv *env, jclass c)
{
    return list(env, 4);
}

JNIEXPORT jobjectArray JNICALL CLS(getMyTokenCertificates)(JNIEnv *env, jclass c, jstring token)
{
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[B"), NULL);
}

/* the chain from the certificate up to a self-signed one, through the stored and given certificates */
static jobjectArray chain(JNIEnv *env, jbyteArray cert, jobjectArray anchors)
{
    jobjectArray all = list(env, 0), extra = anchors, r;
    jsize na = (*env)->GetArrayLength(env, all), ne = extra ? (*env)->GetArrayLength(env, extra) : 0, i;
    X509 *pool[600], *path[16], *cur;
    int np = 0, n = 0, len, k;
    unsigned char *b;
    for (i = 0; i < na + ne && np < 600; i++) {
        jbyteArray e = (jbyteArray) (*env)->GetObjectArrayElement(env, i < na ? all : extra, i < na ? i : i - na);
        b = bytes(env, e, &len);
        if ((pool[np] = toCert(b, len))) np++;
        free(b);
    }
    b = bytes(env, cert, &len);
    cur = toCert(b, len);
    free(b);
    while (cur && n < 16) {
        path[n++] = cur;
        if (X509_check_issued(cur, cur) == X509_V_OK) break;
        for (k = 0; k < np && X509_check_issued(pool[k], cur) != X509_V_OK; k++)
            ;
        cur = k < np ? X509_dup(pool[k]) : NULL;
    }
    r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (k = 0; k < n; k++) {
        unsigned char *der = NULL;
        int l = i2d_X509(path[k], &der);
        (*env)->SetObjectArrayElement(env, r, k, jbytes(env, der, l));
        OPENSSL_free(der);
        X509_free(path[k]);
    }
    for (k = 0; k < np; k++) X509_free(pool[k]);
    return r;
}

JNIEXPORT jobjectArray JNICALL CLS(buildCertificateChain)(JNIEnv *env, jclass c, jbyteArray cert)
{
    return chain(env, cert, NULL);
}

JNIEXPORT jobjectArray JNICALL CLS(buildCertificateChainWithAnchors)(JNIEnv *env, jclass c, jbyteArray cert,
                                                                    jobjectArray anchors)
{
    return chain(env, cert, anchors);
}

JNIEXPORT jboolean JNICALL CLS(isMarkedAsTrusted)(JNIEnv *env, jclass c, jbyteArray cert)
{
    jobjectArray a = list(env, 4);
    jsize n = (*env)->GetArrayLength(env, a), i;
    int len, l2, found = 0;
    unsigned char *b = bytes(env, cert, &len), *e;
    for (i = 0; i < n && !found; i++) {
        e = bytes(env, (jbyteArray) (*env)->GetObjectArrayElement(env, a, i), &l2);
        found = l2 == len && memcmp(b, e, len) == 0;
        free(e);
    }
    free(b);
    return found ? JNI_TRUE : JNI_FALSE;
}

/* ---- key references ---- */

JNIEXPORT jlong JNICALL CLS(getPrivateKeyRef)(JNIEnv *env, jclass c, jbyteArray cert)
{
    char h[41];
    int len;
    unsigned char *b = bytes(env, cert, &len);
    X509 *x = toCert(b, len);
    jlong r = 0;
    free(b);
    if (x) {
        keyHash(x, h);
        r = newRef(loadKey(env, h));
        X509_free(x);
    }
    return r;
}

JNIEXPORT jlong JNICALL CLS(getPublicKeyRef)(JNIEnv *env, jclass c, jbyteArray cert)
{
    int len;
    unsigned char *b = bytes(env, cert, &len);
    X509 *x = toCert(b, len);
    jlong r = x ? newRef(X509_get_pubkey(x)) : 0;
    X509_free(x);
    free(b);
    return r;
}

JNIEXPORT void JNICALL CLS(releaseKeyRef)(JNIEnv *env, jclass c, jlong r)
{
    if (ref(r)) { EVP_PKEY_free(refs[r - 1]); refs[r - 1] = NULL; }
}

JNIEXPORT jlong JNICALL CLS(generateRSAPrivateKeyRef)(JNIEnv *env, jclass c, jlong keychain, jint bits,
                                                      jboolean sign, jboolean decrypt)
{
    EVP_PKEY *k = EVP_RSA_gen((unsigned int) bits);
    if (k) saveKey(env, k);
    return newRef(k);
}

JNIEXPORT jbyteArray JNICALL CLS(exportPublicKey)(JNIEnv *env, jclass c, jlong r)
{
    unsigned char *der = NULL;
    int len;
    jbyteArray a;
    if (!ref(r) || (len = i2d_PUBKEY(ref(r), &der)) <= 0) return NULL;
    a = jbytes(env, der, len);
    OPENSSL_free(der);
    return a;
}

JNIEXPORT jlong JNICALL CLS(importPublicKey)(JNIEnv *env, jclass c, jbyteArray spki)
{
    int len;
    unsigned char *b = bytes(env, spki, &len);
    const unsigned char *p = b;
    jlong r = newRef(d2i_PUBKEY(NULL, &p, len));
    free(b);
    return r;
}

JNIEXPORT jbyteArray JNICALL CLS(exportPrivateKey)(JNIEnv *env, jclass c, jlong r)
{
    unsigned char *der = NULL;
    PKCS8_PRIV_KEY_INFO *p8;
    int len;
    jbyteArray a;
    if (!ref(r) || !(p8 = EVP_PKEY2PKCS8(ref(r)))) return NULL;
    len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
    a = len > 0 ? jbytes(env, der, len) : NULL;
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(p8);
    return a;
}

/* ---- cryptographic operations ---- */

static const EVP_MD *mdOf(const char *alg)
{
    if (strstr(alg, "SHA512")) return EVP_sha512();
    if (strstr(alg, "SHA384")) return EVP_sha384();
    if (strstr(alg, "SHA256")) return EVP_sha256();
    if (strstr(alg, "SHA224")) return EVP_sha224();
    if (strstr(alg, "SHA1")) return EVP_sha1();
    return NULL;
}

/* runs a one-shot EVP_PKEY operation: 0 sign, 1 encrypt, 2 decrypt; md NULL for raw input */
static jbyteArray pkeyOp(JNIEnv *env, EVP_PKEY *k, int op, const EVP_MD *md, int padding, jbyteArray data)
{
    EVP_PKEY_CTX *ctx;
    unsigned char *in, *out = NULL;
    size_t outLen = 0;
    int inLen, ok;
    jbyteArray r = NULL;
    if (!k) return NULL;
    ctx = EVP_PKEY_CTX_new(k, NULL);
    in = bytes(env, data, &inLen);
    ok = (op == 0 ? EVP_PKEY_sign_init(ctx) : op == 1 ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0;
    if (ok && EVP_PKEY_get_base_id(k) == EVP_PKEY_RSA) ok = EVP_PKEY_CTX_set_rsa_padding(ctx, padding) > 0;
    if (ok && md) ok = EVP_PKEY_CTX_set_signature_md(ctx, md) > 0;
    if (ok) ok = (op == 0 ? EVP_PKEY_sign(ctx, NULL, &outLen, in, inLen) : op == 1
                  ? EVP_PKEY_encrypt(ctx, NULL, &outLen, in, inLen) : EVP_PKEY_decrypt(ctx, NULL, &outLen, in, inLen)) > 0;
    if (ok) {
        out = malloc(outLen + 1);
        ok = (op == 0 ? EVP_PKEY_sign(ctx, out, &outLen, in, inLen) : op == 1
              ? EVP_PKEY_encrypt(ctx, out, &outLen, in, inLen) : EVP_PKEY_decrypt(ctx, out, &outLen, in, inLen)) > 0;
    }
    if (ok) r = jbytes(env, out, (int) outLen);
    free(out);
    free(in);
    EVP_PKEY_CTX_free(ctx);
    return r;
}

static jstring nativeString(JNIEnv *env, jstring s, char *out, size_t len)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, len, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return s;
}

JNIEXPORT jbyteArray JNICALL CLS(createSignature)(JNIEnv *env, jclass c, jlong r, jstring alg, jbyteArray digest)
{
    char a[256];
    nativeString(env, alg, a, sizeof a);
    return pkeyOp(env, ref(r), 0, mdOf(a), RSA_PKCS1_PADDING, digest);
}

JNIEXPORT jbyteArray JNICALL CLS(createRSASignaturePKCS1v15Raw)(JNIEnv *env, jclass c, jlong r, jbyteArray digestInfo)
{
    return pkeyOp(env, ref(r), 0, NULL, RSA_PKCS1_PADDING, digestInfo);
}

JNIEXPORT jboolean JNICALL CLS(verifySignature)(JNIEnv *env, jclass c, jlong r, jstring alg, jbyteArray data,
                                                jbyteArray signature)
{
    char a[256];
    const EVP_MD *md;
    unsigned char *d, *s;
    int dl, sl, ok = 0;
    EVP_MD_CTX *ctx;
    EVP_PKEY_CTX *pctx;
    if (!ref(r)) return JNI_FALSE;
    nativeString(env, alg, a, sizeof a);
    md = mdOf(a);
    d = bytes(env, data, &dl);
    s = bytes(env, signature, &sl);
    if (strstr(a, "Digest")) {           /* the data is a digest already */
        pctx = EVP_PKEY_CTX_new(ref(r), NULL);
        ok = EVP_PKEY_verify_init(pctx) > 0 && (!md || EVP_PKEY_CTX_set_signature_md(pctx, md) > 0)
             && EVP_PKEY_verify(pctx, s, sl, d, dl) == 1;
        EVP_PKEY_CTX_free(pctx);
    } else {
        ctx = EVP_MD_CTX_new();
        ok = EVP_DigestVerifyInit(ctx, NULL, md, NULL, ref(r)) > 0 && EVP_DigestVerify(ctx, s, sl, d, dl) == 1;
        EVP_MD_CTX_free(ctx);
    }
    free(d);
    free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL CLS(createEncryptedData)(JNIEnv *env, jclass c, jlong r, jstring alg, jbyteArray data)
{
    char a[256];
    nativeString(env, alg, a, sizeof a);
    return pkeyOp(env, ref(r), 1, NULL, strstr(a, "OAEP") ? RSA_PKCS1_OAEP_PADDING : RSA_PKCS1_PADDING, data);
}

JNIEXPORT jbyteArray JNICALL CLS(createDecryptedData)(JNIEnv *env, jclass c, jlong r, jstring alg, jbyteArray data)
{
    char a[256];
    nativeString(env, alg, a, sizeof a);
    return pkeyOp(env, ref(r), 2, NULL, strstr(a, "OAEP") ? RSA_PKCS1_OAEP_PADDING : RSA_PKCS1_PADDING, data);
}

/* ECDH, then the ANSI X9.63 key derivation with the algorithm's hash over the shared info */
JNIEXPORT jbyteArray JNICALL CLS(keyAgree)(JNIEnv *env, jclass c, jlong own, jlong other, jstring alg,
                                           jbyteArray sharedInfo, jint keyLength)
{
    char a[256];
    const EVP_MD *md;
    EVP_PKEY_CTX *ctx;
    unsigned char z[256], *info, *out, counter[4], block[EVP_MAX_MD_SIZE];
    size_t zl = sizeof z;
    int il, done = 0, ok;
    unsigned int bl, i = 1;
    jbyteArray r = NULL;
    if (!ref(own) || !ref(other) || keyLength <= 0) return NULL;
    nativeString(env, alg, a, sizeof a);
    md = mdOf(a) ? mdOf(a) : EVP_sha1();
    ctx = EVP_PKEY_CTX_new(ref(own), NULL);
    ok = EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, ref(other)) > 0
         && EVP_PKEY_derive(ctx, z, &zl) > 0;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) return NULL;
    info = bytes(env, sharedInfo, &il);
    out = malloc(keyLength);
    while (done < keyLength) {
        EVP_MD_CTX *h = EVP_MD_CTX_new();
        counter[0] = (unsigned char) (i >> 24); counter[1] = (unsigned char) (i >> 16);
        counter[2] = (unsigned char) (i >> 8); counter[3] = (unsigned char) i;
        EVP_DigestInit_ex(h, md, NULL);
        EVP_DigestUpdate(h, z, zl);
        EVP_DigestUpdate(h, counter, 4);
        EVP_DigestUpdate(h, info, il);
        EVP_DigestFinal_ex(h, block, &bl);
        EVP_MD_CTX_free(h);
        memcpy(out + done, block, (size_t) (keyLength - done) < bl ? (size_t) (keyLength - done) : bl);
        done += bl;
        i++;
    }
    r = jbytes(env, out, keyLength);
    free(out);
    free(info);
    return r;
}

/* ---- the rest of the bridge ---- */

JNIEXPORT jstring JNICALL CLS(getApplicationSupportDirectory)(JNIEnv *env, jclass c)
{
    char dir[2048];
    return store(env, dir, sizeof dir) ? (*env)->NewStringUTF(env, dir) : NULL;
}

JNIEXPORT jstring JNICALL CLS(getBundleName)(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, "toolkit");
}

JNIEXPORT jstring JNICALL CLS(getEPFLoginID)(JNIEnv *env, jclass c, jbyteArray hash, jbyteArray serial)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL CLS(encryptForSmartCardDriver)(JNIEnv *env, jclass c, jbyteArray seed, jbyteArray key,
                                                            jbyteArray keyKey)
{
    return NULL;
}

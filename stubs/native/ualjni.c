/*
 * Stand-in for the ualjni machine-binding library (the natives of
 * com.solrator.toolkit.credentials.NativeUtils), which is not part of the code base.
 * It derives the bytes that bind an unattended-login file to this machine from the machine's
 * identity: /etc/machine-id (or D-Bus's copy) and the host name. Derivation 0 uses both,
 * derivation 1 only the machine id, so a file still opens after a rename of the host; the
 * version-0 default bytes are a SHA-1 of the machine id.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/sha.h>

#define CLS(n) Java_com_solrator_toolkit_credentials_NativeUtils_##n

static void machineId(char *out, size_t len)
{
    FILE *f;
    out[0] = 0;
    f = fopen("/etc/machine-id", "r");
    if (!f) f = fopen("/var/lib/dbus/machine-id", "r");
    if (f) {
        if (!fgets(out, (int) len, f)) out[0] = 0;
        fclose(f);
    }
    out[strcspn(out, "\r\n")] = 0;
}

static jbyteArray result(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

static jbyteArray derive(JNIEnv *env, int id)
{
    char mid[256], host[256], buf[600];
    unsigned char md[SHA256_DIGEST_LENGTH];
    machineId(mid, sizeof mid);
    if (gethostname(host, sizeof host) != 0) host[0] = 0;
    host[sizeof host - 1] = 0;
    if (id == 0) snprintf(buf, sizeof buf, "ual-0|%s|%s", mid, host);
    else snprintf(buf, sizeof buf, "ual-%d|%s", id, mid);
    SHA256((const unsigned char *) buf, strlen(buf), md);
    return result(env, md, sizeof md);
}

/* the version-0 (legacy) machine bytes */
JNIEXPORT jbyteArray JNICALL CLS(a__)(JNIEnv *env, jclass c)
{
    char mid[256];
    unsigned char md[SHA_DIGEST_LENGTH];
    machineId(mid, sizeof mid);
    SHA1((const unsigned char *) mid, strlen(mid), md);
    return result(env, md, sizeof md);
}

/* the machine bytes of one derivation (0 .. b()) */
JNIEXPORT jbyteArray JNICALL CLS(a__I)(JNIEnv *env, jclass c, jint id)
{
    return derive(env, id);
}

/* the highest derivation id */
JNIEXPORT jint JNICALL CLS(b)(JNIEnv *env, jclass c)
{
    return 1;
}

/* seed bytes from the system's random source */
JNIEXPORT jbyteArray JNICALL CLS(x)(JNIEnv *env, jclass c, jint len)
{
    unsigned char *b = calloc(len > 0 ? len : 1, 1);
    FILE *f = fopen("/dev/urandom", "rb");
    jbyteArray r;
    if (f) {
        if (fread(b, 1, len, f) != (size_t) len) len = 0;
        fclose(f);
    } else len = 0;
    r = result(env, b, len);
    free(b);
    return r;
}

/* the entropy the system's random source reports, in bits */
JNIEXPORT jint JNICALL CLS(u)(JNIEnv *env, jclass c)
{
    int n = 0;
    FILE *f = fopen("/proc/sys/kernel/random/entropy_avail", "r");
    if (f) {
        if (fscanf(f, "%d", &n) != 1) n = 0;
        fclose(f);
    }
    return n;
}

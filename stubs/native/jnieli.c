/*
 * Stand-in for the JNIELI library (the natives of com.solrator.toolkit.credentials.JNIELI), the
 * bridge to the desktop login agent, which is not part of the code base. The "agent" is a file:
 * <native.standin.dir>/eli-agent.properties (the Java system property names the folder) with
 * lines key=value:
 *   password=<token PIN>  profileName=<path of the .tkn profile>      (a login on a token)
 *   passKey=<hex> userKey=<hex> passKeyParams=<hex> profilePath=<path>  (a profile file)
 *   roaming=true profile=<file holding the roaming profile>  offline=true
 *   cancel=true  (the user cancels the login; on a password change too)
 * Secrets are handed over masked with the ELIInformation's own key, as the Java side unmasks them.
 * Each login, password change and logout is appended to eli-agent.log in the same folder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CLS(n) Java_com_solrator_toolkit_credentials_JNIELI_##n
#define FATAL "com/solrator/toolkit/exceptions/UserFatalException"
#define CANCELLED "com/solrator/toolkit/exceptions/UserCancelledException"

static void throwMsg(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* the folder named by the system property native.standin.dir */
static int folder(JNIEnv *env, char *out, size_t len)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "native.standin.dir"));
    const char *c;
    if (v == NULL) return 0;
    c = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, len, "%s", c);
    (*env)->ReleaseStringUTFChars(env, v, c);
    return 1;
}

static void logEvent(JNIEnv *env, const char *event)
{
    char dir[2048], path[2100];
    FILE *f;
    if (!folder(env, dir, sizeof dir)) return;
    snprintf(path, sizeof path, "%s/eli-agent.log", dir);
    f = fopen(path, "a");
    if (f) { fprintf(f, "%s\n", event); fclose(f); }
}

typedef struct { char key[64]; char *value; } Entry;

static int readAgent(JNIEnv *env, Entry *e, int max)
{
    char dir[2048], path[2100], line[8192];
    int n = 0;
    FILE *f;
    if (!folder(env, dir, sizeof dir)) { throwMsg(env, FATAL, "The login agent is not running (native.standin.dir is not set)"); return -1; }
    snprintf(path, sizeof path, "%s/eli-agent.properties", dir);
    f = fopen(path, "r");
    if (!f) { throwMsg(env, FATAL, "The login agent has no login to hand over"); return -1; }
    while (n < max && fgets(line, sizeof line, f)) {
        char *eq = strchr(line, '=');
        line[strcspn(line, "\r\n")] = 0;
        if (!eq || line[0] == '#') continue;
        *eq = 0;
        strncpy(e[n].key, line, sizeof e[n].key - 1);
        e[n].key[sizeof e[n].key - 1] = 0;
        e[n].value = strdup(eq + 1);
        n++;
    }
    fclose(f);
    return n;
}

static const char *value(Entry *e, int n, const char *key)
{
    int i;
    for (i = 0; i < n; i++)
        if (strcmp(e[i].key, key) == 0) return e[i].value;
    return NULL;
}

static void setBool(JNIEnv *env, jobject o, const char *f, int v)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), f, "Z");
    if (id) (*env)->SetBooleanField(env, o, id, v ? JNI_TRUE : JNI_FALSE);
}

static void setObj(JNIEnv *env, jobject o, const char *f, const char *sig, jobject v)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), f, sig);
    if (id) (*env)->SetObjectField(env, o, id, v);
}

static void setString(JNIEnv *env, jobject o, const char *f, const char *v)
{
    if (v) setObj(env, o, f, "Ljava/lang/String;", (*env)->NewStringUTF(env, v));
}

/* a secret (plain text, or hex when hex is set) masked with the object's 16-byte key */
static int setSecret(JNIEnv *env, jobject o, const char *f, const char *v, int hex)
{
    unsigned char b[64], key[16];
    jfieldID kid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "m_obfuscationKey", "[B");
    jbyteArray k = (jbyteArray) (*env)->GetObjectField(env, o, kid), a;
    size_t n = 0, i;
    unsigned int x;
    if (!v) return 1;
    if (hex) {
        for (n = 0; n < sizeof b && sscanf(v + 2 * n, "%2x", &x) == 1; n++) b[n] = (unsigned char) x;
    } else {
        n = strlen(v);
        if (n <= sizeof b) memcpy(b, v, n);
    }
    if (n > sizeof key || n > (size_t) (*env)->GetArrayLength(env, k)) {
        throwMsg(env, FATAL, "The login agent cannot hand over a secret longer than 16 bytes");
        return 0;
    }
    (*env)->GetByteArrayRegion(env, k, 0, (jsize) n, (jbyte *) key);
    for (i = 0; i < n; i++) b[i] ^= key[i];
    a = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (const jbyte *) b);
    setObj(env, o, f, "[B", a);
    return 1;
}

static jbyteArray fileBytes(JNIEnv *env, const char *path)
{
    FILE *f = fopen(path, "rb");
    long len;
    unsigned char *b;
    jbyteArray a = NULL;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    b = malloc(len + 1);
    if (fread(b, 1, len, f) == (size_t) len) {
        a = (*env)->NewByteArray(env, (jsize) len);
        (*env)->SetByteArrayRegion(env, a, 0, (jsize) len, (const jbyte *) b);
    }
    free(b);
    fclose(f);
    return a;
}

static int isTrue(const char *v)
{
    return v && strcmp(v, "true") == 0;
}

JNIEXPORT void JNICALL CLS(nativeLogin)(JNIEnv *env, jobject self, jobject user, jobject info, jstring a, jstring b)
{
    Entry e[32];
    int n = readAgent(env, e, 32), i;
    if (n < 0) return;
    if (isTrue(value(e, n, "cancel"))) {
        throwMsg(env, CANCELLED, "The user cancelled the login at the login agent");
    } else if (setSecret(env, info, "m_password", value(e, n, "password"), 0)
               && setSecret(env, info, "m_passKey", value(e, n, "passKey"), 1)
               && setSecret(env, info, "m_userKey", value(e, n, "userKey"), 1)
               && setSecret(env, info, "m_passKeyParams", value(e, n, "passKeyParams"), 1)) {
        setString(env, info, "m_profileName", value(e, n, "profileName"));
        setString(env, info, "m_profilePath", value(e, n, "profilePath"));
        setBool(env, info, "m_isRoaming", isTrue(value(e, n, "roaming")));
        setBool(env, info, "m_offline", isTrue(value(e, n, "offline")));
        if (value(e, n, "profile")) setObj(env, info, "m_profileBytes", "[B", fileBytes(env, value(e, n, "profile")));
        logEvent(env, "login");
    }
    for (i = 0; i < n; i++) free(e[i].value);
}

JNIEXPORT void JNICALL CLS(nativeChangePassword)(JNIEnv *env, jobject self)
{
    Entry e[32];
    int n = readAgent(env, e, 32), i;
    if (n < 0) return;
    if (isTrue(value(e, n, "cancel"))) throwMsg(env, CANCELLED, "The user cancelled the password change at the login agent");
    else logEvent(env, "change-password");
    for (i = 0; i < n; i++) free(e[i].value);
}

JNIEXPORT void JNICALL CLS(nativeLogout)(JNIEnv *env, jobject self)
{
    logEvent(env, "logout");
}

/*
 * Stand-in for the game's native engine (libmadtracks.so): every native method of
 * com.zenlelor.madtracks.mainRenderer as a JNI function. It renders nothing and makes no game
 * decisions (nativeBack returns JNI_FALSE). Each call is logged with its arguments, one line per
 * call, appended to the file named by the environment variable MADTRACKS_ENGINE_LOG (opened in
 * append mode for each call, written, closed), or to stdout when that is unset or empty.
 *
 * Line format: name(arg, arg, ...)
 *   ints and longs in decimal, booleans as true/false, floats with %.1f,
 *   strings in double quotes (\\, \" and control characters escaped), null as null,
 *   byte arrays as [N]"escaped" with N the length; bytes escaped as \r \n \t \0 \\ \" and
 *   other non-printables as \xHH.
 * e.g. nativeInit("/x.apk", "/files", "/docs", 800, 480, false, false)
 *      nativeSetProfile([3]"ab\x01")
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A growable line buffer. */
typedef struct {
    char *data;
    size_t len;
    size_t cap;
} line_t;

static void line_reserve(line_t *l, size_t more)
{
    if (l->len + more + 1 <= l->cap)
        return;
    size_t cap = l->cap ? l->cap : 128;
    while (l->len + more + 1 > cap)
        cap *= 2;
    char *p = realloc(l->data, cap);
    if (p == NULL)
        abort();
    l->data = p;
    l->cap = cap;
}

static void line_putc(line_t *l, char c)
{
    line_reserve(l, 1);
    l->data[l->len++] = c;
    l->data[l->len] = '\0';
}

static void line_printf(line_t *l, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    line_reserve(l, (size_t)n);
    va_start(ap, fmt);
    vsnprintf(l->data + l->len, (size_t)n + 1, fmt, ap);
    va_end(ap);
    l->len += (size_t)n;
}

/* Escapes one byte; with keep_high, bytes >= 0x80 (UTF-8 of strings) are kept as they are. */
static void line_escaped_byte(line_t *l, unsigned char c, int keep_high)
{
    switch (c) {
    case '\r': line_printf(l, "\\r"); return;
    case '\n': line_printf(l, "\\n"); return;
    case '\t': line_printf(l, "\\t"); return;
    case '\0': line_printf(l, "\\0"); return;
    case '\\': line_printf(l, "\\\\"); return;
    case '"':  line_printf(l, "\\\""); return;
    default:
        if ((c >= 0x20 && c < 0x7f) || (keep_high && c >= 0x80))
            line_putc(l, (char)c);
        else
            line_printf(l, "\\x%02x", c);
    }
}

static void line_sep(line_t *l, int *first)
{
    if (!*first)
        line_printf(l, ", ");
    *first = 0;
}

static void arg_int(line_t *l, int *first, jint v)
{
    line_sep(l, first);
    line_printf(l, "%d", (int)v);
}

static void arg_long(line_t *l, int *first, jlong v)
{
    line_sep(l, first);
    line_printf(l, "%lld", (long long)v);
}

static void arg_bool(line_t *l, int *first, jboolean v)
{
    line_sep(l, first);
    line_printf(l, "%s", v ? "true" : "false");
}

static void arg_float(line_t *l, int *first, jfloat v)
{
    line_sep(l, first);
    line_printf(l, "%.1f", (double)v);
}

static void arg_string(line_t *l, int *first, JNIEnv *env, jstring s)
{
    line_sep(l, first);
    if (s == NULL) {
        line_printf(l, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        line_printf(l, "null");
        return;
    }
    line_putc(l, '"');
    for (const unsigned char *p = (const unsigned char *)chars; *p; p++)
        line_escaped_byte(l, *p, 1);
    line_putc(l, '"');
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void arg_bytes(line_t *l, int *first, JNIEnv *env, jbyteArray a)
{
    line_sep(l, first);
    if (a == NULL) {
        line_printf(l, "null");
        return;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    line_printf(l, "[%d]\"", (int)n);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    if (bytes != NULL) {
        for (jsize i = 0; i < n; i++)
            line_escaped_byte(l, (unsigned char)bytes[i], 0);
        (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
    }
    line_putc(l, '"');
}

static void line_begin(line_t *l, const char *name)
{
    l->data = NULL;
    l->len = 0;
    l->cap = 0;
    line_printf(l, "%s(", name);
}

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

/* Closes the line and writes it to the log, then frees it. */
static void line_end(line_t *l)
{
    line_printf(l, ")\n");
    pthread_mutex_lock(&log_lock);
    const char *path = getenv("MADTRACKS_ENGINE_LOG");
    FILE *out = NULL;
    if (path != NULL && path[0] != '\0') {
        out = fopen(path, "a");
        if (out == NULL)
            fprintf(stderr, "engine: cannot open %s, logging to stdout\n", path);
    }
    if (out != NULL) {
        fwrite(l->data, 1, l->len, out);
        fclose(out);
    } else {
        fwrite(l->data, 1, l->len, stdout);
        fflush(stdout);
    }
    pthread_mutex_unlock(&log_lock);
    free(l->data);
    l->data = NULL;
}

#define FN(name) Java_com_zenlelor_madtracks_mainRenderer_##name

JNIEXPORT jboolean JNICALL FN(nativeBack)(JNIEnv *env, jobject self)
{
    line_t l;
    line_begin(&l, "nativeBack");
    line_end(&l);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jobject self)
{
    line_t l;
    line_begin(&l, "nativePause");
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeResume)(JNIEnv *env, jobject self)
{
    line_t l;
    line_begin(&l, "nativeResume");
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeTouchEvent)(JNIEnv *env, jobject self, jint eventType,
        jfloat x, jfloat y, jfloat pressure, jfloat touchWidth, jlong eventTime)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeTouchEvent");
    arg_int(&l, &first, eventType);
    arg_float(&l, &first, x);
    arg_float(&l, &first, y);
    arg_float(&l, &first, pressure);
    arg_float(&l, &first, touchWidth);
    arg_long(&l, &first, eventTime);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeKeyboardText)(JNIEnv *env, jobject self, jint which)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeKeyboardText");
    arg_int(&l, &first, which);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeKeyPressed)(JNIEnv *env, jobject self, jint keyCode)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeKeyPressed");
    arg_int(&l, &first, keyCode);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeKeyReleased)(JNIEnv *env, jobject self, jint keyCode)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeKeyReleased");
    arg_int(&l, &first, keyCode);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jstring packFilePath,
        jstring filesPathRobocode, jstring filesPathDocs, jint width, jint height,
        jboolean lightmapEnabled, jboolean mandatoryDwnl)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeInit");
    arg_string(&l, &first, env, packFilePath);
    arg_string(&l, &first, env, filesPathRobocode);
    arg_string(&l, &first, env, filesPathDocs);
    arg_int(&l, &first, width);
    arg_int(&l, &first, height);
    arg_bool(&l, &first, lightmapEnabled);
    arg_bool(&l, &first, mandatoryDwnl);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jobject self, jint w, jint h)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeResize");
    arg_int(&l, &first, w);
    arg_int(&l, &first, h);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeRender)(JNIEnv *env, jobject self)
{
    line_t l;
    line_begin(&l, "nativeRender");
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeSetProfile)(JNIEnv *env, jobject self, jbyteArray decProfileStr)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeSetProfile");
    arg_bytes(&l, &first, env, decProfileStr);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeUpdatePlayerName)(JNIEnv *env, jobject self, jstring playerName)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeUpdatePlayerName");
    arg_string(&l, &first, env, playerName);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeUpdatePacks)(JNIEnv *env, jobject self, jbyteArray mpValues,
        jbyteArray packs)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeUpdatePacks");
    arg_bytes(&l, &first, env, mpValues);
    arg_bytes(&l, &first, env, packs);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeUpdateProfile)(JNIEnv *env, jobject self, jbyteArray profile)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeUpdateProfile");
    arg_bytes(&l, &first, env, profile);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeOnSoundCompletion)(JNIEnv *env, jobject self, jstring snd)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeOnSoundCompletion");
    arg_string(&l, &first, env, snd);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeOnAccelerometerChanged)(JNIEnv *env, jobject self, jfloat ax,
        jfloat ay, jfloat az)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeOnAccelerometerChanged");
    arg_float(&l, &first, ax);
    arg_float(&l, &first, ay);
    arg_float(&l, &first, az);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeAddMP)(JNIEnv *env, jobject self, jint value)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeAddMP");
    arg_int(&l, &first, value);
    line_end(&l);
}

JNIEXPORT void JNICALL FN(nativeSetUDID)(JNIEnv *env, jobject self, jstring UDID)
{
    line_t l;
    int first = 1;
    line_begin(&l, "nativeSetUDID");
    arg_string(&l, &first, env, UDID);
    line_end(&l);
}

/*
 * Stand-in for the app's native library jni_filtershow_filters, which can't be had.
 * It holds what the Java side calls:
 *  - Dng.nativeDecode: 16-bit Bayer samples to an opaque ARGB Bitmap at half resolution
 *    (one output pixel per 2x2 cell, shrunk further by the sample size), with black level,
 *    white balance gains, camera-to-sRGB matrix and tone curve.
 *  - PhotoModule.nativeSetImage422 / nativeGetImage: a small store of HDR burst frames,
 *    YUV 4:2:2 (YUYV) in, NV21 out.
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define TONE_SIZE 1024
#define MAX_FRAMES 16

static void throwIllegalArgument(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* ---------------------------------------------------------------- DNG decode */

/*
 * Fixed point:
 *   gains[c]  = gain * 2^26 / (1023 - black), so (sample - black) * gains[c] is the white
 *               balanced value with 1.0 = 2^26;
 *   matrix    = camera-to-sRGB in 16.16, the product is shifted back by 16 (still 1.0 = 2^26);
 *   tone      = indexed by the linear value over the same range the curve was built for,
 *               index = value * (1023 - black) / 2^26, clamped to 0..1023.
 */
JNIEXPORT void JNICALL
Java_com_solronia_camera_Dng_nativeDecode(JNIEnv *env, jclass clazz, jobject bitmap,
        jobject data, jint width, jint height, jint left, jint top, jint subWidth,
        jint subHeight, jint pattern, jint stride, jint black, jintArray tone,
        jintArray gains, jintArray matrix)
{
    const uint8_t *raw;
    jint toneTab[TONE_SIZE];
    jint wb[3];
    jint mtx[9];
    int colour[4];
    int toneLen;
    int range;
    int outW, outH;
    int k, x, y;
    jclass bitmapClass;
    jmethodID setPixels;
    jintArray row;
    jint *line;

    (void) clazz;

    if (bitmap == NULL || data == NULL || tone == NULL || gains == NULL || matrix == NULL) {
        throwIllegalArgument(env, "null argument");
        return;
    }
    raw = (const uint8_t *) (*env)->GetDirectBufferAddress(env, data);
    if (raw == NULL || (*env)->GetDirectBufferCapacity(env, data) < 2LL * width * height) {
        throwIllegalArgument(env, "raw data is not a direct buffer of width x height samples");
        return;
    }
    if (stride < 1)
        stride = 1;
    if (left < 0 || top < 0 || subWidth <= 0 || subHeight <= 0
            || (left + subWidth) * 2 > width || (top + subHeight) * 2 > height) {
        throwIllegalArgument(env, "region outside the image");
        return;
    }
    outW = subWidth / stride;
    outH = subHeight / stride;
    if (outW <= 0 || outH <= 0)
        return;

    toneLen = (*env)->GetArrayLength(env, tone);
    if (toneLen > TONE_SIZE)
        toneLen = TONE_SIZE;
    if (toneLen <= 0 || (*env)->GetArrayLength(env, gains) < 3
            || (*env)->GetArrayLength(env, matrix) < 9) {
        throwIllegalArgument(env, "tone, gains or matrix too short");
        return;
    }
    (*env)->GetIntArrayRegion(env, tone, 0, toneLen, toneTab);
    (*env)->GetIntArrayRegion(env, gains, 0, 3, wb);
    (*env)->GetIntArrayRegion(env, matrix, 0, 9, mtx);

    /* byte k of the pattern is the colour (0 R, 1 G, 2 B) of cell position k, row-major */
    for (k = 0; k < 4; k++) {
        colour[k] = (pattern >> (8 * k)) & 0xff;
        if (colour[k] > 2)
            colour[k] = 1;
    }
    range = 1023 - black;
    if (range <= 0)
        range = 1;

    bitmapClass = (*env)->GetObjectClass(env, bitmap);
    setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (setPixels == NULL)
        return;
    row = (*env)->NewIntArray(env, outW);
    if (row == NULL)
        return;
    line = (jint *) malloc(sizeof(jint) * outW);
    if (line == NULL) {
        (*env)->DeleteLocalRef(env, row);
        return;
    }

    for (y = 0; y < outH; y++) {
        for (x = 0; x < outW; x++) {
            int64_t sum[3] = { 0, 0, 0 };
            int cnt[3] = { 0, 0, 0 };
            int64_t cam[3];
            int rgb[3];
            int cx, cy, c, r;

            /* average the stride x stride cells behind this pixel */
            for (cy = 0; cy < stride; cy++) {
                int ry = (top + y * stride + cy) * 2;
                for (cx = 0; cx < stride; cx++) {
                    int rx = (left + x * stride + cx) * 2;
                    for (k = 0; k < 4; k++) {
                        const uint8_t *p = raw + 2 * ((int64_t) (ry + (k >> 1)) * width
                                + rx + (k & 1));
                        int v = (p[0] | (p[1] << 8)) - black;
                        if (v < 0)
                            v = 0;
                        sum[colour[k]] += v;
                        cnt[colour[k]]++;
                    }
                }
            }

            for (c = 0; c < 3; c++)
                cam[c] = cnt[c] ? sum[c] * wb[c] / cnt[c] : 0;

            for (r = 0; r < 3; r++) {
                int64_t v = (mtx[r * 3] * cam[0] + mtx[r * 3 + 1] * cam[1]
                        + mtx[r * 3 + 2] * cam[2]) >> 16;
                int idx;
                v = (v * range) >> 26;
                if (v < 0)
                    v = 0;
                if (v > toneLen - 1)
                    v = toneLen - 1;
                idx = (int) v;
                rgb[r] = toneTab[idx];
                if (rgb[r] < 0)
                    rgb[r] = 0;
                if (rgb[r] > 255)
                    rgb[r] = 255;
            }
            line[x] = (jint) (0xff000000u | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
        }
        (*env)->SetIntArrayRegion(env, row, 0, outW, line);
        (*env)->CallVoidMethod(env, bitmap, setPixels, row, 0, outW, 0, y, outW, 1);
        if ((*env)->ExceptionCheck(env))
            break;
    }

    free(line);
    (*env)->DeleteLocalRef(env, row);
    (*env)->DeleteLocalRef(env, bitmapClass);
}

/* ---------------------------------------------------------------- HDR frames */

/* frames are kept as NV21, converted when they arrive */
static struct {
    uint8_t *nv21;
    int width;
    int height;
} frames[MAX_FRAMES];

static pthread_mutex_t framesLock = PTHREAD_MUTEX_INITIALIZER;

static size_t nv21Size(int width, int height)
{
    return (size_t) width * height + (size_t) (width / 2) * (height / 2) * 2;
}

JNIEXPORT void JNICALL
Java_com_solronia_camera_PhotoModule_nativeSetImage422(JNIEnv *env, jclass clazz,
        jbyteArray data, jint width, jint height, jint index)
{
    const uint8_t *src;
    uint8_t *dst;
    int x, y;

    (void) clazz;

    if (index < 0 || index >= MAX_FRAMES || width <= 0 || height <= 0 || data == NULL) {
        throwIllegalArgument(env, "bad frame index or size");
        return;
    }
    if ((*env)->GetArrayLength(env, data) < 2LL * width * height) {
        throwIllegalArgument(env, "frame shorter than width x height x 2");
        return;
    }

    pthread_mutex_lock(&framesLock);
    if (frames[index].nv21 == NULL || frames[index].width != width
            || frames[index].height != height) {
        free(frames[index].nv21);
        frames[index].nv21 = (uint8_t *) malloc(nv21Size(width, height));
        frames[index].width = width;
        frames[index].height = height;
        if (frames[index].nv21 == NULL) {
            frames[index].width = 0;
            frames[index].height = 0;
            pthread_mutex_unlock(&framesLock);
            return;
        }
    }
    dst = frames[index].nv21;

    src = (const uint8_t *) (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (src == NULL) {
        pthread_mutex_unlock(&framesLock);
        return;
    }

    /* Y0 U Y1 V: luma at every even byte */
    for (y = 0; y < height; y++) {
        const uint8_t *s = src + (size_t) y * width * 2;
        uint8_t *d = dst + (size_t) y * width;
        for (x = 0; x < width; x++)
            d[x] = s[x * 2];
    }

    /* V,U pairs at half size, each the mean of two source rows */
    for (y = 0; y < height / 2; y++) {
        const uint8_t *s0 = src + (size_t) (y * 2) * width * 2;
        const uint8_t *s1 = s0 + (size_t) width * 2;
        uint8_t *d = dst + (size_t) width * height + (size_t) y * (width / 2) * 2;
        for (x = 0; x < width / 2; x++) {
            d[x * 2] = (uint8_t) ((s0[x * 4 + 3] + s1[x * 4 + 3] + 1) >> 1);
            d[x * 2 + 1] = (uint8_t) ((s0[x * 4 + 1] + s1[x * 4 + 1] + 1) >> 1);
        }
    }

    (*env)->ReleasePrimitiveArrayCritical(env, data, (void *) src, JNI_ABORT);
    pthread_mutex_unlock(&framesLock);
}

JNIEXPORT void JNICALL
Java_com_solronia_camera_PhotoModule_nativeGetImage(JNIEnv *env, jclass clazz,
        jbyteArray nv21Out, jint width, jint height, jint index)
{
    size_t size;

    (void) clazz;

    if (index < 0 || index >= MAX_FRAMES || nv21Out == NULL) {
        throwIllegalArgument(env, "bad frame index");
        return;
    }

    pthread_mutex_lock(&framesLock);
    if (frames[index].nv21 == NULL || frames[index].width != width
            || frames[index].height != height) {
        pthread_mutex_unlock(&framesLock);
        throwIllegalArgument(env, "no frame of that size at that index");
        return;
    }
    size = nv21Size(width, height);
    if ((size_t) (*env)->GetArrayLength(env, nv21Out) < size) {
        pthread_mutex_unlock(&framesLock);
        throwIllegalArgument(env, "output shorter than width x height x 3 / 2");
        return;
    }
    (*env)->SetByteArrayRegion(env, nv21Out, 0, (jsize) size, (const jbyte *) frames[index].nv21);
    pthread_mutex_unlock(&framesLock);
}

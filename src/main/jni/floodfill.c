/*
 * Flood fill for com.quavebex.bb.core.utils.FloodFillerNative (library "floodfill").
 *
 * Fills, in place, the 4-connected region around the start pixel whose pixels are within the
 * tolerance of the start pixel's colour. The pixels are read and written through the Java methods
 * of android.graphics.Bitmap (getWidth, getHeight, getPixels, setPixels) rather than jnigraphics,
 * so the same file works on a device and on the host JVM. The bitmap must be mutable, as
 * FloodFillerNative's copy is.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/**
 * True if every channel (alpha, red, green, blue) of the two ARGB colours differs by at most
 * tolerance.
 */
static int withinTolerance(uint32_t a, uint32_t b, int tolerance) {
    for (int shift = 0; shift < 32; shift += 8) {
        int diff = (int) ((a >> shift) & 0xFF) - (int) ((b >> shift) & 0xFF);
        if (diff < 0) diff = -diff;
        if (diff > tolerance) return 0;
    }
    return 1;
}

/**
 * Fills pixels (width * height, row-major ARGB) from (x, y). Every pixel is pushed at most once,
 * as it is marked visited when pushed, so the stack never holds more than width * height indices
 * and a fill colour within the tolerance of the start colour cannot loop. A filled pixel is always
 * visited, so the comparisons only ever see original colours.
 */
static int fill(jint *pixels, int width, int height, int x, int y, jint color, int tolerance) {
    size_t count = (size_t) width * (size_t) height;
    unsigned char *visited = calloc(count, 1);
    size_t *stack = malloc(count * sizeof(size_t));
    if (visited == NULL || stack == NULL) {
        free(visited);
        free(stack);
        return 0;
    }

    size_t start = (size_t) y * (size_t) width + (size_t) x;
    uint32_t target = (uint32_t) pixels[start];
    size_t top = 0;
    stack[top++] = start;
    visited[start] = 1;

    while (top > 0) {
        size_t index = stack[--top];
        pixels[index] = color;
        int px = (int) (index % (size_t) width);
        int py = (int) (index / (size_t) width);

        /* left, right, up, down */
        size_t neighbours[4];
        int n = 0;
        if (px > 0) neighbours[n++] = index - 1;
        if (px < width - 1) neighbours[n++] = index + 1;
        if (py > 0) neighbours[n++] = index - (size_t) width;
        if (py < height - 1) neighbours[n++] = index + (size_t) width;

        for (int i = 0; i < n; i++) {
            size_t next = neighbours[i];
            if (!visited[next] && withinTolerance((uint32_t) pixels[next], target, tolerance)) {
                visited[next] = 1;
                stack[top++] = next;
            }
        }
    }

    free(visited);
    free(stack);
    return 1;
}

/**
 * FloodFillerNative.floodFillNative(bitmap, x, y, color, tolerance). color is an ARGB colour int
 * as Bitmap.getPixels returns them; tolerance is the largest per-channel difference (0-255) from
 * the start pixel that still counts as the same colour, so 0 fills only the exact colour; a
 * negative tolerance counts as 0. A start point outside the bitmap changes nothing.
 */
JNIEXPORT void JNICALL
Java_com_quavebex_bb_core_utils_FloodFillerNative_floodFillNative(JNIEnv *env, jobject thiz,
                                                                  jobject bitmap, jint x, jint y,
                                                                  jint color, jint tolerance) {
    (void) thiz;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");

    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (width <= 0 || height <= 0 || x < 0 || y < 0 || x >= width || y >= height) return;

    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, width, 0, 0, width, height);
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    int filled = fill(pixels, width, height, x, y, color, tolerance < 0 ? 0 : tolerance);
    (*env)->ReleaseIntArrayElements(env, array, pixels, filled ? 0 : JNI_ABORT);
    if (filled) {
        (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    }
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, bitmapClass);
}

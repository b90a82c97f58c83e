/*
 * wavelet_smooth_jni: native side of com.fenvemex.terra.math.WaveletSmoothJni.smooth
 *
 * Wavelet denoising of a spectrum: a multi-level Haar transform, soft
 * thresholding of the detail coefficients at the universal threshold
 * sigma * sqrt(2 ln n), sigma = median(|finest details|) / 0.6745, and the
 * inverse transform.
 *
 * The transform keeps averages and half differences, a = (x0 + x1) / 2 and
 * d = (x0 - x1) / 2, so that a constant comes back exactly. A detail of level j
 * is then the orthonormal Haar coefficient divided by 2^(j/2), and so is the
 * threshold applied to it. An odd element at the end of a level is carried
 * into the next level's approximation as it is.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

static int compare_doubles(const void *a, const void *b)
{
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

static double median(double *values, int count)
{
    qsort(values, count, sizeof(double), compare_doubles);
    return count % 2 ? values[count / 2] : (values[count / 2 - 1] + values[count / 2]) / 2;
}

static double soft_threshold(double d, double t)
{
    if (d > t) return d - t;
    if (d < -t) return d + t;
    return 0;
}

/* one level: x[0, m) becomes the approximation in x[0, (m + 1) / 2) and the details after it */
static void forward(double *x, double *tmp, int m)
{
    int pairs = m / 2, half = (m + 1) / 2;
    for (int i = 0; i < pairs; i++) {
        tmp[i] = (x[2 * i] + x[2 * i + 1]) / 2;
        tmp[half + i] = (x[2 * i] - x[2 * i + 1]) / 2;
    }
    if (m % 2) tmp[pairs] = x[m - 1];
    memcpy(x, tmp, m * sizeof(double));
}

static void inverse(double *x, double *tmp, int m)
{
    int pairs = m / 2, half = (m + 1) / 2;
    for (int i = 0; i < pairs; i++) {
        tmp[2 * i] = x[i] + x[half + i];
        tmp[2 * i + 1] = x[i] - x[half + i];
    }
    if (m % 2) tmp[m - 1] = x[pairs];
    memcpy(x, tmp, m * sizeof(double));
}

static void smooth(double *x, int n)
{
    if (n < 2) return;
    double *tmp = malloc(n * sizeof(double));
    int *lengths = malloc((n + 1) * sizeof(int));   /* lengths[j]: the approximation's length after level j */
    int levels = 0;

    lengths[0] = n;
    while (lengths[levels] > 1) {
        forward(x, tmp, lengths[levels]);
        lengths[levels + 1] = (lengths[levels] + 1) / 2;
        levels++;
    }

    /* noise level from the finest details, in orthonormal units */
    int finest = n - lengths[1];
    for (int i = 0; i < finest; i++) tmp[i] = fabs(x[lengths[1] + i]) * sqrt(2.0);
    double sigma = median(tmp, finest) / 0.6745;
    double threshold = sigma * sqrt(2.0 * log(n));

    for (int j = 1; j <= levels; j++) {
        double t = threshold / pow(2.0, j / 2.0);
        for (int i = lengths[j]; i < lengths[j - 1]; i++) x[i] = soft_threshold(x[i], t);
    }

    for (int j = levels; j >= 1; j--) inverse(x, tmp, lengths[j - 1]);

    free(lengths);
    free(tmp);
}

JNIEXPORT jdoubleArray JNICALL
Java_com_fenvemex_terra_math_WaveletSmoothJni_smooth(JNIEnv *env, jclass clazz, jdoubleArray spectrum)
{
    jsize n = (*env)->GetArrayLength(env, spectrum);
    double *x = malloc(n * sizeof(double));
    (*env)->GetDoubleArrayRegion(env, spectrum, 0, n, x);

    smooth(x, n);

    jdoubleArray result = (*env)->NewDoubleArray(env, n);
    (*env)->SetDoubleArrayRegion(env, result, 0, n, x);
    free(x);
    return result;
}

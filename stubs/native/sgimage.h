/*
 * Stand-in for the sensor maker's native image libraries (libjnisgfdu03/04/05, libjnisgfdetect),
 * which can't be had. Plain image measures shared by the four libraries; each library holds its
 * state in file statics (one sensor per process).
 */
#ifndef SGIMAGE_H
#define SGIMAGE_H

#include <jni.h>
#include <math.h>
#include <string.h>

/* Usable pixel count: w*h, cut to the array length. */
static inline jsize sg_count(JNIEnv *env, jbyteArray img, jint w, jint h)
{
	jsize n = img ? (*env)->GetArrayLength(env, img) : 0;
	long wh = (w > 0 && h > 0) ? (long) w * h : n;
	return wh < n ? (jsize) wh : n;
}

/* Mean and standard deviation of the first n grey values. */
static inline void sg_stats(const unsigned char *p, jsize n, double *mean, double *dev)
{
	double s = 0, q = 0;
	for (jsize i = 0; i < n; i++) {
		s += p[i];
		q += (double) p[i] * p[i];
	}
	*mean = n ? s / n : 0;
	*dev = n ? sqrt(q / n - *mean * *mean) : 0;
}

/* Scales a sw x sh image to dw x dh: box average when smooth, else nearest pixel. */
static inline void sg_resize(const unsigned char *s, int sw, int sh, unsigned char *d, int dw, int dh,
		int smooth)
{
	for (int y = 0; y < dh; y++) {
		for (int x = 0; x < dw; x++) {
			int x0 = x * sw / dw, y0 = y * sh / dh;
			int x1 = smooth ? (x + 1) * sw / dw : x0 + 1, y1 = smooth ? (y + 1) * sh / dh : y0 + 1;
			long sum = 0, n = 0;
			if (x1 <= x0) x1 = x0 + 1;
			if (y1 <= y0) y1 = y0 + 1;
			for (int yy = y0; yy < y1; yy++)
				for (int xx = x0; xx < x1; xx++, n++)
					sum += s[yy * sw + xx];
			d[y * dw + x] = (unsigned char) (sum / n);
		}
	}
}

/*
 * 101 exposures, from the brightest at 0 down to the darkest at 100. A slower test read
 * (elapsed ms) means a more sensitive sensor, so the range is scaled down by it.
 */
static inline jboolean sg_range(JNIEnv *env, jlong defExposure, jint elapsedMs, jintArray table)
{
	jint t[101];
	if (table == NULL || elapsedMs < 0 || (*env)->GetArrayLength(env, table) < 101)
		return JNI_FALSE;
	double top = 2.0 * defExposure * 100.0 / (100.0 + elapsedMs);
	for (int i = 0; i <= 100; i++)
		t[i] = (jint) (top * pow(0.96, i)) + 1;
	(*env)->SetIntArrayRegion(env, table, 0, 101, t);
	return JNI_TRUE;
}

/* Copies the centred cw x ch window of a fw x fh image. */
static inline void sg_crop(const unsigned char *s, int fw, int fh, unsigned char *d, int cw, int ch)
{
	int x0 = (fw - cw) / 2, y0 = (fh - ch) / 2;
	for (int y = 0; y < ch; y++)
		memcpy(d + y * cw, s + (y0 + y) * fw + x0, cw);
}

#endif

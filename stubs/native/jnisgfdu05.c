/* Stand-in for libjnisgfdu05 (native half of ValdaTor.Driver.Fdu05ISensor); see sgimage.h. */
#include "sgimage.h"

#define F(name) Java_ValdaTor_Driver_Fdu05ISensor_##name

static int captureW, captureH, frameW, frameH;

JNIEXPORT jlong JNICALL F(jniIsensor_1Create)(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jlong JNICALL F(jniIsensor_1Terminate)(JNIEnv *env, jobject self)
{
	return 0;
}

/*
 * Takes the capture window from the calibration block's header (after version and length: left, top,
 * width, height, little-endian shorts, as TemplateParser reads them) and the output frame size;
 * 3 without the device's calibration block.
 */
JNIEXPORT jlong JNICALL F(jniInitDevice)(JNIEnv *env, jobject self, jbyteArray calibration, jint type,
		jlong a, jint b, jint c, jlong d, jint gain, jlong e, jlong f, jint pixelCount, jint cw, jint ch,
		jint bufferSize, jint fw, jint fh, jint g, jint h)
{
	unsigned char window[4];
	if (calibration == NULL || (*env)->GetArrayLength(env, calibration) < 14 || fw <= 0 || fh <= 0)
		return 3;
	(*env)->GetByteArrayRegion(env, calibration, 10, 4, (jbyte *) window);
	captureW = window[0] | window[1] << 8;
	captureH = window[2] | window[3] << 8;
	if (captureW == 0 || captureH == 0)
		return 3;
	frameW = fw;
	frameH = fh;
	return 0;
}

/* Scales the capture window to the output frame. */
JNIEXPORT jlong JNICALL F(jniDoModify)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out)
{
	if (in == NULL || out == NULL || frameW == 0 || (*env)->GetArrayLength(env, in) < captureW * captureH
			|| (*env)->GetArrayLength(env, out) < frameW * frameH)
		return 3;
	jbyte *s = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, out, NULL);
	sg_resize((unsigned char *) s, captureW, captureH, (unsigned char *) d, frameW, frameH, 1);
	(*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, d, 0);
	return 0;
}

JNIEXPORT jlong JNICALL F(jniBrightnessUtilGetDefaultExposure)(JNIEnv *env, jobject self, jint limit, jint bits)
{
	return 0x2000;
}

JNIEXPORT jboolean JNICALL F(jniBrightnessUtilGetBrightnessRange)(JNIEnv *env, jobject self, jint limit,
		jint bits, jint elapsedMs, jint width, jintArray table)
{
	return sg_range(env, 0x2000, elapsedMs, table);
}

/* Black-level compensation: the darkest grey of the w x h image is taken off every pixel. */
JNIEXPORT void JNICALL F(BlcPixelCompensation)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h,
		jlong exposure)
{
	jsize n = sg_count(env, img, w, h);
	if (n == 0)
		return;
	jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
	unsigned char *p = (unsigned char *) b;
	int min = 255;
	for (jsize i = 0; i < n; i++)
		if (p[i] < min) min = p[i];
	for (jsize i = 0; i < n; i++)
		p[i] -= min;
	(*env)->ReleaseByteArrayElements(env, img, b, 0);
}

/* Quality 0..100 from the contrast of the w x h image: a grey deviation of 64 or more gives 100. */
JNIEXPORT jint JNICALL F(IprocUtilCheckImageQuality2)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	jsize n = sg_count(env, img, w, h);
	double mean, dev;
	if (n == 0)
		return 0;
	jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
	sg_stats((unsigned char *) b, n, &mean, &dev);
	(*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
	return dev >= 64 ? 100 : (jint) (dev * 100 / 64);
}

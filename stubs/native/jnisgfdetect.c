/* Stand-in for libjnisgfdetect (native half of ValdaTor.Driver.FakeDetect); see sgimage.h. */
#include "sgimage.h"

#define F(name) Java_ValdaTor_Driver_FakeDetect_##name

/* A live finger's ridges give contrast: below this grey deviation the image counts as fake. */
#define FAKE_DEV 12.0
/* Grey band that needs no brightness change. */
#define TARGET 128
#define BAND 24

static int deviceId, width, height, brightness = 50;

JNIEXPORT void JNICALL F(jniFakeDetect_1Create)(JNIEnv *env, jobject self)
{
	deviceId = width = height = 0;
	brightness = 50;
}

JNIEXPORT void JNICALL F(jniFakeDetect_1Terminate)(JNIEnv *env, jobject self)
{
	deviceId = width = height = 0;
}

JNIEXPORT jlong JNICALL F(Initialize)(JNIEnv *env, jobject self, jint type, jint index, jint w, jint h,
		jint defaultBrightness, jbyteArray params, jboolean enable)
{
	deviceId = type;
	width = w;
	height = h;
	brightness = (defaultBrightness >= 0 && defaultBrightness <= 100) ? defaultBrightness : 50;
	return 0;
}

JNIEXPORT jint JNICALL F(FakeAlgoGetFakeBrightness)(JNIEnv *env, jobject self)
{
	return brightness;
}

JNIEXPORT jint JNICALL F(GetFakeBrightness)(JNIEnv *env, jobject self)
{
	return brightness;
}

JNIEXPORT jint JNICALL F(GetDeviceId)(JNIEnv *env, jobject self)
{
	return deviceId;
}

/* Fake when the image is flat; p1, p2 and p3 get the mean grey, its deviation and the pixel count. */
JNIEXPORT jboolean JNICALL F(FakeAlgoIsFakeDetected)(JNIEnv *env, jobject self, jbyteArray img,
		jintArray p1, jintArray p2, jintArray p3)
{
	jsize n = sg_count(env, img, width, height);
	double mean, dev;
	jbyte *b = n ? (*env)->GetByteArrayElements(env, img, NULL) : NULL;
	sg_stats((unsigned char *) b, n, &mean, &dev);
	if (b)
		(*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
	jint v[3] = { (jint) mean, (jint) dev, n };
	jintArray out[3] = { p1, p2, p3 };
	for (int i = 0; i < 3; i++)
		if (out[i] != NULL && (*env)->GetArrayLength(env, out[i]) > 0)
			(*env)->SetIntArrayRegion(env, out[i], 0, 1, &v[i]);
	return n == 0 || dev < FAKE_DEV;
}

/* Mean grey of the w x h image. */
JNIEXPORT jint JNICALL F(GetGrayQuality)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img,
		jboolean flag)
{
	jsize n = sg_count(env, img, w, h);
	double mean = 0, dev;
	if (n) {
		jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
		sg_stats((unsigned char *) b, n, &mean, &dev);
		(*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
	}
	return (jint) mean;
}

/*
 * The brightness level (0..100, higher is darker) that brings the measured grey back into the
 * target band, or -1 when it is already there.
 */
JNIEXPORT jint JNICALL F(GetSmartBrightness)(JNIEnv *env, jobject self, jint grey, jint current,
		jint fallback, jboolean flag)
{
	if (grey >= TARGET - BAND && grey <= TARGET + BAND)
		return -1;
	int level = current + (grey - TARGET) / 4;
	return level < 0 ? 0 : level > 100 ? 100 : level;
}

/* Rows whose mean grey jumps by more than 32 from both neighbours. */
static int lines(JNIEnv *env, jint w, jint h, jbyteArray img)
{
	jsize n = sg_count(env, img, w, h);
	int count = 0;
	if (w <= 0 || n < w * 3)
		return 0;
	jbyte *b = (*env)->GetByteArrayElements(env, img, NULL);
	unsigned char *p = (unsigned char *) b;
	int rows = n / w;
	double prev = 0, cur = 0, next;
	for (int y = 0; y < rows; y++) {
		long s = 0;
		for (int x = 0; x < w; x++)
			s += p[y * w + x];
		next = (double) s / w;
		if (y >= 2 && fabs(cur - prev) > 32 && fabs(cur - next) > 32)
			count++;
		prev = cur;
		cur = next;
	}
	(*env)->ReleaseByteArrayElements(env, img, b, JNI_ABORT);
	return count;
}

JNIEXPORT jboolean JNICALL F(IsLinedImage__II_3B)(JNIEnv *env, jobject self, jint w, jint h, jbyteArray img)
{
	return lines(env, w, h, img) > 0;
}

JNIEXPORT jboolean JNICALL F(IsLinedImage__II_3BI_3I)(JNIEnv *env, jobject self, jint w, jint h,
		jbyteArray img, jint minLines, jintArray counts)
{
	jint n = lines(env, w, h, img);
	if (counts != NULL && (*env)->GetArrayLength(env, counts) > 0)
		(*env)->SetIntArrayRegion(env, counts, 0, 1, &n);
	return n >= minLines;
}

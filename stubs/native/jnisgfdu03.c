/* Stand-in for libjnisgfdu03 (native half of ValdaTor.Driver.Fdu03ISensor); see sgimage.h. */
#include "sgimage.h"

#define F(name) Java_ValdaTor_Driver_Fdu03ISensor_##name

static jint brightness[101];
static int haveTable;
static int mode, sensorType;

JNIEXPORT jlong JNICALL F(Isensor_1Create)(JNIEnv *env, jobject self)
{
	haveTable = 0;
	return 1;
}

JNIEXPORT jlong JNICALL F(Isensor_1Terminate)(JNIEnv *env, jobject self)
{
	haveTable = 0;
	return 0;
}

JNIEXPORT jlong JNICALL F(jniInitDevice)(JNIEnv *env, jobject self, jint devMode, jint type)
{
	mode = devMode;
	sensorType = type;
	return 0;
}

/* 3 when either image is too small for its size. */
JNIEXPORT jlong JNICALL F(jniResizeImage)(JNIEnv *env, jobject self, jbyteArray src, jint sw, jint sh,
		jbyteArray dst, jint dw, jint dh, jint type, jboolean smooth)
{
	if (src == NULL || dst == NULL || sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0
			|| (*env)->GetArrayLength(env, src) < sw * sh || (*env)->GetArrayLength(env, dst) < dw * dh)
		return 3;
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	sg_resize((unsigned char *) s, sw, sh, (unsigned char *) d, dw, dh, smooth);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return 0;
}

/* A 4 x 4 black and white checker in the corner that right and bottom select. */
static void mark(JNIEnv *env, jbyteArray img, jint w, jint h, int right, int bottom)
{
	if (img == NULL || w < 4 || h < 4 || (*env)->GetArrayLength(env, img) < w * h)
		return;
	int x0 = right ? w - 4 : 0, y0 = bottom ? h - 4 : 0;
	for (int y = 0; y < 4; y++)
		for (int x = 0; x < 4; x++) {
			jbyte v = ((x + y) & 1) ? (jbyte) 0xFF : 0;
			(*env)->SetByteArrayRegion(env, img, (y0 + y) * w + x0 + x, 1, &v);
		}
}

JNIEXPORT void JNICALL F(jniSetLTWaterM)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h)
{
	mark(env, img, w, h, 0, 0);
}

JNIEXPORT void JNICALL F(jniSetRTWaterM)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h)
{
	mark(env, img, w, h, 1, 0);
}

JNIEXPORT void JNICALL F(jniSetLBWaterM)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h)
{
	mark(env, img, w, h, 0, 1);
}

JNIEXPORT void JNICALL F(jniSetRBWaterM)(JNIEnv *env, jobject self, jbyteArray img, jint w, jint h)
{
	mark(env, img, w, h, 1, 1);
}

JNIEXPORT jlong JNICALL F(jniBrightnessUtilGetDefaultExposure)(JNIEnv *env, jobject self, jint m, jint type)
{
	return 524288;
}

JNIEXPORT jboolean JNICALL F(jniBrightnessUtilGetBrightnessRange)(JNIEnv *env, jobject self, jint m,
		jint type, jint elapsedMs, jintArray table)
{
	return sg_range(env, 524288, elapsedMs, table);
}

JNIEXPORT void JNICALL F(jniSetBrightnessTable)(JNIEnv *env, jobject self, jintArray table)
{
	if (table != NULL && (*env)->GetArrayLength(env, table) >= 101) {
		(*env)->GetIntArrayRegion(env, table, 0, 101, brightness);
		haveTable = 1;
	}
}

/* The exposure of brightness level 0..100: the table once set, else the default range. */
JNIEXPORT jlong JNICALL F(jniGetExposureTime)(JNIEnv *env, jobject self, jint level)
{
	if (level < 0) level = 0;
	if (level > 100) level = 100;
	if (haveTable)
		return brightness[level];
	return (jlong) (2.0 * 524288 * pow(0.96, level)) + 1;
}

/* Stand-in for libjnisgfdu04 (native half of ValdaTor.Driver.Fdu04ISensor); see sgimage.h. */
#include "sgimage.h"

#define F(name) Java_ValdaTor_Driver_Fdu04ISensor_##name

static int fullW = 640, fullH = 480, cropW, cropH, model;
static double blackLevel;

JNIEXPORT jlong JNICALL F(jniIsensor_1Create)(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jlong JNICALL F(jniIsensor_1Terminate)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jlong JNICALL F(jniInitParametersOfImage)(JNIEnv *env, jobject self, jint m)
{
	model = m;
	return m == 4 ? 0 : 61;
}

JNIEXPORT jlong JNICALL F(jniSetImageCoordinates)(JNIEnv *env, jobject self, jint m)
{
	fullW = 640;
	fullH = 480;
	return 0;
}

JNIEXPORT jlong JNICALL F(jniSetImageWidthHeight)(JNIEnv *env, jobject self, jint m)
{
	cropW = 258;
	cropH = 336;
	return 0;
}

/* Crops the centred 258 x 336 window out of the 640 x 480 frame and lifts it by the black level. */
JNIEXPORT jlong JNICALL F(jniDoModify)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out)
{
	if (in == NULL || out == NULL || cropW == 0 || (*env)->GetArrayLength(env, in) < fullW * fullH
			|| (*env)->GetArrayLength(env, out) < cropW * cropH)
		return 3;
	jbyte *s = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, out, NULL);
	unsigned char *p = (unsigned char *) d;
	sg_crop((unsigned char *) s, fullW, fullH, p, cropW, cropH);
	for (int i = 0; i < cropW * cropH; i++)
		p[i] = p[i] > blackLevel ? (unsigned char) (p[i] - blackLevel) : 0;
	(*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, d, 0);
	return 0;
}

/* Device init: the darkest grey of the quarter-size calibration frame becomes the black level. */
JNIEXPORT jlong JNICALL F(jniInitDevice)(JNIEnv *env, jobject self, jbyteArray frame)
{
	if (frame == NULL)
		return 3;
	jsize n = (*env)->GetArrayLength(env, frame);
	jbyte *p = (*env)->GetByteArrayElements(env, frame, NULL);
	int min = 255;
	for (jsize i = 0; i < n; i++)
		if (((unsigned char *) p)[i] < min) min = ((unsigned char *) p)[i];
	(*env)->ReleaseByteArrayElements(env, frame, p, JNI_ABORT);
	blackLevel = n ? min : 0;
	return 0;
}

JNIEXPORT jlong JNICALL F(BrightnessUtilGetDefaultExposure)(JNIEnv *env, jobject self, jint m, jint i)
{
	return 122880;
}

JNIEXPORT jboolean JNICALL F(BrightnessUtilGetBrightnessRange)(JNIEnv *env, jobject self, jint m,
		jint exp, jint elapsedMs, jintArray table)
{
	return sg_range(env, 122880, elapsedMs, table);
}

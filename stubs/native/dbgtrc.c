/*
 * Stand-in for the native dbgtrc library (libdbgtrc), which asks the connected target. This one
 * answers from Java system properties:
 *   dbgtrc.dir      the dbgtrc install folder, ending with a path separator
 *   dbgtrc.devices  the connected devices' IDs separated by ',' (0x for hexadecimal); none when unset
 *   dbgtrc.cores    fullPathName=coreName,coreType entries separated by ';'
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 16

/* Copies the system property into buf and returns buf, or NULL when it is not set */
static char *getSetting(JNIEnv *env, const char *name, char *buf, size_t size) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, getProperty, (*env)->NewStringUTF(env, name));
	if(value == NULL) {
		return NULL;
	}
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return buf;
}

static int getDevices(JNIEnv *env, jint *ids) {
	char buf[4096], *save;
	int count = 0;
	if(getSetting(env, "dbgtrc.devices", buf, sizeof buf) == NULL) {
		return 0;
	}
	for(char *id = strtok_r(buf, ",", &save); id != NULL && count < MAX_DEVICES; id = strtok_r(NULL, ",", &save)) {
		ids[count++] = (jint)strtoul(id, NULL, 0);
	}
	return count;
}

JNIEXPORT jstring JNICALL Java_com_ti_dbgtrc_webapp_CloudTraceInterface_getDbgTrcDir(JNIEnv *env, jobject self) {
	char buf[4096];
	return getSetting(env, "dbgtrc.dir", buf, sizeof buf) ? (*env)->NewStringUTF(env, buf) : NULL;
}

JNIEXPORT jint JNICALL Java_com_ti_dbgtrc_webapp_CloudTraceInterface_getNumDevicesJava(JNIEnv *env, jobject self) {
	jint ids[MAX_DEVICES];
	return getDevices(env, ids);
}

JNIEXPORT jint JNICALL Java_com_ti_dbgtrc_webapp_CloudTraceInterface_getDeviceIDJava(JNIEnv *env, jobject self, jint index) {
	jint ids[MAX_DEVICES];
	return index >= 0 && index < getDevices(env, ids) ? ids[index] : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_ti_dbgtrc_webapp_CloudTraceInterface_getProcessorInfoJava(JNIEnv *env, jobject self, jstring fullPathName) {
	char buf[4096], *save;
	jobjectArray result = NULL;
	const char *path = (*env)->GetStringUTFChars(env, fullPathName, NULL);
	if(getSetting(env, "dbgtrc.cores", buf, sizeof buf) != NULL) {
		for(char *entry = strtok_r(buf, ";", &save); entry != NULL && result == NULL; entry = strtok_r(NULL, ";", &save)) {
			char *name = strchr(entry, '=');
			char *type = name ? strchr(name, ',') : NULL;
			if(type == NULL) {
				continue;
			}
			*name++ = '\0';
			*type++ = '\0';
			if(strcmp(entry, path) == 0) {
				result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
				(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, name));
				(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, type));
			}
		}
	}
	(*env)->ReleaseStringUTFChars(env, fullPathName, path);
	return result;
}

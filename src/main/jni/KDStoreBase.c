/*
 * KDStoreBase.ValidateBilling: true only for the Play Store's billing action
 */

#include <jni.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_g5e_google_KDStoreBase_ValidateBilling(JNIEnv *env, jclass cls, jstring id)
{
	const char *action;
	jboolean valid;

	action = (*env)->GetStringUTFChars(env, id, NULL);
	valid = strcmp(action, "com.android.vending.billing.InAppBillingService.BIND") == 0 ? JNI_TRUE : JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, id, action);
	return valid;
}

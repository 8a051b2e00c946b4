/*
 * Stand-in for the device's trustlet bridge, the native library simlockjni (see STANDINS.md).
 * Only the three natives TrustletProtocol calls. It remembers, in process memory, the IMEI of its
 * last acknowledged attestation and what its last request was.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define IMEI_SIZE 16

static unsigned char acknowledged_imei[IMEI_SIZE];
static unsigned char pending_imei[IMEI_SIZE];
static int last_was_attestation;
static int last_unlock_type;

static jbyteArray new_array(JNIEnv *env, const unsigned char *bytes, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && length > 0)
        (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

static void throw_simlock(JNIEnv *env, int code, const char *message)
{
    jclass cls = (*env)->FindClass(env, "com/torreren/simlock/SimLockException");
    if (cls == NULL)
        return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, message);
    jobject exception = (*env)->NewObject(env, cls, ctor, (jint) code, text);
    if (exception != NULL)
        (*env)->Throw(env, (jthrowable) exception);
}

static unsigned int read_u32(const unsigned char *p)
{
    return ((unsigned int) p[0] << 24) | ((unsigned int) p[1] << 16) | ((unsigned int) p[2] << 8) | p[3];
}

JNIEXPORT jbyteArray JNICALL
Java_com_torreren_simlock_TrustletProtocol_createAttestationRequest(JNIEnv *env, jclass cls, jbyteArray imei)
{
    jsize length = imei == NULL ? 0 : (*env)->GetArrayLength(env, imei);
    unsigned char request[1 + 256];
    if (length > 256)
        length = 256;
    request[0] = 'A';
    memset(pending_imei, 0, IMEI_SIZE);
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, imei, 0, length, (jbyte *) request + 1);
        memcpy(pending_imei, request + 1, length < IMEI_SIZE ? length : IMEI_SIZE);
    }
    last_was_attestation = 1;
    last_unlock_type = 0;
    return new_array(env, request, 1 + length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_torreren_simlock_TrustletProtocol_createUnlockRequest(JNIEnv *env, jclass cls, jbyteArray imsi, jint type)
{
    jsize length = imsi == NULL ? 0 : (*env)->GetArrayLength(env, imsi);
    unsigned char request[2 + IMEI_SIZE + 256];
    if (length > 256)
        length = 256;
    request[0] = 'U';
    request[1] = (unsigned char) type;
    memcpy(request + 2, acknowledged_imei, IMEI_SIZE);
    if (length > 0)
        (*env)->GetByteArrayRegion(env, imsi, 0, length, (jbyte *) request + 2 + IMEI_SIZE);
    last_was_attestation = 0;
    last_unlock_type = type;
    return new_array(env, request, 2 + IMEI_SIZE + length);
}

JNIEXPORT jbyteArray JNICALL
Java_com_torreren_simlock_TrustletProtocol_processResponse(JNIEnv *env, jclass cls, jbyteArray response, jbyteArray reboot)
{
    char message[512];
    jsize length = response == NULL ? 0 : (*env)->GetArrayLength(env, response);
    jbyte *bytes = length > 0 ? (*env)->GetByteArrayElements(env, response, NULL) : NULL;
    const unsigned char *data = (const unsigned char *) bytes;
    jbyteArray result = NULL;

    if (length > 0 && data[0] == '<') {
        result = new_array(env, data + 1, length - 1);
        if (last_was_attestation)
            memcpy(acknowledged_imei, pending_imei, IMEI_SIZE);
        if ((last_unlock_type == 1 || last_unlock_type == 2) && reboot != NULL
                && (*env)->GetArrayLength(env, reboot) > 0) {
            jbyte one = 1;
            (*env)->SetByteArrayRegion(env, reboot, 0, 1, &one);
        }
    } else if (length >= 16 && data[0] == 0x28) {
        unsigned int error = read_u32(data + 8);
        unsigned int text_length = read_u32(data + 12);
        if (error != 0) {
            if (text_length > (unsigned int) (length - 16))
                text_length = length - 16;
            if (text_length > 400)
                text_length = 400;
            int n = snprintf(message, sizeof message, "Remote server error %u: ", error);
            memcpy(message + n, data + 16, text_length);
            message[n + text_length] = '\0';
            throw_simlock(env, 6, message);
        } else {
            unsigned char confirmation[5];
            confirmation[0] = 'C';
            memcpy(confirmation + 1, data + 4, 4);
            result = new_array(env, confirmation, 5);
        }
    } else if (length > 0 && data[0] == 0x29) {
        throw_simlock(env, 5, "Trustlet error code #16781312");
    } else {
        snprintf(message, sizeof message, "Trustlet error code #%d", length > 0 ? data[0] : 0);
        throw_simlock(env, 5, message);
    }

    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, response, bytes, JNI_ABORT);
    return result;
}

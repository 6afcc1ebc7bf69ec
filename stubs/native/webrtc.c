/*
 * Stand-in for the app's native video library (libwebrtc.so) and its GStreamer pipeline: no pipeline is built.
 * It keeps the peer's host; createPipe opens a UDP socket to that host at the RTP port. As a pipeline would,
 * callOtherParty reports "data needed" through RtpNative.onPipelineStatusChange and the first buffer pushed after
 * it "playing, data needed"; pushBuffer sends each pushed buffer there as one datagram; endCall stops sending and
 * reports "not playing", destroyPipe and cleanup close the socket.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    char host[256];
    int sock;
    int sending;
    int playing;
    struct sockaddr_storage peer;
    socklen_t peer_len;
    pthread_mutex_t lock;
} rtp_state;

static jfieldID native_rtp_field;
static jmethodID status_method;

static rtp_state *state_of(JNIEnv *env, jobject self) {
    rtp_state *s = (rtp_state *) (intptr_t) (*env)->GetLongField(env, self, native_rtp_field);
    if (s == NULL) {
        s = calloc(1, sizeof(rtp_state));
        s->sock = -1;
        pthread_mutex_init(&s->lock, NULL);
        (*env)->SetLongField(env, self, native_rtp_field, (jlong) (intptr_t) s);
    }
    return s;
}

static void report(JNIEnv *env, jobject self, int playing, int data_needed) {
    (*env)->CallVoidMethod(env, self, status_method, (jboolean) playing, (jboolean) data_needed);
}

static void close_pipe(rtp_state *s) {
    pthread_mutex_lock(&s->lock);
    s->sending = 0;
    if (s->sock >= 0) close(s->sock);
    s->sock = -1;
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeClassInit(JNIEnv *env, jclass cls) {
    native_rtp_field = (*env)->GetFieldID(env, cls, "native_rtp", "J");
    status_method = (*env)->GetMethodID(env, cls, "onPipelineStatusChange", "(ZZ)V");
}

JNIEXPORT jstring JNICALL Java_com_lordera_rtp_RtpNative_nativeGetGStreamerInfo(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "GStreamer stand-in: RTP payload sent as plain UDP datagrams");
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeStorePeerHostname(JNIEnv *env, jobject self, jstring host) {
    rtp_state *s = state_of(env, self);
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    pthread_mutex_lock(&s->lock);
    snprintf(s->host, sizeof(s->host), "%s", text);
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseStringUTFChars(env, host, text);
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeCreatePipe(JNIEnv *env, jobject self, jint pipeline, jint port) {
    rtp_state *s = state_of(env, self);
    close_pipe(s);
    char service[16];
    snprintf(service, sizeof(service), "%d", port);
    struct addrinfo hints = {0}, *found = NULL;
    hints.ai_socktype = SOCK_DGRAM;
    pthread_mutex_lock(&s->lock);
    if (s->host[0] != 0 && getaddrinfo(s->host, service, &hints, &found) == 0) {
        s->sock = socket(found->ai_family, SOCK_DGRAM, 0);
        memcpy(&s->peer, found->ai_addr, found->ai_addrlen);
        s->peer_len = found->ai_addrlen;
        freeaddrinfo(found);
    }
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeCallOtherParty(JNIEnv *env, jobject self, jstring codec, jint pipeline) {
    rtp_state *s = state_of(env, self);
    pthread_mutex_lock(&s->lock);
    s->sending = s->sock >= 0;
    s->playing = 0;
    int sending = s->sending;
    pthread_mutex_unlock(&s->lock);
    if (sending) report(env, self, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_lordera_rtp_RtpNative_nativePushBuffer(JNIEnv *env, jobject self, jbyteArray buffer, jint size, jint pipeline) {
    rtp_state *s = state_of(env, self);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    int result = -1, started = 0;
    pthread_mutex_lock(&s->lock);
    if (s->sending && s->sock >= 0 && size <= (*env)->GetArrayLength(env, buffer)) {
        result = sendto(s->sock, bytes, (size_t) size, 0, (struct sockaddr *) &s->peer, s->peer_len) == size ? 0 : -1;
        started = result == 0 && !s->playing;
        if (started) s->playing = 1;
    }
    pthread_mutex_unlock(&s->lock);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    if (started) report(env, self, 1, 1);
    return result;
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeEndCall(JNIEnv *env, jobject self, jint pipeline) {
    rtp_state *s = state_of(env, self);
    pthread_mutex_lock(&s->lock);
    int was_sending = s->sending;
    s->sending = 0;
    s->playing = 0;
    pthread_mutex_unlock(&s->lock);
    if (was_sending) report(env, self, 0, 0);
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeDestroyPipe(JNIEnv *env, jobject self, jint pipeline) {
    close_pipe(state_of(env, self));
}

JNIEXPORT void JNICALL Java_com_lordera_rtp_RtpNative_nativeCleanup(JNIEnv *env, jobject self) {
    rtp_state *s = (rtp_state *) (intptr_t) (*env)->GetLongField(env, self, native_rtp_field);
    if (s == NULL) return;
    close_pipe(s);
    pthread_mutex_destroy(&s->lock);
    free(s);
    (*env)->SetLongField(env, self, native_rtp_field, 0);
}

/*
 * Stand-in for the vendor's native SIP user agent (libzentalia_comms) behind LPAVSCommsJNI. It keeps one
 * call: an incoming-call directive (IncomingCall, payload {"displayName": ...}) rings in, an outgoing one
 * (Dial, payload {"displayName": ...}) rings out, a phone call directive (DialNative, payload
 * {"number": ...}) asks the phone to dial; accept makes the call active, stop ends it, the mute flags are
 * kept. Each change goes back through onStateUpdated and, as an event for AVS, through onSendEvent.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char state[32] = "IDLE";
static char call_id[32] = "";
static char display_name[128] = "";
static int self_muted, other_muted, native_call, call_counter, started;

/* Copies the string value of "key" in a flat JSON object into out; empty when absent. */
static void json_string(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    const char *p;
    size_t n = 0;
    out[0] = 0;
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    p = json ? strstr(json, pattern) : NULL;
    if (!p) return;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return;
    p = strchr(p, '"');
    if (!p) return;
    for (p++; *p && *p != '"' && n + 1 < size; p++) {
        if (*p == '\\' && p[1]) p++;
        out[n++] = *p;
    }
    out[n] = 0;
}

static void set_state(const char *s) {
    snprintf(state, sizeof state, "%s", s);
}

/* Reports the current state to the Java side: onStateUpdated, then onSendEvent for AVS. */
static void report(JNIEnv *env, jobject thiz) {
    char payload[256];
    jclass infoClass = (*env)->FindClass(env, "com/zentalia/comms/SipUserAgentStateInfo");
    jmethodID ctor = (*env)->GetMethodID(env, infoClass, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)V");
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jobject info;
    pthread_mutex_lock(&lock);
    info = (*env)->NewObject(env, infoClass, ctor, (*env)->NewStringUTF(env, state),
            (*env)->NewStringUTF(env, call_id), (*env)->NewStringUTF(env, display_name),
            (jboolean) self_muted, (jboolean) other_muted);
    snprintf(payload, sizeof payload, "{\"callId\":\"%s\",\"state\":\"%s\",\"selfMuted\":%s,\"otherMuted\":%s}",
            call_id, state, self_muted ? "true" : "false", other_muted ? "true" : "false");
    pthread_mutex_unlock(&lock);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onStateUpdated",
            "(Lcom/zentalia/comms/SipUserAgentStateInfo;)V"), info);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onSendEvent",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, "Alexa.Comms.PhoneCallController"),
            (*env)->NewStringUTF(env, "CallStateChanged"), (*env)->NewStringUTF(env, payload));
}

static int call_java_int(JNIEnv *env, jobject thiz, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, name, "()I"));
}

static void new_call(const char *name, const char *new_state, int is_native) {
    snprintf(call_id, sizeof call_id, "call-%d", ++call_counter);
    snprintf(display_name, sizeof display_name, "%s", name);
    set_state(new_state);
    self_muted = other_muted = 0;
    native_call = is_native;
}

JNIEXPORT void JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_initSipUserAgent(JNIEnv *env, jobject thiz,
        jstring certs, jstring type, jstring domain) {
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_startSipUserAgent(JNIEnv *env, jobject thiz, jstring ip) {
    started = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_stop(JNIEnv *env, jobject thiz) {
    started = 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleDirective(JNIEnv *env, jobject thiz,
        jstring jname, jstring jpayload) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *payload = jpayload ? (*env)->GetStringUTFChars(env, jpayload, NULL) : NULL;
    char value[128];
    int result = 0, changed = 0, dial = 0;
    pthread_mutex_lock(&lock);
    if (strcmp(name, "IncomingCall") == 0 && strcmp(state, "IDLE") == 0) {
        json_string(payload, "displayName", value, sizeof value);
        new_call(value, "INBOUND_RINGING", 0);
        changed = 1;
    } else if (strcmp(name, "Dial") == 0 && strcmp(state, "IDLE") == 0) {
        json_string(payload, "displayName", value, sizeof value);
        new_call(value, "OUTBOUND_RINGING", 0);
        changed = 1;
    } else if (strcmp(name, "DialNative") == 0 && strcmp(state, "IDLE") == 0) {
        json_string(payload, "number", value, sizeof value);
        new_call(value, "OUTBOUND_RINGING", 1);
        changed = dial = 1;
    } else if (strcmp(name, "CallAccepted") == 0 && strcmp(state, "OUTBOUND_RINGING") == 0) {
        set_state("ACTIVE");
        changed = 1;
    } else if (strcmp(name, "CallEnded") == 0 && strcmp(state, "IDLE") != 0) {
        set_state("IDLE");
        changed = 1;
    } else {
        result = 1;
    }
    pthread_mutex_unlock(&lock);
    if (dial) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "onNativeCallDial", "(Ljava/lang/String;)I"),
                (*env)->NewStringUTF(env, value));
    }
    if (changed) report(env, thiz);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (payload) (*env)->ReleaseStringUTFChars(env, jpayload, payload);
    return result;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_acceptCall(JNIEnv *env, jobject thiz) {
    int ok, is_native;
    pthread_mutex_lock(&lock);
    ok = strcmp(state, "INBOUND_RINGING") == 0;
    is_native = native_call;
    if (ok) set_state("ACTIVE");
    pthread_mutex_unlock(&lock);
    if (!ok) return 1;
    if (is_native) call_java_int(env, thiz, "onNativeCallAccept");
    report(env, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_stopCall(JNIEnv *env, jobject thiz) {
    int ok, is_native;
    pthread_mutex_lock(&lock);
    ok = strcmp(state, "IDLE") != 0;
    is_native = native_call;
    if (ok) set_state("IDLE");
    pthread_mutex_unlock(&lock);
    if (!ok) return 1;
    if (is_native) call_java_int(env, thiz, "onNativeCallHangup");
    report(env, thiz);
    return 0;
}

static jint set_mute(JNIEnv *env, jobject thiz, int *flag, int value) {
    int ok;
    pthread_mutex_lock(&lock);
    ok = strcmp(state, "ACTIVE") == 0;
    if (ok) *flag = value;
    pthread_mutex_unlock(&lock);
    if (!ok) return 1;
    report(env, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_muteSelf(JNIEnv *env, jobject thiz) {
    return set_mute(env, thiz, &self_muted, 1);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_unmuteSelf(JNIEnv *env, jobject thiz) {
    return set_mute(env, thiz, &self_muted, 0);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_muteOther(JNIEnv *env, jobject thiz) {
    return set_mute(env, thiz, &other_muted, 1);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_unmuteOther(JNIEnv *env, jobject thiz) {
    return set_mute(env, thiz, &other_muted, 0);
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallRinging(JNIEnv *env, jobject thiz,
        jint direction, jstring jnumber) {
    const char *number = (*env)->GetStringUTFChars(env, jnumber, NULL);
    pthread_mutex_lock(&lock);
    new_call(number, direction == 0 ? "INBOUND_RINGING" : "OUTBOUND_RINGING", 1);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jnumber, number);
    report(env, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallActivated(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    set_state("ACTIVE");
    pthread_mutex_unlock(&lock);
    report(env, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_notifyNativeCallTerminated(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    set_state("IDLE");
    pthread_mutex_unlock(&lock);
    report(env, thiz);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleNetworkConnectivityEvent(JNIEnv *env,
        jobject thiz, jboolean connected, jstring ip) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_handleAvsConnectivityEvent(JNIEnv *env,
        jobject thiz, jboolean connected) {
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_zentalia_comms_LPAVSCommsJNI_getSipUserAgentStateContext(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "com/zentalia/comms/SipUserAgentStateContext");
    jobject context;
    pthread_mutex_lock(&lock);
    context = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, state));
    pthread_mutex_unlock(&lock);
    return context;
}

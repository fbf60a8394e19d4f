// The native half of AudioSink, VideoSink and AudioSource: a handle owns one vhal-client
// connection, whose messages become calls on the Java callback.
#include <jni.h>

#include <cstdarg>
#include <memory>

#include "vhal_client.h"

#define JNI(type, cls, name) extern "C" JNIEXPORT type JNICALL Java_com_ixtenor_libvhal_sdk_##cls##_##name
#define OBJECTS "com/ixtenor/libvhal/sdk/objects/"
#define TYPE(name) "L" OBJECTS #name ";"

using namespace vhal_client;

namespace {

JavaVM* gVm;
// Built on vhal-client's thread, where FindClass doesn't see the SDK's class loader.
jclass gAudioSourceInfo, gAudioFormat;

struct Handle {
    jobject callback;
    std::mutex mutex;
    Payload capability;  // the last CAPABILITY payload
    std::unique_ptr<Connection> connection;
};

Handle* ToHandle(jlong handle) {
    return reinterpret_cast<Handle*>(handle);
}

void Call(JNIEnv* env, jobject object, const char* name, const char* signature, ...) {
    va_list args;
    va_start(args, signature);
    env->CallVoidMethodV(object, env->GetMethodID(env->GetObjectClass(object), name, signature), args);
    va_end(args);
}

void SetInt(JNIEnv* env, jobject object, const char* name, jint value) {
    env->SetIntField(object, env->GetFieldID(env->GetObjectClass(object), name, "I"), value);
}

void SetObject(JNIEnv* env, jobject object, const char* name, const char* signature, jobject value) {
    env->SetObjectField(object, env->GetFieldID(env->GetObjectClass(object), name, signature), value);
}

// An int field, or the getValue() of an enum field.
jint GetInt(JNIEnv* env, jobject object, const char* name, const char* signature) {
    jfieldID field = env->GetFieldID(env->GetObjectClass(object), name, signature);
    if (signature[0] == 'I')
        return env->GetIntField(object, field);
    jobject constant = env->GetObjectField(object, field);
    return env->CallIntMethod(constant, env->GetMethodID(env->GetObjectClass(constant), "getValue", "()I"));
}

// The constant of an enum whose getValue(), "()I" or "()J", returns value; null if none.
jobject EnumOf(JNIEnv* env, jclass cls, const char* getValue, jlong value) {
    jmethodID method = env->GetMethodID(cls, "getValue", getValue);
    auto constants = (jobjectArray) env->CallObjectMethod(cls,
            env->GetMethodID(env->GetObjectClass(cls), "getEnumConstants", "()[Ljava/lang/Object;"));
    for (jsize i = 0; i < env->GetArrayLength(constants); i++) {
        jobject constant = env->GetObjectArrayElement(constants, i);
        if (value == (getValue[2] == 'J' ? env->CallLongMethod(constant, method)
                                         : env->CallIntMethod(constant, method)))
            return constant;
    }
    return nullptr;
}

void OnMediaMessage(JNIEnv* env, Handle* handle, int command, const Payload& payload) {
    static const char* const kEvents[] = {"onServerUp", "onNone", "onOpen", "onClose"};
    if (command == kCapability) {
        std::lock_guard<std::mutex> lock(handle->mutex);
        handle->capability = payload;
    } else if (command <= kClose) {
        Call(env, handle->callback, kEvents[command - kServerUp], "()V");
    }
}

void OnSourceMessage(JNIEnv* env, Handle* handle, int command, const Payload& payload) {
    static const char* const kEvents[] = {"onClose", "onStartStream", "onStopStream"};
    auto ints = reinterpret_cast<const jint*>(payload.data());
    if (command == kOpen) {
        jobject info = env->AllocObject(gAudioSourceInfo);
        SetInt(env, info, "sampleRate", ints[0]);
        SetInt(env, info, "frameCount", ints[1]);
        SetInt(env, info, "bytesPerSample", ints[2]);
        SetObject(env, info, "format", TYPE(AudioFormat), EnumOf(env, gAudioFormat, "()J", ints[3]));
        Call(env, handle->callback, "onOpen", "(" TYPE(AudioSourceInfo) ")V", info);
    } else if (command == kData) {
        Call(env, handle->callback, "onData", "(J)V", (jlong) payload.size());
    } else if (command >= kClose && command <= kStopStream) {
        Call(env, handle->callback, kEvents[command - kClose], "()V");
    }
}

// The connection goes first, so that no callback runs on a deleted reference.
void Destruct(JNIEnv* env, jlong handle) {
    ToHandle(handle)->connection.reset();
    env->DeleteGlobalRef(ToHandle(handle)->callback);
    delete ToHandle(handle);
}

// Each message goes to handler on vhal-client's thread, attached for that call. 0 when the
// connection fails.
jlong Construct(JNIEnv* env, jstring address, jobject callback, bool unixSocket,
        void (*handler)(JNIEnv*, Handle*, int, const Payload&)) {
    auto* handle = new Handle{env->NewGlobalRef(callback)};
    const char* chars = env->GetStringUTFChars(address, nullptr);
    handle->connection.reset(Connection::Connect(chars, unixSocket,
            [handle, handler](int command, const Payload& payload) {
                JNIEnv* env;
                gVm->AttachCurrentThread(reinterpret_cast<void**>(&env), nullptr);
                handler(env, handle, command, payload);
                gVm->DetachCurrentThread();
            }));
    env->ReleaseStringUTFChars(address, chars);
    if (handle->connection)
        return reinterpret_cast<jlong>(handle);
    Destruct(env, reinterpret_cast<jlong>(handle));
    return 0;
}

}  // namespace

extern "C" JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*) {
    JNIEnv* env;
    gVm = vm;
    vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6);
    gAudioSourceInfo = (jclass) env->NewGlobalRef(env->FindClass(OBJECTS "AudioSourceInfo"));
    gAudioFormat = (jclass) env->NewGlobalRef(env->FindClass(OBJECTS "AudioFormat"));
    return JNI_VERSION_1_6;
}

// The constructor and destructor of AudioSink, VideoSink and AudioSource.
#define LIFETIME(cls, unixSocket, handler) \
    JNI(jlong, cls, construct##cls##Jni)(JNIEnv* env, jclass, jstring address, jobject callback) { \
        return Construct(env, address, callback, unixSocket, handler); \
    } \
    JNI(void, cls, destruct##cls##Jni)(JNIEnv* env, jclass, jlong handle) { \
        Destruct(env, handle); \
    }

LIFETIME(AudioSink, false, OnMediaMessage)
LIFETIME(VideoSink, true, OnMediaMessage)
LIFETIME(AudioSource, false, OnSourceMessage)

// A closed sink, of handle 0, sends nothing.
#define SEND(cls) \
    JNI(jlong, cls, sendDataPacket)(JNIEnv* env, jclass, jlong handle, jbyteArray buf, jint size) { \
        if (handle == 0) \
            return -1; \
        jbyte* bytes = env->GetByteArrayElements(buf, nullptr); \
        long sent = ToHandle(handle)->connection->Send(kData, bytes, size); \
        env->ReleaseByteArrayElements(buf, bytes, JNI_ABORT); \
        return sent; \
    }

SEND(AudioSink)
SEND(VideoSink)

// The cameras go as one CAMERA_INFO message, five ints a camera.
JNI(jboolean, VideoSink, setCameraCapability)(JNIEnv* env, jclass, jlong handle, jobjectArray cameras) {
    std::vector<jint> values;
    for (jsize i = 0; i < env->GetArrayLength(cameras); i++) {
        jobject camera = env->GetObjectArrayElement(cameras, i);
        values.push_back(GetInt(env, camera, "cameraId", "I"));
        values.push_back(GetInt(env, camera, "facing", TYPE(CameraFacing)));
        values.push_back(GetInt(env, camera, "sensorOrientation", TYPE(SensorOrientation)));
        values.push_back(GetInt(env, camera, "resolution", TYPE(FrameResolution)));
        values.push_back(GetInt(env, camera, "codecType", TYPE(VideoCodecType)));
    }
    return ToHandle(handle)->connection->Send(kCameraInfo, values.data(), values.size() * sizeof(jint)) >= 0;
}

JNI(jobject, VideoSink, getCameraCapability)(JNIEnv* env, jclass, jlong handle) {
    Handle* sink = ToHandle(handle);
    std::lock_guard<std::mutex> lock(sink->mutex);
    if (sink->capability.empty())
        return nullptr;
    auto ints = reinterpret_cast<const jint*>(sink->capability.data());
    jobject capability = env->AllocObject(env->FindClass(OBJECTS "CameraCapability"));
    SetObject(env, capability, "codecType", TYPE(VideoCodecType),
            EnumOf(env, env->FindClass(OBJECTS "VideoCodecType"), "()I", ints[0]));
    SetObject(env, capability, "resolution", TYPE(FrameResolution),
            EnumOf(env, env->FindClass(OBJECTS "FrameResolution"), "()I", ints[1]));
    SetInt(env, capability, "maxNumberOfCameras", ints[2]);
    return capability;
}

// A closed sink, of handle 0, is not connected.
JNI(jboolean, VideoSink, isConnected)(JNIEnv*, jclass, jlong handle) {
    return handle != 0 && ToHandle(handle)->connection->IsConnected();
}

JNI(void, AudioSource, readDataPacket)(JNIEnv* env, jclass, jlong handle, jobject buffer, jlong size) {
    ToHandle(handle)->connection->Read(env->GetDirectBufferAddress(buffer), size);
}

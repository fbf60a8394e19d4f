// Stand-in for vhal-client, the Android instance's client library, which can't be had here.
//
// The wire: a message is a command and a payload length, 32-bit little-endian ints, then the
// payload. Payloads are ints, the enums' values: OPEN to an AudioSource has sampleRate,
// frameCount, bytesPerSample and format; CAPABILITY has codecType, resolution and
// maxNumberOfCameras; CAMERA_INFO has cameraId, facing, sensorOrientation, resolution and
// codecType a camera. DATA is a packet.
#pragma once

#include <atomic>
#include <functional>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace vhal_client {

using Payload = std::vector<char>;

// kServerUp is no message: it reports that the connection is made.
enum Command {
    kServerUp = -1, kNone, kOpen, kClose, kStartStream, kStopStream, kData, kCapability, kCameraInfo
};

class Connection {
public:
    // Called on the connection's reader thread: kServerUp, then each message received.
    using Callback = std::function<void(int command, const Payload& payload)>;

    // address is "host:port" over TCP, or a Unix socket path. Returns null when nothing listens.
    static Connection* Connect(const std::string& address, bool unixSocket, Callback callback);
    // Hangs up and waits for the reader thread.
    ~Connection();

    // Returns size, or -1 once the connection is gone.
    long Send(int command, const void* data, size_t size);
    bool IsConnected() const { return mConnected; }
    // Moves up to maxSize received DATA bytes, oldest first, into buffer.
    void Read(void* buffer, size_t maxSize);

private:
    Connection(int fd, Callback callback);
    void ReadLoop();

    const int mFd;
    const Callback mCallback;
    std::atomic<bool> mConnected{true};
    std::mutex mSendMutex;
    std::mutex mQueueMutex;
    Payload mQueue;
    std::thread mThread;
};

}  // namespace vhal_client

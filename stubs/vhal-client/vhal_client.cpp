// Stand-in for vhal-client: see vhal_client.h.
#include "vhal_client.h"

#include <netdb.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#include <algorithm>
#include <cstring>

namespace vhal_client {

Connection* Connection::Connect(const std::string& address, bool unixSocket, Callback callback) {
    sockaddr_storage storage{};
    socklen_t length = sizeof(sockaddr_un);
    size_t colon = address.rfind(':');
    addrinfo hints{0, 0, SOCK_STREAM}, *info;
    if (unixSocket) {
        storage.ss_family = AF_UNIX;
        address.copy(((sockaddr_un*) &storage)->sun_path, sizeof(sockaddr_un::sun_path) - 1);
    } else if (colon != std::string::npos && getaddrinfo(address.substr(0, colon).c_str(),
            address.substr(colon + 1).c_str(), &hints, &info) == 0) {
        memcpy(&storage, info->ai_addr, length = info->ai_addrlen);
        freeaddrinfo(info);
    } else {
        return nullptr;
    }
    int fd = socket(storage.ss_family, SOCK_STREAM, 0);
    if (connect(fd, (sockaddr*) &storage, length) == 0)
        return new Connection(fd, std::move(callback));
    close(fd);
    return nullptr;
}

Connection::Connection(int fd, Callback callback) : mFd(fd), mCallback(std::move(callback)) {
    mThread = std::thread(&Connection::ReadLoop, this);
}

Connection::~Connection() {
    mConnected = false;
    shutdown(mFd, SHUT_RDWR);
    mThread.join();
    close(mFd);
}

void Connection::ReadLoop() {
    mCallback(kServerUp, {});
    int32_t header[2];  // command, payload length
    Payload payload;
    while (recv(mFd, header, sizeof(header), MSG_WAITALL) == sizeof(header)) {
        payload.resize(header[1]);
        // A read of 0 bytes would wait for the next message.
        if (!payload.empty() && recv(mFd, payload.data(), payload.size(), MSG_WAITALL) != header[1])
            break;
        if (header[0] == kData) {
            std::lock_guard<std::mutex> lock(mQueueMutex);
            mQueue.insert(mQueue.end(), payload.begin(), payload.end());
        }
        mCallback(header[0], payload);
    }
    mConnected = false;
}

long Connection::Send(int command, const void* data, size_t size) {
    int32_t header[2] = {command, (int32_t) size};
    std::lock_guard<std::mutex> lock(mSendMutex);
    bool sent = mConnected && send(mFd, header, sizeof(header), MSG_NOSIGNAL) == sizeof(header)
            && send(mFd, data, size, MSG_NOSIGNAL) == (ssize_t) size;
    return sent ? (long) size : -1;
}

void Connection::Read(void* buffer, size_t maxSize) {
    std::lock_guard<std::mutex> lock(mQueueMutex);
    size_t size = std::min(maxSize, mQueue.size());
    std::copy_n(mQueue.begin(), size, (char*) buffer);
    mQueue.erase(mQueue.begin(), mQueue.begin() + size);
}

}  // namespace vhal_client

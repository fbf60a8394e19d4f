package com.ixtenor.libvhal.sdk;

import com.ixtenor.libvhal.sdk.objects.AudioSourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues the callbacks of a sink, a source or a consumer by name, for a test to wait on.
 */
class Events extends LinkedBlockingQueue<String> implements IMediaCallback, IAudioSourceCallback {
    AudioSourceInfo mSourceInfo;

    Runnable on(String event) {
        return () -> add(event);
    }

    /**
     * The next count events, null for each that doesn't come within 5 s.
     */
    List<String> next(int count) throws InterruptedException {
        List<String> events = new ArrayList<>();
        while (events.size() < count) {
            events.add(poll(5, TimeUnit.SECONDS));
        }
        return events;
    }

    String next() throws InterruptedException {
        return next(1).get(0);
    }

    @Override public void onOpen() { add("onOpen"); }
    @Override public void onClose() { add("onClose"); }
    @Override public void onServerUp() { add("onServerUp"); }
    @Override public void onNone() { add("onNone"); }
    @Override public void onStartStream() { add("onStartStream"); }
    @Override public void onStopStream() { add("onStopStream"); }
    @Override public void onData(long size) { add("onData " + size); }

    @Override
    public void onOpen(AudioSourceInfo sourceInfo) {
        mSourceInfo = sourceInfo;
        add("onOpen");
    }
}

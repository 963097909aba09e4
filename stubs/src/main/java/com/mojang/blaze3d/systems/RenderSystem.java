package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for Minecraft's RenderSystem: knows the render thread and queues calls for it. */
public final class RenderSystem {
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        QUEUE.add(call);
    }

    /** Runs the queued calls on the render thread, once a frame. */
    public static void replayQueue() {
        for (Runnable call; (call = QUEUE.poll()) != null; ) {
            call.run();
        }
    }
}

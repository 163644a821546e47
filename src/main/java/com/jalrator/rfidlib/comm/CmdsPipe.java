package com.jalrator.rfidlib.comm;

import java.util.ArrayDeque;

/**
 * First-in first-out queue of the commands waiting to go out to the reader.
 */
public class CmdsPipe {
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void pipeIn(byte[] cmd) {
        if (cmd != null)
            queue.add(cmd);
    }

    public synchronized byte[] pipeOut() {
        return queue.poll();
    }

    public synchronized int getSize() {
        return queue.size();
    }

    public synchronized void clear() {
        queue.clear();
    }
}

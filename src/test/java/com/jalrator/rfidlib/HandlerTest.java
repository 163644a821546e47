/*
 * Checks that Handler runs each message once on a thread other than the caller's, in due-time
 * order, drops removed messages, and keeps running after handleMessage throws.
 */
package com.jalrator.rfidlib;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HandlerTest {
    @Test
    void runsEachMessageOnceInTimeOrderAndDropsRemovedOnes() throws Exception {
        List<Integer> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                synchronized (seen) {
                    seen.add(msg.what);
                    threads.add(Thread.currentThread());
                }
                if (msg.what == 2) {
                    sendEmptyMessage(5); // posted from the handler itself
                    throw new IllegalStateException("handler fails"); // still handled once
                }
            }
        };
        // 1 runs at once, 2 at 60 ms, 4 is removed before its 100 ms, and 3 runs at 150 ms. 2
        // posts 5 with no delay and then throws, so 5 runs before 3 and the order is 1, 2, 5, 3.
        handler.sendEmptyMessageDelayed(3, 150);
        handler.sendEmptyMessageDelayed(2, 60);
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(4, 100);
        handler.removeMessages(4);
        Thread.sleep(400);
        handler.Release();
        synchronized (seen) {
            assertEquals(List.of(1, 2, 5, 3), seen);
            assertNotSame(Thread.currentThread(), threads.get(0));
        }
    }
}

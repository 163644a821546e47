/*
 * Runs a small message queue: callers post Message objects into a shared list, and one background
 * HandlerThread per Handler repeatedly copies that list, passes each message whose time has passed
 * to handleMessage, and then removes the handled ones. The post and remove methods and the worker
 * all lock on the Handler instance when they change or copy the list, though the worker checks its
 * size without the lock. Each post or removal calls InitThread, which starts a new worker if none
 * is held, so posting after Release brings the queue back to life.
 */
package com.jalrator.rfidlib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Handler {
    /**
     * One queued event: what selects the action, the arg and obj fields carry payload, and time
     * holds the earliest moment, in epoch milliseconds, at which the worker may dispatch it.
     */
    public static class Message {
        public int what;
        public int arg0;
        public int arg1;
        public int arg2;
        public Object obj;
        public long time;

        public Message(int what) {
            this.what = what;
            this.time = System.currentTimeMillis();
            this.isDone = false;
        }

        public Message(int what, int arg0) {
            this.what = what;
            this.arg0 = arg0;
            this.time = System.currentTimeMillis();
            this.isDone = false;
        }

        public Message(int what, int arg0, int arg1) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.time = System.currentTimeMillis();
            this.isDone = false;
        }

        public Message(int what, int arg0, int arg1, int arg2) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.time = System.currentTimeMillis();
            this.isDone = false;
        }

        public Message(int what, int arg0, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.obj = obj;
            this.time = System.currentTimeMillis();
            this.isDone = false;
        }

        /**
         * Set by the worker once the message has been dispatched or has thrown, which marks it for
         * removal at the end of that pass.
         */
        public boolean isDone = false;

        @Override
        public String toString() {
            return "Message{" +
                    "what=" + what +
                    ",arg0=" + arg0 +
                    ",arg1=" + arg1 +
                    ",arg2=" + arg2 +
                    ",obj=" + obj +
                    ",time=" + time +
                    '}';
        }
    }

    /**
     * Worker loop bound to one Handler; it stops when interrupted, when its link is cleared, or
     * when an exception escapes a pass.
     */
    private static class HandlerThread extends Thread {
        private Handler linkHandler;

        public HandlerThread(Handler handler) {
            this.linkHandler = handler;
            this.setName("HandlerThread");
            System.err.println("Handler - 线程开始!");
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (linkHandler != null) {
                if (linkHandler.list != null && linkHandler.list.size() > 0) {
                    synchronized (this) {
                        linkHandler.list.clear();
                    }

                }
                linkHandler = null;
            }
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // Captured once per pass, so a message is due only if its time is strictly
                // earlier; one posted in the same millisecond waits for the next pass.
                long t = System.currentTimeMillis();
                try {
                    if (linkHandler != null) {
                        if (linkHandler.list == null) {
                            continue;
                        }
                        if (linkHandler.list.size() > 0) {
                            try {
                                // dispatch every message whose time has come, then drop the handled ones;
                                // a copy is walked, so handleMessage may post or remove messages
                                List<Message> pending;
                                synchronized (linkHandler) {
                                    pending = new ArrayList<>(linkHandler.list);
                                }
                                Iterator<Message> iterator = pending.iterator();
                                Message item;
                                while (iterator.hasNext()) {
                                    item = iterator.next();
                                    // Example: a message posted at 10000 ms with delay 500 has
                                    // time 10500 and is dispatched on the first pass whose t is
                                    // 10501 or later; until then it stays in the list untouched.
                                    if (item.time < t) {
                                        // a message that throws is done too, and the pass goes on
                                        try {
                                            linkHandler.handleMessage(item);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        item.isDone = true;
                                    }
                                }
                                synchronized (linkHandler) {
                                    // Removal goes by the isDone flag rather than by position, so
                                    // messages posted during dispatch survive and stay queued.
                                    linkHandler.list.removeIf(done -> done.isDone);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only an empty queue sleeps; a queue holding only future messages is
                            // checked again without pause.
                            try {
                                sleep(1);
                            } catch (InterruptedException ex) {
                                // An interrupt from Release usually lands here, and it is counted
                                // like an error before the loop exits.
                                errorCount++;
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCount++;
                    break;
                }
            }
            // errorCount is static, so the number printed sums the exits of every Handler's worker
            // in the process.
            System.err.println("Handler - 线程结束!(" + errorCount + ")");
            linkHandler = null;
        }
    }

    private final static boolean DEBUG = true;
    /**
     * Pending messages in posting order, guarded by this Handler's monitor, which the worker also
     * locks.
     */
    private final List<Message> list = new ArrayList<>();

    private HandlerThread thread;

    private static int errorCount = 0;

    public Handler() {
        InitThread();
    }

    /**
     * Starts a worker only when none is referenced; Release clears the reference, so the next post
     * creates a fresh thread.
     */
    public void InitThread() {
        if (thread == null) {
            thread = new HandlerThread(this);
            thread.setName("HandlerThread");
            thread.start();
        }
    }

    public synchronized void clean() {
        if (list != null)
            list.clear();
    }

    /**
     * Drops all pending messages and interrupts the worker; the thread ends at its next interrupt
     * check or sleep, and a message already being dispatched still finishes.
     */
    public synchronized void Release() {
        clean();
        if (thread != null) {
            if (thread.isAlive()) {
                thread.interrupt();
            }
            thread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Release();
        super.finalize();
    }

    /**
     * Called on the worker thread for every due message; here it only logs when DEBUG is set.
     */
    public void handleMessage(Message msg) {
        if (DEBUG) {
            System.err.println("handleMessage(" + msg + ")");
        }
    }

    public synchronized void sendEmptyMessage(int what) {
        Message m = new Message(what);
        synchronized (this) {
            if (list != null)
                list.add(m);
        }
        InitThread();
    }

    public synchronized void removeMessages(int what) {
        synchronized (this) {
            if (list != null && list.size() > 0) {
                // Removes every queued message with that what, including delayed ones not yet due.
                list.removeIf(m -> m.what == what);
            }
        }
        InitThread();
    }

    public synchronized void cleanMessages() {
        synchronized (this) {
            if (list != null && list.size() > 0) {
                this.list.clear();
            }
        }
        InitThread();
    }

    public synchronized void sendEmptyMessageDelayed(int what, int delay) {
        Message m = new Message(what);
        // A negative delay makes the message due at once, and a delay of 0 behaves like
        // sendEmptyMessage.
        m.time = System.currentTimeMillis() + delay;
        synchronized (this) {
            if (list != null)
                list.add(m);
        }
        InitThread();
    }
}

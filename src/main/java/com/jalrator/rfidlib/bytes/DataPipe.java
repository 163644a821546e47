/*
 * Ring buffer of bytes between a producer and a consumer. pipeIn writes at posInp, pipeOut takes
 * from posOut, and both indexes wrap modulo the buffer length. The fill level is derived from the
 * two indexes, and one slot always stays unused, so equal indexes mean empty. The read, write and
 * size methods are synchronized on the instance, so they do not interleave.
 */
package com.jalrator.rfidlib.bytes;

import java.util.Arrays;

public class DataPipe {
    private static final String TAG = "DataPipe";
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_INOUT = false;
    private byte[] buffer;
    /**
     * Next slot to read, while posInp is the next slot to write. Both are kept below the buffer
     * length.
     */
    private int posOut;
    private int posInp;
    /**
     * Counts refused writes over the pipe's life; clear() leaves it unchanged.
     */
    private int errorCount = 0;

    /**
     * 缓冲器初始化
     *
     * @param len 最大缓冲长度
     */
    public DataPipe(int len) {
        System.out.printf("\u521d\u59cb\u5316\u7f13\u51b2(%d)!\n", len);
        this.posInp = 0;
        this.posOut = 0;
        this.buffer = new byte[len];
    }

    /**
     * 缓冲写入
     *
     * @param data 写入数据
     * @param len  写入长度
     * @param step 偏移
     * @return 缓冲中的顶部
     */
    public synchronized int pipeIn(byte[] data, int step, int len) {
        // Accepts data only if the total stays below capacity, so at most length-1 bytes are held.
        // Example: a length-8 pipe holding 3 bytes takes 4 more but refuses 5. step is the offset
        // into data. Returns the new write index.
        if (this.size() + len < buffer.length) {
            for (int i = 0; i < len; i++) {
                this.buffer[this.posInp++ % buffer.length] = data[i + step];
            }
            this.posInp %= this.buffer.length;
            return this.posInp;
        }
        System.err.printf("\u9519\u8bef:\u7f13\u51b2\u4e0d\u591f\u88c5(%d,%d)!\n", this.size() + len, this.buffer.length);
        this.dump();
        // After more than five refusals, each later refusal also clears the buffer and drops the
        // unread data.
        errorCount++;
        if (errorCount > 5)
            this.clear();
        return -1;
    }

    public synchronized int pipeIn(byte[] data) {
        return this.pipeIn(data, 0, data.length);
    }


    /**
     * 从缓冲获取数据
     *
     * @param data 数据指针
     * @param len  数据长度
     * @param step 偏移
     * @return 缓冲底部位置
     */
    private synchronized int pipeOut(byte[] data, int step, int len) {
        // Moves len bytes only if that many are held; otherwise nothing is taken. Read slots are
        // overwritten with 'w', and the new read index is returned.
        if (this.size() >= len) {
            for (int i = 0; i < len; i++) {
                data[i + step] = this.buffer[this.posOut % buffer.length];
                this.buffer[this.posOut % buffer.length] = 'w';
                this.posOut++;
            }
            this.posOut %= this.buffer.length;
            return this.posOut;
        }
        System.err.printf("\u9519\u8bef:\u7f13\u51b2\u4e0d\u591f\u8f93\u51fa!(%d<%d)\n", this.size(), len);
        return -1;
    }

    public synchronized int pipeOut(byte[] data) {
        return this.pipeOut(data, 0, data.length);
    }

    /**
     * Peeks the byte pos places after the read index without consuming it. A pos outside the held
     * range gives 0.
     */
    public synchronized byte getAt(int pos) {
        if (pos >= 0 && pos < this.size())
            return this.buffer[(this.posOut + pos) % buffer.length];
        return 0;
    }

    public synchronized int size() {
        // With wrap-around, for example length 8, posOut 6 and posInp 2 gives 2+8-6 = 4.
        if (this.posInp >= this.posOut)
            return this.posInp - this.posOut;
        else
            return this.posInp + this.buffer.length - this.posOut;
    }

    public int getMax() {
        return this.buffer.length;
    }

    public boolean isFull() {
        // True at length-1 bytes, the most that pipeIn allows.
        return this.size() >= buffer.length - 1;
    }

    public boolean isEmpty() {
        return this.size() == 0;
    }

    public synchronized void clear() {
        this.posOut = 0;
        this.posInp = 0;
        Arrays.fill(buffer, (byte) 0);
    }

    private void dump() {
        System.out.printf("Pipe[%d]{in:%d,out:%d}={", size(), this.posInp, this.posOut);
        for (int i = 0; i < this.size(); i++)
            System.out.printf("%02x,", getAt(i));
        System.out.print("}\n");
    }
}

/*
 * Base class for decoding replies from a reader. A reader's checkData passes its DataPipe here,
 * and the subclass's findPackage locates one complete frame or returns null. checkData then pulls
 * the bytes up to the frame end out of the pipe and hands the frame region to checkParser.
 * Subclasses also supply parser and convertLocalToCommon, and the tag and reader event listeners
 * are held here for them to use.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.sets.ECmd;

public abstract class BaseAck {
    protected int errorCode = 0;
    public BaseReader reader;
    private ITagEvent tagEvent;

    protected BaseAck(BaseReader reader) {
        this.reader = reader;
    }

    protected ITagEvent getTagEvent() { return tagEvent; }

    public void setTagEvent(ITagEvent tagEvent) { this.tagEvent = tagEvent; }

    private IRfidEvent rfidEvent;

    public IRfidEvent getRfidEvent() { return rfidEvent; }

    public void setRfidEvent(IRfidEvent rfidEvent) { this.rfidEvent = rfidEvent; }


    //region ------------数据解析部分-----------------------

    //数据包分析返回结构
    public static class FindResult {
        public int posHead;
        public int posLen;
        public int posEnd;
    }

    public abstract Object parser(int cmd, int leng, byte[] data);

    public abstract ECmd convertLocalToCommon(int cmd);

    //在数据队列中取出数据出来分析
    //返回 true 表示取出并处理了一个数据包，false 表示没有完整的数据包
    boolean checkData(DataPipe dp) {
        //从数据包中分离出数据包
        FindResult findResult = findPackage(dp, dp.size());
        if (findResult == null) return false;
        // The buffer runs from the start of the pipe to posEnd, so any bytes before posHead are
        // taken out along with the frame. checkParser then gets offset posHead and length posEnd -
        // posHead; for example, posHead 3 and posEnd 20 give 17 bytes starting at index 3.
        byte[] data = new byte[findResult.posEnd];
        dp.pipeOut(data);
        checkParser(data, findResult.posHead, findResult.posEnd - findResult.posHead);
        return true;
    }

    // ------编码分析函数定义------------

    protected abstract FindResult findPackage(DataPipe dp, int size);

    protected abstract int checkParser(byte[] data, int index, int leng);

    @Override
    public String toString() {
        return "Ack{" +
                "errorCode=" + errorCode +
                '}';
    }

    //endregion ------------数据解析部分-----------------------
}

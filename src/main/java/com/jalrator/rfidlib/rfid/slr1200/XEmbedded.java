package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.sets.EBank;

import java.util.Arrays;

/**
 * Embedded operation block. put writes total, lenght and opcode, then appends values.
 */
public class XEmbedded {
    //encode
    public  byte	total=1;
    public  byte	lenght;
    public  byte	opcode=RfidSLR1200Cmd.CMD_SLR1200_READ;
    public  short   timeout;

    public  byte[] values;

    public  byte	count;
    public  byte	option;
    public  byte	bank;
    public  int		address;
    public  short   OptSuccess;
    public  short   OptFailed;

    public void put(ByteStream stream){
        stream.putMsb(total);
        stream.putMsb(lenght);
        stream.putMsb(opcode);

        // With lenght zero or negative, values is not written even when it holds data.
        if(lenght>0)
            stream.putMsb(values);
    }

    /**
     * Payload layout: timeout (2), option (1), bank (1), address (4), word count (1), password
     * (4). A bank outside the four listed cases writes no bank byte. lenght is set to the
     * payload size.
     */
    public  void setParam(short timeout,
                          byte  option,
                          EBank bank,
                          int   address ,
                          int count,
                          int   pass)
    {
        ByteStream stream = new ByteStream(0);

        stream.putMsb(timeout);
        stream.putMsb(option);
        switch (bank){
            case BANK_RFU:  stream.putMsb((byte)0); break;
            case BANK_EPC:  stream.putMsb((byte)1); break;
            case BANK_TID:  stream.putMsb((byte)2); break;
            case BANK_USR:  stream.putMsb((byte)3); break;
        }
        stream.putMsb(address);

        // count is given in bytes, the command takes words
        stream.putMsb((byte)(count/2));

        stream.putMsb(pass);

        values = stream.getData();
        lenght = (byte) values.length;
    }

    public  XEmbedded(){
        // lenght stays 9 until setParam sets it.
        lenght = 9;
        // default payload: a TID read command without its leading byte
        byte[] data= RfidSLR1200Cmd.cmd_read(0,EBank.BANK_TID,0,(byte) 6);
        values = new byte[data.length-1];
        System.arraycopy(data,1,values,0, data.length-1);
    }

    /**
     * Reads count and opcode one byte each, then the success and failure counters, MSB first.
     * lenght and values are left unchanged.
     */
    public void get(ByteStream stream) {
        count  = stream.getMsb(count);
        opcode = stream.getMsb(opcode);
        OptSuccess = stream.getMsb(OptSuccess);
        OptFailed = stream.getMsb(OptFailed);
    }

    @Override
    public String toString() {
        return "XEmbed{" +
                "count=" + count +
                ",lenght=" + lenght +
                ",opcode=" + opcode +
                ",values=" + Arrays.toString(values) +
                ",OptSuccess=" + OptSuccess+
                ",OptFailed=" + OptFailed+
                '}';
    }

}

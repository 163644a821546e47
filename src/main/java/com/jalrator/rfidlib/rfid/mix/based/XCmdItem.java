/*
 * Holds one command table entry, pairing a numeric code and an ECmd with a display name, a
 * command-side IToStream and an acknowledgement-side IFromStream.
 */
package com.jalrator.rfidlib.rfid.mix.based;

import com.jalrator.rfidlib.rfid.sets.ECmd;

public class XCmdItem {
    public int code;
    public ECmd comm;
    public String name;
    public IToStream cmd;
    public IFromStream ack;

    public XCmdItem(int code, ECmd comm, String name,IToStream cmd, IFromStream ack){
        this.code = code;
        this.comm = comm;
        this.name = name;
        this.cmd = cmd;
        this.ack = ack;
    }


}

/*
 * Builds the SLR1200 reader by filling BaseReader's type, name and its ack, cmd, err and set
 * helpers, then passes the tag event sink to the ack parser and applies the channel map.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

public class RfidSLR1200Reader extends BaseReader {

    public RfidSLR1200Reader(ITagEvent ev, int map)
    {
        type = EReaderType.READER_TYPE_SLR1200;
        name = "SLR1200";

        ack = new RfidSLR1200Ack(this);
        cmd = new RfidSLR1200Cmd(this);
        err = new RfidSLR1200Err();
        set = new RfidSLR1200Set();

        ack.setTagEvent(ev);
        setChannels(map);
    }
}

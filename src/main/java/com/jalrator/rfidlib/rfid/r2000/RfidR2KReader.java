/*
 * Configures a BaseReader as the R2000 type by installing its R2000 ack, cmd, err and set helpers,
 * then wiring the tag event and channel count.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

public class RfidR2KReader extends BaseReader {
    public RfidR2KReader(ITagEvent tagEvent, int channels){
        type = EReaderType.READER_TYPE_R2000;
        name = "R2000";
        ack = new RfidR2KAck(this);
        cmd = new RfidR2KCmd(this);
        err = new RfidR2KErr();
        set = new RfidR2KSet();
        // This must follow the ack assignment above, since it calls into that object.
        ack.setTagEvent(tagEvent);
        setChannels(channels);
    }
}

/*
 * Builds a J2000-type reader by installing its own ack, command, error and settings handlers, then
 * gives the ack handler the tag listener and applies the channel count.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

public class RfidJ2KReader extends BaseReader {

	public RfidJ2KReader(ITagEvent tagEvent,int channels) {
		type = EReaderType.READER_TYPE_J2000;
		name="J2000";

		this.ack = new RfidJ2KAck(this);
		this.cmd = new RfidJ2KCmd(this);
		this.err = new RfidJ2KErr();
		this.set = new RfidJ2KSet();

		this.ack.setTagEvent(tagEvent);
		this.setChannels(channels);
	}

}

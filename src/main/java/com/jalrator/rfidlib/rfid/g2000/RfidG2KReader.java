package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

public class RfidG2KReader extends BaseReader {

	/**
	 * G2000 has no error or setting class of its own, so it takes the base ones.
	 */
	public RfidG2KReader(ITagEvent tagEvent, int channels) {
		type = EReaderType.READER_TYPE_G2000;
		name = "G2000";

		this.ack = new RfidG2KAck(this);
		this.cmd = new RfidG2KCmd(this);
		this.err = new BaseErr();
		this.set = new BaseSet();

		this.ack.setTagEvent(tagEvent);
		this.setChannels(channels);
	}
}

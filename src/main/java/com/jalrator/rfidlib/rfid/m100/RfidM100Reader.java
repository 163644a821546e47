/*
 * Puts together an M100 reader by setting its type and name and creating the M100 ack, command,
 * error and settings objects. It then gives the tag-event listener to the ack handler and sets the
 * channel count.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

//创建读写器的代码范例，也是读写器入口
public class RfidM100Reader extends BaseReader {
	public RfidM100Reader(ITagEvent event, int channels) {
		type = EReaderType.READER_TYPE_M100;
		name = "M100";

		ack = new RfidM100Ack(this); //应答器
		cmd = new RfidM100Cmd(this); //命令器
		err = new RfidM100Err(); //错误器
		set = new RfidM100Set(); //设置器

		// The ack handler is created just above, so the event can only be attached after that.
		ack.setTagEvent(event);
		setChannels(channels);
	}
}

/*
 * Builds and parses the reader's configuration frames: four marker bytes, a type, an offset, a
 * one-byte payload length, the payload, and a two-byte check value. The check value is computed by
 * mk_crc16 over everything before it and stored high byte first. send wraps a payload into such a
 * frame for the caller to transmit. findConfigData checks one whole frame held in a byte array,
 * and findConfigPackage scans a DataPipe for a frame. Both parsers hand any frame whose check
 * value matches to onEven, which copies read-reply values into the current reader's settings and
 * then notifies the registered IConfigEvent listener.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidConfig {
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_CONFIG = false;
	
	/**
	 * Four-byte marker that starts every frame; mk_pack writes it and both parsers match it in
	 * this order.
	 */
	private static final byte CFG_HEAD_D1  = (byte)0xFF;
	private static final byte CFG_HEAD_D2  = (byte)0xEE;
	private static final byte CFG_HEAD_D3  = (byte)0xFB;
	private static final byte CFG_HEAD_D4  = (byte)0xBF;

	/**
	 * Flag bit of a type code: onEven treats a frame whose type has 0x80 set as a read reply and
	 * stores its payload; with the bit clear it only logs and forwards the frame.
	 */
	public static final byte CFG_TYPE_READ  = (byte)0x80;
	public static final byte CFG_TYPE_SET_BEEPER  = (byte)0x00;
	public static final byte CFG_TYPE_SET_POWER   = (byte)0x01;
	public static final byte CFG_TYPE_SET_AUTO    = (byte)0x02;
	public static final byte CFG_TYPE_SET_MODE    = (byte)0x03;
	public static final byte CFG_TYPE_SET_SSID    = (byte)0x04;
	public static final byte CFG_TYPE_SET_PWD     = (byte)0x05;
	public static final byte CFG_TYPE_SET_HOST    = (byte)0x06;
	public static final byte CFG_TYPE_SET_PORT    = (byte)0x07;
	public static final byte CFG_TYPE_SET_BLOCK   = (byte)0x08;
	public static final byte CFG_TYPE_SET_RANGE   = (byte)0x09;
	public static final byte CFG_TYPE_SET_CON_TYPE= (byte)0x0A;
	public static final byte CFG_TYPE_SET_APN_NAME= (byte)0x0B;
	public static final byte CFG_TYPE_SET_DEV_NAME= (byte)0x0C;
	public static final byte CFG_TYPE_SET_BUFFER_START= (byte)0x0d;
	public static final byte CFG_TYPE_SET_BUFFER_STOP = (byte)0x0e;
	public static final byte CFG_TYPE_SET_BUFFER_CLEAR= (byte)0x0f;
	public static final byte CFG_TYPE_SET_BUFFER_TEST = (byte)0x10;
	public static final byte CFG_TYPE_SET_DATE_TIME   = (byte)0x11;

	/* POST SETUP */
	public static final byte CFG_TYPE_SET_POST_URL   = (byte)0x12;
	public static final byte CFG_TYPE_SET_POST_DELAY = (byte)0x13;
	public static final byte CFG_TYPE_SET_POST_RADAR = (byte)0x14;

	public static final byte CFG_TYPE_GET_DEVICE_SN  = (byte)0x15;
	public static final byte CFG_TYPE_GET_DEVICE_AP_IP = (byte)0x16;
	public static final byte CFG_TYPE_GET_DEVICE_ST_IP = (byte)0x17;

	public static final byte CFG_TYPE_SET_RESET = (byte)0x7F;
	
	private final RfidManager rfidMan;
	/**
	 * Listener told of every frame that passes the check; it may stay null, in which case onEven
	 * only logs.
	 */
	private IConfigEvent even;
	public RfidConfig(RfidManager man) {
		rfidMan = man;
	}

	// 生成校验码
	private static short mk_crc(byte[] ary, int offset, int lenght) {
		// Adds the lenght bytes starting at offset into a 16-bit sum, dropping carries: bytes FF
		// and 02 give 0x0101.
		int d = 0;
		for(int i = 0; i < ary.length; i++) {
			if(i >= lenght) 			break;
			d += (ary[i + offset] & 0xFF);
			d &= 0xFFFF;
		}
		return (short) (d & 0xFFFF);
	}
	// 生成校验码
	private static short mk_crc16(byte[] ary, int offset, int lenght) {
		// XORs the bytes as little-endian 16-bit words, with even positions going to the low byte
		// and odd ones to the high byte. For bytes 01 02 03 the result is 0x0201 ^ 0x0003 =
		// 0x0202; a trailing odd byte touches only the low byte.
		int d = 0;
		for(int i = 0; i < ary.length; i++) {
			if(i >= lenght) 			break;
			if(i < lenght) 		d ^= (ary[offset + i] & 0xFF);
			if(i + 1 < lenght) {
				// Consumes the paired high byte, so the loop's own increment moves on to the next
				// word.
				i++;
				d ^= ((ary[offset + i] & 0xFF) << 8);
			}
			d &= 0xFFFF;
		}
		return (short) (d & 0xFFFF);
	}
	// 生成校验码 from  DataPipe
	private static short mk_crc(DataPipe pipe, int offset, int lenght) {
		// Same additive sum as the array version, read through getAt relative to offset.
		int d = 0;
		for(int i = 0; i < pipe.size(); i++) {
			if(i >= lenght) 			break;
			d += (pipe.getAt(i + offset) & 0xFF);
			d &= 0xFFFF;
		}
		return (short) (d & 0xFFFF);
	}
	// 生成校验码
	private static short mk_crc16(DataPipe pipe, int offset, int lenght) {
		// Same word XOR as the array version, read through getAt; findConfigPackage passes the
		// frame's start as offset.
		int d = 0;
		for(int i = 0; i < pipe.size(); i++) {
			if(i >= lenght) 			break;
			if(i + 0 < lenght) 	d ^= ((pipe.getAt(i + offset + 0) & 0xFF) << 0) & 0xFFFF;
			if(i + 1 < lenght) {
				d ^= ((pipe.getAt(i + offset + 1) & 0xFF) << 8) & 0xFFFF;
				i++;
			}
			d &= 0xFFFF;
		}
		return (short) (d & 0xFFFF);
	}
	private static byte [] mk_pack(byte type, byte offset, byte [] datas) {
		int pos = 0, crc = 0, len = 0;
		if(datas != null)	len = datas.length;
		// The frame is 4 marker bytes plus type, offset and length, then the payload and 2 check
		// bytes, hence 9 + len.
		byte [] data = new byte[9 + len];
		data[pos++] = CFG_HEAD_D1;
		data[pos++] = CFG_HEAD_D2;
		data[pos++] = CFG_HEAD_D3;
		data[pos++] = CFG_HEAD_D4;
		data[pos++] = type;
		data[pos++] = offset;
		data[pos++] = (byte)(len & 0xFF);
		if(datas != null) {
			for(int i = 0; i < len; i++)
				data[pos++] = datas[i];
		}
		// The check covers everything before the check bytes (7 + len). With type 0x80, offset 0
		// and no data it comes to 0x5184, sent as 51 84.
		crc = mk_crc16(data, 0, 7 + len);
		// Stored high byte first; both parsers reassemble it in the same order.
		data[pos++] = (byte)((crc >> 8) & 0xFF);
		data[pos++] = (byte)((crc & 0xFF));
		return data;
	}
	
	public void setEven(IConfigEvent even) {
		this.even = even;
	}

	public RfidManager getManager() {
		return rfidMan;
	}
	/* 打包数据，供发送 */
	public byte [] send(int type, int offset, byte [] datas) {
		// Only the low eight bits of type and offset survive the casts.
		return mk_pack((byte)(type & 0xFF), (byte)offset, datas);
	}
	/**
	 * Expects exactly one whole frame in buffer after ManagerBLE.checkBmwDataStream. Returns true
	 * only when the markers, length and check value all match and the frame has been dispatched.
	 */
	boolean findConfigData(byte[] buffer) {
		buffer = ManagerBLE.checkBmwDataStream(buffer);
		
		if(buffer.length < 9)		return false;
		if(buffer[0] != CFG_HEAD_D1)		return false;
		if(buffer[1] != CFG_HEAD_D2)		return false;
		if(buffer[2] != CFG_HEAD_D3)		return false;
		if(buffer[3] != CFG_HEAD_D4)		return false;
		int pos = 4;
		byte type = buffer[pos++];		// type
		byte offs = buffer[pos++];		// offset
		int leng = buffer[pos++] & 0xff;		// lenght
		// The length must account for every byte beyond the 9 framing bytes, so any extra or
		// missing bytes reject the buffer.
		if(leng != (buffer.length - 9)) {
			System.err.printf("#ERROR:(len=%d,l=%d)\n" , leng, buffer.length );
			return false;
		}
		byte [] dat = new byte[leng];
		for(int i = 0; i < dat.length; i++)		dat[i] = buffer[pos++];
		int crc = buffer[pos ++] & 0xFF;
		crc <<= 8;
		crc |= buffer[pos++] & 0xFF;
		crc &= 0xffff; // 接收到的校验码
		
		// Recomputed over the same 7 + leng bytes that mk_pack covered.
		int crc2 = mk_crc16(buffer, 0, 7 + leng);	// 计算出校验码
		crc2 &= 0xffff;
		if(crc == crc2) {
			onEven(type, offs, dat);
			return true;
		} else {
			System.err.printf("\u6821\u9a8c\u7801\u9519\u8bef!(%02x,%02x)" , crc , crc2);
			System.err.println("\u6570\u636e:" + SDK.arrayToText(buffer));
		}
		return false;
	}

	/**
	 * Applies one verified frame to the current reader's settings, then forwards the frame
	 * unchanged to the listener.
	 */
	private void onEven(byte type, byte offset, byte [] data) {
		boolean isWrite = false;
		BaseReader reader = rfidMan.getReader();
		BaseSet rfidSet = reader.set;
		System.err.printf("onEven(type:%02x,offset:%d,len:%d)-%s\n" , type , offset, data.length, SDK.arrayToText(data));
		// A clear 0x80 bit marks a write. Only read replies (bit set) overwrite the stored
		// settings; writes are just logged.
		if(0 == (type & 0x80)) {
			isWrite = true;
		}
		// The flag is masked off so reads and writes share one case per setting. Type codes
		// without a case fall to default and are still forwarded.
		switch(type & 0x7F) {
		case CFG_TYPE_SET_BEEPER:
			// These cases read data[0], so they expect at least one payload byte.
			if(!isWrite)		rfidSet.set_beeper 		= (data[0] != 0); 
			System.err.print("-->CFG_TYPE_SET_BEEPER:" + rfidSet.set_beeper +"\n");
			break;
		case CFG_TYPE_SET_POWER:
			if(!isWrite)		rfidSet.set_power_save 	= (data[0] != 0); 
			System.err.print("-->CFG_TYPE_SET_POWER:" + rfidSet.set_power_save +"\n");
			break;
		case CFG_TYPE_SET_MODE:
			if(!isWrite)		rfidSet.set_mode		= data[0];
			System.err.print("-->CFG_TYPE_SET_MODE:" + rfidSet.set_mode +"\n");
			break;
		case CFG_TYPE_SET_SSID:
			rfidSet.set_wifi_ssid.getBytes();
			// String settings are rebuilt from the payload through StringUtils.makeStringNoZero.
			if(!isWrite)		rfidSet.set_wifi_ssid			= StringUtils.makeStringNoZero(data);
			System.err.print("-->CFG_TYPE_SET_SSID:" + rfidSet.set_wifi_ssid +"\n");
			break;
		case CFG_TYPE_SET_PWD:
			if(!isWrite)		rfidSet.set_wifi_pwd			= StringUtils.makeStringNoZero(data);
			System.err.print("-->CFG_TYPE_SET_PWD:" + rfidSet.set_wifi_pwd +"\n");
			break;
		case CFG_TYPE_SET_HOST:
			if(!isWrite) {
				// Copies only up to the shorter of the payload and the existing host array; host
				// bytes past the payload keep their old values.
				for(int i = 0; i < data.length; i++) {
					if(i >= rfidSet.set_wifi_host.length)			break;
					rfidSet.set_wifi_host[i] = data[i];
				}
			}
			System.err.print("-->CFG_TYPE_SET_HOST:" + SDK.dumpArray(rfidSet.set_wifi_host) +"\n");
			break;
		case CFG_TYPE_SET_CON_TYPE:
			if(!isWrite)		rfidSet.set_con_type			= StringUtils.makeStringNoZero(data);
			System.err.print("-->CFG_TYPE_SET_CON_TYPE:" + rfidSet.set_con_type +"\n");
			break;
		case CFG_TYPE_SET_APN_NAME:
			if(!isWrite)		rfidSet.set_apn_name			= StringUtils.makeStringNoZero(data);
			System.err.print("-->CFG_TYPE_SET_APN_NAME:" + rfidSet.set_apn_name +"\n");
			break;
		case CFG_TYPE_SET_DEV_NAME:
			if(!isWrite)		rfidSet.set_dev_name			= StringUtils.makeStringNoZero(data);
			System.err.print("-->CFG_TYPE_SET_DEV_NAME:" + rfidSet.set_dev_name +"\n");
			break;
			
			case CFG_TYPE_GET_DEVICE_SN:
				// Cloned so the stored arrays do not share the buffer that is passed to the
				// listener.
				if(!isWrite)		rfidSet.set_device_id = data.clone();
				System.err.print("-->CFG_TYPE_GET_DEVICE_SN:" + SDK.arrayToText(rfidSet.set_device_id) +"\n");
				break;
			case CFG_TYPE_GET_DEVICE_AP_IP:
				if(!isWrite)		rfidSet.set_device_ap_ip = data.clone();
				System.err.print("-->CFG_TYPE_GET_DEVICE_AP_IP:" + SDK.arrayToText(rfidSet.set_device_ap_ip) +"\n");
				break;
		case CFG_TYPE_GET_DEVICE_ST_IP:
			if(!isWrite)		rfidSet.set_device_st_ip = data.clone();
			System.err.print("-->CFG_TYPE_GET_DEVICE_ST_IP:" + SDK.arrayToText(rfidSet.set_device_st_ip) +"\n");
			break;
		default:
			System.err.print("-->CFG_TYPE_XXX : " + type +"\n");
			break;
		}
		// The listener gets the raw type, read bit included, for every verified frame, known or
		// not.
		if(even != null) {
			even.OnConfigEvent(this, type, offset, data);		// 回调通知
		} else {
			System.err.println("even is (null)");
		}
	}

	/**
	 * Scans the first len bytes of the pipe for a frame. It returns after the first verified
	 * frame, or when a found frame ends beyond len, so a later call with more bytes can try again.
	 */
	void findConfigPackage(DataPipe instance, int len) {
		if(len < 9)			return;
		for(int i = 0; i < len; i++) {
			if(instance.getAt(i + 0) != CFG_HEAD_D1)		continue;
			if(instance.getAt(i + 1) != CFG_HEAD_D2)		continue;
			if(instance.getAt(i + 2) != CFG_HEAD_D3)		continue;
			if(instance.getAt(i + 3) != CFG_HEAD_D4)		continue;
			System.err.println("Find Config!");

			int pos = i + 4;
			byte type = instance.getAt(pos++);	// type
			byte offs = instance.getAt(pos++);	// offset
			int sz = instance.getAt(pos++) & 0xff;	// lenght
			// A frame starting at i needs i + 9 + sz bytes; for example, at i = 3 with sz = 2, len
			// must be at least 14.
			if(sz > (len - 9 - i))			return;		// 数据不够
			byte [] dat = new byte[sz];
			for(int k = 0; k < dat.length; k++)		dat[k] = instance.getAt(pos++);
			
			int crc = instance.getAt(pos++) & 0xFF;
			crc <<= 8;
			crc |= instance.getAt(pos++) & 0xFF;
			crc &= 0xFFFF; // 接收到的校验码
			
			// The check is computed from the frame's own start i, not from the pipe's start.
			int crc2 = mk_crc16(instance, i, sz + 7);	// 计算出校验码
			crc2 &= 0xFFFF;
			if(crc == crc2) {
				onEven(type, offs, dat);
				// -- 已经处理了.
				byte [] bmwData = new byte[pos];
				// pos now points just past the check bytes. The pos-byte array passed to pipeOut
				// therefore spans from the pipe's start through this frame, including any bytes
				// before the marker; with i = 3 and sz = 2 that is 14 bytes.
				instance.pipeOut(bmwData);
				System.out.println("\u5904\u7406\u914d\u7f6e\u6570\u636e : " + SDK.arrayToText(bmwData));
				return;
			} else {
				// On a mismatch the scan goes on from the next byte, looking for another marker.
				System.err.printf("\u6821\u9a8c\u7801\u9519\u8bef!(%04x,%04x)\n" , crc , crc2);
			}
		}
	}

}

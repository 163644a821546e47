/*
 * Connects an RfidManager, built for a chosen reader model and channel count, to the port from a
 * PortManager, then runs tag inventory through a Handler message loop. start() queues the first
 * pass. That pass resets and initializes the reader once, then sends inventory commands, switching
 * antennas every eighth pass on multi-channel readers, and queues the next pass at a rate set by
 * scan_times. Each tag operation (read, write, lock, kill, password, EPC change) pauses the loop,
 * stops the reader, selects the target tag by its EPC, sends its commands with waiting, and
 * resumes. The loop and these operations share isPause, isInit, antennaDelay and
 * rfidManager.isRunning.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.PortManager;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.EReaderType;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RfidSystem implements ISettingEven {

	private static final boolean DEBUG = true;
	private static final String TAG = "RfidSystem";

	/**
	 * Handler message codes. MSG_CMD_INVENTOR runs one inventory pass. MSG_CMD_TIMEOUT queues
	 * itself again every second and also triggers a pass.
	 */
	private final int MSG_CMD_INVENTOR = 1000;
	private final int MSG_CMD_TIMEOUT = 2000;
	private final String name = TAG;

	private PortManager portManager;
	private RfidManager rfidManager;

	// 盘点计数, 每 8 次切换一次天线
	private int antennaDelay = 0;

	/**
	 * While true, an inventory pass returns before queuing the next one, so the loop stops until
	 * resume() posts a new message.
	 */
	private boolean isPause = false;
	/**
	 * The first pass that finds this false sends reset and init and sets it to true.
	 */
	private boolean isInit = false;

	public boolean getInit() {
		return isInit;
	}

	/**
	 * Passing false makes the next inventory pass send reset and init again.
	 */
	public void setInit(boolean b) {
		isInit = b;
	}

	/**
	 * Release() nulls each field it frees, so running it here after an explicit Release() does
	 * nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.Release();
	}

	public PortManager getPortManager() {
		return portManager;
	}

	public RfidManager getRfidManager() {
		return rfidManager;
	}

	/**
	 * Maps the device type to a port kind, reader model and channel count. Cases that leave the
	 * count alone (H5, T1, H3, H6 to H10) keep 1, and unknown types fall back to BLE with an M100
	 * reader. The port is connected before rfidManager receives it.
	 */
	public RfidSystem(Context context, EDeviceType uart_device_type,
			IRfidEvent evRfid) {
		EPortType USE_RFID_PORT = EPortType.PORT_TYPE_UART;
		EReaderType USE_RFID_READER = EReaderType.READER_TYPE_M100;
		int USE_RFID_CHANNELS = 1;
		switch (uart_device_type) {
		case DEV_TYPE_D1:
		case DEV_TYPE_D2:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			USE_RFID_CHANNELS = 4;
			break;

		case DEV_TYPE_R1:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			USE_RFID_CHANNELS = 1;
			break;
		case DEV_TYPE_R4:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			USE_RFID_CHANNELS = 4;
			break;
		case DEV_TYPE_R8:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			USE_RFID_CHANNELS = 8;
			break;
		case DEV_TYPE_R16:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			USE_RFID_CHANNELS = 16;
			break;

		case DEV_TYPE_J4:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_J2000;
			USE_RFID_CHANNELS = 4;
			break;
		case DEV_TYPE_J8:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_J2000;
			USE_RFID_CHANNELS = 8;
			break;
		case DEV_TYPE_J16:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_J2000;
			USE_RFID_CHANNELS = 16;
			break;

		case DEV_TYPE_H5:
			USE_RFID_PORT = EPortType.PORT_TYPE_STREAM;
			USE_RFID_READER = EReaderType.READER_TYPE_M100;
			break;

		case DEV_TYPE_T1:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_M100;
			break;

		case DEV_TYPE_H3:
			USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			break;

		case DEV_TYPE_H6:
		case DEV_TYPE_H8:
		case DEV_TYPE_H9:
		case DEV_TYPE_H10:
			USE_RFID_PORT = EPortType.PORT_TYPE_UART;
			USE_RFID_READER = EReaderType.READER_TYPE_R2000;
			break;

		default:
			USE_RFID_PORT = EPortType.PORT_TYPE_BLE;
			USE_RFID_READER = EReaderType.READER_TYPE_M100;
			break;
		}

		System.err.println("读写器:" + USE_RFID_READER);
		System.err.println("端  口:" + USE_RFID_PORT);
		System.err.println("通  道:" + USE_RFID_CHANNELS);

		rfidManager = new RfidManager(context, USE_RFID_READER, USE_RFID_CHANNELS);
		portManager = new PortManager(context, USE_RFID_PORT);

		BaseReader reader = rfidManager.getReader();
		reader.setChannels(USE_RFID_CHANNELS);
		rfidManager.setRfidEvent(evRfid);

		PortBase port = portManager.getPort();
		port.connect();
		rfidManager.setPort(port);

		System.err.println(reader);
		System.err.println(port);
	}

	/**
	 * Same wiring as the device-type constructor, with the reader, port and channel count given
	 * directly.
	 */
	public RfidSystem(Context context, EReaderType reader, EPortType port,
			int channel, IRfidEvent evRfid) {
		rfidManager = new RfidManager(context, reader, channel);
		portManager = new PortManager(context, port);

		BaseReader reader_base = rfidManager.getReader();
		reader_base.setChannels(channel);
		rfidManager.setRfidEvent(evRfid);

		PortBase port_base = portManager.getPort();
		port_base.connect();
		rfidManager.setPort(port_base);

		System.err.println(reader_base);
		System.err.println(port_base);
	}

	/**
	 * Like the constructor above, but evPort is registered on the port manager before connect() is
	 * called.
	 */
	public RfidSystem(Context context, EReaderType reader, EPortType port,
			int channel, IRfidEvent evRfid, IPortEvent evPort) {
		rfidManager = new RfidManager(context, reader, channel);
		portManager = new PortManager(context, port);

		BaseReader reader_base = rfidManager.getReader();
		reader_base.setChannels(channel);
		rfidManager.setRfidEvent(evRfid);

		PortBase port_base = portManager.getPort();
		portManager.setPortEvent(evPort);
		port_base.connect();
		rfidManager.setPort(port_base);

		System.err.println(reader_base);
		System.err.println(port_base);
	}

	/**
	 * The reader and port are chosen by name. The channel count is not set here, so it stays
	 * whatever RfidManager picks for that name. evPort goes to both the manager and the port
	 * before connecting.
	 */
	public RfidSystem(Context context, String readerName, String portName,
			IRfidEvent evRfid,IPortEvent evPort) {
		rfidManager = new RfidManager(context,readerName);
		portManager = new PortManager(context,portName);
		BaseReader reader = rfidManager.getReader();
		rfidManager.setRfidEvent(evRfid);	
		portManager.setPortEvent(evPort);
		PortBase port = portManager.getPort();
		port.setEvent(evPort);
		port.connect();		
		rfidManager.setPort(port);
		System.err.println(reader);
		System.err.println(port);
	}
	
	/**
	 * Frees the port, then the reader manager, then the handler. After this call the other methods
	 * dereference null managers, so none of them may run afterwards.
	 */
	public void Release() {
		System.err.println(name + " - Release()");
		if (portManager != null) {
			portManager.Release();
			portManager = null;
		}
		if (rfidManager != null) {
			rfidManager.Release();
			rfidManager = null;
		}
		if (handler != null) {
			handler.Release();
			handler = null;
		}
	}

	/**
	 * A null or empty array is logged and dropped. Anything else is queued on rfidManager without
	 * waiting.
	 */
	public void portWrite(byte[] cmd) {
		if (cmd == null) {
			System.err.println("array is (null)");
			return;
		}
		if (cmd.length == 0) {
			System.err.println("array len is 0");
			return;
		}
		rfidManager.putCmd(cmd);
	}

	/**
	 * A null or empty list is ignored. The elements are queued in list order, and each element is
	 * not checked.
	 */
	public void portWrite(List<byte[]> arg) {
		if (arg == null)
			return;
		if (arg.size() == 0)
			return;
		for (byte[] e : arg) {
			rfidManager.putCmd(e);
		}
	}

	/**
	 * isWait is forwarded to putCmd. Every tag operation below passes true, so their commands run
	 * in sequence.
	 */
	public void portWrite(byte[] cmd, boolean isWait) {
		if (cmd == null)
			return;
		if (cmd.length == 0)
			return;

		rfidManager.putCmd(cmd, isWait);
	}

	public void portWrite(byte[] cmd, int SleepTimeMs) {
		if (cmd == null)
			return;
		if (cmd.length == 0)
			return;
		rfidManager.putCmd(cmd, SleepTimeMs);
	}

	/**
	 * The text is turned into bytes by StringUtils.String2Array before it is queued, and an empty
	 * string sends nothing.
	 */
	public void portWriteText(String arg) {
		if (arg == null)
			return;
		if (arg.isEmpty())
			return;
		rfidManager.putCmd(StringUtils.String2Array(arg));
	}

	public void portWriteText(String arg, int SleepTimeMs) {
		if (arg == null)
			return;
		if (arg.isEmpty())
			return;
		rfidManager.putCmd(StringUtils.String2Array(arg), SleepTimeMs);
	}

	/**
	 * Runs the inventory loop. Each pass posts the next one, so the loop goes on until stop()
	 * removes the pending message or pause() makes a pass exit early.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Handler.Message msg) {
			switch (msg.what) {
			case MSG_CMD_INVENTOR:
			{
				if (isPause)
					break;

				BaseReader reader = rfidManager.getReader();
				BaseCmd cmd = reader.getCmd();

				// checkData runs on every pass, before inventory_times and scan_times are read
				// below.
				reader.getSet().checkData();
				if (!isInit) {// 初始化
					isInit = true;
					// 复位
					portWrite(cmd.rfid_reset());
					// 准备就绪
					portWrite(cmd.rfid_init());
				} else if (rfidManager.isRunning == true) {
					if (antennaDelay++ % 8 != 0) {
						portWrite(cmd.rfid_inventory(reader.getSet().inventory_times));
					} else {
						// On a single-channel reader this branch sends nothing, so one pass in
						// eight is idle.
						if (reader.getChannels() > 1) {
							portWrite(cmd.rfid_set_antenna(reader
									.getNextAntenna()));
						}
					}
				}
				// Dropping pending passes first means that a pass queued at the same time by
				// start(), resume() or the timeout message does not double the rate.
				removeMessages(MSG_CMD_INVENTOR);

				// The delay is 1000 / scan_times ms with integer division. For example, scan_times
				// 4 gives 250 ms and 3 gives 333 ms. Zero or a negative value uses 20 ms, which
				// also avoids dividing by zero.
				if (reader.getSet().scan_times >= 1) {
					sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 1000
							/ reader.getSet().scan_times);
				} else {
					sendEmptyMessageDelayed(MSG_CMD_INVENTOR, 20);
				}

			}
				break;
			case MSG_CMD_TIMEOUT:
			{
				// Re-arms itself for one second later and runs a pass now. The pass's
				// removeMessages keeps only a single pending inventory message.
				sendEmptyMessageDelayed(MSG_CMD_TIMEOUT, 1000);
				sendEmptyMessage(MSG_CMD_INVENTOR);
			}
				break;
			default:
				break;
			}
		}
	};

	public void start() {
		System.err.println("开始");
		// isRunning is set before the first message is posted, so the pass sends inventory as soon
		// as the reader is initialized.
		rfidManager.isRunning = true;
		handler.sendEmptyMessage(MSG_CMD_INVENTOR);
	}

	public void stop() {
		System.err.println("停止");
		// Pending passes are removed before isRunning is cleared and the cache emptied. The stop
		// command is queued last, with waiting.
		handler.removeMessages(MSG_CMD_INVENTOR);
		rfidManager.isRunning = false;
		rfidManager.cleanCache();

		BaseReader reader = rfidManager.getReader();
		BaseCmd cmd = reader.getCmd();
		rfidManager.putCmd(cmd.rfid_stop(), true);
	}

	/**
	 * Only sets the flag and empties the cache. A pass already queued still runs, sees isPause and
	 * exits without queuing another.
	 */
	public synchronized void pause() {
		isPause = true;
		rfidManager.cleanCache();
	}

	/**
	 * Posts a pass right away, and that pass removes any duplicate still pending.
	 */
	public synchronized void resume() {
		isPause = false;
		handler.sendEmptyMessage(MSG_CMD_INVENTOR);
	}

	private BaseCmd getCmd() {
		RfidManager rf = this.getRfidManager();
		BaseReader reader = rf.getReader();
		return reader.getCmd();
	}

	/**
	 * Stops inventory, sets a select filter on the tag's EPC (bank EPC, offset 0), then sends the
	 * read. Each command waits before the next is queued.
	 */
	public synchronized void RfidRead(TagItem item, int passwd, EBank bank,
			int addr, int len) {
		System.out.printf("RfidRead(pass:%x,bank:%s,begin:%d,length:%d)\n",
				passwd, bank, addr, len);
		BaseCmd cmd = getCmd();
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);
		portWrite(cmd.rfid_read(passwd, bank, addr, len), true);
		resume();
	}

	public synchronized void RfidWrite(TagItem item, int passwd, EBank bank,
			int addr, byte[] new_data) {
		System.out.printf("RfidWrite(pass:%x,bank:%s,begin:%d,data:%s)\n",
				passwd, bank, addr, SDK.arrayToText(new_data));
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();

		// The data goes through SDK.checkArrayLen with a limit of 60 before the write command is
		// built.
		byte[] array = SDK.checkArrayLen(new_data, 60);
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);// 设置过滤
		portWrite(cmd.rfid_write(passwd, bank, addr, array), true);// 写入数据
		// The filter is cleared, and the tag is removed from the manager so that later inventory
		// can report it again.
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, null), true); // 清除过滤
		man.remove(item);
		resume();
		
	}
	
	public synchronized void RfidWrite(TagItem item, int passwd, EBank bank,
			int addr, String new_data) {
		System.out.printf("RfidWrite(pass:%x,bank:%s,begin:%d,data:%s)\n",
				passwd, bank, addr, new_data);
		byte[] array = null;
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		// The text is encoded with SDK.TAG_CHARSET. If that charset is unsupported, array stays
		// null and the platform default encoding is used below.
		try {
			array = new_data.getBytes(SDK.TAG_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (array == null) {
			array = new_data.getBytes();
		}

		array = SDK.checkArrayLen(array, 60);
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);// 设置过滤
		portWrite(cmd.rfid_write(passwd, bank, addr, array), true);// 写入数据
		man.remove(item);
		resume();
	}

	/**
	 * Locks the chosen area of the selected tag, using the given access password and lock type.
	 */
	public synchronized void RfidLock(TagItem item, int passwd, ELockArea area,
			ELockType type) {
		System.out.printf("RfidLock(pass:%x,area:%s,type:%s)\n", passwd, area,
				type);
		BaseCmd cmd = getCmd();
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);
		portWrite(cmd.rfid_lock(passwd, area, type), true);
		resume();
		
	}

	/**
	 * After the kill is sent, the tag is also dropped from the manager's records.
	 */
	public synchronized void RfidKill(TagItem item, int passwd) {
		System.out.printf("RfidKill(pass:%x)\n", passwd);
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);
		portWrite(cmd.rfid_kill(passwd), true);
		man.remove(item);
		resume();
		
	}

	public synchronized void RfidSetPassword(TagItem item, int AccessPwd,int KillPwd) {
		System.out.printf("RfidSetPassword(Access:%x,Kill:%x)\n",AccessPwd,KillPwd);
		// Four bytes are packed per put, so the stream holds eight bytes: AccessPwd and then
		// KillPwd. The write itself uses access password 0.
		ByteStream bs = new ByteStream(0);
		bs.put(AccessPwd);
		bs.put(KillPwd);
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, item.epc), true);
		// Both passwords are packed low byte first, access first and kill second, and written to
		// BANK_RFU from address 0. The write reverses the data, so the bank holds the kill password
		// then the access password, each MSB first as the kill and lock frames send them.
		portWrite(cmd.rfid_write(0, EBank.BANK_RFU, 0, bs.getData()),true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, null), true);// 清除过滤
		man.remove(item);
		resume();
		
	}
	
	/**
	 * The new EPC is limited by BaseCmd.RFID_EPC_MAX_LEN. The full write at address -1 is then
	 * repeated MAX_COUNT times, reselecting the old EPC before each try.
	 */
	public synchronized void tagChangeEPC(TagItem tag, String newEpc) {
		byte[] array = null;
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);

		try {
			array = newEpc.getBytes(SDK.TAG_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (array == null) {
			array = newEpc.getBytes();
		}

		array = SDK.checkArrayLen(array, BaseCmd.RFID_EPC_MAX_LEN);

		for (int i = 0; i < MAX_COUNT; i++) {
			portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);
			portWrite(cmd.rfid_write(0, EBank.BANK_EPC, -1, array), true);// 写入EPC
		}

		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, null), true); // 清除过滤
		man.remove(tag);
		resume();
		
	}
	
	
	/**
	 * Unlike the other tag operations, this method is not synchronized. It always returns true,
	 * whatever the writes did.
	 */
	public boolean tagChangeMoreEPC(TagItem tag, String newEpc){
		byte[] array = null;
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();
		man.cleanCache();

		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);



		try {
			array = newEpc.getBytes(SDK.TAG_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (array == null) {
			array = newEpc.getBytes();
		}

		array = SDK.checkArrayLen(array, BaseCmd.RFID_EPC_MAX_LEN);
		// An odd length is padded with one zero byte, so the EPC fills whole 16-bit words. For
		// example, 11 bytes become 12.
		if(array.length%2!=0){
			byte nData[] = new byte[array.length+1];
			System.arraycopy(array, 0, nData, 0, array.length);
			array = nData;
		}

		// There are MAX_COUNT (5) passes, and each one clears the cache and reselects the old EPC
		// before rewriting the PC and the data.
		for (int i = 0; i < MAX_COUNT; i++) {

			man.cleanCache();
			portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);
			int len = array.length;
			byte[] arrayPC = new byte[2];
			// 设置 PC
			arrayPC[1] = (byte) (((array.length+1)/ 2) << 3 |((tag.pc>>8)&0x07));//修改长度，其他不变
			System.err.printf("PC : %02x,",arrayPC[1]);
			portWrite(cmd.rfid_write(0, EBank.BANK_EPC, 2,arrayPC ), true);
			// The write reverses each block, so array bytes pos.. go to offset 4 + (length - pos -
			// block). The block farthest into the bank goes first and the one at offset 4 last, so
			// the old EPC still matches the select until then: for 40 bytes and BLOCK_SIZE 32,
			// bytes 0..7 go to offset 36 first, then bytes 8..39 to offset 4.
			while (len > 0) {
				// The first block takes the remainder and later blocks are full. Length 40 gives 8
				// then 32, length 32 gives a single block of 32, and length 64 gives 32 then 32.
				int blockLen = (len - 1) % BLOCK_SIZE + 1;
				byte[] aBlock = new byte[blockLen];
				int pos = array.length - len;
				System.arraycopy(array, pos, aBlock, 0, blockLen);
				System.err.printf("pos:%d,", pos);
				System.err.printf("len:%d,", len);
				System.err.printf("blk:%s,", SDK.arrayToText(aBlock));
				portWrite(cmd.rfid_write(0, EBank.BANK_EPC, 4+(array.length - pos - aBlock.length), aBlock), true);
				len -= blockLen;
			}
		}
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, null), true);

		man.remove(tag);
		resume();
		return true;
	}

	public synchronized void tagKillTag(TagItem tag) {
		// These four bytes, read as a big-endian int, equal 16843009 (0x01010101), the value
		// passed to rfid_kill below. So the kill uses the password just written to the start of
		// BANK_RFU.
		byte[] pwd = new byte[] { 1, 1, 1, 1 };
		
		ByteStream bs = new ByteStream(pwd);
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();

		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);
		portWrite(cmd.rfid_write(BaseCmd.mAccessPassword, EBank.BANK_RFU,0, bs.getData()), true);
		portWrite(cmd.rfid_kill(16843009), true);
		man.remove(tag);
		resume();
		
	}

	/**
	 * Not synchronized. The EPC area is locked with OTP_LOCK using BaseCmd.mAccessPassword. The
	 * select filter is left in place, and the tag stays in the manager.
	 */
	public void tagLockTag(TagItem tag) {

		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();

		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);
		portWrite(
				cmd.rfid_lock(BaseCmd.mAccessPassword,// 访问密码
						ELockArea.LOCK_AREA_EPC, // 存储区域选择
						ELockType.LOCK_TYPE_OTP_LOCK), // 锁定方式
				true);

		resume();
	}
	
	
	/**
	 * Defaults for the two-argument tagChangeEPC and for tagChangeMoreEPC. The four-argument
	 * overload shadows both with its parameters.
	 */
	private static final int MAX_COUNT = 5;
	private static final int BLOCK_SIZE = 32;

	/**
	 * The parameters replace the class constants, and here the EPC is not passed through
	 * checkArrayLen. BLOCK_SIZE must be positive: zero with a non-empty EPC reaches the modulo and
	 * throws ArithmeticException. MAX_COUNT of 0 or less sends no write at all. Always returns
	 * true.
	 */
	public synchronized boolean tagChangeEPC(TagItem tag, String newEpc,int MAX_COUNT,int BLOCK_SIZE) {
		byte[] array = null;
		RfidManager man = getRfidManager();
		BaseReader reader = man.getReader();
		BaseCmd cmd = reader.getCmd();
		pause();
		man.cleanCache();
		portWrite(cmd.rfid_stop(), true);
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);// 设置过滤
		
		try {
			array = newEpc.getBytes(SDK.TAG_CHARSET);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (array == null) {
			array = newEpc.getBytes();
		}
		if(array.length%2!=0){
			byte nData[] = new byte[array.length+1];
			System.arraycopy(array, 0, nData, 0, array.length);
			array = nData;
		}

		for (int i = 0; i < MAX_COUNT; i++) {
			portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, tag.epc), true);// 设置过滤
			// An EPC that fits in one block is written whole at address -1, and only longer ones
			// get the PC and block writes.
			if (array.length <= BLOCK_SIZE) {
				portWrite(cmd.rfid_write(0, EBank.BANK_EPC, -1, array), true);// 写入EPC
			} else {
				int len = array.length;
				byte[] arrayPC = new byte[2];
				// 设置 PC
				arrayPC[1] = (byte) (((array.length + 1) / 2) << 3 | 4);
				portWrite(cmd.rfid_write(0, EBank.BANK_EPC, 2, arrayPC), true);
				// the block at offset 4 last, as in tagChangeMoreEPC
				while (len > 0) {
					int blockLen = (len - 1) % BLOCK_SIZE + 1;
					byte[] aBlock = new byte[blockLen];
					int pos = array.length - len;
					System.arraycopy(array, pos, aBlock, 0, blockLen);
					System.err.printf("pos:%d,", pos);
					System.err.printf("len:%d,", len);
					System.err.printf("blk:%s,", SDK.arrayToText(aBlock));

					portWrite(
							cmd.rfid_write(0, EBank.BANK_EPC,
									4 + (array.length - pos - aBlock.length),
									aBlock), true);

					len -= blockLen;
				}
			}

		}
		portWrite(cmd.rfid_set_select(EBank.BANK_EPC, 0, null), true); // 清除过滤		
		man.remove(tag);
		resume();
		return true;
		
	}

	
	// 从设置界面更新配置项目
	public void setupUpdate(Context context, boolean flag) {
		// The settings key is the class name followed by TAG, and flag is passed through to
		// SetupReadWrite.
		SetupReadWrite srw = new SetupReadWrite(context, flag, getClass()
				.getName() + TAG);
		srw.readWrite("rfidSystem", this);
	}

	@Override
	public void OnSetupUpdate(SetupReadWrite s) {
		// Each manager's settings are handled inside its own named section. Every push is matched
		// by a pop, so the next section starts back at this level.
		s.push("rfidManager");
		this.rfidManager.OnSetupUpdate(s);
		s.pop();

		s.push("portManager");
		this.portManager.OnSetupUpdate(s);
		s.pop();
	}

	public interface OnEventCall {
		public void WhenEventDone(Object p);
	}

}

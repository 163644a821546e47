/*
 * Base class for building reader command frames: a subclass returns the encoded bytes for each
 * operation and holds the reader it belongs to. Shared helpers pack the select parameter byte and
 * adjust EPC-bank writes that start at offset zero.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.EInventoryType;
import com.jalrator.rfidlib.rfid.sets.ELockArea;
import com.jalrator.rfidlib.rfid.sets.ELockType;
import com.jalrator.rfidlib.rfid.sets.ERegion;

public abstract class BaseCmd {

    protected static final int RFID_BYTE_TO_BITS = 8;
    public static final int RFID_EPC_MAX_LEN = 60;

    /**
     * These are static, so every command builder shares one bank, address and password set.
     */
    public static EBank mBank = EBank.BANK_RFU;
    public static byte mAddress = (byte) 0xFF;
    public static int mAccessPassword = 0x00000000;
    public static int mKillPassword = 0x00000000;


    public BaseReader reader;

    public BaseCmd(BaseReader reader) {
        this.reader = reader;
    }

    /**
     * Masks each argument and then packs target into bits 7-5, action into bits 4-2 and bank into
     * bits 1-0; for example, target 4, action 0 and bank 1 give 0x81.
     */
    protected static byte cmd_make_selParam(int target, int action, int memBank) {
        int mask = 0xFF;
        target &= 0x07;
        action &= 0x07;
        memBank &= 0x03;
        return (byte) (mask & ((target << 5) | (action << 2) | memBank));
    }

    public abstract String toText(int cmd);

    /**
     * For the EPC bank, an offset of zero or less becomes word 2; other banks and positive offsets
     * pass through unchanged.
     */
    protected int checkEpcPos(EBank Bank, int Pos) {
        int ret = Pos;
        if (Bank == EBank.BANK_EPC && Pos <= 0) {
            ret = 2;
        }
        return ret;
    }

    /**
     * For an EPC-bank write at offset zero or less, pads data to an even length and appends 0x00
     * followed by the word count shifted left 3 with 4 ORed in; for example, 5 bytes become 3
     * words, an 8-byte array, and a last byte of 0x1C.
     */
    protected byte[] checkEpcData(EBank Bank, int Pos, byte[] data) {
        byte[] pdata = data;
        if (Bank == EBank.BANK_EPC && Pos <= 0) {
            int len = ((data.length + 1) / 2) * 2;
            pdata = new byte[len + 2];
            System.arraycopy(data, 0, pdata, 0, data.length);
            pdata[len + 1] = (byte) (((data.length + 1) / 2 << 3) | 4);
            pdata[len] = 0x00;
        }
        return pdata;
    }

    //region --------CMD指令定义----------
    public abstract byte[] rfid_init();

    public abstract byte[] rfid_reset();

    public abstract byte[] rfid_inventory(int InventoryTimes);

    public abstract byte[] rfid_ninventory(int InventoryCount);

    public abstract byte[] rfid_stop();

    public abstract byte[] rfid_set_select(EBank Bank, int Offset, byte[] mask);

    public abstract byte[] rfid_get_select();

    public abstract byte[] rfid_read(int Password, EBank Bank, int Offset, int Count);

    public abstract byte[] rfid_write(int Password, EBank Bank, int Offset, byte[] data);

    public abstract byte[] rfid_lock(int Password, ELockArea lockArea, ELockType lockType);

    public abstract byte[] rfid_kill(int Password);

    public abstract byte[] rfid_set_tx_power(int power);

    public abstract byte[] rfid_get_tx_power();

    public abstract byte[] rfid_set_gpio(int gpio, int flag);

    public abstract byte[] rfid_set_region(ERegion region);

    public abstract byte[] rfid_set_antenna(int Antenna);

    public abstract int rfid_get_power_max();

    //endregion --------CMD指令定义----------

    protected EInventoryType mInventoryType = EInventoryType.INVENTORY_TYPE_REAL;

    protected int mReadState = 0;

    @Override
    public String toString() {
        return "Cmd{" +
                "inventoryType=" + mInventoryType +
                ",readState=" + mReadState +
                '}';
    }
}

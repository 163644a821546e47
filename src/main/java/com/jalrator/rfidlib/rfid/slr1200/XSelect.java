/*
 * Holds a tag select filter and the per-tag report read back for it. For encoding, getPutSize
 * gives the byte count and put writes the address, length and match data; getPutSize counts an
 * option byte that put does not write. For decoding, the get variants read an option byte and, if
 * flagged, a 16-bit meta-flag mask. They then hand the stream and mask to the shared XAckTag,
 * which reads the fields the mask enables.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

public class XSelect {
    /**
     * Values 0x00 to 0x05 pick the memory area, and 0x08, 0x10 and 0x20 are bits to OR onto them.
     */
    public static final int OPTION_BIT_NONE    = 0x00;   //no address and length
    public static final int OPTION_BIT_EPC_NO_ADDR =0x01; //use EPC with no address
    public static final int OPTION_BIT_TID     = 0x02; //use TID
    public static final int OPTION_BIT_USR     = 0x03; //use USER
    public static final int OPTION_BIT_EPC     = 0x04; //use EPC
    public static final int OPTION_BIT_RFU     = 0x05; //no address and length
    public static final int OPTION_BIT_INVERT  = 0x08;   //invert the flag
    public static final int OPTION_BIT_META_FLAGS  = 0x10; //include the metaflags field
    public static final int OPTION_BIT_LEN_2BYTE   = 0x20; //2 byte length field
    public static final int META_FLAG_EPC      = 0x0000;
    public static final int META_FLAG_COUNT    = 0x0001;
    public static final int META_FLAG_RSSI     = 0x0002;
    public static final int META_FLAG_ANT      = 0x0004;
    public static final int META_FLAG_FREQ     = 0x0008;
    public static final int META_FLAG_TIME     = 0x0010;
    public static final int META_FLAG_RFU      = 0x0020;
    public static final int META_FLAG_PROTOCOL = 0x0040;
    public static final int META_FLAG_LENGHT   = 0x0080;

    public byte   option;        //option mask
    public short  metaFlags;      //meta flags
    public int    address;       //starting address
    public short  lenght;    //data length in bits/bytes
    public byte[] data;          //data to check against

    private static final String TAG = "XSelect";
    private static final boolean DEBUG = true;

    public XAckTag tag = new XAckTag();

    /**
     * Only this constructor sets metaFlags, to 0x0007 (count, RSSI, antenna); the other two leave
     * it at 0.
     */
    public XSelect(int options){
        option = (byte)(options & 0xff);
        address = 0;
        data = null;
        lenght = 0;

        metaFlags = META_FLAG_COUNT |
                META_FLAG_RSSI |
                META_FLAG_ANT;

    }
    /**
     * lenght takes the byte count of datas, and the array is cloned so the caller's later changes
     * don't alter the filter. A null datas throws NullPointerException.
     */
    public XSelect(int options,byte[] datas){
        option = (byte)(options & 0xff);
        address = 0;
        data = datas.clone();
        lenght = (short)datas.length;
    }

    public XSelect(int options,int addr,byte[] datas){
        option = (byte)(options & 0xff);
        address = addr;
        data = datas.clone();
        lenght = (short)datas.length;
    }

    /**
     * For example, option 0x04 with 12 data bytes gives 1 + 4 address + 1 length + 12 = 18, while
     * option 0x00 or 0x05 gives 1. The checks compare the whole option byte, so 0x21 is not 0x01
     * and still counts the address.
     */
    public int getPutSize(){
        int len = 1;
        if(option==OPTION_BIT_NONE)
            return len;
        if(option==OPTION_BIT_RFU)
            return len;

        if(option!=OPTION_BIT_EPC_NO_ADDR){
            len+= 4;
        }
        if((option & OPTION_BIT_LEN_2BYTE) != 0){
            len+=2;
        }else{
            len++;
        }
        if(lenght>0 && data!=null){
            len+=lenght;
        }
        return len;
    }

    public void put(ByteStream stream){

        if(option==OPTION_BIT_NONE)
            return;

        if(option==OPTION_BIT_RFU)
            return;

        if(option!=OPTION_BIT_EPC_NO_ADDR){
            stream.putMsb(address);
        }

        // The length field is 2 bytes when bit 0x20 is set. Otherwise it is 1 byte, which keeps
        // only the low 8 bits, so 300 writes 44.
        if((option & OPTION_BIT_LEN_2BYTE) != 0)
            stream.putMsb((short)(lenght&0xffff));
        else
            stream.putMsb((byte)(lenght&0xff));
        if(option!=OPTION_BIT_NONE && lenght>0){
            if(data!=null){
                if(data.length >0)
                    stream.putMsb(data);
                else
                    System.err.println("data.length is (0)");
            } else
                System.err.println("data is (null)!");
        }
    }

    /**
     * Returns the bytes of total left for the EPC after the fixed fields: count 1, option 2, the
     * meta fields the mask enables, and a 2-byte CRC. With mask 0x0007 the overhead is 8, so a
     * total of 20 gives 12, and any total of 8 or less gives 0.
     */
    int getEpcLen(int total) {
        int len = 1;    //count
        len+=2;         //option

        if((metaFlags & META_FLAG_COUNT) != 0) len++;
        if((metaFlags & META_FLAG_RSSI) != 0) len++;
        if((metaFlags & META_FLAG_ANT) != 0) len++;
        if((metaFlags & META_FLAG_FREQ) != 0) len+=3;
        if((metaFlags & META_FLAG_TIME) != 0) len+=4;
        if((metaFlags & META_FLAG_RFU) != 0) len+=2;
        if((metaFlags & META_FLAG_PROTOCOL) != 0) len++;
        if((metaFlags & META_FLAG_LENGHT) != 0) len+=2;
        len+=2;    //CRC
        if(total>len)
            return total - len;
        else
            return 0;
    }

    public void get(ByteStream stream){
        // Cleared first so that, when the option lacks bit 0x10, the tag is parsed with no meta
        // fields rather than with a previous response's mask.
        metaFlags = 0;

        option = stream.get(option);

        if((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = stream.getMsb(metaFlags);
        }
        tag.get(stream,metaFlags);
    }

    public void getX(ByteStream stream){
        metaFlags = 0;

        option = stream.get(option);

        if((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = stream.getMsb(metaFlags);
        }
        tag.getX(stream,metaFlags);
    }

    /**
     * For responses whose option byte was read elsewhere. The argument shadows the field, which
     * stays unchanged.
     */
    public void get(ByteStream stream, byte option){
        metaFlags = 0;

        if((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = stream.getMsb(metaFlags);
        }
        tag.get(stream,metaFlags);
    }

    /**
     * Reads the mask unconditionally, with no option byte before it.
     */
    public void getMetaFlags(ByteStream stream){
        metaFlags = stream.getMsb(metaFlags);
        tag.get(stream,metaFlags);
    }

    @Override
    public String toString() {
        return "XSelect{" +
                "option=" + option +
                ",metaFlags=" + metaFlags +
                ",address=" + address +
                ",lenght=" + lenght +
                ",data=" + Arrays.toString(data) +
                ",tag=" + tag +
                '}';
    }
}

/*
 * Keeps a list of on/off flags, one per item, indexed from zero. Single flags are set with
 * setIndex and whole blocks with setLevelData; the constructor and resize rebuild the list with
 * every flag false. The flags are read back as a count of true items, as 16-byte page masks of 128
 * items each, or as a three-level bitmap of 1024-item blocks that makeBlock builds for toString.
 * Out-of-range indexes are logged or read as false, not thrown.
 */
package com.jalrator.rfidlib.rfid;

import java.util.ArrayList;
import java.util.List;

public class BlockLevel {
	public final static int BYTE_BITS = 8;
	/**
	 * 1024/8 gives 128 items per page, packed into 128/8 = 16 bytes.
	 */
	public final static int PAGE_ITEMS = (1024/BYTE_BITS);
	public final static int PAGE_BYTES = (PAGE_ITEMS/BYTE_BITS);
	
    public short page = 0;
    public short index = 0;
	public List<Boolean> list = new ArrayList<Boolean>();
	//----------------------------------------------------------
	public BlockLevel(int size) {		
		list.clear();
		for(int i = 0;i < size ; i++) {
			list.add(false);
		}
	}
	//----------------------------------------------------------
	public synchronized void resize(int size) {
		// Resizing to the current size keeps every flag; any other size discards them all and
		// starts over with false.
		if( size != list.size()) {
			list.clear();
			for(int i = 0;i < size ; i++) {
				list.add(false);
			}
			
			System.err.println("ReSize("+size+")");
		}
	}
	//----------------------------------------------------------
	public void setIndex(int index,boolean on_off) {
		// Indexes outside 0..size-1 are logged and ignored.
		if( index >= 0 && index < list.size()) {
			list.set(index, on_off);
		} else {
			System.err.println("setIndex(index:"+index+",onoff:"+on_off+")");
		}
	}
	//----------------------------------------------------------
	/**
	 * Sets every item of one block: level 0 blocks hold 1024 items,
	 * level 1 blocks hold 32 items, any other level a single item.
	 * @param level
	 * @param index
	 * @param on_off
	 */
	private void setLevelData(int level,int index,boolean on_off) {
		
		if(list.size() < 1 ) return;
		
		int step = 0;
		int k_min = 0;
		int k_max = 0;
		
		if( level == 0) {
			step = (1024);
		} else if( level == 1 ) {
			step = (32);
		} else  {
			step = (1);
		}
		
		// For level 1 and index 1, k_min is 32 and k_max is 64, so items 32..63 change; items past
		// the end of the list are skipped.
		k_min = step * index;
		k_max = k_min + step;
		
		for(int k = k_min; k < k_max;k++) {
			if( k < list.size() ) {
				list.set(k,on_off);
			}
		}
	}
	//----------------------------------------------------------
	public boolean getIndex(int index) {
		if( index >= 0 && index < list.size()) {
			return list.get(index);
		} else {
			return false;
		}
	}
	//----------------------------------------------------------
	
	public synchronized void clean() {
		list.clear();
	}
	//----------------------------------------------------
	
	public synchronized void reset(boolean on_off) {
		for(int i = 0;i < list.size();i++) {
			list.set(i, on_off);
		}
	}
	//----------------------------------------------------	
	
	private synchronized int[] makeBlock() {
		int BIT_MAX = 32;
		int d[] = new int[3];
		d[0] = 0; d[1] = 0; d[2] = 0;
		int count = (list.size() + 1024 - 1) / BIT_MAX;
		count = BIT_MAX * count;
		
		// An empty list gives {0, 0, 0}.
		if(list.size() < 1) return d;
		
		for(int i = 0;i < count;i++) {
			int d0 = i*BIT_MAX*BIT_MAX;
			
			d[1] = 0;
			for(int j = 0;j < BIT_MAX;j++) {
				int d1 = j * BIT_MAX;
				
				d[2] = 0;
				for(int k = 0;k < BIT_MAX;k++) {
					int d2 = k;
					
					// Items past the end count as false, so a partial last group ends the scan.
					if( (d0 + d1 + d2) < list.size() ) {						
						boolean value = list.get(d0 + d1 + d2);
						if( value ) {
							d[2] |= (1 << k);
						}
					}
				}
				
				if((d[2] & 0xffffffff) != 0xffffffff) {
					return d;
				}
				
				d[1] |= (1 << j);
			}
			
			if((d[1] & 0xffffffff) != 0xffffffff) {
				return d;
			}
			
			d[0] |= (1 << i);
		}
		
		return d;
	}
	//----------------------------------------------------	
	public byte[] intToByte(int[] d) {
		// Each int becomes four bytes, lowest byte first: 0x01020304 gives 04 03 02 01.
		byte e[] = new byte[d.length * 4];
		
		for(int i = 0;i < d.length;i++) {
			int v = d[i];
			
			e[4*i] = (byte)((v) & 0xff);
			e[4*i + 1] = (byte)((v >> 8) & 0xff);
			e[4*i + 2] = (byte)((v >> 16) & 0xff);
			e[4*i + 3] = (byte)((v >> 24) & 0xff);
		}
		
		return e;
	}
	//----------------------------------------------------	
	
	public int size() {
		return this.list.size();
	}
	
	//----------------------------------------------------
	synchronized byte[] findPageMask(int page) {
		byte[] bytes = new byte[PAGE_BYTES];
		int size = this.size();
		
		// Returns null for a page that starts past the last partial page; with size 200, page 2
		// (2 > 199/128) is refused. With size 0, page 0 gives an all-zero mask.
		if(page > (size - 1) / PAGE_ITEMS){
			System.err.println("超出！");
			return null;
		}
		
		// Bit j of byte i stands for item page*128 + i*8 + j; for example, item 130 is bit 2 of
		// byte 0 on page 1.
		for(int i = 0;i < PAGE_BYTES;i++){
			bytes[i] = 0;
			
			for( int j = 0; j < BYTE_BITS;j++ ) {
				int index = page * PAGE_ITEMS + i * BYTE_BITS + j;
				
				if( this.getIndex(index)){
					bytes[i] |= 1 << j;
				}
			}
		}
				
		return bytes;
	}
	
	/**
	 * Counts the items set to true, not blocks.
	 */
	public int getBlockCount() {
		int count = 0;
		int items = size();
		
		for(int i = 0;i < items;i++) {
			if(getIndex(i)) {
				count++;
			}
		}
					
		return count;
	}
	//----------------------------------------------------	
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BlockLevel{");
        
        int arrInt[] = makeBlock();
        for(int i = 0;i < arrInt.length;i++) {
        	sb.append(String.format("%x", arrInt[i]));
        	sb.append(",");
        }
        sb.append("}");

        return sb.toString();
    }	
	//----------------------------------------------------
	public static void main(String[] args) {
		// Here items 0..2047 end up true, plus items 2049 and 2050, so makeBlock returns {3, 0, 6}
		// and the line printed is "BlockLevel{3,0,6,}".
		BlockLevel b = new BlockLevel(10000);
		
		b.setLevelData(0, 0, true);
		b.setLevelData(0, 1, true);
		b.setLevelData(1, 1, true);
		
		b.setIndex(1024, true);
		b.setIndex(1025, true);
		b.setIndex(1026, true);
		
		b.setIndex(2049, true);
		b.setIndex(2050, true);
		
		b.setIndex(8, true);
		b.setIndex(10, true);
		b.setIndex(1024, true);
		
		System.err.println(b);
	}
}

/*
 * Callbacks for tag results: one per inventory response with its command and tag item, and one per
 * memory read with the bank, EPC, data and word count.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.sets.EBank;
import com.jalrator.rfidlib.rfid.sets.EResponseType;

public interface ITagEvent {
    //region ------------读取标签事件-----------------------
    void onRfidInventory(EResponseType responseType,int cmd, TagItem tagInfo);

    void onRfidRead(EBank Bank, byte[] epc, byte[] data, int words);
    //endregion ------------读取标签事件-----------------------
}

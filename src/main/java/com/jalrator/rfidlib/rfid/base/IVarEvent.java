/*
 * Callback given the BaseSet, whether it was a set, and the stored and incoming values.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteObject;

public interface IVarEvent {
    void OnValueChangeEvent(BaseSet set, boolean isSet, ByteObject stored, ByteObject incoming);
}

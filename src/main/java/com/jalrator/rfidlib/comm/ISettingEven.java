/*
 * Callback through which an object reads or writes its settings in a SetupReadWrite.
 */
package com.jalrator.rfidlib.comm;

public interface ISettingEven {
    void OnSetupUpdate(SetupReadWrite s);
}

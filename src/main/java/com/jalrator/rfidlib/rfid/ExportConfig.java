/*
 * Holds the column switches and text framing for a CSV export, and saves or loads them as one
 * settings group. The fields are public and read directly. OnSetupUpdate runs every field through
 * the same SetupReadWrite, so one call covers both directions.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

/**
 * Which columns a CSV export writes, and how its cells are separated and quoted.
 */
public class ExportConfig implements ISettingEven {
    public boolean EXPORT_FILE_IDX = true;
    public boolean EXPORT_FILE_PC = true;
    public boolean EXPORT_FILE_EPC = true;
    public boolean EXPORT_FILE_TID = true;
    public boolean EXPORT_FILE_USR = true;
    /**
     * The CRC and time columns start off; every other column starts on.
     */
    public boolean EXPORT_FILE_CRC = false;
    public boolean EXPORT_FILE_ANT = true;
    public boolean EXPORT_FILE_RSSI = true;
    public boolean EXPORT_FILE_CNT = true;
    public boolean EXPORT_FILE_TIME = false;
    public String EXPORT_CSV_SEPARATE = ",";
    /**
     * Written after each row; the default is CR then LF.
     */
    public String EXPORT_CSV_ENDFIX = "\r\n";
    // The ="..." form keeps spreadsheet programs from reading hex text as numbers.
    public String EXPORT_TEXT_PREFIX = "=\"";
    /**
     * Closes the text opened by the prefix, so a value A1B2 is written as ="A1B2".
     */
    public String EXPORT_TEXT_ENDFIX = "\"";

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {
        // Each key equals its field's name, and the current value goes in as the fallback. Whether
        // values are saved or loaded is fixed when the SetupReadWrite is built, as PortUSB does
        // with its isWrite flag.
        EXPORT_FILE_IDX = s.readWrite("EXPORT_FILE_IDX", EXPORT_FILE_IDX);
        EXPORT_FILE_PC = s.readWrite("EXPORT_FILE_PC", EXPORT_FILE_PC);
        EXPORT_FILE_EPC = s.readWrite("EXPORT_FILE_EPC", EXPORT_FILE_EPC);
        EXPORT_FILE_TID = s.readWrite("EXPORT_FILE_TID", EXPORT_FILE_TID);
        EXPORT_FILE_USR = s.readWrite("EXPORT_FILE_USR", EXPORT_FILE_USR);
        EXPORT_FILE_CRC = s.readWrite("EXPORT_FILE_CRC", EXPORT_FILE_CRC);
        EXPORT_FILE_ANT = s.readWrite("EXPORT_FILE_ANT", EXPORT_FILE_ANT);
        EXPORT_FILE_RSSI = s.readWrite("EXPORT_FILE_RSSI", EXPORT_FILE_RSSI);
        EXPORT_FILE_CNT = s.readWrite("EXPORT_FILE_CNT", EXPORT_FILE_CNT);
        EXPORT_FILE_TIME = s.readWrite("EXPORT_FILE_TIME", EXPORT_FILE_TIME);
        EXPORT_CSV_SEPARATE = s.readWrite("EXPORT_CSV_SEPARATE", EXPORT_CSV_SEPARATE);
        EXPORT_CSV_ENDFIX = s.readWrite("EXPORT_CSV_ENDFIX", EXPORT_CSV_ENDFIX);
        EXPORT_TEXT_PREFIX = s.readWrite("EXPORT_TEXT_PREFIX", EXPORT_TEXT_PREFIX);
        EXPORT_TEXT_ENDFIX = s.readWrite("EXPORT_TEXT_ENDFIX", EXPORT_TEXT_ENDFIX);
    }
}

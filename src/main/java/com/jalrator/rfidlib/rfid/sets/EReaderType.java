/*
 * Names the supported reader models and converts them to and from an integer index, which
 * OnSetupUpdate hands to SetupReadWrite under the readerType key.
 */
package com.jalrator.rfidlib.rfid.sets;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;

/**
 * 读写器类型列表
 */

public enum EReaderType implements ISettingEven {
    READER_TYPE_M100,
    READER_TYPE_R2000,
    READER_TYPE_J2000,
    READER_TYPE_G2000,
    READER_TYPE_SLR1200,
    ;

    /**
     * The array order matches declaration order, so the index equals ordinal(); keep both in step
     * when adding a type.
     */
    private static final EReaderType[] arrayIndex = new EReaderType[]{
            READER_TYPE_M100,
            READER_TYPE_R2000,
            READER_TYPE_J2000,
            READER_TYPE_G2000,
            READER_TYPE_SLR1200,
    };

    public static int toValue(EReaderType type){
        for(int i = 0; i < arrayIndex.length; i++)
            if(arrayIndex[i] == type)
                return  i;
        // Only a null type reaches here, giving -1.
        return -1;
    }

    /**
     * Modulo wraps large values, e.g. 7 gives index 2, READER_TYPE_J2000; negative input still
     * throws, since Java's % keeps the sign.
     */
    public static EReaderType fromValue(int v){return arrayIndex[v % arrayIndex.length]; }


    @Override
    public void OnSetupUpdate(SetupReadWrite setup) {
        int index = toValue(this);
        setup.readWrite("readerType",index);
    }
}

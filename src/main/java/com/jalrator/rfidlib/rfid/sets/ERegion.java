package com.jalrator.rfidlib.rfid.sets;

/**
 * 频率区
 */

public enum ERegion {
    /**
     * REGION_UNKNOW has no range of its own; DefRegion gives it the global range. DefRegion
     * matches regions by name, so reordering this list does not change it.
     */
    REGION_UNKNOW,
    REGION_CHINA_800,                      ///中国800频段
    REGION_CHINA_900,                      ///中国900频段
    REGION_USA,                            ///美国区
    REGION_EROUP,                          ///欧洲
    REGION_KOREAN,                         ///韩国
    REGION_JAPANESE,                       ///日本
    REGION_INDONESIA_800,                  ///印度尼西亚 800LF
    REGION_INDONESIA_900,                  ///印度尼西亚 900HF
    REGION_MALAYSIA_800,                   ///马来西亚 800LF
    REGION_MALAYSIA_900,                   ///马来西亚 900HF
    REGION_SINGAPORE_800,                  ///新加坡 800LF
    REGION_SINGAPORE_900,                  ///新加坡 900HF
    REGION_GLOBAL,                         ///全频段
}

/*
 * Maps an ERegion to a start and end frequency pair, chosen once in the constructor by a switch
 * and then exposed as public fields.
 */
package com.jalrator.rfidlib.rfid.sets;

public class DefRegion {
    /**
     * The initial values equal the global range, which the constructor assigns again for the
     * default case.
     */
    public int freqStart = 860;
    public int freqEnd = 960;

    /**
     * A null region throws NullPointerException at the switch, because switching on an enum reads
     * its ordinal.
     */
    public DefRegion(ERegion region){
        switch (region){
            // default sits directly above REGION_GLOBAL and falls through to it, so REGION_UNKNOW
            // and any other unlisted value get 860 to 960.
            default:
            case REGION_GLOBAL:
                freqStart = 860;
                freqEnd = 960;
                break;
            case REGION_CHINA_800:
                freqStart = 840;
                freqEnd = 845;
                break;
            case REGION_CHINA_900:
                freqStart = 920;
                freqEnd = 925;
                break;
            case REGION_USA:
                freqStart = 902;
                freqEnd = 928;
                break;
            case REGION_EROUP:
                freqStart = 868;
                freqEnd = 870;
                break;
            case REGION_INDONESIA_800:
                freqStart = 866;
                freqEnd = 869;
                break;
            case REGION_INDONESIA_900:
                freqStart = 923;
                freqEnd = 925;
                break;
            case REGION_KOREAN:
                freqStart = 908;
                freqEnd = 914;
                break;
            case REGION_JAPANESE:
                freqStart = 952;
                freqEnd = 954;
                break;
            // Start and end are equal here, giving a single value rather than a range.
            case REGION_MALAYSIA_800:
                freqStart = 868;
                freqEnd = 868;
                break;
            case REGION_MALAYSIA_900:
                freqStart = 919;
                freqEnd = 923;
                break;
            // Singapore 800 repeats the Indonesia 800 range, and Singapore 900 repeats the
            // Malaysia 900 range.
            case REGION_SINGAPORE_800:
                freqStart = 866;
                freqEnd = 869;
                break;
            case REGION_SINGAPORE_900:
                freqStart = 919;
                freqEnd = 923;
                break;
        }
    }
}

/*
 * Holds a reader's tunable settings as public fields, clamps the inventory settings to fixed
 * ranges, and tracks the session target flip used for alternating inventories. It also keeps a
 * name-keyed list of values reported by the device; PropertyChange copies a reported value into
 * the matching entry and notifies varEvent. setupReadWrite and OnSetupUpdate pass most fields
 * through one SetupReadWrite in a fixed key order. BaseReader calls OnSetupUpdate directly with
 * its own nested "set" section.
 */
package com.jalrator.rfidlib.rfid.base;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.rfid.sets.ERegion;
import com.jalrator.rfidlib.rfid.sets.ESession;
import com.jalrator.rfidlib.rfid.sets.ETarget;

import java.util.ArrayList;
import java.util.List;

public class BaseSet implements ISettingEven {
    /**
     * Filled in the constructor; PropertyChange finds entries by case-insensitive name and updates
     * them in place.
     */
    private final List<ByteObject> values = new ArrayList<>();

    // region ----- SET -----------
    public int sw_interval = 5;
    public int inventory_times =  5;
    public int scan_times =  5;
    public int antanna_switch_times = 32;
    public int inventory_Q = 6;
    public int tx_power = 26;
    public int rx_power = 26;
    public ERegion region = ERegion.REGION_CHINA_900;
    public boolean session_onoff = true;
    public ESession session_mode = ESession.SESSION_S1;
    public ETarget session_target = ETarget.TARGET_A;
    public int session_scan_time    = 5;
    public boolean session_invert_enable = true;
    public int session_invert_number = 10;                // 反转读取的次数
    /**
     * Reset to 0 by invertCurrentTarget; nothing else in this class changes it.
     */
    public int current_no_tag_count = 0;
    public ETarget current_target_set = ETarget.TARGET_A;  //反转之后的状态
    public byte set_mode = 0x00;
    public boolean set_power_save = false;
    public String set_wifi_ssid = "ssid";
    public String set_wifi_pwd = "12345678";
    public boolean set_beeper = false;
    public boolean set_auto_read = false;
    /**
     * Stored as four bytes, written to settings as text through StringUtils.IpToString and read
     * back through IpFromString.
     */
    public byte[] set_wifi_host = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
    public int set_wifi_port = 7000;
    public String set_con_type = "GPRS";
    public String set_apn_name = "DNMS";
    public String set_dev_name = "DOOR-01";
    public String set_post_url = "http://www.rfid-reader.example";
    public short set_post_delay = 100;
    public short set_post_radar = 120;
    /**
     * OnSetupUpdate assigns new arrays to these three fields, which does not replace what the
     * constructor passed to the values list.
     */
    public byte[] set_device_id = new byte[12];
    public byte[] set_device_ap_ip = new byte[4];
    public byte[] set_device_st_ip = new byte[4];

    // 读取的值
    public static final String PROF_GET_TX_POWER = "TX_POWER";
    public static final String PROF_GET_RX_POWER = "RX_POWER";
    public static final String PROF_GET_REGION = "REGION";
    public static final String PROF_GET_GPIO = "GPIO";
    public static final String PROF_GET_FILTER = "FILTER";
    public static final String PROF_GET_ANTANNA = "ANTANNA";
    public static final String PROF_GET_TEMPERATURE = "TEMPERATURE";
    public static final String PROF_GET_DETECT_ANT = "DETECT_ANT";
    public static final String PROF_GET_VERSION = "VERSION";
    public static final String PROF_GET_IDENTIFY = "IDENTIFY";
    public static final String PROF_GET_FAST_TID = "FAST_TID";
    public static final String PROF_GET_RETURN_LOSS = "RETURN_LOSS";
    public static final String PROF_GET_RF_PROFILE = "RF_PROFILE";
    public static final String PROF_GET_TAG_COUNT = "TAG_COUNT";
    public static final String PROF_GET_DEVICE_ID = "DEVICE_ID";
    public static final String PROF_GET_DEVICE_AP_IP = "DEVICE_AP_IP";
    public static final String PROF_GET_DEVICE_ST_IP = "DEVICE_ST_IP";

    //region ---- 验证参数合法性

    public void checkData() {
        // inventory_times 范围 1-255
        if (inventory_times<1) inventory_times=1;
        else if(inventory_times >255) inventory_times=255;
        // scan_times 范围 1-1000
        if(scan_times<1) scan_times=1;
        else if(scan_times >1000) scan_times=1000;
        // sw_interval 范围 0-10000
        if(sw_interval<0) sw_interval=0;
        else if(sw_interval>10000) sw_interval=10000;
        // antanna_switch_times 范围 1-200
        if(antanna_switch_times<1) antanna_switch_times=1;
        else if(antanna_switch_times>200) antanna_switch_times=200;
        // session_scan_time 范围 0-200
        if(session_scan_time <0) session_scan_time=0;
        else if(session_scan_time>200) session_scan_time=200;
        // inventory_Q 范围 0-15
        if(inventory_Q<0) inventory_Q=0;
        else if(inventory_Q>15) inventory_Q=15;
    }

    /**
     * With inversion on, returns the flipping current_target_set, which starts at TARGET_A
     * whatever session_target holds; otherwise returns the configured session_target.
     */
    public ETarget getCurrentTarget(){
        if( session_invert_enable )
        {
            return current_target_set;
        } else {
            return session_target;
        }
    }

    /**
     * Flips A to B and any other value to A, and zeroes the no-tag counter so counting restarts
     * for the new target.
     */
    public void invertCurrentTarget() {
        current_no_tag_count = 0;
        if (current_target_set == ETarget.TARGET_A) {
            current_target_set = ETarget.TARGET_B;
        } else {
            current_target_set = ETarget.TARGET_A;
        }
    }
    //endregion
    //endregion

    public IVarEvent varEvent;

    /**
     * Only the isSet false path updates anything. The first entry whose name matches bo's name,
     * ignoring case, takes bo's value, and varEvent receives both the stored entry and the
     * incoming one. With isSet true, find stays false, so the not-found message is printed as
     * well.
     */
    public void PropertyChange(boolean isSet,ByteObject bo)
    {
        boolean find = false;
        if( isSet ) {
            System.err.println("isSet : " + isSet);
        } else {
            for (ByteObject e : values) {
                if (e.getName().equalsIgnoreCase(bo.getName()) ){
                    e.setValue(bo.getValue());
                    find = true;
                    if( varEvent != null ) {
                        varEvent.OnValueChangeEvent(this, false, e, bo);
                    } else {
                        System.err.println("varEvent is (null)");
                    }
                    break;
                }
            }
        }
        if( !find ) {
            System.err.println("No Find Var Name : " + bo.getName());
        }
    }

    /**
     * tx_power and rx_power are captured here at their initial value of 26. Later changes to those
     * fields do not update the list. RF_PROFILE and TAG_COUNT are not registered, so
     * PropertyChange reports them as not found.
     */
    public BaseSet() {
        values.add(new ByteObject(PROF_GET_TX_POWER , tx_power));
        values.add(new ByteObject(PROF_GET_RX_POWER , rx_power));
        values.add(new ByteObject(PROF_GET_REGION , 0));
        values.add(new ByteObject(PROF_GET_GPIO , 0));
        values.add(new ByteObject(PROF_GET_FILTER , ""));
        values.add(new ByteObject(PROF_GET_ANTANNA , 0));
        values.add(new ByteObject(PROF_GET_RETURN_LOSS , 0));
        values.add(new ByteObject(PROF_GET_TEMPERATURE , 0));
        values.add(new ByteObject(PROF_GET_FAST_TID , 0));
        values.add(new ByteObject(PROF_GET_VERSION , 0));
        values.add(new ByteObject(PROF_GET_IDENTIFY , 0));
        values.add(new ByteObject(PROF_GET_DETECT_ANT , 0));
        values.add(new ByteObject(PROF_GET_DEVICE_ID , set_device_id));
        values.add(new ByteObject(PROF_GET_DEVICE_AP_IP , set_device_ap_ip));
        values.add(new ByteObject(PROF_GET_DEVICE_ST_IP , set_device_st_ip));
    }

    public void setupReadWrite(Context context, boolean write) {
        // Uses BaseSet's own class name as the section even in a subclass, unlike the nested
        // section BaseReader supplies.
        SetupReadWrite s = new SetupReadWrite(context,write, BaseSet.class.getName());
        OnSetupUpdate(s);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite s) {

        // Every field is read or written in turn. If any step throws, the catch prints the trace
        // and the remaining keys are skipped, while the fields handled before it keep their new
        // values.
        try{
            inventory_times = s.readWrite("inventory_times",inventory_times);
            inventory_Q = s.readWrite("inventory_Q",inventory_Q);
            scan_times = s.readWrite("scan_times", scan_times);
            sw_interval = s.readWrite("sw_interval",sw_interval);

            // rx_power, set_power_save, set_auto_read and the current_ target state are not saved
            // or loaded here.
            tx_power = s.readWrite("tx_power",tx_power);

            session_onoff = s.readWrite("session_onoff",session_onoff);
            // Enums are stored as ordinals and restored by indexing values(), so reordering
            // ESession, ETarget or ERegion constants changes what a stored number means. An
            // out-of-range ordinal throws and ends the load.
            session_mode = ESession.values()[s.readWrite("session_mode",session_mode.ordinal())];
            session_target = ETarget.values()[s.readWrite("session_target",session_target.ordinal())];
            session_scan_time = s.readWrite("session_scan_time",session_scan_time);
            session_invert_enable = s.readWrite("session_invert_enable",session_invert_enable);
            session_invert_number = s.readWrite("session_invert_number",session_invert_number);
            antanna_switch_times = s.readWrite("antanna_switch_times",antanna_switch_times);

            set_mode = s.readWrite("set_mode",set_mode);
            set_beeper = s.readWrite("set_beeper",set_beeper);
            set_wifi_ssid = s.readWrite("set_wifi_ssid",set_wifi_ssid);
            set_wifi_pwd = s.readWrite("set_wifi_pwd",set_wifi_pwd);
            set_wifi_host = StringUtils.IpFromString( s.readWrite("set_wifi_host",StringUtils.IpToString(set_wifi_host)) );
            set_wifi_port = s.readWrite("set_wifi_port",set_wifi_port);
            set_con_type = s.readWrite("set_con_type",set_con_type);
            set_apn_name = s.readWrite("set_apn_name",set_apn_name);
            set_dev_name = s.readWrite("set_dev_name",set_dev_name);
            set_post_url = s.readWrite("set_post_url",set_post_url);
            set_post_delay = s.readWrite("set_post_delay",set_post_delay);
            set_post_radar = s.readWrite("set_post_radar",set_post_radar);
            region = ERegion.values()[s.readWrite("region",region.ordinal())];
            set_device_id = s.readWrite("set_device_id",set_device_id);
            set_device_ap_ip = s.readWrite("set_device_ap_ip",set_device_ap_ip);
            set_device_st_ip = s.readWrite("set_device_st_ip",set_device_st_ip);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Set{" +
                "sw_interval=" + sw_interval +
                ",inventory_times=" + inventory_times +
                ",scan_times=" + scan_times +
                ",antanna_switch_times=" + antanna_switch_times +
                ",inventory_Q=" + inventory_Q +
                ",tx_power=" + tx_power +
                ",session_onoff=" + session_onoff +
                ",session_mode=" + session_mode +
                ",session_target=" + session_target +
                ",session_scan_time=" + session_scan_time +
                ",session_invert_enable=" + session_invert_enable +
                ",session_invert_number=" + session_invert_number +
                ",current_no_tag_count=" + current_no_tag_count +
                ",current_target_set=" + current_target_set +
                ",set_mode=" + set_mode +
                ",set_beeper=" + set_beeper +
                ",set_power_save=" + set_power_save +
                ",set_auto_read=" + set_auto_read +
                ",set_con_type='" + set_con_type + '\'' +
                ",set_apn_name='" + set_apn_name + '\'' +
                ",set_dev_name='" + set_dev_name + '\'' +
                ",set_wifi_ssid='" + set_wifi_ssid + '\'' +
                ",set_wifi_pwd='" + set_wifi_pwd + '\'' +
                ",set_wifi_host=" + SDK.arrayToText(set_wifi_host) +
                ",set_wifi_port=" + set_wifi_port +
                ",set_device_id=" + SDK.arrayToText(set_device_id) +
                ",set_device_ap_ip=" + SDK.arrayToText(set_device_ap_ip) +
                ",set_device_st_ip=" + SDK.arrayToText(set_device_st_ip) +
                '}';
    }
}

/*
 * SLR1200 reader settings, which add nothing to BaseSet and inherit all of its fields.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidSLR1200Set extends BaseSet {
}

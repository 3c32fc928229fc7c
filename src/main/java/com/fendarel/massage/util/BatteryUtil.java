/*
 * Maps a device voltage, given as a decimal string, to a battery percentage in steps of ten, with
 * 5 as the floor. The special reading "FF" and any text that fails to parse also give 5 instead of
 * throwing.
 */
package com.fendarel.massage.util;

/**
 * 描述：电池电量和电压的转换
 */
public class BatteryUtil {
    /**
     * 根据设备的电压计算出对应的电量
     */
    public static final int voltageSwitchBattery(String voltage) {
        if (!"FF".equals(voltage)) {
            try {
                float fBattery = Float.valueOf(voltage);
                // Only the top two steps use >=; the rest use strict >. For example, "2.95" fails
                // ">= 3.0", passes "> 2.9" and returns 80, while "2.6" passes no test and returns
                // 5.
                if (fBattery >= 3.15) {
                    return 100;
                }else if (fBattery >= 3.0) {
                    return 90;
                }else if (fBattery > 2.9) {
                    return 80;
                }else if (fBattery > 2.88) {
                    return 70;
                }else if (fBattery > 2.85) {
                    return 60;
                }else if (fBattery > 2.82) {
                    return 50;
                }else if (fBattery > 2.8) {
                    return 40;
                }else if (fBattery > 2.77) {
                    return 30;
                }else if (fBattery > 2.73) {
                    return 20;
                }else if (fBattery > 2.7) {
                    return 10;
                }
                return 5;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return 5;
    }
}

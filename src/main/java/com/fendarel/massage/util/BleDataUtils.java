/*
 * Builds a hex command string from the caller's command hex, then the current time as six
 * two-digit hex fields, then one checksum byte. getCommondData appends the time from time2Hex and
 * parses the first nine bytes with getStringArray. It then sums them in getEndData. The time comes
 * from MyTimeUtils.getTimeState, split on "-" into six fields.
 */
package com.fendarel.massage.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙协议
 */

public class BleDataUtils {

    /***
     * 指令+时间+校验位
     * 时间: 年+月+日+时分秒
     * 校验位: 前9个字节求和(初始值2)取后面两位
     */

    public static String getCommondData(String data){
        // The time must be appended before the checksum is computed, so that the checksum covers
        // the time bytes.
        data+=time2Hex();
        data=data+getEndData(getStringArray(data));
        return data;
    }

    /**校验位后两位*/
    private static String getEndData(List<Integer> bytes){
        // The sum starts at 2 and is formatted by int2Hex. Keeping its last two hex digits is the
        // sum mod 256; for example, a sum of 0x1A3 gives "A3".
        int checkSum=2;
        for (int b:bytes){
            checkSum+=b;
        }
        String checkHex=int2Hex(checkSum+"");
        checkHex=checkHex.substring(checkHex.length()-2,checkHex.length());
        return checkHex;
    }

    /** 只取前9个字节 */
    private static List<Integer> getStringArray(String str){
        List<Integer> list=new ArrayList<Integer>();
        // Reads exactly 18 hex characters as 9 bytes, so a 3-byte command plus the 6 time bytes
        // fills them. A shorter string makes substring throw.
        for (int i=0;i<18;i=i+2){
            list.add(Integer.parseInt(str.substring(i,i+2),16));
        }
        return list;
    }

    /**
     * 时间转Hex
     */
    public static String time2Hex() {
        String time = MyTimeUtils.getTimeState();
        String[] times = time.split("-");
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(int2Hex(times[0]));
        stringBuffer.append(int2Hex(times[1]));
        stringBuffer.append(int2Hex(times[2]));
        stringBuffer.append(int2Hex(times[3]));
        stringBuffer.append(int2Hex(times[4]));
        stringBuffer.append(int2Hex(times[5]));
        return stringBuffer.toString();
    }

    /**
     * 数字转Hex
     */
    private static String int2Hex(String s) {
        int i = Integer.parseInt(s);
        // Values under 16 get a leading zero to stay two characters wide; values above 255 produce
        // three or more digits and widen the string.
        if (i < 16) {
            return "0" + Integer.toHexString(i).toUpperCase();
        } else {
            return Integer.toHexString(i).toUpperCase();
        }
    }
}

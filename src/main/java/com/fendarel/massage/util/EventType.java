/*
 * Integer codes that tag event messages for temperature and time sync, device changes, massager
 * connection and scanning, vibration and program control. Most are TYPE_BASE_TEMP plus a hex
 * offset, so a new code needs an unused offset. For example, TYPE_SYNC_TEMP is 0x10001 + 0x02 =
 * 0x10003, and the 0x prefix keeps forms like 0x010 hexadecimal (0x10), not octal.
 */
package com.fendarel.massage.util;

/**
 * 事件消息分类事件
 */

public interface EventType {
    /** 基础值 */
    int TYPE_BASE_TEMP=0x10001;
    /** 同步温度返回事件 */
    int TYPE_SYNC_TEMP=TYPE_BASE_TEMP+0x02;
    /** 同步时间返回事件 */
    int TYPE_MASSAGER_TIME=TYPE_BASE_TEMP+0x03;
    /** 按摩仪地址返回事件 */
    int TYPE_MASSAGER_ADDRESS=TYPE_BASE_TEMP+0x08;

    /** 按摩仪电源返回事件 */
    int TYPE_MASSAGER_END=TYPE_BASE_TEMP+0x04;
    /** 按摩仪编码返回事件 */
    int TYPE_MASSAGER_SEND_DATAS=TYPE_BASE_TEMP+0x05;
    /** 按摩仪强度返回事件 */
    int TYPE_MASSAGER_SEND_LEVEL=TYPE_BASE_TEMP+0x06;
    /** 按摩仪状态返回事件 */
    int TYPE_MASSAGER_SEND_STATE=TYPE_BASE_TEMP+0x07;
    /** 设备变更事件 */
    int TYPE_DEVICE_CHANGE=TYPE_BASE_TEMP+0x01;
    /** 按摩仪连接事件 */
    int TYPE_MASSAGER_CONNECT=TYPE_BASE_TEMP+0x010;
    /** 按摩仪断开连接事件 */
    int TYPE_MASSAGER_DISCONNECT=TYPE_BASE_TEMP+0x0F;
    /** 按摩仪扫描到设备事件 */
    int TYPE_MASSAGER_DEVICE=TYPE_BASE_TEMP+0x013;
    /** 按摩仪扫描设备为空事件 */
    int TYPE_MASSAGER_NO_DEVICE=TYPE_BASE_TEMP+0x012;
    /** 按摩仪扫描到额外属性事件 */
    int TYPE_MASSAGER_EXTRA_DATA=TYPE_BASE_TEMP+0x011;
    /** 按摩仪震动开始 */
    int TYPE_VOICE_START=TYPE_BASE_TEMP+0x015;
    /** 按摩仪震动事件 */
    int TYPE_VOICE_DATA=TYPE_BASE_TEMP+0x014;
    /** 按摩仪震动强度事件 */
    int TYPE_VOICE_LEVEL=TYPE_BASE_TEMP+0x016;
    /** 按摩仪程序指令事件 */
    int TYPE_MASSAGE_PROGRAM=TYPE_BASE_TEMP+0x017;
    /**
     * Base plus 0x18 gives 0x10019, one past TYPE_MASSAGE_PROGRAM's 0x10018.
     */
    int TYPE_MASSAGE_PASUE = TYPE_BASE_TEMP+0x018;
    /**
     * These two are absolute values, not offsets, and sit far above the base-derived range.
     */
    int TYPE_VOICE_LEVEL_ADD = 0x100171;
    int TYPE_VOICE_LEVEL_DEC = 0x100172;
    /**
     * Built on TYPE_VOICE_LEVEL (0x10001 + 0x16 = 0x10017): RESUME is 0x10020, STOP 0x10021 and
     * TEST 0x10022, clear of the base offsets that end at 0x10019.
     */
    int TYPE_MASSAGE_RESUME = TYPE_VOICE_LEVEL+0x09;
    int TYPE_MASSAGE_STOP = TYPE_VOICE_LEVEL+0x0A;
    int TYPE_MASSAGE_TEST = TYPE_VOICE_LEVEL+0x0B;

}

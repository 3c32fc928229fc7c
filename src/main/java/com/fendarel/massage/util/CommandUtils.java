package com.fendarel.massage.util;

public class CommandUtils {
    /**
     * 获取指令
     */
    public String getCommand(String head, String msg, String v, String crc) {
        msg.getBytes();
        return "";
    }
}
